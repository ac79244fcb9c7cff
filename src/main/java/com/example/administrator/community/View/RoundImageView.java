/*
 * Clips the image to the largest circle that fits the view, centred in it. One Path is kept and
 * rebuilt on every draw, so a change of size is picked up.
 */
package com.example.administrator.community.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView that draws its image clipped to a circle. */
public class RoundImageView extends ImageView {

    private Path circle = new Path();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        circle.reset();
        // For a view 100 by 60 pixels, the circle is centred at (50, 30) with radius 30, so the
        // sides beyond it are cut off.
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // save and restore keep the circular clip to this draw only, so it does not affect
        // anything drawn on the canvas afterwards.
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restore();
    }
}
