/*
 * A ViewPager banner. setImageResources installs an adapter that builds one ImageView per URL and
 * loads it through ImageLoader. startImageCycle arms a self-reposting task that advances one page
 * every 3000 ms and wraps from the last page to the first. stopImageCycle removes that task, so
 * start and stop are expected to be paired with the host's visible lifetime.
 */
package com.example.administrator.community.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/** Image banner: one page per url, moves to the next page every 3 s while started. */
public class ImageCycleView extends ViewPager {

    /**
     * Bound to the main looper, so cycleTask always calls setCurrentItem on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable cycleTask = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && getAdapter().getCount() > 0) {
                // Wraps with modulo; for example with 3 pages and current page 2, (2 + 1) % 3
                // moves to page 0.
                setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount());
            }
            // Reposts itself even while there is no adapter or page, so the cycle keeps ticking
            // until stopImageCycle.
            handler.postDelayed(this, 3000);
        }
    };

    public ImageCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** stype 1: images cropped to fill the banner; otherwise stretched to it */
    public void setImageResources(final ArrayList<String> urls, final ImageCycleViewListener listener, final int stype) {
        // Each call replaces the adapter, and the urls list is read live, so changing it later
        // without a new adapter is not reflected.
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ImageView imageView = new ImageView(getContext());
                // Pages are created only as the pager asks for them, and each one is built with
                // the same fit mode.
                imageView.setScaleType(stype == 1 ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_XY);
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the page's 0-based position and the clicked view; listener is
                        // used without a null check.
                        listener.onImageClick(position, v);
                    }
                });
                ImageLoader.getInstance().displayImage(urls.get(position), imageView);
                // The container takes the view, and the same object is returned as the page key
                // that isViewFromObject compares by identity.
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    public void startImageCycle() {
        // Removing the pending task first keeps repeated starts from stacking several cycles that
        // would each advance the page.
        handler.removeCallbacks(cycleTask);
        handler.postDelayed(cycleTask, 3000);
    }

    public void stopImageCycle() {
        handler.removeCallbacks(cycleTask);
    }

    public interface ImageCycleViewListener {
        void onImageClick(int position, View imageView);
    }
}
