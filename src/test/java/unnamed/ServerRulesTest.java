/*
 * Checks under Robolectric the subscription link pattern, how SubscriptionUtils.summarizeServers
 * turns raw profiles into page summaries, and how UpdateChecker.isValidDownloadUrl and
 * versionPattern accept or refuse download links and version texts. Each test builds its input
 * inline and checks only the outcome, so these cases define the accepted forms.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the subscription and update jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {
    @Test
    public void subscriptionLinkPattern() {
        // Accepted: a token under "/sub/", or a token directly under a host that starts with
        // "sub.", with or without a trailing slash. Refused: a bare token under other hosts, http,
        // and any query string.
        SafePattern p = SubscriptionUtils.SUBSCRIPTION_URL_PATTERN;
        assertTrue(p.matches("https://alpha.example/sub/demo-token-1"));
        assertTrue(p.matches("https://sub.beta.example/abc_DEF-12/"));
        assertFalse(p.matches("https://alpha.example/demo-token-1"));
        assertFalse(p.matches("http://cdn.beta.example/demo-token-1"));
        assertFalse(p.matches("https://cdn.beta.example/short"));
        assertFalse(p.matches("https://cdn.beta.example/demo-token-1?x=1"));
    }

    @Test
    public void summaryTakesTheFirstProxyOutboundAndKeepsIndexIds() throws Exception {
        // Three entries: a profile whose direct freedom outbound comes before a trojan proxy, a
        // plain string, and a profile without remarks whose vless proxy gives its address under
        // vnext.
        JSONArray servers = new JSONArray()
                .put(new JSONObject().put("remarks", "A").put("outbounds", new JSONArray()
                        .put(new JSONObject().put("tag", "direct").put("protocol", "freedom"))
                        .put(new JSONObject().put("tag", "proxy-1").put("protocol", "trojan")
                                .put("settings", new JSONObject().put("servers", new JSONArray().put(new JSONObject().put("address", "h1").put("port", 8443))))
                                .put("streamSettings", new JSONObject().put("network", "ws")))))
                .put("not an object")
                .put(new JSONObject().put("outbounds", new JSONArray().put(new JSONObject().put("tag", "proxy").put("protocol", "vless")
                        .put("settings", new JSONObject().put("vnext", new JSONArray().put(new JSONObject().put("address", "h2").put("port", 443)))))));
        // The string entry is skipped, but ids stay source indices, so two summaries come back
        // with ids 0 and 2.
        JSONArray summary = SubscriptionUtils.summarizeServers(servers);
        assertEquals(2, summary.length());
        JSONObject first = summary.getJSONObject(0);
        // The trojan address and port come from settings.servers, and net comes from
        // streamSettings.network.
        assertEquals("0|A|trojan|ws|h1|8443", first.getString("id") + "|" + first.getString("name") + "|" + first.getString("proto")
                + "|" + first.getString("net") + "|" + first.getString("host") + "|" + first.getInt("port"));
        JSONObject second = summary.getJSONObject(1);
        // Without remarks the name is built from index 2 plus one. Without streamSettings net is
        // empty, and the vless host and port come from settings.vnext.
        assertEquals("2|Сервер 3|vless||h2|443", second.getString("id") + "|" + second.getString("name") + "|" + second.getString("proto")
                + "|" + second.getString("net") + "|" + second.getString("host") + "|" + second.getInt("port"));
    }

    @Test
    public void updateLinkAndVersionRules() {
        // Only the expected host is accepted, on the default or an explicit 443 port, with no
        // query and one of the listed ABI names. 8443, another host, "?x" and "mips" are each
        // refused.
        assertTrue(UpdateChecker.isValidDownloadUrl("https://updates.example/downloads/flex-vpn-1.3.0-universal.apk"));
        assertTrue(UpdateChecker.isValidDownloadUrl("https://updates.example:443/downloads/flex-vpn-1.3.0-arm64-v8a.apk"));
        assertFalse(UpdateChecker.isValidDownloadUrl("https://updates.example:8443/downloads/flex-vpn-1.3.0-universal.apk"));
        assertFalse(UpdateChecker.isValidDownloadUrl("https://other.example/downloads/flex-vpn-1.3.0-universal.apk"));
        assertFalse(UpdateChecker.isValidDownloadUrl("https://updates.example/downloads/flex-vpn-1.3.0-universal.apk?x"));
        assertFalse(UpdateChecker.isValidDownloadUrl("https://updates.example/downloads/flex-vpn-1.3.0-mips.apk"));
        // A version needs three numeric parts, and a part may have several digits, as in 1.10.0.
        // "1.2" fails.
        assertTrue(UpdateChecker.versionPattern.matches("1.10.0"));
        assertFalse(UpdateChecker.versionPattern.matches("1.2"));
    }
}
