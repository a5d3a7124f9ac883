/*
 * Drives the app through the Start harness and checks what each VPN job leaves behind. setUp
 * clears static state in VpnController, StatusBroadcaster, Logger and ShadowTunBuilder, boots a
 * fresh Start, then makes a "servers" call so server0 holds the first server's name. Each test
 * either posts page calls with s.call or invokes a system entry point directly (service callbacks,
 * broadcasts, a notification action, activity lifecycle) and then runs s.settle, so Start's loop
 * delivers looper work, services and replies. Assertions read vpn_state.json in the files dir, the
 * newest "state" event Start recorded, posted notifications, ShadowTunBuilder.last and the core
 * controller.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import com.ellalix.vpn.FlexVpnService;
import com.ellalix.vpn.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.Logger;
import unnamed.StatusBroadcaster;
import unnamed.VpnController;

/**
 * The VPN jobs: connect, disconnect, the notification, re-applying split apps, restarts by the system,
 * revoke, the core stopping, boot, launch autoconnect, the VPN process dying and logging; each driven
 * from the page call or the system entry point.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest {
    /**
     * A new harness for each test; tests read and overwrite its fields (vpn, marker, consent,
     * events, activity) directly.
     */
    Start s;
    /**
     * Tests compare the "name" in state events and in vpn_state.json against this value.
     */
    String server0;

    @Before
    public void setUp() throws Exception {
        // Statics that outlive a test: a core left running, old activities' listeners, the log buffer, the last tunnel.
        VpnController.coreStoppedCallback = null;
        // stopLoop runs before the reference is cleared, because once it is null nothing is left
        // to stop that core's loop.
        if (VpnController.coreController != null) {
            VpnController.coreController.stopLoop();
        }
        VpnController.coreController = null;
        VpnController.ready = true;
        StatusBroadcaster.listeners.clear();
        synchronized (Logger.logBuffer) {
            Logger.logBuffer.clear();
        }
        ShadowTunBuilder.reset();
        s = new Start();
        // boot must come first: call posts through activity.webView, and boot is what builds the
        // activity and starts StubServer.
        s.boot();
        // call returns null when no reply came, so a failed server fetch surfaces here as an
        // exception and every test fails in setUp.
        JSONObject r = s.call("servers", "{\"subUrl\":\"https://alpha.example/sub/demo-token-1\"}");
        server0 = r.getJSONArray("servers").getJSONObject(0).getString("name");
    }

    @After
    public void tearDown() {
        // A service left on closes its tunnel and stops the core, as when it is destroyed.
        if (s != null && s.vpn != null) {
            // s.vpn is already null when the service stopped itself, because runServices destroyed
            // it and cleared the field.
            s.vpn.destroy();
        }
        ShadowTunBuilder.reset();
    }

    File file(String name) {
        return new File(s.app.getFilesDir(), name);
    }

    String read(File f) throws Exception {
        // A missing file reads as "", so state() then throws a JSONException instead of returning
        // a default.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    JSONObject state() throws Exception {
        return new JSONObject(read(file("vpn_state.json")));
    }

    JSONObject lastStateEvent() throws Exception {
        // Walks backwards to return the payload of the newest "state" event; it returns null when
        // there is none, and callers that chain getString on it then fail with a
        // NullPointerException.
        for (int i = s.events.size() - 1; i >= 0; i--) {
            if (s.events.get(i).getString("name").equals("state")) {
                return s.events.get(i).getJSONObject("payload");
            }
        }
        return null;
    }

    Notification notification(int id) {
        // "notification" is the value of Context.NOTIFICATION_SERVICE; getNotification gives null
        // for an id with nothing posted.
        return shadowOf((NotificationManager) s.app.getSystemService("notification")).getNotification(id);
    }

    void connect() throws Exception {
        s.call("connect", "{\"id\":\"0\"}");
        // Checks the persisted file rather than the event, so it confirms the state was written to
        // disk.
        assertEquals("on", state().getString("state"));
    }

    /** The system restarts the service with a null intent (a new service object, as in a new process). */
    void restartBySystem() throws Exception {
        // A new service object is built outside runServices, so Start never sees a start intent
        // for it.
        s.vpn = Robolectric.buildService(FlexVpnService.class).create();
        // Clearing marker makes serviceIdle submit a fresh marker to the new service's executor; a
        // done marker left from the old service would report idle at once.
        s.marker = null;
        // A null intent, flags 0 and startId 1 stand for the system's restart delivery.
        s.vpn.get().onStartCommand(null, 0, 1);
        s.settle(null);
    }

    @Test
    public void connectBringsTheTunnelAndCoreUp() throws Exception {
        s.call("connect", "{\"id\":\"0\"}");
        assertEquals("on", lastStateEvent().getString("state"));
        assertEquals(server0, lastStateEvent().getString("name"));
        assertTrue(ShadowTunBuilder.last.routes.contains("0.0.0.0/0"));
        assertTrue(VpnController.coreController.getIsRunning());
        assertEquals("on", state().getString("state"));
        Notification n = notification(1);
        // Exactly one action, the disconnect one, whose PendingIntent carries the DISCONNECT
        // action.
        assertEquals(1, n.actions.length);
        assertEquals("Отключить", n.actions[0].title.toString());
        assertEquals("com.ellalix.vpn.DISCONNECT", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void refusedConsentGivesErrorState() throws Exception {
        // Start answers the consent dialog with RESULT_CANCELED and leaves the shadow's prepare
        // result in place.
        s.consent = false;
        s.call("connect", "{\"id\":\"0\"}");
        JSONObject e = lastStateEvent();
        assertEquals("error", e.getString("state"));
        assertEquals("Разрешите VPN-подключение, чтобы включить защиту", e.getString("error"));
        // ShadowTunBuilder was reset in setUp, so null means no tunnel was ever built.
        assertNull(ShadowTunBuilder.last);
    }

    @Test
    public void disconnectTurnsOff() throws Exception {
        connect();
        s.call("disconnect", "{}");
        assertEquals("off", lastStateEvent().getString("state"));
        assertEquals("off", state().getString("state"));
        assertTrue(!VpnController.coreController.getIsRunning());
    }

    @Test
    public void notificationDisconnectActionTurnsOff() throws Exception {
        connect();
        // Fires the PendingIntent the way a tap would; the following settle delivers it to the
        // service.
        notification(1).actions[0].actionIntent.send();
        s.settle(null);
        assertEquals("off", state().getString("state"));
        assertNull(s.vpn);
    }

    @Test
    public void splitChangeWhileOnReconnects() throws Exception {
        connect();
        // After the reset, last holds only the tunnel built for the split change.
        ShadowTunBuilder.reset();
        s.call("setSplitApps", "{\"splitApps\":{\"mode\":\"except\",\"apps\":[\"org.telegram.messenger\"]}}");
        assertTrue(ShadowTunBuilder.last.disallowed.contains("org.telegram.messenger"));
        assertEquals("on", state().getString("state"));
        assertTrue(state().optBoolean("splitApplied"));
        assertTrue(VpnController.coreController.getIsRunning());
    }

    @Test
    public void restartBySystemReconnectsWhenItWasOn() throws Exception {
        connect();
        // The :vpn process dies: its core goes with it, vpn_state.json still says "on".
        VpnController.coreStoppedCallback = null;
        VpnController.coreController.stopLoop();
        VpnController.coreController = null;
        ShadowTunBuilder.reset();
        restartBySystem();
        assertNotNull(ShadowTunBuilder.last);
        assertTrue(VpnController.coreController.getIsRunning());
        assertEquals("on", state().getString("state"));
        assertEquals(server0, state().getString("name"));
    }

    @Test
    public void restartBySystemStopsWhenItWasOff() throws Exception {
        connect();
        s.call("disconnect", "{}");
        ShadowTunBuilder.reset();
        restartBySystem();
        assertNull(ShadowTunBuilder.last);
        // runServices destroys a service that stopped itself and sets s.vpn to null once its
        // executor is idle.
        assertNull("the service stopped itself", s.vpn);
        assertEquals("off", state().getString("state"));
    }

    @Test
    public void revokeStopsWithItsMessage() throws Exception {
        connect();
        s.vpn.get().onRevoke();
        s.settle(null);
        assertEquals("off", state().getString("state"));
        assertEquals("VPN отключён системой или другим VPN-приложением", state().getString("error"));
        assertTrue(!VpnController.coreController.getIsRunning());
    }

    @Test
    public void coreStoppingByItselfGivesErrorAndNotification() throws Exception {
        connect();
        // Unlike the restart test, the callback stays set here, so the stop is reported as an
        // unexpected one.
        VpnController.coreController.stopLoop();
        s.settle(null);
        assertEquals("error", state().getString("state"));
        assertEquals("Ядро VPN неожиданно остановилось", state().getString("error"));
        assertNotNull(notification(2));
    }

    @Test
    public void bootStartsTheLastServerOnlyWithConsent() throws Exception {
        s.call("setSettings", "{\"patch\":{\"autostart\":true,\"lastServer\":\"" + server0 + "\"}}");
        // No consent has been given in this test, so the first boot is expected to skip autostart
        // and log that.
        s.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        s.settle(null);
        assertNull(s.vpn);
        assertTrue(String.join("\n", Logger.logBuffer).contains("Автозапуск: нет разрешения на VPN — пропуск"));

        // A null prepare result makes VpnService.prepare return null, as it does once consent has
        // been granted.
        ShadowVpnService.setPrepareResult(null);
        s.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        s.settle(null);
        assertEquals("on", state().getString("state"));
        assertEquals(server0, state().getString("name"));
    }

    @Test
    public void launchAutoconnectsToTheLastServer() throws Exception {
        s.call("setSettings", "{\"patch\":{\"autoconnect\":true,\"lastServer\":\"" + server0 + "\"}}");
        // A second MainActivity stands for the next launch; s.activity is replaced so later calls
        // and settle use it.
        s.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        s.settle(null);
        assertNotNull(ShadowTunBuilder.last);
        assertEquals("on", state().getString("state"));
        assertEquals(server0, state().getString("name"));
    }

    @Test
    public void serviceDisconnectedWhileOnRecordsError() throws Exception {
        connect();
        // Calls the activity's connection callback directly, as the system does when the service's
        // process dies.
        s.activity.serviceConnection.onServiceDisconnected(new ComponentName(s.app, FlexVpnService.class));
        s.settle(null);
        assertEquals("error", state().getString("state"));
        assertEquals("Служба VPN неожиданно остановилась", state().getString("error"));
        assertTrue(state().optBoolean("wasOn"));
    }

    @Test
    public void logIsFlushedAndMergedWithTheVpnLog() throws Exception {
        File ui = file("log_ui.txt");
        Logger.log("ui first");
        // Polls every 50 ms for up to 4 s, twice the timer period the message names.
        long until = System.currentTimeMillis() + 4000;
        while (!read(ui).contains("ui first") && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertTrue("flushed by the 2 s timer", read(ui).contains("ui first"));

        // The 5 ms gaps give the three lines distinct millisecond times, for example t, t+5, t+10,
        // and the merged log is expected in that time order.
        Thread.sleep(5);
        // A line of the :vpn process, as its Logger writes it: time, tab, text.
        Files.write(file("log_vpn.txt").toPath(), (System.currentTimeMillis() + "\tcore line\n").getBytes(StandardCharsets.UTF_8));
        Thread.sleep(5);
        Logger.log("ui second");
        // The pause goes through instrumentation, so the activity's onPause flush has finished
        // before the file is read.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(s.activity);
        assertTrue("flushed on pause", read(ui).contains("ui second"));

        String text = s.call("log", "{}").getString("text");
        // indexOf returns -1 for a missing line, so the assertion needs all three lines present
        // and in time order.
        int first = text.indexOf("[ui] ui first"), core = text.indexOf("[vpn] core line"), second = text.indexOf("[ui] ui second");
        assertTrue(text, first >= 0 && first < core && core < second);
    }
}
