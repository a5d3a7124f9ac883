// Stands in for gomobile's go.Seq, the runtime glue of the gomobile binding (libv2ray).
package go;

import android.content.Context;

public abstract class Seq {
    private static volatile Context context;

    private Seq() {}

    public static void setContext(Context ctx) {
        context = ctx;
    }
}
