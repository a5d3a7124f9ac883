/*
 * Allow-list validation for bridge calls coming from the web UI. validateRequest parses the
 * argument JSON under a size cap, then applies a per-method schema: the permitted keys through
 * hasOnlyKeys, type checks, string length caps through getStringLimited, and numeric ranges. An
 * unknown method or any violation yields null; otherwise the parsed object itself is returned.
 * parseSafeUri and parseJsonObject wrap parse exceptions in Failure and map them to null instead
 * of throwing.
 */
package unnamed;

import java.net.URI;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class BridgeValidator {
    /** Bridge methods that must be called without arguments. */
    public static final Set<String> noArgMethods = SetUtils.setOf(new String[]{
            "info",
            "disconnect",
            "state",
            "settings",
            "splitCatalog",
            "log",
            "checkUpdate",
            "installUpdate",
            "logout"
    });

    /**
     * Matches one to four digits and is used for string-form connect ids; integer ids are
     * range-checked separately against 0 to 9999.
     */
    public static final SafePattern idPattern = new SafePattern("[0-9]{1,4}");

    /**
     * Returns the URI only when it is at most 4096 characters, parses, uses the https or tg
     * scheme, has a host and has no user-info part; otherwise it returns null. An opaque tg URI
     * with no authority fails because getHost returns null for it.
     */
    public static URI parseSafeUri(String url) {
        Object result;
        if (url.length() > 4096) return null;
        try {
            result = new URI(url);
        } catch (Throwable throwable) {
            // Wrapping the error in Failure lets the instanceof check below turn every parse error
            // into null.
            result = new Failure(throwable);
        }
        URI uri = (URI) (result instanceof Failure ? null : result);
        if (uri == null) return null;
        // nullSafeEquals covers relative URIs, whose scheme is null, so these are rejected rather
        // than throwing.
        if (!VpnUtils.nullSafeEquals(uri.getScheme(), "https") && !VpnUtils.nullSafeEquals(uri.getScheme(), "tg")) return null;
        String host = uri.getHost();
        if (host == null) return null;
        if (uri.getRawUserInfo() != null) return null;
        return uri;
    }

    /**
     * Accepts exactly one JSON object. A source longer than maxLength, a top-level array or
     * primitive, or any text after the object gives null.
     */
    public static JSONObject parseJsonObject(int maxLength, String source) {
        Object result;
        if (source.length() > maxLength) return null;
        try {
            JSONTokener tokener = new JSONTokener(source);
            Object value = tokener.nextValue();
            JSONObject object = value instanceof JSONObject ? (JSONObject) value : null;
            // nextClean returns 0 only when nothing but whitespace remains, so an input such as
            // {}x is rejected here.
            result = object != null && tokener.nextClean() == 0 ? object : null;
        } catch (Throwable throwable) {
            result = new Failure(throwable);
        }
        return (JSONObject) (result instanceof Failure ? null : result);
    }

    /**
     * True when every key of obj appears in allowed. Keys need not all be present, so an empty
     * object passes any list. A null key matches only a null entry in allowed.
     */
    public static boolean hasOnlyKeys(JSONObject obj, String... allowed) {
        Iterator<String> keys = obj.keys();
        Iterator iterator = new OnceSequence(new IteratorSource(1, keys)).iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            boolean found;
            if (key == null) {
                found = false;
                for (String allowedKey : allowed) {
                    if (allowedKey == null) {
                        found = true;
                        break;
                    }
                }
            } else {
                found = false;
                for (String allowedKey : allowed) {
                    if (key.equals(allowedKey)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) return false;
        }
        return true;
    }

    /** Returns the parsed arguments when the call is well-formed, otherwise null. */
    public static JSONObject validateRequest(String name, String argsJson, String packageName) {
        if (name.length() > 32) return null;

        // Names longer than 32 characters were rejected above; the argument text is capped at
        // 262144 characters before it is parsed.
        JSONObject args = parseJsonObject(262144, argsJson);
        if (args == null) return null;

        // A no-argument method accepts only the empty object {}.
        if (noArgMethods.contains(name)) {
            if (args.length() != 0) return null;
        } else if (name.equals("servers")) {
            // subUrl is required as a string of at most 256 characters. force is optional, but
            // must be a boolean when present.
            if (!hasOnlyKeys(args, "subUrl", "force") || getStringLimited(args, "subUrl", 256) == null) return null;
            if (args.has("force") && !(args.opt("force") instanceof Boolean)) return null;
        } else if (name.equals("connect")) {
            if (!hasOnlyKeys(args, "id")) return null;
            // id may be a string of digits or an int from 0 to 9999. A value parsed as Double
            // (such as 5.0) or as Long is rejected, because only String and Integer are accepted.
            Object id = args.opt("id");
            boolean valid;
            if (id instanceof String) {
                valid = idPattern.matches((CharSequence) id);
            } else if (id instanceof Integer) {
                int n = ((Number) id).intValue();
                valid = n >= 0 && n < 10000;
            } else {
                valid = false;
            }
            if (!valid) return null;
        } else if (name.equals("ping")) {
            if (!hasOnlyKeys(args, "targets")) return null;
            JSONArray targets = args.optJSONArray("targets");
            // targets is required, may be empty and holds at most 200 entries, each an object with
            // string id (max 64) and host (max 253).
            if (targets == null || targets.length() > 200) return null;

            IntRangeIterator indices = (IntRangeIterator) FileUtils.range(0, targets.length()).iterator();
            while (indices.hasNext()) {
                int i = indices.nextInt();
                JSONObject entry = targets.optJSONObject(i);
                if (entry == null || !hasOnlyKeys(entry, "id", "host", "port", "proto")) return null;
                if (getStringLimited(entry, "id", 64) == null || getStringLimited(entry, "host", 253) == null) return null;

                Object portValue = entry.opt("port");
                // Only an Integer port passes. A missing or non-integer port stays -1 and fails
                // the range check, so port is in effect required; 0 to 65535 is accepted.
                Integer portInt = portValue instanceof Integer ? (Integer) portValue : null;
                int port = -1;
                if (portInt != null) port = portInt;

                if (port < 0 || port >= 65536) return null;
                // proto is optional, but must be a string of at most 32 characters when present.
                if (entry.has("proto") && getStringLimited(entry, "proto", 32) == null) return null;
            }
        } else if (name.equals("setSettings")) {
            if (!hasOnlyKeys(args, "patch")) return null;
            JSONObject patch = args.optJSONObject("patch");
            if (patch == null) return null;

            Iterator<String> iterator = new OnceSequence(new IteratorSource(1, patch.keys())).iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                boolean valid;
                // A null key is mapped to the empty string so the switch cannot throw; it then
                // falls to default and fails.
                switch (key != null ? key : "") {
                    case "autostart":
                    case "autoconnect":
                    case "pingOnStart":
                        valid = patch.opt(key) instanceof Boolean;
                        break;
                    case "lastServer":
                        // lastServer may be JSON null or a string of at most 300 characters.
                        valid = patch.isNull(key) || getStringLimited(patch, key, 300) != null;
                        break;
                    // Any key outside the four known settings rejects the whole patch; an empty
                    // patch passes.
                    default: valid = false;
                }
                if (!valid) return null;
            }
        } else if (name.equals("setSplitApps")) {
            if (!hasOnlyKeys(args, "splitApps")) return null;
            JSONObject splitApps = args.optJSONObject("splitApps");
            if (splitApps == null) return null;

            Iterator<String> iterator = new OnceSequence(new IteratorSource(1, splitApps.keys())).iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!VpnUtils.nullSafeEquals(key, "mode") && !VpnUtils.nullSafeEquals(key, "apps")) return null;
            }
            // mode is required and must be a string listed in SplitApps.MODES.
            if (!SplitApps.MODES.contains(splitApps.opt("mode") instanceof String ? (String) splitApps.opt("mode") : null)) return null;

            JSONArray apps = splitApps.optJSONArray("apps");
            // apps is required and holds at most 300 entries; a missing apps key gives null here
            // and is rejected.
            if (apps == null || apps.length() > 300) return null;

            IntRangeIterator indices = (IntRangeIterator) FileUtils.range(0, apps.length()).iterator();
            while (indices.hasNext()) {
                int i = indices.nextInt();
                // Each entry must be a string of at most 255 characters that matches the
                // package-name pattern.
                Object appValue = apps.opt(i);
                String app = appValue instanceof String ? (String) appValue : null;
                if (app == null) return null;
                // The app itself may not be listed
                if (app.equals(packageName) || app.length() > 255 || !SplitApps.PACKAGE_NAME_PATTERN.matches(app)) return null;
            }
        } else if (name.equals("changeSplitSite")) {
            if (!hasOnlyKeys(args, "address", "target", "remove")) return null;
            if (getStringLimited(args, "address", 2048) == null) return null;
            // target must equal vpn or direct. A missing or non-string value never matches, so
            // target is required; address is required as a string of at most 2048 characters.
            if (!SetUtils.setOf(new String[]{"vpn", "direct"}).contains(args.opt("target"))) return null;
            if (args.has("remove") && !(args.opt("remove") instanceof Boolean)) return null;
        } else if (name.equals("openUrl")) {
            if (!hasOnlyKeys(args, "url")) return null;
            String urlString = getStringLimited(args, "url", 4096);
            if (urlString == null) return null;
            // The URL must pass both the 4096-character cap and parseSafeUri's scheme, host and
            // user-info checks.
            if (parseSafeUri(urlString) == null) return null;
        } else if (name.equals("copy")) {
            if (!hasOnlyKeys(args, "text")) return null;
            // The text to copy may be up to 100000 characters.
            if (getStringLimited(args, "text", 100000) == null) return null;
        } else {
            // Any method name not covered above is rejected.
            return null;
        }

        // The same parsed object is returned, so the handler receives only keys that passed the
        // checks.
        return args;
    }

    /**
     * Returns the value only when it is a String no longer than maxLength. A missing key, JSON
     * null, a number or overlong text all give null, so callers treat null as both absent and
     * invalid.
     */
    public static String getStringLimited(JSONObject obj, String key, int maxLength) {
        Object value = obj.opt(key);
        String text = value instanceof String ? (String) value : null;
        if (text != null && text.length() <= maxLength) return text;
        return null;
    }
}
