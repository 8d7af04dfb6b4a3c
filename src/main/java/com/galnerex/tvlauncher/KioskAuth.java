/*
 * Sends the PIN and the device's ANDROID_ID to /tv/auth on a new thread and posts the dashboard's
 * verdict back to the main thread; any failure to reach or read the dashboard counts as a refusal
 * with its own message.
 */
package com.galnerex.tvlauncher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;

/** Checks the admin PIN with the dashboard. */
final class KioskAuth {
    private KioskAuth() {}

    interface Callback {
        void onResult(boolean ok, String m);
    }

    /** Off the main thread, POSTs the PIN with the device id; the callback runs on the main thread. */
    static void verify(Context c, String pin, Callback cb) {
        // The worker thread holds the application context, not the caller's context.
        final Context app = c.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean ok = false;
            String m;
            try {
                JSONObject r = DeviceAgent.call("/tv/auth", new JSONObject()
                        .put("pin", pin)
                        .put("device", Settings.Secure.getString(app.getContentResolver(),
                                Settings.Secure.ANDROID_ID)));
                ok = r.optBoolean("ok", false);
                // Without a message from the dashboard, a refusal reads "PIN refused" and a
                // success reads "".
                m = r.optString("message", ok ? "" : "PIN refused");
            } catch (Exception e) {
                // ok stays false here, so a network or parse failure never unlocks anything.
                m = "Could not reach the dashboard to check the PIN: " + e.getMessage();
            }
            // Copied into finals so the posted lambda can capture them.
            final boolean result = ok;
            final String message = m;
            main.post(() -> cb.onResult(result, message));
        }, "gz-auth").start();
    }
}
