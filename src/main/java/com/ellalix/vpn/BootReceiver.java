/*
 * Restarts the VPN after the phone boots when autostart is on: for BOOT_COMPLETED it reads
 * "autostart" and "lastServer" from the "flex" preferences and, if a server name is saved and VPN
 * consent is still granted, sends FlexVpnService a CONNECT intent carrying index -1 and that name.
 */
package com.ellalix.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;

import unnamed.Logger;
import unnamed.ServiceStarter;
import unnamed.VpnUtils;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (VpnUtils.nullSafeEquals(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("flex", Context.MODE_MULTI_PROCESS);
            if (sharedPreferences.getBoolean("autostart", false)) {
                SharedPreferences sharedPreferences2 = context.getApplicationContext().getSharedPreferences("flex", Context.MODE_MULTI_PROCESS);
                String lastServer = sharedPreferences2.getString("lastServer", "");
                if (lastServer == null) {
                    lastServer = "";
                }
                if (lastServer.length() != 0) {
                    // A non-null result from VpnService.prepare means consent is missing; a
                    // receiver cannot show that dialog, so the start is only logged as skipped.
                    if (VpnService.prepare(context) != null) {
                        Logger.log("Автозапуск: нет разрешения на VPN — пропуск");
                        return;
                    }
                    Logger.log("Автозапуск после включения телефона");
                    try {
                        Intent action = new Intent(context, FlexVpnService.class).setAction("com.ellalix.vpn.CONNECT");
                        // With index -1, connect finds the server by its remarks alone:
                        // optJSONObject(-1) is null, so the name lookup runs.
                        action.putExtra("index", -1).putExtra("name", lastServer);
                        if (Build.VERSION.SDK_INT >= 26) {
                            ServiceStarter.start(context, action);
                            return;
                        } else {
                            context.startService(action);
                            return;
                        }
                    } catch (Exception e) {
                        // Start failures are logged by exception class name and are not retried.
                        Logger.log("Автозапуск не удался: ".concat(e.getClass().getSimpleName()));
                        return;
                    }
                }
            }
        }
    }
}
