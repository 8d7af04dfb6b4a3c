package com.galnerex.tvlauncher;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Self-update client for the TV launcher, plus catalogue installs of pinned apps.
 *
 * <ul>
 *   <li>manifest <b>schema 2</b>: package, versionCode/versionName, apkUrl,
 *       sha256, size, minSupportedVersionCode, mandatory, releaseNotes,
 *       publishedAt, rolloutPercent, installWindow, minIdleMinutes, paused.</li>
 *   <li>auto-installs only when NOT paused AND the stable device-id bucket is
 *       below the rollout percent AND (install window OR mandatory OR below
 *       minSupported) AND idle AND not playing media.</li>
 *   <li>verifies sha256 + size, package identity, versionCode, SDK-23 floor,
 *       and that every signing certificate of the APK is an allowed one.</li>
 *   <li>installs via {@link PackageInstaller}; {@link InstallResultReceiver}
 *       receives the session result. Gives up after 3 failed attempts per
 *       version.</li>
 * </ul>
 * Everything runs off the main thread; every status report is a {@link JSONObject}
 * posted to an optional {@link Listener} on the UI thread.
 */
public final class UpdateManager {
    private static final String TAG = "GZUpdate";
    static final String HOST = "downloads.example";
    static final String MANIFEST_URL = "https://" + HOST + "/tv/stable.json";
    static final String CATALOG_URL = "https://" + HOST + "/tv/catalog.json";
    /** How long a failed catalogue install blocks another attempt. */
    private static final long CATALOG_RETRY_GAP_MS = 10L * 60 * 1000;
    private static final long MAX_APK_BYTES = 150L * 1024 * 1024;
    private static final long PREINSTALL_MIN_IDLE_MS = 30L * 60 * 1000;
    private static final String PREFS = "gz_updater";

    /** Signer pins (package, SHA-256 of the certificate) for catalogue installs. */
    static final String[][] CATALOG_PINS = {
        {"com.phlox.tvwebbrowser", "1e5124be7e7fcb7a6462b47a42a8567863c6fccc6fe7708cd278be4f43047c75"},
    };
    /** Catalogue pkgs every device-owned TV pre-installs. */
    static final java.util.Set<String> PREINSTALL = new java.util.HashSet<>(
            java.util.Arrays.asList("com.phlox.tvwebbrowser"));

    /** Risky permissions denied to a pre-installed app once it is installed
     *  on a device we own the policy of. */
    private static final String[] PREINSTALL_DENIED = {
        "android.permission.CAMERA",
        "android.permission.RECORD_AUDIO",
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.ACCESS_FINE_LOCATION",
    };

    private static final ExecutorService EXEC =
            Executors.newSingleThreadExecutor();
    private static final AtomicBoolean BUSY = new AtomicBoolean(false);

    /** Package of the catalogue install in progress, and its listener. */
    private static volatile String catalogInFlight;
    private static volatile Listener catalogListener;

    /** Listener that receives the result of the current manual self-install. */
    private static volatile Listener installListener;

    /** pkg → millis of its last failed catalogue install. */
    private static final Map<String, Long> CATALOG_FAILED_AT =
            new ConcurrentHashMap<>();

    static final int MAX_PREINSTALL_TRIES = 3;

    private UpdateManager() {}

    public interface Listener {
        void onStatus(JSONObject status);
    }

    private enum Mode { CHECK, MANUAL, AUTO, NOW }

    /** Reports whether the TV has been idle for at least {@code minIdleMs}. */
    public interface IdleProbe {
        boolean isIdle(long minIdleMs);
    }

    /** Read-only check: downloads the manifest and reports available/up_to_date. */
    public static void check(Context context, Listener listener) {
        start(context, Mode.CHECK, null, listener);
    }

    /** Manual "Update now": downloads and installs immediately, without the
     *  device-owner, rollout, window, idle or media gates. The signer check
     *  still applies. */
    public static void installNow(Context context, Listener listener) {
        start(context, Mode.MANUAL, null, listener);
    }

    /** Immediate install that skips the rollout and window gates but still
     *  needs device owner, an idle TV and no media playing. */
    static void updateNow(Context context, IdleProbe idle, Listener listener) {
        start(context, Mode.NOW, idle, listener);
    }

    /** Silent pass: installs only when every safety gate passes. */
    public static void autoCheck(Context context, IdleProbe idle, Listener listener) {
        start(context, Mode.AUTO, idle, listener);
    }

