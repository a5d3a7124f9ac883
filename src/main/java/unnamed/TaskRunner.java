/*
 * Captures a server index and a name for a later connect request. The first field is a
 * BridgeHandler or a FlexVpnService depending on kind, and the second field is the name in both
 * branches.
 */
package unnamed;

import com.ellalix.vpn.FlexVpnService;
import com.ellalix.vpn.MainActivity;

/**
 * Kind 0 queues a connect through the activity, and any other kind connects the service directly.
 */
public final class TaskRunner implements Runnable {
  public final int kind;
  public final Object first;
  public final Object second;
  public final int serverIndex;

  public TaskRunner(Object first, int serverIndex, Object second, int kind) {
    this.kind = kind;
    this.first = first;
    this.serverIndex = serverIndex;
    this.second = second;
  }

  public final void run() {
    switch (this.kind) {
      case 0:
        BridgeHandler callbackHandler = (BridgeHandler) this.first;
        String target = (String) this.second;
        MainActivity mainActivity = callbackHandler.mainActivity;
        // Fails with NullPointerException before queueing if no target name was given.
        target.getClass();
        mainActivity.queueConnect(this.serverIndex, target);
        return;
      default:
        FlexVpnService flexVpnService = (FlexVpnService) this.first;
        String serverName = (String) this.second;
        // The reason text is fixed here, unlike ActionRunnable's connect, which passes -1 as the
        // index.
        flexVpnService.connect(this.serverIndex, serverName, "приложение", false);
        return;
    }
  }
}
