/*
 * Drives BuglyManager's static calls against the Bugly SDK running under Robolectric, and checks
 * what reaches Bugly through CrashReport's getters or the Logcat lines Bugly writes. Each test
 * starts with a fresh activity in UnityPlayer.currentActivity and a new initBugly. Bugly records
 * reports on its own thread, so awaitBuglyRecord polls the CrashReport tag until the exception's
 * message appears. The logged helper reads back, one level at a time, what customTrackLog and the
 * custom data wrote.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BuglyManagerTest {
    private static final String DEVICE_ID = "device-1";
    private static final String APP_ID = "app-1";

    private Activity activity;

    @Before
    public void startBugly() {
        // Bugly's uploads go to this machine only.
        CrashReport.setServerUrl("http://127.0.0.1:9/");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Runs after the server URL is changed and currentActivity is set, so the SDK starts with
        // both.
        BuglyManager.initBugly(DEVICE_ID, APP_ID, true);
    }

    @Test
    public void initAndTagsReachBugly() throws Exception {
        BuglyManager.setUserID("player-1");
        BuglyManager.setDeviceModel("model-1");
        BuglyManager.setUserSceneTag(7);

        assertEquals(APP_ID, CrashReport.getAppID());
        assertEquals(DEVICE_ID, CrashReport.getDeviceID(activity));
        assertEquals("player-1", CrashReport.getUserId());
        assertEquals(7, CrashReport.getUserSceneTagId(activity));
        BuglyManager.reportUnityError("tagged", "", "");
        // The device model has no getter here, so it is checked in the record of a report posted
        // after it was set.
        assertTrue(awaitBuglyRecord("[Unity] tagged").contains("CRASH DEVICE: model-1"));
    }

    @Test
    public void reportUnityErrorPostsTheUnityStackAndLogsCustomData() throws Exception {
        BuglyManager.reportUnityError("boom", "Player.Update ()\nGameLoop.Tick ()", "scene=Main,,coins=10");

        // The custom data is split at ",," into one VERBOSE line per entry, in order.
        assertEquals(Arrays.asList("scene=Main", "coins=10"), logged(Log.VERBOSE));
        String record = awaitBuglyRecord("[Unity] boom");
        // Each line of the Unity stack becomes one frame printed as "at Unity.(line)", in the
        // stack's order.
        assertTrue(record, record.contains("at Unity.(Player.Update ())\n\tat Unity.(GameLoop.Tick ())"));
    }

    @Test
    public void reportUnityErrorWithoutCustomDataPostsNothing() throws Exception {
        BuglyManager.reportUnityError("no data", "Player.Update ()", null);
        // A marker report: the test relies on Bugly recording reports in the order they are
        // posted, so once "after" shows up any record of "no data" would already be there.
        BuglyManager.reportUnityError("after", "Player.Update ()", "x");

        awaitBuglyRecord("[Unity] after");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CrashReport")) {
            assertFalse(item.msg, item.msg.contains("[Unity] no data"));
        }
    }

    @Test
    public void customTrackLogLogsLevelsZeroToFourOnly() {
        // Levels -1 and 5 lie outside 0 to 4 and must add nothing at any of the five levels
        // checked below.
        for (int level = -1; level <= 5; level++) {
            BuglyManager.customTrackLog("level " + level, level);
        }

        assertEquals(Arrays.asList("level 0"), logged(Log.VERBOSE));
        assertEquals(Arrays.asList("level 1"), logged(Log.DEBUG));
        assertEquals(Arrays.asList("level 2"), logged(Log.INFO));
        assertEquals(Arrays.asList("level 3"), logged(Log.WARN));
        assertEquals(Arrays.asList("level 4"), logged(Log.ERROR));
    }

    /** What BuglyManager logged through Bugly at one level; Bugly's debug mode echoes it. */
    private static List<String> logged(int type) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BuglyManager")) {
            // The "InitBugly" line written by initBugly is dropped, so each list holds only the
            // test's own messages.
            if (item.type == type && !item.msg.equals("InitBugly")) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    /** Bugly records a posted exception on its own thread: waits up to 20 s for that record. */
    private static String awaitBuglyRecord(String exceptionMessage) throws InterruptedException {
        // 200 tries 100 ms apart cap the wait at 20 s; the whole tag's log is rebuilt on each try
        // and returned, so callers can check other lines of the same record.
        for (int i = 0; i < 200; i++) {
            StringBuilder log = new StringBuilder();
            for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("CrashReport")) {
                log.append(line.msg).append('\n');
            }
            if (log.indexOf("BuglyManager$UnityException: " + exceptionMessage) >= 0) {
                return log.toString();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Bugly recorded no " + exceptionMessage);
    }
}
