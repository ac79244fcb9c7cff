/*
 * Tests the nearby map of ArroundActivity under Robolectric: markers appear after a location fix,
 * the kind and distance settings decide which places are fetched and are kept in preferences, and
 * clicking a marker's info window opens the detail screen of its kind. open grants the location
 * permission, clears the fetch throttle and can seed a last-known fix. markers and infoWindow read
 * the map view's children, where ImageViews are markers and a trailing non-image child is the open
 * info window, and titles clicks markers to read their titles. Kinds form a bit mask: 1
 * organisation, 2 activity, 4 counsellor, 8 user.
 */
package com.example.administrator.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.administrator.community.Utils.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The nearby map of ArroundActivity. The device stands at 39.98, 116.3: organisation 1 is ~500 m away,
 *  activity 2 ~1500 m, counsellor 3 ~3000 m, user 1 ~7000 m. */
public class NearbyTest extends ServerCase {

    /**
     * Without a last-known fix the screen toasts that it is locating and shows no markers until a
     * location is simulated.
     */
    @Test
    public void locatesThenShowsOneMarkerPerPlaceWithItsIdAsZIndex() throws Exception {
        ArroundActivity activity = open(false);
        waitForToast("正在定位中...");
        assertTrue(markers(activity).isEmpty());

        locationManager().simulateLocation(here());
        // default kinds 15 within 6000 m: organisation 1, activity 2, counsellor 3 (face from the image loader)
        assertEquals("[心理咨询中心, 心理健康公益讲座, 王医生]", titles(activity, 3).toString());
    }

