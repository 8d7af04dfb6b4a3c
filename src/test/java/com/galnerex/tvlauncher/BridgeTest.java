/*
 * Robolectric tests that launch MainActivity, take the KioskBridge registered as GZ from the
 * shadow WebView, and drive it the way the page would. Synchronous calls are checked through the
 * JSON they return. Asynchronous ones are awaited by watching the last script the bridge
 * evaluated. A StandInServer serves files written under the temporary folder and accepts the PIN
 * 2468. The tests cover status, setup checks and provisioning, the update and catalogue calls
 * including busy, and every admin action behind the PIN.
 */
package com.galnerex.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdbTest.OwnerCalls.class)
public class BridgeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private MainActivity activity;
    private WebView web;
    private KioskBridge gz;

    @Before
    public void start() throws Exception {
        Kit.resetAgent();
        // The second argument is the PIN the server accepts; the tests use 2468 as the right one
        // and 1111 as a wrong one.
        server = new StandInServer(tmp.getRoot(), "2468");
    }

    @After
    public void stop() {
        server.close();
    }

    private void launch() {
        // setup() runs the lifecycle through resume, so onCreate builds the WebView and starts the
        // agent.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.findViewById(R.id.webview);
        // The shadow WebView hands back the same bridge object the page would reach as GZ.
        gz = (KioskBridge) shadowOf(web).getJavascriptInterface("GZ");
    }

    /** Waits for the page's function {@code cb} to be called with JSON holding {@code part}, and returns it. */
    private JSONObject called(String cb, String part) throws Exception {
        // Only the most recent evaluated script is checked, so each wait looks for the newest
        // call.
        Kit.await(() -> {
            String js = shadowOf(web).getLastEvaluatedJavascript();
            return js != null && js.startsWith(cb + "(") && js.contains(part);
        });
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // Strips "cb(" and the closing ")", e.g. onApp({"state":"busy"}) leaves {"state":"busy"}.
        return new JSONObject(js.substring(cb.length() + 1, js.length() - 1));
    }

    @Test
    public void statusReportsModeVersionAndPolicyState() throws Exception {
        launch();
        JSONObject s = new JSONObject(gz.status());
        // A fresh install is in app-only mode at version 1.15.0 (30).
        assertEquals("app", s.getString("mode"));
        assertEquals("App only", s.getString("modeLabel"));
        assertEquals("1.15.0 (30)", s.getString("version"));
        gz.dismissOffer();
        // Becoming device owner changes the label to "Managed TV".
        Kit.makeOwner();
        TvPolicy.setPaused(Kit.app(), true);
        s = new JSONObject(gz.status());
        assertEquals("Managed TV", s.getString("modeLabel"));
        // Pausing stores an end time in the future.
        assertTrue(s.getLong("pauseUntil") > System.currentTimeMillis());
        assertTrue(s.getBoolean("offerDismissed"));
        assertEquals("[]", s.getJSONArray("hiddenApps").toString());
    }

    @Test
    public void setupChecksStepsAndProvisions() throws Exception {
        launch();
        // Each of these steps sets up one blocker or flag: a signed-in account, a second user,
        // device-admin support, the patch level and developer options.
        shadowOf(AccountManager.get(Kit.app())).addAccount(new Account("tv@example.com", "com.google"));
        shadowOf(Kit.app().getSystemService(UserManager.class)).addUser(10, "guest", 0);
        shadowOf(Kit.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN, true);
        ShadowBuild.setVersionSecurityPatch("2026-04-05");
        Settings.Global.putInt(Kit.app().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 27 only around setupCheck and restored in finally, so other tests
        // see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        JSONObject check;
        try {
            check = new JSONObject(gz.setupCheck());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        JSONArray blockers = check.getJSONArray("blockers");
        // Three blockers, in this order: the Android version, the one account and the two users.
        assertEquals(3, blockers.length());
        assertTrue(blockers.getString(0).startsWith("Needs Android 9 or newer"));
        assertTrue(blockers.getString(1).startsWith("1 account(s) signed in"));
        assertTrue(blockers.getString(2).startsWith("2 users on this TV"));
        assertTrue(check.getBoolean("patchBelowFix"));
        assertTrue(check.getBoolean("devOptionsOn"));
        // Walks two step transitions: a passed preflight leads to ENABLE_ADB, and a failed
        // provision goes back to CONNECT.
        assertEquals("ENABLE_ADB", gz.setupNext("PREFLIGHT", true));
        assertEquals("CONNECT", gz.setupNext("PROVISION", false));

        gz.provision("onProvision");
        // Debugging is still off here, so the result is ADB_OFF with help text.
        assertTrue(called("onProvision", "\"fail\":\"ADB_OFF\"").getString("help").startsWith("Debugging is off."));
        Settings.Global.putInt(Kit.app().getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        try (AdbStandIn adb = AdbTest.tv(true, null)) {
            gz.provision("onProvision");
            JSONObject out = called("onProvision", "\"owner\":true");
            assertTrue(out.isNull("help"));
        }
        // Success enters lock task and enables the HOME alias.
        assertTrue(shadowOf(activity).isLockTask());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, Kit.app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(Kit.app(), SetupWizard.HOME_ALIAS)));
    }

    @Test
    public void updateCallsDeliverTheirStatusesBusyIncluded() throws Exception {
        // Stopping the agent leaves UpdateManager to the bridge's calls alone.
        DeviceAgent.stopped = true;
        // A manifest offering version 31, whose APK URL the server answers with 404, as the
        // install step below expects.
        Kit.write(tmp.getRoot(), "tv/stable.json", "{\"schema\":2,\"package\":\"com.tripgzio.webapp\",\"versionCode\":31,"
                + "\"versionName\":\"1.16.0\",\"apkUrl\":\"https://downloads.example/tv/missing.apk\",\"size\":4,"
                + "\"sha256\":\"" + "0".repeat(64) + "\"}");
        launch();
        gz.checkUpdate("onCheck");
        // Asked while the check is still running, the catalogue install is reported busy.
        gz.installApp("com.phlox.tvwebbrowser", "onApp");
        assertEquals("busy", called("onApp", "\"state\":\"busy\"").getString("state"));
        assertEquals("Update 1.16.0 is available", called("onCheck", "\"state\":\"available\"").getString("message"));
        gz.installUpdate("onInstall");
        // The download's 404 shows up in the failure message.
        assertEquals("Update failed: HTTP 404", called("onInstall", "\"state\":\"failed\"").getString("message"));
        gz.installApp("com.phlox.tvwebbrowser", "onApp");
        // Once the update has finished, the catalogue install is no longer busy and fails on its
        // own.
        assertTrue(called("onApp", "\"state\":\"failed\"").getString("message").startsWith("Install failed"));
    }

    @Test
    public void adminActionsNeedTheRightPin() throws Exception {
        // The agent's first pass will fetch and apply this hash, h1.
        Kit.write(tmp.getRoot(), "tv/settings", "{\"hash\":\"h1\",\"settings\":{}}");
        Kit.makeOwner();
        Kit.otherHome();
        launch();
        gz.admin("1111", "pause", "onAdmin");
        // A wrong PIN carries the dashboard's message and leaves the pause untouched.
        assertEquals("Wrong PIN", called("onAdmin", "\"ok\":false").getString("message"));
        assertEquals(0, TvPolicy.pauseUntil(Kit.app()));

        // Waits until h1 is applied, so the hash emptied below comes from the pause and not from
        // an unfinished first pass.
        Kit.await(() -> "h1".equals(TvPolicy.appliedHash(Kit.app())));
        gz.admin("2468", "pause", "onAdmin");
        called("onAdmin", "\"ok\":true,\"action\":\"pause\"");
        assertTrue(TvPolicy.paused(Kit.app()));
        // The kicked agent applies the pause at once: no hash counts as applied while paused.
        Kit.await(() -> TvPolicy.appliedHash(Kit.app()).isEmpty());
        gz.admin("2468", "resume", "onAdmin");
        called("onAdmin", "\"ok\":true,\"action\":\"resume\"");
        assertFalse(TvPolicy.paused(Kit.app()));
        gz.admin("2468", "adbOpen", "onAdmin");
        called("onAdmin", "\"ok\":true,\"action\":\"adbOpen\"");
        assertTrue(TvPolicy.adbWindowOpen(Kit.app()));
        gz.admin("2468", "adbClose", "onAdmin");
        called("onAdmin", "\"ok\":true,\"action\":\"adbClose\"");
        assertFalse(TvPolicy.adbWindowOpen(Kit.app()));

        // exit leaves lock task and opens Settings.
        gz.admin("2468", "exit", "onAdmin");
        called("onAdmin", "\"ok\":true,\"action\":\"exit\"");
        assertFalse(shadowOf(activity).isLockTask());
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // release stops the agent, drops device ownership, disables the HOME alias and leaves no
        // pause in force.
        gz.admin("2468", "release", "onAdmin");
        called("onAdmin", "\"ok\":true,\"action\":\"release\"");
        assertTrue(DeviceAgent.stopped);
        assertFalse(UpdateManager.isDeviceOwner(Kit.app()));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, Kit.app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(Kit.app(), SetupWizard.HOME_ALIAS)));
        assertEquals(0, TvPolicy.pauseUntil(Kit.app()));
    }
}
