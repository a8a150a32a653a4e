package com.serenegiant.usb;

/** Stand-in for the USB camera library (served nowhere here): a frame size the camera reports. */
public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
