/*
 * Base URLs for API and image requests, taken from JVM system properties with a local default when
 * a property is unset.
 */
package io.rong.app.utils;

public class XlzxUtil {
    public static String HTTP_MAIN_URL = System.getProperty("xlzx.main.url", "http://localhost:8080/");
    public static String HTTP_IMAGE_URL = System.getProperty("xlzx.image.url", "http://localhost:8080/");
}