    @Test
    public void kindsAndDistanceChangeWhatIsFetched() throws Exception {
        // The first titles call only waits for the three default markers before the settings
        // change.
        ArroundActivity activity = open(true);
        titles(activity, 3);
        TextView org = (TextView) activity.findViewById(R.id.type_zxsorg);
        activity.findViewById(R.id.setting_btn).performClick();
        activity.findViewById(R.id.type_text).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.type_layout).getVisibility());
        // Clicking a kind toggles it: off shows the dashed background with the map word color and
        // sets isSelect true, on restores the white look and sets it false.
        org.performClick();
        assertLook(org, R.drawable.shape_corner_white1_dash, R.color.map_word);
        assertTrue(prefs().getBoolean("isSelect", false));
        org.performClick();
        assertLook(org, R.drawable.shape_corner_white1, R.color.white);
        assertFalse(prefs().getBoolean("isSelect", true));
        // Organisation is left off and counsellor is switched off, leaving 2 + 8 = 10 of the
        // default 15.
        org.performClick();
        activity.findViewById(R.id.type_zxs).performClick();
        activity.findViewById(R.id.range_text).performClick();
        SeekBar bar = (SeekBar) activity.findViewById(R.id.font_seek_bar);
        // The seek bar starts at 50, matching the 6000 m default; 100 gives 10000 m here and 0
        // gives 2000 m below.
        assertEquals(50, bar.getProgress());
        bar.setProgress(100);
        activity.findViewById(R.id.type_yes).performClick();

        // Confirming toasts the mask and distance, hides the settings and fetches again.
        assertEquals("类型10距离10000", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.setting_layout).getVisibility());
        // At 10000 m user 1 (~7000 m) and activity 2 (~1500 m) remain, in id order, so user 1
        // comes first.
        assertEquals("[张三, 心理健康公益讲座]", titles(activity, 2).toString());
        assertEquals(10, prefs().getInt("type", 0));
        assertEquals(10000, prefs().getInt("distance", 0));

        bar.setProgress(0);
        activity.findViewById(R.id.type_yes).performClick();
        assertEquals("类型10距离2000", ShadowToast.getTextOfLatestToast());
        // At 2000 m only activity 2 is in range.
        assertEquals("[心理健康公益讲座]", titles(activity, 1).toString());

        activity.findViewById(R.id.type_activity).performClick();
        activity.findViewById(R.id.type_user).performClick();
        activity.findViewById(R.id.type_yes).performClick();
        // Switching off activity and user leaves mask 0.
        assertEquals("类型0距离2000", ShadowToast.getTextOfLatestToast());
        assertTrue(markers(activity).isEmpty());
        assertEquals(0, prefs().getInt("type", -1)); // mask 0: nothing fetched; the kinds are kept as chosen

        // A new screen starts from the saved mask 0 and 2000 m, so turning organisation on gives
        // 类型1距离2000.
        ArroundActivity again = open(true);
        again.findViewById(R.id.type_zxsorg).performClick();
        again.findViewById(R.id.type_yes).performClick();
        assertEquals("类型1距离2000", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoWindowOpensTheDetailOfTheMarkersKind() throws Exception {
        // Each row: mask, detail screen, expected id extra, info window summary; user 1 and
        // organisation 1 share id "1".
        Object[][] kinds = {
                {1, AgencyForDetailsActivity.class, "1", "北京市海淀区中关村大街1号"},
                {2, ActivityDetailActivity.class, "2", "周六下午两点"},
                {4, ConsultingInformationActivity.class, "3", "擅长焦虑、失眠"},
                {8, UserInformationActivity.class, "1", "普通用户"}};
        for (Object[] kind : kinds) {
            // A single kind at 10000 m leaves exactly one marker.
            prefs().edit().putInt("type", (Integer) kind[0]).putInt("distance", 10000).commit();
            ArroundActivity activity = open(true);
            titles(activity, 1);
            markers(activity).get(0).performClick();
            View window = infoWindow(activity);
            assertEquals(kind[3], ((TextView) window.findViewById(R.id.summary)).getText().toString());
            // Clicking the info window starts the detail screen and closes the window.
            window.performClick();

            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) kind[1]).getName(), started.getComponent().getClassName());
            assertEquals(kind[2], started.getStringExtra("id"));
            // Only the counsellor detail gets isFree, as "false".
            assertEquals(kind[0].equals(4) ? "false" : null, started.getStringExtra("isFree"));
            assertEquals(null, infoWindow(activity));
            activity.finish();
        }
    }

    private ArroundActivity open(boolean located) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the map fetches again on a status change only 500 ms after the last accepted one (a static that outlives
        // each test's fresh clock): take one now and let 500 ms pass
        Utils.isFastDoubleClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // With located, the fix is there when the screen starts, so markers come without a
        // simulated update.
        if (located) locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, here());
        return Robolectric.buildActivity(ArroundActivity.class).setup().get();
    }

    private static org.robolectric.shadows.ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE));
    }

    private static Location here() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(39.98);
        location.setLongitude(116.3);
        location.setAccuracy(10);
        return location;
    }

    /**
     * Only ImageView children count, so an open info window is skipped.
     */
    private static List<View> markers(Activity activity) {
        ViewGroup map = (ViewGroup) activity.findViewById(R.id.bmapView);
        List<View> markers = new ArrayList<View>();
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i) instanceof ImageView) markers.add(map.getChildAt(i));
        }
        return markers;
    }

    private static View infoWindow(Activity activity) {
        ViewGroup map = (ViewGroup) activity.findViewById(R.id.bmapView);
        // The last child of the map view is the info window unless it is an ImageView; an empty
        // map or a marker in last place means no window is open and gives null.
        View last = map.getChildCount() == 0 ? null : map.getChildAt(map.getChildCount() - 1);
        return last instanceof ImageView ? null : last;
    }

    /** Waits for that many markers, then clicks each (they lie in z-index order) and reads its info window's title. */
    private static List<String> titles(final Activity activity, final int count) throws Exception {
        waitFor(() -> markers(activity).size() == count);
        List<String> titles = new ArrayList<String>();
        for (View marker : markers(activity)) {
            // Clicking a marker opens its window as the map's last child, so each title is read
            // right after its own click.
            marker.performClick();
            titles.add(((TextView) infoWindow(activity).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static void assertLook(TextView button, int background, int color) {
        // Compares the resource the background was created from and the current text color, the
        // two parts of the selected and unselected look.
        assertEquals(background, shadowOf(button.getBackground()).getCreatedFromResId());
        assertEquals(button.getResources().getColor(color), button.getCurrentTextColor());
    }
}
