/*
 * Shared static helpers for the VPN app. They cover reading VPN state, building its JSON view and
 * disconnecting the service, opening Telegram-style links, parsing split-tunnel routing settings,
 * checking permissions together with app-ops, and little-endian and zlib stream input and output.
 * getVpnState sits between stored state and process lookup: stateToJson and disconnectVpn read
 * through it, and it reports "off" whenever the stored pid is not a live process named with
 * ":vpn". The stream helpers build on each other: readLittleEndianLong uses readFully, and
 * writeShort uses writeLittleEndian. Failures in the JSON and lateinit paths are rethrown
 * unchecked through sneakyThrow.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.util.Log;

import com.ellalix.vpn.App;
import com.ellalix.vpn.FlexVpnService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONObject;

/** Вспомогательные функции: состояние VPN, открытие ссылок, установка профиля ART и потоковый ввод-вывод. */
public abstract class VpnUtils {

    /**
     * Shared instance built once when the class loads; the argument 5 is passed to VpnController
     * as given.
     */
    public static final VpnController defaultFilter = new VpnController(5);

    /**
     * Two nulls are equal; otherwise the call goes to a.equals(b). For example, ("a", null) gives
     * false and (null, "a") gives false.
     */
    public static boolean nullSafeEquals(Object a, Object b) {
        return a != null ? a.equals(b) : b == null;
    }

