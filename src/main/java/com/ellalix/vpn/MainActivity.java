/*
 * Hosts a single WebView UI served from bundled assets and connects it to a VPN service. onCreate
 * takes the window edge-to-edge with one dark color and builds a FrameLayout root. When the web
 * message listener feature is missing, the root holds a warning text; otherwise it holds a WebView
 * with file and content access off, which loads the asset page and receives page messages on a
 * named channel. A connect request goes through queueConnect, an optional notification prompt
 * (request code 11), requestVpnPermission and onActivityResult (request code 10), and ends in
 * startVpnService. Failures at each step are reported through broadcastError to StatusBroadcaster,
 * whose listener list stateListener joins in onCreate and leaves in onDestroy.
 */
package com.ellalix.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ActivityHolder;
import unnamed.AssetLoader;
import unnamed.RootInsetsListener;
import unnamed.AssetWebViewClient;
import unnamed.BackCallbackRegistrar;
import unnamed.BackInvokeCallback;
import unnamed.BackPressCallback;
import unnamed.WindowCompat;
import unnamed.BridgeHandler;
import unnamed.CompatInsetsController;
import unnamed.ConsoleLogClient;
import unnamed.SystemBarsController;
import unnamed.ServiceStarter;
import unnamed.FeatureFlags;
import unnamed.Pair;
import unnamed.PathMatcher;
import unnamed.InsetsController;
import unnamed.LegacyInsetsController;
import unnamed.Logger;
import unnamed.MessageListenerAdapter;
import unnamed.ModernInsetsController;
import unnamed.MultiFunction;
import unnamed.NodePair;
import unnamed.ProfileInstallerBridge;
import unnamed.SetUtils;
import unnamed.StatusBroadcaster;
import unnamed.SubscriptionUtils;
import unnamed.VpnServiceConnection;
import unnamed.VpnUtils;
import unnamed.WebViewPackageUtil;
import unnamed.WebViewProviderHolder;
import unnamed.WebViewProviderLoader;
import unnamed.WindowInsetsHelper;
import unnamed.WindowStyleHelper;

public final class MainActivity extends Activity {
    /**
     * The one background color, used for the bars below API 35, the decor view, the root layout
     * and the WebView.
     */
    public static final int BACKGROUND_COLOR = Color.parseColor("#1D1D1D");
    public static final Set ALLOWED_HOSTS =
            SetUtils.setOf(new String[]{"api.vpn-host.example", "api2.vpn-host.example", "api3.vpn-host.example", "api.mirror-host.example"});

    public BridgeHandler vpnBridge;
    /**
     * Stays null when the warning text is shown instead, and is reset to null in onDestroy;
     * onBackPressed and the page load both check for null.
     */
    public WebView webView;
    public FrameLayout rootLayout;

