/*
 * The launcher activity. onCreate installs a crash-recording exception handler, then shows either
 * CrashLoopGuard's safe-mode view or a WebView that loads SERVER_URL with KioskBridge attached as
 * GZ. It then starts DeviceAgent. As device owner it claims HOME on the first owner start and
 * enters lock task, using an allowlist built from TvPolicy's lists and the Play Store flag. Every
 * key press stamps lastKeyAt for the agent's idle probe. Renderer deaths and finished page loads
 * are reported to CrashLoopGuard.
 */
package com.galnerex.tvlauncher;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The launcher: a WebView showing the kiosk web app, or CrashLoopGuard's safe-mode screen while
 * the app keeps crashing. As device owner it claims HOME once and runs in lock task.
 */
public class MainActivity extends Activity {
    private static final String TAG = "GZMain";
    private static final String PREFS = "gz_main";
    private static final String K_PLAY_UNLOCKED = "play_unlocked";
    /**
     * Added to the lock-task allowlist unless play_unlocked is stored as false.
     */
    static final String PLAY_STORE = "com.android.vending";

    /** Apps the dashboard may never hide. */
    static final Set<String> PROTECTED_APPS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "com.android.tv.settings",
            "com.android.settings",
            "com.google.android.leanbackime",
            "com.google.android.tv.remote.service")));

    /** Built-in cast and voice helpers that lock task lets run beside this app. */
    private static final String[] HELPERS = {
            "com.google.android.apps.mediashell",
            "com.google.android.katniss",
    };

    /** Uptime of the last key press in this activity; the agent's idle probe reads it. */
    static volatile long lastKeyAt;

    /**
     * Stays null in safe mode; KioskBridge uses it to send results to the page.
     */
    WebView webView;

    /**
     * Needs at least two dot-separated parts, each starting with a letter followed by letters,
     * digits or underscores: "com.example" matches, "example" and "com.1app" do not.
     */
    static boolean isPackageName(String s) {
        return s != null && s.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    }

    static Set<String> kioskHelpers(Set<String> extra, Set<String> deny) {
        // The fixed helpers come first, in order, and the extras follow unless the deny list
        // rejects them. LinkedHashSet drops repeats and keeps that order.
        Set<String> out = new LinkedHashSet<>(Arrays.asList(HELPERS));
        for (String pkg : extra) {
            if (!TvPolicy.isDenied(pkg, deny)) out.add(pkg);
        }
        return out;
    }

    /**
     * Written asynchronously with apply; applyLockTaskAllowlist reads it with a default of true.
     */
    static void setPlayUnlocked(Context c, boolean unlocked) {
        prefs(c).edit().putBoolean(K_PLAY_UNLOCKED, unlocked).apply();
    }

    private static android.content.SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** As device owner, sets the packages that may run in lock task. */
    void applyLockTaskAllowlist() {
        // Lock-task packages can only be set by the device owner, so other installs return
        // unchanged.
        if (!UpdateManager.isDeviceOwner(this)) return;
        Set<String> deny = TvPolicy.denyList(this);
        Set<String> allowed = new LinkedHashSet<>();
        // The app's own package always comes first, so the kiosk itself stays allowed.
        allowed.add(getPackageName());
        allowed.addAll(kioskHelpers(TvPolicy.extraLockTaskApps(this, deny), deny));
        if (prefs(this).getBoolean(K_PLAY_UNLOCKED, true)) allowed.add(PLAY_STORE);
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
            // Replaces the whole allowlist on each call. A failure is logged, and the platform's
            // previous list stays in place.
            dpm.setLockTaskPackages(new ComponentName(this, KioskDeviceAdminReceiver.class),
                    allowed.toArray(new String[0]));
        } catch (Exception e) {
            Log.w(TAG, "setLockTaskPackages", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs with the current version code before the crash state is read below.
        CrashLoopGuard.clearIfUpdated(this, BuildConfig.VERSION_CODE);
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // A recreated activity replaces its own handler instead of chaining a second one.
        if (prev instanceof CrashRecorder) prev = ((CrashRecorder) prev).next;
        Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(getApplicationContext(), prev));

        // Once the crash loop is detected, safe mode is latched and the WebView is never built.
        if (CrashLoopGuard.shouldEnterSafeMode(this)) {
            CrashLoopGuard.latchSafeMode(this);
            View safe;
            try {
                // If building the full safe-mode view throws, the minimal view is shown instead,
                // so the screen is never left empty.
                safe = CrashLoopGuard.buildSafeModeView(this, this::exitKiosk);
            } catch (Throwable t) {
                Log.e(TAG, "safe-mode view", t);
                safe = CrashLoopGuard.buildMinimalSafeView(this);
            }
            setContentView(safe);
        } else {
            setContentView(R.layout.activity_main);
            webView = findViewById(R.id.webview);
            // The kiosk web app needs JavaScript and DOM storage.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.addJavascriptInterface(new KioskBridge(this), "GZ");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    // A renderer death counts as a crash and rebuilds the activity. Returning true
                    // tells WebView the app handled it, so the app's process is not killed.
                    CrashLoopGuard.recordRendererDeath(MainActivity.this);
                    recreate();
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // A page that finishes loading resets CrashLoopGuard's crash record.
                    CrashLoopGuard.clearCrashes(MainActivity.this);
                }
            });
            webView.loadUrl(BuildConfig.SERVER_URL);
        }

        // Set before start so the agent can find the current activity from its first pass.
        DeviceAgent.host = this;
        DeviceAgent.start(this);
        if (UpdateManager.isDeviceOwner(this)) {
            // HOME is claimed only on the first owner start, but lock task is entered on every
            // create.
            if (SetupWizard.firstOwnerStart(this)) SetupWizard.claimHome(this);
            enterLockTask();
        }
    }

    /** Sets the allowlist and starts lock task (device owner only). */
    void enterLockTask() {
        // The allowlist is set before lock task starts, so this package is already permitted when
        // it does.
        applyLockTaskAllowlist();
        try {
            startLockTask();
        } catch (Exception e) {
            Log.w(TAG, "startLockTask", e);
        }
    }

    /** Leaves the kiosk: stops lock task and opens Settings. */
    void exitKiosk() {
        try {
            // Lock task has to end first, or it would keep Settings from opening. If stopLockTask
            // throws, Settings is not opened and the error is logged.
            stopLockTask();
            startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Log.w(TAG, "exit", e);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Stamped for every key event, down and up, before normal dispatch.
        lastKeyAt = SystemClock.uptimeMillis();
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it is still this instance, so destroying an older activity does not wipe
        // a newer one's reference.
        if (DeviceAgent.host == this) DeviceAgent.host = null;
        super.onDestroy();
    }

    /** Records each uncaught exception, then hands it on to the previous handler. */
    private static final class CrashRecorder implements Thread.UncaughtExceptionHandler {
        final Context app;
        final Thread.UncaughtExceptionHandler next;

        CrashRecorder(Context app, Thread.UncaughtExceptionHandler next) {
            this.app = app;
            this.next = next;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // The finally hands the exception on even if recording it throws.
            try {
                CrashLoopGuard.recordCrash(app);
            } finally {
                // With no earlier handler, nothing further happens after recording.
                if (next != null) next.uncaughtException(t, e);
            }
        }
    }
}
