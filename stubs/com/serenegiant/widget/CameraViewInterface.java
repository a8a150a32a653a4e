package com.serenegiant.widget;

import android.graphics.SurfaceTexture;

/** Stand-in for the USB camera library (served nowhere here): a view the preview is drawn into. */
public interface CameraViewInterface {
    SurfaceTexture getSurfaceTexture();
}
