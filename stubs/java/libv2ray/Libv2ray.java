// Stands in for the Xray core's gomobile binding (libv2ray, AndroidLibXrayLite): the package-level
// functions.
package libv2ray;

public abstract class Libv2ray {
    private static volatile String envPath;
    private static volatile String envKey;

    private Libv2ray() {}

    public static void initCoreEnv(String path, String key) {
        envPath = path;
        envKey = key;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    public static String checkVersionX() {
        return "stub";
    }
}
