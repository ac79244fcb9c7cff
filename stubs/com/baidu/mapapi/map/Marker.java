/* Stand-in for Baidu map SDK's Marker: a clickable picture at a point; a click calls the map's marker click listener. */
package com.baidu.mapapi.map;

import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    Marker(final BaiduMap map, LatLng position, BitmapDescriptor icon) {
        super(map, new ImageView(map.mapView.getContext()), position);
        ((ImageView) view).setImageBitmap(icon.bitmap);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.clickMarker(Marker.this);
            }
        });
    }

    public LatLng getPosition() {
        return position;
    }
}