    /**
     * Connect target kept across the asynchronous permission steps. queueConnect sets it. It is
     * cleared before the service is started or an error is broadcast, so one request leads to at
     * most one start.
     */
    public NodePair pendingConnect;
    /**
     * Final so that onDestroy removes the same instance that onCreate added to the broadcaster's
     * listener list.
     */
    public final MultiFunction stateListener = new MultiFunction(0, this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Контент встаёт под системные бары.
        Window window = getWindow();
        // Edge-to-edge setup has three tiers: API 35 and up, API 30 to 34, and legacy layout flags
        // below 30. The legacy flags are ORed into the existing visibility bits, so bits set
        // earlier are kept.
        if (Build.VERSION.SDK_INT >= 35) {
            WindowStyleHelper.applyApi35(window);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowStyleHelper.applyApi30(window);

        } else {
            // До SDK 30 — legacy-флаги
            //noinspection deprecation
            window.getDecorView().setSystemUiVisibility(
                    window.getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        int bg = BACKGROUND_COLOR;

        // Below API 35 the bar colors are set directly on the window.
        if (Build.VERSION.SDK_INT < 35) {
            //noinspection deprecation
            window.setStatusBarColor(bg);
            //noinspection deprecation
            window.setNavigationBarColor(bg);
        }
        // Guarded to API 29 and up, the level where Window gained its bar contrast setters.
        if (Build.VERSION.SDK_INT >= 29) {
            WindowCompat.disableNavBarContrast(window);
            WindowCompat.disableStatusBarContrast(window);
        }

        window.getDecorView().setBackgroundColor(bg);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(bg);
        this.rootLayout = root;
        // The root becomes the content view before the insets listener below is attached to it.
        setContentView(root);

        // Обработка инсетов корневого контейнера.
        WindowInsetsHelper.setWindowInsetsListener(rootLayout, new RootInsetsListener(3));
        Window insetsWindow = getWindow();
        // One controller per API tier. Both calls clear light-bar appearance, so the bar icons
        // stay light against the dark background.
        InsetsController controller;
        if (Build.VERSION.SDK_INT >= 35) {
            controller = new SystemBarsController(insetsWindow);
        } else if (Build.VERSION.SDK_INT >= 30) {
            controller = new ModernInsetsController(insetsWindow);
        } else if (Build.VERSION.SDK_INT >= 26) {
            controller = new CompatInsetsController(insetsWindow);
        } else {
            controller = new LegacyInsetsController(insetsWindow);
        }
        controller.clearLightStatusBars();
        controller.clearLightNavigationBars();

        // Мост UI ↔ VPN и подписка на рассылку смены состояния.
        this.vpnBridge = new BridgeHandler(Objects.requireNonNull(getApplicationContext()), this);
        StatusBroadcaster.listeners.add(stateListener);

        // Without this feature no WebView is created. webView stays null, so no page is loaded and
        // a back press moves the task to the background.
        if (!FeatureFlags.isSupported("WEB_MESSAGE_LISTENER")) {
            TextView warning = new TextView(this);
            warning.setTextColor(Color.WHITE);
            warning.setPadding(32, 32, 32, 32);
            warning.setText("Обновите Android System WebView или Chrome, чтобы открыть FLEX VPN.");
            rootLayout.addView(warning);

        } else {
            ProfileInstallerBridge assetsHandler = new ProfileInstallerBridge();
            assetsHandler.delegate = new ProfileInstallerBridge(this);
            // The list holds exactly one entry. The loop turns it into one PathMatcher, so
            // AssetLoader gets a single route wrapping hostRef.
            ArrayList<Pair> entries = new ArrayList<>();
            ActivityHolder hostRef = new ActivityHolder(3, assetsHandler);
            entries.add(new Pair(hostRef));
            // Каждая запись превращается в маршрут загрузчика ресурсов.
            ArrayList<PathMatcher> routes = new ArrayList<>();
            int size = entries.size();
            for (int i = 0; i < size; i++) {
                Pair entry = entries.get(i);
                ActivityHolder handler = entry.holder;
                routes.add(new PathMatcher(handler));
            }
            AssetLoader origins = new AssetLoader(routes);
            WebView wv = new WebView(this);
            wv.setBackgroundColor(bg);
            wv.setOverScrollMode(View.OVER_SCROLL_NEVER);

            // JS — вкл., File/Content — выкл.
            WebSettings settings = wv.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            // An https page may not load any http subresource.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setSupportMultipleWindows(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setMediaPlaybackRequiresUserGesture(true);
            settings.setGeolocationEnabled(false);
            // Fixed at 100 so the system font scale does not resize the page text.
            settings.setTextZoom(100);
            // Appends an app token to the default user agent instead of replacing it.
            settings.setUserAgentString(settings.getUserAgentString() + " FlexVPN/1.2.1");

            // The client gets the asset loader built above from the routes.
            wv.setWebViewClient(new AssetWebViewClient(this, origins));
            wv.setWebChromeClient(new ConsoleLogClient());

            // Only this origin may post to the channel. It is the same origin as the URL loaded
            // later.
            Set allowedOrigins = Collections.singleton("https://appassets.androidplatform.net");
            ActivityHolder encapsulator = new ActivityHolder(4, this);
            WebViewProviderHolder provider;
            if (!FeatureFlags.WEB_MESSAGE_LISTENER.isSupported()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            } else if (FeatureFlags.PROVIDER_WEAKLY_REF_WEBVIEW.isSupported()) {
                WeakHashMap holderProviderCache = WebViewPackageUtil.providerCache;
                WebViewProviderHolder holder = (WebViewProviderHolder) holderProviderCache.get(wv);
                if (holder == null) {
                    holder = new WebViewProviderHolder(WebViewProviderLoader.provider.createWebView(wv));
                    holderProviderCache.put(wv, holder);
                }
                provider = holder;
            } else {
                provider = new WebViewProviderHolder(WebViewProviderLoader.provider.createWebView(wv));
            }
            // Here the array has a single element, the asset origin.
            String[] allowedOriginsArray = (String[]) allowedOrigins.toArray(new String[0]);
            ProfileInstallerBridge listener = new ProfileInstallerBridge(encapsulator);
            // Messages that the page posts on "FlexChannel" pass through the adapter to a listener
            // wrapping a kind-4 ActivityHolder around this activity.
            provider.provider.addWebMessageListener("FlexChannel", allowedOriginsArray, new MessageListenerAdapter(listener));

            // Added to the root after the channel is registered and before the page is loaded.
            rootLayout.addView(wv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            this.webView = wv;
        }

        // «Назад» → сначала во фронт.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 back gestures go through the dispatcher callback; on older versions
            // onBackPressed handles them.
            OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
            BackInvokeCallback callback = new BackInvokeCallback(this);
            BackCallbackRegistrar.register(dispatcher, callback);
        }

        // Слушаем состояние VPN, не создавая сервис.
        try {
            // Flags 0 means no BIND_AUTO_CREATE. The binding connects only while the service is
            // running for some other reason. Any failure is swallowed so the UI still opens.
            bindService(new Intent(this, FlexVpnService.class), serviceConnection, 0);
        } catch (Throwable ignored) {
        }

        if (this.webView != null) {
            boolean assetsAvailable;
            try {
                getAssets().open("ui/index.html").close();
                assetsAvailable = true;
            } catch (Throwable t) {
                assetsAvailable = false;
            }

            // The page is fetched over https from the virtual asset host, so its origin matches
            // the one the channel allows.
            webView.loadUrl("https://appassets.androidplatform.net/assets/ui/index.html");
        }

        // Автоподключение — только при чистом старте.
        if (savedInstanceState == null) {
            // Reads the same "flex" file that startVpnService writes lastServer into.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("flex", Context.MODE_MULTI_PROCESS);
            boolean autoConnect = prefs.getBoolean("autoconnect", false);
            String name = prefs.getString("lastServer", "");
            // A missing or null name becomes "", which fails the length check below.
            if (name == null) {
                name = "";
            }

            // Both must hold: autoconnect is on and a last server name was saved.
            if (autoConnect && name.length() != 0) {
                String currentState = VpnUtils.getVpnState(this).state;
                boolean connecting;
                // A state of "on" or "connecting" skips auto-connect, so a live tunnel is not
                // started a second time. Any other state, null included, goes on.
                if (VpnUtils.nullSafeEquals(currentState, "on")) {
                    connecting = true;
                } else if (VpnUtils.nullSafeEquals(currentState, "connecting")) {
                    connecting = true;
                } else {
                    connecting = false;
                }

                if (!connecting) {
                    // The cache may be null, and the index is negative when no entry has these
                    // remarks. Only a found index is queued, for example index 3 for a matching
                    // name.
                    JSONArray subs = SubscriptionUtils.readSubCache(this);
                    if (subs != null) {
                        int index = SubscriptionUtils.indexOfRemarks(name, subs);
                        if (index >= 0) {
                            Logger.log("Автоподключение при запуске");
                            queueConnect(index, name);
                        }
                    }
                }
            }
        }
    }

    /**
     * Created with the activity object, so it exists before onCreate binds it and onDestroy
     * unbinds it.
     */
    public final VpnServiceConnection serviceConnection = new VpnServiceConnection(this);

    @Override
    public final void onBackPressed() {
        if (this.webView == null) {
            // With no WebView, back sends the task to the background instead of finishing the
            // activity.
            moveTaskToBack(true);
        } else {
            // The script calls window.__fxBack when it is defined and returns true only for a
            // truthy result. A missing hook or a thrown error yields false. BackPressCallback
            // receives that result to decide what back does next.
            this.webView.evaluateJavascript(
                    "(function(){try{return !!(window.__fxBack&&window.__fxBack());}catch(e){return false;}})()",
                    new BackPressCallback(this));
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Buffered log output is written out each time the activity pauses.
        Logger.flushLog();
    }

    @Override
    public final void onDestroy() {
        // The listener is removed first, so later broadcasts do not reach this activity. An unbind
        // that fails, for example because the bind never succeeded, is ignored.
        StatusBroadcaster.listeners.remove(stateListener);
        try {
            unbindService(serviceConnection);
        } catch (Throwable ignored) {
        }
        if (this.webView != null) {
            // The WebView is detached from its parent before destroy() is called.
            ViewParent parent = this.webView.getParent();
            ViewGroup vg = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (vg != null) {
                vg.removeView(this.webView);
            }
            this.webView.destroy();
        }
        this.webView = null;
        Logger.flushLog();
        super.onDestroy();
    }

    public static void broadcastError(int index, String name, String error) {
        try {
            // Example: index 2 with name "NL" gives
            // {"state":"error","id":"2","name":"NL","since":<now in ms>,"error":...}. The id is
            // sent as a string.
            JSONObject data = new JSONObject()
                    .put("state", "error")
                    .put("id", String.valueOf(index))
                    .put("name", name)
                    .put("since", System.currentTimeMillis())
                    .put("error", error);
            StatusBroadcaster.broadcast("state", data);
        } catch (Throwable t) {
            // sneakyThrow always throws the original throwable, for example a JSONException. The
            // throw keyword here only satisfies the compiler.
            throw sneakyThrow(t);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions == null) {
            throw new NullPointerException();
        }
        if (grantResults == null) {
            throw new NullPointerException();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 11 is the notification request sent by queueConnect. The VPN step follows whatever the
        // grant result, so refusing notifications does not block connecting.
        if (requestCode == 11) {
            requestVpnPermission();
        }
    }

    /**
     * Stores the target first, because both permission paths resume from pendingConnect and not
     * from these arguments.
     */
    public final void queueConnect(int index, String name) {
        pendingConnect = new NodePair(index, name);
        if (Build.VERSION.SDK_INT >= 33) {
            int permission = checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("flex", Context.MODE_MULTI_PROCESS);
                boolean asked = prefs.getBoolean("notifAsked", false);
                // The prompt is shown at most once per install, because notifAsked is saved as
                // true before the request. Later calls go straight to the VPN step even if
                // permission is still denied.
                if (!asked) {
                    SharedPreferences prefs2 = getApplicationContext().getSharedPreferences("flex", Context.MODE_MULTI_PROCESS);
                    prefs2.edit().putBoolean("notifAsked", true).apply();
                    requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 11);
                    // The flow continues in onRequestPermissionsResult.
                    return;
                }
            }
        }
        requestVpnPermission();
    }

    /**
     * Does nothing if no connect is pending.
     */
    public final void requestVpnPermission() {
        NodePair current = this.pendingConnect;
        if (current != null) {
            Intent prepare;
            try {
                // A null intent means VPN consent is already given, so the service starts at once.
                // An exception from prepare is treated the same way.
                prepare = VpnService.prepare(this);
            } catch (Exception e) {
                prepare = null;
            }
            if (prepare == null) {
                pendingConnect = null;
                startVpnService(((Number) current.first).intValue(), (String) current.second);
                return;
            }

            try {
                // Request code 10 is matched in onActivityResult. pendingConnect stays set until
                // that result arrives.
                startActivityForResult(prepare, 10);
            } catch (Exception e) {
                pendingConnect = null;
                broadcastError(((Number) current.first).intValue(), (String) current.second, "Не удалось запросить разрешение на VPN");
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored and leave pendingConnect untouched.
        if (requestCode != 10) {
            return;
        }

        NodePair current = this.pendingConnect;
        if (current == null) {
            return;
        }

        String name = (String) current.second;
        int index = ((Number) current.first).intValue();

        // Cleared before either branch, so a repeated result cannot start the service twice.
        this.pendingConnect = null;
        // -1 is Activity.RESULT_OK. Any other code is reported to the page as an error.
        if (resultCode == -1) {
            startVpnService(index, name);
        } else {
            Logger.log("Разрешение на VPN не выдано");
            broadcastError(index, name, "Разрешите VPN-подключение, чтобы включить защиту");
        }
    }

    public final void startVpnService(int index, String name) {
        try {
            // A null name throws here and is caught below, so the caller gets an error broadcast
            // instead of a crash.
            if (name == null) {
                throw new NullPointerException();
            }
            // commit writes synchronously, so lastServer is on disk before the service starts and
            // is there for auto-connect on the next launch.
            getApplicationContext().getSharedPreferences("flex", Context.MODE_MULTI_PROCESS).edit().putString("lastServer", name).commit();
            Intent serviceConnectIntent = new Intent(this, FlexVpnService.class)
                    .setAction("com.ellalix.vpn.CONNECT")
                    .putExtra("index", index)
                    .putExtra("name", name);
            // From API 26 the start goes through ServiceStarter; older versions use a plain
            // startService.
            if (Build.VERSION.SDK_INT >= 26) {
                ServiceStarter.start(this, serviceConnectIntent);
            } else {
                startService(serviceConnectIntent);
            }
        } catch (Exception e) {
            Logger.log("Не удалось запустить службу VPN: " + e.getClass().getSimpleName());
            broadcastError(index, name, "Не удалось запустить VPN");
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        if (intent == null) {
            throw new NullPointerException();
        }
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent return the newest launch intent.
        setIntent(intent);
    }

    // Пробрасывает проверяемое исключение без объявления в сигнатуре.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is rethrown unchanged
        // without a throws clause for checked types.
        throw (T) thrown;
    }
}
