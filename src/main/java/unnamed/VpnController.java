/*
 * Runs the libv2ray core for the VPN service and keeps its state on disk. initCore must run before
 * startCore: it derives the core environment key from the persistent device id and creates the one
 * static CoreController, which startCore and stopCore then drive while flipping the shared ready
 * flag. State, split-app and split-site settings live as JSON files in the app's files directory,
 * written atomically and read back with fallbacks when missing or malformed. Instances differ only
 * by mode, which changes the result logging and the toString text, and several methods lock on the
 * instance they are called on.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import com.ellalix.vpn.FlexVpnService;

import go.Seq;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import libv2ray.CoreController;
import libv2ray.Libv2ray;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

// Bridge to the libv2ray core: installs geo assets, starts and stops the core
// and persists the VPN state and split tunneling settings.
public final class VpnController implements ResultCallback, WebViewFactoryProvider {
    /**
     * Created once by initCore and shared by every instance; null until then, and startCore
     * refuses to run without it.
     */
    public static CoreController coreController;
    /**
     * True while no core loop is meant to run; startCore clears it before starting and restores it
     * if the start fails, and stopCore sets it back unconditionally.
     */
    public static volatile boolean ready = true;
    public static volatile ActivityHolder coreStoppedCallback;
    public static final VpnController MODE_DEFAULT = new VpnController(0);
    public static final String[] EMPTY_STRINGS = new String[0];
    public static final VpnController MODE_TWO = new VpnController(2);
    /** The VPN-core singleton; the same object as MODE_TWO, so all its callers share one lock. */
    public static final VpnController INSTANCE = MODE_TWO;
    public static final VpnController MODE_THREE = new VpnController(3);
    public static final VpnController MODE_UNIT = new VpnController(4);
    /**
     * Selects behaviour in onDiagnostic, onResult and toString; the constants above are the
     * instances with modes 0, 2, 3 and 4.
     */
    public final int mode;

    public VpnController(int mode) {
        this.mode = mode;
    }

    // Copies the geo files referenced by the config from the assets into files/core,
    // re-copying them only when the app's lastUpdateTime changes.
    public static void installGeoAssets(FlexVpnService service, String config) throws IOException,
            IllegalAccessException, InvocationTargetException {
        // initCore also points the core at this directory, so both methods create it when missing.
        File core = new File(service.getFilesDir(), "core");
        core.mkdirs();
        String version;
        try {
            // lastUpdateTime changes when the app is updated, so it serves as the version stamp;
            // if the lookup fails a fixed string is used instead.
            version = String.valueOf(service.getPackageManager().getPackageInfo(service.getPackageName(), 0).lastUpdateTime);
        } catch (Throwable e) {
            version = "8";
        }
        List<String> needed = new ArrayList<>();
        // Only geo files whose rule prefix appears somewhere in the config text are installed; a
        // config with neither prefix copies nothing.
        if (config.contains("geoip:")) {
            needed.add("geoip.dat");
        }
        if (config.contains("geosite:")) {
            needed.add("geosite.dat");
        }
        for (String name : needed) {
            File out = new File(core, name);
            File verFile = new File(core, name + ".ver");
            // Skips the copy only when the file, its .ver stamp and a matching version all exist.
            if (out.exists() && verFile.exists() && FileUtils.readText(verFile).equals(version)) {
                continue;
            }
            // Copying into a .tmp file and renaming it afterwards keeps a partly written file from
            // appearing under the final name; the .ver stamp is written last, so an interrupted
            // run leaves no matching stamp and the copy is repeated next time.
            File tmp = new File(core, name + ".tmp");
            try (InputStream input = service.getAssets().open(name);
                 FileOutputStream output = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[65536];
                for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                    output.write(buffer, 0, read);
                }
            }
            tmp.renameTo(out);
            FileUtils.writeText(verFile, version);
            // Logs the name and size in whole kilobytes, e.g. 2,500,000 bytes gives 2441.
            Logger.log("Ядро: " + name + " скопирован (" + out.length() / 1024L + " КБ)");
        }
    }

    public static VpnState parseState(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // Missing keys fall back to defaults (state "off", index -1, empty name, zero since
            // and pid, both flags false); error stays null unless the key is present, which
            // mirrors how saveState omits it.
            return new VpnState(json.optString("state", "off"), json.optInt("index", -1),
                    json.optString("name", ""), json.optLong("since", 0L),
                    json.has("error") ? json.optString("error") : null, json.optInt("pid", 0),
                    json.optBoolean("wasOn", false), json.optBoolean("splitApplied", false));
        } catch (Throwable e) {
            // Any parse failure yields this fallback state instead of throwing.
            return new VpnState(null, 0, null, 0L, null, 0, false, 255);
        }
    }

    public static VpnState loadState(Context context) {
        try {
            return parseState(FileUtils.readText(new File(context.getFilesDir(), "vpn_state.json")));
        } catch (Throwable e) {
            // Covers a missing or unreadable state file too, returning the same fallback
            // parseState uses.
            return new VpnState(null, 0, null, 0L, null, 0, false, 255);
        }
    }

    public static SharedPreferences getPrefs(Context context) {
        // Preferences named "flex" opened with the multi-process flag; getOrCreateDeviceId keeps
        // the device id here.
        return context.getApplicationContext().getSharedPreferences("flex", Context.MODE_MULTI_PROCESS);
    }

    public static SplitApps loadSplitApps(Context context) {
        JSONObject obj;
        try {
            // A missing or malformed file leaves obj null, and what that means is decided by
            // VpnUtils.parseRoutingConfig.
            obj = new JSONObject(FileUtils.readText(new File(context.getFilesDir(), "split_apps.json")));
        } catch (Throwable e) {
            obj = null;
        }
        return VpnUtils.parseRoutingConfig(context.getPackageName(), obj);
    }

    public static SplitSites loadSplitSites(Context context) {
        JSONObject obj;
        try {
            obj = new JSONObject(FileUtils.readText(new File(context.getFilesDir(), "split_sites.json")));
        } catch (Throwable e) {
            obj = null;
        }
        DomainMatcher policy = DomainMatcher.FACTORY.loadSitePolicy(context);
        // A failed read likewise passes null to optStringList for both the "vpn" and "direct"
        // lists.
        Iterable vpnSites = FileUtils.optStringList("vpn", obj);
        ArrayList allowed = new ArrayList<>();
        // Sites restricted by the site policy are never routed through the VPN.
        for (Object site : vpnSites) {
            if (!policy.matchesDomain((String) site)) {
                allowed.add(site);
            }
        }
        List direct = FileUtils.optStringList("direct", obj);
        // Direct sites are kept as stored, with no policy filtering.
        return new SplitSites(allowed, direct);
    }

    @Override
    public String[] getWebViewFeatures() {
        return EMPTY_STRINGS;
    }

    @Override
    public void onDiagnostic() {
        // Only an instance with mode 5 stays silent; the constants above, with modes 0, 2, 3 and
        // 4, all log.
        switch (mode) {
            case 5:
                break;
            default:
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
                break;
        }
    }

    @Override
    public void onResult(int code, Object data) {
        switch (mode) {
            case 5:
                break;
            default: {
                String message;
                // Maps the result code to a name; unknown codes, including 9, log an empty
                // message.
                switch (code) {
                    case 1:
                        message = "RESULT_INSTALL_SUCCESS";
                        break;
                    case 2:
                        message = "RESULT_ALREADY_INSTALLED";
                        break;
                    case 3:
                        message = "RESULT_UNSUPPORTED_ART_VERSION";
                        break;
                    case 4:
                        message = "RESULT_NOT_WRITABLE";
                        break;
                    case 5:
                        message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                        break;
                    case 6:
                        message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                        break;
                    case 7:
                        message = "RESULT_IO_EXCEPTION";
                        break;
                    case 8:
                        message = "RESULT_PARSE_EXCEPTION";
                        break;
                    case 10:
                        message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                        break;
                    case 11:
                        message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                        break;
                    default:
                        message = "";
                        break;
                }
                // Codes 6, 7 and 8 are failures logged at error level with data cast to a
                // Throwable; every other code is logged at debug level and data is ignored.
                if (code != 6 && code != 7 && code != 8) {
                    Log.d("ProfileInstaller", message);
                    break;
                }
                Log.e("ProfileInstaller", message, (Throwable) data);
                break;
            }
        }
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView view) {
        throw new UnsupportedOperationException("This should never happen, if this method was called it means we're trying to reach into WebView APK code on an incompatible device. This most likely means the current method is being called too early, or is being called on start-up rather than lazily");
    }

    /**
     * Returns the resulting sites paired with whether anything changed; synchronizing makes
     * concurrent read-modify-write cycles on the same instance run one after another so no update
     * is lost.
     */
    public synchronized NodePair updateSplitSites(Context context, String host, String action, boolean importFirst)
            throws IOException, IllegalAccessException, InvocationTargetException, JSONException {
        SplitSites current = loadSplitSites(context);
        SplitSites updated = current.updateSite(host, action, importFirst, DomainMatcher.FACTORY.loadSitePolicy(context));
        // An unchanged result skips the file write and reports FALSE.
        if (updated.equals(current)) {
            return new NodePair(updated, Boolean.FALSE);
        }
        SubscriptionUtils.writeFileAtomically(new File(context.getFilesDir(), "split_sites.json"), updated.toJson().toString());
        return new NodePair(updated, Boolean.TRUE);
    }

    public String getOrCreateDeviceId(Context context) throws IOException {
        SharedPreferences prefs = getPrefs(context);
        // Fast path without the lock; the check is repeated inside the synchronized block so two
        // callers racing on an empty value do not store two different ids.
        String existing = prefs.getString("deviceId", null);
        if (existing != null && existing.length() > 0) {
            return existing;
        }
        synchronized (this) {
            existing = prefs.getString("deviceId", null);
            if (existing == null || existing.length() <= 0) {
                byte[] bytes = new byte[8];
                new SecureRandom().nextBytes(bytes);
                StringBuilder builder = new StringBuilder();
                for (byte b : bytes) {
                    // Each of the 8 random bytes becomes two lowercase hex digits, so an id is
                    // "flexapp-" followed by 16 hex characters.
                    builder.append(String.format("%02x", b));
                }
                String fresh = "flexapp-".concat(builder.toString());
                // commit writes synchronously, so the id is persisted before it is returned and
                // used to derive the core key.
                prefs.edit().putString("deviceId", fresh).commit();
                return fresh;
            }
        }
        return existing;
    }

    public synchronized void initCore(FlexVpnService service) throws IOException, NoSuchAlgorithmException {
        // Core initialization happens once per process; later calls return at once.
        if (coreController != null) {
            return;
        }
        Seq.setContext(service.getApplicationContext());
        File core = new File(service.getFilesDir(), "core");
        core.mkdirs();
        String coreDirPath = core.getAbsolutePath();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Takes the id through MODE_TWO, which is INSTANCE; when initCore itself runs on that
        // object the nested lock is simply reentered.
        byte[] bytes = "flex-xudp:".concat(MODE_TWO.getOrCreateDeviceId(service)).getBytes(StandardCharsets.UTF_8);
        // The key is the SHA-256 of "flex-xudp:" plus the device id, encoded as URL-safe Base64
        // without padding or line breaks: 32 digest bytes become 43 characters, and the same
        // device id always yields the same key.
        String envKey = Base64.encodeToString(digest.digest(bytes),
                Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        Libv2ray.initCoreEnv(coreDirPath, envKey);
        coreController = Libv2ray.newCoreController(CoreHandler.INSTANCE);
        Object version;
        try {
            // A failed version query only changes the log line to "?"; initialization still
            // succeeds.
            version = Libv2ray.checkVersionX();
        } catch (Throwable e) {
            version = "?";
        }
        Logger.log("Ядро: " + String.valueOf(version));
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        throw new UnsupportedOperationException("This should never happen, if this method was called it means we're trying to reach into WebView APK code on an incompatible device. This most likely means the current method is being called too early, or is being called on start-up rather than lazily");
    }

    // Loads the site policy from the assets once and caches it.
    public synchronized DomainMatcher loadSitePolicy(Context context) {
        try {
            // The parsed policy is cached in the static DomainMatcher.instance and shared by every
            // caller; the lock is per instance, so only calls on the same object are serialized.
            DomainMatcher policy = DomainMatcher.instance;
            if (policy == null) {
                InputStream stream = context.getAssets().open("site-policy.json");
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8), 8192)) {
                    policy = new DomainMatcher(new JSONObject(FileUtils.readAll(reader)));
                    DomainMatcher.instance = policy;
                }
            }
            return policy;
        } catch (Throwable e) {
            // Any failure, including IOException and JSONException, is rethrown as is without
            // being declared.
            throw sneakyThrow(e);
        }
    }

    public synchronized void startCore(int tunFd, String config) {
        CoreController c = coreController;
        if (c == null) {
            throw new IllegalStateException("ядро не инициализировано");
        }
        // ready is cleared before the loop starts; if the controller does not report running
        // afterwards, it is restored and an IllegalStateException is thrown.
        ready = false;
        c.startLoop(config, tunFd);
        if (!c.getIsRunning()) {
            ready = true;
            throw new IllegalStateException("ядро не запустилось");
        }
    }

    public synchronized void stopCore() {
        // ready is reset first, so the flag shows stopped even when no controller exists or
        // stopping fails.
        ready = true;
        CoreController c = coreController;
        if (c == null) {
            return;
        }
        if (c.getIsRunning()) {
            try {
                // A failed stop is only logged, so teardown still reaches the process finder
                // reset.
                c.stopLoop();
            } catch (Throwable e) {
                Logger.log("Ядро: ошибка остановки");
            }
        }
        // The process finder is cleared whether or not the loop was running.
        c.registerProcessFinder(null);
    }

    // Writes the state to vpn_state.json and broadcasts it to the app.
    public void saveState(Context context, VpnState state) {
        try {
            // Keys match what parseState reads; wasOn and splitApplied are written only when true
            // because parseState defaults them to false.
            JSONObject json = new JSONObject().put("state", state.state).put("index", state.serverIndex)
                    .put("name", state.serverName).put("since", state.since).put("pid", state.pid);
            String error = state.error;
            if (error != null) {
                json.put("error", error);
            }
            if (state.wasOn) {
                json.put("wasOn", true);
            }
            if (state.splitApplied) {
                json.put("splitApplied", true);
            }
            String text = json.toString();
            // Only the file write is locked; building the JSON and the broadcast happen outside
            // the lock.
            synchronized (this) {
                SubscriptionUtils.writeFileAtomically(new File(context.getFilesDir(), "vpn_state.json"), text);
            }
            // The broadcast is limited to this app's package and carries the same JSON text under
            // the extra "s".
            context.sendBroadcast(new Intent("com.ellalix.vpn.STATE").setPackage(context.getPackageName())
                    .putExtra("s", text));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public String toString() {
        switch (mode) {
            case 4:
                // Mode 4 returns a fixed name instead of the default object string.
                return "kotlin.Unit";
            default:
                return super.toString();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
