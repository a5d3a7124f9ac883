/*
 * One class fills several roles, chosen by what delegate holds: it forwards WebView provider
 * factory calls, logs and records profile-install results, maps file names to MIME types, and
 * receives messages posted from web pages. On the message path, onPostMessage unwraps the message
 * and its ports through the boundary interfaces and extracts a string or array-buffer payload. It
 * then accepts only main-frame messages from the bundled UI page shown in the activity's own
 * WebView. It validates the JSON request (allowed keys, id pattern, length limits) and hands a
 * BridgeCallTask to the bridge's executor. Every reply, success or error, goes back through a
 * BridgeMessageHandler built around the page's JsReplyProxy.
 */
package unnamed;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import androidx.profileinstaller.ProfileInstallReceiver;

import com.ellalix.vpn.MainActivity;

import java.lang.reflect.InvocationHandler;
import java.net.URLConnection;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.json.JSONObject;

/**
 * The meaning of delegate depends on which methods are called. It is a
 * WebViewProviderFactoryBoundaryInterface for the factory methods, a ProfileInstallReceiver for
 * onResult, an ActivityHolder in onPostMessage, and a WebMessagePortBoundaryInterface for the port
 * wrappers built there. For the asset loader (MainActivity, AssetWebViewClient) it is a bridge whose
 * delegate is a bridge whose delegate is the MainActivity. Calling a method on an instance made
 * for another role fails with ClassCastException.
 */
public final class ProfileInstallerBridge implements WebMessageListenerBoundaryInterface, ResultCallback, WebViewFactoryProvider {
    /**
     * Assigned through the one-argument constructor or directly, as onPostMessage does for each
     * port wrapper; delegating methods cast it without a null check.
     */
    public Object delegate;

    /**
     * Asks URLConnection's name-based map first and uses the extension table below only when that
     * map returns null; a null fileName yields text/plain.
     */
    public static String guessMimeType(String fileName) {
        String mimeType = null;
        String fallback = "text/plain";

        if (fileName != null) {
            mimeType = URLConnection.guessContentTypeFromName(fileName);
            if (mimeType == null) {
                // lastIndexOf means only the final extension counts, so "archive.tar.gz" gives
                // "gz" and application/gzip, while "file." gives an empty extension and keeps
                // text/plain.
                int dotIndex = fileName.lastIndexOf('.');
                // Preassigned so that names without a dot and extensions missing from the switch
                // keep text/plain.
                mimeType = fallback;
                if (dotIndex != -1) {
                    String extension = fileName.substring(dotIndex + 1);
                    // Lowercasing makes the table case-insensitive, so "LOGO.PNG" reaches the
                    // "png" case.
                    extension = extension.toLowerCase();
                    switch (extension) {
                        case "ico":
                            mimeType = "image/x-icon";
                            break;
                        case "gif":
                            mimeType = "image/gif";
                            break;
                        case "js":
                        case "mjs":
                            mimeType = "text/javascript";
                            break;
                        case "gz":
                        case "tgz":
                            mimeType = "application/gzip";
                            break;
                        case "xml":
                            mimeType = "text/xml";
                            break;
                        case "mp3":
                            mimeType = "audio/mpeg";
                            break;
                        case "mp4":
                        case "m4v":
                            mimeType = "video/mp4";
                            break;
                        case "m4a":
                            mimeType = "audio/x-m4a";
                            break;
                        case "ogm":
                        case "ogv":
                            mimeType = "video/ogg";
                            break;
                        case "ogg":
                        case "oga":
                        case "opus":
                            mimeType = "audio/ogg";
                            break;
                        case "wav":
                            mimeType = "audio/wav";
                            break;
                        case "flac":
                            mimeType = "audio/flac";
                            break;
                        case "wasm":
                            mimeType = "application/wasm";
                            break;
                        case "css":
                            mimeType = "text/css";
                            break;
                        case "htm":
                        case "html":
                        case "ehtml":
                        case "shtm":
                        case "shtml":
                            mimeType = "text/html";
                            break;
                        case "jfif":
                        case "jpeg":
                        case "jpg":
                        case "pjp":
                        case "pjpeg":
                            mimeType = "image/jpeg";
                            break;
                        case "json":
                            mimeType = "application/json";
                            break;
                        case "mpeg":
                        case "mpg":
                            mimeType = "video/mpeg";
                            break;
                        case "pdf":
                            mimeType = "application/pdf";
                            break;
                        case "png":
                            mimeType = "image/png";
                            break;
                        case "svg":
                        case "svgz":
                            mimeType = "image/svg+xml";
                            break;
                        case "tif":
                        case "tiff":
                            mimeType = "image/tiff";
                            break;
                        case "webp":
                            mimeType = "image/webp";
                            break;
                        case "bmp":
                            mimeType = "image/bmp";
                            break;
                        case "apng":
                            mimeType = "image/apng";
                            break;
                        case "mht":
                        case "mhtml":
                            mimeType = "multipart/related";
                            break;
                        case "xht":
                        case "xhtm":
                        case "xhtml":
                            mimeType = "application/xhtml+xml";
                            break;
                        case "woff":
                            mimeType = "application/font-woff";
                            break;
                        case "webm":
                            mimeType = "video/webm";
                            break;
                        case "zip":
                            mimeType = "application/zip";
                            break;
                    }
                }
            }
        }

        // mimeType can still be null here only when fileName itself was null.
        if (mimeType == null) {
            return fallback;
        }
        return mimeType;
    }

