package com.galnerex.tvlauncher;

import android.app.admin.DevicePolicyManager;
import android.app.admin.FactoryResetProtectionPolicy;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dashboard-driven Device Owner policy for a kiosk TV.
 *
 * <p>Applies the stored dashboard settings as device restrictions and hidden apps, and
 * <em>reverts</em> them when the kiosk is released.
 *
 * <ul>
 *   <li><b>Safe mode</b> — while latched after repeated crashes nothing is applied except
 *       re-opening debugging.</li>
 *   <li><b>Protected apps</b> — packages on the deny list are never hidden, whatever the dashboard
 *       asks for.</li>
 *   <li><b>Pause</b> — while paused the stored settings are ignored and the defaults apply.</li>
 * </ul>
 */
final class TvPolicy {
    private static final String TAG = "GZPolicy";

    private static final String PREFS = "gz_tvpolicy";
    private static final String K_SETTINGS = "settings";
    private static final String K_HASH = "hash";
    private static final String K_APPLIED_HASH = "applied_hash";
    private static final String K_APPLIED_KEY = "applied_key";
    private static final String K_HIDDEN = "hidden_by_us";
    private static final String K_ERRORS = "errors";
    private static final String K_STEPS = "steps";
    private static final String K_ADB_UNTIL = "adb_until";
    private static final String K_PAUSE_UNTIL = "pause_until";

    /** How long the ADB window stays open once opened. */
    static final long ADB_WINDOW_MS = 60L * 60L * 1000L;
    /** How long a pause leaves the stored settings unapplied. */
    static final long PAUSE_MS = 24L * 60L * 60L * 1000L;

    private static final int MAX_LIST = 500;

    private TvPolicy() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    interface Step { void run() throws Exception; }

    // ---- Pure planning logic ----

    /** Which packages should be hidden / unhidden given the dashboard's list. */
    static final class Plan {
        final Set<String> hide = new TreeSet<>();
        final Set<String> unhide = new TreeSet<>();
        final Set<String> denied = new TreeSet<>();
    }

    static Plan reconcile(Collection<String> requested, Set<String> alreadyHidden, Set<String> denyList) {
        Plan p = new Plan();
        for (String pkg : requested) {
            if (!isDenied(pkg, denyList)) p.hide.add(String.valueOf(pkg)); else p.denied.add(String.valueOf(pkg));
        }
        for (String pkg : alreadyHidden) {
            // Anything hidden earlier and no longer requested is revealed. That includes a package
            // that has since joined the deny list, because denied packages never enter hide.
            if (!p.hide.contains(pkg)) p.unhide.add(pkg);
        }
        return p;
    }

    static boolean isDenied(String pkg, Set<String> denyList) {
        // A string that is not a valid package name counts as denied, so it is reported and never
        // hidden.
        return !MainActivity.isPackageName(pkg) || denyList.contains(pkg);
    }

    /** Platform/critical packages the dashboard may never hide. */
    private static final String[] ALWAYS_DENIED = {
            "android",
            "com.android.systemui",
            "com.android.tv.systemui",
            "com.google.android.gms",
            "com.android.vending",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller",
            "com.google.android.tungsten.setupwraith",
            "com.google.android.setupwizard",
            "com.android.provision",
            "com.google.android.webview",
            "com.android.webview",
            // Stock TV / AOSP launchers.
            "com.google.android.tvlauncher",
            "com.google.android.apps.tv.launcherx",
            "com.android.tv.launcher",
            "com.android.launcher3",
    };

    /** Base deny set: the constants above, the protected apps and our own package. */
    static Set<String> baseDenyList(String ownPkg) {
        // A fresh mutable set on each call, so callers such as denyList can add to it.
        Set<String> s = new HashSet<>(Arrays.asList(ALWAYS_DENIED));
        s.addAll(MainActivity.PROTECTED_APPS);
        s.add(ownPkg);
        return s;
    }

