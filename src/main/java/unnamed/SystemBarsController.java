/*
 * Adds nothing to ModernInsetsController and only forwards the Window to its constructor.
 */
package unnamed;

import android.view.Window;

public final class SystemBarsController extends ModernInsetsController {
  public SystemBarsController(Window window) {
    super(window);
  }
}
