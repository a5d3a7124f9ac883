/*
 * Runs one of three jobs picked by kind, casting its three untyped fields to suit: it hands a
 * ResultProducer's value to a waiting thread, starts a FlexVpnService connection, or pushes a
 * named event with a text payload into the activity's WebView.
 */
package unnamed;

import android.content.Intent;
import android.webkit.WebView;

import com.ellalix.vpn.FlexVpnService;
import com.ellalix.vpn.MainActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class ActionRunnable implements Runnable {
  public final int kind;
  public final Object first;
  public final Object second;
  public final Object third;

  public ActionRunnable(Object first, Object second, Object third, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  public final void run() {
    switch (this.kind) {
      case 0:
        AtomicReference atomicReference = (AtomicReference) this.first;
        ResultProducer producer = (ResultProducer) this.second;
        CountDownLatch countDownLatch = (CountDownLatch) this.third;
        try {
          atomicReference.set(producer.produce());
        } catch (Exception e) {
          Logger.log("UI: " + e.getClass().getSimpleName());
        } finally {
          // This sits in finally so that a thread awaiting the latch is released even when produce
          // throws; in that case the reference keeps its prior value.
          countDownLatch.countDown();
        }
        return;
      case 1:
        FlexVpnService service = (FlexVpnService) this.first;
        String serverName = (String) this.second;
        Intent intent = (Intent) this.third;
        // Server index -1 is passed, and the reason text is chosen by whether a start intent was
        // given.
        service.connect(-1, serverName, intent == null ? "перезапуск системой" : "постоянная VPN", false);
        return;
      default:
        MainActivity activity = (MainActivity) this.first;
        String eventName = (String) this.second;
        String payload = (String) this.third;
        WebView webView = activity.webView;
        // Only deliver events to the bundled UI page.
        if (webView != null && VpnUtils.nullSafeEquals(webView.getUrl(), "https://appassets.androidplatform.net/assets/ui/index.html")) {
          // JSONObject.quote turns each string into an escaped JavaScript string literal, and the
          // && guard makes the call a no-op when the page has not defined __fxEvt.
          webView.evaluateJavascript("window.__fxEvt&&window.__fxEvt(" + JSONObject.quote(eventName) + "," + JSONObject.quote(payload) + ")", null);
        }
        return;
    }
  }
}
