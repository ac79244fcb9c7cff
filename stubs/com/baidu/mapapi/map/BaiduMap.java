/* Stand-in for Baidu map SDK's BaiduMap: keeps the status, markers and info window that its MapView shows. */
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    final MapView mapView;
    final List<Overlay> overlays = new ArrayList<Overlay>();
    InfoWindow infoWindow;
    MapStatus status;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnMarkerClickListener markerClickListener;
    private OnMapStatusChangeListener mapStatusChangeListener;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * The map type is ignored in this stub, unlike Baidu's BaiduMap, which switches the shown map
     * to the given type.
     */
    public void setMapType(int mapType) {
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    /**
     * The location data is dropped here, so no own-location mark is ever drawn, unlike Baidu's
     * BaiduMap, which shows the given location once it is enabled.
     */
    public void setMyLocationData(MyLocationData data) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        mapStatusChangeListener = listener;
    }

    /** Sets the status at once; the listener hears start, change and finish on the main looper. */
    public void animateMapStatus(MapStatusUpdate update) {
        final MapStatus newStatus = update.status;
        status = newStatus;
        mapView.requestLayout();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mapStatusChangeListener != null) {
                    mapStatusChangeListener.onMapStatusChangeStart(newStatus);
                    mapStatusChangeListener.onMapStatusChange(newStatus);
                    mapStatusChangeListener.onMapStatusChangeFinish(newStatus);
                }
            }
        });
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.create(this);
        overlays.add(overlay);
        showOverlays();
        return overlay;
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
        showOverlays();
    }

    public void hideInfoWindow() {
        infoWindow = null;
        showOverlays();
    }

    public void clear() {
        overlays.clear();
        infoWindow = null;
        showOverlays();
    }

    void showOverlays() {
        mapView.show(overlays, infoWindow);
    }

    void clickMarker(Marker marker) {
        if (markerClickListener != null) {
            markerClickListener.onMarkerClick(marker);
        }
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }
}
