package unnamed;

import org.json.JSONObject;

/**
 * Validates and dispatches one bridge call, and always passes exactly one JSON response to the
 * message handler.
 */
public final class BridgeCallTask implements Runnable {
    public final BridgeHandler $activity;
    public final BridgeMessageHandler $message;
    public final String $msgType;
    public final String $payloadJson;

    public BridgeCallTask(String msgType, String payloadJson, BridgeHandler bridge, BridgeMessageHandler message) {
        this.$msgType = msgType;
        this.$payloadJson = payloadJson;
        this.$activity = bridge;
        this.$message = message;
    }

    @Override // java.lang.Runnable
    public final void run() {
        JSONObject response;
        String type = this.$msgType;
        String payloadJson = this.$payloadJson;
        BridgeHandler bridge = this.$activity;
        try {
            String packageName = bridge.context.getPackageName();
            JSONObject args = BridgeValidator.validateRequest(type, payloadJson, packageName);
            // Invalid arguments never reach handleMethod and get a fixed error response instead.
            response = args == null ? BridgeHandler.errorResponse("Неверные аргументы") : bridge.handleMethod(type, args);
        } catch (Exception e) {
            Logger.log("Ошибка моста: " + e.getClass().getSimpleName());
            response = BridgeHandler.errorResponse("Внутренняя ошибка");
        }
        String responseJson = response.toString();
        this.$message.transform(responseJson);
    }
}
