/*
 * Fetches this app's own PackageInfo through the PackageInfoFlags overload with no extra flags
 * set.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class PackageInfoUtils {
  public static PackageInfo getAppPackageInfo(PackageManager packageManager, Context context) throws PackageManager.NameNotFoundException {
    return packageManager.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0));
  }
}
