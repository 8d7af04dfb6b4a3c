/*
 * Builds real APKs with aapt, signs them with jarsigner using a test keystore, writes update
 * manifests describing them into a temporary folder, and drives UpdateManager both from the
 * safe-mode screen and by direct calls. HeldSession keeps the installer's status receiver at
 * commit, so a test answers as the system would through installerReports. ArchiveSigners adds the
 * APK's JAR signer to the parsed archive info, and setUp gives the app's own package the
 * certificate the APKs are signed with. Status callbacks collect in statuses; last waits for a
 * final state.
 */
package com.galnerex.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageInstaller;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UpdateTest.ArchiveSigners.class, UpdateTest.HeldSession.class})
public class UpdateTest {
    /** Robolectric's session reports success at commit, without a status: hold it for the test to answer. */
    @Implements(PackageInstaller.Session.class)
    public static class HeldSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Volatile because the test reads it from its polling loop in Kit.await, possibly from
         * another thread than the one that sets it.
         */
        static volatile IntentSender result;

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // Keeping the receiver instead of reporting means nothing counts as installed until
            // the test sends a status.
            result = statusReceiver;
        }
    }

    /** Robolectric parses an APK only without signature flags: add the signer from its JAR signature. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class ArchiveSigners extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            // The entry has to be read to its end before a verifying JarFile reports its code
            // signers.
            try (JarFile jar = new JarFile(path, true)) {
                JarEntry e = jar.getJarEntry("AndroidManifest.xml");
                try (InputStream in = jar.getInputStream(e)) {
                    in.readAllBytes();
                }
                List<Signature> out = new ArrayList<>();
                // An unsigned APK yields an empty signer array, which matches no allowed
                // certificate.
                if (e.getCodeSigners() != null) {
                    // Uses the first certificate of the first signer's chain, the one the signing
                    // key belongs to.
                    out.add(new Signature(e.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0).getEncoded()));
                }
                // Parsed from a copy: Robolectric keeps what it parsed at a path.
                File copy = File.createTempFile("archive", ".apk");
                Files.copy(new File(path).toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                // Flags are dropped for the parent call; signatures come only from the JAR check
                // above.
                PackageInfo p = super.getPackageArchiveInfo(copy.getPath(), 0);
                p.signatures = out.toArray(new Signature[0]);
                return p;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private StandInServer server;
    // Synchronized because the update code may call the listener from a thread other than the
    // test's.
    private final List<JSONObject> statuses = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        Kit.resetAgent();
        DeviceAgent.stopped = true;
        HeldSession.result = null;
        dir = tmp.getRoot();
        server = new StandInServer(dir, "2468");
        // Clearing signingInfo leaves the app's own recorded signer as just the certificate that
        // apk() signs with, so matching test APKs pass the signer check.
        PackageInfo own = shadowOf(Kit.app().getPackageManager()).getInternalMutablePackageInfo(Kit.app().getPackageName());
        own.signingInfo = null;
        own.signatures = new Signature[]{new Signature(cert())};
    }

    @After
    public void stop() {
        server.close();
    }

    // Reads the certificate under alias "stub" from the PKCS12 keystore named by the stub.store
    // system property.
    private static byte[] cert() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.store"))) {
            ks.load(in, "stubpass".toCharArray());
        }
        return ks.getCertificate("stub").getEncoded();
    }

    private static String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        // Two lowercase hex digits per byte, giving 64 characters for a SHA-256 digest.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static void run(String... cmd) throws Exception {
        // Merging stderr makes the tool's output the assertion message when it exits non-zero.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
    }

    /** Makes and signs an APK under the stand-in's folder, at tv/NAME. */
    private File apk(String name, String pkg, int code) throws Exception {
        // Writes a minimal manifest with the given package and version code, then packages it with
        // aapt and signs it in place.
        Kit.write(dir, name + "/AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"" + code + "\"><uses-sdk android:minSdkVersion=\"28\" "
                + "android:targetSdkVersion=\"34\"/><application/></manifest>");
        File apk = new File(dir, "tv/" + name);
        apk.getParentFile().mkdirs();
        run("aapt", "package", "-f", "-M", new File(dir, name + "/AndroidManifest.xml").getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
        run(System.getProperty("java.home") + "/bin/jarsigner", "-keystore", System.getProperty("stub.store"),
                "-storepass", "stubpass", apk.getPath(), "stub");
        return apk;
    }

    private static JSONObject entry(File apk, int code) throws Exception {
        byte[] b = Files.readAllBytes(apk.toPath());
        // Size and digest come from the file itself, so an unchanged entry passes both checks;
        // tests break one field with a later put.
        return new JSONObject().put("versionCode", code).put("versionName", "1.16.0")
                .put("apkUrl", "https://downloads.example/tv/" + apk.getName())
                .put("sha256", sha256(b)).put("size", b.length);
    }

    private void manifest(JSONObject m) throws Exception {
        // optInt and optString keep values a test already set, such as schema 1, and fill in
        // schema 2 and the app's package otherwise.
        Kit.write(dir, "tv/stable.json", m.put("schema", m.optInt("schema", 2))
                .put("package", m.optString("package", "com.tripgzio.webapp")).toString());
    }

    private String last() throws Exception {
        // Waits until the newest status is past checking, downloading and installing, then returns
        // it as "state: message".
        Kit.await(() -> !statuses.isEmpty() && !statuses.get(statuses.size() - 1).optString("state").matches("checking|downloading|installing"));
        return statuses.get(statuses.size() - 1).optString("state") + ": " + statuses.get(statuses.size() - 1).optString("message");
    }

    /** The installer's result for the committed session, sent as the system sends it. */
    private static void installerReports(int status) throws Exception {
        // Waits for the commit that stored the receiver.
        Kit.await(() -> HeldSession.result != null);
        HeldSession.result.sendIntent(Kit.app(), 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
        // Cleared so the next call waits for a new commit and not this one.
        HeldSession.result = null;
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("GZUpdate").stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void safeModeCheckReportsAvailableUpToDateOrFailed() throws Exception {
        File apk = apk("app.apk", "com.tripgzio.webapp", 31);
        // The installed app is 1.15.0 (30): version 31 is offered with its notes, 30 counts as up
        // to date, and a wrong schema or malformed digest fails while reading the manifest.
        Object[][] cases = {
                {entry(apk, 31).put("releaseNotes", "Faster menus"), "Latest: 1.16.0 (31)\n\nFaster menus\n\nUpdate 1.16.0 is available"},
                {entry(apk, 30), "This TV app is up to date"},
                {entry(apk, 31).put("schema", 1), "Could not read update info: unsupported manifest schema"},
                {entry(apk, 31).put("sha256", "abc"), "Could not read update info: bad sha256 in manifest"},
        };
        for (Object[] c : cases) {
            manifest((JSONObject) c[0]);
            // A new safe-mode activity per case, so no text from the previous case remains on
            // screen.
            MainActivity a = Kit.safeMode();
            Button update = Kit.button(a.getWindow().getDecorView(), "Check for updates");
            update.performClick();
            // The info text is the view just after the update button.
            TextView info = (TextView) Kit.sibling(update, 1);
            Kit.await(() -> info.getText().toString().endsWith((String) c[1]));
            // Reference comparison picks out the first case, the only one with an update on offer.
            if (c == cases[0]) assertEquals("Install update 1.16.0", update.getText().toString());
            assertTrue(info.getText().toString().startsWith("Installed: 1.15.0 (30)"));
        }
    }

    @Test
    public void safeModeInstallCommitsAndTheResultReachesTheListener() throws Exception {
        manifest(entry(apk("app.apk", "com.tripgzio.webapp", 31), 31));
        MainActivity a = Kit.safeMode();
        Button update = Kit.button(a.getWindow().getDecorView(), "Check for updates");
        update.performClick();
        Kit.await(() -> update.getText().toString().startsWith("Install update"));
        update.performClick();
        // Without device owner the system asks the user first: the receiver shows its screen.
        Kit.await(() -> HeldSession.result != null);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action carries a confirm intent; the receiver starts it, which the next
        // await reads from the started activity's text.
        HeldSession.result.sendIntent(Kit.app(), 0, new Intent().putExtra(Intent.EXTRA_INTENT, confirm)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION), null, null);
        Kit.await(() -> confirm.getAction().equals(String.valueOf(shadowOf(Kit.app()).peekNextStartedActivity())
                .replaceAll(".*act=(\\S+).*", "$1")));
        // After confirmation the installer's success ends the flow with an installed log entry.
        installerReports(PackageInstaller.STATUS_SUCCESS);
        Kit.await(() -> logged("\"state\":\"installed\""));

        // A failed install records a backoff, which a later automatic pass waits out.
        UpdateManager.installNow(Kit.app(), statuses::add);
        // The failure here is what records the backoff the later automatic check reports.
        installerReports(PackageInstaller.STATUS_FAILURE);
        Kit.await(() -> statuses.get(statuses.size() - 1).optString("state").equals("failed"));
        Kit.makeOwner();
        statuses.clear();
        // The idle probe always says yes, so the backoff is the only thing left to hold the check
        // back.
        UpdateManager.autoCheck(Kit.app(), idleMs -> true, statuses::add);
        assertEquals("waiting: Backing off after a failed attempt", last());
    }

    @Test
    public void preinstallInstallsThePinnedAppAndDeniesRiskyPermissions() throws Exception {
        String pkg = "com.phlox.tvwebbrowser";
        // Pins the first catalog entry to the digest of the test certificate, so the APK signed
        // with it is accepted.
        UpdateManager.CATALOG_PINS[0][1] = sha256(cert());
        Kit.write(dir, "tv/catalog.json", new JSONObject().put("schema", 1).put("apps", new org.json.JSONArray()
                .put(entry(apk("browser.apk", pkg, 5), 5).put("pkg", pkg))).toString());
        Kit.makeOwner();
        UpdateManager.maybePreinstall(Kit.app(), idleMs -> true);
        installerReports(PackageInstaller.STATUS_SUCCESS);
        Kit.await(() -> logged("\"pkg\":\"" + pkg + "\",\"state\":\"installed\""));
        // After installing, the device owner has set the browser's camera permission to denied.
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED,
                Kit.dpm().getPermissionGrantState(Kit.admin(), pkg, "android.permission.CAMERA"));
    }

    @Test
    public void aWrongApkFailsAndInstallsNothing() throws Exception {
        File good = apk("app.apk", "com.tripgzio.webapp", 31);
        File other = apk("other.apk", "com.example.other", 31);
        // Each case breaks one check: wrong package, size one byte off, digest that does not
        // match, and finally the signer.
        Object[][] cases = {
                {entry(other, 31), "APK is another package"},
                {entry(good, 31).put("size", good.length() + 1), "size mismatch"},
                {entry(good, 31).put("sha256", "0".repeat(64)), "sha256 mismatch"},
                {entry(good, 31), "APK signer is not an allowed certificate"},
        };
        for (Object[] c : cases) {
            // The signer case replaces the app's own signature and nothing restores it, so it has
            // to come last.
            if (c[1].toString().contains("signer")) {
                shadowOf(Kit.app().getPackageManager()).getInternalMutablePackageInfo(Kit.app().getPackageName())
                        .signatures = new Signature[]{new Signature("0badc0de")};
            }
            manifest((JSONObject) c[0]);
            statuses.clear();
            UpdateManager.installNow(Kit.app(), statuses::add);
            // Only the text before any " (" is compared, so trailing detail in the message does
            // not matter.
            assertEquals("failed: Update failed: " + c[1], last().replaceAll(" \\(.*", ""));
        }
        // No case opened an installer session, so every failure came before installing.
        assertTrue(Kit.app().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
