/*
 * Holds the per-app and per-site split rules as one value. Equality and hash cover both parts, so
 * two configs are equal when both parts match, nulls included.
 */
package unnamed;

/**
 * The split tunneling settings a connection was made with: the per-app and the per-site rules.
 */
public final class SplitConfig {
    public final SplitApps apps;
    public final SplitSites sites;

    public SplitConfig(SplitApps apps, SplitSites sites) {
        this.apps = apps;
        this.sites = sites;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SplitConfig)) {
            return false;
        }
        SplitConfig config = (SplitConfig) other;
        return VpnUtils.nullSafeEquals(apps, config.apps) && VpnUtils.nullSafeEquals(sites, config.sites);
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combine where a null part counts as 0, so a config with both
        // parts null hashes to 0.
        return (apps == null ? 0 : apps.hashCode()) * 31 + (sites == null ? 0 : sites.hashCode());
    }
}
