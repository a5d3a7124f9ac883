/*
 * Receives the page's back-handling result and backgrounds the task unless the page handled it.
 */
package unnamed;

import android.webkit.ValueCallback;

import com.ellalix.vpn.MainActivity;

public final class BackPressCallback implements ValueCallback {
  public final MainActivity activity;

  public BackPressCallback(MainActivity mainActivity) {
    this.activity = mainActivity;
  }

  @Override
  public final void onReceiveValue(Object value) {
    String result = (String) value;
    // evaluateJavascript delivers its result JSON-encoded, so a handled back arrives as the text
    // true.
    if (!VpnUtils.nullSafeEquals(result, "true")) {
      this.activity.moveTaskToBack(true);
    }
  }
}
