/* Stand-in for Baidu map SDK's BitmapDescriptorFactory: draws a view into a marker picture. */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class BitmapDescriptorFactory {
    private static final int FALLBACK_SIZE = 48;

    public static BitmapDescriptor fromView(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        int width = view.getMeasuredWidth() > 0 ? view.getMeasuredWidth() : FALLBACK_SIZE;
        int height = view.getMeasuredHeight() > 0 ? view.getMeasuredHeight() : FALLBACK_SIZE;
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new BitmapDescriptor(bitmap);
    }
}
