package com.galnerex.tvlauncher;

import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

final class SetupWizard {

    static final String ADMIN = "com.tripgzio.webapp/com.galnerex.tvlauncher.KioskDeviceAdminReceiver";
    static final String SET_OWNER = "dpm set-device-owner " + ADMIN;

    static final int UNKNOWN = -1;

    static final String APP = "app";
    static final String HOME = "home";
    static final String MANAGED = "managed";

    // Android 9 (API 28) is the lowest supported version.
    static final int MIN_SDK = 28;

    // Security patch level from which the fix is present; an older patch
    // needs a system update.
    static final String CVE_FIX_PATCH = "2026-05-01";

    private SetupWizard() {
    }

    enum Step {
        PREFLIGHT,
        ENABLE_ADB,
        CONNECT,
        PROVISION,
        DONE
    }

    interface Done {
        void result(Outcome outcome);
    }

    static final class Outcome {
        boolean owner;
        String adbOff;
        boolean error;
        LocalAdb.Fail fail;
        String output = "";
    }

    private static final String TAG = "GZSetup";
    static final String HOME_ALIAS = "com.galnerex.tvlauncher.HomeAlias";
    private static final AtomicBoolean running = new AtomicBoolean(false);
    private static final String MANAGED_LABEL = "Managed TV";
    private static final String HOME_LABEL = "Home screen";
    private static final String APP_LABEL = "App only";

    // User-facing label for how the running install was provisioned.
    static String modeLabel(String mode) {
        if (MANAGED.equals(mode)) return MANAGED_LABEL;
        if (HOME.equals(mode)) return HOME_LABEL;
        // Null or any unrecognised mode falls back to the app-only label.
        return APP_LABEL;
    }

    // The next step after `cur` succeeded (or didn't, when `ok` is false).
    static Step next(Step cur, boolean ok) {
        if (cur == Step.DONE) return Step.DONE;
        // A failed PROVISION goes back to CONNECT, since the debugging session may be gone. Any
        // other failure repeats its own step.
        if (!ok) return cur == Step.PROVISION ? Step.CONNECT : cur;
        // DONE returns above, so ordinal + 1 is always in range. Success walks the enum in
        // declaration order, so reordering the constants reorders the wizard. For example,
        // PREFLIGHT ok gives ENABLE_ADB.
        return Step.values()[cur.ordinal() + 1];
    }

    // Plain-language reasons setup cannot finish on this device, empty when
    // it can.
    static List<String> blockers(int sdk, String release, int accounts,
            int users, boolean systemUser, boolean hasDeviceAdmin) {
        // Blockers are listed in a fixed order: admin support, version, accounts, users, user
        // type.
        List<String> out = new ArrayList<>();
        if (!hasDeviceAdmin) {
            out.add("This TV model can't be device-managed (its Android has no device "
                    + "admin support), so setup can't finish on it. The app still works "
                    + "as the home screen, without the kiosk lock.");
        }
        // For example, sdk 27 is blocked and sdk 28 passes.
        if (sdk < MIN_SDK) {
            out.add("Needs Android 9 or newer (this TV runs Android " + release + ").");
        }
        // An unreadable count (UNKNOWN, -1) is not above zero, so it never blocks. The same holds
        // for users below.
        if (accounts > 0) {
            out.add(accounts + " account(s) signed in. Remove every account, of any "
                    + "type (on Google TV: factory reset, then choose \"Set up basic TV\").");
        }
        if (users > 1) {
            out.add(users + " users on this TV. Remove every user except the main one.");
        }
        if (!systemUser) {
            out.add("This app is running in a secondary user. Run setup from the main user.");
        }
        return out;
    }

    // True when this device's security patch predates the fix. An unreadable
    // value is treated as unpatched.
    static boolean patchBelowFix(String patch) {
        // The date format is fixed-width and zero-padded, so plain string order matches date
        // order. Anything not matching exactly four, two and two digits, including null, counts as
        // below.
        if (patch == null || !patch.matches("\\d{4}-\\d{2}-\\d{2}")) return true;
        return patch.compareTo(CVE_FIX_PATCH) < 0;
    }

    // Plain-language rendering of a set-device-owner failure message.
    static String explain(String text) {
        // A null message is treated as empty and gets the generic text.
        String lc = text == null ? "" : text.toLowerCase(Locale.ROOT);
        if (lc.contains("some accounts")) {
            return "An account is signed in on this TV (Google or any other type). "
                    + "Remove every account: on Google TV that means Factory reset, "
                    + "then \"Set up basic TV\". Then run setup again.";
        }
        if (lc.contains("several users")) {
            return "This TV has more than one user. Remove every user except the "
                    + "main one, then try again.";
        }
        if (lc.contains("already set-up") || lc.contains("already provisioned")) {
            return "Android only allows this on a freshly set-up TV. Factory reset, "
                    + "choose \"Set up basic TV\", then run setup again.";
        }
        // Order matters: "already set" is a substring of "already set-up", so this test must stay
        // after the one above, or a not-freshly-set-up device would be told another app owns it.
        if (lc.contains("already set") || lc.contains("already has a device owner")) {
            return "Another app already manages this TV (it has a device owner). "
                    + "Remove it from that app, or factory reset.";
        }
        if (lc.contains("profile owner")) {
            return "This TV has a work profile (profile owner). Remove it, or factory reset.";
        }
        if (lc.contains("unknown admin")) {
            return "Android cannot find this app's admin component. Reinstall the "
                    + "TripGZio app, then try again.";
        }
        return "Android did not make this app the device owner. Its message is below.";
    }

