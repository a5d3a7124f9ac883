/*
 * Adapts a Runnable to Choreographer frame callbacks; the frame time passed in is ignored and the
 * action simply runs.
 */
package unnamed;

import android.view.Choreographer;

/**
 * A frame callback that runs its action.
 */
public final class FrameCallbackAdapter implements Choreographer.FrameCallback {
    public final Runnable action;

    public FrameCallbackAdapter(Runnable action) {
        this.action = action;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        this.action.run();
    }
}
