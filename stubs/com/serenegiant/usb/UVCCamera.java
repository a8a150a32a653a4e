package com.serenegiant.usb;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;
import java.util.List;

/**
 * Plain stand-in for the USB camera device itself (there is no camera here). It reports two sizes
 * and keeps its brightness and contrast (0..100), which set the grey levels of its frames: the
 * left half of a frame is darker and the right half lighter by the contrast.
 */
public class UVCCamera {

    public static final int PU_BRIGHTNESS = 0x80000001;
    public static final int PU_CONTRAST = 0x80000002;

    private int brightness = 50;
    private int contrast = 50;

    public List<Size> getSupportedSizeList() {
        return Arrays.asList(new Size(640, 480), new Size(1280, 720));
    }

    public synchronized int getValue(int flag) {
        return flag == PU_BRIGHTNESS ? brightness : flag == PU_CONTRAST ? contrast : 0;
    }

    public synchronized void setValue(int flag, int value) {
        if (flag == PU_BRIGHTNESS) {
            brightness = value;
        } else if (flag == PU_CONTRAST) {
            contrast = value;
        }
    }

    public synchronized Bitmap frame(int width, int height) {
        int level = brightness * 255 / 100;
        int spread = contrast * 127 / 100;
        int dark = Math.max(0, level - spread);
        int light = Math.min(255, level + spread);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            Arrays.fill(pixels, y * width, y * width + width / 2, Color.rgb(dark, dark, dark));
            Arrays.fill(pixels, y * width + width / 2, (y + 1) * width, Color.rgb(light, light, light));
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** The UsbDevice through which Android reports such a device: one configuration, one interface. */
    public static UsbDevice usbDevice(String name, int deviceClass, int deviceSubclass, int interfaceClass) {
        UsbConfiguration configuration = new UsbConfiguration(1, "camera", 0, 100);
        configuration.setInterfaces(new UsbInterface[] {new UsbInterface(0, 0, "video", interfaceClass, 1, 0)});
        return new UsbDevice.Builder(name, 0x1234, 0x5678, deviceClass, deviceSubclass, 1, "stand-in", "UVC camera",
                "1.0", new UsbConfiguration[] {configuration}, "0001", false, false, false, false, true)
                .build(new IUsbSerialReader.Default());
    }
}
