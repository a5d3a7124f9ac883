/*
 * Reads android.os.Build.VERSION.SDK_INT by reflection once at class load, so this class loads
 * even where that platform class is absent. SDK_INT is null when the class or field is missing,
 * the value is not an Integer, or it is not positive.
 */
package unnamed;

public abstract class SdkVersion {
    public static final Integer SDK_INT;

    static {
        Integer num;
        try {
            Object obj = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            if (obj instanceof Integer) {
                num = (Integer) obj;
            } else {
                num = null;
            }
        } catch (Throwable unused) {
            num = null;
        }
        if (num != null && num.intValue() > 0) {
            SDK_INT = num;
        } else {
            SDK_INT = null;
        }
    }
}
