/* Stand-in for Baidu map SDK's MapStatusUpdateFactory: makes map status updates. */
package com.baidu.mapapi.map;

public class MapStatusUpdateFactory {

    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status);
    }
}
