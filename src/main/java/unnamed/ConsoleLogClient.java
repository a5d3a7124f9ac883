/*
 * Logs each page console error through Logger, giving only its source line number, and reports
 * every console message as handled.
 */
package unnamed;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public final class ConsoleLogClient extends WebChromeClient {
    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        consoleMessage.getClass();
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            Logger.log("Ошибка экрана (строка " + consoleMessage.lineNumber() + ")");
        }
        return true;
    }
}
