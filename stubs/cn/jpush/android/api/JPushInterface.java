/* Stand-in for JPush's JPushInterface: keeps alias and tags in the SharedPreferences file "jpush". */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {

    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit()
                .putString("alias", alias).putStringSet("tags", tags).apply();
        // Always answers 0 at once, unlike JPush, which answers later.
        callback.gotResult(0, alias, tags);
    }
}
