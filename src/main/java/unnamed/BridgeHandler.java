/*
 * Routes named requests from a UI bridge to VPN, subscription, settings, log, update and
 * split-tunnel operations, and answers each with a JSON object that has an ok flag and may carry
 * an error text. handleMethod is the single entry point: it switches on the method name, reads
 * parameters from the request with defaults, and builds replies through okResponse or
 * errorResponse. Work that must touch the UI goes to the main thread, either posted without
 * waiting or run through runOnMainThread, which blocks the caller for up to five seconds. Saves
 * that change split rules pass through warnIfNotApplied, and settings replies are rebuilt by
 * getSettings.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.ellalix.vpn.FlexVpnService;
import com.ellalix.vpn.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the context and activity that requests act on, plus a worker pool and a handler for the UI
 * thread.
 */
public final class BridgeHandler {
    public final Context context;
    public final MainActivity mainActivity;
    /**
     * Fixed pool of four threads, so the zero keep-alive has no effect; at most 32 tasks can wait
     * in its queue, and under the default rejection policy a further submit throws.
     */
    public final ThreadPoolExecutor executor;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whatever thread
     * called handleMethod.
     */
    public final Handler mainHandler;

    public BridgeHandler(Context context, MainActivity mainActivity) {
        this.context = context;
        this.mainActivity = mainActivity;
        this.executor = new ThreadPoolExecutor(4, 4, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(32), new NamedThreadFactory(1));
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Builds the failure reply with ok false and the given message; any Throwable from put is
     * rethrown unchanged through sneakyThrow, so the method needs no throws clause.
     */
    public static JSONObject errorResponse(String message) {
        try {
            return new JSONObject().put("ok", false).put("error", message);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Success reply with only ok true; callers add their result fields to the returned object.
     */
    public static JSONObject okResponse() throws JSONException {
        return new JSONObject().put("ok", true);
    }

    /**
     * Called after a split-tunnel save, where changed tells whether the stored rules differ from
     * before. Only when they changed and the VPN state is on or connecting is the VPN service
     * started with the apply-split action.
     */
    public final void warnIfNotApplied(JSONObject response, boolean changed) throws JSONException {
        if (!changed) {
            return;
        }
        Set<String> activeStates = SetUtils.setOf(new String[]{"on", "connecting"});
        Context context = this.context;
        if (activeStates.contains(VpnUtils.getVpnState(context).state)) {
            Object started;
            try {
                // startService returns the service's component name, or null when no matching
                // service exists. An exception, such as a refused background start, is wrapped in
                // Failure, so both outcomes reach the same null check.
                started = context.startService(new Intent(context, FlexVpnService.class).setAction("com.ellalix.vpn.APPLY_SPLIT"));
            } catch (Throwable t) {
                started = new Failure(t);
            }
            // A Failure counts as null, so either outcome adds an error text saying the settings
            // were saved and a reconnect is needed. ok stays true because only the error key is
            // added.
            if ((started instanceof Failure ? null : started) == null) {
                response.put("error", "Настройки сохранены. Переподключите VPN, чтобы применить их");
            }
        }
    }

    /**
     * Returns the reply for the named method; an unknown name yields an error reply, not an
     * exception. Checked exceptions from file, network, digest and JSON work reach the caller
     * unless a case catches them.
     */
    public final JSONObject handleMethod(String method, JSONObject request) throws IOException, IllegalAccessException, InterruptedException, InvocationTargetException, NoSuchAlgorithmException, JSONException {
        switch (method) {
            case "ping":
                JSONArray targets = request.optJSONArray("targets");
                // Pinging runs on the broadcaster's executor, so ok only means the task was
                // queued. A missing targets array becomes an empty one.
                StatusBroadcaster.executor.execute(new PingTask(this.context, targets == null ? new JSONArray() : targets));
                return okResponse();
            case "connect":
                String idText = request.optString("id", "");
                // optString turns a JSON number 3 into "3", so both forms usually parse here;
                // optInt is the fallback and gives -1 for text such as "abc".
                Integer parsedId = StringsKt.toIntOrNull(idText);
                int serverId = parsedId != null ? parsedId : request.optInt("id", -1);
                JSONArray cachedList = SubscriptionUtils.readSubCache(this.context);
                if (cachedList == null) {
                    return errorResponse("Сначала загрузите список серверов");
                }
                // The id is an index into the cached array. optJSONObject gives null for -1, for
                // an index past the end or for a non-object entry, and all of these report an
                // unknown server.
                JSONObject serverObj = cachedList.optJSONObject(serverId);
                if (serverObj == null) {
                    return errorResponse("Нет такого сервера в списке");
                }
                String remarks = serverObj.optString("remarks", "");
                VpnState vpnState = VpnUtils.getVpnState(this.context);
                // Asking for the server that is already on or connecting does nothing. Matching is
                // by remarks text, so two entries with equal remarks count as the same server.
                if ((VpnUtils.nullSafeEquals(vpnState.state, "on") || VpnUtils.nullSafeEquals(vpnState.state, "connecting")) && VpnUtils.nullSafeEquals(vpnState.serverName, remarks)) {
                    return okResponse();
                }
                Logger.log("Подключение по кнопке");
                // The connect is posted to the main thread without waiting, so the ok reply does
                // not mean the connection succeeded.
                this.mainHandler.post(new TaskRunner(this, serverId, remarks, 0));
                return okResponse();
            case "disconnect":
                Logger.log("Отключение по кнопке");
                VpnUtils.disconnectVpn(this.context);
                return okResponse();
            case "state":
                return VpnUtils.stateToJson(this.context, VpnUtils.getVpnState(this.context));
            case "servers":
                String subUrl = request.optString("subUrl", "");
                boolean force = request.optBoolean("force", false);
                // The trimmed URL must match the subscription pattern as a whole; groups 1 and 2
                // are then read as host and token.
                String trimmedUrl = StringsKt.trim(subUrl).toString();
                Matcher matcher = SubscriptionUtils.SUBSCRIPTION_URL_PATTERN.pattern.matcher(trimmedUrl);
                MatchCursor match = !matcher.matches() ? null : new MatchCursor(matcher, trimmedUrl);
                SubscriptionResult subscriptionResult;
                if (match == null) {
                    JSONArray cachedServers = SubscriptionUtils.readSubCache(this.context);
                    // Blank means every character is whitespace or a space character. Both tests
                    // are needed: isWhitespace misses the non-breaking space and isSpaceChar
                    // misses tab and newline.
                    boolean blankUrl = true;
                    for (int i = 0; i < subUrl.length(); i++) {
                        char ch = subUrl.charAt(i);
                        if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                            blankUrl = false;
                            break;
                        }
                    }
                    // An empty field with a cached list shows that list marked cached. Any other
                    // non-matching input, including an empty field with no cache, gives the
                    // invalid-link error.
                    if (blankUrl && cachedServers != null) {
                        subscriptionResult = new SubscriptionResult(true, cachedServers, true, null);
                    } else {
                        subscriptionResult = new SubscriptionResult(false, null, false, "Неверная ссылка подписки");
                    }
                } else {
                    String subHost = (String) match.groupValues().get(1);
                    String token = (String) match.groupValues().get(2);
                    // The metadata is keyed by a SHA-256 digest of the token in lowercase hex, two
                    // digits per byte, 64 characters in all; %02x prints negative bytes unsigned,
                    // so -1 becomes ff.
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] hash = digest.digest(token.getBytes(StandardCharsets.UTF_8));
                    StringBuilder builder = new StringBuilder();
                    for (byte b : hash) {
                        builder.append(String.format("%02x", b));
                    }
                    String tokenHash = builder.toString();
                    Collection directUrls = Collections.singletonList(trimmedUrl);
                    ArrayList<String> mirrorHosts = new ArrayList<>();
                    for (String mirrorHost : SubscriptionUtils.ALLOWED_HOSTS) {
                        if (!VpnUtils.nullSafeEquals(mirrorHost, subHost)) {
                            mirrorHosts.add(mirrorHost);
                        }
                    }
                    ArrayList<String> mirrorUrls = new ArrayList<>(IterableUtils.collectionSize(mirrorHosts));
                    for (String mirrorHost : mirrorHosts) {
                        mirrorUrls.add("https://" + mirrorHost + "/" + token);
                    }
                    ArrayList<String> urls = new ArrayList<>(directUrls.size() + mirrorUrls.size());
                    urls.addAll(directUrls);
                    urls.addAll(mirrorUrls);
                    JSONObject meta;
                    try {
                        // A missing or unparseable metadata file leaves meta null, which turns off
                        // both the fresh-cache shortcut and the stale-cache fallback.
                        meta = new JSONObject(FileUtils.readText(new File(this.context.getFilesDir(), "sub_meta.json")));
                    } catch (Throwable t) {
                        meta = null;
                    }
                    // Each path out of this block sets subscriptionResult, either before break
                    // resolve or in the final assignment.
                    resolve:
                    {
                        // a fresh cache for the same token is reused for up to a minute
                        if (!force && meta != null && VpnUtils.nullSafeEquals(meta.optString("tok"), tokenHash)) {
                            // Only an age from 0 to 59999 ms reuses the cache. A saved time 1000
                            // with now 45000 gives 44000 and reuses it; now 61000 gives 60000 and
                            // fetches. A saved time in the future gives a negative age and also
                            // fetches.
                            long age = System.currentTimeMillis() - meta.optLong("time");
                            if (0L <= age && age < 60000L) {
                                JSONArray cachedServers = SubscriptionUtils.readSubCache(this.context);
                                if (cachedServers != null) {
                                    subscriptionResult = new SubscriptionResult(true, cachedServers, false, null);
                                    break resolve;
                                }
                            }
                        }
                        // Starts with the no-connection text so there is always a message. Each
                        // failure overwrites it, so the reply names only the last host's problem.
                        String lastError = "Нет связи с сервером подписки";
                        for (String url : urls) {
                            // The host is read outside the try, so a malformed URL throws
                            // MalformedURLException out of handleMethod instead of moving on to
                            // the next mirror.
                            String host = new URL(url).getHost();
                            try {
                                // lets the checked InterruptedException be caught below
                                if (false) {
                                    throw new InterruptedException();
                                }
                                // The body is parsed before it is saved, so when parsing throws,
                                // nothing is written to the cache and the next URL is tried.
                                String body = SubscriptionUtils.fetchSubscription(this.context, url);
                                JSONArray fetchedServers = SubscriptionUtils.parseSubscriptionArray(body);
                                SubscriptionUtils.saveSubscription(this.context, tokenHash, body);
                                Logger.log("Подписка: " + fetchedServers.length() + " пунктов с " + host);
                                subscriptionResult = new SubscriptionResult(true, fetchedServers, false, null);
                                break resolve;
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag and stops trying mirrors. Control
                                // then reaches the stale-cache fallback with the lastError held so
                                // far.
                                Thread.currentThread().interrupt();
                                break;
                            } catch (HttpStatusException e) {
                                int code = e.statusCode;
                                // 401, 403 and 404 are reported as a missing subscription; any
                                // other status is reported as a server error with its code.
                                if (code != 401 && code != 403 && code != 404) {
                                    lastError = "Сервер подписки ответил ошибкой (код " + code + ")";
                                } else {
                                    lastError = "Подписка не найдена (код " + code + ")";
                                }
                                Logger.log("Подписка: " + host + " ответил HTTP " + code);
                            } catch (JSONException e) {
                                lastError = "Сервер подписки прислал неверные данные";
                                Logger.log("Подписка: " + host + " — не JSON-список");
                            } catch (Exception e) {
                                Logger.log("Подписка: " + host + " не ответил (" + e.getClass().getSimpleName() + ")");
                                lastError = "Нет связи с сервером подписки";
                            }
                        }
                        // Once every URL has failed, a cached list for the same token is shown as
                        // cached with the last error, whatever its age and even when force was
                        // set.
                        if (meta != null && VpnUtils.nullSafeEquals(meta.optString("tok"), tokenHash)) {
                            JSONArray cachedServers = SubscriptionUtils.readSubCache(this.context);
                            if (cachedServers != null) {
                                Logger.log("Подписка: показан сохранённый список");
                                subscriptionResult = new SubscriptionResult(true, cachedServers, true, lastError);
                                break resolve;
                            }
                        }
                        subscriptionResult = new SubscriptionResult(false, null, false, lastError);
                    }
                }
                // A success reply carries the summarized list and may also carry cached and error,
                // so ok true together with an error means a saved list was shown.
                if (subscriptionResult.success && subscriptionResult.servers != null) {
                    JSONObject response = okResponse().put("servers", SubscriptionUtils.summarizeServers(subscriptionResult.servers));
                    if (subscriptionResult.cached) {
                        response.put("cached", true);
                    }
                    if (subscriptionResult.error != null) {
                        response.put("error", subscriptionResult.error);
                    }
                    return response;
                }
                // A failed result with no error text gets a generic message.
                return errorResponse(subscriptionResult.error == null ? "Не удалось получить список серверов" : subscriptionResult.error);
            case "checkUpdate":
                return UpdateChecker.checkForUpdate();
            case "installUpdate":
                // Uses the URL kept from the last update check when there is one. Otherwise it
                // checks now and treats an empty url as no update.
                String downloadUrl = UpdateChecker.downloadUrl;
                if (downloadUrl == null) {
                    downloadUrl = UpdateChecker.checkForUpdate().optString("url", "");
                    if (downloadUrl.length() == 0) {
                        downloadUrl = null;
                    }
                }
                if (downloadUrl == null) {
                    return errorResponse("Обновлений нет");
                }
                // Only an exact Boolean.TRUE from the main-thread task counts as success; a null
                // left by the five-second timeout gives the error.
                return VpnUtils.nullSafeEquals(runOnMainThread(new DeferredTask(this, downloadUrl, 2)), Boolean.TRUE) ? okResponse() : errorResponse("Не удалось открыть ссылку на обновление");
            case "settings":
                return getSettings();
            case "setSettings":
                JSONObject patch = request.optJSONObject("patch");
                if (patch != null) {
                    // MODE_MULTI_PROCESS makes Android reload the file from disk when it is
                    // fetched. commit writes synchronously, so the getSettings call below reads
                    // the new values.
                    SharedPreferences.Editor editor = this.context.getApplicationContext().getSharedPreferences("flex", Context.MODE_MULTI_PROCESS).edit();
                    // Only these three flags are copied, and other keys in the patch are ignored.
                    // optBoolean stores true only for true or the string "true", so any other
                    // value of a present key stores false.
                    for (String key : Arrays.asList(new String[]{"autoconnect", "autostart", "pingOnStart"})) {
                        if (patch.has(key)) {
                            editor.putBoolean(key, patch.optBoolean(key));
                        }
                    }
                    if (patch.has("lastServer")) {
                        // A lastServer that is not a string, such as null or a number, clears the
                        // stored name to empty.
                        Object lastServerValue = patch.opt("lastServer");
                        String lastServerName = lastServerValue instanceof String ? (String) lastServerValue : null;
                        editor.putString("lastServer", lastServerName == null ? "" : lastServerName);
                    }
                    editor.commit();
                }
                return getSettings();
            case "log":
                JSONObject logResponse = okResponse();
                Context context = this.context;
                // Flushes pending lines first so the files on disk include the newest entries.
                Logger.flushLog();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM HH:mm:ss", Locale.US);
                ArrayList logEntries = new ArrayList();
                // Lines from the ui and vpn files are merged, each tagged with its source. A vpn
                // line "1700", tab, "hello" becomes the pair 1700 and "[vpn] hello".
                Iterator<String> it = Arrays.asList(new String[]{"ui", "vpn"}).iterator();
                while (it.hasNext()) {
                    String source = it.next();
                    File file = new File(context.getFilesDir(), "log_" + source + ".txt");
                    if (file.exists()) {
                        try {
                            for (String line : FileUtils.readLines(file)) {
                                // A line with no tab, a tab as its first character or a
                                // non-numeric prefix is dropped.
                                int tabIndex = line.indexOf('\t', 0);
                                // each line starts with a numeric timestamp followed by a tab
                                Long timestamp = null;
                                if (tabIndex > 0) {
                                    try {
                                        timestamp = Long.parseLong(line.substring(0, tabIndex));
                                    } catch (NumberFormatException e) {
                                        timestamp = null;
                                    }
                                }
                                if (timestamp != null) {
                                    logEntries.add(new NodePair(timestamp, "[" + source + "] " + line.substring(tabIndex + 1)));
                                }
                            }
                        } catch (Throwable t) {
                            // an unreadable log file is skipped from that point on
                        }
                    }
                }
                if (logEntries.size() > 1) {
                    // Sorting by timestamp interleaves the two sources. The sorted list then goes
                    // through orderForDisplay and is joined with newlines, each entry formatted
                    // with the dd.MM HH:mm:ss pattern, with 30 passed on to joinToText.
                    Collections.sort(logEntries, new TimestampComparator());
                }
                return logResponse.put("text", ListUtils.joinToText(ListUtils.orderForDisplay(logEntries), "\n", new TimestampFormatter(1, simpleDateFormat), 30));
            case "openUrl":
                // Success needs Boolean.TRUE from the main-thread task; a null from the timeout
                // gives the no-app error.
                return VpnUtils.nullSafeEquals(runOnMainThread(new DeferredTask(this, request.optString("url", ""), 0)), Boolean.TRUE) ? okResponse() : errorResponse("Не найдено приложение, чтобы открыть ссылку");
            case "copy":
                String text = request.optString("text", "");
                JSONObject okResponse = okResponse();
                // The copy task's result is ignored, so the reply is ok even if the main thread
                // did not finish within five seconds.
                runOnMainThread(new DeferredTask(this, text, 1));
                return okResponse;
            case "info":
                // siteExceptionsAvailable is true only from API level 29; a null Build.MODEL is
                // reported as Android.
                return new JSONObject()
                        .put("platform", "android")
                        .put("siteExceptionsAvailable", Build.VERSION.SDK_INT >= 29)
                        .put("desktop", false)
                        .put("version", "1.2.1")
                        .put("deviceId", VpnController.INSTANCE.getOrCreateDeviceId(this.context))
                        .put("deviceName", Build.MODEL == null ? "Android" : Build.MODEL);
            case "logout":
                // Logout turns the VPN off, deletes the server cache and its metadata and clears
                // lastServer. Delete results are ignored, so missing files are not an error, and
                // the other flags and split rules are kept.
                Logger.log("Выход из аккаунта: VPN выключен, список серверов забыт");
                VpnUtils.disconnectVpn(this.context);
                File cacheFile = new File(this.context.getFilesDir(), "sub_cache.json");
                cacheFile.delete();
                File metaFile = new File(this.context.getFilesDir(), "sub_meta.json");
                metaFile.delete();
                SharedPreferences.Editor logoutEditor = this.context.getApplicationContext().getSharedPreferences("flex", Context.MODE_MULTI_PROCESS).edit();
                logoutEditor.putString("lastServer", "").commit();
                return okResponse();
            case "splitCatalog":
                JSONObject catalogResponse = okResponse();
                PackageManager packageManager = this.context.getPackageManager();
                // Only apps with a launcher activity are listed, leaving out this app and any
                // package name the pattern rejects.
                Intent launcherIntent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
                Collator collator = Collator.getInstance(Locale.getDefault());
                ArrayList<ResolveInfo> launchable = new ArrayList<>();
                for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(launcherIntent, 0)) {
                    if (!VpnUtils.nullSafeEquals(resolveInfo.activityInfo.packageName, this.context.getPackageName()) && SplitApps.PACKAGE_NAME_PATTERN.matches(resolveInfo.activityInfo.packageName)) {
                        launchable.add(resolveInfo);
                    }
                }
                // An app with several launcher activities appears once and keeps its first
                // resolved activity.
                HashSet<String> seenPackages = new HashSet<>();
                ArrayList<ResolveInfo> uniqueApps = new ArrayList<>();
                for (ResolveInfo resolveInfo : launchable) {
                    if (seenPackages.add(resolveInfo.activityInfo.packageName)) {
                        uniqueApps.add(resolveInfo);
                    }
                }
                ArrayList labeledApps = new ArrayList(IterableUtils.collectionSize(uniqueApps));
                for (ResolveInfo resolveInfo : uniqueApps) {
                    String label = resolveInfo.loadLabel(packageManager).toString();
                    boolean blankLabel = true;
                    for (int i = 0; i < label.length(); i++) {
                        char ch = label.charAt(i);
                        if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                            blankLabel = false;
                            break;
                        }
                    }
                    // A blank label is replaced by the package name, so each entry has visible
                    // text.
                    if (blankLabel) {
                        label = resolveInfo.activityInfo.packageName;
                    }
                    labeledApps.add(new NodePair(resolveInfo, label));
                }
                // Entries are sorted through a comparator built on a collator for the default
                // locale, which orders by local alphabet rules, not by raw character codes.
                ComparatorAdapter comparatorAdapter = new ComparatorAdapter(new MultiFunction(1, collator));
                Iterable sortedApps;
                if (labeledApps.size() > 1) {
                    Object[] array = labeledApps.toArray(new Object[0]);
                    if (array.length > 1) {
                        Arrays.sort(array, comparatorAdapter);
                    }
                    sortedApps = Arrays.asList(array);
                } else {
                    sortedApps = ListUtils.toList(labeledApps);
                }
                ArrayList<JSONObject> appEntries = new ArrayList<>(IterableUtils.collectionSize(sortedApps));
                for (Object entry : sortedApps) {
                    NodePair nodePair = (NodePair) entry;
                    ResolveInfo appInfo = (ResolveInfo) nodePair.first;
                    String appName = (String) nodePair.second;
                    JSONObject appEntry = new JSONObject().put("name", appName).put("package", appInfo.activityInfo.packageName);
                    // Packages in the preset list get alwaysDirect true; other entries omit the
                    // key.
                    if (SplitApps.PRESET_PACKAGES.contains(appInfo.activityInfo.packageName)) {
                        appEntry.put("alwaysDirect", true);
                    }
                    try {
                        // Each icon is drawn into a 32 by 32 ARGB bitmap, PNG-encoded and embedded
                        // as a data URI. Flag 2 is Base64.NO_WRAP, which keeps the string on one
                        // line.
                        Drawable icon = appInfo.loadIcon(packageManager);
                        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
                        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        icon.draw(new Canvas(bitmap));
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                        appEntry.put("icon", "data:image/png;base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), 2));
                    } catch (Throwable t) {
                        // the icon is optional
                    }
                    appEntries.add(appEntry);
                }
                return catalogResponse.put("installed", new JSONArray(appEntries));
            case "setSplitApps":
                JSONObject splitAppsJson = request.optJSONObject("splitApps");
                if (splitAppsJson != null) {
                    String packageName = this.context.getPackageName();
                    // The request is parsed into rules before the comparison. The read, compare
                    // and write below run while holding the controller instance's monitor, and
                    // equal rules skip both the write and the later reapply request.
                    SplitApps splitApps = VpnUtils.parseRoutingConfig(packageName, splitAppsJson);
                    boolean appsChanged = true;
                    synchronized (VpnController.INSTANCE) {
                        if (VpnController.loadSplitApps(this.context).equals(splitApps)) {
                            appsChanged = false;
                        } else {
                            File splitAppsFile = new File(this.context.getFilesDir(), "split_apps.json");
                            SubscriptionUtils.writeFileAtomically(splitAppsFile, splitApps.toJson().toString());
                        }
                    }
                    // The reply echoes the parsed rules, not the raw request object.
                    JSONObject appsResponse = okResponse().put("splitApps", splitApps.toJson());
                    warnIfNotApplied(appsResponse, appsChanged);
                    return appsResponse;
                }
                return errorResponse("Не удалось сохранить список программ");
            case "changeSplitSite":
                NodePair siteUpdate;
                try {
                    // getString throws JSONException, which is not caught here, when address or
                    // target is absent. Only an IllegalArgumentException from the update becomes
                    // an error reply carrying its message.
                    siteUpdate = VpnController.INSTANCE.updateSplitSites(this.context, request.getString("address"), request.getString("target"), request.optBoolean("remove"));
                } catch (IllegalArgumentException e) {
                    String message = e.getMessage();
                    return errorResponse(message == null ? "Не удалось сохранить список сайтов" : message);
                }
                // The update returns the new rules paired with whether they changed.
                SplitSites split = (SplitSites) siteUpdate.first;
                boolean sitesChanged = (Boolean) siteUpdate.second;
                JSONObject sitesResponse = okResponse().put("splitSites", split.toJson());
                warnIfNotApplied(sitesResponse, sitesChanged);
                return sitesResponse;
            default:
                return errorResponse("Неизвестный метод: " + method);
        }
    }

