package unnamed;

import android.icu.text.IDNA;
import android.os.Build;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

/** File, text and WebView-glue helpers shared by the app's code. */
public final class FileUtils {
    private FileUtils() {}

    /**
     * The whole file as UTF-8 text. It reads to the end rather than to File.length(), which is 0
     * for files such as /proc/self/cmdline.
     */
    public static String readText(File file) throws IOException {
        Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
        try {
            return readAll(reader);
        } finally {
            reader.close();
        }
    }

    /** Creates or overwrites the file with text as UTF-8. The parent directory must exist. */
    public static void writeText(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /** The file's UTF-8 lines without their line breaks; a final line break adds no empty line. */
    public static ArrayList<String> readLines(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            ArrayList<String> lines = new ArrayList<>();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
            return lines;
        } finally {
            reader.close();
        }
    }

    /** from up to but not including toExclusive; empty when toExclusive <= from. */
    public static IntRange range(int from, int toExclusive) {
        return new IntRange(from, toExclusive - 1);
    }

    /**
     * Turns what the user typed into a bare ASCII host name, or null when it is not one. For
     * example "https://www.ChatGPT.com:443/x" gives "chatgpt.com" and "пример.рф" gives
     * "xn--e1afmkfd.xn--p1ai". Scheme, port, path, query and fragment are dropped; user info, IP
     * addresses, single labels and control characters are rejected.
     */
    public static String normalizeSite(String input) {
        String text = StringsKt.trim(input).toString();
        if (text.length() == 0 || SplitSites.CONTROL_CHARS.pattern.matcher(text).find()) {
            return null;
        }
        text = SplitSites.SCHEME_PREFIX.pattern.matcher(text).replaceFirst("");
        // The host ends at the first path, query or fragment character.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '/' || ch == '?' || ch == '#') {
                text = text.substring(0, i);
                break;
            }
        }
        Matcher hostPort = SplitSites.HOST_PORT.pattern.matcher(text);
        if (!hostPort.matches()) {
            return null;
        }
        String host = hostPort.group(1).toLowerCase(Locale.ROOT);
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        StringBuilder ascii = new StringBuilder();
        IDNA.Info info = new IDNA.Info();
        SplitSites.UTS46.nameToASCII(host, ascii, info);
        if (info.hasErrors()) {
            return null;
        }
        // "www." goes only when a dot follows it, so "www.com" stays as it is.
        host = SplitSites.WWW_PREFIX.pattern.matcher(ascii).replaceFirst("");
        if (host.length() > 253) {
            return null;
        }
        String[] labels = host.split("\\.", -1);
        if (labels.length < 2) {
            return null;
        }
        for (String label : labels) {
            if (!SplitSites.HOST_LABEL.matches(label)) {
                return null;
            }
        }
        // A numeric last label makes the host an IPv4 address such as 10.0.0.1, 127.1 or 0x7f.1.
        if (SplitSites.NUMERIC_PART.matches(labels[labels.length - 1])) {
            return null;
        }
        return host;
    }

    /**
     * The entries of obj's array under key, in order and as text; a null obj, a missing key or a
     * value that is not an array gives an empty list.
     */
    public static List optStringList(String key, JSONObject obj) {
        JSONArray array = obj != null ? obj.optJSONArray(key) : null;
        return array != null ? CharMatcher.jsonArrayToList(array) : new ArrayList();
    }

    /** Reads the reader to its end; the caller closes it. */
    public static String readAll(Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[8192];
        for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
            builder.append(buffer, 0, read);
        }
        return builder.toString();
    }

    /**
     * Loads the WebView APK's support-library glue and returns its provider factory handler. A
     * WebView without the glue class throws ClassNotFoundException.
     */
    public static InvocationHandler loadProviderFactory() throws ClassNotFoundException, IllegalAccessException,
            InvocationTargetException, NoSuchMethodException {
        ClassLoader webViewLoader;
        if (Build.VERSION.SDK_INT >= 28) {
            webViewLoader = WebView.getWebViewClassLoader();
        } else {
            // Before API 28 the loader comes from the hidden WebView.getFactory().
            Method getFactory = WebView.class.getDeclaredMethod("getFactory");
            getFactory.setAccessible(true);
            webViewLoader = getFactory.invoke(null).getClass().getClassLoader();
        }
        Class<?> reflectionUtil = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, webViewLoader);
        return (InvocationHandler) reflectionUtil.getDeclaredMethod("createWebViewProviderFactory").invoke(null);
    }

    /**
     * Wraps a WebView-side handler as the app's boundary interface; a null handler gives null.
     */
    public static <T> T castToBoundary(Class<T> boundaryClass, InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        return boundaryClass.cast(Proxy.newProxyInstance(FileUtils.class.getClassLoader(), new Class[]{boundaryClass}, handler));
    }
}
