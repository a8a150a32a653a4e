package com.serenegiant.usb;

/** Stand-in for the USB camera library (served nowhere here): only the parent interface is used. */
public class CameraDialog {

    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);
    }
}
