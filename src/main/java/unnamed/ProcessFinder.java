package unnamed;

import android.net.ConnectivityManager;

import java.net.InetSocketAddress;
import java.util.Set;

/**
 * Tells the core which app owns a connection (API 29+). Connections of apps that go direct are
 * reported as -2, which the config routes to the direct outbound; others report their UID, and an
 * unknown owner -1.
 */
public final class ProcessFinder implements libv2ray.ProcessFinder {
    /** UIDs (Integer) of the listed apps. */
    public final Set uids;
    /** In "only" mode the listed apps use the VPN and all others go direct; otherwise the listed apps go direct. */
    public final boolean onlyMode;
    public final ConnectivityManager connectivityManager;

    public ProcessFinder(Set uids, boolean onlyMode, ConnectivityManager connectivityManager) {
        this.uids = uids;
        this.onlyMode = onlyMode;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public long findProcessByConnection(String network, String srcIp, long srcPort, String dstIp, long dstPort) {
        // 17 is IPPROTO_UDP and 6 IPPROTO_TCP.
        int protocol = network != null && network.startsWith("udp") ? 17 : 6;
        int uid;
        try {
            uid = connectivityManager.getConnectionOwnerUid(protocol,
                    new InetSocketAddress(srcIp, (int) srcPort), new InetSocketAddress(dstIp, (int) dstPort));
        } catch (Throwable t) {
            return -1;
        }
        if (uid < 0) {
            return -1;
        }
        boolean listed = uids.contains(Integer.valueOf(uid));
        boolean direct = onlyMode ? !listed : listed;
        return direct ? -2 : uid;
    }
}
