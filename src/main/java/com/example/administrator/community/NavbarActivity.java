/*
 * Declares an Activity subclass with no members, so it behaves as Activity.
 */
package com.example.administrator.community;

import android.app.Activity;

public class NavbarActivity extends Activity {
}
