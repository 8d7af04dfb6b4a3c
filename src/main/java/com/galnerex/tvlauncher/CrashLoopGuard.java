/*
 * Keeps crash-loop state for the app in one private preferences file and decides when to show a
 * recovery screen instead of the normal UI. recordCrash and recordRendererDeath add entries,
 * shouldEnterSafeMode reads them, and latchSafeMode, resetForRetry, clearCrashes and
 * clearIfUpdated set or clear them. All of these except isSafeModeLatched synchronize on the
 * class, so read-modify-write sequences on the stored values do not interleave within one process.
 * buildSafeModeView builds the recovery screen, whose Retry and PIN-exit actions call
 * resetForRetry before recreating the activity or leaving.
 */
package com.galnerex.tvlauncher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Single-app crash-loop protection for the kiosk.
 *
 * <ul>
 *   <li>Counts process crashes within a sliding window of {@link #WINDOW_MS}.</li>
 *   <li>Safe mode is entered when the persistent safe-mode flag is latched, or when
 *       {@link #THRESHOLD_CRASHES} crashes fall within the window.</li>
 *   <li>Tracks consecutive renderer deaths separately; {@link #RENDERER_DEATH_THRESHOLD}
 *       of them also trigger safe mode.</li>
 *   <li>Clears the counters on Retry, on {@link #clearCrashes}, or on version change.</li>
 * </ul>
 */
public final class CrashLoopGuard {

  /**
   * Private so the class is used only through its static methods.
   */
  private CrashLoopGuard() {}

  private static final String TAG = "GZCrashGuard";
  private static final String PREFS = "gz_kiosk_guard";
  /**
   * Stored as a comma-separated list of millisecond timestamps that parse reads back.
   */
  private static final String KEY_CRASH_TIMES = "crash_times";
  private static final String KEY_RENDERER_DEATHS = "renderer_deaths";
  /**
   * Once set, stays set across restarts until resetForRetry or clearIfUpdated clears it.
   */
  private static final String KEY_SAFE_MODE = "safe_mode";
  private static final String KEY_VERSION = "last_version";

  public static final int THRESHOLD_CRASHES = 4;
  public static final int RENDERER_DEATH_THRESHOLD = 3;
  private static final long WINDOW_MS = 60_000L;
  /**
   * Window length in whole seconds, used in log text: 60000 ms gives 60.
   */
  public static final int THRESHOLD_SECONDS = (int) (WINDOW_MS / 1000L);

  private static SharedPreferences prefs(Context ctx) {
    // Going through the application context means any passed context, such as an Activity, reaches
    // the same preferences file.
    return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Record a process crash. Returns the number of crashes still inside the window. */
  public static synchronized int recordCrash(Context ctx) {
    // Prunes old entries and appends the new one in a single write, so the stored list only holds
    // timestamps from the last window. Example: stored "1000,50000" with now 70000 drops 1000
    // (69000 ms old), keeps 50000, stores "50000,70000" and returns 2.
    long now = System.currentTimeMillis();
    String raw = prefs(ctx).getString(KEY_CRASH_TIMES, "");
    StringBuilder kept = new StringBuilder();
    int n = 0;
    for (long t : parse(raw)) {
      if (now - t <= WINDOW_MS) {
        if (kept.length() > 0) kept.append(',');
        kept.append(t);
        n++;
      }
    }
    if (kept.length() > 0) kept.append(',');
    kept.append(now);

    // commit writes synchronously, so the record is on disk before a crashing process goes away.
    prefs(ctx).edit().putString(KEY_CRASH_TIMES, kept.toString()).commit();
    n += 1;
    Log.w(TAG, "recordCrash: " + n + " in last " + THRESHOLD_SECONDS + "s");
    return n;
  }

  public static synchronized int recordRendererDeath(Context ctx) {
    // A renderer death also counts as an ordinary crash in the time window. The call re-enters the
    // class lock, which is allowed because it is already held.
    recordCrash(ctx);
    // This count has no time window and only drops back to zero through clearCrashes,
    // resetForRetry or clearIfUpdated.
    int deaths = prefs(ctx).getInt(KEY_RENDERER_DEATHS, 0) + 1;
    prefs(ctx).edit().putInt(KEY_RENDERER_DEATHS, deaths).commit();
    Log.w(TAG, "recordRendererDeath: " + deaths + " consecutive");
    return deaths;
  }

  public static synchronized boolean shouldEnterSafeMode(Context ctx) {
    // Checked in order: latched flag, then renderer deaths (3 or more), then crashes in the window
    // (4 or more). The first match returns without reading the rest.
    if (prefs(ctx).getBoolean(KEY_SAFE_MODE, false)) return true;
    if (prefs(ctx).getInt(KEY_RENDERER_DEATHS, 0) >= RENDERER_DEATH_THRESHOLD) return true;
    long now = System.currentTimeMillis();
    int n = 0;
    for (long t : parse(prefs(ctx).getString(KEY_CRASH_TIMES, ""))) {
      if (now - t <= WINDOW_MS) n++;
    }
    return n >= THRESHOLD_CRASHES;
  }

  public static synchronized void latchSafeMode(Context ctx) {
    prefs(ctx).edit().putBoolean(KEY_SAFE_MODE, true).commit();
  }

  public static synchronized void clearCrashes(Context ctx) {
    // Unlike the other writers, apply saves asynchronously. The safe-mode flag and stored version
    // are left as they are.
    prefs(ctx).edit().remove(KEY_CRASH_TIMES).remove(KEY_RENDERER_DEATHS).apply();
  }

  public static synchronized void resetForRetry(Context ctx) {
    // Clears both counters and the latched flag in one commit, so the next shouldEnterSafeMode
    // call returns false.
    prefs(ctx)
        .edit()
        .remove(KEY_CRASH_TIMES)
        .remove(KEY_RENDERER_DEATHS)
        .putBoolean(KEY_SAFE_MODE, false)
        .commit();
  }

  public static synchronized void clearIfUpdated(Context ctx, int currentVersionCode) {
    // The -1 default means a first run with no stored version also counts as a change and resets
    // the state.
    int last = prefs(ctx).getInt(KEY_VERSION, -1);
    if (last != currentVersionCode) {
      resetForRetry(ctx);
      // The version is stored after the reset, so a process dying in between repeats the reset on
      // the next call.
      prefs(ctx).edit().putInt(KEY_VERSION, currentVersionCode).commit();
      Log.w(TAG, "app updated to v" + currentVersionCode + " — cleared crash-loop state");
    }
  }

  /**
   * Reads only the flag, without the crash counters and without taking the class lock.
   */
  public static boolean isSafeModeLatched(Context ctx) {
    return prefs(ctx).getBoolean(KEY_SAFE_MODE, false);
  }

  private static long[] parse(String raw) {
    if (raw == null || raw.isEmpty()) return new long[0];
    String[] parts = raw.split(",");
    long[] out = new long[parts.length];
    int n = 0;
    for (String p : parts) {
      try {
        // The index is incremented before parseLong runs, so a malformed or empty part (for
        // example from "5,,7") leaves 0 in its slot. A zero timestamp is far outside the window
        // and is never counted.
        out[n++] = Long.parseLong(p.trim());
      } catch (NumberFormatException ignore) {
        /* malformed entry stays 0 */
      }
    }
    if (n == parts.length) return out;
    long[] trimmed = new long[n];
    System.arraycopy(out, 0, trimmed, 0, n);
    return trimmed;
  }

  /**
   * Plain text view that touches no stored state and has no buttons.
   */
  public static View buildMinimalSafeView(Context ctx) {
    TextView tv = new TextView(ctx);
    tv.setText("Recovering…  Press HOME or contact staff.");
    tv.setTextColor(0xFFFFFFFF);
    tv.setBackgroundColor(0xFF000000);
    tv.setGravity(android.view.Gravity.CENTER);
    tv.setTextSize(20);
    return tv;
  }

  public static View buildSafeModeView(Activity ctx, Runnable onExitKiosk) {
    LinearLayout root = new LinearLayout(ctx);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(android.view.Gravity.CENTER);
    root.setBackgroundColor(0xFF000000);
    root.setPadding(80, 80, 80, 80);

    TextView title = new TextView(ctx);
    title.setText("Orbiton");
    title.setTextColor(0xFF60A5FA);
    title.setTextSize(36);
    title.setGravity(android.view.Gravity.CENTER);
    root.addView(title);

    TextView msg = new TextView(ctx);
    msg.setText(
        "The screen stopped responding and was paused to recover.\n" +
        "Press Retry to reload, or ask staff to exit with the admin PIN.");
    msg.setTextColor(0xFFFFFFFF);
    msg.setTextSize(18);
    msg.setGravity(android.view.Gravity.CENTER);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = 30;
    root.addView(msg, lp);

    Button retry = new Button(ctx);
    retry.setText("Retry");
    retry.setFocusable(true);
    retry.setFocusableInTouchMode(true);
    lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = 50;
    root.addView(retry, lp);
    retry.setOnClickListener(
        v -> {
          resetForRetry(ctx);
          // Recreating the activity runs its startup again with the counters and flag cleared.
          ctx.recreate();
        });
    // ---- Update check / install from the recovery screen. ----
    Button update = new Button(ctx);
    update.setText("Check for updates (v" + BuildConfig.VERSION_NAME + ")");
    update.setFocusable(true);
    lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = 30;
    root.addView(update, lp);
    TextView updateInfo = new TextView(ctx);
    updateInfo.setTextColor(0xFFFFFFFF);
    updateInfo.setTextSize(14);
    updateInfo.setGravity(android.view.Gravity.CENTER);
    updateInfo.setMaxLines(4);
    updateInfo.setVisibility(View.GONE);
    root.addView(updateInfo);
    // One listener is shared by check and installNow. It shows the described payload and, when the
    // state is "available", switches the button into install mode.
    final UpdateManager.Listener showUpdate = payload -> {
      updateInfo.setVisibility(View.VISIBLE);
      updateInfo.setText(UpdateManager.describe(payload));
      // Flip the button to a one-click INSTALL once an update is known available.
      if ("available".equals(payload.optString("state"))) {
        // The view tag records the mode, so the next click calls installNow instead of check.
        update.setTag("available");
        update.setText("Install update " + payload.optString("latestVersionName"));
      }
    };
    update.setOnClickListener(v -> {
      if ("available".equals(update.getTag())) {
        UpdateManager.installNow(ctx, showUpdate);
      } else {
        UpdateManager.check(ctx, showUpdate);
      }
    });

    EditText pinInput = new EditText(ctx);
    pinInput.setHint("Admin PIN");
    pinInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
        | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    pinInput.setTextColor(0xFFFFFFFF);
    pinInput.setHintTextColor(0xFF888888);
    pinInput.setGravity(android.view.Gravity.CENTER);
    pinInput.setVisibility(View.GONE);
    lp = new LinearLayout.LayoutParams(
        400, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = 40;
    root.addView(pinInput, lp);

    Button exit = new Button(ctx);
    exit.setText("Enter Admin PIN to Exit + open Settings");
    exit.setFocusable(true);
    lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = 30;
    root.addView(exit, lp);
    exit.setOnClickListener(
        v -> {
          // Takes two presses: the first reveals and focuses the hidden PIN field, and the second
          // sends its text to KioskAuth.verify.
          if (pinInput.getVisibility() != View.VISIBLE) {
            pinInput.setVisibility(View.VISIBLE);
            pinInput.requestFocus();
            return;
          }
          KioskAuth.verify(
              ctx,
              pinInput.getText().toString(),
              new KioskAuth.Callback() {
                @Override
                public void onResult(boolean ok, String m) {
                  if (ok) {
                    // State is cleared before leaving, so a later launch does not open straight
                    // into safe mode. A null onExitKiosk just skips the exit action.
                    resetForRetry(ctx);
                    if (onExitKiosk != null) onExitKiosk.run();
                  } else {
                    // On failure the field is emptied and the returned message is shown.
                    pinInput.setText("");
                    Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show();
                  }
                }
              });
        });

    // Gives Retry the initial focus, so focus-based navigation starts there.
    retry.requestFocus();
    return root;
  }
}
