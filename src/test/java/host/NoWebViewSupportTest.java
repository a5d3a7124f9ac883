/*
 * Checks that when the WebView cannot supply message support, the activity shows a text notice
 * instead of creating a WebView. It also checks that back then sends the task to the back.
 */
package host;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.ellalix.vpn.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Without WebView message support the screen is a text notice (own JVM: the WebView's features are read once). */
@RunWith(RobolectricTestRunner.class)
public class NoWebViewSupportTest {
    /** A WebView whose APK has no support-library glue. */
    @Implements(WebView.class)
    public static class ShadowPlainWebView extends ShadowGlueWebView {
        @Implementation
        protected static ClassLoader getWebViewClassLoader() {
            // The platform class loader cannot see the glue classes, so the WebView looks as if it
            // lacks them.
            return ClassLoader.getPlatformClassLoader();
        }
    }

    @Test
    @Config(shadows = ShadowPlainWebView.class)
    public void withoutMessageSupportATextNoticeShows() {
        // setup() runs the activity through create, start and resume, so the fallback layout is in
        // place before the asserts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(activity.webView);
        TextView notice = (TextView) activity.rootLayout.getChildAt(0);
        assertTrue(notice.getText().toString().startsWith("Обновите Android System WebView"));
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
