/*
 * Robolectric tests of the launcher's camera screen, with the USB camera plugged in through Start.
 * A fresh screen is launched before each test. connect() plugs in the camera with permission
 * granted and waits a little past 2 s, so the resolution list has arrived. Private state of the
 * activity and of the camera handler is read by reflection, so these tests depend on the field
 * names mCameraHandler, surface, width, height and format. Several tests check that a running
 * recording stops photos, resolution changes and the settings dialog.
 */
package com.torverix.uvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usbcameracommon.UVCCameraHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The camera screen as the launcher starts it, with the stand-in camera plugged in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Root folder for saved media on external storage, with photos in images and videos in videos
     * below it.
     */
    private final File saved = new File(Environment.getExternalStorageDirectory(), "SVAKOM_IMAGE");
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void launch() throws Exception {
        controller = Start.launch();
        activity = controller.get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Looks only in the object's own class, so a field inherited from a superclass throws
     * NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Null when the activity holds no handler, as after it stops.
     */
    private UVCCameraHandler handler() throws Exception {
        return (UVCCameraHandler) field(activity, "mCameraHandler");
    }

    private void connect() {
        Start.plugIn(Start.CAMERA, true);
        // 2100 ms is a little over the 2 s after which the resolutions are listed, as
        // plugInOpensCameraThenListsResolutions shows.
        main.idleFor(Duration.ofMillis(2100));
    }

    private boolean buttonsWork() {
        return view(R.id.camera_button).isClickable() && view(R.id.video_button).isClickable()
                && view(R.id.setting_button).isClickable();
    }

    private List<String> resolutions() {
        Spinner spinner = (Spinner) view(R.id.fen_spinner);
        List<String> entries = new ArrayList<>();
        // A missing adapter counts as no entries.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            entries.add((String) spinner.getAdapter().getItem(i));
        }
        return entries;
    }

    @Test
    public void startsFullScreenWaitingForCamera() {
        // With no camera, the empty-state text shows and none of the three buttons take clicks.
        assertEquals(View.VISIBLE, view(R.id.empty_textView).getVisibility());
        assertFalse(view(R.id.camera_button).isClickable() || view(R.id.video_button).isClickable()
                || view(R.id.setting_button).isClickable());
        // The status bar must be hidden, because the screen starts full screen.
        assertFalse(activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
    }

    @Test
    public void plugInOpensCameraThenListsResolutions() throws Exception {
        // The camera opens while the plug-in broadcasts are handled, but the resolution list stays
        // empty until 2 s of main-looper time pass.
        Start.plugIn(Start.CAMERA, true);
        assertEquals(View.INVISIBLE, view(R.id.empty_textView).getVisibility());
        assertTrue(handler().isOpened());
        assertTrue(buttonsWork());
        assertTrue(resolutions().isEmpty());
        main.idleFor(Duration.ofMillis(2000));
        assertEquals(Arrays.asList("MPJEG 640x480", "MPJEG 1280x720", "YUYV 640x480", "YUYV 1280x720"), resolutions());
    }

    @Test
    public void unmatchedDeviceIsNotAskedForAndRefusalConnectsNothing() throws Exception {
        // A device the app's filter must not match; its attach broadcast must not open the camera.
        UsbDevice storage = UVCCamera.usbDevice("/dev/bus/usb/001/003", 0, 0, 8);
        // Added with permission already granted, so only the device filter can keep it from being
        // opened.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(storage, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, storage));
        main.idle();
        assertFalse(handler().isOpened());

        // The real camera is plugged in but the user refuses permission, so nothing opens and the
        // buttons stay disabled.
        Start.plugIn(Start.CAMERA, false);
        assertFalse(handler().isOpened());
        assertFalse(buttonsWork());
    }

    private void select(int position) throws Exception {
        ((Spinner) view(R.id.fen_spinner)).setSelection(position);
        main.idle();
        // The reopened camera may set its preview surface later, so this waits up to 50 × 100 ms
        // for it.
        for (int i = 0; i < 50 && field(handler(), "surface") == null; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void resolutionChoiceReopensCameraAtThatSizeUnlessRecording() throws Exception {
        connect();
        // In the listed order, entry 2 is YUYV 640x480, which gives format 0; entry 1, MPJEG
        // 1280x720, gives format 1.
        select(2);
        assertEquals(Arrays.asList(640, 480, 0), Arrays.asList(field(handler(), "width"), field(handler(), "height"), field(handler(), "format")));
        assertTrue(handler().isOpened() && field(handler(), "surface") != null);
        select(1);
        assertEquals(Arrays.asList(1280, 720, 1), Arrays.asList(field(handler(), "width"), field(handler(), "height"), field(handler(), "format")));

        UVCCameraHandler recording = handler();
        // Starts recording, after which a new choice must keep the same handler instead of
        // reopening.
        view(R.id.video_button).performClick();
        select(0);
        assertSame(recording, handler());
    }

    @Test
    public void photoIsSavedShownAndAnnouncedUnlessRecording() throws Exception {
        connect();
        // Kept to check that the photo view's image changes after a capture.
        Object placeholder = ((ImageView) view(R.id.photo_view)).getDrawable();
        view(R.id.camera_button).performClick();
        main.idleFor(Duration.ofMillis(500));
        File[] photos = new File(saved, "images").listFiles();
        assertEquals(1, photos.length);
        // The file name is digits only, followed by .png.
        assertTrue(photos[0].getName().matches("\\d+\\.png"));
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        assertEquals(1280, photo.getWidth());
        assertNotSame(placeholder, ((ImageView) view(R.id.photo_view)).getDrawable());
        assertEquals("照片已保存", ShadowToast.getTextOfLatestToast());
        // Index 2 comes after plugIn's attach and permission broadcasts and is expected to be the
        // media-scan request for the new photo.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).getBroadcastIntents().get(2).getAction());

        view(R.id.video_button).performClick();
        // While recording, a capture must save nothing more.
        view(R.id.camera_button).performClick();
        main.idleFor(Duration.ofMillis(500));
        assertEquals(1, new File(saved, "images").listFiles().length);
    }

    @Test
    @Config(instrumentedPackages = "com.torverix.uvc")
    public void recordingCountsMinutesAndSavesVideo() throws Exception {
        connect();
        TextView recTime = (TextView) view(R.id.rec_time);
        view(R.id.video_button).performClick();
        assertTrue(handler().isRecording());
        assertEquals(View.VISIBLE, recTime.getVisibility());
        // The button's background must switch to the stop drawable.
        assertEquals(R.drawable.uvc_video_stop_button, shadowOf(view(R.id.video_button).getBackground()).getCreatedFromResId());
        // 62 min 5.5 s of looper time: the label keeps counting minutes past 60 instead of rolling
        // over, and shows REC:62:05.
        main.idleFor(Duration.ofMillis((62 * 60 + 5) * 1000 + 500));
        assertEquals("REC:62:05", recTime.getText().toString());

        view(R.id.video_button).performClick();
        assertFalse(handler().isRecording());
        assertEquals(View.INVISIBLE, recTime.getVisibility());
        File videos = new File(saved, "videos");
        // The toast names the folder the video went to.
        assertEquals("视频已保存:" + videos.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertTrue(videos.listFiles()[0].length() > 0);

        // Starts a new recording and destroys the screen during it; a second later the cleared
        // label must still be empty, so no timer writes to it anymore.
        view(R.id.video_button).performClick();
        controller.pause().stop().destroy();
        recTime.setText("");
        main.idleFor(Duration.ofSeconds(1));
        assertEquals("", recTime.getText().toString());
    }

    @Test
    public void settingsShowAndSetCameraValuesUnlessRecording() throws Exception {
        connect();
        // Set through the handler first, so the dialog must show the camera's current values:
        // brightness 30, with contrast still at 50.
        handler().setValue(UVCCamera.PU_BRIGHTNESS, 30);
        view(R.id.setting_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar brightness = dialog.findViewById(R.id.seekbar_brightness);
        SeekBar contrast = dialog.findViewById(R.id.seekbar_contrast);
        assertEquals(Arrays.asList(30, 50), Arrays.asList(brightness.getProgress(), contrast.getProgress()));
        // Moving the seek bars must set the camera's values at once.
        brightness.setProgress(80);
        contrast.setProgress(10);
        assertEquals(Arrays.asList(80, 10), Arrays.asList(handler().getValue(UVCCamera.PU_BRIGHTNESS), handler().getValue(UVCCamera.PU_CONTRAST)));

        dialog.dismiss();
        view(R.id.video_button).performClick();
        view(R.id.setting_button).performClick();
        // While recording, the settings button must open no new dialog, so the latest dialog is
        // still the dismissed one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void unplugReleasesCameraAndReplugBringsItBack() throws Exception {
        connect();
        UVCCameraHandler first = handler();
        // Removes the device from UsbManager and announces it as detached, as Android does on
        // unplugging.
        shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(Start.CAMERA);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, Start.CAMERA));
        main.idle();
        assertEquals(View.VISIBLE, view(R.id.empty_textView).getVisibility());
        assertFalse(first.isOpened());

        connect();
        assertEquals(View.INVISIBLE, view(R.id.empty_textView).getVisibility());
        assertTrue(handler().isOpened());
        // After replugging, the resolution list fills again with all four entries.
        assertEquals(4, resolutions().size());
    }

    @Test
    public void leavingReleasesCameraAndReturningReconnects() throws Exception {
        connect();
        Throwable[] crash = new Throwable[1];
        // Records any uncaught exception from other threads, so a crash while the camera is
        // released during the resolution change fails the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        ((Spinner) view(R.id.fen_spinner)).setSelection(2);
        main.idle();
        UVCCameraHandler first = handler();
        controller.stop();
        // Gives other threads time to finish releasing before checking that none of them threw.
        Thread.sleep(700);
        assertNull(crash[0]);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(handler());
        assertFalse(first.isOpened());
        // A detach that arrives after stop must not change the screen, so the empty-state text
        // stays hidden.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, Start.CAMERA));
        main.idle();
        assertEquals(View.INVISIBLE, view(R.id.empty_textView).getVisibility());

        // Starting again must reconnect without a new plug-in.
        controller.start();
        main.idle();
        assertTrue(handler().isOpened());
    }
}