    // Problem-specific help for a connect failure.
    static String connectHelp(LocalAdb.Fail why, String message) {
        // A null or unlisted reason falls through to the generic text at the end, which shows
        // message as given.
        if (why == LocalAdb.Fail.ADB_OFF) {
            return "Debugging is off. In Developer options turn on "
                    + "\"Network debugging\", then Try again.";
        }
        if (why == LocalAdb.Fail.NOT_LISTENING) {
            return "Nothing answers on 127.0.0.1:5555, so Network debugging is off. "
                    + "Turn it on in Developer options, then Try again.";
        }
        if (why == LocalAdb.Fail.NO_ANSWER) {
            return "Allow was not pressed within 60 seconds.\n"
                    + "\u2022 Dialog still open: press Allow (tick Always allow), then "
                    + "Try again.\n"
                    + "\u2022 No dialog appeared: Android is holding an old request. In "
                    + "Developer options turn Network debugging OFF and ON again, press "
                    + "Back, then Try again.";
        }
        return "Could not reach this TV's debugging service: " + message
                + "\nCheck Network debugging is on, then Try again.";
    }

    static void provision(Context c, final Done done) {
        // A second caller while a run is active returns at once, and its callback is never
        // invoked.
        if (!running.compareAndSet(false, true)) return;
        // Only one provisioning run at a time.
        final Context app = c.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override public void run() {
                final Outcome out = new Outcome();
                try {
                    // An existing owner skips the command, so fail stays null and the key is still
                    // forgotten below.
                    if (!isOwner(app)) {
                        LocalAdb.Shell shell = LocalAdb.run(app, SET_OWNER);
                        out.fail = shell.fail;
                        out.output = shell.output;
                    }
                } catch (Throwable t) {
                    // Every throwable still produces a result.
                    out.error = true;
                    out.output = String.valueOf(t);
                }
                // This is a separate try so that a throw from the command still gets the owner
                // check, the adb shutdown and a result.
                try {
                    // Asked directly, not inferred from fail==null: a command can
                    // exit cleanly without a grant.
                    out.owner = isOwner(app);
                    Log.i(TAG, "set-device-owner: fail=" + out.fail
                            + " owner=" + out.owner + " output=" + out.output);
                    // Once we are the owner, debugging is no longer needed.
                    if (out.owner) out.adbOff = closeNetworkAdb(app);
                    // Forget the adb key once owner, or once the command ran cleanly.
                    if (out.owner || (out.fail == null && !out.error)) {
                        LocalAdb.forgetKey(app);
                    }
                } catch (Throwable t) {
                    out.error = true;
                    out.output = out.output + " / " + t;
                }
                // The flag is cleared before the result is posted, so the callback can start a new
                // run.
                running.set(false);
                // The result is always delivered on the main thread, whatever thread called
                // provision.
                main.post(new Runnable() {
                    @Override public void run() { done.result(out); }
                });
            }
        }, "gz-setup").start();
    }

    // Turns off adb and wireless debugging. Returns a problem note, null on
    // success.
    static String closeNetworkAdb(Context c) {
        DevicePolicyManager dpm =
                (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(c, KioskDeviceAdminReceiver.class);
        String note = null;
        try {
            // setGlobalSetting needs device owner rights, so this is called only after ownership
            // is confirmed.
            dpm.setGlobalSetting(admin, Settings.Global.ADB_ENABLED, "0");
        } catch (Exception e) {
            note = String.valueOf(e.getMessage());
        }
        // Attempted even when the first setting failed. The returned note keeps the first failure,
        // and this one is recorded only if the first succeeded.
        try {
            dpm.setGlobalSetting(admin, "adb_wifi_enabled", "0");
        } catch (Exception e) {
            Log.w(TAG, "adb_wifi_enabled", e);
            if (note == null) note = "wireless debugging: " + e.getMessage();
        }
        return note;
    }

    static boolean isOwner(Context c) {
        return UpdateManager.isDeviceOwner(c);
    }

    // How this install is provisioned, as one of the mode codes.
    static String installMode(Context c) {
        return installMode(isOwner(c), homeIsUs(c));
    }

    // True when this package currently resolves as the launcher.
    static boolean homeIsUs(Context c) {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            // With no default launcher chosen, the resolved activity is not in this package, so
            // this returns false.
            ResolveInfo ri = c.getPackageManager()
                    .resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
            return ri != null && ri.activityInfo != null
                    && c.getPackageName().equals(ri.activityInfo.packageName);
        } catch (Exception e) {
            return false;
        }
    }

    // Is some other package registered as a launcher.
    static boolean otherHomeExists(Context c) {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            for (ResolveInfo ri : c.getPackageManager()
                    .queryIntentActivities(home, 0)) {
                // Any single other package is enough; this package's own entries are skipped.
                if (!c.getPackageName().equals(ri.activityInfo.packageName)) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // Enables or disables the HOME alias without killing this process.
    static void homeAlias(Context c, boolean enabled) {
        // Without DONT_KILL_APP, changing a component's state would stop this process.
        c.getPackageManager().setComponentEnabledSetting(
                new ComponentName(c, HOME_ALIAS),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    // Enables the alias when no other home exists, so the HOME button always
    // has a target.
    static void ensureHome(Context c) {
        try {
            if (!otherHomeExists(c)) homeAlias(c, true);
        } catch (Exception e) {
            Log.w(TAG, "ensureHome", e);
        }
    }

    // Starts through the HOME alias while it is enabled, otherwise through
    // MainActivity directly.
    static Intent launchIntent(Context c) {
        ComponentName alias = new ComponentName(c, HOME_ALIAS);
        try {
            // Any failure to read the alias state falls back to the explicit MainActivity launch.
            if (c.getPackageManager().getComponentEnabledSetting(alias)
                    == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                        .setComponent(alias)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        } catch (Exception e) {
            // Fall through to the explicit launch.
        }
        return new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    // Enables the alias and registers it as the persistent preferred HOME
    // activity. Returns true on success.
    static boolean claimHome(Context c) {
        try {
            // The alias is enabled before it is registered as the preferred HOME target.
            homeAlias(c, true);
            DevicePolicyManager dpm = (DevicePolicyManager)
                    c.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = new ComponentName(c, KioskDeviceAdminReceiver.class);
            String pkg = c.getPackageName();
            // Clear first so a repeated claim does not add a second record.
            dpm.clearPackagePersistentPreferredActivities(admin, pkg);
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_HOME);
            // CATEGORY_DEFAULT lets the alias match the MATCH_DEFAULT_ONLY lookup that homeIsUs
            // performs.
            f.addCategory(Intent.CATEGORY_DEFAULT);
            dpm.addPersistentPreferredActivity(admin, f,
                    new ComponentName(c, HOME_ALIAS));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "claimHome failed", e);
            return false;
        }
    }

    // Gives up the home role, but only when another home exists; otherwise
    // disabling the alias would leave the HOME button without a target.
    static void stopHome(Context c) {
        if (!otherHomeExists(c)) return;
        try {
            // Preferences are cleared before the alias is disabled, so no stale default points at
            // it.
            c.getPackageManager().clearPackagePreferredActivities(c.getPackageName());
        } catch (Exception e) {
            Log.w(TAG, "clearPackagePreferredActivities", e);
        }
        homeAlias(c, false);
    }

    // True while a provisioning run is in progress.
    static boolean running() {
        return running.get();
    }

    // True when Developer options are enabled.
    static boolean devOptionsOn(Context c) {
        return Settings.Global.getInt(c.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
    }

    // Number of accounts on the device; -1 when unreadable.
    static int accountCount(Context c) {
        try {
            AccountManager am = AccountManager.get(c);
            return am.getAccounts().length;
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    // Number of users on the device.
    static int userCount(Context c) {
        try {
            UserManager um = (UserManager) c.getSystemService(Context.USER_SERVICE);
            return um.getUserCount();
        } catch (Exception e) {
            // Unreadable: unknown where multiple users are supported, else one.
            return UserManager.supportsMultipleUsers() ? UNKNOWN : 1;
        }
    }

    // True when running as the main (system) user; assumed true if unreadable.
    static boolean systemUser(Context c) {
        try {
            UserManager um = (UserManager) c.getSystemService(Context.USER_SERVICE);
            return um.isSystemUser();
        } catch (Exception e) {
            // Defaulting to true means an unreadable state never adds a blocker.
            return true;
        }
    }

    // Whether the setup offer has been dismissed.
    static boolean offerDismissed(Context c) {
        return prefs(c).getBoolean("offer_dismissed", false);
    }

    static void dismissOffer(Context c) {
        prefs(c).edit().putBoolean("offer_dismissed", true).apply();
    }

    // True only the first time it is called after becoming device owner.
    static boolean firstOwnerStart(Context c) {
        if (prefs(c).getBoolean("owner_started", false)) return false;
        // apply updates the in-memory value at once, so an immediate second call already returns
        // false.
        prefs(c).edit().putBoolean("owner_started", true).apply();
        return true;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext()
                .getSharedPreferences("gz_setup", Context.MODE_PRIVATE);
    }

    static String installMode(boolean owner, boolean home) {
        // Ownership outranks the home role: an owner that is also home reports MANAGED.
        if (owner) return MANAGED;
        return home ? HOME : APP;
    }
}
