package com.galnerex.tvlauncher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * STAND-IN for the dashboard (api.orbiton.example) and the download host (downloads.example, with
 * mirror.example as its fallback): one small HTTPS server on 127.0.0.1:443. The JVM's hosts file
 * (-Djdk.net.hosts.file) points those names here, and the TLS key is the one keytool makes at
 * build time (-Dstub.store).
 *
 * <ul>
 *   <li>POST /tv/auth: {"ok": the PIN equals the one the server was started with, "message"}.</li>
 *   <li>GET anything else: the file at that path under {@code dir}, the query ignored; so
 *       /tv/settings?device=… serves {@code dir/tv/settings}, and /tv/stable.json,
 *       /tv/catalog.json and the APKs come from the same folder. mirror.example serves the same
 *       files under /apps.</li>
 * </ul>
 */
public final class StandInServer implements AutoCloseable {
    public final File dir;
    private final String pin;
    private final HttpsServer server;
    /** Every request as "METHOD host path", in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public StandInServer(File dir, String pin) throws Exception {
        this.dir = dir;
        this.pin = pin;
        char[] pass = "stubpass".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.store"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + host + " " + path);
        byte[] body;
        int code = 200;
        try {
            if ("POST".equals(ex.getRequestMethod()) && "/tv/auth".equals(path)) {
                JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                boolean ok = !pin.isEmpty() && pin.equals(req.optString("pin"));
                body = new JSONObject().put("ok", ok).put("message", ok ? "PIN accepted" : "Wrong PIN")
                        .toString().getBytes(StandardCharsets.UTF_8);
            } else {
                if (host.startsWith("mirror.") && path.startsWith("/apps/")) path = path.substring(5);
                File f = new File(dir, path).getCanonicalFile();
                if (f.toPath().startsWith(dir.getCanonicalFile().toPath()) && f.isFile()) {
                    body = Files.readAllBytes(f.toPath());
                } else {
                    code = 404;
                    body = "not found".getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            code = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
