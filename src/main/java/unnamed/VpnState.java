package unnamed;

/**
 * The saved VPN state (vpn_state.json). Field order fixes the bits of the default masks: 0 state,
 * 1 serverIndex, 2 serverName, 3 since, 4 error, 5 pid, 6 wasOn, 7 splitApplied.
 */
public final class VpnState {
    public final String state;
    public final int serverIndex;
    public final String serverName;
    public final long since;
    public final String error;
    public final int pid;
    /** Set only when the VPN process died while on, so a system restart may reconnect. */
    public final boolean wasOn;
    public final boolean splitApplied;

    public VpnState(String state, int serverIndex, String serverName, long since, String error, int pid, boolean wasOn, boolean splitApplied) {
        this.state = state;
        this.serverIndex = serverIndex;
        this.serverName = serverName;
        this.since = since;
        this.error = error;
        this.pid = pid;
        this.wasOn = wasOn;
        this.splitApplied = splitApplied;
    }

    /**
     * A set bit in mask takes the default for that field instead of the argument; wasOn always
     * takes its default (false).
     */
    public VpnState(String state, int serverIndex, String serverName, long since, String error, int pid, boolean splitApplied, int mask) {
        this((mask & 1) != 0 ? "off" : state,
                (mask & 2) != 0 ? -1 : serverIndex,
                (mask & 4) != 0 ? "" : serverName,
                (mask & 8) != 0 ? 0L : since,
                (mask & 16) != 0 ? null : error,
                (mask & 32) != 0 ? 0 : pid,
                false,
                (mask & 128) != 0 ? false : splitApplied);
    }

    /**
     * A set bit in mask keeps src's value, a clear bit takes the argument. pid has no argument: a
     * clear bit 5 sets it to 0.
     */
    public static VpnState copy(VpnState src, String state, long since, String error, boolean wasOn, int mask) {
        return new VpnState((mask & 1) != 0 ? src.state : state,
                src.serverIndex,
                src.serverName,
                (mask & 8) != 0 ? src.since : since,
                (mask & 16) != 0 ? src.error : error,
                (mask & 32) != 0 ? src.pid : 0,
                (mask & 64) != 0 ? src.wasOn : wasOn,
                src.splitApplied);
    }
}
