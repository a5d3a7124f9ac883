/*
 * Answers named requests for a VPN client and returns each answer as a JSON object: either {"ok":
 * true} with extra data, or {"ok": false, "error": message}. dispatch is the single entry point.
 * It switches on the method name, reads arguments from a JSON object, and works with state shared
 * across calls: files in the app's files directory (sub_cache.json, sub_meta.json, split_apps.json
 * and the log files) and the "flex" shared preferences. Work that needs the UI thread goes through
 * mainHandler, either posted without waiting or through runOnMain, which blocks the caller for up
 * to five seconds. Requests that change split-tunnelling rules end in applySplitIfRunning, which
 * asks a running VPN service to apply them again, and settingsJson builds the settings snapshot
 * that several requests return.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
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
 * All request handling happens in dispatch, which may be called from any thread. Results are
 * always JSON objects that carry an "ok" flag.
 */
public final class WebBridge {

    /**
     * Source of the files directory, preferences, package manager and service start used by every
     * request.
     */
    public final Context context;

    public final MainActivity activity;

    /** Worker pool: four threads, at most 32 queued tasks. */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 0L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(32), new NamedThreadFactory(1));

    /**
     * Bound to the main looper, so anything posted here runs on the UI thread; connect posts to it
     * and runOnMain waits on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WebBridge(Context context, MainActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Does nothing when changed is false or when the current state is anything other than "on" or
     * "connecting". Otherwise it starts the VPN service with the APPLY_SPLIT action. If that start
     * throws, or startService returns null, it adds an "error" message to json saying the settings
     * were saved and the VPN must be reconnected. json itself still reports success.
     */
    public final void applySplitIfRunning(JSONObject json, boolean changed) throws JSONException {
        if (changed) {
            if (SetUtils.setOf(new String[]{"on", "connecting"}).contains(AppUtils.currentState(context).state)) {
                Object waste;
                try {
                    // startService returns the started component or null, so a null here means no
                    // service was reached; the catch folds a thrown error into that same null
                    // case.
                    waste = context.startService(new Intent(context, FlexVpnService.class).setAction("com.ellalix.vpn.APPLY_SPLIT"));
                } catch (Throwable th) {
                    waste = new ErrorWrapper(th);
                }
                if (waste instanceof ErrorWrapper) {
                    waste = null;
                }
                if (waste == null) {
                    json.put("error", "Настройки сохранены. Переподключите VPN, чтобы применить их");
                }
            }
        }
    }

    /**
     * Handles one request by method name. Unknown names get an error result rather than an
     * exception. Checked exceptions still escape, for example JSONException when a required
     * argument is missing in changeSplitSite, or a MalformedURLException from URL parsing in
     * servers, so callers must be ready for them.
     */
    public final JSONObject dispatch(String method, JSONObject args) throws IOException, IllegalAccessException, InterruptedException, InvocationTargetException, NoSuchAlgorithmException, JSONException {
        JSONObject result;
        JSONObject result2;
        switch (method) {
            case "connect": {
                Context context = this.context;
                // The id may arrive as a string or a number. "3" parses to 3 directly. A
                // non-numeric string such as "x" falls through to optInt, which yields -1, and
                // optJSONObject(-1) is null, so the request ends as an unknown server.
                String optString = args.optString("id", "");
                optString.getClass();
                Integer intOrNull = StringUtils.toIntOrNull(optString);
                int intValue = intOrNull != null ? intOrNull.intValue() : args.optInt("id", -1);
                JSONArray cache = SubscriptionCache.readCache(context);
                if (cache == null) {
                    result = errorResult("Сначала загрузите список серверов");
                } else {
                    JSONObject optJSONObject = cache.optJSONObject(intValue);
                    if (optJSONObject == null) {
                        result = errorResult("Нет такого сервера в списке");
                    } else {
                        String optString2 = optJSONObject.optString("remarks", "");
                        ProxyStatus currentState = AppUtils.currentState(context);
                        String state = currentState.state;
                        // A second connect to the server already on or connecting (matched by its
                        // "remarks") returns ok without reconnecting, so repeated taps do not
                        // restart the tunnel.
                        if ((AppUtils.areEqual(state, "on") || AppUtils.areEqual(state, "connecting")) && AppUtils.areEqual(currentState.remarks, optString2)) {
                            result = okResult();
                        } else {
                            AppLog.i("Подключение по кнопке");
                            // The reconnect is posted to the UI thread and not awaited, so ok here
                            // only means the request was queued, not that the connection
                            // succeeded.
                            this.mainHandler.post(new ReconnectRunnable(this, intValue, optString2, 0));
                            result = okResult();
                        }
                    }
                }
                result2 = result;
                break;
            }
            case "disconnect": {
                AppLog.i("Отключение по кнопке");
                AppUtils.stopVpn(this.context);
                result = okResult();
                result2 = result;
                break;
            }
            case "state": {
                Context context2 = this.context;
                result2 = AppUtils.stateJson(context2, AppUtils.currentState(context2));
                break;
            }
            // Merges the "ui" and "vpn" log files into one text ordered by timestamp. Each line
            // must look like "millis<TAB>message". Lines without a tab after at least one
            // character, or with a non-numeric prefix, are dropped.
            case "log": {
                JSONObject result3 = okResult();
                Context logContext = this.context;
                // Flushes pending log output first so the files include the latest entries before
                // they are read.
                AppLog.flush();
                SimpleDateFormat formatter = new SimpleDateFormat("dd.MM HH:mm:ss", Locale.US);
                ArrayList timed = new ArrayList();
                for (String str : (List<String>) ListUtils.listOf(new String[]{"ui", "vpn"})) {
                    File file = new File(logContext.getFilesDir(), "log_" + str + ".txt");
                    if (file.exists()) {
                        // A file that cannot be read or parsed only stops reading that file.
                        try {
                            ArrayList<String> parseList = FileUtils.readLines(file);
                            for (String line : parseList) {
                                line.getClass();
                                int tab = line.indexOf('\t', 0);
                                Long ts = tab > 0 ? toLongOrNull(line.substring(0, tab)) : null;
                                if (ts != null) {
                                    // Example: "1700000000000\tstarted" in log_vpn.txt becomes the
                                    // pair (1700000000000, "[vpn] started"), so after sorting the
                                    // source of each line stays visible.
                                    timed.add(new ValuePair(ts, "[" + str + "] " + line.substring(tab + 1)));
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
                if (timed.size() > 1) {
                    LogLineComparator order = new LogLineComparator();
                    if (timed.size() > 1) {
                        Collections.sort(timed, order);
                    }
                }
                // The sorted messages are joined with newlines, and TimestampFormatter, built on
                // the "dd.MM HH:mm:ss" formatter, turns each entry into text. The last argument,
                // 30, is passed through to join unchanged.
                result = result3.put("text", CollectionUtils.join(CollectionUtils.values(timed), "\n", new TimestampFormatter(1, formatter), 30));
                result2 = result;
                break;
            }
            case "logout": {
                // Logging out stops the VPN, deletes both the cached server list and its metadata,
                // and blanks lastServer. A later servers request without a link then finds no
                // cache and reports an invalid link.
                AppLog.i("Выход из аккаунта: VPN выключен, список серверов забыт");
                AppUtils.stopVpn(this.context);
                JSONObject json = okResult();
                Context context3 = this.context;
                new File(context3.getFilesDir(), "sub_cache.json").delete();
                new File(context3.getFilesDir(), "sub_meta.json").delete();

                SharedPreferences preferences2 = this.context.getApplicationContext().getSharedPreferences("flex", 4);
                preferences2.getClass();
                SharedPreferences.Editor editor = preferences2.edit();
                editor.putString("lastServer", "");
                // commit writes synchronously, so a settings read right after logout already sees
                // the empty lastServer.
                editor.commit();
                result2 = json;
                break;
            }
            case "openUrl": {
                String optString3 = args.optString("url", "");
                // Only an explicit Boolean.TRUE counts as success. A false result, or the null
                // that runOnMain returns after its five-second timeout, both produce the error
                // answer.
                if (AppUtils.areEqual(runOnMain(new UrlAction(this, optString3, 0)), Boolean.TRUE)) {
                    result = okResult();
                } else {
                    result = errorResult("Не найдено приложение, чтобы открыть ссылку");
                }
                result2 = result;
                break;
            }
            case "installUpdate": {
                // A download URL already known from an earlier check is reused. Otherwise a fresh
                // check runs now, and an empty "url" in its answer means there is no update.
                String updateUrl = UpdateChecker.downloadUrl;
                if (updateUrl == null) {
                    String checkedUrl = UpdateChecker.check().optString("url", "");
                    updateUrl = checkedUrl.length() == 0 ? null : checkedUrl;
                }
                if (updateUrl == null) {
                    result = errorResult("Обновлений нет");
                } else if (AppUtils.areEqual(runOnMain(new UrlAction(this, updateUrl, 2)), Boolean.TRUE)) {
                    result = okResult();
                } else {
                    result = errorResult("Не удалось открыть ссылку на обновление");
                }
                result2 = result;
                break;
            }
            // address and target are required: getString throws JSONException when either is
            // missing, and that is not caught here. IllegalArgumentException from updateSite is
            // turned into an error result that shows its message, or a generic message when it has
            // none.
            case "changeSplitSite": {
                ValuePair before;
                try {
                    Prefs instance = Prefs.INSTANCE;
                    Context context4 = this.context;
                    String string = args.getString("address");
                    string.getClass();
                    String string2 = args.getString("target");
                    string2.getClass();
                    before = instance.updateSite(context4, string, string2, args.optBoolean("remove"));
                } catch (IllegalArgumentException e2) {
                    String message = e2.getMessage();
                    result2 = errorResult(message == null ? "Не удалось сохранить список сайтов" : message);
                    break;
                }
                // updateSite returns a pair: the resulting site list first and, second, whether it
                // differs from before. Only a real change triggers a reapply.
                SplitSiteList splitSiteList = (SplitSiteList) before.first;
                boolean changed = (Boolean) before.second;
                JSONObject let = okResult().put("splitSites", splitSiteList.toJson());
                let.getClass();
                applySplitIfRunning(let, changed);
                result2 = let;
                break;
            }
            case "setSplitApps": {
                JSONObject json2 = args.optJSONObject("splitApps");
                if (json2 == null) {
                    result2 = errorResult("Не удалось сохранить список программ");
                } else {
                    String selfPackage = this.context.getPackageName();
                    selfPackage.getClass();
                    // The app's own package name is passed along with the JSON so parsing can
                    // treat this app's package specially.
                    SplitApps parseSplitApps = AppUtils.parseSplitApps(selfPackage, json2);
                    boolean changed2 = true;
                    Context splitContext = this.context;
                    // The comparison and the write run under the lock on Prefs.INSTANCE, so two
                    // concurrent saves cannot both see the old list and interleave their writes.
                    synchronized (Prefs.INSTANCE) {
                        if (Prefs.splitApps(splitContext).equals(parseSplitApps)) {
                            changed2 = false;
                        } else {
                            File splitFile = new File(splitContext.getFilesDir(), "split_apps.json");
                            String splitText = parseSplitApps.toJson().toString();
                            splitText.getClass();
                            // The file is rewritten only when the new selection differs, and
                            // changed2 records that, so saving an identical list neither writes
                            // the file nor asks the running VPN service to reapply.
                            SubscriptionCache.writeFile(splitFile, splitText);
                        }
                    }
                    JSONObject put = okResult().put("splitApps", parseSplitApps.toJson());
                    put.getClass();
                    applySplitIfRunning(put, changed2);
                    result2 = put;
                }
                break;
            }
            case "setSettings": {
                Context sonContext = this.context;
                SharedPreferences sonF = sonContext.getApplicationContext().getSharedPreferences("flex", 4);
                sonF.getClass();
                // The old hideRussian value, read before the patch with the same default of true,
                // is needed to tell whether that switch actually changed.
                boolean sonOldHideRussian = sonF.getBoolean("hideRussian", true);
                JSONObject sonPatch = args.optJSONObject("patch");
                if (sonPatch != null) {
                    SharedPreferences preferences = this.context.getApplicationContext().getSharedPreferences("flex", 4);
                    preferences.getClass();
                    SharedPreferences.Editor editor = preferences.edit();
                    // Only these four boolean keys are taken from the patch; any other key in it
                    // is ignored. A key that is absent leaves the stored value untouched.
                    List<String> sonKeys = (List<String>) ListUtils.listOf(new String[]{"autoconnect", "autostart", "pingOnStart", "hideRussian"});
                    for (String sonKey : sonKeys) {
                        if (sonPatch.has(sonKey)) {
                            editor.putBoolean(sonKey, sonPatch.optBoolean(sonKey));
                        }
                    }
                    boolean sonHasLastServer = sonPatch.has("lastServer");
                    if (sonHasLastServer) {
                        String sonValueLastServer = null;
                        Object sonRawLastServer = sonPatch.opt("lastServer");
                        // A non-string lastServer, such as null or a number, is stored as an empty
                        // string instead of being converted.
                        if (sonRawLastServer instanceof String) {
                            sonValueLastServer = (String) sonRawLastServer;
                        }
                        if (sonValueLastServer == null) {
                            sonValueLastServer = "";
                        }
                        editor.putString("lastServer", sonValueLastServer);
                    }
                    editor.commit();
                }
                JSONObject sonSettings = settingsJson();
                boolean sonNewHideRussian = sonSettings.getBoolean("hideRussian");
                // Despite its name, sonHideChanged is true when the value is unchanged; the
                // negation on the next line is what gets passed on. Example: old true, patch
                // {"hideRussian": false} gives new false, so split rules are reapplied while the
                // VPN is on.
                boolean sonHideChanged = sonOldHideRussian == sonNewHideRussian;
                boolean sonHideChanged2 = !sonHideChanged;
                applySplitIfRunning(sonSettings, sonHideChanged2);
                result = sonSettings;
                result2 = result;
                break;
            }
            case "settings": {
                result2 = settingsJson();
                break;
            }
            // Builds the list of apps offered for split tunnelling. Sources are apps with a
            // launcher activity plus enabled apps that AppUtils.isRussian flags. Each entry gets a
            // display name, flags and a small icon, and the list is sorted by name.
            case "splitCatalog": {
                JSONObject result4 = okResult();
                Context catalogContext = this.context;
                PackageManager pm = catalogContext.getPackageManager();
                Intent installed = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
                installed.getClass();
                Collator collatorCollator = Collator.getInstance(Locale.getDefault());
                Iterable queryIntentActivities = pm.queryIntentActivities(installed, 0);
                queryIntentActivities.getClass();
                HashSet seen = new HashSet();
                ArrayList filtered = new ArrayList();
                for (Object obj3 : queryIntentActivities) {
                    // A package can have several launcher activities; the HashSet keeps only the
                    // first ResolveInfo per package, so labels and icons come from one activity.
                    if (seen.add(((ResolveInfo) obj3).activityInfo.packageName)) {
                        filtered.add(obj3);
                    }
                }
                int capacity = HashCapacity.capacityFor(CollectionSizes.sizeOf(filtered));
                // LinkedHashMap keeps launcher order and maps each package to its ResolveInfo for
                // the label and icon lookups further down. The capacity never goes below 16.
                LinkedHashMap byPackage = new LinkedHashMap(capacity < 16 ? 16 : capacity);
                for (Object launcherEntry : filtered) {
                    byPackage.put(((ResolveInfo) launcherEntry).activityInfo.packageName, launcherEntry);
                }
                List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);
                installedApps.getClass();
                ArrayList filtered2 = new ArrayList();
                for (Object obj4 : installedApps) {
                    ApplicationInfo it = (ApplicationInfo) obj4;
                    if (it.enabled) {
                        String packageName = it.packageName;
                        packageName.getClass();
                        boolean aIsRussian = AppUtils.isRussian(packageName);
                        if (aIsRussian) {
                            filtered2.add(obj4);
                        }
                    }
                }
                Iterable<ResolveInfo> resolve = byPackage.values();
                ArrayList collection = new ArrayList(CollectionSizes.sizeOf(resolve));
                for (ResolveInfo resolveInfo : resolve) {
                    collection.add(resolveInfo.activityInfo.applicationInfo);
                }
                // Launcher apps and flagged apps can overlap, so after leaving out this app's own
                // package (AppUtils.isSelf), the next loop removes duplicate packages again.
                List elements = CollectionUtils.merge(collection, filtered2);
                ArrayList ownerless = new ArrayList();
                for (Object obj9 : elements) {
                    String packageName2 = ((ApplicationInfo) obj9).packageName;
                    packageName2.getClass();
                    String packageName3 = catalogContext.getPackageName();
                    packageName3.getClass();
                    boolean aIsSelf = AppUtils.isSelf(packageName2, packageName3);
                    if (!aIsSelf) {
                        ownerless.add(obj9);
                    }
                }
                HashSet packages2 = new HashSet();
                ArrayList tagged = new ArrayList();
                for (Object obj10 : ownerless) {
                    if (packages2.add(((ApplicationInfo) obj10).packageName)) {
                        tagged.add(obj10);
                    }
                }
                ArrayList distinctTagged = new ArrayList(CollectionSizes.sizeOf(tagged));
                for (Object item : tagged) {
                    ApplicationInfo application = (ApplicationInfo) item;
                    ResolveInfo resolveInfo2 = (ResolveInfo) byPackage.get(application.packageName);
                    // The launcher activity's label is preferred and the application label is the
                    // fallback when there is no launcher entry.
                    CharSequence label2 = resolveInfo2 != null ? resolveInfo2.loadLabel(pm) : null;
                    if (label2 == null) {
                        label2 = application.loadLabel(pm);
                    }
                    String text = label2.toString();
                    text.getClass();
                    boolean allBlank = true;
                    int charCount2 = 0;
                    // Checks whether the label consists only of whitespace or space characters; an
                    // empty label also counts as blank. Example: a label of " " is replaced by the
                    // package name, so every entry shows some text.
                    while (true) {
                        if (charCount2 >= text.length()) {
                            break;
                        }
                        char at = text.charAt(charCount2);
                        boolean isWhitespace = Character.isWhitespace(at);
                        if (isWhitespace) {
                            charCount2++;
                        } else {
                            boolean isSpaceChar = Character.isSpaceChar(at);
                            if (isSpaceChar) {
                                charCount2++;
                            } else {
                                allBlank = false;
                                break;
                            }
                        }
                    }
                    if (allBlank) {
                        text = application.packageName;
                    }
                    distinctTagged.add(new ValuePair(application, text));
                }
                // Names are compared with a Collator for the default locale, so ordering follows
                // local alphabet rules rather than raw character codes. Sorting only happens when
                // there are at least two entries.
                AppsNameComparator second = new AppsNameComparator(1, collatorCollator);
                ComparatorWrapper apps = new ComparatorWrapper(second);
                Iterable less;
                if (distinctTagged.size() > 1) {
                    Object[] array = distinctTagged.toArray(new Object[0]);
                    array.getClass();
                    if (array.length > 1) {
                        Arrays.sort(array, apps);
                    }
                    less = Arrays.asList(array);
                    less.getClass();
                } else {
                    less = CollectionUtils.single(distinctTagged);
                }
                JSONArray json3 = new JSONArray();
                for (ValuePair sonEntry : (Iterable<ValuePair>) less) {
                    ApplicationInfo sonAppApplication = (ApplicationInfo) sonEntry.first;
                    String sonAppLabel = (String) sonEntry.second;
                    JSONObject sonAppJsonObject = new JSONObject().put("name", sonAppLabel).put("package", sonAppApplication.packageName);
                    String sonPackageName = sonAppApplication.packageName;
                    sonPackageName.getClass();
                    boolean sonIsRussian = AppUtils.isRussian(sonPackageName);
                    if (sonIsRussian) {
                        sonAppJsonObject.put("russian", true);
                    }
                    // SplitApps.knownApps marks packages reported as "alwaysDirect"; the russian
                    // flag is added independently, so an entry can carry both.
                    boolean sonConsists = SplitApps.knownApps.contains(sonAppApplication.packageName);
                    if (sonConsists) {
                        sonAppJsonObject.put("alwaysDirect", true);
                    }
                    try {
                        ResolveInfo sonResolveInfo = (ResolveInfo) byPackage.get(sonAppApplication.packageName);
                        Drawable sonDrawableLoadIcon = sonResolveInfo != null ? sonResolveInfo.loadIcon(pm) : null;
                        Drawable sonDrawable = sonDrawableLoadIcon != null ? sonDrawableLoadIcon : sonAppApplication.loadIcon(pm);
                        // Each icon is drawn into a 32x32 bitmap and sent as an inline PNG data
                        // URI. Base64 flag 2 (NO_WRAP) keeps the string free of line breaks.
                        Bitmap sonBitmapCreateBitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
                        sonBitmapCreateBitmap.getClass();
                        sonDrawable.setBounds(0, 0, sonBitmapCreateBitmap.getWidth(), sonBitmapCreateBitmap.getHeight());
                        Canvas sonCanvas = new Canvas(sonBitmapCreateBitmap);
                        sonDrawable.draw(sonCanvas);
                        ByteArrayOutputStream sonBaos = new ByteArrayOutputStream();
                        sonBitmapCreateBitmap.compress(Bitmap.CompressFormat.PNG, 100, sonBaos);
                        String sonBase64 = Base64.encodeToString(sonBaos.toByteArray(), 2);
                        sonAppJsonObject.put("icon", "data:image/png;base64," + sonBase64);
                    } catch (Throwable sonThrowable) {
                    }
                    json3.put(sonAppJsonObject);
                }
                result = result4.put("installed", json3);
                result2 = result;
                break;
            }
            case "copy": {
                String optString4 = args.optString("text", "");
                // The result of the UI action is ignored, so copy reports ok even if the action
                // timed out or failed.
                runOnMain(new UrlAction(this, optString4, 1));
                result = okResult();
                result2 = result;
                break;
            }
            case "ping": {
                Context pingContext = this.context;
                JSONArray optJSONArray = args.optJSONArray("targets");
                if (optJSONArray == null) {
                    optJSONArray = new JSONArray();
                }
                // Pinging runs on a separate executor and is not awaited. The answer is an
                // immediate ok, and any ping results must reach the caller by another path. A
                // missing "targets" array becomes an empty one.
                PingExecutor.executor.execute(new PingTask(pingContext, optJSONArray));
                result = okResult();
                result2 = result;
                break;
            }
            case "info": {
                // siteExceptionsAvailable is true only on Android API level 29 and above.
                // deviceName falls back to "Android" when the device model is null.
                result = new JSONObject().put("platform", "android").put("siteExceptionsAvailable", Build.VERSION.SDK_INT >= 29).put("desktop", false).put("version", "1.3.4").put("deviceId", Prefs.INSTANCE.deviceId(this.context)).put("deviceName", (Build.MODEL == null ? "Android" : Build.MODEL));
                result.getClass();
                result2 = result;
                break;
            }
            case "checkUpdate": {
                result2 = UpdateChecker.check();
                break;
            }
            // Returns the server list for a subscription link. The trimmed link must match
            // SubscriptionCache.config.urlPattern, whose groups 1 and 2 give a token and a secret.
            // A recent or saved list may be returned instead of a fresh download, and the answer
            // then carries "cached" or a warning in "error".
            case "servers": {
                Context context5 = this.context;
                String subUrl = args.optString("subUrl", "");
                subUrl.getClass();
                boolean yoforce = args.optBoolean("force", false);
                String trim = StringUtils.trim(subUrl).toString();
                SubscriptionCacheHolder sonGuard = SubscriptionCache.config;
                sonGuard.getClass();
                trim.getClass();
                Matcher sonNativeMatcher = sonGuard.urlPattern.matcher(trim);
                UrlMatchResult sonMatch = sonNativeMatcher.matches() ? new UrlMatchResult(sonNativeMatcher, trim) : null;
                ServerListResult sonResult;
                // Without a valid link, a blank input (only whitespace or space characters,
                // checked on the untrimmed text) still returns the saved list marked cached. Any
                // other text, or no saved list, is reported as an invalid subscription link.
                if (sonMatch == null) {
                    JSONArray sonCache = SubscriptionCache.readCache(context5);
                    boolean sonEmpty = true;
                    int sonI = 0;
                    while (sonI < subUrl.length()) {
                        char sonC = subUrl.charAt(sonI);
                        boolean sonEditor = Character.isWhitespace(sonC);
                        if (!sonEditor) {
                            boolean sonPreferences = Character.isSpaceChar(sonC);
                            if (!sonPreferences) {
                                sonEmpty = false;
                                break;
                            }
                        }
                        sonI++;
                    }
                    if (sonEmpty && sonCache != null) {
                        sonResult = new ServerListResult(true, sonCache, true, null);
                    } else {
                        sonResult = new ServerListResult(false, null, false, "Неверная ссылка подписки");
                    }
                } else {
                    String sonToken = (String) ((GroupValues) sonMatch.groups()).get(1);
                    String sonSecret = (String) ((GroupValues) sonMatch.groups()).get(2);
                    // The SHA-256 digest of the secret, in lowercase hex, is used as the cache key
                    // "tok", so sub_meta.json holds only that hash. Each byte becomes two digits,
                    // so the key is always 64 characters; a byte of -1 formats as "ff" and 10 as
                    // "0a".
                    MessageDigest sonDigest = MessageDigest.getInstance("SHA-256");
                    byte[] sonBytes = sonSecret.getBytes(TextEncoding.UTF_8);
                    sonBytes.getClass();
                    byte[] sonDigest2 = sonDigest.digest(sonBytes);
                    StringBuilder sonSb = new StringBuilder();
                    sonSb.append((CharSequence) "");
                    int sonI2 = 0;
                    int sonJ = 0;
                    while (sonJ < sonDigest2.length) {
                        sonI2++;
                        byte sonB = sonDigest2[sonJ];
                        if (sonI2 > 1) {
                            sonSb.append((CharSequence) "");
                        }
                        String hex = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(sonB)}, 1));
                        sonSb.append((CharSequence) hex);
                        sonJ++;
                    }
                    sonSb.append((CharSequence) "");
                    String sonTok = sonSb.toString();
                    List sonUrls = FileUtils.parseList(trim);
                    Iterable sonPrefixes = SubscriptionCache.hosts;
                    ArrayList sonFiltered = new ArrayList();
                    for (Object sonElement : sonPrefixes) {
                        String line = (String) sonElement;
                        boolean sonStartsWith = AppUtils.areEqual(line, sonToken);
                        if (!sonStartsWith) {
                            sonFiltered.add(sonElement);
                        }
                    }
                    ArrayList sonList = new ArrayList(CollectionSizes.sizeOf(sonFiltered));
                    for (Object sonHostItem : sonFiltered) {
                        String host = (String) sonHostItem;
                        sonList.add("https://" + host + "/" + sonSecret);
                    }
                    List sonUrls2 = CollectionUtils.merge(sonUrls, sonList);
                    JSONObject sonMeta2;
                    try {
                        File sonTry3 = new File(context5.getFilesDir(), "sub_meta.json");
                        sonMeta2 = new JSONObject(FileUtils.readText(sonTry3));
                    } catch (Throwable th4) {
                        sonMeta2 = null;
                    }
                    // sonResult stays null until one of the steps below produces an answer; every
                    // later step checks that null before trying.
                    sonResult = null;
                    // A list fetched for the same token less than a minute ago is reused unless forced.
                    if (!yoforce && sonMeta2 != null && AppUtils.areEqual(sonMeta2.optString("tok"), sonTok)) {
                        // The age must be within the last minute. Example: a saved time 30000 ms
                        // ago passes, while a negative age (a saved time in the future) or one of
                        // 60000 ms or more forces a download.
                        long j = System.currentTimeMillis() - sonMeta2.optLong("time");
                        if (0L <= j && j < 60000L) {
                            JSONArray sonCache2 = SubscriptionCache.readCache(context5);
                            if (sonCache2 != null) {
                                // The list reused within the minute is not marked cached, so the
                                // caller treats it as fresh.
                                sonResult = new ServerListResult(true, sonCache2, false, null);
                            }
                        }
                    }
                    if (sonResult == null) {
                        String sonError = "Нет связи с сервером подписки";
                        // Try each address in turn until one returns a valid list.
                        for (Object sonObj : sonUrls2) {
                            String sonUrl4 = (String) sonObj;
                            String sonHost = new URL(sonUrl4).getHost();
                            try {
                                // Each address is tried in order and the first success wins. It is
                                // saved under the token hash before returning, which also
                                // refreshes the time used by the one-minute reuse above.
                                String sonBody2 = SubscriptionCache.fetch(context5, sonUrl4);
                                JSONArray sonServers3 = SubscriptionCache.parse(sonBody2);
                                SubscriptionCache.save(context5, sonTok, sonBody2);
                                AppLog.i("Подписка: " + sonServers3.length() + " пунктов с " + sonHost);
                                sonResult = new ServerListResult(true, sonServers3, false, null);
                                break;
                            } catch (Exception e) {
                                // An interrupt stops trying further addresses and sets the
                                // thread's interrupt flag again, so code further up can still see
                                // it.
                                if (e instanceof InterruptedException) {
                                    Thread.currentThread().interrupt();
                                    break;
                                } else if (e instanceof HttpStatusException) {
                                    int sonCode = ((HttpStatusException) e).code;
                                    // Codes 401, 403 and 404 are reported as a missing
                                    // subscription; any other code is reported as a server error
                                    // showing that code. Only the message from the last failed
                                    // address survives the loop.
                                    if (sonCode != 401 && sonCode != 403 && sonCode != 404) {
                                        sonError = "Сервер подписки ответил ошибкой (код " + sonCode + ")";
                                    } else {
                                        sonError = "Подписка не найдена (код " + sonCode + ")";
                                    }
                                    AppLog.i("Подписка: " + sonHost + " ответил HTTP " + sonCode);
                                } else if (e instanceof JSONException) {
                                    sonError = "Сервер подписки прислал неверные данные";
                                    AppLog.i("Подписка: " + sonHost + " — не JSON-список");
                                } else {
                                    String sonSimpleName = e.getClass().getSimpleName();
                                    AppLog.i("Подписка: " + sonHost + " не ответил (" + sonSimpleName + ")");
                                    sonError = "Нет связи с сервером подписки";
                                }
                            }
                        }
                        if (sonResult == null) {
                            // Nothing fetched: fall back to the saved list for the same token.
                            if (sonMeta2 != null && AppUtils.areEqual(sonMeta2.optString("tok"), sonTok)) {
                                JSONArray sonCache3 = SubscriptionCache.readCache(context5);
                                if (sonCache3 != null) {
                                    AppLog.i("Подписка: показан сохранённый список");
                                    sonResult = new ServerListResult(true, sonCache3, true, sonError);
                                }
                            }
                            if (sonResult == null) {
                                sonResult = new ServerListResult(false, null, false, sonError);
                            }
                        }
                    }
                }
                ServerListResult sonRM3 = sonResult;
                // A successful answer may still include "error", which tells the caller it is
                // seeing a stale saved list.
                if (sonRM3.ok && sonRM3.servers != null) {
                    JSONObject sonPut2 = okResult().put("servers", SubscriptionCache.toJson(sonRM3.servers));
                    if (sonRM3.cached) {
                        sonPut2.put("cached", true);
                    }
                    String sonMessage3 = sonRM3.error;
                    if (sonMessage3 != null) {
                        sonPut2.put("error", sonMessage3);
                    }
                    result = sonPut2;
                } else {
                    String sonMessage2 = sonRM3.error;
                    // A failure with no specific message falls back to a generic one saying the
                    // server list could not be obtained.
                    JSONObject sonPut3 = errorResult(sonMessage2 != null ? sonMessage2 : "Не удалось получить список серверов");
                    sonPut3.getClass();
                    result = sonPut3;
                }
                result2 = result;
                break;
            }
            default: {
                JSONObject sonPut = errorResult("Неизвестный метод: " + method);
                sonPut.getClass();
                result2 = sonPut;
                break;
            }
        }
        return result2;
    }

    /** Runs block on the UI thread and waits up to five seconds for its value (null on timeout). */
    public final Object runOnMain(UiTask block) throws InterruptedException {
        if (AppUtils.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            return block.invoke();
        }
        AtomicReference result = new AtomicReference(null);
        CountDownLatch latch = new CountDownLatch(1);
        // MainThreadRunnable receives the result holder, the block and the latch. The caller waits
        // on the latch for at most five seconds.
        this.mainHandler.post(new MainThreadRunnable(result, block, latch, 0));
        latch.await(5L, TimeUnit.SECONDS);
        // After a timeout the value is still null, but the posted block can run later anyway, so
        // its side effects may happen after the caller has already reported failure.
        return result.get();
    }

    /**
     * Builds the settings snapshot from preferences using the defaults autoconnect false,
     * autostart false, pingOnStart true and hideRussian true. Mode is always "tun" with
     * tunAvailable true, and the split app and site lists are included.
     */
    public final JSONObject settingsJson() throws JSONException {
        String optString;
        String value2 = Prefs.preferences(this.context).getString("lastServer", "");
        String first = value2 != null ? value2 : "";
        Context value22 = this.context;
        JSONArray cache = SubscriptionCache.readCache(value22);
        // lastServerId is the position of lastServer in the cached list, given as a string.
        // Example: index 2 gives "2"; no cache, or a server missing from it, gives "".
        int indexOf = cache != null ? SubscriptionCache.indexOf(first, cache) : -1;
        JSONObject put = new JSONObject().put("autoconnect", Prefs.preferences(this.context).getBoolean("autoconnect", false)).put("autostart", Prefs.preferences(this.context).getBoolean("autostart", false)).put("pingOnStart", Prefs.preferences(this.context).getBoolean("pingOnStart", true)).put("hideRussian", Prefs.preferences(this.context).getBoolean("hideRussian", true)).put("mode", "tun").put("tunAvailable", true).put("lastServer", first);
        if (indexOf >= 0) {
            optString = String.valueOf(indexOf);
        } else {
            optString = "";
        }
        JSONObject put2 = put.put("lastServerId", optString).put("splitApps", Prefs.splitApps(this.context).toJson());
        SplitSiteList second = Prefs.splitSites(this.context);
        JSONObject put3 = put2.put("splitSites", second.toJson());
        put3.getClass();
        return put3;
    }

    /** Success result: {"ok": true}. */
    public static JSONObject okResult() throws JSONException {
        return new JSONObject().put("ok", true);
    }

    /** Failure result: {"ok": false, "error": message}. */
    public static JSONObject errorResult(String message) {
        try {
            return new JSONObject().put("ok", false).put("error", message);
        } catch (JSONException e) {
            // rethrow throws the checked JSONException without declaring it, and "throw
            // rethrow(e)" satisfies the compiler that this path never returns normally.
            throw rethrow(e);
        }
    }

    /** Parses a decimal long; null when the text is empty, not a number or out of range. */
    private static Long toLongOrNull(String text) {
        int length = text.length();
        if (length == 0) {
            return null;
        }
        // Digits are accumulated as a negative number because the negative range reaches one
        // further than the positive one. The limit is -Long.MAX_VALUE for positive input and
        // Long.MIN_VALUE for negative input.
        long limit = -Long.MAX_VALUE;
        int start;
        boolean negative;
        char firstChar = text.charAt(0);
        if (firstChar < '0') {
            if (length == 1) {
                return null;
            }
            if (firstChar == '+') {
                start = 1;
                negative = false;
            } else if (firstChar == '-') {
                limit = Long.MIN_VALUE;
                start = 1;
                negative = true;
            } else {
                return null;
            }
        } else {
            start = 0;
            negative = false;
        }
        // A first, looser bound checked before each multiply. The first time value drops below it,
        // the bound is replaced by limit / 10 and checked again. Falling below the tighter bound
        // means multiplying by 10 would overflow.
        final long limitForMaxRadix = -256204778801521550L;
        long limitBeforeMul = limitForMaxRadix;
        long value = 0L;
        for (int i = start; i < length; i++) {
            int digit = Character.digit((int) text.charAt(i), 10);
            if (digit < 0) {
                return null;
            }
            if (value < limitBeforeMul) {
                if (limitBeforeMul != limitForMaxRadix) {
                    return null;
                }
                limitBeforeMul = limit / 10L;
                if (value < limitBeforeMul) {
                    return null;
                }
            }
            long multiplied = value * 10L;
            long digitValue = digit;
            // Rejects a value that would pass the limit once the digit is subtracted. Example:
            // "9223372036854775808" fails on its last digit, while "-9223372036854775808" returns
            // Long.MIN_VALUE.
            if (multiplied < limit + digitValue) {
                return null;
            }
            value = multiplied - digitValue;
        }
        // For a positive number the negative accumulator is negated. Example: "+42" builds -42 and
        // returns 42.
        return negative ? value : -value;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
