// Stands in for the Xray core's gomobile binding (libv2ray, AndroidLibXrayLite): the package-level
// functions.
package libv2ray;

public abstract class Libv2ray {
    private Libv2ray() {}

    // The stand-in runs no engine, so it has no assets or key to set up.
    public static void initCoreEnv(String path, String key) {
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    public static String checkVersionX() {
        return "Xray core stand-in (no engine)";
    }
}
