package com.galnerex.tvlauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Boot and update hooks.
 *
 *  - BOOT_COMPLETED / QUICKBOOT_POWERON : always start the DeviceAgent, and
 *    present the launcher when it is the device owner or holds the HOME role.
 *  - MY_PACKAGE_REPLACED               : present the launcher when it is the
 *    device owner or holds the HOME role; otherwise start the DeviceAgent.
 *
 * A device owner claims HOME on every run; any other device only makes sure
 * HOME is set.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // HOME is claimed or ensured for every delivered action, including ones matched by neither
        // branch below.
        boolean owner = UpdateManager.isDeviceOwner(context);
        // Device owners (re)claim HOME; other devices only ensure it.
        if (owner) {
            SetupWizard.claimHome(context);
        } else {
            SetupWizard.ensureHome(context);
        }
        // Present the launcher only when we own the device or hold HOME.
        boolean present = owner || SetupWizard.homeIsUs(context);

        if ("android.intent.action.MY_PACKAGE_REPLACED".equals(action)) {
            // After an update, the DeviceAgent is started here only when the launcher is not
            // presented.
            if (present) {
                try {
                    context.startActivity(SetupWizard.launchIntent(context));
                } catch (Exception e) { }
            } else {
                DeviceAgent.start(context);
            }
        } else if ("android.intent.action.BOOT_COMPLETED".equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            // On boot the agent starts whether or not HOME is held, and before any launch attempt.
            DeviceAgent.start(context);
            if (present) {
                Intent launch = SetupWizard.launchIntent(context);
                // Only the boot path sets this extra; update launches omit it.
                launch.putExtra("gz_boot", true);
                try {
                    context.startActivity(launch);
                } catch (Exception e) {
                    // A failed launch is ignored.
                }
            }
        }
    }
}
