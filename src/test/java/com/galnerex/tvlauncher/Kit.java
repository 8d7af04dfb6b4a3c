package com.galnerex.tvlauncher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/** Test helpers: the app, device owner and waiting for background work. */
final class Kit {
    private Kit() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowDevicePolicyManager dpm() {
        return shadowOf((android.app.admin.DevicePolicyManager)
                app().getSystemService(Application.DEVICE_POLICY_SERVICE));
    }

    static void makeOwner() {
        dpm().setDeviceOwner(new ComponentName(app(), KioskDeviceAdminReceiver.class));
    }

    /** Runs the main looper until {@code done} holds (background threads post to it). */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
