package unnamed;

import android.webkit.ValueCallback;

import com.ellalix.vpn.MainActivity;

import java.util.Set;

/**
 * Takes the page's back-handler result. Anything but the string "true" sends the task to the
 * background.
 */
public final class BackPressCallback implements ValueCallback {
  public final MainActivity activity;

  public BackPressCallback(MainActivity mainActivity) {
    this.activity = mainActivity;
  }

  @Override
  public final void onReceiveValue(Object obj) {
    String str = (String) obj;
    Set set = MainActivity.ALLOWED_HOSTS;
    if (!VpnUtils.nullSafeEquals(str, "true")) {
      this.activity.moveTaskToBack(true);
    }
  }
}
