package com.galnerex.tvlauncher;

import android.app.admin.DeviceAdminReceiver;

/** The device-admin component that setup makes device owner. */
public class KioskDeviceAdminReceiver extends DeviceAdminReceiver {
}
