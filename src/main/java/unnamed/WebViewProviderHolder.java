/*
 * Holds one WebViewProviderBoundaryInterface reference, set once at construction, with no
 * behaviour of its own.
 */
package unnamed;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public final class WebViewProviderHolder {
  public final WebViewProviderBoundaryInterface provider;

  public WebViewProviderHolder(WebViewProviderBoundaryInterface webViewProviderBoundaryInterface) {
    this.provider = webViewProviderBoundaryInterface;
  }
}
