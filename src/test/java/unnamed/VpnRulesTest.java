/*
 * Checks under Robolectric the rule order XrayConfigBuilder.buildConfig writes, how
 * SplitSites.updateSite normalises, refuses and removes addresses, the fallback of
 * VpnController.parseState, and the app lists FlexVpnService.establishTunnel hands to the tunnel
 * builder. The configs start from a demo profile read from the stub server's subscription file,
 * and the site policy comes from DomainMatcher.FACTORY. Tunnel results are read back from
 * ShadowTunBuilder.last, which only changes when establish() succeeds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.ApplicationInfo;

import com.ellalix.vpn.FlexVpnService;

import host.ShadowTunBuilder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/** The rules the VPN jobs rest on: the Xray config, split sites, the saved state and the tunnel's app lists. */
@RunWith(RobolectricTestRunner.class)
public class VpnRulesTest {
    /**
     * The application under Robolectric, which the site policy is loaded from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The path is relative to the working directory. The file is parsed on every call, so each
     * caller gets a fresh object it may change, as the remarks test does.
     */
    static JSONObject demoProfile(int index) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/data/subscriptions.json")), "UTF-8");
        return new JSONObject(data).getJSONObject("demo-token-1").getJSONArray("servers").getJSONObject(index);
    }

    /**
     * optString returns "" when a rule has no outboundTag, so comparing it with a tag never
     * throws.
     */
    private static String outboundOf(JSONObject rule) {
        return rule.optString("outboundTag");
    }

    @Test
    public void configPutsPolicyAndSplitRulesBeforeTheProfileRules() throws Exception {
        // The first list holds the sites sent through the VPN and the second the sites sent
        // direct; the rules below bear this order out.
        SplitSites sites = new SplitSites(Arrays.asList("chatgpt.com"), Arrays.asList("example.org"));
        DomainMatcher policy = DomainMatcher.FACTORY.loadSitePolicy(app);
        // The last argument is true here. The next test passes false and finds no process rule.
        JSONObject config = new JSONObject(XrayConfigBuilder.buildConfig(demoProfile(0), sites, policy, true));

        JSONArray inbounds = config.getJSONArray("inbounds");
        // Exactly one inbound, the tun, and its sniffing is route-only.
        assertEquals(1, inbounds.length());
        assertEquals("tun", inbounds.getJSONObject(0).getString("protocol"));
        assertTrue(inbounds.getJSONObject(0).getJSONObject("sniffing").getBoolean("routeOnly"));

        // Expected order: 0 policy domains bound to the tun inbound, 1 a rule whose outbound is
        // taken as the direct tag, 2 an IP range rule, 3 user direct sites, 4 user VPN sites to
        // "proxy", 5 the "-2" process rule, 6 private IPs. That makes 7 rules in all.
        JSONArray rules = config.getJSONObject("routing").getJSONArray("rules");
        assertEquals("IPOnDemand", config.getJSONObject("routing").getString("domainStrategy"));
        assertEquals("[\"domain:max.ru\",\"domain:oneme.ru\"]", rules.getJSONObject(0).getJSONArray("domain").toString());
        assertEquals("[\"tun\"]", rules.getJSONObject(0).getJSONArray("inboundTag").toString());
        // The direct tag is read from the config rather than written here, so rule 3 only has to
        // match rule 1.
        String direct = outboundOf(rules.getJSONObject(1));
        assertEquals("77.88.0.0/18", rules.getJSONObject(2).getJSONArray("ip").getString(0));
        assertEquals("[\"domain:example.org\"]", rules.getJSONObject(3).getJSONArray("domain").toString());
        assertEquals(direct, outboundOf(rules.getJSONObject(3)));
        assertEquals("[\"domain:chatgpt.com\"]", rules.getJSONObject(4).getJSONArray("domain").toString());
        assertEquals("proxy", outboundOf(rules.getJSONObject(4)));
        assertEquals("[\"-2\"]", rules.getJSONObject(5).getJSONArray("process").toString());
        assertEquals("[\"geoip:private\"]", rules.getJSONObject(6).getJSONArray("ip").toString());
        assertEquals(7, rules.length());
    }

    @Test
    public void configSkipsDirectIpsForExcludedRemarksAndNeedsOutbounds() throws Exception {
        DomainMatcher policy = DomainMatcher.FACTORY.loadSitePolicy(app);
        SplitSites none = new SplitSites(Collections.emptyList(), Collections.emptyList());
        // With these remarks no rule may carry the three-entry ip list, which is how this test
        // spots the direct-IP rule, and none may carry a process rule.
        JSONObject profile = demoProfile(0).put("remarks", "Обход блокировок");
        JSONArray rules = new JSONObject(XrayConfigBuilder.buildConfig(profile, none, policy, false))
                .getJSONObject("routing").getJSONArray("rules");
        for (int i = 0; i < rules.length(); i++) {
            assertFalse(rules.getJSONObject(i).has("ip") && rules.getJSONObject(i).getJSONArray("ip").length() == 3);
            assertFalse(rules.getJSONObject(i).has("process"));
        }
        try {
            // A profile with an empty outbounds array has no proxy to build with, so buildConfig
            // throws IllegalArgumentException.
            XrayConfigBuilder.buildConfig(new JSONObject().put("outbounds", new JSONArray()), none, policy, false);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void updateSiteNormalisesRefusesAndRemoves() throws Exception {
        DomainMatcher policy = DomainMatcher.FACTORY.loadSitePolicy(app);
        SplitSites empty = new SplitSites(Collections.emptyList(), Collections.emptyList());
        SplitSites added = empty.updateSite("https://www.ChatGPT.com:443/chat", "vpn", false, policy);
        assertEquals(Arrays.asList("chatgpt.com"), added.vpn);
        // Adding a site already in the list returns an equal object with no duplicate entry.
        assertEquals(added, added.updateSite("chatgpt.com", "vpn", false, policy));
        assertEquals(Collections.emptyList(), added.updateSite("chatgpt.com", "vpn", true, policy).vpn);
        assertEquals(Arrays.asList("ya.ru"), empty.updateSite("ya.ru", "direct", false, policy).direct);
        try {
            // The policy refuses this site for the VPN target but accepts it for direct; only the
            // message prefix is checked.
            empty.updateSite("ya.ru", "vpn", false, policy);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("Российские сайты"));
        }
        // An empty address, an IP literal, user info and a single-label name are each refused with
        // the second message prefix.
        for (String bad : new String[]{"", "127.0.0.1", "user@host.com", "localhost"}) {
            try {
                empty.updateSite(bad, "direct", false, policy);
                fail(bad);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage().startsWith("Введите адрес сайта"));
            }
        }
    }

    @Test
    public void stateTextThatIsNotJsonReadsAsOff() {
        // Text that does not parse yields state "off", server index -1 and an empty name.
        VpnState fallback = VpnController.parseState("not json");
        assertEquals("off", fallback.state);
        assertEquals(-1, fallback.serverIndex);
        assertEquals("", fallback.serverName);
    }

    /**
     * Registers the package with the shadow package manager, so the builder's installed-package
     * check finds it.
     */
    private static void install(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void tunnelAppListsFollowTheSplitMode() {
        // A null prepare result means VPN consent is granted, so the shadow's establish() returns
        // a descriptor and records last.
        ShadowVpnService.setPrepareResult(null);
        install("org.example.chat", 10101);
        install("ru.sberbankmobile", 10102);
        FlexVpnService service = Robolectric.buildService(FlexVpnService.class).create().get();

        // In "only" mode just org.example.chat is allowed, even though the second package is
        // listed too. Routes cover all IPv4 and IPv6.
        service.establishTunnel(new SplitApps("only", new LinkedHashSet<>(Arrays.asList("org.example.chat", "ru.sberbankmobile"))), false);
        assertEquals(Arrays.asList("org.example.chat"), ShadowTunBuilder.last.allowed);
        assertEquals(Arrays.asList("0.0.0.0/0", "::/0"), ShadowTunBuilder.last.routes);

        // An empty "only" list adds no routes at all.
        service.establishTunnel(new SplitApps("only", new LinkedHashSet<>()), false);
        assertEquals(Collections.emptyList(), ShadowTunBuilder.last.routes);

        // In "except" mode with false, the listed app, the second installed package and the app
        // itself are all disallowed.
        service.establishTunnel(new SplitApps("except", new LinkedHashSet<>(Arrays.asList("org.example.chat"))), false);
        assertEquals(Arrays.asList("org.example.chat", "ru.sberbankmobile", "com.ellalix.vpn"), ShadowTunBuilder.last.disallowed);

        // With true, the listed app is no longer disallowed, while the second package and the app
        // itself still are.
        service.establishTunnel(new SplitApps("except", new LinkedHashSet<>(Arrays.asList("org.example.chat"))), true);
        assertEquals(Arrays.asList("ru.sberbankmobile", "com.ellalix.vpn"), ShadowTunBuilder.last.disallowed);
    }
}
