/*
 * Runs the VPN connection: it resolves a server from the cached subscription list, builds an Xray
 * config with the app and site split rules, establishes the TUN interface and hands its descriptor
 * to the core through VpnController. Start commands are queued on a single-thread executor, so
 * connect, disconnect and split updates run one at a time in arrival order. Each state change
 * ("connecting", "on", "off", "error") is saved through VpnController.saveState with server index,
 * name and PID, and the notification with id 1 is refreshed to match.
 */
package com.ellalix.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import libv2ray.CoreController;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ActionRunnable;
import unnamed.ActivityHolder;
import unnamed.DomainMatcher;
import unnamed.Failure;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.NamedThreadFactory;
import unnamed.NotificationAction;
import unnamed.NotificationBuilder;
import unnamed.NotificationHelper;
import unnamed.ProcessFinder;
import unnamed.SafePattern;
import unnamed.Sentinels;
import unnamed.SetUtils;
import unnamed.SplitApps;
import unnamed.SplitConfig;
import unnamed.SplitSites;
import unnamed.StringsKt;
import unnamed.SubscriptionUtils;
import unnamed.TaskRunner;
import unnamed.VpnController;
import unnamed.VpnException;
import unnamed.VpnServiceTask;
import unnamed.VpnState;
import unnamed.VpnUtils;
import unnamed.WindowCompat;
import unnamed.XrayConfigBuilder;

public final class FlexVpnService extends VpnService {
    public static final int NO_FLAGS = 0;
    /**
     * Split settings the running core was started with; assigned only after startCore succeeds.
     */
    public SplitConfig activeConfig;
    /**
     * One worker thread: start commands and the revoke handler queue tasks here so they never
     * overlap.
     */
    public final ExecutorService executor;
    /**
     * Position of the connected server in the cached list; -1 until connect resolves one.
     */
    public int serverIndex;
    public String serverName;
    /**
     * Holds "off", "connecting", "on" or "error", the same value written into each saved VpnState.
     */
    public String state;
    /**
     * Current TUN descriptor, null when disconnected; connect swaps it, stopTunnel and onDestroy
     * close it.
     */
    public ParcelFileDescriptor tunnel;

    public FlexVpnService() {
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
        this.serverIndex = -1;
        this.serverName = "";
        this.state = "off";
    }

