/*
 * Runs one action on the VPN service, chosen by kind. Kind 0 stops the tunnel with a message about
 * being switched off by the system or another VPN app, passing false. Kinds 1 and 3 stop it with
 * no message, passing true. Kind 2 reconnects when routing lists changed. Any other kind handles a
 * core stop by stopping the tunnel and posting a notification.
 */
package unnamed;

import android.app.NotificationManager;

import com.ellalix.vpn.FlexVpnService;
import com.ellalix.vpn.R;

/** Фоновые задачи VPN-сервиса: остановка и перезапуск. */
public final class VpnServiceTask implements Runnable {

    public final int kind;
    public final FlexVpnService service;

    public VpnServiceTask(FlexVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public void run() {
        FlexVpnService service = this.service;
        switch (this.kind) {
            case 0: {
                service.stopTunnel("VPN отключён системой или другим VPN-приложением", false);
                break;
            }
            case 1: {
                service.stopTunnel(null, true);
                break;
            }
            case 2: {
                // Перезапуск, если при активном VPN изменились настройки маршрутизации
                if (VpnUtils.nullSafeEquals(service.state, "on")
                        && !VpnUtils.nullSafeEquals(service.activeConfig,
                                new SplitConfig(VpnController.loadSplitApps(service),
                                        VpnController.loadSplitSites(service)))) {
                    // Reconnects to the same server index and name, passing a reason text and
                    // true.
                    service.connect(service.serverIndex, service.serverName,
                            "настройки программ и сайтов",
                            true);
                }
                break;
            }
            case 3: {
                service.stopTunnel(null, true);
                break;
            }
            default: {
                // A null tunnel means it is already down, so no stop or notification happens.
                if (service.tunnel != null) {
                    service.stopTunnel("Ядро VPN неожиданно остановилось", true);
                    try {
                        NotificationManager manager = service.getSystemService(NotificationManager.class);
                        if (manager != null) {
                            NotificationBuilder builder = new NotificationBuilder(service);
                            builder.notification.icon = R.drawable.ic_stat_flex;
                            builder.contentTitle = NotificationBuilder.textOf("Соединение VPN прервалось");
                            builder.contentIntent = service.buildMainIntent();
                            builder.addFlag(16);
                            // Posting with id 2 replaces any earlier notification that used the
                            // same id.
                            manager.notify(2,
                                    builder.build());
                        }
                    } catch (Throwable ignored) {
                    }
                }
                break;
            }
        }
    }
}
