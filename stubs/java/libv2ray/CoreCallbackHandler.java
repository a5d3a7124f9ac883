// Stands in for the Xray core's gomobile binding (libv2ray, AndroidLibXrayLite): the callback
// interface the core calls when it starts, stops and reports status.
package libv2ray;

public interface CoreCallbackHandler {
    long onEmitStatus(long code, String status);

    long shutdown();

    long startup();
}