    /**
     * Whether the debugging-features restriction should be set: never while paused or while the
     * ADB window is open; otherwise the dashboard's setting, or, when it has none, whether the
     * dashboard is reachable.
     */
    static boolean blockDebugging(Boolean blockDebugging, boolean paused, boolean adbWindowOpen,
                                  boolean reachable) {
        if (!paused && !adbWindowOpen) {
            // Example: no dashboard value and dashboard reachable means block. An explicit false
            // never blocks.
            return blockDebugging != null ? blockDebugging : reachable;
        }
        return false;
    }

    /** Turn adb_enabled on while the ADB window is open or when the dashboard explicitly allows it. */
    static boolean openAdb(Boolean blockDebugging, boolean adbWindowOpen) {
        // An explicit false opens adb even with the window closed. A null value opens it only
        // while the window is open.
        return adbWindowOpen || Boolean.FALSE.equals(blockDebugging);
    }

    /** no_install_unknown_sources: on unless the dashboard explicitly sets it to false. */
    static boolean blockUnknownSources(Boolean blockUnknownSources) {
        // Both null and true block. Only an explicit false lifts the restriction.
        return blockUnknownSources == null || blockUnknownSources;
    }

    // Absent / null ⇒ on; only an explicit false turns castVoice off.
    static boolean castVoice(Boolean castVoice) {
        return !Boolean.FALSE.equals(castVoice);
    }

    // While paused the stored value is ignored and the default (on) holds.
    static boolean castVoice(Context c) {
        return paused(c) || castVoice(bool(settings(c), "castVoice"));
    }

    /** Everything that affects what apply() does; a change means apply() must run again. */
    static String stateKey(String hash, boolean paused, boolean adbWindowOpen, boolean deviceOwner,
                           boolean safeModeLatched, boolean reachable) {
        // Example: hash "ab", not paused, window open, owner, no safe mode, reachable gives
        // "ab|false|true|true|false|true". An empty hash still yields a distinct key through the
        // flags.
        return hash + '|' + paused + '|' + adbWindowOpen + '|' + deviceOwner + '|' + safeModeLatched
                + '|' + reachable;
    }

    // ---- Stored state (what the UI shows) ----

    static void store(Context c, String hash, JSONObject settings) {
        // A null hash is stored as "" and null settings as "{}", so the readers below always get
        // parseable text.
        prefs(c).edit()
                .putString(K_HASH, hash != null ? hash : "")
                .putString(K_SETTINGS, settings != null ? settings.toString() : "{}")
                .apply();
    }

    static String appliedHash(Context c) { return prefs(c).getString(K_APPLIED_HASH, ""); }

    static JSONArray errors(Context c) { return arr(prefs(c).getString(K_ERRORS, "[]")); }

    static JSONObject steps(Context c) { return obj(prefs(c).getString(K_STEPS, "{}")); }

    static Set<String> hiddenByUs(Context c) {
        // A copy, because the set returned by getStringSet must not be modified, and callers do
        // modify it.
        return new TreeSet<>(prefs(c).getStringSet(K_HIDDEN, Collections.<String>emptySet()));
    }

    static long adbUntil(Context c) { return prefs(c).getLong(K_ADB_UNTIL, 0); }

    static long pauseUntil(Context c) { return prefs(c).getLong(K_PAUSE_UNTIL, 0); }

    /**
     * An until value of 0 means closed, since the current time is always past it.
     */
    static boolean adbWindowOpen(Context c) { return System.currentTimeMillis() < adbUntil(c); }

    static boolean paused(Context c) { return System.currentTimeMillis() < pauseUntil(c); }

    /** Written synchronously so the new state is visible before the agent is kicked. */
    static void setAdbWindow(Context c, boolean open) {
        // Example: opened at time T, the window stays open until T + 3,600,000 ms. Closing writes
        // 0.
        prefs(c).edit()
                .putLong(K_ADB_UNTIL, open ? System.currentTimeMillis() + ADB_WINDOW_MS : 0L)
                .commit();
        DeviceAgent.kick();
    }

    static void setPaused(Context c, boolean paused) {
        // Example: paused at time T, the pause lasts until T + 86,400,000 ms. Unpausing writes 0.
        prefs(c).edit()
                .putLong(K_PAUSE_UNTIL, paused ? System.currentTimeMillis() + PAUSE_MS : 0L)
                .commit();
        DeviceAgent.kick();
    }

