// Stands in for the Xray core's gomobile binding (libv2ray, AndroidLibXrayLite): one core instance.
// This stand-in runs no Xray engine. startLoop parses the config, refuses one that is not JSON with
// inbounds and outbounds, calls the handler's startup() and prints one line with the config; stopLoop
// closes what it opened and calls the handler's shutdown(). Of the inbounds it serves only "http"
// ones (the ping config): a CONNECT from one of the inbound's accounts goes to the outbound that the
// routing rules name for that user (else the first outbound, as Xray does). If that outbound's
// server (settings.vnext[0] or settings.servers[0]) accepts a TCP connection, the stand-in connects
// to the CONNECT target directly and relays both ways; it speaks no proxy protocol. Otherwise it
// answers 502 (407 for bad credentials).
package libv2ray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private volatile boolean running;
    private volatile ProcessFinder processFinder;
    private JSONObject parsed;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public boolean getIsRunning() {
        return running;
    }

    public void startLoop(String configJson, int tunFd) {
        synchronized (this) {
            if (running) {
                return;
            }
            JSONObject json;
            try {
                json = new JSONObject(configJson);
            } catch (Exception e) {
                // The gomobile binding declares startLoop and stopLoop with throws Exception to
                // carry the Go error. This stub declares no checked exception. It fails with an
                // unchecked IllegalArgumentException for a bad config, or an IllegalStateException
                // when an inbound cannot bind.
                throw new IllegalArgumentException("config: not JSON: " + e.getMessage());
            }
            if (json.optJSONArray("inbounds") == null || json.optJSONArray("outbounds") == null) {
                throw new IllegalArgumentException("config: no inbounds or outbounds");
            }
            try {
                JSONArray inbounds = json.getJSONArray("inbounds");
                for (int i = 0; i < inbounds.length(); i++) {
                    JSONObject in = inbounds.optJSONObject(i);
                    if (in != null && "http".equals(in.optString("protocol"))) {
                        ServerSocket server = new ServerSocket();
                        listeners.add(server);
                        server.bind(new InetSocketAddress(InetAddress.getByName(in.optString("listen", "127.0.0.1")), in.optInt("port")));
                        serve(server, in);
                    }
                }
            } catch (Exception e) {
                closeAll();
                throw new IllegalStateException("core: inbound failed: " + e);
            }
            this.parsed = json;
            this.running = true;
            System.out.println("CORE: startLoop fd=" + tunFd + " config=" + json);
        }
        if (handler != null) {
            handler.startup();
        }
    }

    public void stopLoop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            this.running = false;
            this.parsed = null;
            closeAll();
        }
        if (handler != null) {
            handler.shutdown();
        }
    }

    /**
     * The finder is stored, but this stub never calls findProcessByConnection, so no connection is
     * ever looked up by its owner, unlike the core, which can consult a registered finder.
     */
    public void registerProcessFinder(ProcessFinder finder) {
        this.processFinder = finder;
    }

    private void closeAll() {
        for (ServerSocket s : listeners) {
            close(s);
        }
        listeners.clear();
        for (Socket s : open) {
            close(s);
        }
        open.clear();
    }

    private void serve(ServerSocket server, JSONObject inbound) {
        daemon("core-http-accept", () -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    open.add(client);
                    daemon("core-http", () -> handle(client, inbound));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    // One proxied connection of an http inbound.
    private void handle(Socket client, JSONObject inbound) {
        Socket target = null;
        try {
            client.setSoTimeout(10000);
            String head = readHead(client.getInputStream());
            String[] request = head.split("\r\n")[0].split(" ");
            String user = user(head, inbound.optJSONObject("settings"));
            if (user == null) {
                reply(client, "407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"");
                return;
            }
            // Only CONNECT is relayed here. A plain HTTP request with an absolute URI, which
            // Xray's http inbound forwards, gets 400 from this stub.
            int colon = request.length == 3 ? request[1].lastIndexOf(':') : -1;
            if (colon <= 0 || !request[0].equals("CONNECT")) {
                reply(client, "400 Bad Request");
                return;
            }
            JSONObject outbound = route(user, inbound.optString("tag"));
            if (outbound == null || !reachable(outbound)) {
                reply(client, "502 Bad Gateway");
                return;
            }
            target = new Socket();
            open.add(target);
            try {
                target.connect(new InetSocketAddress(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1))), 5000);
            } catch (IOException | RuntimeException e) {
                reply(client, "502 Bad Gateway");
                return;
            }
            client.setSoTimeout(0);
            reply(client, "200 Connection established");
            Socket to = target;
            daemon("core-relay", () -> relay(client, to));
            relay(to, client);
        } catch (IOException | RuntimeException e) {
        } finally {
            close(client);
            close(target);
        }
    }

    // The account user whose Proxy-Authorization matches; "" when the inbound has no accounts.
    private static String user(String head, JSONObject settings) {
        JSONArray accounts = settings != null ? settings.optJSONArray("accounts") : null;
        if (accounts == null || accounts.length() == 0) {
            return "";
        }
        for (String line : head.split("\r\n")) {
            int c = line.indexOf(':');
            if (c > 0 && line.substring(0, c).trim().equalsIgnoreCase("Proxy-Authorization")) {
                String[] auth = line.substring(c + 1).trim().split(" ", 2);
                if (auth.length == 2 && auth[0].equalsIgnoreCase("Basic")) {
                    String pair;
                    try {
                        pair = new String(Base64.getDecoder().decode(auth[1].trim()), StandardCharsets.UTF_8);
                    } catch (IllegalArgumentException e) {
                        return null;
                    }
                    for (int i = 0; i < accounts.length(); i++) {
                        JSONObject a = accounts.optJSONObject(i);
                        if (a != null && pair.equals(a.optString("user") + ":" + a.optString("pass"))) {
                            return a.optString("user");
                        }
                    }
                }
            }
        }
        return null;
    }

    // The outbound of the first rule that names this user (or only this inbound); else the first.
    private JSONObject route(String user, String inboundTag) {
        JSONObject json = parsed;
        if (json == null) {
            return null;
        }
        JSONArray outbounds = json.optJSONArray("outbounds");
        JSONObject routing = json.optJSONObject("routing");
        JSONArray rules = routing != null ? routing.optJSONArray("rules") : null;
        String tag = null;
        for (int i = 0; rules != null && i < rules.length() && tag == null; i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (rule == null || !rule.has("outboundTag")) {
                continue;
            }
            boolean match = true;
            // Only user and inboundTag conditions are checked here. A rule with any other field,
            // such as domain, ip or port, never matches, whereas Xray evaluates those conditions.
            // So routing can pick another outbound than Xray would for the same rules.
            for (java.util.Iterator<String> keys = rule.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.equals("user")) {
                    match &= contains(rule.optJSONArray(key), user);
                } else if (key.equals("inboundTag")) {
                    match &= contains(rule.optJSONArray(key), inboundTag);
                } else if (!key.equals("type") && !key.equals("outboundTag")) {
                    match = false;
                }
            }
            if (match) {
                tag = rule.optString("outboundTag");
            }
        }
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject o = outbounds.optJSONObject(i);
            if (o != null && (tag == null || tag.equals(o.optString("tag")))) {
                return o;
            }
        }
        return null;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    // freedom goes out directly; a proxy outbound only when its server accepts a TCP connection.
    private static boolean reachable(JSONObject outbound) {
        if ("freedom".equals(outbound.optString("protocol"))) {
            return true;
        }
        JSONObject settings = outbound.optJSONObject("settings");
        JSONArray list = settings == null ? null
                : settings.optJSONArray(settings.has("vnext") ? "vnext" : "servers");
        JSONObject server = list != null ? list.optJSONObject(0) : null;
        if (server == null || server.optString("address").isEmpty() || server.optInt("port") <= 0) {
            return false;
        }
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress(server.optString("address"), server.optInt("port")), 3000);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 8192 && !(sb.length() >= 4 && sb.substring(sb.length() - 4).equals("\r\n\r\n"))) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            sb.append((char) b);
        }
        return sb.toString();
    }

    private static void reply(Socket client, String status) throws IOException {
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\n" + (status.startsWith("200") ? "" : "Content-Length: 0\r\nConnection: close\r\n") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private void relay(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            close(from);
            close(to);
        }
    }

    private void close(java.io.Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
        }
        if (c instanceof Socket) {
            open.remove(c);
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
