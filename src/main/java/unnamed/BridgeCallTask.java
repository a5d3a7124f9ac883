/*
 * Executes one bridge call off the UI thread. It validates the raw JSON arguments against the
 * method name and the app's own package name, dispatches valid calls to
 * BridgeHandler.handleMethod, and passes the serialized JSON response to a BridgeMessageHandler.
 */
package unnamed;

import org.json.JSONObject;

public final class BridgeCallTask implements Runnable {
    public final BridgeHandler bridge;
    public final BridgeMessageHandler handler;
    public final String method;
    public final String payloadJson;

    public BridgeCallTask(String method, String payloadJson, BridgeHandler bridge, BridgeMessageHandler handler) {
        this.method = method;
        this.payloadJson = payloadJson;
        this.bridge = bridge;
        this.handler = handler;
    }

    @Override // java.lang.Runnable
    public final void run() {
        JSONObject response;
        try {
            String packageName = this.bridge.context.getPackageName();
            JSONObject args = BridgeValidator.validateRequest(this.method, this.payloadJson, packageName);
            // Rejected arguments and handled calls both end in a JSON object, so one delivery path
            // serves every outcome.
            response = args == null ? BridgeHandler.errorResponse("Неверные аргументы") : this.bridge.handleMethod(this.method, args);
        } catch (Exception e) {
            Logger.log("Ошибка моста: " + e.getClass().getSimpleName());
            response = BridgeHandler.errorResponse("Внутренняя ошибка");
        }
        String responseJson = response.toString();
        this.handler.transform(responseJson);
    }
}
