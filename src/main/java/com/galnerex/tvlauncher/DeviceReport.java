package com.galnerex.tvlauncher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

/** Facts about this TV. */
final class DeviceReport {
    private DeviceReport() {}

    /** The current WebView provider's package, or null. */
    static String webViewPackage(Context c) {
        try {
            PackageInfo p = WebView.getCurrentWebViewPackage();
            return p != null ? p.packageName : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
