/*
 * Exposes native jobs to the kiosk page as GZ. Synchronous methods return a JSON string built from
 * SetupWizard, UpdateManager, TvPolicy and DeviceAgent state. Asynchronous methods take the name
 * of a page function and later call it through send with one JSON object. WebView runs
 * JavascriptInterface methods off the UI thread, so send hops back to it before touching the
 * WebView. admin checks the PIN with the dashboard first and runs an action only on success;
 * release undoes the policy, HOME and device ownership.
 */
package com.galnerex.tvlauncher;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The kiosk web app's reach to the native jobs, added to the WebView as {@code GZ}. Async results
 * go back to the page by calling its function {@code cb} with one JSON argument.
 */
final class KioskBridge {
    private final MainActivity activity;

    KioskBridge(MainActivity activity) {
        this.activity = activity;
    }

    private void send(String cb, JSONObject json) {
        // Builds a call such as onCheck({"state":"available",...}): cb goes in as script text and
        // the JSON object follows as its literal argument.
        activity.runOnUiThread(() -> activity.webView.evaluateJavascript(cb + "(" + json + ")", null));
    }

    @JavascriptInterface
    public String status() throws Exception {
        // Read once so that mode and modeLabel agree; the tests show "app" labelled "App only".
        String mode = SetupWizard.installMode(activity);
        return new JSONObject()
                .put("mode", mode)
                .put("modeLabel", SetupWizard.modeLabel(mode))
                .put("version", UpdateManager.installedVersion())
                .put("reachable", DeviceAgent.reachable(activity))
                .put("appliedHash", TvPolicy.appliedHash(activity))
                .put("errors", TvPolicy.errors(activity))
                .put("steps", TvPolicy.steps(activity))
                .put("hiddenApps", new JSONArray(TvPolicy.hiddenByUs(activity)))
                .put("adbUntil", TvPolicy.adbUntil(activity))
                .put("pauseUntil", TvPolicy.pauseUntil(activity))
                .put("offerDismissed", SetupWizard.offerDismissed(activity))
                .put("setupRunning", SetupWizard.running())
                .toString();
    }

    @JavascriptInterface
    public void checkUpdate(String cb) {
        // Every status UpdateManager reports for this check is forwarded to cb.
        UpdateManager.check(activity, s -> send(cb, s));
    }

    @JavascriptInterface
    public void installUpdate(String cb) {
        UpdateManager.installNow(activity, s -> send(cb, s));
    }

    @JavascriptInterface
    public void installApp(String pkg, String cb) throws Exception {
        // When installCatalog answers "busy", the bridge tells the page itself with state busy;
        // any other outcome reaches cb through the listener.
        if ("busy".equals(UpdateManager.installCatalog(activity, pkg, s -> send(cb, s)))) {
            send(cb, new JSONObject().put("pkg", pkg).put("state", "busy"));
        }
    }

    @JavascriptInterface
    public String setupCheck() throws Exception {
        Context c = activity;
        // Whether the TV supports device admin is one of the inputs to the setup blockers.
        boolean admin = c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN);
        return new JSONObject()
                .put("blockers", new JSONArray(SetupWizard.blockers(Build.VERSION.SDK_INT,
                        Build.VERSION.RELEASE, SetupWizard.accountCount(c), SetupWizard.userCount(c),
                        SetupWizard.systemUser(c), admin)))
                .put("patchBelowFix", SetupWizard.patchBelowFix(Build.VERSION.SECURITY_PATCH))
                .put("devOptionsOn", SetupWizard.devOptionsOn(c))
                .toString();
    }

    @JavascriptInterface
    public String setupNext(String step, boolean ok) {
        // Maps a step name and its result to the next step, e.g. PREFLIGHT with ok gives
        // ENABLE_ADB. An unknown name makes valueOf throw.
        return SetupWizard.next(SetupWizard.Step.valueOf(step), ok).name();
    }

    @JavascriptInterface
    public void provision(String cb) {
        SetupWizard.provision(activity, out -> {
            // A failed connection gets connection help. A command that ran without making the app
            // owner gets Android's output explained. Success gets no help.
            String help = out.fail != null ? SetupWizard.connectHelp(out.fail, out.output)
                    : !out.owner ? SetupWizard.explain(out.output) : null;
            // On success, HOME is claimed and lock task entered before the page hears the result.
            if (out.owner) {
                SetupWizard.claimHome(activity);
                activity.enterLockTask();
            }
            try {
                // With org.json, a null value leaves its key out, which the page reads as null.
                send(cb, new JSONObject()
                        .put("owner", out.owner)
                        .put("adbOff", out.adbOff)
                        .put("error", out.error)
                        .put("fail", out.fail != null ? out.fail.name() : null)
                        .put("output", out.output)
                        .put("help", help));
            } catch (Exception ignored) {
            }
        });
    }

    @JavascriptInterface
    public void dismissOffer() {
        SetupWizard.dismissOffer(activity);
    }

    @JavascriptInterface
    public void admin(String pin, String action, String cb) {
        KioskAuth.verify(activity, pin, (ok, m) -> {
            if (ok) {
                // String.valueOf turns a null action into "null", which falls to the default
                // branch.
                switch (String.valueOf(action)) {
                    case "exit": activity.exitKiosk(); break;
                    case "pause": TvPolicy.setPaused(activity, true); break;
                    case "resume": TvPolicy.setPaused(activity, false); break;
                    case "adbOpen": TvPolicy.setAdbWindow(activity, true); break;
                    case "adbClose": TvPolicy.setAdbWindow(activity, false); break;
                    case "release": release(); break;
                    // A correct PIN with an unknown action still fails, e.g. "reboot" answers ok
                    // false with "unknown action reboot".
                    default: ok = false; m = "unknown action " + action;
                }
            }
            try {
                send(cb, new JSONObject().put("ok", ok).put("action", action).put("message", m));
            } catch (Exception ignored) {
            }
        });
    }

    /** Reverts the policy, gives up HOME and device owner, and leaves the kiosk. */
    private void release() {
        // Reverts the policy and stops the agent before HOME and ownership are given up; with
        // stopped set, later passes no longer apply the dashboard's settings again.
        TvPolicy.revert(activity);
        DeviceAgent.stopped = true;
        SetupWizard.stopHome(activity);
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // A failure here is ignored, so the kiosk is still left afterwards.
            dpm.clearDeviceOwnerApp(activity.getPackageName());
        } catch (Exception ignored) {
        }
        activity.exitKiosk();
    }
}
