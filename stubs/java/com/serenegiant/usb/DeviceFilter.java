// Stand-in for the serenegiant UVCCamera library's DeviceFilter: reads the <usb-device> entries
// (class, subclass, protocol, vendor-id, product-id, exclude) of an XML resource; with no usable
// resource it gives one filter that matches any device.
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public final class DeviceFilter {
    public final int mVendorId, mProductId, mClass, mSubclass, mProtocol;
    public final boolean isExclude;

    public DeviceFilter(int vendorId, int productId, int clasz, int subclass, int protocol, boolean exclude) {
        mVendorId = vendorId;
        mProductId = productId;
        mClass = clasz;
        mSubclass = subclass;
        mProtocol = protocol;
        isExclude = exclude;
    }

    public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
        List<DeviceFilter> filters = new ArrayList<>();
        try (XmlResourceParser p = context.getResources().getXml(deviceFilterXmlId)) {
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG && "usb-device".equals(p.getName()))
                    filters.add(new DeviceFilter(attr(p, "vendor-id"), attr(p, "product-id"), attr(p, "class"),
                            attr(p, "subclass"), attr(p, "protocol"), "true".equals(p.getAttributeValue(null, "exclude"))));
            }
        } catch (Exception e) {
            filters.clear();
        }
        if (filters.isEmpty()) filters.add(new DeviceFilter(-1, -1, -1, -1, -1, false));
        return filters;
    }

    private static int attr(XmlResourceParser p, String name) {
        String v = p.getAttributeValue(null, name);
        if (v == null || v.isEmpty()) return -1;
        return v.startsWith("0x") ? Integer.parseInt(v.substring(2), 16) : Integer.parseInt(v);
    }

    public boolean matches(UsbDevice d) {
        return (mVendorId == -1 || d.getVendorId() == mVendorId) && (mProductId == -1 || d.getProductId() == mProductId)
                && (mClass == -1 || d.getDeviceClass() == mClass) && (mSubclass == -1 || d.getDeviceSubclass() == mSubclass)
                && (mProtocol == -1 || d.getDeviceProtocol() == mProtocol);
    }
}
