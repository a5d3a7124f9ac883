/*
 * Holds two site lists, one routed through the VPN and one opened directly. updateSite normalizes
 * input through FileUtils, applies each list's rules and returns a new SplitSites in which only
 * the touched list may differ, leaving the receiver's fields as they were. toJson writes both
 * lists under "vpn" and "direct", and equals and hashCode compare both lists. The static patterns
 * and the UTS46 IDNA instance are built once when the class loads; none of the methods here use
 * them.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SplitSites {

    public final List vpn;

    public final List direct;

    public static final SafePattern SCHEME_PREFIX;

    public static final SafePattern CONTROL_CHARS;

    public static final SafePattern HOST_PORT;

    public static final SafePattern WWW_PREFIX;

    public static final SafePattern HOST_LABEL;

    public static final SafePattern NUMERIC_PART;

    public static final android.icu.text.IDNA UTS46;

    static {
        SCHEME_PREFIX = new SafePattern(0, "^(?:[a-z][a-z0-9+.-]*:)?//");
        CONTROL_CHARS = new SafePattern("\\p{Cc}");
        HOST_PORT = new SafePattern("([^:\\s%@]+)(?::([0-9]{1,5}))?");
        WWW_PREFIX = new SafePattern("^(?:www\\.)+(?=[^.]+\\.)");
        HOST_LABEL = new SafePattern("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?");
        NUMERIC_PART = new SafePattern("(?:[0-9]+|0x[0-9a-f]*)");
        UTS46 = android.icu.text.IDNA.getUTS46Instance(30);
    }

    public SplitSites(List vpn, List direct) {
        this.vpn = vpn;
        this.direct = direct;
    }

    /**
     * Bit 1 of mask keeps the source's vpn and bit 2 keeps its direct; for example, mask 2 with a
     * new vpn list replaces only vpn.
     */
    public static SplitSites copy(SplitSites splitSites, List vpn, List direct, int mask) {
        if ((mask & 1) != 0) {
            vpn = splitSites.vpn;
        }
        if ((mask & 2) != 0) {
            direct = splitSites.direct;
        }
        return new SplitSites(vpn, direct);
    }

    // Adds the site to the named list, or removes its first occurrence when remove is set.
    public final SplitSites updateSite(String input, String listName, boolean remove, DomainMatcher domainMatcher) throws IllegalArgumentException {
        ArrayList arrayList;
        // Input that FileUtils cannot normalize is rejected with a Russian message asking for a
        // site address.
        String site = FileUtils.normalizeSite(input);
        if (site == null) {
            throw new IllegalArgumentException("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0430\u0434\u0440\u0435\u0441 \u0441\u0430\u0439\u0442\u0430, \u043D\u0430\u043F\u0440\u0438\u043C\u0435\u0440 chatgpt.com.");
        }
        // Sites the domain matcher accepts cannot be added to the vpn list, and the message says
        // they always open directly; removal and the direct list skip this check.
        if (!remove && listName.equals("vpn") && domainMatcher.matchesDomain(site)) {
            throw new IllegalArgumentException("\u0420\u043E\u0441\u0441\u0438\u0439\u0441\u043A\u0438\u0435 \u0441\u0430\u0439\u0442\u044B \u0432\u0441\u0435\u0433\u0434\u0430 \u043E\u0442\u043A\u0440\u044B\u0432\u0430\u044E\u0442\u0441\u044F \u043D\u0430\u043F\u0440\u044F\u043C\u0443\u044E: \u0442\u0430\u043A \u043E\u043D\u0438 \u043D\u0435 \u0432\u0438\u0434\u044F\u0442 \u0430\u0434\u0440\u0435\u0441 VPN.");
        }
        // Any listName other than "vpn" selects the direct list.
        List list = listName.equals("vpn") ? this.vpn : this.direct;
        List updated = list;
        if (remove) {
            boolean removed = false;
            // Copies every entry except the first one equal to site; if nothing matches, the
            // result is an equal copy of the list.
            arrayList = new ArrayList(IterableUtils.collectionSize(list));
            for (Object obj : list) {
                boolean keep = true;
                if (!removed && VpnUtils.nullSafeEquals(obj, site)) {
                    removed = true;
                    keep = false;
                }
                if (keep) {
                    arrayList.add(obj);
                }
            }
            updated = arrayList;
        } else if (!list.contains(site)) {
            // The cap is 200 entries per list: a list already holding 200 rejects the next new
            // site, while duplicates are never counted.
            if (list.size() >= 200) {
                throw new IllegalArgumentException("\u0412 \u043E\u0434\u043D\u043E\u043C \u0441\u043F\u0438\u0441\u043A\u0435 \u043C\u043E\u0436\u043D\u043E \u0441\u043E\u0445\u0440\u0430\u043D\u0438\u0442\u044C \u0434\u043E 200 \u0441\u0430\u0439\u0442\u043E\u0432.");
            }
            arrayList = new ArrayList(list.size() + 1);
            arrayList.addAll(list);
            arrayList.add(site);
            updated = arrayList;
        }
        if (listName.equals("vpn")) {
            // Mask 2 keeps the current direct list, and mask 1 on the next line keeps vpn, so only
            // the edited list is replaced.
            return copy(this, updated, null, 2);
        }
        return copy(this, null, updated, 1);
    }

    public final JSONObject toJson() throws JSONException {
        return new JSONObject().put("vpn", new JSONArray(this.vpn)).put("direct", new JSONArray(this.direct));
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SplitSites)) {
            return false;
        }
        SplitSites splitSites = (SplitSites) obj;
        return this.vpn.equals(splitSites.vpn) && this.direct.equals(splitSites.direct);
    }

    @Override
    public final int hashCode() {
        // Combines both lists' hashes (31 * vpn + direct), so objects equal under equals get equal
        // hashes.
        return this.direct.hashCode() + (this.vpn.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "SplitSites(vpn=" + this.vpn + ", direct=" + this.direct + ")";
    }
}
