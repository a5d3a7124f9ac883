/*
 * A ResultProducer that acts on its stored text through a BridgeHandler: kind 1 copies the text to
 * the clipboard, and every other kind opens it with VpnUtils.openTelegramLink using the bridge's
 * activity.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.ellalix.vpn.MainActivity;

public final class DeferredTask implements ResultProducer {
  public final int kind;
  public final String text;
  public final BridgeHandler bridge;
  public DeferredTask(BridgeHandler bridge, String text, int kind) {
    this.kind = kind;
    this.bridge = bridge;
    this.text = text;
  }


  @Override
  public final Object produce() {
    switch (this.kind) {
      case 0:
        MainActivity mainActivity = this.bridge.mainActivity;
        String url = this.text;
        // getClass() throws NullPointerException on a null url before any link is opened.
        url.getClass();
        return VpnUtils.openTelegramLink(mainActivity, url);
      case 1:
        Context context = this.bridge.context;
        String text = this.text;
        Object systemService = context.getSystemService("clipboard");
        systemService.getClass();
        ((ClipboardManager) systemService).setPrimaryClip(ClipData.newPlainText("FLEX VPN", text));
        // Returns VpnController.MODE_UNIT as its result, since copying yields no value.
        return VpnController.MODE_UNIT;
      default:
        return VpnUtils.openTelegramLink(this.bridge.mainActivity, this.text);
    }
  }
}