    /**
     * On the main thread the task runs directly, since waiting there would block the very thread
     * that must run it. Otherwise the task is posted and the caller waits up to five seconds; on
     * timeout it returns whatever the reference holds, which stays null unless the posted runnable
     * has set it.
     */
    public final Object runOnMainThread(ResultProducer task) throws InterruptedException {
        if (VpnUtils.nullSafeEquals(Looper.myLooper(), Looper.getMainLooper())) {
            return task.produce();
        }
        AtomicReference<Object> atomicReference = new AtomicReference<>(null);
        CountDownLatch countDownLatch = new CountDownLatch(1);
        this.mainHandler.post(new ActionRunnable(atomicReference, task, countDownLatch, 0));
        countDownLatch.await(5, TimeUnit.SECONDS);
        return atomicReference.get();
    }

    /**
     * Builds the settings reply from preferences. lastServerId is the cache index whose remarks
     * match the stored name, as a string such as "2", or empty when there is no cache or no match.
     * pingOnStart defaults to true and the other two flags to false, while mode and tunAvailable
     * are fixed.
     */
    public final JSONObject getSettings() throws JSONException {
        Context context = this.context;
        SharedPreferences prefs = VpnController.getPrefs(context);
        String lastServer = prefs.getString("lastServer", "");
        if (lastServer == null) {
            lastServer = "";
        }
        JSONArray cachedServers = SubscriptionUtils.readSubCache(context);
        int lastServerId = cachedServers != null ? SubscriptionUtils.indexOfRemarks(lastServer, cachedServers) : -1;
        JSONObject settings = new JSONObject().put("autoconnect", VpnController.getPrefs(context).getBoolean("autoconnect", false)).put("autostart", VpnController.getPrefs(context).getBoolean("autostart", false)).put("pingOnStart", VpnController.getPrefs(context).getBoolean("pingOnStart", true)).put("mode", "tun").put("tunAvailable", true).put("lastServer", lastServer).put("lastServerId", lastServerId >= 0 ? String.valueOf(lastServerId) : "");
        return settings.put("splitApps", VpnController.loadSplitApps(context).toJson()).put("splitSites", VpnController.loadSplitSites(context).toJson());
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged;
        // the RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