    /** Whether the dashboard's hiddenApps list names this package (never while paused). */
    static boolean policyHides(Context c, String pkg) {
        return !paused(c) && strings(settings(c), "hiddenApps").contains(pkg);
    }

    /** Extra lock-task packages from the dashboard; denied packages are never included. */
    static Set<String> extraLockTaskApps(Context c, Set<String> denyList) {
        Set<String> out = new LinkedHashSet<>();
        // Empty while paused, so lock task falls back to the base allowlist.
        if (paused(c)) return out;
        for (String pkg : strings(settings(c), "extraLockTaskApps")) {
            if (!isDenied(pkg, denyList)) out.add(pkg);
        }
        return out;
    }

    // ---- Enforcement ----

    /** Only re-apply when the state key changed since the last apply. */
    static synchronized void applyIfChanged(Context c) {
        // paused() and adbWindowOpen() compare against the clock at call time. When a window
        // expires, the key changes on the next call, and that call re-applies.
        if (!currentKey(c).equals(prefs(c).getString(K_APPLIED_KEY, ""))) apply(c);
    }

    static synchronized void apply(Context c) {
        // Returns without storing a key, so the next applyIfChanged call still sees a change and
        // runs again.
        if (DeviceAgent.stopped) return;
        Context app = c.getApplicationContext();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, KioskDeviceAdminReceiver.class);
        String key = currentKey(app);
        JSONObject ok = new JSONObject();
        JSONArray errors = new JSONArray();
        boolean deviceOwner = dpm != null && dpm.isDeviceOwnerApp(app.getPackageName());

        // Without ownership the applied key is still stored, so applyIfChanged stays quiet until
        // the key changes, for example when ownership arrives. The applied hash is emptied because
        // nothing took effect.
        if (!deviceOwner) {
            errors.put("not device owner: nothing applied");
            prefs(app).edit().putString(K_STEPS, ok.toString()).putString(K_ERRORS, errors.toString())
                    .putString(K_APPLIED_HASH, "").putString(K_APPLIED_KEY, key).apply();
            Log.i(TAG, "applied " + ok + " errors " + errors);
            return;
        }

