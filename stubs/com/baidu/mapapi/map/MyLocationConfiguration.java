/* Stand-in for Baidu map SDK's MyLocationConfiguration: how the own location is shown (the stand-in map does not draw it). */
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

    public enum LocationMode {
        NORMAL
    }

    public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
    }
}
