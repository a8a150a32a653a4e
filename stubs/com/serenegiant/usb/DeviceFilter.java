/*
 * Reads each usb-device element of an XML resource into five numeric fields, with -1 for a missing
 * attribute, and matches a device when vendor and product fit and either the device's own class
 * triple or any interface's triple fits.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the USB camera library (served nowhere here): one usb-device element of a device
 * filter XML resource. A missing attribute matches any value.
 */
public final class DeviceFilter {

    private final int vendorId, productId, usbClass, subclass, protocol;

    private DeviceFilter(XmlPullParser parser) {
        vendorId = attribute(parser, "vendor-id");
        productId = attribute(parser, "product-id");
        usbClass = attribute(parser, "class");
        subclass = attribute(parser, "subclass");
        protocol = attribute(parser, "protocol");
    }

    private static int attribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? -1 : Integer.decode(value);
    }

    public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
        List<DeviceFilter> filters = new ArrayList<>();
        try {
            XmlPullParser parser = context.getResources().getXml(deviceFilterXmlId);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(parser));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filters;
    }

    /** The device's own class, or one of its interfaces', must fit. */
    public boolean matches(UsbDevice device) {
        if ((vendorId != -1 && device.getVendorId() != vendorId) || (productId != -1 && device.getProductId() != productId)) {
            return false;
        }
        if (fits(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (fits(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) {
                return true;
            }
        }
        return false;
    }

    private boolean fits(int usbClass, int subclass, int protocol) {
        return (this.usbClass == -1 || this.usbClass == usbClass) && (this.subclass == -1 || this.subclass == subclass)
                && (this.protocol == -1 || this.protocol == protocol);
    }
}
