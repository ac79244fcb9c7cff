/* Stand-in for sea_monster's AbstractHttpRequest (the RongCloud demo's HTTP library): a request whose answer stream can be read back. */
package com.sea_monster.network;

import java.io.InputStream;

public abstract class AbstractHttpRequest<T> {
    private InputStream resStream;

    public InputStream getResStream() {
        return resStream;
    }

    protected void setResStream(InputStream resStream) {
        this.resStream = resStream;
    }
}
