/*
 * Forwards crash-reporting calls from Unity to the Bugly CrashReport library, always passing
 * UnityPlayer.currentActivity as the context. initBugly configures and starts reporting, and the
 * setters attach user, device and scene details to reports. reportUnityError turns a Unity error
 * message and stack text into a Java exception, writes the custom lines to BuglyLog first, and
 * then posts the exception as a caught one.
 */
package com.unity3d.player;

import android.util.Log;

import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

public class BuglyManager {
    private static final String TAG = "BuglyManager";

    public static void initBugly(String deviceId, String appId, boolean isDebug) {
        Log.d(TAG, "InitBugly");

        CrashReport.UserStrategy userStrategy = new CrashReport.UserStrategy(UnityPlayer.currentActivity);
        userStrategy.setDeviceID(deviceId);
        // ANR trace capture is turned off, while the main-thread stack of an ANR is still
        // recorded.
        userStrategy.setEnableCatchAnrTrace(false);
        userStrategy.setEnableRecordAnrMainStack(true);

        // 初始化Bugly
        CrashReport.initCrashReport(UnityPlayer.currentActivity, appId, isDebug, userStrategy);
    }


    public static void setUserID(String _userID) {
        CrashReport.setUserId(UnityPlayer.currentActivity, _userID);
    }

    public static void setDeviceModel(String _deviceModel) {
        CrashReport.setDeviceModel(UnityPlayer.currentActivity, _deviceModel);
    }

    public static void setUserSceneTag(int _sceneTag) {
        CrashReport.setUserSceneTag(UnityPlayer.currentActivity, _sceneTag);
    }

    public static void reportUnityError(String condition, String stackTrace, String customData) {
        try {
            // 创建一个自定义异常来包装Unity错误
            Throwable exception = createThrowableFromUnity(condition, stackTrace);
            // Custom lines are split on a double comma, so "a,,b" logs "a" and "b" while a single
            // comma stays inside a line. A null customData throws here and the error is only
            // logged, so nothing is posted.
            String[] logs = customData.split(",,");
            for (int i = 0; i < logs.length; i++) {
                BuglyLog.v(TAG, logs[i]);
            }
            CrashReport.postCatchedException(exception);
        } catch (Exception e) {
            Log.e(TAG, "Error processing Unity exception: " + e.getMessage());
        }
    }

    public static void customTrackLog(String log, int logLevel) {
        // Levels 0 to 4 map to verbose, debug, info, warn and error; any other level is dropped
        // without a log.
        switch (logLevel) {
            case 0:
                BuglyLog.v(TAG, log);
                break;
            case 1:
                BuglyLog.d(TAG, log);
                break;
            case 2:
                BuglyLog.i(TAG, log);
                break;
            case 3:
                BuglyLog.w(TAG, log);
                break;
            case 4:
                BuglyLog.e(TAG, log);
                break;
        }
    }

    /**
     * 从Unity错误信息创建异常
     */
    private static Throwable createThrowableFromUnity(String condition, String stackTrace) {
        // 创建一个自定义异常
        UnityException exception = new UnityException(condition);

        // 如果有堆栈跟踪，设置到异常中
        if (stackTrace != null && !stackTrace.isEmpty()) {
            // Replaces the Java frames captured when the exception was built; without stack text
            // the exception keeps the frames of this Java call path.
            exception.setStackTrace(parseStackTrace(stackTrace));
        }

        return exception;
    }

    /**
     * 解析Unity堆栈跟踪
     */
    private static StackTraceElement[] parseStackTrace(String stackTrace) {
        try {
            // 尝试解析堆栈跟踪字符串
            String[] lines = stackTrace.split("\n");
            StackTraceElement[] elements = new StackTraceElement[lines.length];

            for (int i = 0; i < lines.length; i++) {
                // Each text line becomes one frame with class "Unity", an empty method name, the
                // trimmed line as file name and -1, meaning an unknown line number.
                String line = lines[i].trim();
                // 简单的堆栈跟踪元素创建
                elements[i] = new StackTraceElement("Unity", "", line, -1);
            }

            return elements;
        } catch (Exception e) {
            // 如果解析失败，返回空数组
            return new StackTraceElement[0];
        }
    }

    /**
     * 自定义Unity异常类
     */
    private static class UnityException extends Exception {
        public UnityException(String message) {
            // Condition "Null ref" becomes the message "[Unity] Null ref".
            super("[Unity] " + message);
        }
    }
}
