/*
 * Takes the VPN state from the "s" string extra when present, otherwise loads the stored state,
 * and rebroadcasts it as JSON under "state".
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class StateReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        VpnState vpnState;
        context.getClass();
        intent.getClass();
        String stringExtra = intent.getStringExtra("s");
        if (stringExtra != null) {
            vpnState = VpnController.parseState(stringExtra);
        } else {
            vpnState = VpnController.loadState(context);
        }
        StatusBroadcaster.broadcast("state", VpnUtils.stateToJson(context, vpnState));
    }
}
