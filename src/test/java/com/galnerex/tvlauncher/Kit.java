package com.galnerex.tvlauncher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: the app, device owner and waiting for background work. */
final class Kit {
    private Kit() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static DevicePolicyManager dpm() {
        return (DevicePolicyManager) app().getSystemService(Application.DEVICE_POLICY_SERVICE);
    }

    static ComponentName admin() {
        return new ComponentName(app(), KioskDeviceAdminReceiver.class);
    }

    static void makeOwner() {
        shadowOf(dpm()).setDeviceOwner(new ComponentName(app(), KioskDeviceAdminReceiver.class));
    }

    /** Ends the agent loop a previous test started, so the next start() runs a new one. */
    static void resetAgent() throws Exception {
        java.lang.reflect.Field loop = DeviceAgent.class.getDeclaredField("loop");
        loop.setAccessible(true);
        Thread t = (Thread) loop.get(null);
        // Interrupted again until it ends: a pass under way may swallow one interrupt.
        for (long end = System.currentTimeMillis() + 60_000; t != null && t.isAlive() && System.currentTimeMillis() < end; ) {
            t.interrupt();
            t.join(100);
        }
        loop.set(null, null);
        DeviceAgent.stopped = false;
    }

    /** The first button (depth first) whose text starts with {@code prefix}, or null. */
    static android.widget.Button button(android.view.View v, String prefix) {
        if (v instanceof android.widget.Button
                && ((android.widget.Button) v).getText().toString().startsWith(prefix)) {
            return (android.widget.Button) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.widget.Button b = button(g.getChildAt(i), prefix);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** The view {@code offset} places after {@code v} in its parent (before it when negative). */
    static android.view.View sibling(android.view.View v, int offset) {
        android.view.ViewGroup g = (android.view.ViewGroup) v.getParent();
        return g.getChildAt(g.indexOfChild(v) + offset);
    }

    /** Whether the lock-task allowlist holds {@code pkg}. */
    static boolean lockTaskAllows(String pkg) {
        return java.util.Arrays.asList(dpm().getLockTaskPackages(admin())).contains(pkg);
    }

    /** Another launcher registered for HOME. */
    static void otherHome() {
        android.content.pm.ResolveInfo other = new android.content.pm.ResolveInfo();
        other.activityInfo = new android.content.pm.ActivityInfo();
        other.activityInfo.packageName = "com.example.home";
        other.activityInfo.name = "com.example.home.Home";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new android.content.Intent(
                android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_HOME), other);
    }

    /** Starts MainActivity with the safe-mode latch set by an earlier run of this version. */
    static MainActivity safeMode() {
        app().getSharedPreferences("gz_kiosk_guard", 0).edit().putInt("last_version", BuildConfig.VERSION_CODE).commit();
        CrashLoopGuard.latchSafeMode(app());
        return org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Writes {@code text} to {@code dir/path}, making its folders. */
    static void write(java.io.File dir, String path, String text) throws java.io.IOException {
        java.io.File f = new java.io.File(dir, path);
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Runs the main looper until {@code done} holds (background threads post to it). */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 90_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!done.getAsBoolean()) Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
