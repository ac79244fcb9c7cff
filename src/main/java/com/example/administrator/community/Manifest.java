/*
 * Holds the package's custom JPush message permission name as a string constant.
 */
package com.example.administrator.community;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.example.administrator.community.permission.JPUSH_MESSAGE";
  }

}
