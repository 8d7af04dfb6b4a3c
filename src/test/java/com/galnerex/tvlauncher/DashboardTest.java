/*
 * Drives the launcher's background agent against dashboard settings JSON written under a temporary
 * folder, and checks through Robolectric's shadows which apps end up hidden, whether debugging is
 * restricted, what the lock-task allowlist holds and which errors TvPolicy records. Each test
 * first ends any agent loop left by an earlier test, then writes settings carrying a hash, gets a
 * pass started (activity launch, boot broadcast or DeviceAgent.start) and polls with Kit.await
 * until TvPolicy reports that hash as applied. Rewriting the settings and calling DeviceAgent.kick
 * makes the running agent read them again.
 */
package com.galnerex.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.os.UserManager;
import android.provider.Settings;
import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Gives each test an empty root, so settings and manifests written by one test never reach
     * another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    /**
     * Created on the first serve call only; tests that never serve leave it null, which is why
     * stop checks before closing.
     */
    private StandInServer server;

    @Before
    public void reset() throws Exception {
        // Without this a loop thread started by an earlier test could keep running with that
        // test's state, and a start here would not begin a new loop.
        Kit.resetAgent();
        dir = tmp.getRoot();
    }

    @After
    public void stop() {
        if (server != null) server.close();
    }

    /**
     * Every call rewrites tv/settings, but only the first builds the server; later calls just
     * change the file the running server was built over.
     */
    private void serve(String settingsJson) throws Exception {
        Kit.write(dir, "tv/settings", settingsJson);
        if (server == null) server = new StandInServer(dir, "2468");
    }

    /**
     * Marks the package installed at version 1; launchable ones also get a .Main activity with a
     * MAIN/LAUNCHER filter, so the launcher sees them as apps it can start.
     */
    private static void install(String pkg, boolean launchable) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        pi.setLongVersionCode(1);
        shadowOf(Kit.app().getPackageManager()).installPackage(pi);
        if (!launchable) return;
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(Kit.app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Kit.app().getPackageManager()).addIntentFilterForActivity(main, f);
    }

    /**
     * Reads the hidden state through the same admin component the policy code uses, so it reflects
     * setApplicationHidden calls made by either side.
     */
    private static boolean hidden(String pkg) {
        return Kit.dpm().isApplicationHidden(Kit.admin(), pkg);
    }

    private static boolean debuggingBlocked() {
        return Kit.app().getSystemService(UserManager.class)
                .hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES);
    }

    /**
     * First pass: h1 hides a and b, while the settings app is refused and only logged as
     * protected, so hiddenByUs lists just the two. Second pass: h2 drops b and blockDebugging, and
     * both are undone, so the policy reverts what it set before.
     */
    @Test
    public void ownerAppliesTheDashboardSettingsAndTheirChanges() throws Exception {
        install("com.example.a", true);
        install("com.example.b", true);
        Kit.makeOwner();
        serve("{\"hash\":\"h1\",\"settings\":{\"hiddenApps\":[\"com.example.a\",\"com.example.b\","
                + "\"com.android.tv.settings\"],\"blockDebugging\":true,"
                + "\"extraLockTaskApps\":[\"com.example.music\"]}}");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The applied hash is the only signal that a pass has finished, so each check waits on it
        // before asserting.
        Kit.await(() -> "h1".equals(TvPolicy.appliedHash(Kit.app())));
        assertTrue(hidden("com.example.a") && hidden("com.example.b"));
        assertEquals("[com.example.a, com.example.b]", TvPolicy.hiddenByUs(Kit.app()).toString());
        assertTrue(TvPolicy.errors(Kit.app()).toString(),
                TvPolicy.errors(Kit.app()).toString().contains("hide:com.android.tv.settings: protected, not hidden"));
        assertTrue(debuggingBlocked());
        // Waited for on its own rather than asserted right after the hash check.
        Kit.await(() -> Kit.lockTaskAllows("com.example.music"));

        serve("{\"hash\":\"h2\",\"settings\":{\"hiddenApps\":[\"com.example.a\"],\"blockDebugging\":false}}");
        // Asks the running agent for another pass so it reads the changed settings.
        DeviceAgent.kick();
        Kit.await(() -> "h2".equals(TvPolicy.appliedHash(Kit.app())));
        assertTrue(hidden("com.example.a"));
        assertFalse(hidden("com.example.b"));
        assertFalse(debuggingBlocked());
    }

    @Test
    public void withoutDeviceOwnerNothingIsApplied() throws Exception {
        install("com.example.a", true);
        serve("{\"hash\":\"h1\",\"settings\":{\"hiddenApps\":[\"com.example.a\"]}}");
        Kit.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Kit.app().getPackageName()));
        Kit.await(() -> TvPolicy.errors(Kit.app()).toString().contains("not device owner: nothing applied"));
        assertTrue(DeviceAgent.reachable(Kit.app()));
        assertTrue(TvPolicy.hiddenByUs(Kit.app()).isEmpty());
        assertEquals("", TvPolicy.appliedHash(Kit.app()));
    }

    @Test
    public void debuggingFollowsReachabilityWhenTheDashboardIsSilent() throws Exception {
        Kit.makeOwner();
        // Written before any server exists, so the first pass cannot reach the dashboard.
        Kit.write(dir, "tv/settings", "{\"hash\":\"h1\",\"settings\":{}}");
        DeviceAgent.start(Kit.app());
        // An unreachable dashboard leaves debugging allowed; the pass marks this with its adbOff
        // step.
        Kit.await(() -> TvPolicy.steps(Kit.app()).has("adbOff"));
        assertFalse(DeviceAgent.reachable(Kit.app()));
        assertFalse(debuggingBlocked());

        // Same settings as before; the only change is that the dashboard now answers, and with no
        // blockDebugging key debugging gets blocked.
        serve("{\"hash\":\"h1\",\"settings\":{}}");
        DeviceAgent.kick();
        Kit.await(() -> "h1".equals(TvPolicy.appliedHash(Kit.app())));
        assertTrue(DeviceAgent.reachable(Kit.app()));
        assertTrue(debuggingBlocked());
    }

    @Test
    public void aPauseOnTheTvLiftsTheStoredSettings() throws Exception {
        Kit.makeOwner();
        install("com.google.android.katniss", false);
        // Hidden by the test before any pass, so the check after pausing shows that the pause
        // unhides it too.
        Kit.dpm().setApplicationHidden(Kit.admin(), "com.google.android.katniss", true);
        serve("{\"hash\":\"h1\",\"settings\":{\"playUnlocked\":false,\"castVoice\":false}}");
        Robolectric.buildActivity(MainActivity.class).setup();
        Kit.await(() -> "h1".equals(TvPolicy.appliedHash(Kit.app())));
        assertTrue(debuggingBlocked() && hidden("com.google.android.katniss"));
        Kit.await(() -> !Kit.lockTaskAllows(MainActivity.PLAY_STORE));

        // No kick follows: the pause takes effect on its own, and the awaits below wait for the
        // recorded error and the restored allowlist.
        TvPolicy.setPaused(Kit.app(), true);
        Kit.await(() -> TvPolicy.errors(Kit.app()).toString().contains("paused"));
        assertFalse(debuggingBlocked() || hidden("com.google.android.katniss"));
        Kit.await(() -> Kit.lockTaskAllows(MainActivity.PLAY_STORE));
    }

    @Test
    public void eachPassRunsTheUpdatePassesWithTheIdleProbe() throws Exception {
        Kit.makeOwner();
        install("com.phlox.tvwebbrowser", false);
        // Only the download request is awaited, so size and digest here need not match any file.
        Kit.write(dir, "tv/stable.json", "{\"schema\":2,\"package\":\"com.tripgzio.webapp\",\"versionCode\":31,"
                + "\"apkUrl\":\"https://downloads.example/tv/update.apk\",\"size\":4,"
                + "\"sha256\":\"" + "0".repeat(64) + "\"}");
        serve("{\"hash\":\"h1\",\"updateNow\":true,\"settings\":{}}");
        // Screen on and no key pressed for long: not idle, so updateNow waits.
        DeviceAgent.start(Kit.app());
        // Robolectric's screen starts interactive, so the idle probe says no and updateNow only
        // logs that it is waiting.
        Kit.await(() -> ShadowLog.getLogsForTag("GZUpdate").stream().anyMatch(l -> l.msg.contains("\"waiting\"")));
        assertFalse(server.requests.toString().contains("update.apk"));

        // A screen that is off counts as idle, so the next pass downloads the update.
        shadowOf(Kit.app().getSystemService(PowerManager.class)).setIsInteractive(false);
        DeviceAgent.kick();
        Kit.await(() -> server.requests.toString().contains("GET downloads.example /tv/update.apk"));

        // Once the browser is gone, the next pass fetches the app catalog.
        shadowOf(Kit.app().getPackageManager()).deletePackage("com.phlox.tvwebbrowser");
        DeviceAgent.kick();
        Kit.await(() -> server.requests.toString().contains("/tv/catalog.json"));
    }

    @Test
    public void safeModeAdminPinExitsOnlyWithTheRightPin() throws Exception {
        Kit.makeOwner();
        DeviceAgent.stopped = true;
        // Starts MainActivity with the safe-mode latch set; the screen runs in lock task.
        MainActivity a = Kit.safeMode();
        assertTrue(shadowOf(a).isLockTask());
        android.widget.Button exit = Kit.button(a.getWindow().getDecorView(), "Enter Admin PIN");
        exit.performClick();
        // The PIN field is the view just before the exit button in its parent.
        EditText pin = (EditText) Kit.sibling(exit, -1);
        // No dashboard: a refusal that says so.
        pin.setText("2468");
        exit.performClick();
        Kit.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Could not reach the dashboard"));
        serve("{\"hash\":\"h1\",\"settings\":{}}");
        // Both a wrong PIN and an empty one get "Wrong PIN", clear the field and leave the latch
        // set.
        for (String wrong : new String[]{"1111", ""}) {
            pin.setText(wrong);
            // Cleared so the await sees this click's toast and not the identical one from the
            // previous round.
            ShadowToast.reset();
            exit.performClick();
            Kit.await(() -> "Wrong PIN".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("", pin.getText().toString());
            assertTrue(CrashLoopGuard.isSafeModeLatched(Kit.app()));
        }
        // 2468 is the PIN the server was built with; it clears the latch, leaves lock task and
        // opens system Settings.
        pin.setText("2468");
        exit.performClick();
        Kit.await(() -> !CrashLoopGuard.isSafeModeLatched(Kit.app()));
        assertFalse(shadowOf(a).isLockTask());
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }
}
