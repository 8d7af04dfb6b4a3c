package com.galnerex.tvlauncher;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.function.Function;

/**
 * STAND-IN for the TV's adb daemon on 127.0.0.1:5555. It speaks the device side of adb's
 * handshake: it asks the host to sign a token, then takes the host's public key as if Allow were
 * pressed (or, when told, never answers, as a TV whose dialog nobody answers), and runs each
 * "shell:" stream's command through the handler its caller gives, sending back what it returns.
 */
public final class AdbStandIn implements AutoCloseable {
    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f,
            OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    private static final int TOKEN = 1, RSA_PUBLIC = 3;

    private final ServerSocket server;
    private final boolean allow;
    private final Function<String, String> shell;

    public AdbStandIn(boolean allow, Function<String, String> shell) throws IOException {
        this.allow = allow;
        this.shell = shell;
        server = new ServerSocket(5555, 4, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "adb-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                serve(new DataInputStream(s.getInputStream()), s.getOutputStream());
            } catch (IOException ignored) {
                // The host went away; wait for the next one.
            }
        }
    }

    private void serve(DataInputStream in, OutputStream out) throws IOException {
        byte[] token = new byte[20];
        new SecureRandom().nextBytes(token);
        int closeAfterOkay = -1;
        for (;;) {
            byte[] head = new byte[24];
            in.readFully(head);
            ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            int cmd = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt(), len = h.getInt();
            byte[] data = new byte[len];
            in.readFully(data);
            if (cmd == CNXN || (cmd == AUTH && arg0 != RSA_PUBLIC)) {
                // A signature is never one this daemon knows, so it asks again for the key.
                send(out, AUTH, TOKEN, 0, token);
            } else if (cmd == AUTH && allow) {
                send(out, CNXN, 0x01000000, 4096, "device::\0".getBytes(StandardCharsets.UTF_8));
            } else if (cmd == OPEN) {
                String dest = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                send(out, OKAY, 1, arg0, new byte[0]);
                String result = dest.startsWith("shell:") ? shell.apply(dest.substring(6)) : "";
                if (result.isEmpty()) {
                    send(out, CLSE, 1, arg0, new byte[0]);
                } else {
                    send(out, WRTE, 1, arg0, result.getBytes(StandardCharsets.UTF_8));
                    closeAfterOkay = arg0;
                }
            } else if (cmd == OKAY && arg1 == 1 && closeAfterOkay == arg0) {
                send(out, CLSE, 1, arg0, new byte[0]);
                closeAfterOkay = -1;
            }
        }
    }

    private static void send(OutputStream out, int cmd, int arg0, int arg1, byte[] data) throws IOException {
        int sum = 0;
        for (byte b : data) sum += b & 0xff;
        ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~cmd).put(data);
        out.write(b.array());
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
