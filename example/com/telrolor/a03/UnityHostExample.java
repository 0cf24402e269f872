/*
 * Runs the plug-in once from start to end on a Robolectric activity and prints each result with a
 * ">>> " prefix, beside the Logcat lines that ShadowLog echoes. The activity is built first and
 * stored in UnityPlayer.currentActivity before any T or BuglyManager call. After steps whose
 * effect the tests read only once queued work has run, the main looper is idled. Shadows supply
 * what a device would: audio levels, Wi-Fi scan results and the record of started intents. The run
 * ends by polling the log for Bugly's record of the reported Unity error, which Bugly writes on
 * another thread.
 */
package com.telrolor.a03;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.BuglyManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Plays Unity's part: Robolectric is the Android host, UnityPlayer.currentActivity is its
 * activity, and the plug-in is called in the order a game calls it. Run it with
 * mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playUnitysPart() throws Exception {
        // Echoes every Logcat line to standard output, including the plug-in's, Bugly's and the
        // Unity-tagged lines from UnitySendMessage.
        ShadowLog.stream = System.out;
        // Bugly's uploads go to this machine only.
        CrashReport.setServerUrl("http://127.0.0.1:9/");

        // setup() takes the activity through create, start and resume, so it has a window whose
        // brightness can be read later.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before the first plug-in call and before initBugly, the same order the tests' setup
        // uses.
        UnityPlayer.currentActivity = activity;
        ShadowActivity shadowActivity = shadowOf(activity);
        T plugin = new T();

        print("Test()", plugin.Test());

        BuglyManager.initBugly("device-0001", "example-app-id", true);
        BuglyManager.setUserID("player-42");
        BuglyManager.setDeviceModel("Robolectric");
        BuglyManager.setUserSceneTag(7);

        print("SetLightMax()", plugin.SetLightMax());
        // Brightness is read only after the main looper runs what SetLightMax queued, as
        // setLightMaxSetsFullBrightness also does.
        shadowOf(Looper.getMainLooper()).idle();
        print("screenBrightness", activity.getWindow().getAttributes().screenBrightness);

        plugin.SetSoundMax();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        print("SetSoundMax() music volume", audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                + " of " + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        print("T.NetWorkState()", T.NetWorkState());
        print("GetMac()", Arrays.toString(plugin.GetMac()));

        // Registered before results are set and a scan is requested, so the scan broadcast has a
        // listener.
        plugin.SetWifiScanReceiver();
        WifiManager wifi = (WifiManager) activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // No location-checking shadow is configured here, so the plain ShadowWifiManager hands
        // these results over without any permission.
        shadowOf(wifi).setScanResults(Arrays.asList(scanResult("HomeWifi"), scanResult("Cafe")));
        plugin.ScanWifiList();
        // Delivers the scan broadcast; the SSIDs show up only as a Unity log line, not as a return
        // value.
        shadowOf(Looper.getMainLooper()).idle();

        File apk = new File(activity.getFilesDir(), "update.apk");
        // The file must exist, because for a missing path InstallAPK returns an error string and
        // starts nothing.
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] {'P', 'K', 3, 4});
        }
        print("InstallAPK(" + apk + ")", plugin.InstallAPK(apk.getPath()));
        Intent started = shadowActivity.getNextStartedActivity();
        print("started", started.getAction() + " " + started.getData() + " " + started.getType());
        print("T.InstallBSY(" + apk + ")", T.InstallBSY(apk.getPath()));
        ShadowActivity.IntentForResult forResult = shadowActivity.getNextStartedActivityForResult();
        print("started for result " + forResult.requestCode, forResult.intent.getAction() + " "
                + forResult.intent.getData() + " return result "
                + forResult.intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false));

        BuglyManager.customTrackLog("entered level 3", 2);
        // The custom data is split at ",," into "scene=Main" and "coins=10", and each stack line
        // becomes one frame of the posted exception.
        BuglyManager.reportUnityError("NullReferenceException: player is null",
                "Player.Update () (at Assets/Player.cs:12)\nGameLoop.Tick () (at Assets/GameLoop.cs:40)",
                "scene=Main,,coins=10");
        // Bugly records the exception on its own thread: wait for that record, at most 20 s.
        for (int i = 0; i < 200 && !buglyRecordedUnityError(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * True once any Unity report shows in the CrashReport log, not only this run's message.
     */
    private static boolean buglyRecordedUnityError() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CrashReport")) {
            if (item.msg.contains("BuglyManager$UnityException: [Unity] ")) {
                return true;
            }
        }
        return false;
    }

    private static ScanResult scanResult(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    private static void print(String call, Object result) {
        System.out.println(">>> " + call + " -> " + result);
    }
}
