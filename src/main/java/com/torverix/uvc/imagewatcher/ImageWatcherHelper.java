/*
 * Opens a full-screen black ViewPager over the activity's content view, pages through a list of
 * Uris and closes when any page is tapped. with() builds a helper around an activity and a Loader.
 * show() builds the pager and its adapter, and the adapter creates one ImageView per page on
 * demand and hands it to the Loader to fill.
 */
package com.torverix.uvc.imagewatcher;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * Full-screen photo viewer: a pager over the activity's content, one page per Uri, filled by the
 * loader. A tap on a page closes it.
 */
public class ImageWatcherHelper {

    /** Puts the image at a Uri into a view. */
    public interface Loader {
        void load(ImageView view, Uri uri);
    }

    private final Activity activity;
    private final Loader loader;

    private ImageWatcherHelper(Activity activity, Loader loader) {
        this.activity = activity;
        this.loader = loader;
    }

    public static ImageWatcherHelper with(Activity activity, Loader loader) {
        return new ImageWatcherHelper(activity, loader);
    }

    /**
     * position picks the first page and must index into uris; the pager is added on top of what
     * the content view already holds, so it covers it.
     */
    public void show(int position, SparseArray<ImageView> thumbnails, final List<Uri> uris) {
        final ViewGroup content = activity.findViewById(android.R.id.content);
        final ViewPager pager = new ViewPager(activity);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return uris.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are the ImageViews themselves, so the key instantiateItem returns is the
                // view.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView iv = new ImageView(activity);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the whole pager, not only this page, which closes the viewer.
                        content.removeView(pager);
                    }
                });
                container.addView(iv);
                // Runs again each time the pager recreates a page, since destroyItem drops the old
                // view and its image.
                loader.load(iv, uris.get(position));
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Set while the pager is not yet attached, so its first layout already starts on the
        // tapped photo.
        pager.setCurrentItem(position);
        content.addView(pager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