    @Override
    public String[] getWebViewFeatures() {
        // Answers with the wrapped factory's feature list, unlike getSupportedFeatures below,
        // which reports this object's own fixed list.
        return ((WebViewProviderFactoryBoundaryInterface) this.delegate).getSupportedFeatures();
    }

    @Override
    public void onDiagnostic() {
        // Takes no argument, so every diagnostic produces this one fixed log line.
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }


    @Override
    public String[] getSupportedFeatures() {
        // A fixed list that does not consult delegate: message listeners and array-buffer
        // payloads.
        return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    @Override
    public void onResult(int resultCode, Object data) {
        // Codes outside the branches below, for example 0 or 9, keep the empty message but are
        // still logged and passed on to the receiver.
        String message = "";

        if (resultCode == 1) {
            message = "RESULT_INSTALL_SUCCESS";
        } else if (resultCode == 2) {
            message = "RESULT_ALREADY_INSTALLED";
        } else if (resultCode == 3) {
            message = "RESULT_UNSUPPORTED_ART_VERSION";
        } else if (resultCode == 4) {
            message = "RESULT_NOT_WRITABLE";
        } else if (resultCode == 5) {
            message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
        } else if (resultCode == 6) {
            message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
        } else if (resultCode == 7) {
            message = "RESULT_IO_EXCEPTION";
        } else if (resultCode == 8) {
            message = "RESULT_PARSE_EXCEPTION";
        } else if (resultCode == 10) {
            message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
        } else if (resultCode == 11) {
            message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
        }

        // Codes 6, 7 and 8 are logged as errors with data cast to Throwable, so for them data must
        // be a Throwable or null; other codes go to the debug log and data is ignored.
        if (resultCode != 6 && resultCode != 7 && resultCode != 8) {
            Log.d("ProfileInstaller", message);
        } else {
            Log.e("ProfileInstaller", message, (Throwable) data);
        }

        ((ProfileInstallReceiver) this.delegate).setResultCode(resultCode);
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        // The factory's raw result goes through FileUtils.castToBoundary to give the typed
        // WebViewProviderBoundaryInterface this override must return.
        return FileUtils.castToBoundary(WebViewProviderBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.delegate).createWebView(webView));
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        // Same pattern as createWebView, applied to the factory's statics object.
        return FileUtils.castToBoundary(StaticsBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.delegate).getStatics());
    }

    @Override
    public void onPostMessage(WebView webView, InvocationHandler message,
                              Uri sourceOrigin, boolean isMainFrame, InvocationHandler replyProxy) {
        // The raw handler must be viewed as a WebMessageBoundaryInterface before its ports and
        // payload can be read.
        WebMessageBoundaryInterface webMessage = FileUtils.castToBoundary(WebMessageBoundaryInterface.class, message);

        InvocationHandler[] portHandlers = webMessage.getPorts();
        ProfileInstallerBridge[] ports = new ProfileInstallerBridge[portHandlers.length];
        for (int index = 0; index < portHandlers.length; index++) {
            InvocationHandler portHandler = portHandlers[index];
            // Each port gets its own bridge instance whose delegate is the port boundary, which is
            // the port-wrapper role.
            ProfileInstallerBridge port = new ProfileInstallerBridge();
            port.delegate = FileUtils.castToBoundary(WebMessagePortBoundaryInterface.class, portHandler);
            ports[index] = port;
        }

        SourceRef payload;
        // With typed payloads, type 0 becomes a text SourceRef and type 1 an array-buffer one.
        // Without that feature, getData supplies the text directly.
        if (FeatureFlags.MESSAGE_PAYLOAD.isSupported()) {
            WebMessagePayloadBoundaryInterface messagePayload = FileUtils.castToBoundary(WebMessagePayloadBoundaryInterface.class, webMessage.getMessagePayload());

            switch (messagePayload.getType()) {
                case 0:
                    payload = new SourceRef(messagePayload.getAsString());
                    break;
                case 1:
                    payload = new SourceRef(messagePayload.getAsArrayBuffer());
                    break;
                default:
                    // An unrecognised payload type leaves payload null, so the whole message is
                    // ignored without a reply.
                    payload = null;
                    break;
            }
        } else {
            payload = new SourceRef(webMessage.getData());
        }

        if (payload != null) {
            JsReplyProxyBoundaryInterface replyBoundary = FileUtils.castToBoundary(JsReplyProxyBoundaryInterface.class, replyProxy);

            // The supplier creates a JsReplyProxy only when the reply boundary has no peer yet.
            JsReplyProxy reply = (JsReplyProxy) replyBoundary.getOrCreatePeer(() -> new JsReplyProxy(replyBoundary));

            // The activity is read on each message, so the WebView check below compares against
            // the activity's current webView field.
            MainActivity activity = (MainActivity) ((ActivityHolder) delegate).delegate;

            // Only main-frame messages from the bundled UI page are handled.
            if (isMainFrame && VpnUtils.nullSafeEquals(sourceOrigin.toString(), "https://appassets.androidplatform.net") && webView == activity.webView
                    && VpnUtils.nullSafeEquals(webView.getUrl(), "https://appassets.androidplatform.net/assets/ui/index.html")) {
                int kind = payload.kind;

                // Only text payloads (kind 0) go further; an array-buffer or other payload that
                // passes the origin check throws IllegalStateException out of this callback
                // instead of being ignored.
                if (kind != 0) {
                    String expected;
                    StringBuilder error = new StringBuilder("Wrong data accessor type detected. ");

                    if (kind != 0) {
                        if (kind != 1) {
                            expected = "Unknown";
                        } else {
                            expected = "ArrayBuffer";
                        }
                    } else {
                        expected = "String";
                    }

                    error.append(expected).append(" expected, but got ").append("String");
                    throw new IllegalStateException(error.toString());
                }

                String text = payload.text;
                // A null text ends handling silently.
                if (text != null) {
                    // Parsing and the key check are left to BridgeValidator; a null at any step
                    // below leaves request null, and the message is dropped with no reply.
                    JSONObject jsonObject = BridgeValidator.parseJsonObject(524416, text);
                    BridgeRequest request;
                    if (jsonObject != null && BridgeValidator.hasOnlyKeys(jsonObject, "method", "args", "id")) {
                        // The id is capped at 64 characters by the helper, then must start with a
                        // letter followed by up to 63 letters, digits, underscores or hyphens, so
                        // "a_1" passes and "1a" or "a.b" does not.
                        String id = BridgeValidator.getStringLimited(jsonObject, "id", 64);
                        if (id != null) {
                            Pattern idPattern = Pattern.compile("[A-Za-z][A-Za-z0-9_-]{0,63}");
                            if (!idPattern.matcher(id).matches()) {
                                id = null;
                            }
                            String method;
                            String args;
                            // The assignments inside the condition run in order and only after the
                            // id is valid, so method (at most 32 characters) and args (at most
                            // 262144) are read only for a good id.
                            if (id != null && (method = BridgeValidator.getStringLimited(jsonObject, "method", 32)) != null
                                    && (args = BridgeValidator.getStringLimited(jsonObject, "args", 262144)) != null) {
                                request = new BridgeRequest(method, args, id);
                            } else {
                                request = null;
                            }
                        } else {
                            request = null;
                        }
                    } else {
                        request = null;
                    }

                    if (request != null) {
                        BridgeHandler bridge = activity.vpnBridge;

                        // A null bridge means the activity has not set it up yet; if
                        // throwUninitialized returned, throw null would still end the call with a
                        // NullPointerException.
                        if (bridge == null) {
                            VpnUtils.throwUninitialized("bridge");
                            throw null;
                        }

                        String method = request.method;
                        String args = request.args;

                        // Built before dispatch so that the success path and both error replies go
                        // through the same reply proxy and request.
                        BridgeMessageHandler handler = new BridgeMessageHandler(activity, webView, reply, request);

                        // Requests over these limits get the invalid-arguments error reply instead
                        // of being run.
                        if (method.length() <= 32 && args.length() <= 262144) {
                            try {
                                // The return keeps a successfully queued call from falling through
                                // to the invalid-arguments reply.
                                bridge.executor.execute(new BridgeCallTask(method, args, bridge, handler));
                                return;
                            } catch (RejectedExecutionException e) {
                                String response = BridgeHandler.errorResponse("Приложение занято").toString();
                                handler.transform(response);
                                return;
                            }
                        }

                        // Error reply with a Russian message saying the arguments are invalid.
                        String response = BridgeHandler.errorResponse("Неверные аргументы").toString();
                        handler.transform(response);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Leaves delegate null; it must be assigned before any method that casts it is called.
     */
    public ProfileInstallerBridge() {
    }

    public ProfileInstallerBridge(Object delegate) { this.delegate = delegate; }
}
