/* Stand-in for Umeng social SDK's Config: the progress dialog the caller hands over (the stand-in does not show it). */
package com.umeng.socialize;

import android.app.Dialog;

public class Config {
    public static Dialog dialog;
}
