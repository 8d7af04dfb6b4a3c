/*
 * Checks MainActivity and its helpers under Robolectric: the kiosk WebView, boot and
 * package-replaced handling through the HOME alias, crash and renderer-death counting into the
 * safe-mode latch, the lock-task allowlist built from stored policy, and package-name validation.
 * Tests talk to CrashLoopGuard, TvPolicy and the device policy shadow directly, and run posted
 * work by idling the main looper. Each test first ends the agent loop a previous test left
 * running.
 */
package com.galnerex.tvlauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Before
    public void reset() throws Exception {
        Kit.resetAgent();
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Targeting the app's own package reaches only its receivers; idling the main looper runs them
     * before the caller asserts.
     */
    private static void boot(String action) {
        Kit.app().sendBroadcast(new Intent(action).setPackage(Kit.app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only an explicit ENABLED state counts, so a component left in its default state reads as not
     * enabled.
     */
    private static boolean aliasEnabled() {
        return Kit.app().getPackageManager().getComponentEnabledSetting(
                new ComponentName(Kit.app(), SetupWizard.HOME_ALIAS))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    @Test
    public void launcherLoadsTheKioskWebAppWithJavaScript() {
        MainActivity a = start();
        WebView web = a.findViewById(R.id.webview);
        // The page is the build's SERVER_URL with JavaScript on and a bridge registered as "GZ".
        assertEquals(BuildConfig.SERVER_URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(web).getJavascriptInterface("GZ"));
    }

    @Test
    public void bootAsOwnerStartsTheAgentAndLaunchesThroughTheClaimedHome() throws Exception {
        // As owner, boot enables the HOME alias and launches through it with gz_boot set; a
        // package update launches the same way without that extra, which is how the two cases
        // differ.
        Kit.makeOwner();
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(aliasEnabled());
        Intent launch = shadowOf(Kit.app()).getNextStartedActivity();
        assertEquals(SetupWizard.HOME_ALIAS, launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("gz_boot", false));
        // The agent's first pass applies the (empty) policy as device owner.
        Kit.await(() -> TvPolicy.steps(Kit.app()).has("safeBoot"));

        boot("android.intent.action.MY_PACKAGE_REPLACED");
        launch = shadowOf(Kit.app()).getNextStartedActivity();
        assertEquals(SetupWizard.HOME_ALIAS, launch.getComponent().getClassName());
        assertFalse(launch.hasExtra("gz_boot"));
    }

    @Test
    public void updateWithAnotherHomeStartsOnlyTheAgent() throws Exception {
        // With another launcher registered for HOME and no device owner, an update leaves the
        // alias off and starts no activity, yet the agent still runs and reports that it is not
        // owner.
        Kit.otherHome();
        boot("android.intent.action.MY_PACKAGE_REPLACED");
        assertFalse(aliasEnabled());
        assertNull(shadowOf(Kit.app()).getNextStartedActivity());
        Kit.await(() -> TvPolicy.errors(Kit.app()).toString().contains("not device owner"));
    }

    @Test
    public void crashesAndRendererDeathsLeadToSafeModeUntilRetry() throws Exception {
        // Started first so the crashes below go to the default handler that is in place once the
        // app is running.
        start();
        // Three crashes within a minute are not yet a loop.
        for (int i = 0; i < 3; i++) Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
        assertNotNull(start().findViewById(R.id.webview));
        // The fourth crash within the window is the one that latches safe mode, so the next start
        // shows no WebView.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
        MainActivity safe = start();
        assertNull(safe.findViewById(R.id.webview));
        assertTrue(CrashLoopGuard.isSafeModeLatched(Kit.app()));

        // Retry clears the latch at once, without a restart.
        Kit.button(safe.getWindow().getDecorView(), "Retry").performClick();
        assertFalse(CrashLoopGuard.isSafeModeLatched(Kit.app()));
        MainActivity again = start();
        WebView web = again.findViewById(R.id.webview);
        // A finished page load clears the count: three crashes before it and one after are no loop.
        for (int i = 0; i < 3; i++) CrashLoopGuard.recordCrash(Kit.app());
        // The finished load resets the count, so three crashes before it and one after leave the
        // next start normal.
        shadowOf(web).getWebViewClient().onPageFinished(web, BuildConfig.SERVER_URL);
        CrashLoopGuard.recordCrash(Kit.app());
        assertNotNull(start().findViewById(R.id.webview));
        // Renderer deaths have their own threshold; reaching it also sends the next start to safe
        // mode.
        for (int i = 0; i < CrashLoopGuard.RENDERER_DEATH_THRESHOLD; i++) {
            shadowOf(web).getWebViewClient().onRenderProcessGone(web, null);
        }
        assertNull(start().findViewById(R.id.webview));
    }

    @Test
    public void aNewVersionCodeClearsSafeMode() {
        CrashLoopGuard.latchSafeMode(Kit.app());
        // 29 differs from the build's version code, so the start treats it as a new version and
        // drops the latch.
        Kit.app().getSharedPreferences("gz_kiosk_guard", 0).edit().putInt("last_version", 29).commit();
        assertNotNull(start().findViewById(R.id.webview));
        assertFalse(CrashLoopGuard.isSafeModeLatched(Kit.app()));
    }

    @Test
    public void ownerRunsInLockTaskWithTheAllowlistAndSafeModeExitLeavesIt() throws Exception {
        Kit.makeOwner();
        // Only com.example.music passes the package-name check; "android" and "not a pkg" are left
        // out of the allowlist.
        TvPolicy.store(Kit.app(), "h1", new JSONObject()
                .put("extraLockTaskApps", new JSONArray(Arrays.asList("com.example.music", "android", "not a pkg"))));
        MainActivity.setPlayUnlocked(Kit.app(), true);
        MainActivity a = start();
        assertTrue(shadowOf(a).isLockTask());
        // Order: own package, the two built-in helpers, valid extras, then the Play Store, present
        // only because playUnlocked is set.
        assertArrayEquals(new String[]{Kit.app().getPackageName(), "com.google.android.apps.mediashell",
                "com.google.android.katniss", "com.example.music", MainActivity.PLAY_STORE},
                Kit.dpm().getLockTaskPackages(Kit.admin()));

        // The dashboard locks the Play Store; applying its settings refreshes the allowlist.
        TvPolicy.store(Kit.app(), "h2", new JSONObject().put("playUnlocked", false));
        // Applied directly instead of by the agent; idling the looper lets the allowlist refresh
        // land before the check.
        TvPolicy.apply(Kit.app());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Kit.lockTaskAllows(MainActivity.PLAY_STORE));

        // Leaving the kiosk ends lock task and opens system Settings.
        a.exitKiosk();
        assertFalse(shadowOf(a).isLockTask());
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void packageNamesAndKioskHelpers() {
        // A name needs at least two dot-separated segments, each starting with a letter; null,
        // empty, a single segment, an empty or trailing segment, a leading digit and a space all
        // fail.
        for (String ok : new String[]{"com.example", "a.b_c.D9"}) assertTrue(ok, MainActivity.isPackageName(ok));
        for (String bad : new String[]{null, "", "android", "com..x", "1com.x", "com.x.", "com. x"}) {
            assertFalse(bad, MainActivity.isPackageName(bad));
        }
        Set<String> deny = new HashSet<>(Collections.singleton("com.denied.app"));
        // The helpers always include the built-in ones, add extras that are valid package names,
        // and drop anything on the deny set.
        Set<String> helpers = MainActivity.kioskHelpers(
                new HashSet<>(Arrays.asList("com.extra.app", "com.denied.app", "bad")), deny);
        assertTrue(helpers.contains("com.google.android.katniss"));
        assertTrue(helpers.contains("com.extra.app"));
        assertFalse(helpers.contains("com.denied.app"));
        assertFalse(helpers.contains("bad"));
    }
}
