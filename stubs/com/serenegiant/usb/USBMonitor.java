/*
 * Turns UsbManager attach, detach and permission broadcasts into listener calls, reports the
 * already attached devices after register, and filters the device list through DeviceFilter.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the USB camera library (served nowhere here): reports the USB devices that
 * Android's UsbManager sees, and asks it for permission to use one.
 */
public final class USBMonitor {

    /** The broadcast that UsbManager sends with the user's answer to a permission request. */
    public static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** An open connection to a device; it holds the camera behind it. */
    public static final class UsbControlBlock {
        private final UVCCamera camera = new UVCCamera();

        public UVCCamera getCamera() {
            return camera;
        }
    }

    private final Context context;
    private final UsbManager usbManager;
    private final OnDeviceConnectListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Not null while registered. */
    private PendingIntent permissionIntent;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                listener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                listener.onDettach(device);
            } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                connect(device);
            } else {
                listener.onCancel(device);
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** Starts reporting: the devices already attached follow once the caller's step is done. */
    public synchronized void register() {
        if (permissionIntent != null) {
            return;
        }
        permissionIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter);
        handler.post(() -> {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                listener.onAttach(device);
            }
        });
    }

    public synchronized void unregister() {
        if (permissionIntent != null) {
            permissionIntent = null;
            handler.removeCallbacksAndMessages(null);
            context.unregisterReceiver(receiver);
        }
    }

    public void destroy() {
        unregister();
    }

    public List<UsbDevice> getDeviceList(List<DeviceFilter> filters) {
        List<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (DeviceFilter filter : filters) {
                if (filter.matches(device)) {
                    devices.add(device);
                    break;
                }
            }
        }
        return devices;
    }

    /** Connects at once when UsbManager already grants the device, else asks the user through it. */
    public synchronized void requestPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            connect(device);
        } else if (permissionIntent != null) {
            usbManager.requestPermission(device, permissionIntent);
        }
    }

    /**
     * Unlike the USB camera library, which opens the device through UsbManager and reuses a cached
     * control block (passing createNew false then), this opens nothing, always builds a fresh
     * block with a new UVCCamera and always passes true.
     */
    private void connect(UsbDevice device) {
        listener.onConnect(device, new UsbControlBlock(), true);
    }
}
