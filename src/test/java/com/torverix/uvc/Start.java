/*
 * Launches the app as a launcher would and simulates plugging in USB devices, for the other tests
 * and for its own test. launch() finds the launcher activity through the package manager's launch
 * intent and runs it through setup. plugIn() adds a device to Robolectric's UsbManager, then sends
 * the attach and permission broadcasts and idles the main looper after each one. The start test
 * plugs in the camera, lets 2.1 s pass, prints the visible view tree and writes a screenshot.
 */
package com.torverix.uvc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start, on Robolectric (its host here): launches the manifest's launcher activity,
 * plugs in the stand-in USB camera of stubs/ as Android reports it, lets 2 s pass, prints what the
 * screen shows and writes target/start.png. The tests plug devices in through it too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * The camera device that every test plugs in; it is created once and shared, so all tests use
     * the same object.
     */
    static final UsbDevice CAMERA = UVCCamera.usbDevice("/dev/bus/usb/001/002", 239, 2, 14);

    static ActivityController<? extends Activity> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Loads whichever class the launch intent names, so the tests follow any change of
        // launcher activity.
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        // setup() runs the activity from create through resume and visible, so it is fully on
        // screen when returned.
        return Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup();
    }

    /** Android reports the device, then the user answers the app's permission request. */
    static void plugIn(UsbDevice device, boolean granted) {
        Context app = RuntimeEnvironment.getApplication();
        UsbManager usbManager = app.getSystemService(UsbManager.class);
        // Listed without permission at first, so a request made while handling the attach goes
        // through UsbManager instead of connecting at once.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Lets the app handle the attach before the answer arrives.
        shadowOf(Looper.getMainLooper()).idle();
        if (granted) {
            // The grant is recorded before the answer is broadcast, so the app already sees the
            // permission when the result comes in.
            usbManager.grantPermission(device);
        }
        // The answer goes only to the app's package and carries the device and the grant flag.
        app.sendBroadcast(new Intent(USBMonitor.ACTION_USB_PERMISSION).setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        plugIn(CAMERA, true);
        // 2100 ms lets the 2 s step pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        print(activity.findViewById(android.R.id.content), "");
        View root = activity.getWindow().getDecorView();
        Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(window));
        // The window has no background, and the preview's texture is drawn by the GPU that
        // Robolectric has not: both leave the black of the screen behind.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLACK);
        // Drawing onto black makes the undrawn areas black in the PNG instead of transparent.
        new Canvas(shot).drawBitmap(window, 0, 0, null);
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/start.png");
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            line += " " + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view.isClickable()) {
            line += " (clickable)";
        }
        System.out.println(line);
        // A spinner's entries come from its adapter, because its child views show only the current
        // selection.
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
                System.out.println(indent + "  - " + spinner.getAdapter().getItem(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of children is indented two spaces deeper.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