    /**
     * Returns null for a package that is not installed, so callers simply skip it.
     */
    public final Integer uidOf(String packageName) {
        try {
            return Integer.valueOf(getPackageManager().getApplicationInfo(packageName, 0).uid);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public final ParcelFileDescriptor establishTunnel(SplitApps splitApps, boolean splitInCore) {
        // When splitInCore is true, onlyMode is false and basePackages is empty, so the builder
        // only excludes the presets and this app while the core does the per-app routing.
        // establish returns null if VPN consent is missing, which connect turns into an error.
        VpnService.Builder builderSetMtu = new VpnService.Builder().setSession("FLEX VPN").setMtu(1500);
        VpnService.Builder builderAddAddress = builderSetMtu.addAddress("172.19.0.1", 30);
        // VpnService.Builder rejects mixing allowed and disallowed apps on one builder, so "only"
        // mode builds an allow-list and every other mode a deny-list.
        boolean onlyMode = splitApps.mode.equals("only") && !splitInCore;
        // In "only" mode routes are added only once at least one application was allowed
        boolean addRoutes = !onlyMode;
        if (onlyMode) {
            Set setPlusElement = SetUtils.plusElement("ru.oneme.app", SetUtils.dropFirstMatch(SetUtils.minus(splitApps.packages, SplitApps.PRESET_PACKAGES), getPackageName()));
            ArrayList arrayList = new ArrayList();
            Iterator it = SplitApps.PRESET_PACKAGES.iterator();
            while (it.hasNext()) {
                Integer numUidOf = uidOf((String) it.next());
                if (numUidOf != null) {
                    arrayList.add(numUidOf);
                }
            }
            Set set = ListUtils.toSet(arrayList);
            Iterator it2 = setPlusElement.iterator();
            while (it2.hasNext()) {
                String packageName = (String) it2.next();
                Integer uid = uidOf(packageName);
                // A package is allowed only if installed and its UID differs from every preset
                // package's UID; "ru.oneme.app" skips the UID check. Example: presets resolve to
                // {10100}; a user package with UID 10100 is skipped, one with 10200 is allowed and
                // enables routing.
                if (uid != null && (!set.contains(Integer.valueOf(uid.intValue())) || packageName.equals("ru.oneme.app"))) {
                    try {
                        builderAddAddress.addAllowedApplication(packageName);
                        // A package that disappears before addAllowedApplication is skipped
                        // without enabling routes.
                        addRoutes = true;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
            }
        } else {
            // The user's packages join the deny-list only in "except" mode without core splitting;
            // presets and this app's own package are always added, keeping the app's own
            // connections off the tunnel, and the set then goes through dropFirstMatch with
            // "ru.oneme.app".
            Set basePackages = splitApps.mode.equals("except") && !splitInCore ? splitApps.packages : Sentinels.EMPTY_SET;
            LinkedHashSet linkedHashSet = SetUtils.plus(basePackages, SplitApps.PRESET_PACKAGES);
            Iterator it3 = SetUtils.dropFirstMatch(SetUtils.plusElement(getPackageName(), linkedHashSet), "ru.oneme.app").iterator();
            while (it3.hasNext()) {
                try {
                    builderAddAddress.addDisallowedApplication((String) it3.next());
                } catch (PackageManager.NameNotFoundException e2) {
                }
            }
        }
        if (addRoutes) {
            builderAddAddress.addRoute("0.0.0.0", 0);
            builderAddAddress.addDnsServer("1.1.1.1");
        }
        if (addRoutes) {
            builderAddAddress.addAddress("fdfe:dcba:9876::1", 126);
            builderAddAddress.addRoute("::", 0);
        }
        if (Build.VERSION.SDK_INT >= 29) {
            WindowCompat.setUnmetered(builderAddAddress);
        }
        builderAddAddress.setConfigureIntent(buildMainIntent());
        return builderAddAddress.establish();
    }

    public final void showForeground(String name) {
        Notification notification = buildNotification(name, false);
        // API 34 needs a foreground service type, here special use; older releases get 0.
        int serviceType = Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : NO_FLAGS;
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                NotificationHelper.startForegroundWithTypes(this, notification, serviceType);
            } else if (Build.VERSION.SDK_INT >= 29) {
                NotificationHelper.startForegroundCompat(this, notification, serviceType);
            } else {
                startForeground(1, notification);
            }
        } catch (Exception e) {
            Logger.log("Не удалось показать уведомление службы: ".concat(e.getClass().getSimpleName()));
        }
    }

    public final Notification buildNotification(String name, boolean connected) {
        // Tapping the action sends DISCONNECT back to this service; request code 1 with
        // FLAG_UPDATE_CURRENT lets every rebuild reuse the same PendingIntent.
        PendingIntent service = PendingIntent.getService(this, 1, new Intent(this, FlexVpnService.class).setAction("com.ellalix.vpn.DISCONNECT"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Drop emoji, symbols, tag characters, variation selectors and joiners
        StringBuilder sb = new StringBuilder();
        int length = name.length();
        int i = 0;
        while (i < length) {
            int iCodePointAt = Character.codePointAt(name, i);
            i += Character.charCount(iCodePointAt);
            if (!(126976 <= iCodePointAt && iCodePointAt < 129792) && !((9728 <= iCodePointAt && iCodePointAt < 10176) || ((11008 <= iCodePointAt && iCodePointAt < 11264) || ((917504 <= iCodePointAt && iCodePointAt < 917632) || iCodePointAt == 65039 || iCodePointAt == 65038 || iCodePointAt == 8205 || iCodePointAt == 8419)))) {
                sb.appendCodePoint(iCodePointAt);
            }
        }
        // The filtered name is trimmed and runs of two or more whitespace characters become one
        // space, so "Fast   Node " shows as "Fast Node"; a name made only of removed characters
        // leaves empty text.
        String string = StringsKt.trim(sb.toString()).toString();
        Pattern pattern2 = Pattern.compile("\\s{2,}");
        String strReplaceAll = pattern2.matcher(string).replaceAll(" ");
        NotificationBuilder notificationBuilder = new NotificationBuilder(this);
        notificationBuilder.notification.icon = R.drawable.ic_stat_flex;
        notificationBuilder.color = -1697910;
        notificationBuilder.contentTitle = NotificationBuilder.textOf(connected ? "FLEX VPN · подключено" : "FLEX VPN · подключение…");
        notificationBuilder.contentText = NotificationBuilder.textOf(strReplaceAll);
        notificationBuilder.addFlag(2);
        notificationBuilder.addFlag(8);
        notificationBuilder.showWhen = false;
        notificationBuilder.category = "service";
        notificationBuilder.priority = -1;
        notificationBuilder.visibility = 1;
        notificationBuilder.contentIntent = buildMainIntent();
        notificationBuilder.actions.add(new NotificationAction(service));
        return notificationBuilder.build();
    }

    public final PendingIntent buildMainIntent() {
        // Used both for the notification tap and as the VPN's configure intent; SINGLE_TOP brings
        // an existing MainActivity forward instead of stacking another.
        return PendingIntent.getActivity(this, NO_FLAGS, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * reason only appears in the log, and applyingSplit both bypasses the fast path and feeds
     * splitApplied. Every failure ends in stopTunnel with its message, leaving state "error".
     */
    public final void connect(int requestedIndex, String name, String reason, boolean applyingSplit) {
        SplitConfig splitConfig;
        // Fast path: if already "on", the core reports running, a tunnel exists and the same
        // non-empty name is requested, only state and notification are republished. An exception
        // while asking the core counts as not running, so a full reconnect follows.
        if (!applyingSplit && VpnUtils.nullSafeEquals(this.state, "on")) {
            Object running = Boolean.FALSE;
            try {
                CoreController coreController = VpnController.coreController;
                if (coreController != null) {
                    running = Boolean.valueOf(coreController.getIsRunning());
                }
            } catch (Throwable th) {
                running = new Failure(th);
            }
            if (((Boolean) (running instanceof Failure ? Boolean.FALSE : running)).booleanValue() && this.tunnel != null && name.length() > 0 && name.equals(this.serverName)) {
                Logger.log("VPN уже подключён");
                this.state = "on";
                VpnController.INSTANCE.saveState(this, new VpnState("on", this.serverIndex, this.serverName, System.currentTimeMillis(), null, Process.myPid(), false, 64));
                Object systemService = getSystemService("notification");
                try {
                    ((NotificationManager) systemService).notify(1, buildNotification(this.serverName, true));
                    return;
                } catch (Throwable th2) {
                    return;
                }
            }
        }
        try {
            JSONArray servers = SubscriptionUtils.readSubCache(this);
            if (servers == null) {
                throw new VpnException("Нет сохранённого списка серверов. Откройте приложение и обновите список.");
            }
            int index = requestedIndex;
            // Example: requestedIndex 3 and name "B" while entry 3 has remarks "A": indexOfRemarks
            // returning 5 picks 5, returning -1 keeps 3. An empty name uses requestedIndex
            // unchecked.
            if (name.length() > 0) {
                JSONObject listed = servers.optJSONObject(requestedIndex);
                if (!VpnUtils.nullSafeEquals(listed != null ? listed.optString("remarks") : null, name) && (index = SubscriptionUtils.indexOfRemarks(name, servers)) < 0) {
                    index = requestedIndex;
                }
            }
            // Covers -1 from autostart when no remarks match, and lists that shrank since the
            // index was chosen.
            if (index < 0 || index >= servers.length()) {
                throw new VpnException("Сервер не найден в списке. Обновите список серверов.");
            }
            JSONObject server = servers.getJSONObject(index);
            this.serverIndex = index;
            this.serverName = server.optString("remarks", "");
            // State and notification are published before the slow steps so the UI shows
            // "connecting" at once.
            this.state = "connecting";
            VpnController.INSTANCE.saveState(this, new VpnState("connecting", this.serverIndex, this.serverName, System.currentTimeMillis(), null, Process.myPid(), false, 64));
            showForeground(this.serverName);
            Logger.log("Подключение VPN (" + reason + ")");
            SplitApps splitApps = VpnController.loadSplitApps(this);
            SplitSites splitSites = VpnController.loadSplitSites(this);
            SplitConfig splitConfig2 = new SplitConfig(splitApps, splitSites);
            // App splitting moves into the core only on API 29 and later, with an app filter other
            // than "all" and a non-empty site list for the VPN; otherwise establishTunnel filters
            // apps itself.
            boolean splitInCore = Build.VERSION.SDK_INT >= 29 && !splitApps.mode.equals("all") && !splitSites.vpn.isEmpty();
            String config = XrayConfigBuilder.buildConfig(server, splitSites, DomainMatcher.FACTORY.loadSitePolicy(this), splitInCore);
            // Consent is checked after the config is built but before the core is touched.
            if (VpnService.prepare(this) != null) {
                throw new VpnException("Нет разрешения на VPN. Откройте приложение и нажмите «Подключить».");
            }
            VpnController vpnController = VpnController.INSTANCE;
            // Order matters: the core is initialised and geo assets installed for this config, the
            // running core is stopped, and only then is a new TUN established.
            vpnController.initCore(this);
            VpnController.installGeoAssets(this, config);
            vpnController.stopCore();
            ParcelFileDescriptor newTunnel = establishTunnel(splitApps, splitInCore);
            if (newTunnel == null) {
                throw new VpnException("Система не дала создать VPN-подключение");
            }
            // The old descriptor is closed only after the new one exists; close errors are
            // ignored.
            ParcelFileDescriptor parcelFileDescriptor = this.tunnel;
            this.tunnel = newTunnel;
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (Throwable th3) {
                }
            }
            try {
                if (Build.VERSION.SDK_INT >= 29 && splitInCore) {
                    boolean zEquals = splitConfig2.apps.mode.equals("only");
                    // UIDs for the core come from the user's packages minus presets, passed
                    // through dropFirstMatch with "ru.oneme.app", which "only" mode adds back;
                    // uninstalled packages drop out.
                    Set setDropFirstMatch = SetUtils.dropFirstMatch(SetUtils.minus(splitConfig2.apps.packages, SplitApps.PRESET_PACKAGES), "ru.oneme.app");
                    if (zEquals) {
                        setDropFirstMatch = SetUtils.plusElement("ru.oneme.app", setDropFirstMatch);
                    }
                    ArrayList arrayList = new ArrayList();
                    Iterator it = setDropFirstMatch.iterator();
                    while (it.hasNext()) {
                        Integer numUidOf = uidOf((String) it.next());
                        if (numUidOf != null) {
                            arrayList.add(numUidOf);
                        }
                    }
                    Set set = ListUtils.toSet(arrayList);
                    // The ProcessFinder is registered on the shared coreController while holding
                    // the VpnController.INSTANCE monitor.
                    synchronized (VpnController.INSTANCE) {
                        ConnectivityManager connectivityManager = getApplicationContext().getSystemService(ConnectivityManager.class);
                        CoreController coreController2 = VpnController.coreController;
                        if (coreController2 != null) {
                            coreController2.registerProcessFinder(new ProcessFinder(set, zEquals, connectivityManager));
                        }
                    }
                }
                VpnController.INSTANCE.startCore(newTunnel.getFd(), config);
                splitConfig = splitConfig2;
            } catch (Exception e) {
                // Any exception from gathering UIDs, registering the finder or startCore becomes
                // this single VpnException, reported by the outer catch.
                throw new VpnException("Не удалось запустить ядро");
            }
            this.activeConfig = splitConfig;
            // True only when this run applied split settings and the saved settings still equal
            // them; a change made while connecting leaves it false.
            boolean splitApplied = applyingSplit && splitConfig.equals(new SplitConfig(VpnController.loadSplitApps(this), VpnController.loadSplitSites(this)));
            this.state = "on";
            VpnController.INSTANCE.saveState(this, new VpnState("on", this.serverIndex, this.serverName, System.currentTimeMillis(), null, Process.myPid(), splitApplied, 64));
            Object systemService2 = getSystemService("notification");
            try {
                ((NotificationManager) systemService2).notify(1, buildNotification(this.serverName, true));
            } catch (Throwable th4) {
            }
            Logger.log("VPN подключён");
        } catch (Exception e) {
            String message;
            if (e instanceof VpnException) {
                message = e.getMessage();
            } else {
                message = "Не удалось подключиться";
            }
            Logger.log("Ошибка: ".concat(message));
            stopTunnel(message, true);
        }
    }

    /**
     * Stops the core before closing the descriptor. The state becomes "error" only when error is
     * non-null and asError is true, so stopTunnel(null, true) records "off". stopForeground(1)
     * removes the notification and stopSelf ends the service; "Отключено" is logged only for a
     * clean stop.
     */
    public final void stopTunnel(String error, boolean asError) {
        VpnController.INSTANCE.stopCore();
        try {
            ParcelFileDescriptor parcelFileDescriptor = this.tunnel;
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
            }
        } catch (Throwable th) {
        }
        this.tunnel = null;
        String newState = "off";
        if (error != null && asError) {
            newState = "error";
        }
        this.state = newState;
        VpnController.INSTANCE.saveState(this, new VpnState(newState, this.serverIndex, this.serverName, System.currentTimeMillis(), error, Process.myPid(), false, 64));
        stopForeground(1);
        stopSelf();
        if (error == null) {
            Logger.log("Отключено");
        }
    }

    @Override // android.app.Service
    public final IBinder onBind(Intent intent) {
        // Only the system's VPN binding action gets VpnService's own binder; any other bind gets
        // an empty Binder.
        if (!VpnUtils.nullSafeEquals(intent != null ? intent.getAction() : null, "android.net.VpnService")) {
            return new Binder();
        }
        return super.onBind(intent);
    }

    @Override // android.app.Service
    public final void onCreate() {
        super.onCreate();
        // This service, wrapped in an ActivityHolder, becomes the core-stopped callback; onDestroy
        // clears it before tearing down.
        VpnController.coreStoppedCallback = new ActivityHolder(2, this);
    }

    @Override // android.net.VpnService, android.app.Service
    public final void onDestroy() {
        VpnController vpnController = VpnController.INSTANCE;
        VpnController.coreStoppedCallback = null;
        // Teardown runs only when a tunnel is still open, so a state already saved by stopTunnel
        // is not overwritten.
        if (this.tunnel != null) {
            vpnController.stopCore();
            try {
                ParcelFileDescriptor parcelFileDescriptor = this.tunnel;
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            } catch (Throwable th) {
            }
            this.tunnel = null;
            this.state = "off";
            VpnController.INSTANCE.saveState(this, new VpnState("off", this.serverIndex, this.serverName, System.currentTimeMillis(), null, Process.myPid(), false, 64));
        }
        // Tasks already queued still run after shutdown, but new ones are rejected.
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override // android.net.VpnService
    public final void onRevoke() {
        Logger.log("VPN отозван системой");
        // Executing on a shut-down executor throws RejectedExecutionException, so a revoke after
        // onDestroy is only logged.
        if (this.executor.isShutdown()) {
            return;
        }
        this.executor.execute(new VpnServiceTask(this, 0));
    }

    @Override // android.app.Service
    public final int onStartCommand(Intent intent, int flags, int startId) {
        int startMode;
        String action = intent != null ? intent.getAction() : null;
        String stringExtra = "";
        if (action != null) {
            // The action is matched by hash code and then confirmed with equals; a string with a
            // matching hash but different text falls through to the restore path, like any unknown
            // action.
            int iHashCode = action.hashCode();
            if (iHashCode == 1496734194) {
                if (action.equals("com.ellalix.vpn.DISCONNECT")) {
                    // DISCONNECT returns START_NOT_STICKY (2) so the system does not recreate the
                    // service afterwards; CONNECT and APPLY_SPLIT return START_STICKY (1).
                    startMode = 2;
                    this.executor.execute(new VpnServiceTask(this, 1));
                    return startMode;
                }
            } else if (iHashCode != -1814372556) {
                if (iHashCode == -716016589 && action.equals("com.ellalix.vpn.APPLY_SPLIT")) {
                    startMode = 1;
                    this.executor.execute(new VpnServiceTask(this, 2));
                    return startMode;
                }
            } else if (action.equals("com.ellalix.vpn.CONNECT")) {
                startMode = 1;
                int intExtra = intent.getIntExtra("index", -1);
                String stringExtra2 = intent.getStringExtra("name");
                if (stringExtra2 != null) {
                    stringExtra = stringExtra2;
                }
                // The notification goes up before queuing, since the worker may still be busy; a
                // missing name becomes "".
                showForeground(stringExtra);
                this.executor.execute(new TaskRunner(this, intExtra, stringExtra, 2));
                return startMode;
            }
        }
        // Restore path for a null intent, as when the system restarts a sticky service, or for an
        // unmatched action. The name comes from the "lastServer" preference, else from the saved
        // state.
        VpnState vpnStateLoadState = VpnController.loadState(this);
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("flex", Context.MODE_MULTI_PROCESS);
        String string = sharedPreferences.getString("lastServer", "");
        if (string != null) {
            stringExtra = string;
        }
        if (stringExtra.length() == 0) {
            stringExtra = vpnStateLoadState.serverName;
        }
        showForeground(stringExtra);
        // A null-intent restart whose saved state is neither "on" nor wasOn queues task kind 3 and
        // stops being sticky; otherwise ActionRunnable gets the name and intent.
        if (intent == null && !VpnUtils.nullSafeEquals(vpnStateLoadState.state, "on") && !vpnStateLoadState.wasOn) {
            this.executor.execute(new VpnServiceTask(this, 3));
            return 2;
        }
        this.executor.execute(new ActionRunnable(this, stringExtra, intent, 1));
        return 1;
    }
}
