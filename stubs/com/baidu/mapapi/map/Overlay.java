/* Stand-in for Baidu map SDK's Overlay: something shown on the map as a child view, ordered by zIndex. */
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public abstract class Overlay {
    final BaiduMap map;
    final View view;
    final LatLng position;
    int zIndex;

    Overlay(BaiduMap map, View view, LatLng position) {
        this.map = map;
        this.view = view;
        this.position = position;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
        map.showOverlays();
    }

    public int getZIndex() {
        return zIndex;
    }
}
