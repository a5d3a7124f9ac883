/*
 * Checks an incoming request's method name and JSON parameter string against a fixed schema for
 * each method, returning the parsed parameter object when everything fits and null on any
 * violation. validateRequest first caps the method length, then parseJsonObject turns the text
 * into exactly one JSON object. A branch per method then uses hasOnlyKeys to reject unknown keys
 * and optBoundedString to require length-capped strings. parseSafeUri serves the openUrl branch.
 * Malformed JSON or URIs yield null rather than exceptions, but a null method or parameter string
 * throws on the first length check.
 */
package unnamed;

import java.net.URI;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class RequestValidator {
    /**
     * Methods in this set take no parameters, so their parameter object must be exactly {}.
     */
    public static final Set allowedMethods = SetUtils.setOf(new String[]{"info", "disconnect", "state", "settings", "splitCatalog", "log", "checkUpdate", "installUpdate", "logout"});
    public static final SubscriptionConfig numberPattern = new SubscriptionConfig("[0-9]{1,4}");

    public static URI parseSafeUri(String value) {
        // Overlong input is rejected before the URI parser runs, which keeps parsing cost bounded.
        if (value.length() > 4096) {
            return null;
        }
        Object obj;
        // Any Throwable from the URI constructor, such as a syntax error, becomes a FailureResult
        // and then null, so this method never throws for bad text.
        try {
            obj = new URI(value);
        } catch (Throwable e) {
            obj = new FailureResult(e);
        }
        if (obj instanceof FailureResult) {
            obj = null;
        }
        URI uri = (URI) obj;
        if (uri == null) {
            return null;
        }
        boolean ok = false;
        if (AppUtils.areEqual(uri.getScheme(), "https") || AppUtils.areEqual(uri.getScheme(), "tg")) {
            if (uri.getHost() != null && uri.getRawUserInfo() == null) {
                ok = true;
            }
        }
        if (ok) {
            return uri;
        } else {
            return null;
        }
    }

    public static JSONObject validateRequest(String method, String paramsJson, String allowedHost) {
        // Long method names are refused before the up-to-262144-character parameter text is
        // parsed.
        if (method.length() > 32) {
            return null;
        }
        JSONObject parsedJson = parseJsonObject(262144, paramsJson);
        if (parsedJson == null) {
            return null;
        }
        if (allowedMethods.contains(method)) {
            if (parsedJson.length() != 0) {
                return null;
            }
        } else if (method.equals("servers")) {
            // hasOnlyKeys does not require keys to be present, but optBoundedString returns null
            // for a missing key, so subUrl (a string of at most 256 chars) is mandatory. force is
            // optional and must be a boolean when present.
            if (!hasOnlyKeys(parsedJson, "subUrl", "force") || optBoundedString(parsedJson, "subUrl", 256) == null || parsedJson.has("force") && !(parsedJson.opt("force") instanceof Boolean)) {
                return null;
            }
        } else if (method.equals("connect")) {
            if (!hasOnlyKeys(parsedJson, "id")) {
                return null;
            }
            // A missing id gives null, which matches neither type, so id is effectively required.
            Object val = parsedJson.opt("id");
            boolean isValidId;
            if (val instanceof String) {
                isValidId = numberPattern.matches((CharSequence) (String) val);
            } else if (val instanceof Integer) {
                int intValue = ((Number) val).intValue();
                // Only Integer values in 0..9999 pass, mirroring the four-digit limit on string
                // ids; other numeric types fall to the else branch and fail.
                isValidId = intValue >= 0 && intValue < 10000;
            } else {
                isValidId = false;
            }
            if (!isValidId) {
                return null;
            }
        } else if (method.equals("ping")) {
            if (!hasOnlyKeys(parsedJson, "targets")) {
                return null;
            }
            JSONArray targets = parsedJson.optJSONArray("targets");
            // A missing or non-array "targets" fails; an empty array passes with no further
            // checks.
            if (targets == null || targets.length() > 200) {
                return null;
            }
            IndexRange range = RangeUtils.range(0, targets.length());
            IndexRangeIterator it = (IndexRangeIterator) range.iterator();
            while (it.hasNext) {
                JSONObject target = targets.optJSONObject(it.nextInt());
                // Each target must be an object with required string id (at most 64 chars) and
                // host (at most 253 chars); proto is optional and checked below.
                if (target == null || !hasOnlyKeys(target, "id", "host", "port", "proto") || optBoundedString(target, "id", 64) == null || optBoundedString(target, "host", 253) == null) {
                    return null;
                }
                Object portObj = target.opt("port");
                Integer portIdx = portObj instanceof Integer ? (Integer) portObj : null;
                // A missing or non-Integer port maps to -1, so the range check below rejects it,
                // making port required and limited to 0..65535.
                int portValue = (portIdx != null ? portIdx : Integer.valueOf(-1));
                if (portValue < 0 || portValue >= 65536) {
                    return null;
                }
                if (target.has("proto") && optBoundedString(target, "proto", 32) == null) {
                    return null;
                }
            }
        } else if (method.equals("setSettings")) {
            if (!hasOnlyKeys(parsedJson, "patch")) {
                return null;
            }
            JSONObject patch = parsedJson.optJSONObject("patch");
            if (patch == null) {
                return null;
            }
            // An empty patch passes, since the loop simply never runs.
            Iterator<String> patchKeys = patch.keys();
            FileIterator keyIter = new FileIterator(1, patchKeys);
            Iterator iter = new CollectionIterable(keyIter).iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                boolean keyOk;
                if (key == null) {
                    keyOk = false;
                } else {
                    // Keys are dispatched on String.hashCode, and each case still calls equals so
                    // that a different key sharing the hash is rejected.
                    switch (key.hashCode()) {
                        case -2104383397:
                            keyOk = key.equals("autoconnect");
                            break;
                        case -357069839:
                            keyOk = key.equals("pingOnStart");
                            break;
                        case 1435139057:
                            keyOk = key.equals("hideRussian");
                            break;
                        case 1679760403:
                            keyOk = key.equals("autostart");
                            break;
                        case 1925899641:
                            if (key.equals("lastServer")) {
                                // lastServer may be explicitly JSON null or a string of at most
                                // 300 chars; every other accepted key must hold a Boolean, as
                                // checked below.
                                keyOk = patch.isNull(key) || optBoundedString(patch, key, 300) != null;
                            } else {
                                keyOk = false;
                            }
                            break;
                        default:
                            keyOk = false;
                            break;
                    }
                }
                if (keyOk) {
                    if (key.equals("lastServer")) {
                        // lastServer was fully validated in the switch, so it skips the boolean
                        // check that applies to the other keys.
                        continue;
                    }
                    if (!(patch.opt(key) instanceof Boolean)) {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        } else if (method.equals("setSplitApps")) {
            if (!hasOnlyKeys(parsedJson, "splitApps")) {
                return null;
            }
            JSONObject splitObj = parsedJson.optJSONObject("splitApps");
            if (splitObj == null) {
                return null;
            }
            Iterator<String> splitKeys = splitObj.keys();
            FileIterator keyIter = new FileIterator(1, splitKeys);
            Iterator iter = new CollectionIterable(keyIter).iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                // This key check behaves like hasOnlyKeys; a new set is built on every iteration.
                if (!SetUtils.setOf(new String[]{"mode", "apps", "throughVpn"}).contains(key)) {
                    return null;
                }
            }
            Object modeObj = splitObj.opt("mode");
            String mode = modeObj instanceof String ? (String) modeObj : null;
            // A missing or non-string mode gives null, which is not in splitModes, so mode is
            // required and must be "all", "only" or "except".
            if (!CollectionUtils.contains(SplitApps.splitModes, mode)) {
                return null;
            }
            JSONArray apps = splitObj.optJSONArray("apps");
            if (apps == null) {
                return null;
            }
            JSONArray through = splitObj.optJSONArray("throughVpn");
            // An absent throughVpn is allowed, but a present non-array value, such as a string,
            // makes optJSONArray return null and is rejected.
            if (splitObj.has("throughVpn")) {
                if (through == null || through.length() > 1000) {
                    return null;
                }
                IndexRange range = RangeUtils.range(0, through.length());
                IndexRangeIterator it = (IndexRangeIterator) range.iterator();
                while (it.hasNext) {
                    Object name = through.opt(it.nextInt());
                    String currentName = name instanceof String ? (String) name : null;
                    if (currentName == null || !AppUtils.isValidPackage(currentName, allowedHost) || !AppUtils.canRouteThroughVpn(currentName)) {
                        return null;
                    }
                }
            }
            // apps is required (checked above) and is capped at 300 entries, while throughVpn
            // allows up to 1000. Every entry must be a string accepted by AppUtils.isValidPackage.
            if (apps.length() > 300) {
                return null;
            }
            IndexRange range = RangeUtils.range(0, apps.length());
            IndexRangeIterator it = (IndexRangeIterator) range.iterator();
            while (it.hasNext) {
                Object app = apps.opt(it.nextInt());
                String currentApp = app instanceof String ? (String) app : null;
                if (currentApp == null || !AppUtils.isValidPackage(currentApp, allowedHost)) {
                    return null;
                }
            }
        } else if (method.equals("changeSplitSite")) {
            // This branch returns directly: address is a required string of at most 2048 chars,
            // target must equal "vpn" or "direct", and remove, when present, must be a boolean.
            if (hasOnlyKeys(parsedJson, "address", "target", "remove") && optBoundedString(parsedJson, "address", 2048) != null && CollectionUtils.contains(SetUtils.setOf(new String[]{"vpn", "direct"}), parsedJson.opt("target")) && (!parsedJson.has("remove") || (parsedJson.opt("remove") instanceof Boolean))) {
                return parsedJson;
            }
            return null;
        } else if (method.equals("openUrl")) {
            if (!hasOnlyKeys(parsedJson, "url")) {
                return null;
            }
            String urlVal = optBoundedString(parsedJson, "url", 4096);
            // The url must be a string of at most 4096 chars that parseSafeUri accepts, meaning an
            // https or tg URI with a host and no user info.
            if ((urlVal != null ? parseSafeUri(urlVal) : null) == null) {
                return null;
            }
        } else if (!method.equals("copy") || !hasOnlyKeys(parsedJson, "text") || optBoundedString(parsedJson, "text", 100000) == null) {
            return null;
        }
        return parsedJson;
    }

    public static JSONObject parseJsonObject(int maxLen, String json) {
        // The length check runs outside the try block, so a null json throws instead of returning
        // null.
        if (json.length() > maxLen) {
            return null;
        }
        Object result;
        try {
            JSONTokener tokener = new JSONTokener(json);
            Object value = tokener.nextValue();
            JSONObject parsed = value instanceof JSONObject ? (JSONObject) value : null;
            // reject anything trailing after the object
            if (parsed == null || tokener.nextClean() != '\0') {
                parsed = null;
            }
            result = parsed;
        } catch (Throwable e) {
            result = new FailureResult(e);
        }
        return (JSONObject) (result instanceof FailureResult ? null : result);
    }

    /**
     * Returns null for a missing key, a non-string value (numbers are not converted) or a string
     * longer than maxLen UTF-16 chars. Callers use this null both to enforce the type and to make
     * a key required.
     */
    public static String optBoundedString(JSONObject target, String key, int maxLen) {
        Object val = target.opt(key);
        String strVal = val instanceof String ? (String) val : null;
        if (strVal != null && strVal.length() <= maxLen) {
            return strVal;
        }
        return null;
    }

    /**
     * Only rejects keys outside the allowed list and never requires any key to be present, so an
     * empty object always passes. Required keys must be enforced separately by the caller.
     */
    public static boolean hasOnlyKeys(JSONObject target, String... keys) {
        Iterator<String> iter = target.keys();
        FileIterator keyIter = new FileIterator(1, iter);
        CollectionIterable keysIterable = new CollectionIterable(keyIter);
        for (Iterator elements = keysIterable.iterator(); elements.hasNext();) {
            String key = (String) elements.next();
            boolean foundKey = false;
            if (key == null) {
                for (String allowedKey : keys) {
                    if (allowedKey == null) {
                        foundKey = true;
                        break;
                    }
                }
            } else {
                for (String allowedKey : keys) {
                    if (key.equals(allowedKey)) {
                        foundKey = true;
                        break;
                    }
                }
            }
            if (!foundKey) {
                return false;
            }
        }
        return true;
    }
}