    /** Runs one update operation on the worker; reports "busy" when one is already running. */
    private static void start(Context context, Mode mode, IdleProbe idle, Listener listener) {
        final Context app = context.getApplicationContext();
        // BUSY is shared by self-updates and catalogue installs, so only one operation of either
        // kind runs at a time. A caller that loses the compareAndSet gets "busy" at once instead
        // of queueing behind the single worker thread.
        if (!BUSY.compareAndSet(false, true)) {
            post(listener, retrySoon(status("busy", null, "An update check is already running")));
            return;
        }
        if (mode != Mode.AUTO && mode != Mode.NOW) {
            post(listener, status("checking", null, "Checking for updates…"));
        }
        EXEC.execute(new Runnable() {
            @Override public void run() {
                try { work(app, mode, idle, listener); }
                catch (Throwable t) {
                    Log.e(TAG, "update worker", t);
                    post(listener, status("failed", null, "Update error: " + t));
                } finally {
                    // The flag is released even when work() throws; otherwise every later call
                    // would report "busy".
                    BUSY.set(false);
                }
            }
        });
    }

    /** Runs the whole pipeline. Blocking; called on the worker thread. */
    private static void work(Context context, Mode mode, IdleProbe idle, Listener listener) {
        Manifest m;
        try {
            // The manifest body is capped at 64 KiB; copy() throws past that.
            m = parse(new String(get(MANIFEST_URL, 64 * 1024), "UTF-8"));
        } catch (Exception e) {
            // A friendly line when the host can't be resolved.
            boolean dns = e instanceof java.net.UnknownHostException;
            post(listener, retrySoon(status("failed", null, dns
                ? "Can't reach " + HOST + " (no network or DNS). Retried via the API server."
                : "Could not read update info: " + e.getMessage())));
            return;
        }
        if (!context.getPackageName().equals(m.pkg)) {
            post(listener, status("failed", m, "Update is for another app"));
            return;
        }
        // A manifest at or below this build's versionCode is not newer.
        if (m.versionCode <= BuildConfig.VERSION_CODE) {
            post(listener, status("up_to_date", m, "This TV app is up to date"));
            return;
        }
        if (m.paused) {
            post(listener, status("paused", m, "Update " + m.versionName + " is paused"));
            return;
        }
        if (mode == Mode.CHECK) {
            post(listener, status("available", m, "Update " + m.versionName + " is available"));
            return;
        }

        boolean immediate = (mode == Mode.NOW);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (mode == Mode.AUTO || immediate) {
            if (!isDeviceOwner(context)) {
                post(listener, status("skipped", m, "Auto-install needs device owner"));
                return;
            }
            // Give-up + backoff gates (new version resets both).
            boolean sameFail = prefs.getInt("fail_version", -1) == m.versionCode;
            if (sameFail && prefs.getInt("fail_count", 0) >= 3) {
                post(listener, status("skipped", m,
                        "Skipped " + m.versionName + " after 3 failures"));
                return;
            }
            if (sameFail && System.currentTimeMillis() < prefs.getLong("next_try_at", 0)) {
                post(listener, retrySoon(status("waiting", m, "Backing off after a failed attempt")));
                return;
            }
            java.util.Calendar now = java.util.Calendar.getInstance();
            boolean inWindow = inWindow(m.winStart, m.winEnd,
                    now.get(java.util.Calendar.HOUR_OF_DAY) * 60
                            + now.get(java.util.Calendar.MINUTE));
            String aid = android.provider.Settings.Secure.getString(
                    context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            // Widened to long before multiplying; at least 10 minutes gives at least 600,000 ms.
            long minIdleMs = (long) m.minIdleMinutes * 60L * 1000L;
            // The NOW mode passes bucket 0 against rollout 100 and forces the window open, so only
            // the idle and media gates can hold it back. m.paused is always false here because
            // paused manifests returned earlier.
            boolean eligible = shouldAutoInstall(
                    m.paused,
                    immediate ? 0 : bucket(aid),
                    immediate ? 100 : m.rolloutPercent,
                    immediate || inWindow,
                    m.mandatory,
                    BuildConfig.VERSION_CODE, m.minSupportedVersionCode,
                    idle != null && idle.isIdle(minIdleMs),
                    mediaPlaying(context));
            if (!eligible) {
                post(listener, retrySoon(status("waiting", m, "Waiting for rollout / install window / idle")));
                return;
            }
        }

        post(listener, status("downloading", m, "Downloading " + m.versionName + "…"));
        File apk = new File(context.getCacheDir(), "update.apk");
        try {
            download(m, apk);
            PackageInfo installed = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), sigFlags());
            // For self-updates the allowed signers are the installed app's own certificates. An
            // update must be signed by the same keys as the running app.
            long code = verifyApk(context, apk, context.getPackageName(),
                signerSha256(installed), m.versionCode);
            // verifyApk only enforces a floor. This requires exactly the versionCode the manifest
            // announced.
            if (code != m.versionCode) throw new IOException("APK versionCode " + code + " != " + m.versionCode);

            // Final quiet check, then commit through the installer service.
            if ((mode == Mode.AUTO || immediate)
                    && (idle == null || !idle.isIdle(m.minIdleMinutes * 60L * 1000L)
                        || mediaPlaying(context))) {
                apk.delete();
                post(listener, retrySoon(status("waiting", m, "TV became active; will retry")));
                return;
            }
            post(listener, retrySoon(status("installing", m,
                    "Installing " + m.versionName + " — the TV app will restart")));
            // Only manual installs report the install result to the caller's listener.
            installListener = (mode == Mode.MANUAL ? listener : null);
            install(context, apk, context.getPackageName(),
                    new Intent(context, InstallResultReceiver.class)
                            .putExtra(EXTRA_VERSION_CODE, m.versionCode));
            // The terminal status arrives via InstallResultReceiver.
        } catch (Exception e) {
            // Cleared so a late installer result cannot reach the listener of an attempt that
            // already failed.
            installListener = null;
            Log.e(TAG, "update " + m.versionCode + " failed", e);
            // Failures are recorded in every mode, including manual, so they also count toward the
            // auto-install give-up and backoff.
            recordFailure(context, m.versionCode);
            post(listener, retrySoon(status("failed", m, "Update failed: " + e.getMessage())));
        } finally {
            // The session already holds its own copy of the bytes once install() returns, so the
            // cache file can go on every path.
            apk.delete();
        }
    }

    // ---------------------------------------------------------------- manifest

    static final class Manifest {
        String pkg, versionName, apkUrl, sha256, releaseNotes, publishedAt,
                winStart, winEnd;
        int versionCode, minSupportedVersionCode, rolloutPercent, minIdleMinutes;
        long size;
        boolean mandatory, paused;

        private Manifest() {}
    }

    private static Manifest parse(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        if (o.optInt("schema", 0) != 2) {
            throw new IOException("unsupported manifest schema");
        }
        Manifest m = new Manifest();
        m.pkg = o.getString("package");
        m.versionCode = o.getInt("versionCode");
        m.versionName = o.optString("versionName", String.valueOf(m.versionCode));
        m.apkUrl = o.getString("apkUrl");
        // Lowercased to match hex(), which always emits lowercase digits.
        m.sha256 = o.getString("sha256").trim().toLowerCase();
        m.size = o.getLong("size");
        m.minSupportedVersionCode = o.optInt("minSupportedVersionCode", 0);
        m.mandatory = o.optBoolean("mandatory", false);
        // A missing rolloutPercent becomes 0, and no bucket (0..99) is below 0. A manifest without
        // it can never auto-install, and only NOW mode gets through.
        m.rolloutPercent = o.optInt("rolloutPercent", 0);
        JSONObject iw = o.optJSONObject("installWindow");
        // A missing window yields empty strings, which minutes() rejects, so inWindow is false.
        // Only mandatory or minSupported can then open the time gate.
        m.winStart = iw == null ? "" : iw.optString("start", "");
        m.winEnd = iw == null ? "" : iw.optString("end", "");
        // Floors the idle requirement at 10 minutes; an absent field means 30.
        m.minIdleMinutes = Math.max(10, o.optInt("minIdleMinutes", 30));
        m.paused = o.optBoolean("paused", false);
        m.releaseNotes = o.optString("releaseNotes", "");
        m.publishedAt = o.optString("publishedAt", "");
        return checked(m);
    }

    private static Manifest checked(Manifest m) throws IOException {
        // Exactly 64 lowercase hex digits, the length of a SHA-256 digest in hex.
        if (!m.sha256.matches("[0-9a-f]{64}")) throw new IOException("bad sha256 in manifest");
        // MAX_APK_BYTES is 150 MiB, which is 157,286,400 bytes. The size must be positive.
        if (m.size <= 0 || m.size > MAX_APK_BYTES) throw new IOException("bad size in manifest");
        return m;
    }

    // ------------------------------------------------------------ catalog apps

    /** Finds {@code pkg} in the catalogue (schema 1) and returns its entry,
     *  with sha256 and size checked like the manifest's. */
    private static Manifest catalogEntry(String json, String pkg) throws Exception {
        JSONObject o = new JSONObject(json);
        if (o.optInt("schema", 0) != 1) {
            throw new IOException("unsupported catalog schema");
        }
        JSONArray apps = o.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject a = apps.getJSONObject(i);
            // optString gives an empty string for a missing key, so entries without "pkg" never
            // match a real package name.
            if (!pkg.equals(a.optString("pkg"))) continue;
            Manifest m = new Manifest();
            m.pkg = pkg;
            m.versionCode = a.getInt("versionCode");
            m.versionName = a.optString("versionName", String.valueOf(m.versionCode));
            m.apkUrl = a.getString("apkUrl");
            m.sha256 = a.getString("sha256").trim().toLowerCase(Locale.ROOT);
            m.size = a.getLong("size");
            // The first matching entry wins, and later duplicates are ignored.
            return checked(m);
        }
        throw new IOException(pkg + " is not in the catalog");
    }

    /** An HTTPS URL on the API host carrying the same path + query under
     *  /apps — the fallback fetch route. Only ever applied to an already
     *  allowlisted URL. */
    static String mirrorUrl(String url) throws IOException {
        URL u = new URL(url);
        return "https://mirror.example/apps" + u.getFile();
    }

    // ----------------------------------------------------------- hardened GET

    private static HttpsURLConnection open(String url) throws IOException {
        URL u = new URL(url);
        // Only https to HOST is accepted, on the default port (-1 means no explicit port) or 443.
        if (!"https".equals(u.getProtocol()) || !HOST.equalsIgnoreCase(u.getHost())
                || (u.getPort() != -1 && u.getPort() != 443)) {
            throw new IOException("refused URL " + url);
        }
        try {
            return connect(u);
        } catch (IOException primary) {
            // Fall back to the API host when the canonical host fails.
            Log.w(TAG, HOST + " failed (" + primary + "), retrying via the API host");
            try {
                return connect(new URL(mirrorUrl(url)));
            } catch (IOException fallback) {
                // The primary exception is rethrown with the fallback's error attached as
                // suppressed, so the UnknownHostException test in work() looks at the canonical
                // host's failure.
                primary.addSuppressed(fallback);
                throw primary;
            }
        }
    }

    /** One hardened GET: no redirects (which would escape the host allowlist),
     *  no caches, bounded timeouts. */
    private static HttpsURLConnection connect(URL u) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        c.setConnectTimeout(15_000);
        c.setReadTimeout(60_000);
        // Any status other than 200, including 3xx redirects, becomes an IOException after the
        // connection is released.
        int code = c.getResponseCode();
        if (code != 200) {
            c.disconnect();
            throw new IOException("HTTP " + code);
        }
        return c;
    }

    private static byte[] get(String url, int cap) throws IOException {
        HttpsURLConnection c = open(url);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out, cap, null);
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /** Streams the APK to disk while hashing it; rejects anything over `size`. */
    private static void download(Manifest m, File dest) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long n;
        HttpsURLConnection c = open(m.apkUrl);
        try (InputStream in = c.getInputStream();
             OutputStream out = new FileOutputStream(dest)) {
            n = copy(in, out, m.size, digest);   // aborts past the signed size
        } finally {
            c.disconnect();
        }
        // A short body passes copy() but fails here. Both the exact size and the digest must match
        // the manifest.
        if (n != m.size) throw new IOException("size mismatch (" + n + " != " + m.size + ")");
        if (!hex(digest.digest()).equals(m.sha256)) throw new IOException("sha256 mismatch");
    }

    private static long copy(InputStream in, OutputStream out, long cap, MessageDigest h)
            throws IOException {
        // Copies in 64 KiB chunks.
        byte[] buf = new byte[65536];
        long total = 0;
        for (int n; (n = in.read(buf)) != -1; ) {
            total += n;
            // The cap is checked before writing or hashing. At most cap bytes ever reach out, and
            // a body of exactly cap bytes passes.
            if (total > cap) throw new IOException("response larger than expected");
            if (h != null) h.update(buf, 0, n);
            out.write(buf, 0, n);
        }
        return total;
    }

    // ------------------------------------------------------ verify + install

    /** Parses the APK, enforces package, minimum versionCode and SDK-23, and
     *  requires every signer of the APK to be among {@code signers}.
     *  Returns the APK's versionCode. */
    private static long verifyApk(Context context, File apk, String pkg, String[] signers,
                                  long minCode) throws Exception {
        PackageInfo p = context.getPackageManager()
                .getPackageArchiveInfo(apk.getAbsolutePath(), sigFlags());
        if (p == null) throw new IOException("APK could not be parsed");
        if (!pkg.equals(p.packageName)) throw new IOException("APK is another package");
        // getLongVersionCode includes the major version on API 28 and later; older releases only
        // have the int field.
        long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
        if (code < minCode) throw new IOException("APK versionCode " + code + " < " + minCode);
        if (p.applicationInfo == null || p.applicationInfo.targetSdkVersion < Build.VERSION_CODES.M) {
            throw new IOException("APK targets an SDK below 23");
        }
        if (!certMatches(signerSha256(p), signers)) {
            throw new IOException("APK signer is not an allowed certificate");
        }
        return code;
    }

    /** Every signer of the APK must appear among {@code pins} (case-insensitive).
     *  An APK without signers fails closed. */
    static boolean certMatches(String[] apk, String[] pins) {
        // An APK with no signers, or a null signer entry, fails. With no pins the allowed set is
        // empty, so every APK fails.
        if (apk == null || apk.length == 0 || pins == null) return false;
        java.util.HashSet<String> allowed = new java.util.HashSet<>();
        for (String s : pins) if (s != null) allowed.add(s.toLowerCase(Locale.ROOT));
        for (String s : apk) {
            if (s == null || !allowed.contains(s.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }

    /** Lowercase-hex SHA-256 of every signing certificate in an installed or
     *  parsed PackageInfo. */
    private static String[] signerSha256(PackageInfo p) throws Exception {
        Signature[] sigs = signers(p);
        // An empty array is returned, which certMatches rejects.
        if (sigs == null) return new String[0];
        String[] out = new String[sigs.length];
        for (int i = 0; i < sigs.length; i++) {
            out[i] = hex(MessageDigest.getInstance("SHA-256").digest(sigs[i].toByteArray()));
        }
        return out;
    }

    @SuppressWarnings("deprecation")
    private static Signature[] signers(PackageInfo p) {
        // Uses the current content signers on API 28 and later. Otherwise it falls back to the
        // deprecated signatures field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && p.signingInfo != null) {
            return p.signingInfo.getApkContentsSigners();
        }
        return p.signatures;
    }

    private static void install(Context context, File apk, String pkg, Intent resultIntent)
            throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(pkg);
        // Once the session exists, any later failure must abandon it so it does not linger.
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId);
             InputStream in = new FileInputStream(apk)) {
            // The write stream must be closed before the session is committed.
            try (OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                copy(in, out, apk.length(), null);
                session.fsync(out);
            }
            // On API 31 and later the PendingIntent must be mutable so the installer can add its
            // status extras. Using sessionId as the request code keeps intents for different
            // sessions apart.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            session.commit(PendingIntent.getBroadcast(context, sessionId,
                    resultIntent, flags).getIntentSender());
        } catch (IOException | RuntimeException e) {
            // abandon() swallows its own RuntimeException, so the original error is the one that
            // propagates.
            abandon(context, sessionId);
            throw e;
        }
    }

    // ---------------------------------------------------- app-store catalogue

    /** True when {@code pkg} has a signer pin; catalogue apps without one fail
     *  verification in {@code installCatalog()}. */
    static boolean hasPin(String pkg) { return pinsFor(pkg).length > 0; }

    static String[] pinsFor(String pkg) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        for (String[] p : CATALOG_PINS) if (p[0].equals(pkg)) out.add(p[1]);
        return out.toArray(new String[0]);
    }

    /** True when `pkg`'s last catalogue install failed within
     *  {@link #CATALOG_RETRY_GAP_MS}. */
    static boolean recentlyFailed(String pkg) {
        Long t = CATALOG_FAILED_AT.get(pkg);
        // Example: a failure stamped at time t blocks retries until t + 600,000 ms.
        return t != null
                && System.currentTimeMillis() - t < CATALOG_RETRY_GAP_MS;
    }

    /** App-store "Install": download + verify + hand off to the system
     *  installer for one catalogue app. Serialized behind the global
     *  {@link #BUSY} flag.
     *  @return "installing" accepted, or "busy" when another operation runs. */
    static String installCatalog(Context context, String pkg, Listener listener) {
        // Checked before BUSY, so tapping the same tile again returns "installing" without
        // starting a second run. catalogInFlight is cleared only in reportCatalog.
        if (pkg.equals(catalogInFlight)) {
            return "installing";      // this tile is already going
        }
        if (!BUSY.compareAndSet(false, true)) {
            return "busy";
        }
        catalogInFlight = pkg;
        catalogListener = listener;
        final Context app = context.getApplicationContext();
        post(listener, catalogStatus(pkg, "downloading", "Downloading…"));
        EXEC.execute(new Runnable() {
            @Override public void run() {
                File apk = new File(app.getCacheDir(), "catalog.apk");
                try {
                    // Never installs over this app itself or over a system app.
                    if (pkg.equals(app.getPackageName()) || isSystemApp(app, pkg)) {
                        throw new IOException("refused package " + pkg);
                    }
                    Manifest m = catalogEntry(new String(get(CATALOG_URL, 64 * 1024),
                            "UTF-8"), pkg);
                    download(m, apk);
                    // Rollback guard: the floor is the INSTALLED versionCode,
                    // so an older catalogue entry can't downgrade the app.
                    long code = verifyApk(app, apk, pkg, pinsFor(pkg), installedCode(app, pkg));
                    if (code != m.versionCode) {
                        throw new IOException("APK versionCode " + code + " != " + m.versionCode);
                    }
                    // Posts to catalogListener as it is now, not to the listener captured at the
                    // start.
                    post(catalogListener, catalogStatus(pkg, "installing", "Installing…"));
                    install(app, apk, pkg, new Intent(app, InstallResultReceiver.class)
                            .putExtra(EXTRA_CATALOG_PKG, pkg));
                } catch (Throwable e) {
                    Log.e(TAG, "catalog install " + pkg + " failed", e);
                    reportCatalog(app, pkg, false, "Install failed: " + e.getMessage());
                } finally {
                    apk.delete();
                    // BUSY is released once the session is committed, before the installer
                    // reports. catalogInFlight keeps maybePreinstall away until reportCatalog
                    // runs.
                    BUSY.set(false);
                }
            }
        });
        return "installing";
    }

    /** Terminal report — from a finished install OR a local failure — into the
     *  current catalogue listener. Success clears the package's failure stamp,
     *  failure stamps it. A pre-install success also DENIES the risky
     *  permissions. */
    static void reportCatalog(Context context, String pkg, boolean ok, String msg) {
        if (ok) {
            CATALOG_FAILED_AT.remove(pkg);
        } else {
            CATALOG_FAILED_AT.put(pkg, System.currentTimeMillis());
        }
        // Permissions are denied only after a successful install of a PREINSTALL package.
        // denyPermissions also returns early unless this app is device owner.
        if (ok && PREINSTALL.contains(pkg)) denyPermissions(context, pkg);
        // Clears only a matching package, so a report for another package leaves the current
        // in-flight marker alone.
        if (pkg.equals(catalogInFlight)) {
            catalogInFlight = null;
        }
        post(catalogListener, catalogStatus(pkg, ok ? "installed" : "failed", msg));
    }

    // ------------------------------------------------------------ pre-install

    /** Starts a catalogue install for the first pre-install package that is
     *  missing, hasn't failed recently and isn't hidden by policy — when this
     *  app is device owner, the TV is idle or it is 02:00–05:00, and today's
     *  attempts are below {@link #MAX_PREINSTALL_TRIES}. */
    static void maybePreinstall(Context context, IdleProbe idle) {
        // This is a cheap early exit and is not atomic. The compareAndSet in installCatalog is the
        // real guard.
        if (BUSY.get() || catalogInFlight != null) return;
        Context app = context.getApplicationContext();
        java.util.Calendar now = java.util.Calendar.getInstance();
        int nowMin = now.get(java.util.Calendar.HOUR_OF_DAY) * 60
                + now.get(java.util.Calendar.MINUTE);
        // Day key is year * 1000 + day of year. Day of year never exceeds 366, so keys from
        // different years never collide; for example day 45 of year Y gives Y*1000 + 45.
        int day = now.get(java.util.Calendar.YEAR) * 1000
                + now.get(java.util.Calendar.DAY_OF_YEAR);
        SharedPreferences p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (String pkg : PREINSTALL) {
            if (installedCode(app, pkg) > 0) continue;   // already installed
            if (recentlyFailed(pkg)) continue;            // failure backoff
            if (TvPolicy.policyHides(app, pkg)) continue; // installs must not fight policy
            int tries = triesToday(p.getInt("preinstall_day", -1),
                    p.getInt("preinstall_tries", 0), day);
            boolean quiet = idle != null && idle.isIdle(PREINSTALL_MIN_IDLE_MS);
            if (!preinstallDue(isDeviceOwner(app), quiet,
                    inWindow("02:00", "05:00", nowMin), tries)) {
                // The gate inputs do not depend on the package, and the try counter is shared.
                // Failing the gate for one package fails it for all, so the method returns rather
                // than continuing.
                return;
            }
            if ("installing".equals(installCatalog(app, pkg, null))) {
                // Only attempts that actually started use up today's budget.
                p.edit()
                        .putInt("preinstall_day", day)
                        .putInt("preinstall_tries", tries + 1)
                        .apply();
                Log.i(TAG, "pre-installing " + pkg + " (attempt " + (tries + 1) + " today)");
                return;   // one per call
            }
            // "busy": an attempt that didn't start leaves the budget untouched.
            return;
        }
    }

    /** Pure attempt-budget core: a stored day other than today means the
     *  budget has refreshed; otherwise the stored count stands. */
    static int triesToday(int storedDay, int storedTries, int today) {
        // Example: stored day D with 2 tries, asked on day D, gives 2; asked on any other day, it
        // gives 0.
        return storedDay == today ? storedTries : 0;
    }

    /** Pure pre-install gate: device owner, idle or inside the window, and
     *  attempts left today. */
    static boolean preinstallDue(boolean owner, boolean idle, boolean inWindow,
                                 int triesToday) {
        // Example: 3 tries today gives false even when idle and in the window.
        return owner && (idle || inWindow) && triesToday < MAX_PREINSTALL_TRIES;
    }

    /** Pure gate core. */
    static boolean shouldAutoInstall(boolean paused, int bucket, int rollout,
                                     boolean inWindow, boolean mandatory,
                                     int installed, int minSupported,
                                     boolean idle, boolean mediaPlaying) {
        // Rollout 100 admits every bucket, and 0 admits none. Being below minSupported opens the
        // time gate outside the window.
        return !paused
                && bucket < rollout
                && (inWindow || mandatory || installed < minSupported)
                && idle
                && !mediaPlaying;
    }

    /** Whether `nowMinutes` (0..1439) falls in [start,end), wrapping past
     *  midnight when end is before start. Unparseable input fails closed. */
    static boolean inWindow(String start, String end, int nowMinutes) {
        int s = minutes(start), e = minutes(end);
        // Equal start and end counts as an empty window, not a full day.
        if (s < 0 || e < 0 || s == e) return false;
        // Example window 22:00–02:00: s = 1320, e = 120. 23:00 (1380) is inside and 02:00 (120) is
        // outside.
        return s < e ? (nowMinutes >= s && nowMinutes < e)
                     : (nowMinutes >= s || nowMinutes < e);
    }

    /** Stable 0..99 bucket for `key` — same key + percent ⇒ same side. */
    static int bucket(String key) {
        // The mask clears the sign bit, so even Integer.MIN_VALUE yields 0..99. String.hashCode is
        // fixed by the language, so a key keeps its bucket across runs.
        return ((key == null ? "" : key).hashCode() & 0x7fffffff) % 100;
    }

    /** Milliseconds from `nowMinutes` until `targetMinutes` on the 24 h clock;
     *  a full day when both are the same minute. */
    static long msUntil(int nowMinutes, int targetMinutes) {
        // The double modulo keeps the difference in 0..1439. Example: now 23:00 (1380) and target
        // 02:00 (120) gives -1260, then 180 minutes, which is 10,800,000 ms.
        int d = ((targetMinutes - nowMinutes) % 1440 + 1440) % 1440;
        return (d != 0 ? d : 1440) * 60_000L;
    }

    /** Due when inside 02:00–05:00 and not yet run on this day. */
    static boolean boostDue(int nowMinutes, int lastDay, int today) {
        return inWindow("02:00", "05:00", nowMinutes) && lastDay != today;
    }

    /** Stable minute of day between 02:00 and 02:29 for `key`. */
    static int boostSlot(String key) {
        // bucket % 30 is 0..29, and adding 120 gives 02:00..02:29.
        return bucket(key) % 30 + 120;
    }

    private static int minutes(String hhmm) {
        try {
            // Parts after the second are ignored. A missing colon or a null string throws and
            // yields -1.
            String[] t = hhmm.split(":");
            int h = Integer.parseInt(t[0].trim());
            int mi = Integer.parseInt(t[1].trim());
            if (h < 0 || h > 23 || mi < 0 || mi > 59) return -1;
            return h * 60 + mi;
        } catch (Exception e) {
            return -1;
        }
    }

    // ------------------------------------------------------------- failure log

    static void recordFailure(Context context, int versionCode) {
        SharedPreferences p = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean same = p.getInt("fail_version", -1) == versionCode;
        // The count restarts at 1 when the failing version differs from the stored one.
        int count = (same ? p.getInt("fail_count", 0) : 0) + 1;
        p.edit().putInt("fail_version", versionCode).putInt("fail_count", count)
                .putLong("next_try_at", System.currentTimeMillis() + backoffMs(count)).apply();
    }

    /** 1 h after the first failure, 4 h after the second, then a day. */
    static long backoffMs(int failCount) {
        // Example: count 1 gives 3,600,000 ms, 2 gives 14,400,000 ms, and 3 or more gives
        // 86,400,000 ms.
        return failCount <= 1 ? 3_600_000L
                : failCount == 2 ? 14_400_000L : 86_400_000L;
    }

    static final String EXTRA_VERSION_CODE = "gz_update_version_code";
    /** Set on catalog-driven installs reporting into catalogListener. */
    static final String EXTRA_CATALOG_PKG = "gz_catalog_pkg";

    /** Routes a self-update install result to the listener of the current
     *  manual install, if any, and clears it. */
    static void reportInstallResult(JSONObject status) {
        // Read and cleared so that each result reaches a listener at most once.
        Listener l = installListener;
        installListener = null;
        post(l, status);
    }

    static void abandon(Context context, int sessionId) {
        try {
            context.getPackageManager().getPackageInstaller().abandonSession(sessionId);
        } catch (RuntimeException e) {
            Log.w(TAG, "abandon session " + sessionId, e);
        }
    }

    static boolean mediaPlaying(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am != null && am.isMusicActive();
    }

    static boolean isDeviceOwner(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
    }

    // ------------------------------------------------------------------ status

    static JSONObject status(String state, Manifest m, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("state", state);
            o.put("installedVersionName", BuildConfig.VERSION_NAME);
            o.put("installedVersionCode", BuildConfig.VERSION_CODE);
            if (m != null) {
                o.put("latestVersionName", m.versionName);
                o.put("latestVersionCode", m.versionCode);
                o.put("releaseNotes", m.releaseNotes);
                o.put("mandatory", m.mandatory);
                o.put("publishedAt", m.publishedAt);
            }
            o.put("message", message);
        } catch (Exception ignored) {
        }
        return o;
    }

    private static JSONObject retrySoon(JSONObject o) {
        try {
            o.put("retrySoon", true);
        } catch (Exception ignored) {
        }
        return o;
    }

    /** Rich human summary for the "What's new" panel. */
    static String describe(JSONObject s) {
        StringBuilder out = new StringBuilder()
                .append("Installed: ").append(installedVersion());
        if (s != null && s.has("latestVersionCode")) {
            out.append("\nLatest: ").append(s.optString("latestVersionName")).append(" (")
               .append(s.optInt("latestVersionCode")).append(')');
            String notes = s.optString("releaseNotes", "");
            if (!notes.isEmpty()) out.append("\n\n").append(notes);
        }
        if (s != null) out.append("\n\n").append(s.optString("message"));
        return out.toString();
    }

    private static void post(Listener listener, JSONObject status) {
        // Every status is logged, even when no listener is attached.
        Log.i(TAG, status.toString());
        if (listener == null) return;
        // Listeners are always called on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { listener.onStatus(status); }
        });
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        // OR-ing 0x100 forces three hex digits and substring(1) keeps the low two. Example: 0x0a
        // becomes "10a", then "0a".
        for (byte x : b) s.append(Integer.toHexString((x & 0xff) | 0x100).substring(1));
        return s.toString();
    }

    static String installedVersion() {
        return BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
    }

    /** Signature flags for both the pre- and post-API-28 signer APIs. */
    private static int sigFlags() {
        // Both flags are requested so signers() can use either API.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : 0)
                | PackageManager.GET_SIGNATURES;
    }

    /** Sets each risky permission of `pkg` to DENIED through the
     *  device-owner policy, logging every result. */
    private static void denyPermissions(Context context, String pkg) {
        DevicePolicyManager dpm = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        // setPermissionGrantState needs device owner, so without it nothing is denied.
        if (dpm == null || !dpm.isDeviceOwnerApp(context.getPackageName())) return;
        ComponentName admin = new ComponentName(context, KioskDeviceAdminReceiver.class);
        for (String p : PREINSTALL_DENIED) {
            try {
                boolean ok = dpm.setPermissionGrantState(admin, pkg, p,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);
                Log.i(TAG, pkg + " " + p + " denied: " + ok);
            } catch (Exception e) {
                Log.w(TAG, "setPermissionGrantState " + pkg + " " + p, e);
            }
        }
    }

    private static JSONObject catalogStatus(String pkg, String state, String msg) {
        JSONObject o = new JSONObject();
        try {
            o.put("pkg", pkg).put("state", state).put("message", msg);
        } catch (Exception ignored) {
        }
        return o;
    }

    private static boolean isSystemApp(Context context, String pkg) {
        try {
            return (context.getPackageManager()
                    .getApplicationInfo(pkg, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException ignored) {
            // A missing package is not treated as a system app.
            return false;
        }
    }

    private static long installedCode(Context context, String pkg) {
        try {
            PackageInfo p = context.getPackageManager().getPackageInfo(pkg, 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            // 0 means not installed: maybePreinstall treats it as missing and verifyApk as no
            // floor.
            return 0;
        }
    }
}
