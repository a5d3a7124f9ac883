/*
 * Drives subscription loading, update checks and server pings through page calls against a local
 * stub server. Network loss is simulated by pointing the default ProxySelector at a closed
 * loopback port; the original selector is put back after each test. Results are checked in
 * sub_cache.json and sub_meta.json. The meta file keeps the SHA-256 hex of the link's token and
 * the save time.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.FileUtils;

/** servers, checkUpdate/installUpdate and ping through the page call, against StubServer. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Base subscription URL on the first allowed host; tests append the token to it.
     */
    static final String SUB = "https://alpha.example/sub/";
    /**
     * Captured when the test instance is built, so cutNetwork can be undone in the After step and
     * in the middle of a test.
     */
    final ProxySelector proxies = ProxySelector.getDefault();
    Start s;

    @Before
    public void launch() throws Exception {
        s = new Start();
        s.boot();
    }

    @After
    public void network() {
        ProxySelector.setDefault(proxies);
    }

    /** No connection: every request goes through a proxy on a closed port. */
    void cutNetwork() {
        // Port 9 on loopback has no listener here, so every connection is refused at once.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 9)));
    }

    JSONObject servers(String link, boolean force) throws Exception {
        return s.call("servers", new JSONObject().put("subUrl", link).put("force", force).toString());
    }

    File file(String name) {
        return new File(s.app.getFilesDir(), name);
    }

    /**
     * Lowercase hex of the UTF-8 SHA-256, two digits per byte and 64 characters in all, matching
     * the tok value the app stores.
     */
    static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void validLinkLoadsTheSummarizedListAndSavesIt() throws Exception {
        JSONObject r = servers(SUB + "demo-token-1", false);
        assertTrue(r.getBoolean("ok"));
        // A fresh load carries neither the cached flag nor an error.
        assertFalse(r.has("cached") || r.has("error"));
        JSONArray list = r.getJSONArray("servers");
        assertEquals(4, list.length());
        JSONObject first = list.getJSONObject(0);
        // Each summarized entry has its list index as a string id, plus name, protocol, transport,
        // host and port, compared here as one pipe-joined string.
        assertEquals("0|Демо VLESS · доступен|vless|tcp|127.0.0.1|443", first.getString("id") + "|" + first.getString("name")
                + "|" + first.getString("proto") + "|" + first.getString("net") + "|" + first.getString("host") + "|" + first.getInt("port"));
        assertEquals(4, new JSONArray(FileUtils.readText(file("sub_cache.json"))).length());
        // The meta file stores the token's hash, not the token itself.
        assertEquals(sha256("demo-token-1"), new JSONObject(FileUtils.readText(file("sub_meta.json"))).getString("tok"));
    }

    @Test
    public void firstHostFailingFallsOverToTheOthers() throws Exception {
        // force skips the reuse window. The first host answers with an error for this token, and
        // the list still loads from the remaining hosts.
        JSONObject r = servers(SUB + "demo-fallover-500", true);
        assertTrue(r.getBoolean("ok"));
        assertFalse(r.has("error"));
        assertEquals(4, r.getJSONArray("servers").length());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theLinkIsTriedFirstThenTheTokenOnEveryOtherAllowedHost() throws Exception {
        // The stub class is loaded by name; its public static requests list records host and path
        // of each request it gets.
        java.util.List<String> requests = (java.util.List<String>) Class.forName("StubServer").getField("requests").get(null);
        requests.clear();
        servers("https://cdn.beta.example/demo-status-500", false);
        // The given link is requested first as is. Then only the token is sent to each other
        // allowed host, in a fixed order.
        assertEquals("[cdn.beta.example/demo-status-500, alpha.example/sub/demo-status-500, sub.gamma.example/demo-status-500]", requests.toString());
    }

    @Test
    public void listIsReusedWithinAMinuteUnlessForced() throws Exception {
        servers(SUB + "demo-token-1", false);
        // Remembered to prove that the forced reload below writes a newer time.
        long saved = new JSONObject(FileUtils.readText(file("sub_meta.json"))).getLong("time");
        cutNetwork();
        // The same token on another host within a minute is answered from the saved list while the
        // network is cut, and without the cached flag.
        JSONObject reused = servers("https://cdn.beta.example/demo-token-1", false);
        assertEquals(4, reused.getJSONArray("servers").length());
        assertFalse(reused.has("cached") || reused.has("error"));
        // Network restored so the forced call can reach the stub.
        ProxySelector.setDefault(proxies);
        assertTrue(servers(SUB + "demo-token-1", true).getBoolean("ok"));
        assertTrue(new JSONObject(FileUtils.readText(file("sub_meta.json"))).getLong("time") > saved);
    }

    @Test
    public void whenEveryHostFailsTheSavedListComesBackCached() throws Exception {
        servers(SUB + "demo-token-1", false);
        // The list was saved for demo-status-500 over a minute ago; every host now answers 500 for it.
        FileUtils.writeText(file("sub_meta.json"), new JSONObject().put("tok", sha256("demo-status-500"))
                .put("time", System.currentTimeMillis() - 61000).toString());
        // The meta now holds this token's hash and a time over a minute old. Every host fails, so
        // the saved list comes back flagged as cached, together with the last host error.
        JSONObject r = servers(SUB + "demo-status-500", false);
        assertTrue(r.getBoolean("ok"));
        assertTrue(r.getBoolean("cached"));
        assertEquals("Сервер подписки ответил ошибкой (код 500)", r.getString("error"));
        assertEquals(4, r.getJSONArray("servers").length());
    }

    @Test
    public void eachFailureHasItsMessage() throws Exception {
        // Each failure kind maps to its own message, and a body that is not JSON gets the
        // invalid-data message.
        String[][] cases = {
                {"demo-status-403", "Подписка не найдена (код 403)"},
                {"demo-not-json", "Сервер подписки прислал неверные данные"}};
        for (String[] c : cases) {
            JSONObject r = servers(SUB + c[0], false);
            assertFalse(c[0], r.getBoolean("ok"));
            assertEquals(c[0], c[1], r.getString("error"));
        }
        // A host outside the allowed set is refused with the invalid-link message.
        assertEquals("Неверная ссылка подписки", servers("https://evil.example/demo-token-1", false).getString("error"));
        cutNetwork();
        assertEquals("Нет связи с сервером подписки", servers(SUB + "demo-token-1", false).getString("error"));
    }

    @Test
    public void blankLinkShowsTheSavedListCached() throws Exception {
        servers(SUB + "demo-token-1", false);
        // A blank link falls back to the saved list, marked as cached.
        JSONObject r = servers("  ", false);
        assertTrue(r.getBoolean("cached"));
        assertEquals(4, r.getJSONArray("servers").length());
    }

    @Test
    public void checkUpdateReportsAndInstallUpdateOpensTheLink() throws Exception {
        String url = "https://updates.example/downloads/flex-vpn-1.3.0-universal.apk";
        // The stub reports version 1.3.0 with its download URL, and installUpdate then opens
        // exactly that URL as an intent.
        JSONObject update = s.call("checkUpdate", "{}");
        assertTrue(update.getBoolean("available"));
        assertEquals("1.3.0", update.getString("version"));
        assertEquals(url, update.getString("url"));
        assertTrue(s.call("installUpdate", "{}").getBoolean("ok"));
        assertEquals(1, s.opened.size());
        assertEquals(url, String.valueOf(s.opened.get(0).getData()));
    }

    @Test
    public void installUpdateWithoutAnUpdateSaysSo() throws Exception {
        cutNetwork();
        // With no connection the check finds nothing, and installUpdate refuses instead of opening
        // a link.
        assertFalse(s.call("checkUpdate", "{}").getBoolean("available"));
        assertEquals("Обновлений нет", s.call("installUpdate", "{}").getString("error"));
        assertTrue(s.opened.isEmpty());
    }

    @Test
    public void pingGivesOneEventPerTarget() throws Exception {
        JSONArray list = servers(SUB + "demo-token-1", false).getJSONArray("servers");
        JSONArray targets = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.getJSONObject(i);
            // Each target carries only id, host, port and proto from the loaded list.
            targets.put(new JSONObject().put("id", t.get("id")).put("host", t.get("host")).put("port", t.get("port")).put("proto", t.get("proto")));
        }
        targets.getJSONObject(2).put("port", 8443); // reachable, but no longer the saved list's port
        // Results arrive as events, not in the reply; each ping event payload holds an id and ms.
        s.call("ping", new JSONObject().put("targets", targets).toString());
        JSONObject ms = new JSONObject();
        for (JSONObject e : s.events) {
            if (e.getString("name").equals("ping")) {
                JSONObject p = e.getJSONObject("payload");
                // A node reported twice fails here, so the reply must give one event per node even
                // when several workers probe it.
                assertFalse("twice: " + p, ms.has(p.getString("id")));
                ms.put(p.getString("id"), p.getLong("ms"));
            }
        }
        assertEquals(4, ms.length());
        // Node 0 gets a non-negative delay, nodes 1 and 2 get -1, and node 3 only has to be
        // reported once.
        assertTrue(ms.toString(), ms.getLong("0") >= 0);
        assertEquals(-1, ms.getLong("1"));
        assertEquals(-1, ms.getLong("2"));
    }
}
