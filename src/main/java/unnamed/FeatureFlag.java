package unnamed;

import android.os.Build;

import java.util.HashSet;

public abstract class FeatureFlag {
  /**
   * Every flag registers itself here from its constructor, before any subclass constructor has
   * finished.
   */
  public static final HashSet registry = new HashSet();
  public final String devKey;
  public final String key;

  public FeatureFlag(String key, String devKey) {
    this.key = key;
    this.devKey = devKey;
    registry.add(this);
  }

  public boolean isEnabled() {
    HashSet features = FeatureSets.supportedFeatures;
    if (features.contains(this.devKey)) {
      return true;
    }
    // Development variants are only honoured on eng/userdebug builds.
    if (!"eng".equals(Build.TYPE) && !"userdebug".equals(Build.TYPE)) {
      return false;
    }
    // For example, devKey "foo" is also enabled by "foo:dev" on those builds.
    return features.contains(this.devKey.concat(":dev"));
  }

  public abstract boolean isAvailable();

  /** Supported by the framework or by the WebView APK. */
  public boolean isSupported() {
    return isAvailable() || isEnabled();
  }
}
