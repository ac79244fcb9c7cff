package com.example.administrator.community;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start: the server stand-in, then the launcher screen under Robolectric, printed as a person sees it. */
public class Start extends ServerCase {

    @Test
    public void start() throws Exception {
        System.out.println("Server stand-in at " + server.url() + " (log in as zhangsan / 123456)");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only the first activity that answers the launcher intent is started.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class))
                .setup().get();
        System.out.println("Screen: " + launcher.activityInfo.name);
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without an id have an id of zero or less, and asking for their entry name would
        // throw, so an empty name is printed instead.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // EditText and Button are both TextView subclasses, so they must be tested before the
        // general TextView branch.
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("  field  " + id + ": [" + field.getText() + "] hint: " + field.getHint());
        } else if (view instanceof Button) {
            System.out.println("  button " + id + ": " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A clickable TextView is printed as a button. A TextView with empty text falls
            // through and is not printed.
            System.out.println("  " + (view.isClickable() ? "button " : "text   ") + id + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.isClickable()) {
            System.out.println("  button " + id + " (image)");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
