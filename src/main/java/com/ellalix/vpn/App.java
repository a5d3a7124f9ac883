/*
 * Sets up each process of the app at start: it works out the current process name, chooses a log
 * file from it, reloads earlier log lines into Logger's buffer, schedules a CoreTaskRunner every
 * two seconds on Logger's executor and, on API 26 and later, creates the "vpn" notification
 * channel. A process whose name ends in ":vpn" logs to log_vpn.txt and registers no receiver.
 * Every other process logs to log_ui.txt and listens for the "com.ellalix.vpn.STATE" broadcast
 * through a StateReceiver.
 */
package com.ellalix.vpn;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.IntentFilter;
import android.os.Build;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.CoreTaskRunner;
import unnamed.Failure;
import unnamed.FileUtils;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.ReceiverPermissions;
import unnamed.StateReceiver;

public final class App extends Application {
    @Override
    public final void onCreate() {
        String currentProcessName;
        super.onCreate();
        // Application.getProcessName exists only from API 28; a null result falls back to the
        // package name, which is the main process name.
        if (Build.VERSION.SDK_INT >= 28) {
            currentProcessName = Application.getProcessName();
            if (currentProcessName == null) {
                currentProcessName = getPackageName();
            }
        } else {
            Object trimmedName;
            try {
                String processName = FileUtils.readText(new File("/proc/self/cmdline"));
                // Trim NUL and space characters from both ends of the command line
                char[] trimChars = {0, ' '};
                int startIndex = 0;
                int lastIndex = processName.length() - 1;
                int trimmingEnd = 0;
                // Trims from the front until a non-trim character is met, then sets trimmingEnd to
                // 1 and trims from the back. Example: "\0app:vpn\0\0" (length 10) ends with
                // startIndex 1 and lastIndex 7, giving "app:vpn"; empty or all-NUL input yields an
                // empty name.
                while (startIndex <= lastIndex) {
                    char cCharAt = processName.charAt(trimmingEnd == 0 ? startIndex : lastIndex);
                    int matchIndex = 0;
                    int i = 0;
                    while (true) {
                        // matchIndex stays 0 on a match and becomes -1 once both trim characters
                        // were tried without one.
                        if (i >= 2) {
                            matchIndex = -1;
                            break;
                        }
                        if (cCharAt == trimChars[i]) {
                            break;
                        } else {
                            i++;
                        }
                    }
                    boolean isTrimChar = matchIndex >= 0;
                    if (trimmingEnd == 0) {
                        if (isTrimChar) {
                            startIndex++;
                        } else {
                            trimmingEnd = 1;
                        }
                    } else {
                        if (!isTrimChar) {
                            break;
                        }
                        lastIndex--;
                    }
                }
                trimmedName = processName.subSequence(startIndex, lastIndex + 1).toString();
            } catch (Throwable th) {
                trimmedName = new Failure(th);
            }
            String packageName = getPackageName();
            // A failed read of /proc/self/cmdline falls back to the package name.
            currentProcessName = (String) (trimmedName instanceof Failure ? packageName : trimmedName);
        }
        boolean vpnProcess = currentProcessName.endsWith(":vpn");
        String logName = vpnProcess ? "vpn" : "ui";
        File filesDir = getFilesDir();
        File file = new File(filesDir, "log_" + logName + ".txt");
        Logger.logFile = file;
        synchronized (Logger.logBuffer) {
            if (file.exists()) {
                try {
                    // Old lines are appended while holding the buffer's monitor; any read error is
                    // swallowed so a log problem never stops startup.
                    for (String line : (List<String>) ListUtils.mutableCopy(FileUtils.readLines(file))) {
                        Logger.logBuffer.addLast(line);
                    }
                } catch (Throwable th2) {
                }
            }
        }
        Logger.executor.scheduleWithFixedDelay(new CoreTaskRunner(), 2L, 2L, TimeUnit.SECONDS);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel("vpn", "Подключение VPN", 2);
            notificationChannel.setDescription("Показывается, пока FLEX VPN подключён");
            notificationChannel.setShowBadge(false);
            Object systemService = getSystemService("notification");
            ((NotificationManager) systemService).createNotificationChannel(notificationChannel);
        }
        // Senders are restricted differently by API level: from 33 a receiver flags argument (4)
        // is passed with no permission, below it the permission from
        // ReceiverPermissions.permissionFor.
        if (!vpnProcess) {
            StateReceiver stateReceiver = new StateReceiver();
            IntentFilter intentFilter = new IntentFilter("com.ellalix.vpn.STATE");
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(stateReceiver, intentFilter, null, null, 4);
                return;
            }
            if (Build.VERSION.SDK_INT >= 26) {
                registerReceiver(stateReceiver, intentFilter, ReceiverPermissions.permissionFor(this), null);
            } else {
                registerReceiver(stateReceiver, intentFilter, ReceiverPermissions.permissionFor(this), null);
            }
        }
    }
}
