/*
 * Parses a routing rule object from JSON into domain lists and answers whether a host name falls
 * under the direct-domain rules. The constructor reads three arrays, then splits directDomains by
 * prefix: entries starting with "regexp:" become compiled patterns and entries starting with
 * "domain:" become plain suffixes. Entries with neither prefix stay in directDomains but are never
 * consulted by matchesDomain. The lists are built once in the constructor and held in final
 * fields, so matching needs no further setup.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DomainMatcher {
    public static DomainMatcher instance;
    public static final VpnController FACTORY = new VpnController(9);
    public final ArrayList maxDomains;
    public final ArrayList directDomains;
    public final ArrayList directIps;
    public final ArrayList regexPatterns;
    public final ArrayList domainSuffixes;

    /**
     * getJSONArray throws JSONException when a key is missing or not an array, so maxDomains,
     * directDomains and directIps are all required.
     */
    public DomainMatcher(JSONObject jSONObject) throws JSONException {
        JSONArray jSONArray = jSONObject.getJSONArray("maxDomains");
        this.maxDomains = CharMatcher.jsonArrayToList(jSONArray);
        JSONArray jSONArray2 = jSONObject.getJSONArray("directDomains");
        this.directDomains = CharMatcher.jsonArrayToList(jSONArray2);
        JSONArray jSONArray3 = jSONObject.getJSONArray("directIps");
        this.directIps = CharMatcher.jsonArrayToList(jSONArray3);
        ArrayList regexEntries = new ArrayList();
        Iterator it = this.directDomains.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            // Only regex entries are collected here; what follows the prefix is whatever
            // StringsKt.substringAfterColon returns for the entry.
            if (StringsKt.startsWith((String) next, "regexp:")) {
                regexEntries.add(next);
            }
        }
        ArrayList patterns = new ArrayList(IterableUtils.collectionSize(regexEntries));
        Iterator it2 = regexEntries.iterator();
        while (it2.hasNext()) {
            patterns.add(new SafePattern(StringsKt.substringAfterColon((String) it2.next())));
        }
        this.regexPatterns = patterns;
        ArrayList domainEntries = new ArrayList();
        Iterator it3 = this.directDomains.iterator();
        while (it3.hasNext()) {
            Object next2 = it3.next();
            if (StringsKt.startsWith((String) next2, "domain:")) {
                domainEntries.add(next2);
            }
        }
        ArrayList suffixes = new ArrayList(IterableUtils.collectionSize(domainEntries));
        Iterator it4 = domainEntries.iterator();
        while (it4.hasNext()) {
            suffixes.add(StringsKt.substringAfterColon((String) it4.next()));
        }
        this.domainSuffixes = suffixes;
    }

    /**
     * Regex rules are tried first with find(), so a pattern hits if it matches any part of the
     * host, not only the whole of it. Suffix rules then accept the host itself or any subdomain.
     * Example: suffix example.com accepts "example.com" and "a.example.com" but not
     * "badexample.com", because a dot must come before the suffix.
     */
    public final boolean matchesDomain(String str) {
        // Forces a NullPointerException on a null host before any rule is tried.
        str.getClass();
        if (!this.regexPatterns.isEmpty()) {
            Iterator it = this.regexPatterns.iterator();
            while (it.hasNext()) {
                if (((SafePattern) it.next()).pattern.matcher(str).find()) {
                    return true;
                }
            }
        }
        if (!this.domainSuffixes.isEmpty()) {
            Iterator it2 = this.domainSuffixes.iterator();
            while (it2.hasNext()) {
                String str2 = (String) it2.next();
                if (str.equals(str2) || str.endsWith('.' + str2)) {
                    return true;
                }
            }
        }
        return false;
    }
}