    /**
     * Bounds are checked before order, so (-1, -2, 5) throws IndexOutOfBoundsException, not
     * IllegalArgumentException. A call like (3, 2, 5) throws IllegalArgumentException, and (2, 2,
     * 5) passes as an empty range.
     */
    public static void checkRangeIndices(int start, int end, int size) {
        if (start < 0 || end > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + start + ", toIndex: " + end + ", size: " + size);
        }
        if (start > end) {
            throw new IllegalArgumentException("fromIndex: " + start + " > toIndex: " + end);
        }
    }

    /**
     * Returns 0 when granted, -1 when the permission itself is denied or no package can be found
     * for the uid, and -2 when the linked app-op is not MODE_ALLOWED. The check uses this
     * process's own pid and uid.
     */
    public static int checkPermissionAndOp(App app, String permissionName) {
        int myPid = android.os.Process.myPid();
        int myUid = android.os.Process.myUid();
        String callingPackage = app.getPackageName();
        int permissionResult = app.checkPermission(permissionName, myPid, myUid);
        // -1 is the PackageManager denied result, which is passed straight through.
        if (permissionResult == -1) {
            return -1;
        }

        String op = AppOpsManager.permissionToOp(permissionName);
        // A permission with no app-op counts as granted once the plain permission check has
        // passed.
        if (op == null) {
            return 0;
        }

        if (callingPackage == null) {
            String[] packages = app.getPackageManager().getPackagesForUid(myUid);
            if (packages == null || packages.length <= 0) {
                return -1;
            }
            callingPackage = packages[0];
        }

        int myAppUid = android.os.Process.myUid();
        String myAppPackage = app.getPackageName();
        // The two uid values come from the same call, so whether this counts as a self call rests
        // on the package names matching.
        boolean isSelfCall = (myAppUid == myUid) && Objects.equals(myAppPackage, callingPackage);

        int mode;
        if (isSelfCall) {
            // On API 29 and later, the op is checked twice: once for the Binder calling uid, and
            // again for this uid with the package from NotificationHelper. Both checks must be
            // MODE_ALLOWED. A missing AppOpsManager counts as MODE_IGNORED, which ends as -2.
            if (Build.VERSION.SDK_INT >= 29) {
                AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
                int callingUid = Binder.getCallingUid();
                mode = appOps == null ? AppOpsManager.MODE_IGNORED
                        : appOps.checkOpNoThrow(op, callingUid, callingPackage);

                if (mode == AppOpsManager.MODE_ALLOWED) {
                    String myActualPackage = NotificationHelper.packageNameOf(app);
                    mode = appOps != null
                            ? appOps.checkOpNoThrow(op, myUid, myActualPackage)
                            : AppOpsManager.MODE_IGNORED;
                }
            } else {
                AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
                // noteProxyOpNoThrow records the op use as well as returning its mode.
                mode = appOps.noteProxyOpNoThrow(op, callingPackage);
            }
        } else {
            AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
            mode = appOps.noteProxyOpNoThrow(op, callingPackage);
        }

        return mode != AppOpsManager.MODE_ALLOWED ? -2 : 0;
    }

    /**
     * With no pending cause, close() exceptions propagate normally. With a cause, a close failure
     * is attached to the cause as suppressed and is not thrown, so the original error stays the
     * primary one.
     */
    public static void closeWithSuppressed(Closeable closeable, Throwable cause) throws IOException,
            IllegalAccessException, InvocationTargetException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable t) {
            // Adding a throwable as suppressed to itself is rejected by Throwable, hence the
            // identity check.
            if (cause != t) {
                Integer sdk = SdkVersion.SDK_INT;
                // Throwable.addSuppressed exists only from API 19, so older versions go through
                // the cached reflective Method. If that Method is null, the close failure is
                // dropped.
                if (sdk != null && sdk < 19) {
                    Method addSuppressed = ThrowableMethods.addSuppressedMethod;
                    if (addSuppressed != null) {
                        addSuppressed.invoke(cause, t);
                    }
                } else {
                    cause.addSuppressed(t);
                }
            }
        }
    }

    public static byte[] deflate(byte[] input) throws IOException {
        // Level 1 is Deflater.BEST_SPEED.
        Deflater deflater = new Deflater(1);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Closing the DeflaterOutputStream finishes the deflate stream and flushes it into
            // bos, which must happen before toByteArray.
            try (DeflaterOutputStream dos = new DeflaterOutputStream(bos, deflater)) {
                dos.write(input);
            }
        } finally {
            // A Deflater passed in by the caller is not ended by the stream's close, so its native
            // memory is released here.
            deflater.end();
        }
        return bos.toByteArray();
    }

    /** Открывает ссылку: t.me преобразует в tg://, а если tg:// не открылся, пробует https://t.me/. */
    public static boolean openTelegramLink(Context context, String link) {
        // Fallback empty set, used when getQueryParameterNames throws, for example on a
        // non-hierarchical Uri.
        final Object tempResult = Sentinels.EMPTY_SET;

        Uri uri = null;

        // If parseSafeUri rejects the link, nothing is opened and the method returns false.
        URI strictUri = BridgeValidator.parseSafeUri(link);

        if (strictUri != null) {
            Uri u = Uri.parse(link);

            String scheme = u.getScheme();
            if (scheme != null) {
                scheme = scheme.toLowerCase(Locale.ROOT);
            } else {
                scheme = null;
            }

            // Only https and tg schemes are handled; anything else falls through to false.
            if (nullSafeEquals(scheme, "https") || nullSafeEquals(scheme, "tg")) {
                if (nullSafeEquals(scheme, "https")) {
                    String host = u.getHost();
                    if (host != null) {
                        host = host.toLowerCase(Locale.ROOT);

                        if (host.equals("t.me")
                                || host.equals("www.t.me")
                                || host.equals("telegram.me")) {

                            List<String> pathSegments = u.getPathSegments();
                            if (pathSegments != null) {
                                Object setResult;
                                try {
                                    setResult = u.getQueryParameterNames();
                                } catch (Throwable t) {
                                    setResult = new Failure(t);
                                }

                                // Query names come back as a set, and getQueryParameter returns
                                // only the first value. So a repeated parameter such as ?a=1&a=2
                                // is copied as a=1 only.
                                Set<String> query = (Set<String>)
                                        (setResult instanceof Failure ? tempResult : setResult);

                                if (pathSegments.size() == 2
                                        && nullSafeEquals(pathSegments.get(0), "share")
                                        && nullSafeEquals(pathSegments.get(1), "url")) {

                                    Uri.Builder b = Uri.parse("tg://msg_url").buildUpon();
                                    for (String param : query) {
                                        String value = u.getQueryParameter(param);
                                        if (value != null) {
                                            b.appendQueryParameter(param, value);
                                        }
                                    }
                                    uri = b.build();

                                } else {
                                    int size = pathSegments.size();
                                    if (1 <= size && size < 3) {
                                        String username = pathSegments.get(0);
                                        if (Pattern.compile("[A-Za-z0-9_]{3,64}")
                                                .matcher(username)
                                                .matches()) {

                                            boolean validAppName = true;
                                            if (pathSegments.size() == 2) {
                                                String appName = pathSegments.get(1);
                                                validAppName = Pattern.compile("[A-Za-z0-9_]{1,64}")
                                                        .matcher(appName)
                                                        .matches();
                                            }

                                            if (validAppName) {
                                                Uri.Builder b = Uri.parse("tg://resolve")
                                                        .buildUpon()
                                                        .appendQueryParameter("domain", pathSegments.get(0));

                                                if (pathSegments.size() == 2) {
                                                    b.appendQueryParameter("appname", pathSegments.get(1));
                                                }

                                                for (String param : query) {
                                                    String value = u.getQueryParameter(param);
                                                    if (value != null) {
                                                        b.appendQueryParameter(param, value);
                                                    }
                                                }

                                                uri = b.build();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        context.startActivity(intent);
                        return true;
                    } catch (Exception ignored) {
                    }
                }

                Intent fallback = new Intent(Intent.ACTION_VIEW, u)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    context.startActivity(fallback);
                    return true;

                } catch (Exception e) {
                    if (nullSafeEquals(scheme, "tg")) {
                        String queryDomain;
                        Object domainResult;
                        try {
                            domainResult = u.getQueryParameter("domain");
                        } catch (Throwable t) {
                            domainResult = new Failure(t);
                        }
                        queryDomain = (String) (domainResult instanceof Failure ? null : domainResult);

                        if (queryDomain != null && queryDomain.length() != 0) {
                            if (Pattern.compile("[A-Za-z0-9_]{3,64}")
                                    .matcher(queryDomain)
                                    .matches()) {

                                Uri.Builder b = Uri.parse("https://t.me/" + queryDomain).buildUpon();
                                Iterable<String> queryNames;
                                Object namesOuter;
                                try {
                                    namesOuter = u.getQueryParameterNames();
                                } catch (Throwable t) {
                                    namesOuter = new Failure(t);
                                }
                                if (namesOuter instanceof Failure) {
                                    namesOuter = tempResult;
                                }
                                queryNames = (Iterable<String>) namesOuter;

                                ArrayList<String> filtered = new ArrayList<>();
                                for (String p : queryNames) {
                                    if (!nullSafeEquals(p, "domain")) {
                                        filtered.add(p);
                                    }
                                }

                                for (String param : filtered) {
                                    String value = u.getQueryParameter(param);
                                    if (value != null) {
                                        b.appendQueryParameter(param, value);
                                    }
                                }

                                String url = b.build().toString();
                                // The recursion stops after one level: the rebuilt link is https,
                                // and the retry branch needs the tg scheme.
                                return openTelegramLink(context, url);
                            }
                        }
                    }

                    // Reached only when every attempt failed; only the exception class is logged.
                    Logger.log("Не открылась ссылка (" + e.getClass().getSimpleName() + ")");
                }
            }
        }

        return false;
    }

    public static SplitApps parseRoutingConfig(String selfPackageName, JSONObject json) {
        // A null json or a missing or non-string mode gives "all". A mode not found in
        // SplitApps.MODES also falls back to "all".
        Object modeObj = json != null ? json.opt("mode") : null;
        String parsedMode = modeObj instanceof String ? (String) modeObj : null;

        String mode = parsedMode;
        if (parsedMode != null) {
            if (!SplitApps.MODES.contains(parsedMode)) {
                parsedMode = null;
            }
            mode = parsedMode != null ? parsedMode : "all";
        } else {
            mode = "all";
        }

        JSONArray appsArray = json != null ? json.optJSONArray("apps") : null;
        LinkedHashSet<String> packages = new LinkedHashSet<>();

        // At most the first 300 array entries are examined, including ones later rejected, so
        // fewer than 300 packages may be kept.
        int lengthLimit = Math.min(appsArray != null ? appsArray.length() : 0, 300);
        for (int i = 0; i < lengthLimit; i++) {
            Object itemObj = appsArray != null ? appsArray.opt(i) : null;
            String pkg = itemObj instanceof String ? (String) itemObj : null;

            // An entry is kept only if it is a string, is not this app's own package, has at most
            // 255 characters and passes SplitApps.PACKAGE_NAME_PATTERN.
            if (pkg != null
                    && !pkg.equals(selfPackageName)
                    && pkg.length() <= 255
                    && SplitApps.PACKAGE_NAME_PATTERN.matches(pkg)) {

                // LinkedHashSet drops duplicates and keeps first-seen order, so ["a.b", "a.b"]
                // yields {a.b}.
                packages.add(pkg);
            }
        }

        return new SplitApps(mode, packages);
    }

    public static byte[] readFully(InputStream input, int size) throws IOException {
        byte[] out = new byte[size];
        int total = 0;
        // A single read may return fewer bytes than asked, so the loop continues until size bytes
        // are filled. End of stream before that throws IllegalStateException. A size of 0 returns
        // an empty array.
        while (total < size) {
            int read = input.read(out, total, size - total);
            if (read < 0) {
                throw new IllegalStateException("Not enough bytes to read: " + size);
            }
            total += read;
        }
        return out;
    }

    public static byte[] inflateFully(FileInputStream input, int compressedSize, int uncompressedSize)
            throws IOException {
        // The default Inflater expects zlib-wrapped data, not raw deflate.
        Inflater inflater = new Inflater();
        try {
            byte[] output = new byte[uncompressedSize];
            byte[] buffer = new byte[2048];
            int outTotal = 0;
            int readTotal = 0;
            // Reads in 2048-byte chunks and stops when the inflater finishes, needs a dictionary,
            // or compressedSize input bytes have been counted. Output is limited to the
            // uncompressedSize array.
            while (!inflater.finished() && !inflater.needsDictionary() && readTotal < compressedSize) {
                int n = input.read(buffer);
                if (n < 0) {
                    throw new IllegalStateException(
                            "Invalid zip data. Stream ended after $totalBytesRead bytes. Expected " + compressedSize + " bytes");
                }
                inflater.setInput(buffer, 0, n);
                try {
                    int produced = inflater.inflate(output, outTotal, output.length - outTotal);
                    outTotal += produced;
                    readTotal += n;
                } catch (DataFormatException e) {
                    throw new IllegalStateException(e.getMessage());
                }
            }
            // The bytes read must equal compressedSize exactly. A chunk that reads past the
            // compressed data also throws here, as does finishing early.
            if (readTotal != compressedSize) {
                throw new IllegalStateException("Didn't read enough bytes during decompression. expected=" + compressedSize + " actual=" + readTotal);
            }
            if (inflater.finished()) {
                return output;
            }
            throw new IllegalStateException("Inflater did not finish");
        } finally {
            // Releases the inflater's native memory on both the success and the failure paths.
            inflater.end();
        }
    }

    /** Читает unsigned little-endian число длиной до 8 байт. */
    public static long readLittleEndianLong(InputStream input, int numBytes) throws IOException {
        byte[] bytes = readFully(input, numBytes);
        long result = 0L;
        for (int i = 0; i < numBytes; i++) {
            // Masking with 0xFF stops sign extension; without it, byte 0xFF would add -1. For
            // example, bytes [0x34, 0x12] give 0x1234 = 4660.
            long value = ((long) bytes[i] & 0xFFL);
            result += value << (i * 8);
        }
        return result;
    }

    public static VpnState getVpnState(Context context) {
        // A stored "on" or "connecting" state whose pid is not a live ":vpn" process is reported
        // as "off". The corrected copy is only returned, not saved.
        VpnState loaded = VpnController.loadState(context);
        String state = loaded.state;
        if ((nullSafeEquals(state, "on") || nullSafeEquals(state, "connecting"))
                && !isVpnProcess(context, loaded.pid)) {

            return VpnState.copy(loaded,
                    "off",
                    0L,
                    null,
                    false,
                    238);
        }
        return loaded;
    }

    public static JSONObject stateToJson(Context context, VpnState s) {
        try {
            String error = s.error;
            String state = s.state;
            String name = s.serverName;
            int idx = s.serverIndex;
            // A negative server index becomes an empty id.
            String id = idx >= 0 ? String.valueOf(idx) : "";

            // When the server name matches an entry's remarks in the cached subscription list,
            // that cached position replaces the stored index. A null name throws here and is
            // rethrown by sneakyThrow.
            if (name.length() > 0) {
                JSONArray cached = SubscriptionUtils.readSubCache(context);
                if (cached != null) {
                    int cachedIdx = SubscriptionUtils.indexOfRemarks(name, cached);
                    if (cachedIdx >= 0) {
                        id = String.valueOf(cachedIdx);
                    }
                }
            }

            JSONObject out = new JSONObject()
                    .put("state", state)
                    .put("id", id)
                    .put("since", s.since)
                    .put("name", name);

            // error is written only when it is non-empty, and splitApplied only when the state is
            // "on" and the flag is set.
            if (error != null && error.length() != 0) {
                out.put("error", error);
            }

            if (nullSafeEquals(state, "on") && s.splitApplied) {
                out.put("splitApplied", true);
            }

            return out;
        } catch (Throwable t) {
            // JSONException is checked, so failures are rethrown unchecked through sneakyThrow.
            throw sneakyThrow(t);
        }
    }

    public static void disconnectVpn(Context context) {
        // Works on the corrected state from getVpnState, so a stale "on" with a dead process
        // already reads as "off".
        VpnState state = getVpnState(context);
        int pid = state.pid;

        // A DISCONNECT intent is sent when the state is not off or the recorded pid still belongs
        // to a ":vpn" process.
        if (!nullSafeEquals(state.state, "off") || isVpnProcess(context, pid)) {
            try {
                Intent intent = new Intent(context, FlexVpnService.class);
                intent.setAction("com.ellalix.vpn.DISCONNECT");
                context.startService(intent);
            } catch (Exception e) {
                Logger.log("Отключение: служба недоступна (" + e.getClass().getSimpleName() + ")");

                if (!isVpnProcess(context, pid)) {
                    VpnState offState = VpnState.copy(state,
                            "off",
                            System.currentTimeMillis(),
                            null,
                            false,
                            198);

                    VpnController.INSTANCE.saveState(context, offState);
                }
            }
        }
    }

    /**
     * Always throws UninitializedException carrying the property name.
     */
    public static void throwUninitialized(String prop) {
        try {
            String msg = "lateinit property " + prop + " has not been initialized";
            Throwable t = new UninitializedException(msg);

            String className = VpnUtils.class.getName();

            StackTraceElement[] trace = t.getStackTrace();
            int cut = -1;

            // Finds the last stack frame that belongs to this class, so the trimmed trace starts
            // at the caller. If no frame matches, cut stays -1 and the full trace is kept.
            for (int i = 0; i < trace.length; i++) {
                if (className.equals(trace[i].getClassName())) {
                    cut = i;
                }
            }

            t.setStackTrace(Arrays.copyOfRange(trace, cut + 1, trace.length));
            throw t;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static boolean isVpnProcess(Context context, int pid) {
        // A pid of 0 or below means no process is recorded, and the result is false without any
        // lookup.
        if (pid > 0) {
            Object services = context.getSystemService(Context.ACTIVITY_SERVICE);
            // getClass() on services and name forces a NullPointerException if either is null.
            services.getClass();
            ActivityManager am = (ActivityManager) services;
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

            if (processes != null && !processes.isEmpty()) {
                for (ActivityManager.RunningAppProcessInfo p : processes) {
                    if (p.pid == pid) {
                        String name = p.processName;
                        String suffix = ":vpn";
                        name.getClass();
                        // A match needs both the same pid and a process name ending in ":vpn"; the
                        // same pid in another process is not enough.
                        if (name.endsWith(suffix)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static void writeLittleEndian(OutputStream output, long value, int numBytes) throws IOException {
        byte[] buffer = new byte[numBytes];
        // Writes the lowest byte first and drops bytes beyond numBytes. For example, 0x1234 with 2
        // bytes gives [0x34, 0x12].
        for (int index = 0; index < numBytes; index++) {
            buffer[index] = (byte) (((value >> (index * 8)) & 0xFF) & 0xFF);
        }
        output.write(buffer);
    }

    public static void writeShort(ByteArrayOutputStream output, int value) throws IOException {
        // Only the low 16 bits are written, so 0x12345 comes out as [0x45, 0x23].
        writeLittleEndian(output, value, 2);
    }

    /** Бросает исключение, не объявляя его в throws. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased, so checked throwables escape undeclared. The
        // RuntimeException return type lets callers write throw sneakyThrow(t) so the compiler
        // sees the path end; it never actually returns.
        throw (T) thrown;
    }
}
