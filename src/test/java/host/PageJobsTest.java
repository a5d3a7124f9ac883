/*
 * Exercises the screen's page-facing method calls and its own system jobs. Start.call takes a
 * method name and a JSON argument string and returns the JSON reply; s.opened collects the intents
 * the app started. A fresh Start is booted before each test. Covered are device info, state,
 * settings patches and argument checks, which page messages get answered, link opening, clipboard
 * and logout. Also covered are the split catalog and rules, back handling, request interception
 * and loss of the render process.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import unnamed.FileUtils;

/** The page's methods and the screen's own jobs, driven as the page and the system drive them. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    Start s;

    @Before
    public void launch() throws Exception {
        // Booted anew before each test, so every test starts from a newly launched screen.
        s = new Start();
        s.boot();
    }

    /**
     * Resolves a name inside the app's private files directory, where the tests find the saved
     * lists and settings.
     */
    File file(String name) {
        return new File(s.app.getFilesDir(), name);
    }

    @Test
    public void infoGivesAStableDeviceId() throws Exception {
        JSONObject info = s.call("info", "{}");
        assertEquals("android", info.getString("platform"));
        assertEquals("1.2.1", info.getString("version"));
        // The id is the fixed prefix plus 16 lowercase hex digits, and a second call must return
        // the same one.
        assertTrue(info.getString("deviceId").matches("flexapp-[0-9a-f]{16}"));
        assertEquals(info.getString("deviceId"), s.call("info", "{}").getString("deviceId"));
    }

    @Test
    public void stateIsOffAtFirst() throws Exception {
        assertEquals("off", s.call("state", "{}").getString("state"));
    }

    @Test
    public void setSettingsKeepsTheKnownKeys() throws Exception {
        // pingOnStart is true before any patch is applied.
        assertTrue(s.call("settings", "{}").getBoolean("pingOnStart"));
        // The patch sets three keys at once. The reply holds the merged settings, and lastServer
        // is read back through a separate settings call to show it was saved.
        JSONObject after = s.call("setSettings", "{\"patch\":{\"autostart\":true,\"pingOnStart\":false,\"lastServer\":\"A\"}}");
        assertTrue(after.getBoolean("autostart"));
        assertFalse(after.getBoolean("pingOnStart"));
        assertEquals("A", s.call("settings", "{}").getString("lastServer"));
    }

    @Test
    public void badArgumentsAndUnknownMethodsAreRefused() throws Exception {
        // An unexpected key in the args and an unknown method name both give the same error text.
        assertEquals("Неверные аргументы", s.call("info", "{\"x\":1}").getString("error"));
        assertEquals("Неверные аргументы", s.call("reboot", "{}").getString("error"));
    }

    int replies() {
        // Counts the replies the stub glue has sent back to the page so far.
        return org.chromium.support_lib_glue.SupportLibReflectionUtil.replies.size();
    }

    @Test
    public void onlyWellFormedMainFrameMessagesFromThePageAreAnswered() throws Exception {
        String origin = "https://appassets.androidplatform.net";
        String call = "{\"method\":\"state\",\"args\":\"{}\",\"id\":\"x1\"}";
        int before = replies();
        // This message, the id that starts with a digit, the one with an extra key and the call
        // sent while other.html is loaded must all go unanswered.
        org.chromium.support_lib_glue.SupportLibReflectionUtil.postMessage(s.activity.webView, "FlexChannel", call, origin, false);
        s.postRaw("{\"method\":\"state\",\"args\":\"{}\",\"id\":\"1x\"}");
        s.postRaw("{\"method\":\"state\",\"args\":\"{}\",\"id\":\"x2\",\"extra\":1}");
        s.activity.webView.loadUrl(origin + "/assets/ui/other.html");
        s.postRaw(call);
        s.settle(null);
        assertEquals(before, replies());
        // Once index.html is loaded again, the same well-formed call gets exactly one reply.
        s.activity.webView.loadUrl(origin + "/assets/ui/index.html");
        s.postRaw(call);
        s.settle(null);
        assertEquals(before + 1, replies());
    }

    @Test
    public void openUrlOpensTelegramLinksInTheApp() throws Exception {
        assertTrue(s.call("openUrl", "{\"url\":\"https://t.me/flexvpn\"}").getBoolean("ok"));
        Intent opened = s.opened.get(0);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("tg://resolve?domain=flexvpn"), opened.getData());
    }

    @Test
    public void openUrlFailsWhenNothingOpensIt() throws Exception {
        // checkActivities(true) makes Robolectric refuse to start an intent no component can
        // handle, so opening the link fails.
        shadowOf(s.app).checkActivities(true);
        JSONObject r = s.call("openUrl", "{\"url\":\"https://example.org/page\"}");
        assertEquals("Не найдено приложение, чтобы открыть ссылку", r.getString("error"));
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() throws Exception {
        assertTrue(s.call("copy", "{\"text\":\"flexapp-0123\"}").getBoolean("ok"));
        ClipboardManager clipboard = (ClipboardManager) s.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("flexapp-0123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void logoutForgetsTheListAndLastServer() throws Exception {
        // Both subscription files exist before logout, so the test can see them removed.
        FileUtils.writeText(file("sub_cache.json"), "[]");
        FileUtils.writeText(file("sub_meta.json"), "{}");
        s.call("setSettings", "{\"patch\":{\"lastServer\":\"A\"}}");
        assertTrue(s.call("logout", "{}").getBoolean("ok"));
        assertFalse(file("sub_cache.json").exists());
        assertFalse(file("sub_meta.json").exists());
        // lastServer is cleared to an empty string, not removed, since getString would throw on a
        // missing key.
        assertEquals("", s.call("settings", "{}").getString("lastServer"));
    }

    @Test
    public void splitCatalogListsLaunchableAppsWithIcons() throws Exception {
        // The catalog has three entries. The first carries a PNG data-URI icon, and the third is
        // marked as always direct.
        JSONArray apps = s.call("splitCatalog", "{}").getJSONArray("installed");
        assertEquals(3, apps.length());
        assertEquals("Chrome", apps.getJSONObject(0).getString("name"));
        assertTrue(apps.getJSONObject(0).getString("icon").startsWith("data:image/png;base64,"));
        assertTrue(apps.getJSONObject(2).getBoolean("alwaysDirect"));
        assertEquals("com.vkontakte.android", apps.getJSONObject(2).getString("package"));
    }

    @Test
    public void setSplitAppsIsSaved() throws Exception {
        // Only mode with one package: the reply must be ok with no error key, and the file must
        // hold the same mode and app list.
        JSONObject r = s.call("setSplitApps", "{\"splitApps\":{\"mode\":\"only\",\"apps\":[\"org.telegram.messenger\"]}}");
        assertTrue(r.getBoolean("ok"));
        assertFalse(r.has("error"));
        JSONObject saved = new JSONObject(FileUtils.readText(file("split_apps.json")));
        assertEquals("only", saved.getString("mode"));
        assertEquals("org.telegram.messenger", saved.getJSONArray("apps").getString(0));
    }

    @Test
    public void changeSplitSiteNormalisesAndRefusesRestrictedSites() throws Exception {
        JSONObject added = s.call("changeSplitSite", "{\"address\":\"https://www.ChatGPT.com/c\",\"target\":\"vpn\"}");
        assertEquals("[\"chatgpt.com\"]", added.getJSONObject("splitSites").getJSONArray("vpn").toString());
        assertEquals("[\"chatgpt.com\"]", new JSONObject(FileUtils.readText(file("split_sites.json"))).getJSONArray("vpn").toString());
        // A restricted domain is refused with an error instead of being added.
        JSONObject refused = s.call("changeSplitSite", "{\"address\":\"mail.ru\",\"target\":\"vpn\"}");
        assertTrue(refused.getString("error").startsWith("Российские сайты"));
    }

    @Test
    public void backAsksThePageFirst() throws Exception {
        // With true the task stays in front; with false it moves to the back, so the page's answer
        // decides.
        s.back(true);
        assertFalse(shadowOf(s.activity).isTaskMovedToBack());
        s.back(false);
        assertTrue(shadowOf(s.activity).isTaskMovedToBack());
    }

    /**
     * Builds a minimal request where only URL, main-frame and gesture vary. It is never a redirect
     * and is always a GET with no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void assetsAreServedAndOtherRequestsRefused() throws Exception {
        WebView web = s.activity.webView;
        ShadowWebView shadow = shadowOf(web);
        android.webkit.WebViewClient client = shadow.getWebViewClient();
        // The UI page under /assets/ui/ is served as HTML and contains the channel name the page
        // posts on.
        WebResourceResponse page = client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/assets/ui/index.html", true, false));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("FlexChannel"));
        // An asset outside /assets/ui/ and a subresource on a foreign host both get 403. The null
        // for the API host leaves that request to the WebView's normal network load.
        assertEquals(403, client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/assets/other.html", true, false)).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(web, request("https://example.org/x.js", false, false)).getStatusCode());
        assertNull(client.shouldInterceptRequest(web, request("https://api.vpn-host.example/x.js", false, false)));

        // A tapped navigation to an outside site is taken over and opened as a view intent, while
        // the app's own page is left to load in place.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/", true, true)));
        assertEquals(Uri.parse("https://example.org/"), shadowOf(s.app).getNextStartedActivity().getData());
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/assets/ui/index.html", true, false)));
    }

    @Test
    public void aCrashedPageRecreatesTheScreen() {
        WebView web = s.activity.webView;
        // Returning true tells the WebView the render crash was handled, so the app process is not
        // killed, and the screen drops its WebView.
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
        assertNull(s.activity.webView);
    }
}
