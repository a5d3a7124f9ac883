/*
 * Runs an action on the next display frame through a Choreographer frame callback.
 */
package unnamed;

import android.view.Choreographer;

public abstract class ChoreographerHelper {
    public static void postFrame(Runnable action) {
        Choreographer.getInstance().postFrameCallback(new FrameCallbackAdapter(action));
    }
}
