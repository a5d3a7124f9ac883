package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.ellalix.vpn.App;
import com.ellalix.vpn.FlexVpnService;
import com.ellalix.vpn.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start: runs the app under Robolectric and plays the page's part from a file of page messages.
 * Run only as {@code mvn -B -q test -Dtest=Start -Dmessages=<file>} (the name matches none of
 * surefire's test patterns, so {@code mvn test} leaves it out).
 *
 * <p>File: one JSON object per line, blank lines and lines starting with # skipped.
 * {@code {"method": M, "args": {...}}} is posted on FlexChannel as {@code {"method", "args" (JSON
 * text), "id": "r<n>"}}; args may also be a string, posted as it stands. Extra keys for the system's
 * part: {@code "consent": false} refuses the VPN consent dialog, {@code "notifications": false}
 * denies the notification permission, {@code "network": false} cuts the network for that line. {@code {"back": true}} presses Back; {@code "fxBack": true}
 * makes the page's __fxBack answer true (default false, nothing open).
 *
 * <p>The system's part after each line: the main looper runs (broadcasts, posted work), the
 * notification permission and VPN consent are answered, started services are built and their
 * commands run (FlexVpnService with its ":vpn" process while it runs), started activities are
 * printed; the next line waits until the reply came and all work settled (500 ms quiet, 20 s max).
 * The device has three launchable apps (Telegram, Chrome, VK) for splitCatalog.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static final String CHANNEL = "FlexChannel";
    static final String EVENT = "window.__fxEvt&&window.__fxEvt(";

    Application app;
    MainActivity activity;
    ShadowGlueWebView webShadow;
    int scriptsSeen;
    int repliesSeen;
    Object lastPermissionRequest;
    boolean consent = true;
    boolean notifications = true;
    int changes;

    ServiceController<FlexVpnService> vpn;
    int startId;
    int binds;
    int commands;
    int markerAtCommands;
    Future<?> marker;

    @Test
    public void run() throws Exception {
        PrintStream err = System.err;
        System.setErr(withoutBroadcastTrace(err));
        try {
            play();
        } finally {
            System.setErr(err);
        }
    }

    /** Robolectric traces every broadcast on stderr ("Intent = ...; Matching wrappers: ..."); those lines are left out. */
    static PrintStream withoutBroadcastTrace(final PrintStream err) {
        return new PrintStream(new OutputStream() {
            final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                line.write(b);
                if (b == '\n') {
                    String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
                    if (!text.startsWith("Intent = ")) {
                        err.print(text);
                    }
                    line.reset();
                }
            }
        }, true);
    }

    void play() throws Exception {
        String file = System.getProperty("messages");
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("Give the message file: mvn -B -q test -Dtest=Start -Dmessages=<file>");
        }
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        boot();

        int n = 0;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            JSONObject o = new JSONObject(line);
            consent = o.optBoolean("consent", true);
            notifications = o.optBoolean("notifications", true);
            if (o.optBoolean("back", false)) {
                print("-> back");
                back(o.optBoolean("fxBack", false));
                settle(null);
                continue;
            }
            n++;
            // "network": false cuts this line's connections: every request goes to a closed port.
            ProxySelector proxies = ProxySelector.getDefault();
            if (!o.optBoolean("network", true)) {
                ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 9)));
                print("   system: no network for this line");
            }
            Object args = o.opt("args");
            // As the page's JSON.stringify writes them: org.json's "\/" escapes become plain "/".
            post("r" + n, o.getString("method"), args == null ? "{}" : args instanceof String ? (String) args : args.toString().replace("\\/", "/"));
            ProxySelector.setDefault(proxies);
        }
        print("end: " + n + " messages, " + SupportLibReflectionUtil.replies.size() + " replies; shows: "
                + describe(activity.findViewById(android.R.id.content)));
    }

    /** Starts the app as Android does, with the device's part and the server stand-in. */
    void boot() throws Exception {
        // Every process has a pid; Robolectric's is 0 until set. The UI and the service share it here.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        installDeviceApps();

        app = RuntimeEnvironment.getApplication();
        repliesSeen = SupportLibReflectionUtil.replies.size();
        if (!(app instanceof App)) {
            throw new IllegalStateException("Application is " + app.getClass().getName());
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print("shows: " + describe(activity.findViewById(android.R.id.content)));
        WebView webView = findWebView(activity.findViewById(android.R.id.content));
        webShadow = webView == null ? null : (ShadowGlueWebView) Shadow.extract(webView);
        settle(null);

        Class.forName("StubServer").getMethod("start").invoke(null);
    }

    /** Posts one page call on FlexChannel and does the system's part until its reply came and all settled. */
    void post(String id, String method, String argsText) throws Exception {
        String data = new JSONObject().put("method", method).put("args", argsText).put("id", id).toString().replace("\\/", "/");
        methods.put(id, method);
        print("-> " + id + " " + method + " " + argsText);
        WebView current = activity.webView;
        if (current == null || SupportLibReflectionUtil.postMessage(current, CHANNEL, data) == null) {
            print("   (the page has no " + CHANNEL + ": nothing posted)");
            settle(null);
            return;
        }
        settle(id);
    }

    /** For tests: posts a message text as it stands, from the page's main frame. */
    void postRaw(String data) {
        SupportLibReflectionUtil.postMessage(activity.webView, CHANNEL, data);
    }

    /** A few launchable apps on the device, so the split catalog has something to list. */
    void installDeviceApps() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String[][] apps = {{"org.telegram.messenger", "Telegram"}, {"com.android.chrome", "Chrome"},
                {"com.vkontakte.android", "VK"}};
        int uid = 10100;
        for (String[] a : apps) {
            ApplicationInfo ai = new ApplicationInfo();
            ai.packageName = a[0];
            ai.uid = uid++;
            ai.nonLocalizedLabel = a[1];
            ai.flags = ApplicationInfo.FLAG_INSTALLED;
            PackageInfo pi = new PackageInfo();
            pi.packageName = a[0];
            pi.applicationInfo = ai;
            shadowOf(pm).installPackage(pi);
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = a[0];
            ri.activityInfo.name = a[0] + ".Main";
            ri.activityInfo.applicationInfo = ai;
            ri.nonLocalizedLabel = a[1];
            shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        }
    }

    void back(boolean pageConsumes) {
        int before = webShadow == null ? 0 : webShadow.getEvaluatedScripts().size();
        activity.onBackPressed();
        if (webShadow != null) {
            List<String> scripts = webShadow.getEvaluatedScripts();
            for (int i = before; i < scripts.size(); i++) {
                ValueCallback<String> callback = webShadow.getEvaluatedCallback(i);
                if (scripts.get(i).contains("__fxBack") && callback != null) {
                    print("   page: __fxBack() answers " + pageConsumes);
                    scriptsSeen = Math.max(scriptsSeen, i + 1);
                    callback.onReceiveValue(String.valueOf(pageConsumes));
                }
            }
        }
        ShadowActivity sa = shadowOf(activity);
        print("   task moved to back: " + sa.isTaskMovedToBack() + ", finishing: " + activity.isFinishing());
    }

    /** Runs the system's part until the reply to id came (if any) and nothing happened for 500 ms. */
    void settle(String id) throws Exception {
        long start = System.currentTimeMillis();
        long quietSince = start;
        while (true) {
            int before = changes;
            step();
            long now = System.currentTimeMillis();
            boolean busy = busy();
            if (changes != before || busy) {
                quietSince = now;
            }
            boolean replied = id == null || hasReply(id);
            if (replied && !busy && now - quietSince >= 500) {
                return;
            }
            if (now - start > 20000) {
                print("   (gave up waiting after 20 s" + (replied ? "" : ": no reply to " + id) + ")");
                return;
            }
            Thread.sleep(20);
        }
    }

    boolean busy() {
        boolean bridge = activity.vpnBridge != null
                && (activity.vpnBridge.executor.getActiveCount() > 0 || !activity.vpnBridge.executor.getQueue().isEmpty());
        boolean ping = unnamed.StatusBroadcaster.executor.getActiveCount() > 0;
        return bridge || ping || !serviceIdle();
    }

    /** The service's single thread has run everything given to it since its last command. */
    boolean serviceIdle() {
        if (vpn == null || vpn.get().executor.isShutdown()) {
            return true;
        }
        if (marker != null && marker.isDone() && markerAtCommands == commands) {
            return true;
        }
        if (marker == null || marker.isDone()) {
            try {
                marker = vpn.get().executor.submit(() -> { });
                markerAtCommands = commands;
            } catch (Exception e) {
                return true;
            }
        }
        return false;
    }

    boolean hasReply(String id) throws Exception {
        synchronized (SupportLibReflectionUtil.replies) {
            for (String r : SupportLibReflectionUtil.replies) {
                if (id.equals(new JSONObject(r).optString("id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        answerPermission();
        shadowOf(Looper.getMainLooper()).idle();
        answerActivities();
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
        shadowOf(Looper.getMainLooper()).idle();
        printScripts();
        printReplies();
    }

    void answerPermission() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == lastPermissionRequest) {
            return;
        }
        lastPermissionRequest = request;
        changes++;
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = notifications ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (notifications) {
            shadowOf(app).grantPermissions(permissions);
        }
        print("   system: permission " + String.join(",", permissions) + " (request " + request.requestCode + ") "
                + (notifications ? "granted" : "denied"));
        activity.onRequestPermissionsResult(request.requestCode, permissions, results);
    }

    void answerActivities() {
        ShadowApplication shadowApp = shadowOf(app);
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while ((next = shadowApp.getNextStartedActivityForResult()) != null) {
            started.add(next);
        }
        shadowApp.clearNextStartedActivities();
        Collections.reverse(started);
        for (ShadowActivity.IntentForResult s : started) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(s.intent.getAction())) {
                continue; // the permission dialog, answered in answerPermission
            }
            changes++;
            Intent consentIntent = VpnService.prepare(app);
            if (s.requestCode >= 0 && consentIntent != null && consentIntent.filterEquals(s.intent)) {
                print("   system: VPN consent dialog (request " + s.requestCode + ") " + (consent ? "allowed" : "refused"));
                if (consent) {
                    ShadowVpnService.setPrepareResult(null);
                }
                shadowOf(activity).receiveResult(s.intent, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            } else {
                opened.add(s.intent);
                print("   started activity: " + s.intent.getAction() + " " + s.intent.getData()
                        + (s.requestCode >= 0 ? " (for result " + s.requestCode + ")" : ""));
            }
        }
    }

    void runServices() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            // Robolectric lists bindService intents among the started ones. MainActivity binds with
            // flags 0, which neither creates nor starts the service; the app's starts all carry an action.
            if (intent.getAction() == null && shadowApp.getBoundServiceConnections().size() > binds) {
                binds++;
                continue;
            }
            changes++;
            ComponentName c = intent.getComponent();
            if (c == null || !c.getClassName().equals(FlexVpnService.class.getName())) {
                print("   system: started service " + intent + " (not the app's)");
                continue;
            }
            print("   system: FlexVpnService <- " + intent.getAction());
            if (vpn == null) {
                vpn = Robolectric.buildService(FlexVpnService.class, intent).create();
                setVpnProcess(true);
            }
            commands++;
            vpn.withIntent(intent).startCommand(0, ++startId);
        }
        // A service that stopped itself is destroyed once its work is done, and its process goes.
        if (vpn != null && shadowOf(vpn.get()).isStoppedBySelf() && serviceIdle() && shadowApp.peekNextStartedService() == null) {
            changes++;
            print("   system: FlexVpnService stopped itself: destroyed");
            vpn.destroy();
            vpn = null;
            marker = null;
            setVpnProcess(false);
        }
    }

    /** The service's ":vpn" process, as ActivityManager lists it while the service runs. */
    void setVpnProcess(boolean running) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        if (running) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                    app.getPackageName() + ":vpn", android.os.Process.myPid(), new String[]{app.getPackageName()});
            info.uid = android.os.Process.myUid();
            processes.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    void printScripts() throws Exception {
        if (webShadow == null) {
            return;
        }
        List<String> scripts = webShadow.getEvaluatedScripts();
        for (; scriptsSeen < scripts.size(); scriptsSeen++) {
            changes++;
            String s = scripts.get(scriptsSeen);
            if (s.startsWith(EVENT) && s.endsWith(")")) {
                JSONArray a = new JSONArray("[" + s.substring(EVENT.length(), s.length() - 1) + "]");
                print("<- event " + a.getString(0) + ": " + a.getString(1));
                events.add(new JSONObject().put("name", a.getString(0)).put("payload", new JSONObject(a.getString(1))));
            } else if (s.contains("__fxBack")) {
                print("   page asked: __fxBack()");
            } else {
                print("<- script: " + s);
            }
        }
    }

    void printReplies() throws Exception {
        List<String> replies = SupportLibReflectionUtil.replies;
        synchronized (replies) {
            for (; repliesSeen < replies.size(); repliesSeen++) {
                changes++;
                JSONObject r = new JSONObject(replies.get(repliesSeen));
                print("<- " + r.optString("id") + " " + methodOf(r.optString("id")) + ": " + shortenImages(r.optString("result")));
            }
        }
    }

    final Map<String, String> methods = new HashMap<>();
    /** Each __fxEvt event as {"name", "payload"}, in order (read by tests). */
    final List<JSONObject> events = new ArrayList<>();
    /** The activities the app started, other than the system's dialogs (read by tests). */
    final List<Intent> opened = new ArrayList<>();
    static int calls;

    /** For tests: posts one page call as the page does and returns its result, or null without a reply. */
    JSONObject call(String method, String argsJson) throws Exception {
        String id = "t" + (++calls);
        post(id, method, argsJson);
        synchronized (SupportLibReflectionUtil.replies) {
            for (String r : SupportLibReflectionUtil.replies) {
                JSONObject reply = new JSONObject(r);
                if (id.equals(reply.optString("id"))) {
                    return new JSONObject(reply.getString("result"));
                }
            }
        }
        return null;
    }

    String methodOf(String id) {
        String m = methods.get(id);
        return m == null ? "?" : m;
    }

    static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    static String describe(View v) {
        if (v instanceof WebView) {
            return "WebView " + ((WebView) v).getUrl();
        }
        if (v instanceof TextView) {
            return "text \"" + ((TextView) v).getText() + "\"";
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            List<String> parts = new ArrayList<>();
            for (int i = 0; i < g.getChildCount(); i++) {
                String d = describe(g.getChildAt(i));
                if (!d.isEmpty()) {
                    parts.add(d);
                }
            }
            return String.join(", ", parts);
        }
        return "";
    }

    /** Icons as data URLs are shown by their size only. */
    static String shortenImages(String s) {
        Matcher m = Pattern.compile("data:image\\\\?/png;base64,([A-Za-z0-9+/=\\\\]+)").matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement("data:image/png;base64,<" + m.group(1).length() + " chars>"));
        }
        m.appendTail(out);
        return out.toString();
    }

    static void print(String s) {
        System.out.println(s);
    }
}
