/*
 * Handles a system back gesture by letting the WebView page try to consume it; when there is no
 * WebView, the task moves to the background.
 */
package unnamed;

import android.webkit.WebView;
import android.window.OnBackInvokedCallback;

import com.ellalix.vpn.MainActivity;

public final class BackInvokeCallback implements OnBackInvokedCallback {
  public final MainActivity activity;

  public BackInvokeCallback(MainActivity activity) {
    this.activity = activity;
  }


  public final void onBackInvoked() {
      MainActivity mainActivity = this.activity;
      WebView webView = mainActivity.webView;
      if (webView == null) {
          mainActivity.moveTaskToBack(true);
      } else {
          // The script yields true only when __fxBack exists and returns a truthy value, and a
          // throw yields false; BackPressCallback receives the outcome.
          webView.evaluateJavascript("(function(){try{return !!(window.__fxBack&&window.__fxBack());}catch(e){return false;}})()", new BackPressCallback(mainActivity));
      }
  }
}
