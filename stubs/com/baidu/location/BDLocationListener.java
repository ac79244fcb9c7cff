/* Stand-in for Baidu location SDK's BDLocationListener: hears located points. */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