        // In safe mode the debugging restriction is only ever cleared, never added. When the
        // decision is to block, whatever restriction is already in place stays as it was.
        if (CrashLoopGuard.isSafeModeLatched(app)) {
            errors.put("safe mode: nothing applied except re-opening debugging");
            boolean paused = paused(app);
            boolean adbOpen = adbWindowOpen(app);
            JSONObject settings = paused ? new JSONObject() : settings(app);
            boolean reachable = DeviceAgent.reachable(app);
            if (!blockDebugging(bool(settings, "blockDebugging"), paused, adbOpen, reachable)) {
                step(ok, "adbOff", () -> {
                    dpm.clearUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES);
                    if (openAdb(bool(settings, "blockDebugging"), adbOpen)) {
                        dpm.setGlobalSetting(admin, Settings.Global.ADB_ENABLED, "1");
                    }
                });
            }
            // Safe mode never reports a hash as applied.
            prefs(app).edit().putString(K_STEPS, ok.toString()).putString(K_ERRORS, errors.toString())
                    .putString(K_APPLIED_HASH, "").putString(K_APPLIED_KEY, key).apply();
            Log.i(TAG, "applied " + ok + " errors " + errors);
            MainActivity host = DeviceAgent.host;
            if (host != null) host.runOnUiThread(host::applyLockTaskAllowlist);
            return;
        }

        boolean paused = paused(app);
        boolean adbOpen = adbWindowOpen(app);
        boolean reachable = DeviceAgent.reachable(app);
        JSONObject settings = paused ? new JSONObject() : settings(app);
        if (paused) errors.put("dashboard settings paused on the TV until " + new Date(pauseUntil(app)));

        // Each step records true or the thrown text under its name in ok. A failing step never
        // stops the steps after it.
        step(ok, "safeBoot", () -> dpm.addUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT));
        step(ok, "sideload", () -> restrict(dpm, admin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
                blockUnknownSources(bool(settings, "blockUnknownSources"))));
        step(ok, "adbOff", () -> {
            boolean block = blockDebugging(bool(settings, "blockDebugging"), paused, adbOpen, reachable);
            restrict(dpm, admin, UserManager.DISALLOW_DEBUGGING_FEATURES, block);
            // adb_enabled is only ever set to "1" here; this method never turns it off.
            if (!block && openAdb(bool(settings, "blockDebugging"), adbOpen)) {
                dpm.setGlobalSetting(admin, Settings.Global.ADB_ENABLED, "1");
            }
        });
        step(ok, "autoTime", () -> {
            // R and above use setAutoTimeEnabled; older releases use setAutoTimeRequired.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                dpm.setAutoTimeEnabled(admin, true);
            } else {
                dpm.setAutoTimeRequired(admin, true);
            }
        });
        // System updates install only between 02:00 and 05:00.
        step(ok, "otaWindow", () -> dpm.setSystemUpdatePolicy(admin,
                SystemUpdatePolicy.createWindowedInstallPolicy(120, 300)));
        // Both calls exist only from P onwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            step(ok, "errorDialogs", () -> dpm.addUserRestriction(admin, UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS));
            // Lock-task features: home button and global actions.
            step(ok, "lockTaskFeatures", () -> dpm.setLockTaskFeatures(admin,
                    DevicePolicyManager.LOCK_TASK_FEATURE_HOME | DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Turns protection off and names no accounts.
            step(ok, "frpOff", () -> dpm.setFactoryResetProtectionPolicy(admin, new FactoryResetProtectionPolicy.Builder()
                    .setFactoryResetProtectionEnabled(false)
                    .setFactoryResetProtectionAccounts(new ArrayList<String>()).build()));
        }
        // False keeps the "com.google" account type manageable by the user.
        step(ok, "accountLockOff", () -> dpm.setAccountManagementDisabled(admin, "com.google", false));

        // Hidden apps: hide what the dashboard asks for, reveal everything else this app hid before.
        reconcileHidden(app, dpm, admin, strings(settings, "hiddenApps"), errors);

        // Re-reveal hidden kiosk helpers while castVoice is on.
        if (castVoice(app)) {
            unhideHelpers(app, dpm, admin, strings(settings, "hiddenApps"), ok);
        }

        // playUnlocked: null means "not stated", which defaults to unlocked.
        Boolean playOpen = bool(settings, "playUnlocked");
        MainActivity.setPlayUnlocked(app, playOpen == null || playOpen);

        // While paused the applied hash is empty, so the stored settings are not reported as
        // applied. The key is stored either way.
        prefs(app).edit().putString(K_STEPS, ok.toString()).putString(K_ERRORS, errors.toString())
                .putString(K_APPLIED_HASH, paused ? "" : prefs(app).getString(K_HASH, "")).putString(K_APPLIED_KEY, key).apply();
        Log.i(TAG, "applied " + ok + " errors " + errors);

        // Refresh the lock-task allowlist on the UI thread.
        MainActivity host = DeviceAgent.host;
        if (host != null) host.runOnUiThread(host::applyLockTaskAllowlist);
    }

    /**
     * Release revert: lift the restrictions, clear the update and reset-protection policies, unhide
     * every package this app hid, and clear all stored state.
     */
    static synchronized void revert(Context c) {
        Context app = c.getApplicationContext();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, KioskDeviceAdminReceiver.class);
        if (dpm == null || !dpm.isDeviceOwnerApp(app.getPackageName())) return;

        JSONObject ok = new JSONObject();
        // Each restriction is cleared in its own step, named by the restriction string, so one
        // failure does not skip the others.
        for (String r : new String[]{ UserManager.DISALLOW_SAFE_BOOT, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
                UserManager.DISALLOW_DEBUGGING_FEATURES, UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS}) {
            step(ok, r, () -> dpm.clearUserRestriction(admin, r));
        }
        step(ok, "otaWindow", () -> dpm.setSystemUpdatePolicy(admin, null));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            step(ok, "autoTime", () -> dpm.setAutoTimeRequired(admin, false));
        } else {
            step(ok, "frpOff", () -> dpm.setFactoryResetProtectionPolicy(admin, null));
        }
        // The hidden record is read here before the preferences are cleared below. Clearing first
        // would leave no list of packages to reveal.
        for (String pkg : hiddenByUs(app)) {
            step(ok, "unhide:" + pkg, () -> dpm.setApplicationHidden(admin, pkg, false));
        }
        // Everything is wiped, including the pause and ADB windows and the applied key. Any
        // package whose unhide step failed above is no longer recorded after this.
        prefs(app).edit().clear().commit();
        Log.i(TAG, "reverted " + ok);
    }

    // ---- Internals ----

    private static String currentKey(Context c) {
        DevicePolicyManager dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean deviceOwner = dpm != null && dpm.isDeviceOwnerApp(c.getPackageName());
        return stateKey(prefs(c).getString(K_HASH, ""), paused(c), adbWindowOpen(c), deviceOwner,
                CrashLoopGuard.isSafeModeLatched(c), DeviceAgent.reachable(c));
    }

    private static void reconcileHidden(Context app, DevicePolicyManager dpm, ComponentName admin,
                                        Collection<String> requested, JSONArray errors) {
        Set<String> hidden = hiddenByUs(app);
        // The deny list is rebuilt on every apply, so newly installed launchers or a changed
        // keyboard are picked up.
        Plan plan = reconcile(requested, hidden, denyList(app));
        for (String pkg : plan.unhide) {
            try {
                // Only a successful unhide leaves the record. A failed or refused one stays
                // recorded, is not requested, and so lands in plan.unhide again on the next apply.
                if (dpm.setApplicationHidden(admin, pkg, false)) hidden.remove(pkg);
                else errors.put("unhide:" + pkg + ": refused");
            } catch (Exception e) {
                errors.put("unhide:" + pkg + ": " + e.getMessage());
            }
        }
        PackageManager pm = app.getPackageManager();
        for (String pkg : plan.hide) {
            if (hidden.contains(pkg)) continue;
            try {
                // Packages that are already hidden or not installed are skipped without being
                // recorded. A later unhide therefore never reveals an app this class did not hide
                // itself.
                if (dpm.isApplicationHidden(admin, pkg) || !installed(pm, pkg)) continue;
                // Only packages with a launcher entry are hidden.
                if (pm.getLaunchIntentForPackage(pkg) == null
                        && pm.getLeanbackLaunchIntentForPackage(pkg) == null) {
                    errors.put("hide:" + pkg + ": not a launchable app");
                    continue;
                }
                // setApplicationHidden returns false when the platform refuses. Only a true result
                // is recorded.
                if (dpm.setApplicationHidden(admin, pkg, true)) hidden.add(pkg);
                else errors.put("hide:" + pkg + ": refused");
            } catch (Exception e) {
                errors.put("hide:" + pkg + ": " + e.getMessage());
            }
        }
        for (String pkg : plan.denied) errors.put("hide:" + pkg + ": protected, not hidden");
        // Saved even after partial failures, so the record lists exactly the packages whose hide
        // this class saw succeed.
        prefs(app).edit().putStringSet(K_HIDDEN, hidden).apply();
    }

    /**
     * Re-reveal hidden kiosk helpers: only installed and currently hidden ones, never one on the
     * dashboard hide list and never one this app hid itself.
     */
    private static void unhideHelpers(Context app, DevicePolicyManager dpm, ComponentName admin,
                                      Set<String> hideList, JSONObject ok) {
        Set<String> hiddenByUs = hiddenByUs(app);
        PackageManager pm = app.getPackageManager();
        for (String pkg : MainActivity.kioskHelpers(Collections.<String>emptySet(), denyList(app))) {
            try {
                boolean present = userApp(pm, pkg) != null;
                boolean hidden = dpm.isApplicationHidden(admin, pkg);
                if (!unhideHelper(pkg, hideList, hiddenByUs, present, hidden)) continue;
                step(ok, "unhide:" + pkg, () -> {
                    // A refusal is turned into an exception so that step records it as a failure
                    // rather than true.
                    if (!dpm.setApplicationHidden(admin, pkg, false)) throw new IllegalStateException("refused");
                });
            } catch (Exception ignored) { }
        }
    }

    /**
     * Re-reveal a helper only when it is present, currently hidden, not on the dashboard hide list
     * and not hidden by this app.
     */
    static boolean unhideHelper(String pkg, Set<String> hideList, Set<String> hiddenByUs,
                                boolean present, boolean hidden) {
        return present && hidden && !hideList.contains(pkg) && !hiddenByUs.contains(pkg);
    }

    /** The ApplicationInfo if the package is installed for the current user, else null. */
    static ApplicationInfo userApp(PackageManager pm, String pkg) {
        try {
            ApplicationInfo ai = pm.getApplicationInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            // MATCH_UNINSTALLED_PACKAGES also returns packages that were uninstalled with their
            // data kept. FLAG_INSTALLED separates those out and yields null for them.
            return (ai.flags & ApplicationInfo.FLAG_INSTALLED) != 0 ? ai : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Protected baseline + SETTINGS activity + home launchers + WebView provider + the default keyboard. */
    static Set<String> denyList(Context app) {
        Set<String> deny = baseDenyList(app.getPackageName());
        PackageManager pm = app.getPackageManager();
        // Whatever handles the SETTINGS intent.
        addResolved(deny, pm, new Intent(Settings.ACTION_SETTINGS));
        // All installed home launchers.
        try {
            for (ResolveInfo ri : pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)) {
                // Every home-capable package is protected, not just the current default.
                if (ri.activityInfo != null) deny.add(ri.activityInfo.packageName);
            }
        } catch (Exception ignored) { }
        // The WebView provider.
        String wv = DeviceReport.webViewPackage(app);
        if (wv != null) deny.add(wv);
        // The default keyboard.
        try {
            String ime = Settings.Secure.getString(app.getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD);
            ComponentName cn = ime != null ? ComponentName.unflattenFromString(ime) : null;
            // The stored value is a flattened component, and only its package is protected.
            if (cn != null) deny.add(cn.getPackageName());
        } catch (Exception ignored) { }
        return deny;
    }

    static void addResolved(Set<String> into, PackageManager pm, Intent intent) {
        try {
            ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (ri != null && ri.activityInfo != null) into.add(ri.activityInfo.packageName);
        } catch (Exception ignored) { }
    }

    private static boolean installed(PackageManager pm, String pkg) {
        // With flags 0 a package not installed for this user throws, and any exception counts as
        // not installed.
        try { pm.getApplicationInfo(pkg, 0); return true; } catch (Exception e) { return false; }
    }

    private static void restrict(DevicePolicyManager dpm, ComponentName admin, String restriction, boolean on) {
        if (on) dpm.addUserRestriction(admin, restriction);
        else dpm.clearUserRestriction(admin, restriction);
    }

    private static void step(JSONObject ok, String name, Step s) {
        try {
            s.run();
            ok.put(name, true);
        } catch (Throwable t) {
            // ok.put can throw JSONException. Swallowing it keeps step from ever throwing, even on
            // Errors caught as Throwable.
            try { ok.put(name, String.valueOf(t)); } catch (Exception ignored) { }
        }
    }

    private static JSONObject settings(Context c) {
        return obj(prefs(c).getString(K_SETTINGS, "{}"));
    }

    /** null ⇒ the dashboard has not expressed an opinion, so the default holds. */
    private static Boolean bool(JSONObject s, String name) {
        Object v = s.opt(name);
        // Only a JSON boolean counts. A string "true" or the number 1 gives null, so the default
        // holds.
        return v instanceof Boolean ? (Boolean) v : null;
    }

    private static Set<String> strings(JSONObject s, String name) {
        Set<String> out = new LinkedHashSet<>();
        JSONArray a = s.optJSONArray(name);
        // At most MAX_LIST (500) entries are read and the rest are ignored. Empty strings are
        // dropped, duplicates collapse and the first-seen order is kept.
        for (int i = 0; a != null && i < a.length() && i < MAX_LIST; i++) {
            String v = a.optString(i, "");
            if (!v.isEmpty()) out.add(v);
        }
        return out;
    }

    private static JSONObject obj(String raw) {
        try { return new JSONObject(raw); } catch (Exception e) { return new JSONObject(); }
    }

    private static JSONArray arr(String raw) {
        try { return new JSONArray(raw); } catch (Exception e) { return new JSONArray(); }
    }
}
