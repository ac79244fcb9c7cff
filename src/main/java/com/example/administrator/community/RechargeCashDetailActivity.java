/*
 * Declares an Activity subclass that adds no fields or methods.
 */
package com.example.administrator.community;

import android.app.Activity;

public class RechargeCashDetailActivity extends Activity {
}
