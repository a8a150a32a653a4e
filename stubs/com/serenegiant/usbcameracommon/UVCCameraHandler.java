/*
 * Each public method runs at once on the caller's thread under one lock, whereas the library's
 * handler posts each request as a message to its own camera thread.
 */
package com.serenegiant.usbcameracommon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.Surface;

import com.serenegiant.usb.USBMonitor.UsbControlBlock;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.widget.CameraViewInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the USB camera library (served nowhere here): drives the camera of a control block
 * at one size and format (0 YUYV, 1 MJPEG). Preview draws the camera's frame into the surface,
 * a still is a PNG, a recording is a motion-JPEG file of frames taken every 200 ms. Its methods
 * may be called from any thread.
 */
public class UVCCameraHandler {

    private final int width, height, format;
    private UVCCamera camera;
    private Surface surface;
    private OutputStream video;

    private UVCCameraHandler(int width, int height, int format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    /**
     * The activity, view and encoder type are ignored here; the library's handler passes them on
     * to its camera thread.
     */
    public static UVCCameraHandler createHandler(Activity activity, CameraViewInterface cameraView, int encoderType,
                                                 int width, int height, int format) {
        return new UVCCameraHandler(width, height, format);
    }

    public synchronized void open(UsbControlBlock ctrlBlock) {
        camera = ctrlBlock.getCamera();
    }

    public synchronized boolean isOpened() {
        return camera != null;
    }

    public synchronized UVCCamera getUVCCamera() {
        return camera;
    }

    public synchronized void startPreview(Surface surface) {
        if (camera != null) {
            this.surface = surface;
            drawPreview();
        }
    }

    private void drawPreview() {
        if (surface != null && surface.isValid()) {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawBitmap(camera.frame(width, height), 0, 0, null);
            surface.unlockCanvasAndPost(canvas);
        }
    }

    public synchronized void captureStill(String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            camera.frame(width, height).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The library's handler records an MP4 file through its media encoders rather than a file of
     * JPEG frames.
     */
    public synchronized void startRecording() {
        File folder = new File(Environment.getExternalStorageDirectory(), "SVAKOM_IMAGE/videos");
        folder.mkdirs();
        try {
            video = new FileOutputStream(new File(folder, System.currentTimeMillis() + ".mjpeg"));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        final OutputStream out = video;
        new Thread(() -> {
            while (recordFrame(out)) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
    }

    private synchronized boolean recordFrame(OutputStream out) {
        if (video != out) {
            return false;
        }
        camera.frame(width, height).compress(Bitmap.CompressFormat.JPEG, 80, out);
        return true;
    }

    public synchronized void stopRecording() {
        if (video != null) {
            try {
                video.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            video = null;
        }
    }

    public synchronized boolean isRecording() {
        return video != null;
    }

    public synchronized int getValue(int flag) {
        return camera == null ? 0 : camera.getValue(flag);
    }

    public synchronized void setValue(int flag, int value) {
        if (camera != null) {
            camera.setValue(flag, value);
            drawPreview();
        }
    }

    public synchronized void release() {
        stopRecording();
        camera = null;
        surface = null;
    }
}
