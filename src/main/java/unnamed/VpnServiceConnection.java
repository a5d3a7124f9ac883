/*
 * Handles the VPN service binding. A connect event does nothing. On an unexpected disconnect, if
 * the saved state was "on" or "connecting", it logs the loss and saves a copy of that state marked
 * "error", with the current time and a message.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ellalix.vpn.MainActivity;

public final class VpnServiceConnection implements ServiceConnection {

    public final MainActivity activity;

    public VpnServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        VpnController controller = VpnController.INSTANCE;
        MainActivity activity = this.activity;
        VpnState current = VpnController.loadState(activity);
        String state = current.state;
        // Any other saved state, such as after a normal stop, returns early and leaves the state
        // unchanged.
        boolean wasActive = VpnUtils.nullSafeEquals(state, "on")
                || VpnUtils.nullSafeEquals(state, "connecting");
        if (!wasActive) {
            return;
        }
        Logger.log("Процесс VPN завершился неожиданно");
        // The boolean passed is true only when the previous state was "on", which separates a lost
        // live tunnel from one still connecting.
        VpnState next = VpnState.copy(current, "error", System.currentTimeMillis(),
                "Служба VPN неожиданно остановилась",
                VpnUtils.nullSafeEquals(state, "on"), 134);
        controller.saveState(activity, next);
    }
}
