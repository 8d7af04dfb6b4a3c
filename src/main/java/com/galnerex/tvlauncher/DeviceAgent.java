/*
 * Runs one daemon thread that repeats a pass: it fetches the dashboard's settings for this
 * device's ANDROID_ID, hands them to TvPolicy to store, and records whether the dashboard
 * answered. It then has TvPolicy apply the stored policy, lets UpdateManager pre-install, and then
 * either forces an update or runs an automatic check. IDLE, which reads MainActivity.lastKeyAt,
 * tells UpdateManager when the TV counts as idle. Passes are spaced by a timed wait on LOCK, which
 * kick() cuts short. The stopped flag skips passes but keeps the thread alive. call() is the
 * JSON-over-HTTP helper, and KioskAuth uses it too.
 */
package com.galnerex.tvlauncher;

import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Background agent that keeps the TV in step with the dashboard: every pass fetches and stores
 * the dashboard's settings, applies them through TvPolicy and runs UpdateManager's automatic
 * passes. Passes repeat every 15 minutes, or at once after {@link #kick()}.
 */
final class DeviceAgent {
    private static final String TAG = "GZAgent";
    private static final String PREFS = "gz_agent";
    private static final String K_REACHABLE = "reachable";
    /**
     * 15 × 60 × 1000 = 900,000 ms between passes unless a kick comes first.
     */
    private static final long PERIOD_MS = 15L * 60L * 1000L;

    /**
     * While true the loop still wakes on time and on kicks but runs no pass; KioskBridge's release
     * sets it.
     */
    static volatile boolean stopped;
    /**
     * MainActivity sets this in onCreate and clears it in onDestroy only if it still points at
     * that same instance.
     */
    static volatile MainActivity host;

    /**
     * Guards loop and kicked, and is also the monitor the loop waits on and kick() notifies.
     */
    private static final Object LOCK = new Object();
    private static Thread loop;
    /**
     * Set under LOCK by kick(), so a kick that arrives while a pass is running is not lost: the
     * loop checks it before waiting.
     */
    private static boolean kicked;
    /**
     * Application context, set before the thread starts; both pass and IDLE use it.
     */
    private static volatile Context app;

    private DeviceAgent() {}

    /** Idle when the screen is off or no key was pressed in MainActivity for minIdleMs. */
    private static final UpdateManager.IdleProbe IDLE = minIdleMs -> {
        // Idle means the screen is off or no key has been pressed for at least minIdleMs. For
        // example, with minIdleMs of 600,000 and the last key 11 minutes ago, 660,000 ≥ 600,000
        // gives idle. lastKeyAt starts at 0, so before any key press the whole uptime is compared.
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        return (pm != null && !pm.isInteractive())
                || SystemClock.uptimeMillis() - MainActivity.lastKeyAt >= minIdleMs;
    };

    static void start(Context c) {
        // Runs on every call, outside the lock, so a later start replaces the context even when
        // the thread already exists.
        app = c.getApplicationContext();
        synchronized (LOCK) {
            // Only the first call creates the thread; later calls return here.
            if (loop != null) return;
            loop = new Thread(DeviceAgent::run, "gz-agent");
            // A daemon thread does not keep the process alive on its own.
            loop.setDaemon(true);
            loop.start();
        }
    }

    /**
     * Wakes the waiting loop at once. If a pass is running instead, the flag makes the loop skip
     * its next wait.
     */
    static void kick() {
        synchronized (LOCK) {
            kicked = true;
            LOCK.notifyAll();
        }
    }

    /**
     * Reports the outcome of the last pass, and false before any pass has stored one.
     */
    static boolean reachable(Context c) {
        return prefs(c).getBoolean(K_REACHABLE, false);
    }

    private static void run() {
        for (;;) {
            try {
                // Catching Throwable keeps the loop alive after any failure inside a pass.
                if (!stopped) pass(app);
            } catch (Throwable t) {
                Log.e(TAG, "pass", t);
            }
            synchronized (LOCK) {
                try {
                    // Waits only when no kick is pending. A notify, the timeout or a spurious
                    // wake-up all lead to the next pass.
                    if (!kicked) LOCK.wait(PERIOD_MS);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread for good. loop stays non-null, so start() will
                    // not make another thread.
                    return;
                }
                // Cleared after every wake-up, so one kick yields one extra pass.
                kicked = false;
            }
        }
    }

    private static void pass(Context c) {
        boolean updateNow = false;
        try {
            String device = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Uri.encode escapes the device id for the query string.
            JSONObject r = call("/tv/settings?device=" + Uri.encode(device), null);
            // A missing hash is passed on as "" and a missing settings object as null.
            TvPolicy.store(c, r.optString("hash", ""), r.optJSONObject("settings"));
            updateNow = r.optBoolean("updateNow", false);
            prefs(c).edit().putBoolean(K_REACHABLE, true).commit();
        } catch (Exception e) {
            // Any failure in the fetch marks the dashboard unreachable: network errors, a non-200
            // status and unparseable JSON all land here. updateNow then stays false, so only an
            // automatic check follows.
            Log.w(TAG, "dashboard unreachable: " + e);
            prefs(c).edit().putBoolean(K_REACHABLE, false).commit();
        }
        // Runs whether or not the fetch worked, so what TvPolicy already stored is still applied.
        TvPolicy.applyIfChanged(c);
        // The pre-install goes first: both share UpdateManager's busy flag, and an update check
        // started first would hold it while the pre-install looks.
        UpdateManager.maybePreinstall(c, IDLE);
        // The dashboard's updateNow flag turns this pass's automatic check into a forced update.
        if (updateNow) {
            UpdateManager.updateNow(c, IDLE, null);
        } else {
            UpdateManager.autoCheck(c, IDLE, null);
        }
    }

    /** One JSON exchange with the dashboard: a GET, or a POST of {@code body}. */
    static JSONObject call(String path, JSONObject body) throws Exception {
        // BuildConfig.API_URL is the prefix and path is appended unchanged, query string included.
        HttpURLConnection con = (HttpURLConnection) new URL(BuildConfig.API_URL + path).openConnection();
        // Waits at most 15 s to connect and 30 s for each read.
        con.setConnectTimeout(15_000);
        con.setReadTimeout(30_000);
        try {
            // A non-null body makes this a JSON POST; without one the request stays a GET.
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
            }
            // Every status except 200 throws, for example "HTTP 404". Callers then handle it like
            // a network failure.
            if (con.getResponseCode() != 200) throw new IOException("HTTP " + con.getResponseCode());
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] b = new byte[8192];
                // Copies the body in 8 KB chunks until read returns -1.
                for (int n; (n = in.read(b)) != -1; ) buf.write(b, 0, n);
            }
            // The body is decoded as UTF-8. A body that is not a JSON object makes the constructor
            // throw.
            return new JSONObject(buf.toString("UTF-8"));
        } finally {
            // Runs on both success and failure, so the connection is always released.
            con.disconnect();
        }
    }

    private static android.content.SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
