/*
 * Checks under Robolectric which method names and JSON argument texts
 * BridgeValidator.validateRequest accepts, and how Logger.log masks a line before buffering it.
 * Every validation case goes through valid, which tests only for a non-null result. So these tests
 * fix which inputs pass, but not the form that a validated request takes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the page methods rest on: argument validation and log masking. */
@RunWith(RobolectricTestRunner.class)
public class BridgeRulesTest {
    /**
     * The third argument is the app's own package name, the same name the setSplitApps case
     * expects to be refused inside an app list.
     */
    private static boolean valid(String method, String args) {
        return BridgeValidator.validateRequest(method, args, "com.ellalix.vpn") != null;
    }

    @Test
    public void noArgumentMethodsTakeOnlyAnEmptyObject() {
        // Methods without arguments take exactly "{}". Extra keys, an array, trailing text after
        // the object and an unknown method name are each refused.
        assertTrue(valid("info", "{}"));
        assertFalse(valid("info", "{\"x\":1}"));
        assertFalse(valid("state", "[]"));
        assertFalse(valid("log", "{}x"));
        assertFalse(valid("nosuch", "{}"));
    }

    @Test
    public void serversAndConnectArguments() {
        // servers needs both subUrl and a boolean force, and an empty subUrl is fine. connect
        // takes an id as a digit string or a whole number: 9999 passes, while 10000, 1.5 and "1a"
        // do not.
        assertTrue(valid("servers", "{\"subUrl\":\"\",\"force\":true}"));
        assertFalse(valid("servers", "{}"));
        assertFalse(valid("servers", "{\"subUrl\":\"x\",\"force\":\"yes\"}"));
        assertTrue(valid("connect", "{\"id\":\"12\"}"));
        assertTrue(valid("connect", "{\"id\":9999}"));
        assertFalse(valid("connect", "{\"id\":10000}"));
        assertFalse(valid("connect", "{\"id\":\"1a\"}"));
        assertFalse(valid("connect", "{\"id\":1.5}"));
    }

    @Test
    public void pingTargetsNeedIdHostAndPort() {
        // Each ping target needs id, host and port, and may carry proto. A missing port or an
        // unknown key refuses the whole request.
        assertTrue(valid("ping", "{\"targets\":[{\"id\":\"0\",\"host\":\"h\",\"port\":443,\"proto\":\"vless\"}]}"));
        assertFalse(valid("ping", "{\"targets\":[{\"id\":\"0\",\"host\":\"h\"}]}"));
        assertFalse(valid("ping", "{\"targets\":[{\"id\":\"0\",\"host\":\"h\",\"port\":1,\"x\":1}]}"));
    }

    @Test
    public void settingsAndSplitArguments() {
        // Patch values must have the expected type, with null allowed, and unknown patch keys are
        // refused. Split mode "some" fails where "only" passes. changeSplitSite takes target
        // "direct" but not "proxy".
        assertTrue(valid("setSettings", "{\"patch\":{\"autostart\":true,\"lastServer\":null}}"));
        assertFalse(valid("setSettings", "{\"patch\":{\"autostart\":1}}"));
        assertFalse(valid("setSettings", "{\"patch\":{\"other\":true}}"));
        assertTrue(valid("setSplitApps", "{\"splitApps\":{\"mode\":\"only\",\"apps\":[\"org.example.app\"]}}"));
        assertFalse(valid("setSplitApps", "{\"splitApps\":{\"mode\":\"some\",\"apps\":[]}}"));
        assertFalse(valid("setSplitApps", "{\"splitApps\":{\"mode\":\"only\",\"apps\":[\"com.ellalix.vpn\"]}}"));
        assertTrue(valid("changeSplitSite", "{\"address\":\"a.com\",\"target\":\"direct\",\"remove\":true}"));
        assertFalse(valid("changeSplitSite", "{\"address\":\"a.com\",\"target\":\"proxy\"}"));
    }

    @Test
    public void openUrlTakesHttpsOrTgWithHostAndNoUserInfo() {
        assertTrue(valid("openUrl", "{\"url\":\"https://t.me/flex\"}"));
        assertTrue(valid("openUrl", "{\"url\":\"tg://resolve?domain=flex\"}"));
        assertFalse(valid("openUrl", "{\"url\":\"http://example.com\"}"));
        assertFalse(valid("openUrl", "{\"url\":\"https://user@example.com\"}"));
        assertFalse(valid("openUrl", "{\"url\":\"https:///nohost\"}"));
    }

    @Test
    public void logLinesAreMasked() {
        // The buffer is cleared so that peekLast returns the line this test logs.
        Logger.logBuffer.clear();
        Logger.log("fetch https://alpha.example/sub/secret-token id 123e4567-e89b-12d3-a456-426614174000 password=hunter2\nnext");
        String line = Logger.logBuffer.peekLast();
        assertNotNull(line);
        // A buffered line carries a prefix up to its first tab, which is cut off before comparing.
        String text = line.substring(line.indexOf('\t') + 1);
        assertEquals("fetch https://alpha.example/*** id <uuid> *** next", text);
    }
}
