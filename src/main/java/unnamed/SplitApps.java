/*
 * Holds one split tunneling choice, a mode and an ordered set of package names, and turns it into
 * JSON with the keys "mode" and "apps". Equality and hashing cover both fields, so two settings
 * compare equal exactly when mode and packages match, which lets callers detect changes. The
 * static sets and pattern supply the allowed modes, a fixed list of package names and a check for
 * well-formed package names.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Per-app split tunneling settings: a mode ("all", "only" or "except") and the selected packages.
public final class SplitApps {
    /**
     * Fixed set of forty Android package names, built once through SetUtils.setOf.
     */
    public static final Set PRESET_PACKAGES = SetUtils.setOf(new String[]{"ru.sberbankmobile", "ru.sberbank.sberbankid",
            "com.idamob.tinkoff.android", "ru.tinkoff.investing", "ru.vtb24.mobilebanking.android",
            "ru.alfabank.mobile.android", "ru.raiffeisen.rmobile", "ru.psbank.mobile",
            "ru.gazprombank.android.mobilebank.app", "ru.rostel", "ru.gosuslugi.pos", "ru.nspk.mirpay",
            "com.vkontakte.android", "com.vk.vkvideo", "com.vk.im", "ru.ok.android", "ru.mail.mailapp", "ru.mail.cloud",
            "ru.yandex.searchplugin", "com.yandex.browser", "ru.yandex.taxi", "ru.yandex.yandexmaps",
            "ru.yandex.yandexnavi", "ru.yandex.market", "ru.yandex.music", "ru.yandex.mail", "ru.yandex.disk",
            "ru.kinopoisk", "ru.ozon.app.android", "com.wildberries.ru", "com.avito.android", "ru.dublgis.dgismobile",
            "ru.rutube.app", "ru.mts.mymts", "ru.megafon.mlk", "ru.beeline.services", "ru.tele2.mytele2",
            "ru.hh.android", "ru.mos.app", "ru.mos.polls"});
    /**
     * The three mode strings a SplitApps value can carry.
     */
    public static final Set MODES = SetUtils.setOf(new String[]{"all", "only", "except"});
    /**
     * Requires at least two dot-separated segments, each starting with a letter and then letters,
     * digits or underscores: "com.example_app" matches, while "example" (one segment) and
     * "com.1app" (a segment starting with a digit) do not.
     */
    public static final SafePattern PACKAGE_NAME_PATTERN = new SafePattern("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$");
    public final String mode;
    public final LinkedHashSet packages;

    public SplitApps(String mode, LinkedHashSet packages) {
        this.mode = mode;
        this.packages = packages;
    }

    public final JSONObject toJson() throws JSONException {
        // The LinkedHashSet is copied into a list so the JSON array keeps the packages in
        // insertion order.
        return new JSONObject().put("mode", mode).put("apps", new JSONArray(new java.util.ArrayList(packages)));
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof SplitApps) {
                SplitApps splitApps = (SplitApps) other;
                if (mode.equals(splitApps.mode) && packages.equals(splitApps.packages)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the same two fields that equals compares, 31 times the mode hash plus the
        // packages hash, so equal objects always hash equally.
        int result = mode.hashCode() * 31;
        return packages.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "SplitApps(mode=" + mode + ", packages=" + packages + ")";
    }
}
