/*
 * Builds the shared WebViewFactoryProvider once, at class initialization, by loading a boundary
 * factory through FileUtils and wrapping it in ProfileInstallerBridge. If the class is not found,
 * it uses VpnController(1) instead.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public abstract class WebViewProviderLoader {
  public static final WebViewFactoryProvider provider = loadProvider();

  private static WebViewFactoryProvider loadProvider() {
      try {
          InvocationHandler handler = FileUtils.loadProviderFactory();
          return new ProfileInstallerBridge(FileUtils.castToBoundary(WebViewProviderFactoryBoundaryInterface.class, handler));
      } catch (ClassNotFoundException e) {
          // No compatible provider available; fall back.
          return new VpnController(1);
      } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
          // Any other reflection failure escapes class initialization, so the first access to
          // provider fails with ExceptionInInitializerError.
          throw new RuntimeException(e);
      }
  }
}
