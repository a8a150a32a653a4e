/*
 * Plugs Glide into the viewer's Loader: each call has Glide, bound to the view's context, load the
 * Uri into the ImageView.
 */
package com.torverix.uvc;

import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.torverix.uvc.imagewatcher.ImageWatcherHelper;

/**
 * Loads the viewer's photos with Glide.
 */
public class GlideSimpleLoader implements ImageWatcherHelper.Loader {

    @Override
    public void load(ImageView view, Uri uri) {
        Glide.with(view.getContext()).load(uri).into(view);
    }
}
