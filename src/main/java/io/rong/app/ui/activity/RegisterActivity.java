/*
 * An Activity subclass that adds no behaviour of its own.
 */
package io.rong.app.ui.activity;

import android.app.Activity;

public class RegisterActivity extends Activity {
}
