/*
 * Builds an Xray JSON config string from a source config. buildConfig copies a fixed set of
 * top-level sections once validateValue has accepted each of them. It then adds a fixed log block
 * and a tun inbound, and puts generated routing rules ahead of the source rules: blocked domains,
 * direct domains and IPs, split direct and VPN sites, and a streaming process rule.
 * uniqueOutboundTag picks fresh outbound tags that no outbound, balancer or rule uses yet, and
 * toJsonObjectList gives both methods object-only views of JSON arrays. The output outbounds array
 * grows while the build runs, so each new tag is checked against the outbounds appended before it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class XrayConfigBuilder {
    /**
     * Only these sections are copied into the output. Log and inbounds are always generated here,
     * and any other source key is dropped.
     */
    public static final List<String> topLevelKeys = java.util.Arrays.asList(new String[]{
            "outbounds", "routing", "dns", "policy", "observatory", "burstObservatory"});
    /**
     * Key names that validateValue refuses at any depth inside a copied section.
     */
    public static final SafePattern filePathKeys = new SafePattern(0, "certificateFile|keyFile|echConfigListFile|echServerKeysFile|preSharedKeyFile|keyLog|masterKeyLog|file|pathFile");
    /**
     * String values that start with one of these prefixes after trimming are refused by
     * validateValue. The anchor means only the start of the string counts.
     */
    public static final SafePattern externalPrefixPattern = new SafePattern(0, "^(?:ext(?:-ip|-domain)?|file):");
    /**
     * When the source config's remarks field contains one of these words, buildConfig leaves out
     * the direct-IP rule.
     */
    public static final SafePattern excludedRemarksPattern = new SafePattern(0, "обход|мобайл|белые списки");

    /**
     * Returns the serialized output config. Throws IllegalArgumentException when outbounds is
     * missing, empty or fails validation, or when any copied section fails validation. Throws
     * JSONException from the org.json calls.
     */
    public static String buildConfig(JSONObject config, SplitSites splitSites, DomainMatcher domainMatcher, boolean streaming) throws JSONException {
        JSONArray outbounds = config.optJSONArray("outbounds");
        // At least one outbound is required, because the VPN split fallback later reads outbound 0
        // as its target.
        if (outbounds == null || outbounds.length() <= 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        JSONObject output = new JSONObject();
        for (String s : topLevelKeys) {
            Object opt = config.opt(s);
            if (opt == null) {
                continue;
            }
            // Each section is validated before it is copied, so one bad value anywhere aborts the
            // whole build.
            validateValue(0, opt);
            if (opt instanceof JSONObject) {
                // Parsing the toString output gives a deep copy. Later edits to routing rules and
                // outbounds therefore change only the output, not the caller's config.
                opt = new JSONObject(opt.toString());
            } else if (opt instanceof JSONArray) {
                opt = new JSONArray(opt.toString());
            }
            output.put(s, opt);
        }
        JSONObject logSettings = new JSONObject().put("loglevel", "warning").put("access", "none").put("error", "none");
        output.put("log", logSettings);
        // Fixed tun inbound. When streaming is true, its sniffing.routeOnly flag is switched to
        // true.
        JSONObject tunInbound = new JSONObject("{\"tag\":\"tun\",\"protocol\":\"tun\",\"settings\":{\"name\":\"xray0\",\"MTU\":1500,\"userLevel\":8},\"sniffing\":{\"enabled\":true,\"destOverride\":[\"http\",\"tls\",\"quic\"],\"routeOnly\":false}}");
        if (streaming) {
            tunInbound.getJSONObject("sniffing").put("routeOnly", true);
        }
        JSONArray secondInbounds = new JSONArray().put(tunInbound);
        // The tun inbound replaces all source inbounds. The source inbounds below are read only to
        // collect their tags.
        output.put("inbounds", secondInbounds);
        JSONArray inbounds = config.optJSONArray("inbounds");
        if (inbounds == null) {
            inbounds = new JSONArray();
        }
        // Tags of the socks/http inbounds of the source config
        List socks = new ArrayList();
        Iterator indices = FileUtils.range(0, inbounds.length()).iterator();
        while (indices.hasNext()) {
            JSONObject inbound = inbounds.optJSONObject(((IntRangeIterator) indices).nextInt());
            String tag;
            // Non-object entries give null and are skipped. For a socks or http inbound without a
            // tag, optString returns an empty string, which the next loop drops.
            if (SetUtils.setOf(new String[]{"socks", "http"}).contains(inbound != null ? inbound.optString("protocol") : null)
                    && inbound != null) {
                tag = inbound.optString("tag");
            } else {
                tag = null;
            }
            if (tag != null) {
                socks.add(tag);
            }
        }
        // Empty tags are discarded, so an inbound without a tag can never make a rule apply to
        // tun.
        List socks2 = new ArrayList();
        Iterator it = socks.iterator();
        while (it.hasNext()) {
            Object tag = it.next();
            if (((String) tag).length() > 0) {
                socks2.add(tag);
            }
        }
        Set tunTags = ListUtils.toSet(socks2);
        JSONObject routing = output.optJSONObject("routing");
        // If no routing section was copied, a new one is attached now, so the routing.put at the
        // end lands in the output.
        if (routing == null) {
            routing = new JSONObject();
            output.put("routing", routing);
        }
        JSONArray rules = routing.optJSONArray("rules");
        // A missing rules array becomes a detached empty array. It only feeds the copy loop at the
        // end, where routing's rules are replaced.
        if (rules == null) {
            rules = new JSONArray();
        }
        // Rules bound to one of those inbounds also apply to the tun inbound
        int ruleCount = rules.length();
        int i = 0;
        while (i < ruleCount) {
            JSONObject rule = rules.optJSONObject(i);
            if (rule != null) {
                JSONArray inboundTags = rule.optJSONArray("inboundTag");
                if (inboundTags != null) {
                    int length = inboundTags.length();
                    IntRange range = FileUtils.range(0, length);
                    List tagNames = new ArrayList(IterableUtils.collectionSize(range));
                    Iterator it2 = range.iterator();
                    while (it2.hasNext()) {
                        tagNames.add(inboundTags.optString(((IntRangeIterator) it2).nextInt()));
                    }
                    // Rules that already list tun, or that have an empty tag list, are left alone.
                    // Otherwise tun is appended at most once: ["socks-in","api"], with socks-in in
                    // tunTags, becomes ["socks-in","api","tun"]. These edits change the copied
                    // rule objects in place.
                    if (!tagNames.contains("tun") && !tagNames.isEmpty()) {
                        Iterator it3 = tagNames.iterator();
                        while (true) {
                            if (!it3.hasNext()) {
                                break;
                            }
                            Object tag = it3.next();
                            if (tunTags.contains(tag)) {
                                inboundTags.put("tun");
                                break;
                            }
                        }
                    }
                }
            }
            i++;
        }
        // The copied outbounds array. The direct, blackhole and default tags below are written
        // into it directly.
        JSONArray outputOutbounds = output.getJSONArray("outbounds");
        Iterator outboundIterator = toJsonObjectList(outputOutbounds).iterator();

        JSONObject directOutbound = null;
        while (true) {
            if (!outboundIterator.hasNext()) {
                break;
            }
            JSONObject outbound = (JSONObject) outboundIterator.next();
            // Picks the first outbound tagged direct with protocol freedom whose proxySettings.tag
            // and streamSettings.sockopt.dialerProxy are both absent or empty. Outbounds chained
            // through either setting are passed over.
            if (VpnUtils.nullSafeEquals(
                    outbound.optString("tag"), "direct") && VpnUtils.nullSafeEquals(
                    outbound.optString("protocol"), "freedom")) {
                JSONObject proxySettings = outbound.optJSONObject("proxySettings");
                String proxyTag;
                if (proxySettings != null) {
                    proxyTag = proxySettings.optString("tag");
                } else {
                    proxyTag = null;
                }
                if (proxyTag == null || proxyTag.length() == 0) {
                    JSONObject streamSettings = outbound.optJSONObject("streamSettings");
                    JSONObject sockopt;
                    String dialerProxy;
                    if (streamSettings != null && (sockopt = streamSettings.optJSONObject("sockopt")) != null) {
                        dialerProxy = sockopt.optString("dialerProxy");
                    } else {
                        dialerProxy = null;
                    }
                    if (dialerProxy == null || dialerProxy.length() == 0) {
                        directOutbound = outbound;
                        break;
                    }
                }
            }
        }
        String directTag;
        // Without a reusable direct outbound, a freedom outbound is appended under a fresh tag
        // derived from flex-app-direct.
        if (directOutbound == null || (directTag = directOutbound.getString("tag")) == null) {
            directTag = uniqueOutboundTag(routing, outputOutbounds, "flex-app-direct");
            outputOutbounds.put(new JSONObject().put("tag", directTag).put("protocol", "freedom"));
        }
        // A blackhole outbound is always appended. Its tag is chosen after the direct outbound is
        // added, so the two tags cannot collide.
        String blockTag = uniqueOutboundTag(routing, outputOutbounds, "__max_ban");
        outputOutbounds.put(new JSONObject().put("tag", blockTag).put("protocol", "blackhole"));
        // The generated rules come before all source rules, so they are matched first. They are
        // added in this order: blocked domains, direct domains, direct IPs, split direct sites,
        // split VPN sites, then the streaming process rule.
        JSONArray newRules = new JSONArray();
        // The block rule precedes the direct rule, so a domain that appears in both lists is
        // blocked.
        addOutboundRule(newRules, "domain", domainMatcher.maxDomains, blockTag);
        addOutboundRule(newRules, "domain", domainMatcher.directDomains, directTag);
        String remarks = config.optString("remarks");
        if (!excludedRemarksPattern.pattern.matcher(remarks).find()) {
            addOutboundRule(newRules, "ip", domainMatcher.directIps, directTag);
        }
        // Each split-direct site gets the domain: prefix, so example.org becomes
        // domain:example.org.
        if (!splitSites.direct.isEmpty()) {
            List directDomains = new ArrayList(IterableUtils.collectionSize(splitSites.direct));
            Iterator it4 = splitSites.direct.iterator();
            while (it4.hasNext()) {
                directDomains.add("domain:" + (String) it4.next());
            }
            addOutboundRule(newRules, "domain", directDomains, directTag);
        }
        if (!splitSites.vpn.isEmpty()) {
            // Last existing rule that only matches tun traffic on tcp and udp and routes it somewhere
            List ruleList = toJsonObjectList(rules);
            // Walking from the end picks the last qualifying rule in the source rules.
            ListIterator reversed = ruleList.listIterator(ruleList.size());
            JSONObject matchedRule = null;
            ruleLoop:
            while (reversed.hasPrevious()) {
                JSONObject candidateRule = (JSONObject) reversed.previous();
                Iterator<String> keys = candidateRule.keys();
                // A rule qualifies only if every one of its keys passes. type, ruleTag,
                // outboundTag, balancerTag and domainMatcher always pass. inboundTag passes only
                // if it includes tun, which covers the rules that got tun appended above. network
                // passes only if it covers both tcp and udp. Any other key rejects the rule, so a
                // rule with only type and outboundTag qualifies.
                Iterator keyIterator = new OnceSequence(new IteratorSource(1, keys)).iterator();
                while (keyIterator.hasNext()) {
                    String key = (String) keyIterator.next();
                    boolean containsAll;
                    if (key == null) {
                        containsAll = false;
                    } else {
                        // Each case checks the key again with equals, so a matching hash alone
                        // never selects a branch.
                        switch (key.hashCode()) {
                            case -499991900:
                                if (key.equals("balancerTag")) {
                                    containsAll = true;
                                    break;
                                } else {
                                    containsAll = false;
                                    break;
                                }
                            case -442026358:
                                if (key.equals("outboundTag")) {
                                    containsAll = true;
                                    break;
                                } else {
                                    containsAll = false;
                                    break;
                                }
                            case 3575610:
                                if (key.equals("type")) {
                                    containsAll = true;
                                    break;
                                } else {
                                    containsAll = false;
                                    break;
                                }
                            case 1548648190:
                                if (key.equals("ruleTag")) {
                                    containsAll = true;
                                    break;
                                } else {
                                    containsAll = false;
                                    break;
                                }
                            case 1769065825:
                                if (key.equals("inboundTag")) {
                                    JSONArray tagArray = candidateRule.optJSONArray(key);
                                    List tagList;
                                    if (tagArray != null) {
                                        tagList = CharMatcher.jsonArrayToList(tagArray);
                                    } else {
                                        tagList = null;
                                    }
                                    if (tagList == null) {
                                        tagList = EmptyList.INSTANCE;
                                    }
                                    containsAll = tagList.contains("tun");
                                    break;
                                } else {
                                    containsAll = false;
                                    break;
                                }
                            case 1843485230:
                                if (key.equals("network")) {
                                    JSONArray networkArray = candidateRule.optJSONArray(key);
                                    // network may be a JSON array or a comma-separated string. For
                                    // example, "TCP, udp" becomes tcp and udp after trimming and
                                    // lowercasing, and so it passes.
                                    Iterable<String> networks = networkArray != null ? CharMatcher.jsonArrayToList(networkArray) : StringsKt.split(candidateRule.optString(key), new char[]{','}, 6);
                                    ArrayList<String> networkNames = new ArrayList<>(
                                            IterableUtils.collectionSize(networks));
                                    for (String network : networks) {
                                        networkNames.add(StringsKt.trim(network).toString().toLowerCase(Locale.ROOT));
                                    }
                                    containsAll = networkNames.containsAll(java.util.Arrays.asList(new String[]{"tcp", "udp"}));
                                    break;
                                } else {
                                    containsAll = false;
                                    break;
                                }
                            case 2123573198:
                                if (key.equals("domainMatcher")) {
                                    containsAll = true;
                                    break;
                                } else {
                                    containsAll = false;
                                    break;
                                }
                            default:
                                containsAll = false;
                                break;
                        }
                    }
                    // The first failing key abandons this rule and moves on to the one before it.
                    if (!containsAll) {
                        continue ruleLoop;
                    }
                }
                // Passing every key is not enough: the rule must also name a non-empty balancer or
                // outbound target.
                if (candidateRule.optString("balancerTag").length() > 0 || candidateRule.optString("outboundTag").length() > 0) {
                    matchedRule = candidateRule;
                    break;
                }
            }
            NodePair target;
            // When both targets are set, balancerTag is used rather than outboundTag.
            if (matchedRule != null) {
                String balancerTag = matchedRule.optString("balancerTag");
                if (balancerTag.length() > 0) {
                    target = new NodePair("balancerTag", balancerTag);
                } else {
                    String outboundTag = matchedRule.getString("outboundTag");
                    target = new NodePair("outboundTag", outboundTag);
                }
            } else {
                // With no qualifying rule, VPN sites go to the first outbound. The check above
                // guarantees one exists. If it has no tag, it is given a fresh tag derived from
                // flex-app-default so the rule can refer to it.
                JSONObject firstOutbound = outputOutbounds.getJSONObject(0);
                String firstTag = firstOutbound.optString("tag");
                if (firstTag.length() == 0) {
                    firstTag = uniqueOutboundTag(routing, outputOutbounds, "flex-app-default");
                    firstOutbound.put("tag", firstTag);
                }
                target = new NodePair("outboundTag", firstTag);
            }
            String targetKey = (String) target.first;
            String targetValue = (String) target.second;
            List vpnDomains = new ArrayList(IterableUtils.collectionSize(splitSites.vpn));
            Iterator it7 = splitSites.vpn.iterator();
            while (it7.hasNext()) {
                vpnDomains.add("domain:" + (String) it7.next());
            }
            // The key chosen above is passed as the rule key, so a balancer target is written as
            // balancerTag rather than outboundTag.
            addRoutingRule(newRules, "domain", vpnDomains, targetValue, targetKey);
        }
        if (streaming) {
            // Streaming adds a process rule whose single value is "-2", routed to the direct
            // outbound.
            addOutboundRule(newRules, "process", java.util.Collections.singletonList("-2"), directTag);
        }
        // Source rules, including the tun tags added above, follow the generated rules in their
        // original order.
        int ruleLength = rules.length();
        for (int i2 = 0; i2 < ruleLength; i2++) {
            newRules.put(rules.get(i2));
        }
        // Overwrites any source domainStrategy and replaces the routing rules with the combined
        // list.
        routing.put("domainStrategy", "IPOnDemand").put("rules", newRules);
        return output.toString();
    }

    /**
     * Appends one field rule limited to the tun inbound. For example, ("domain", ["domain:a.com"],
     * "proxy", "outboundTag") gives {type:field, inboundTag:[tun], domain:[domain:a.com],
     * outboundTag:proxy}.
     */
    public static final void addRoutingRule(JSONArray rules, String matcherKey, List values, String value, String outboundKey) throws JSONException {
        rules.put(new JSONObject().put("type", "field").put("inboundTag", new JSONArray(java.util.Collections.singletonList("tun"))).put(matcherKey, new JSONArray(values)).put(outboundKey, value));
    }

    /**
     * Shortcut for rules whose target is an outbound tag rather than a balancer.
     */
    public static void addOutboundRule(JSONArray rules, String matcherKey, List values, String outboundTag) throws JSONException {
        addRoutingRule(rules, matcherKey, values, outboundTag, "outboundTag");
    }

    /**
     * Non-object entries are skipped rather than failing. A null array gives EmptyList.INSTANCE,
     * which the callers here only read.
     */
    public static List<JSONObject> toJsonObjectList(JSONArray value) {
        if (value == null) {
            return EmptyList.INSTANCE;
        }
        List arrayList = new ArrayList();
        Iterator it = FileUtils.range(0, value.length()).iterator();
        while (it.hasNext()) {
            JSONObject item = value.optJSONObject(((IntRangeIterator) it).nextInt());
            if (item != null) {
                arrayList.add(item);
            }
        }
        return arrayList;
    }

    /**
     * Collects the used tags: every outbound tag, each balancer's tag and fallbackTag, and each
     * rule's outboundTag. It then tries candidates from an integer sequence seeded with 1; 1
     * yields baseTag itself, and any other n yields baseTag-n. It returns the first candidate that
     * is unused and starts with no balancer selector prefix.
     */
    public static String uniqueOutboundTag(JSONObject obj, JSONArray items, String baseTag) {
        String next;
        List<JSONObject> jsonObjectList = toJsonObjectList(obj.optJSONArray("balancers"));
        List<JSONObject> outboundList = toJsonObjectList(items);
        List arrayList = new ArrayList(IterableUtils.collectionSize(outboundList));
        for (JSONObject outbound : outboundList) {
            arrayList.add(outbound.optString("tag"));
        }
        Set outboundTags = ListUtils.toSet(arrayList);
        List arrayList2 = new ArrayList();
        Iterator it2 = jsonObjectList.iterator();
        while (it2.hasNext()) {
            JSONObject step = (JSONObject) it2.next();
            // Missing balancer tags enter the set as empty strings. They never equal a non-empty
            // candidate.
            CollectionsHelper.addAll(java.util.Arrays.asList(new String[]{step.optString("tag"), step.optString("fallbackTag")}), arrayList2);
        }
        LinkedHashSet withBalancerTags = SetUtils.plus(outboundTags, arrayList2);
        List<JSONObject> ruleList = toJsonObjectList(obj.optJSONArray("rules"));
        ArrayList arrayList3 = new ArrayList(IterableUtils.collectionSize(ruleList));
        for (JSONObject jsonRule : ruleList) {
            arrayList3.add(jsonRule.optString("outboundTag"));
        }
        Set usedTags = SetUtils.plus(withBalancerTags, arrayList3);
        List arrayList4 = new ArrayList();
        for (JSONObject jsonObject : jsonObjectList) {
            JSONArray selector = jsonObject.optJSONArray("selector");
            Iterable selectorList = selector != null ? CharMatcher.jsonArrayToList(selector) : null;
            if (selectorList == null) {
                selectorList = EmptyList.INSTANCE;
            }
            CollectionsHelper.addAll(selectorList, arrayList4);
        }
        Iterable<String> selectorNames = arrayList4;
        ArrayList arrayList5 = new ArrayList();
        // Empty selectors are dropped. startsWith("") is true for every string, so an empty
        // selector would make every candidate fail.
        for (String str : selectorNames) {
            if (str.length() > 0) {
                arrayList5.add(str);
            }
        }
        // A tag that starts with a balancer selector prefix gets a letter prefix no selector starts with
        if (!arrayList5.isEmpty()) {
            boolean hasSelectorPrefix = false;
            for (Object prefix : arrayList5) {
                if (baseTag.startsWith((String) prefix)) {
                    hasSelectorPrefix = true;
                    break;
                }
            }
            if (hasSelectorPrefix) {
                ArrayList arrayList6 = new ArrayList(IterableUtils.collectionSize(arrayList5));
                Iterator it3 = arrayList5.iterator();
                while (it3.hasNext()) {
                    // Collects the first character of each selector. The prefix letter is the
                    // first value from a character sequence seeded with 'a' that begins no
                    // selector. For example, if a selector starts with 'a', then 'a' is passed
                    // over.
                    char charAt = ((String) it3.next()).charAt(0);
                    arrayList6.add(Character.valueOf(charAt));
                }
                Set firstChars = ListUtils.toSet(arrayList6);
                ChainIterator letters = new ChainIterator(new GeneratorSequence(new ActivityHolder(5, Character.valueOf('a')), new StepFunction(1)));
                while (true) {
                    if (!letters.hasNext()) {
                        // Reached only if the character sequence runs out before a free letter is
                        // found.
                        throw new NoSuchElementException("Sequence contains no element matching the predicate.");
                    }
                    Character letter = (Character) letters.next();
                    if (!firstChars.contains(letter)) {
                        baseTag = letter.charValue() + "-" + baseTag;
                        break;
                    }
                }
            }
        }
        Iterator candidates = new GeneratorSequence(new ActivityHolder(5, Integer.valueOf(1)), new StepFunction(2)).iterator();
        candidateLoop:
        while (candidates.hasNext()) {
            int intValue = (Integer) candidates.next();
            if (intValue == 1) {
                next = baseTag;
            } else {
                next = baseTag + "-" + intValue;
            }
            // A candidate is rejected if it is already used or starts with any selector. The
            // selector check is repeated because adding the "-n" suffix cannot remove a matching
            // prefix.
            if (!usedTags.contains(next)) {
                for (Object prefix : arrayList5) {
                    if (next.startsWith((String) prefix)) {
                        continue candidateLoop;
                    }
                }
                return next;
            }
        }
        // Reached only if the integer sequence ends without producing an acceptable tag.
        throw new NoSuchElementException("Sequence contains no element matching the predicate.");
    }

    // Rejects file path keys and external/file references anywhere in the copied config
    public static void validateValue(int depth, Object value) throws JSONException {
        // Each top-level section starts at depth 0. Nesting deeper than 48 objects or arrays is
        // refused, which bounds the recursion.
        if (depth > 48) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (value instanceof String) {
            // Strings are trimmed before matching, so " file:x" is refused just like "file:x".
            String candidate = StringsKt.trim((String) value).toString();
            if (externalPrefixPattern.pattern.matcher(candidate).find()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
        } else if (value instanceof JSONObject) {
            JSONObject jSONObject = (JSONObject) value;
            Iterator<String> keys = jSONObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Keys are checked at every nesting level before their values are visited.
                // Numbers, booleans and nulls pass without checks.
                if (filePathKeys.matches(key)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                Object obj = jSONObject.get(key);
                validateValue(depth + 1, obj);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            int length = array.length();
            for (int i = 0; i < length; i++) {
                Object obj2 = array.get(i);
                validateValue(depth + 1, obj2);
            }
        }
    }
}
