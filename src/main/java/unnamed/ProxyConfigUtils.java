/*
 * Measures real latency for a batch of proxy profiles by merging their outbounds into one combined
 * v2ray config, starting that config in-process, and timing HTTPS requests through it.
 * pingProfiles copies each profile's outbounds under a per-profile tag prefix via collectOutbounds
 * and renameWithDependencies. It then adds one HTTP inbound on a free loopback port, with one
 * account per copied outbound tag and a routing rule that sends that user to the outbound of the
 * same tag. If the core starts, runConcurrentPings queues the tags for PingWorker threads; if it
 * does not, the batch is split in half and retried recursively. Results are broadcast as "ping"
 * events keyed by profile tag, with -1 meaning failure.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;

import go.Seq;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import libv2ray.CoreController;
import libv2ray.Libv2ray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProxyConfigUtils {
    /**
     * Outbounds with any protocol outside this set are never pinged, though they can still be
     * copied when a supported outbound chains through them.
     */
    public static final Set<String> SUPPORTED_PROTOCOLS =
            SetUtils.setOf(new String[]{"vless", "vmess", "trojan", "shadowsocks", "socks", "http", "hysteria"});
    public static final Object LOCK = new Object();
    public static final AtomicInteger pingGeneration = new AtomicInteger();

    // Copies up to 8 supported outbounds (with the outbounds they chain through) under new tags built from the prefix.
    public static ArrayList collectOutbounds(JSONArray source, String tagPrefix, JSONArray sharedOutbounds) throws JSONException {
        // A null source gives an empty range, so no outbounds are collected and an empty tag list
        // is returned.
        IntRange indices = FileUtils.range(0, source != null ? source.length() : 0);
        ArrayList allOutbounds = new ArrayList();
        Iterator it = indices.iterator();
        while (true) {
            IntRangeIterator rangeIterator = (IntRangeIterator) it;
            if (!rangeIterator.hasMore) {
                break;
            }
            int index = rangeIterator.nextInt();
            // Entries that are not JSON objects are skipped.
            JSONObject outbound = source != null ? source.optJSONObject(index) : null;
            if (outbound != null) {
                allOutbounds.add(outbound);
            }
        }
        HashMap newTags = new HashMap();
        ArrayList copies = new ArrayList();
        ArrayList<JSONObject> eligible = new ArrayList();
        Object[] array = allOutbounds.toArray(new JSONObject[0]);
        int length = array.length;
        int i = 0;
        while (i < length) {
            Object obj = array[i];
            i++;
            JSONObject outbound = (JSONObject) obj;
            String protocol = outbound.optString("protocol");
            // The tag check ignores case, so tags such as "QUIC-1" or "myquic" are excluded as
            // well.
            if (SUPPORTED_PROTOCOLS.contains(protocol)
                    && StringsKt.indexOf(outbound.optString("tag"), "quic", 0, true) < 0) {
                eligible.add(outbound);
            }
        }
        // Only the first 8 eligible outbounds, in source order, are pinged; with 11 eligible
        // outbounds, the last 3 are dropped.
        Iterable firstOutbounds = new ArrayList(eligible.subList(0, Math.min(8, eligible.size())));
        ArrayList firstTags = new ArrayList(IterableUtils.collectionSize(firstOutbounds));
        Iterator it2 = firstOutbounds.iterator();
        while (it2.hasNext()) {
            // newTags and copies are shared across these calls, so a dependency used by two
            // outbounds is copied only once. Only the top-level new tag is returned.
            firstTags.add(renameWithDependencies(newTags, tagPrefix, copies, allOutbounds, (JSONObject) it2.next(), 0));
        }
        // Copies are added to the shared array only after every rename has succeeded. A chain that
        // is too deep or a missing dependency tag throws before this point, so that profile adds
        // nothing to sharedOutbounds.
        Object[] array2 = copies.toArray(new JSONObject[0]);
        int length2 = array2.length;
        int i2 = 0;
        while (i2 < length2) {
            Object copy = array2[i2];
            i2++;
            sharedOutbounds.put((JSONObject) copy);
        }
        return firstTags;
    }

    /**
     * Gives the outbound the tag prefix plus the number of tags mapped so far, stores a deep copy
     * under that tag, and recursively renames the outbounds it names in proxySettings.tag and
     * streamSettings.sockopt.dialerProxy. For example, with prefix "s0-" and an empty map, an
     * outbound whose dialerProxy is "relay" becomes "s0-0", and its copy points at "s0-1", the
     * renamed copy of "relay". Lookups by original tag are memoized, so repeated tags map to one
     * copy.
     */
    public static final String renameWithDependencies(HashMap newTags, String tagPrefix, ArrayList copies, ArrayList allOutbounds, JSONObject outbound, int depth) throws JSONException {
        String originalTag = outbound.optString("tag");
        String existingTag = (String) newTags.get(originalTag);
        if (existingTag != null) {
            return existingTag;
        }
        // Proxy chains deeper than 4 levels are rejected.
        if (depth >= 4) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(tagPrefix);
        // The map only grows, so its size is a unique counter within one prefix.
        sb.append(newTags.size());
        String newTag = sb.toString();
        // The mapping is recorded before recursing. A cycle such as A → B → A therefore resolves
        // to A's new tag at the memo check instead of recursing again.
        newTags.put(originalTag, newTag);
        // The copy is made by a string round trip, so the source outbound is never modified.
        JSONObject copy = new JSONObject(outbound.toString()).put("tag", newTag);
        JSONObject proxySettings = copy.optJSONObject("proxySettings");
        if (proxySettings != null) {
            String chainTag = proxySettings.optString("tag");
            // An empty tag is treated as absent and left unchanged.
            if (!(chainTag.length() > 0)) {
                chainTag = null;
            }
            if (chainTag != null) {
                proxySettings.put("tag", renameDependencyByTag(allOutbounds, depth, newTags, tagPrefix, copies, chainTag));
            }
        }
        JSONObject streamSettings = copy.optJSONObject("streamSettings");
        if (streamSettings != null) {
            JSONObject sockopt = streamSettings.optJSONObject("sockopt");
            if (sockopt != null) {
                String dialerProxy = sockopt.optString("dialerProxy");
                if (!(dialerProxy.length() > 0)) {
                    dialerProxy = null;
                }
                if (dialerProxy != null) {
                    sockopt.put("dialerProxy", renameDependencyByTag(allOutbounds, depth, newTags, tagPrefix, copies, dialerProxy));
                }
            }
        }
        // Dependencies are added during the recursion above, so they appear in copies before the
        // outbounds that use them.
        copies.add(copy);
        return newTag;
    }

    /**
     * Searches all collected outbounds, not just the eligible ones, for the first one whose tag
     * matches. It renames that outbound one level deeper. Top-level outbounds start at depth 0, so
     * a chain can hold at most four outbounds in total.
     */
    public static final String renameDependencyByTag(ArrayList allOutbounds, int depth, HashMap newTags, String tagPrefix, ArrayList copies, String tag) throws JSONException {
        Object match;
        Object[] array = allOutbounds.toArray(new JSONObject[0]);
        int length = array.length;
        int i2 = 0;
        while (true) {
            if (i2 < length) {
                match = array[i2];
                i2++;
                if (VpnUtils.nullSafeEquals(((JSONObject) match).optString("tag"), tag)) {
                    break;
                }
            } else {
                match = null;
                break;
            }
        }
        if (match != null) {
            return renameWithDependencies(newTags, tagPrefix, copies, allOutbounds, (JSONObject) match, depth + 1);
        }
        // An unknown dependency tag fails the whole collectOutbounds call for that profile.
        throw new NoSuchElementException("Collection contains no element matching the predicate.");
    }

    public static void pingProfiles(Context context, List profiles, int generation) throws IOException, IllegalAccessException, InterruptedException, InvocationTargetException, JSONException {
        int localPort;
        // Binds port 0 only to learn a free port number. The socket is closed again so the core's
        // HTTP inbound can listen on that port.
        ServerSocket serverSocket = new ServerSocket(0);
        Throwable th = null;
        try {
            try {
                localPort = serverSocket.getLocalPort();
            } catch (Throwable error) {
                th = error;
                throw error;
            }
        } finally {
            VpnUtils.closeWithSuppressed(serverSocket, th);
        }
        // 18 random bytes give a 36-character hex password, shared by every account in this run.
        byte[] secret = new byte[18];
        new SecureRandom().nextBytes(secret);
        StringBuilder sb = new StringBuilder();
        for (byte b : secret) {
            sb.append(String.format("%02x", Byte.valueOf(b)));
        }
        String password = sb.toString();
        ArrayList profileTags = new ArrayList();
        // The blackhole outbound comes first, so v2ray uses it as the default: traffic that
        // matches no user rule is dropped.
        JSONArray outbounds = new JSONArray().put(new JSONObject().put("protocol", "blackhole").put("tag", "none"));
        JSONArray accounts = new JSONArray();
        JSONArray rules = new JSONArray();
        Iterator it = profiles.iterator();
        int profileIndex = 0;
        while (it.hasNext()) {
            Object next = it.next();
            int nextIndex = profileIndex + 1;
            if (profileIndex < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            JsonPayload jsonPayload = (JsonPayload) next;
            Object collected;
            try {
                // The prefix makes tags unique per profile: profile 2 gets "s2-0", "s2-1" and so
                // on. Each recursive call restarts the index, but it also builds its own separate
                // config.
                collected = collectOutbounds(jsonPayload.outbounds, "s" + profileIndex + "-", outbounds);
            } catch (Throwable error) {
                // On any failure the profile keeps an empty tag list. runConcurrentPings then
                // reports that profile as -1.
                collected = new Failure(error);
            }
            if (collected instanceof Failure) {
                collected = EmptyList.INSTANCE;
            }
            List tags = (List) collected;
            Iterator it2 = tags.iterator();
            while (it2.hasNext()) {
                String tag = (String) it2.next();
                // The account user name is the outbound tag, and the matching rule routes that
                // user to that outbound. Authenticating as a tag therefore selects which outbound
                // is measured.
                accounts.put(new JSONObject().put("user", tag).put("pass", password));
                rules.put(new JSONObject().put("type", "field").put("user", new JSONArray().put(tag)).put("outboundTag", tag));
            }
            profileTags.add(new NodePair(jsonPayload.tag, tags));
            profileIndex = nextIndex;
        }
        String config = new JSONObject().put("log", new JSONObject().put("loglevel", "none").put("access", "none").put("error", "none")).put("inbounds", new JSONArray().put(new JSONObject().put("tag", "ping").put("protocol", "http").put("listen", "127.0.0.1").put("port", localPort).put("settings", new JSONObject().put("accounts", accounts)))).put("outbounds", outbounds).put("routing", new JSONObject().put("rules", rules)).toString();
        // The application context and the "core" directory under the files dir must be set up
        // before a controller is created.
        Seq.setContext(context.getApplicationContext());
        File file = new File(context.getFilesDir(), "core");
        file.mkdirs();
        Libv2ray.initCoreEnv(file.getAbsolutePath(), "");
        CoreController newCoreController = Libv2ray.newCoreController(new NoopCoreCallbackHandler());
        try {
            try {
                // Exceptions from startLoop are ignored; getIsRunning alone decides success.
                newCoreController.startLoop(config, 0);
            } catch (Throwable unused) {
            }
            if (!newCoreController.getIsRunning()) {
                // The core rejected the combined config: report single profiles as failed, otherwise retry each half.
                if (profiles.size() < 2) {
                    Iterator it3 = profiles.iterator();
                    while (it3.hasNext()) {
                        String tag = ((JsonPayload) it3.next()).tag;
                        StatusBroadcaster.broadcast("ping", new JSONObject().put("id", tag).put("ms", -1L));
                    }
                } else {
                    // Each half gets its own port, password and core. For example, 5 profiles
                    // split into 2 and 3, and splitting continues until a single failing profile
                    // is reported as -1.
                    int size = profiles.size() / 2;
                    pingProfiles(context, profiles.subList(0, size), generation);
                    pingProfiles(context, profiles.subList(size, profiles.size()), generation);
                }
            } else {
                // Blocks until the workers finish or 90 seconds pass; the core is stopped in the
                // finally block either way.
                runConcurrentPings(profileTags, localPort, password, generation);
            }
        } finally {
            try {
                if (newCoreController.getIsRunning()) {
                    newCoreController.stopLoop();
                }
            } catch (Throwable unused2) {
            }
        }
    }

    // Best of two HTTPS round trips through the local HTTP proxy in milliseconds, or -1.
    public static long measureHttpDelay(int port, String user, String password) {
        long best = -1;
        try {
            Socket socket = new Socket();
            Throwable th = null;
            try {
                try {
                    // Each read may block for up to 6.5 s, and the connect may take up to 2 s.
                    socket.setSoTimeout(6500);
                    socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
                    // The overall deadline is checked only before each sample, so a sample already
                    // in progress can run past it.
                    long deadline = System.nanoTime() + 6500000000L;
                    // The first sample is timed from here, so it includes the CONNECT exchange and
                    // the TLS handshake.
                    long sampleStart = System.nanoTime();
                    StringBuilder sb = new StringBuilder();
                    sb.append(user);
                    sb.append(':');
                    sb.append(password);
                    Charset charset = StandardCharsets.UTF_8;
                    byte[] bytes = sb.toString().getBytes(charset);
                    // NO_WRAP keeps the header on one line.
                    String encodeToString = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    OutputStream outputStream = socket.getOutputStream();
                    // Opens a tunnel through the local proxy. The Basic credentials carry the
                    // outbound tag as the user name, which picks the route.
                    byte[] bytes2 = ("CONNECT www.gstatic.com:443 HTTP/1.1\r\nHost: www.gstatic.com:443\r\nProxy-Authorization: Basic " + encodeToString + "\r\n\r\n").getBytes(charset);
                    outputStream.write(bytes2);
                    InputStream inputStream = socket.getInputStream();
                    inputStream.getClass();
                    // Any status other than 200 skips measuring and returns -1.
                    if (readHttpResponseHead(inputStream).startsWith("HTTP/1.1 200")) {
                        SocketFactory socketFactory = SSLSocketFactory.getDefault();
                        socketFactory.getClass();
                        Socket createSocket = ((SSLSocketFactory) socketFactory).createSocket(socket, "www.gstatic.com", 443, true);
                        createSocket.getClass();
                        SSLSocket sSLSocket = (SSLSocket) createSocket;
                        SSLParameters sSLParameters = sSLSocket.getSSLParameters();
                        // Enables hostname verification on the tunneled TLS connection.
                        sSLParameters.setEndpointIdentificationAlgorithm("HTTPS");
                        sSLSocket.setSSLParameters(sSLParameters);
                        sSLSocket.startHandshake();
                        byte[] bytes3 = "GET /generate_204 HTTP/1.1\r\nHost: www.gstatic.com\r\nUser-Agent: Mozilla/5.0\r\nConnection: keep-alive\r\n\r\n".getBytes(charset);
                        int sample = 0;
                        while (true) {
                            if (sample >= 2) {
                                break;
                            }
                            if (sample == 1) {
                                // The second sample on the same kept-alive connection times only
                                // the GET round trip.
                                sampleStart = System.nanoTime();
                            }
                            if (System.nanoTime() > deadline) {
                                break;
                            }
                            sSLSocket.getOutputStream().write(bytes3);
                            sSLSocket.getOutputStream().flush();
                            InputStream inputStream2 = sSLSocket.getInputStream();
                            inputStream2.getClass();
                            String readHttpResponseHead = readHttpResponseHead(inputStream2);
                            // Both 204 and 200 count as success; any other status ends sampling.
                            if (!readHttpResponseHead.startsWith("HTTP/1.1 204")) {
                                if (!readHttpResponseHead.startsWith("HTTP/1.1 200")) {
                                    break;
                                }
                            }
                            // The result is clamped to at least 1 ms, so a success is never
                            // reported as 0. For example, 0.4 ms rounds down to 0 and is reported
                            // as 1.
                            long elapsed = Math.max(1L, (System.nanoTime() - sampleStart) / 1000000);
                            // Keeps the minimum: samples of 820 ms and 140 ms give 140.
                            best = best < 0 ? elapsed : Math.min(best, elapsed);
                            sample++;
                        }
                    }
                } catch (Throwable e2) {
                    th = e2;
                    throw e2;
                }
            } finally {
                VpnUtils.closeWithSuppressed(socket, th);
            }
        } catch (Exception unused) {
        }
        return best;
    }

    // Reads up to the end of the response head and reports HTTP/1.0 as HTTP/1.1.
    public static String readHttpResponseHead(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            // Stops after 8192 characters even if no blank line has been seen yet.
            if (sb.length() >= 8192) {
                break;
            }
            int read = inputStream.read();
            if (read < 0) {
                break;
            }
            // Each byte becomes one char, so non-ASCII bytes are not decoded as UTF-8.
            sb.append((char) read);
            // Stops at the blank line, leaving any body unread on the stream.
            if (StringsKt.endsWith(sb, "\r\n\r\n")) {
                break;
            }
        }
        String obj = sb.toString();
        // Only the first, case-sensitive occurrence is rewritten. This lets callers' "HTTP/1.1
        // ..." prefix checks also accept HTTP/1.0 replies.
        int versionIndex = StringsKt.indexOf(obj, "HTTP/1.0", 0, false);
        if (versionIndex < 0) {
            return obj;
        }
        int i = 8 + versionIndex;
        if (i >= versionIndex) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append(obj.substring(0, versionIndex));
            sb2.append("HTTP/1.1");
            sb2.append(obj.substring(i, obj.length()));
            return sb2.toString();
        }
        throw new IndexOutOfBoundsException("End index (" + i + ") is less than start index (" + versionIndex + ").");
    }

    public static void runConcurrentPings(ArrayList profileTags, int port, String password, int generation) throws InterruptedException, JSONException {
        ConcurrentHashMap pending = new ConcurrentHashMap();
        ConcurrentHashMap.KeySetView reported = ConcurrentHashMap.newKeySet();
        ConcurrentLinkedQueue queue = new ConcurrentLinkedQueue();
        Iterator it = profileTags.iterator();
        while (it.hasNext()) {
            NodePair entry = (NodePair) it.next();
            String profileTag = (String) entry.first;
            List tags = (List) entry.second;
            // The counter equals the number of queue entries added below for this profile: each
            // tag once, plus up to its first two tags again. For example, 5 tags give 7, and 1 tag
            // gives 2.
            pending.put(profileTag, new AtomicInteger(tags.size() + Math.min(2, tags.size())));
            // The reported set lets only the first report for a profile through. A profile with no
            // tags is reported as -1 immediately.
            if (tags.isEmpty() && reported.add(profileTag)) {
                StatusBroadcaster.broadcast("ping", new JSONObject().put("id", profileTag).put("ms", -1L));
            }
        }
        Object obj = null;
        Iterator it2 = profileTags.iterator();
        if (it2.hasNext()) {
            obj = ((List) ((NodePair) it2.next()).second).size();
            while (it2.hasNext()) {
                Object next = it2.next();
                Object size = ((List) ((NodePair) next).second).size();
                obj = ((Integer) obj).compareTo((Integer) size) < 0 ? size : obj;
            }
        }
        Integer num = (Integer) obj;
        // The largest tag count of any profile, or 0 when profileTags is empty.
        int intValue = num != null ? num.intValue() : 0;
        int round = 0;
        // Round-robin ordering: round r enqueues each profile's r-th tag, so all profiles advance
        // evenly. With A = [a0, a1, a2] and B = [b0], this gives a0, b0, a1, a2.
        while (round < intValue) {
            Object[] array = profileTags.toArray(new NodePair[0]);
            int length = array.length;
            int i4 = 0;
            while (i4 < length) {
                Object obj2 = array[i4];
                i4++;
                NodePair entry = (NodePair) obj2;
                String profileTag = (String) entry.first;
                List tags = (List) entry.second;
                tags.getClass();
                String outboundTag = (String) (round >= 0 && round < tags.size() ? tags.get(round) : null);
                if (outboundTag != null) {
                    queue.add(new NodePair(profileTag, outboundTag));
                }
            }
            round++;
        }
        // Then the first two tags of every profile are enqueued once more. Continuing the example,
        // the queue ends with a0, b0, a1, giving 5 entries for A and 2 for B.
        for (int outboundIndex = 0; outboundIndex < 2; outboundIndex++) {
            Object[] array2 = profileTags.toArray(new NodePair[0]);
            int length2 = array2.length;
            int i6 = 0;
            while (i6 < length2) {
                Object obj3 = array2[i6];
                i6++;
                NodePair entry = (NodePair) obj3;
                String profileTag = (String) entry.first;
                List tags = (List) entry.second;
                tags.getClass();
                String outboundTag = (String) (outboundIndex >= 0 && outboundIndex < tags.size() ? tags.get(outboundIndex) : null);
                if (outboundTag != null) {
                    queue.add(new NodePair(profileTag, outboundTag));
                }
            }
        }
        // Twelve daemon workers share the queue, the reported set and the pending counters. The
        // wait gives up after 90 s, and the caller then stops the core even if workers are still
        // running.
        CountDownLatch done = new CountDownLatch(12);
        for (int i7 = 0; i7 < 12; i7++) {
            Thread thread = new Thread(new PingWorker(generation, queue, reported, port, password, pending, done), "real-ping");
            thread.setDaemon(true);
            thread.start();
        }
        done.await(90L, TimeUnit.SECONDS);
    }
}
