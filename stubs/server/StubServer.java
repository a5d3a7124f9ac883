// Stand-in for the servers the app reaches and that cannot be had here: the subscription hosts
// (alpha.example/sub, cdn.beta.example, sub.gamma.example, sub.beta.example), the update metadata
// at updates.example/downloads/android.json and the ping target www.gstatic.com/generate_204.
// HTTPS on 127.0.0.1:443, certificate made for those names. Run from the project's root: java stubs/server/StubServer.java
// Clients: -Djdk.net.hosts.file=stubs/server/hosts -Djavax.net.ssl.trustStore=target/stub-tls/trust.p12
//          -Djavax.net.ssl.trustStorePassword=changeit
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final String DIR = "target/stub-tls", PASS = "changeit", DATA = "stubs/server/data/";
    static final String SAN = "dns:alpha.example,dns:cdn.beta.example,dns:sub.gamma.example,"
            + "dns:sub.beta.example,dns:updates.example,dns:www.gstatic.com";
    static final Pattern TOKEN = Pattern.compile("/(?:sub/)?([A-Za-z0-9_-]+)/?");
    static HttpsServer server;
    /** Host and path of each request served, in order. */
    public static final java.util.List<String> requests = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("StubServer: " + (server != null ? "listening on 127.0.0.1:443" : "port 443 already served"));
        if (server != null) Thread.currentThread().join();
    }

    public static synchronized void start() {
        try {
            if (server == null) server = create();
        } catch (Exception e) {
            throw new IllegalStateException("StubServer: " + e, e);
        }
    }

    // Returns null when another instance already serves the port.
    static HttpsServer create() throws Exception {
        makeKeys();
        KeyStore ks = KeyStore.getInstance(new File(DIR, "server.p12"), PASS.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return null;
        }
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
        s.createContext("/", StubServer::handle);
        s.start();
        return s;
    }

    static void makeKeys() throws Exception {
        new File(DIR).mkdirs();
        if (!new File(DIR, "server.p12").exists())
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=alpha.example", "-ext", "SAN=" + SAN, "-storetype", "PKCS12",
                    "-keystore", DIR + "/server.p12", "-storepass", PASS, "-keypass", PASS);
        if (!new File(DIR, "trust.p12").exists()) {
            keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", DIR + "/server.p12", "-storepass", PASS,
                    "-file", DIR + "/server.pem");
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", DIR + "/server.pem", "-storetype", "PKCS12",
                    "-keystore", DIR + "/trust.p12", "-storepass", PASS);
        }
    }

    static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        int status = 404;
        String body = "not found";
        Matcher m = TOKEN.matcher(path);
        try {
            if (path.equals("/generate_204")) {
                status = 204;
                body = null;
            } else if (path.equals("/downloads/android.json")) {
                status = 200;
                body = read("update.json");
            } else if (m.matches()) {
                String entry = fields(read("subscriptions.json")).get(m.group(1));
                if (entry != null) {
                    Map<String, String> f = fields(entry);
                    String perHost = f.containsKey("hosts") ? fields(f.get("hosts")).get(host) : null;
                    status = Integer.parseInt(perHost != null ? perHost : f.getOrDefault("status", "200"));
                    body = f.containsKey("body") ? unquote(f.get("body"))
                            : status == 200 ? f.getOrDefault("servers", "[]") : "error " + status;
                }
            }
        } catch (RuntimeException | IOException e) {
            status = 500;
            body = "stub error: " + e;
        }
        System.out.println(ex.getRequestMethod() + " " + host + " " + path + " " + status);
        requests.add(host + path);
        byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain");
        ex.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    static String read(String name) throws IOException {
        return Files.readString(Paths.get(DATA + name));
    }

    // Minimal JSON reading: the members of an object, each value kept as its raw JSON text.
    static Map<String, String> fields(String json) {
        Map<String, String> map = new LinkedHashMap<>();
        int i = skipWs(json, json.indexOf('{') + 1);
        while (i < json.length() && json.charAt(i) == '"') {
            int keyEnd = end(json, i);
            int v = skipWs(json, json.indexOf(':', keyEnd) + 1), vEnd = end(json, v);
            map.put(unquote(json.substring(i, keyEnd)), json.substring(v, vEnd).trim());
            i = skipWs(json, vEnd);
            if (i < json.length() && json.charAt(i) == ',') i = skipWs(json, i + 1);
        }
        return map;
    }

    static int skipWs(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    // Index just past the JSON value that starts at i.
    static int end(String s, int i) {
        int depth = 0;
        boolean str = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (str) {
                if (c == '\\') i++;
                else if (c == '"') { str = false; if (depth == 0) return i + 1; }
            } else if (c == '"') str = true;
            else if (c == '{' || c == '[') depth++;
            else if (c == '}' || c == ']') { if (depth == 0) return i; if (--depth == 0) return i + 1; }
            else if (depth == 0 && (c == ',' || Character.isWhitespace(c))) return i;
        }
        return i;
    }

    static String unquote(String raw) {
        if (!raw.startsWith("\"")) return raw;
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < raw.length() - 1; i++) {
            char c = raw.charAt(i);
            if (c == '\\' && (c = raw.charAt(++i)) == 'n') c = '\n'; // \" \\ \/ \n only
            sb.append(c);
        }
        return sb.toString();
    }
}
