/* Stand-in for Baidu map SDK's MapView: a plain view whose children are the markers (ordered by zIndex) and the info window, placed around the map's centre. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * These three lifecycle calls do nothing in this stub, unlike Baidu's MapView, which pauses,
     * resumes and releases its map rendering through them.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    void show(List<Overlay> overlays, InfoWindow infoWindow) {
        List<Overlay> sorted = new ArrayList<Overlay>(overlays);
        Collections.sort(sorted, new Comparator<Overlay>() {
            @Override
            public int compare(Overlay a, Overlay b) {
                return a.zIndex < b.zIndex ? -1 : (a.zIndex == b.zIndex ? 0 : 1);
            }
        });
        removeAllViews();
        for (Overlay overlay : sorted) {
            addView(overlay.view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        if (infoWindow != null) {
            addView(infoWindow.view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (Overlay overlay : map.overlays) {
            place(overlay.view, overlay.position, 0);
        }
        if (map.infoWindow != null) {
            place(map.infoWindow.view, map.infoWindow.position, map.infoWindow.yOffset);
        }
    }

    /** Bottom centre of the view at the point: one pixel a metre at zoom 18, twice as far each level down. */
    private void place(View view, LatLng point, int yOffset) {
        double x = getWidth() / 2;
        double y = getHeight() / 2 + yOffset;
        MapStatus status = map.status;
        if (status != null && status.target != null) {
            double pixelsPerMetre = Math.pow(2, status.zoom - 18);
            x += (point.longitude - status.target.longitude) * 111320 * Math.cos(Math.toRadians(status.target.latitude)) * pixelsPerMetre;
            y -= (point.latitude - status.target.latitude) * 110574 * pixelsPerMetre;
        }
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        view.layout((int) x - width / 2, (int) y - height, (int) x - width / 2 + width, (int) y);
    }
}
