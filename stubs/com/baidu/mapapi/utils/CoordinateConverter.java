/* Stand-in for Baidu map SDK's CoordinateConverter: the stand-in map uses one coordinate system, so points stay as they are. */
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
    private LatLng point;

    public enum CoordType {
        GPS
    }

    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public CoordinateConverter coord(LatLng point) {
        this.point = point;
        return this;
    }

    /**
     * Returns the point unchanged, unlike Baidu's converter, which shifts GPS points into Baidu's
     * coordinates.
     */
    public LatLng convert() {
        return point;
    }
}
