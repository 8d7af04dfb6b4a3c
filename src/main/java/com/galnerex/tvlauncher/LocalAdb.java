/*
 * Connects to the TV's own adb daemon on the loopback port, authenticating with an RSA key pair
 * kept in the app's files directory, and runs one shell command. A Shell result carries the
 * command's output, or a Fail reason that tells setup what went wrong: debugging off, nothing
 * listening, no approval within the wait, or another error. forgetKey deletes the pair, so the
 * next run makes a new key that needs a fresh approval.
 */
package com.galnerex.tvlauncher;

import android.content.Context;
import android.provider.Settings;

import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/** Runs shell commands through this TV's own network debugging (adb on 127.0.0.1:5555). */
final class LocalAdb {
    private static final String HOST = "127.0.0.1";
    private static final int PORT = 5555;
    /** How long the TV's "Allow debugging?" dialog may wait for the user. */
    private static final long ALLOW_WAIT_MS = 60_000L;
    /**
     * adblib needs a Base64 encoder, so the standard java.util one is adapted here.
     */
    private static final AdbBase64 BASE64 = data -> Base64.getEncoder().encodeToString(data);

    private LocalAdb() {}

    enum Fail { ADB_OFF, NOT_LISTENING, NO_ANSWER, ERROR }

    /**
     * fail stays null on success; output starts empty and holds either the command's output or the
     * error text.
     */
    static final class Shell {
        Fail fail;
        String output = "";
    }

    static Shell run(Context c, String cmd) {
        Shell sh = new Shell();
        // A missing or 0 ADB_ENABLED setting gives ADB_OFF without opening a socket.
        if (Settings.Global.getInt(c.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 0) {
            sh.fail = Fail.ADB_OFF;
            return sh;
        }
        Socket socket = new Socket();
        try {
            // Waits at most 5 s. A refusal or timeout gives NOT_LISTENING, with the exception
            // message as output.
            socket.connect(new InetSocketAddress(HOST, PORT), 5_000);
        } catch (IOException e) {
            sh.fail = Fail.NOT_LISTENING;
            sh.output = String.valueOf(e.getMessage());
            return sh;
        }
        try (AdbConnection conn = AdbConnection.create(socket, crypto(c))) {
            // Waits up to ALLOW_WAIT_MS for the daemon to accept the key. False means nobody
            // allowed debugging in time.
            if (!conn.connect(ALLOW_WAIT_MS, TimeUnit.MILLISECONDS, false)) {
                sh.fail = Fail.NO_ANSWER;
                return sh;
            }
            AdbStream stream = conn.open("shell:" + cmd);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // Reads chunks until the daemon closes the stream, which read reports as an
                // IOException.
                for (;;) out.write(stream.read());
            } catch (IOException closed) {
                // The command finished and the stream closed.
            }
            sh.output = out.toString("UTF-8").trim();
        } catch (Exception e) {
            // Any other failure gives ERROR with the exception text, including a failure to load
            // or create the key pair.
            sh.fail = Fail.ERROR;
            sh.output = String.valueOf(e);
        }
        return sh;
    }

    /** Deletes this app's adb key pair. */
    static void forgetKey(Context c) {
        keyFile(c, false).delete();
        keyFile(c, true).delete();
    }

    private static AdbCrypto crypto(Context c) throws Exception {
        File priv = keyFile(c, false), pub = keyFile(c, true);
        // An existing pair is reused only when both files exist; otherwise a new pair is generated
        // and saved over them.
        if (priv.exists() && pub.exists()) return AdbCrypto.loadAdbKeyPair(BASE64, priv, pub);
        AdbCrypto crypto = AdbCrypto.generateAdbKeyPair(BASE64);
        crypto.saveAdbKeyPair(priv, pub);
        return crypto;
    }

    private static File keyFile(Context c, boolean pub) {
        // The private key goes to "adbkey" and the public key to "adbkey.pub".
        return new File(c.getFilesDir(), pub ? "adbkey.pub" : "adbkey");
    }
}
