package com.serenegiant.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * Stand-in for the USB camera library (served nowhere here): the preview view. Where no texture
 * is available yet (always so under Robolectric), it makes one and keeps it.
 */
public class UVCCameraTextureView extends TextureView implements CameraViewInterface {

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        if (super.getSurfaceTexture() == null) {
            setSurfaceTexture(new SurfaceTexture(0));
        }
        return super.getSurfaceTexture();
    }
}
