/*
 * Checks each plug-in call of T against Robolectric shadows, one behaviour per test. Before each
 * test a fresh activity becomes UnityPlayer.currentActivity and FileProvider's cached roots are
 * cleared, so files resolve in that test's own data dir. Results come back in three ways: return
 * values, intents recorded by the activity's shadow, and messages to Unity, which UnitySendMessage
 * logs under tag Unity and messagesToUnity reads back. The whole class runs with
 * LocationCheckedWifiManager as the Wi-Fi shadow, so scan results reach the plug-in only in tests
 * that grant the location permission.
 */
package com.telrolor.a03;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.telrolor.n03.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TTest.LocationCheckedWifiManager.class)
public class TTest {
    /**
     * The content URI both install tests expect for filesDir/update.apk under the
     * com.telrolor.n03.fileprovider authority.
     */
    private static final String APK_URI = "content://com.telrolor.n03.fileprovider/files/update.apk";

    private Activity activity;
    /**
     * JUnit creates a new test instance for each test method, so every test gets its own T.
     */
    private final T plugin = new T();

    @Before
    public void startUnityActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The field is static, so without this a test would see the previous test's activity.
        UnityPlayer.currentActivity = activity;
        // FileProvider keeps each authority's roots for the whole process, and each test has its
        // own data dir.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Test
    public void testAnswersUnity() {
        assertEquals("调用成功03", plugin.Test());
    }

    @Test
    public void installApkOpensTheInstallerThroughTheFileProvider() throws Exception {
        // Checks that the file_paths XML resource id resolves by name in this package before the
        // provider is used.
        assertEquals(R.xml.file_paths,
                activity.getResources().getIdentifier("file_paths", "xml", activity.getPackageName()));

        // writeApk creates the file first, so the existence check passes and the success string
        // comes back.
        assertEquals("安装完成!!", plugin.InstallAPK(writeApk().getPath()));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The data is a content URI from the provider, not a file path.
        assertEquals(APK_URI, started.getData().toString());
        assertEquals("application/vnd.android.package-archive", started.getType());
    }

    @Test
    public void installBsyStartsThePackageInstallerForResult() throws Exception {
        assertTrue(T.InstallBSY(writeApk().getPath()));

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10001, started.requestCode);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.intent.getAction());
        assertEquals(APK_URI, started.intent.getData().toString());
        // EXTRA_RETURN_RESULT set to true asks the installer to hand a result back to the activity
        // under request code 10001.
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false));
    }

    @Test
    public void missingApkStartsNothing() {
        String missing = new File(activity.getFilesDir(), "missing.apk").getPath();

        assertEquals("安装包文件不存在", plugin.InstallAPK(missing));
        assertFalse(T.InstallBSY(missing));
        // Neither install call may start an activity when the file is missing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void setLightMaxSetsFullBrightness() {
        plugin.SetLightMax();
        shadowOf(Looper.getMainLooper()).idle();

        // 1f is the full-brightness end of screenBrightness's 0 to 1 range.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void setSoundMaxSetsEightyPercentTruncated() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A maximum of 7 makes the truncation visible: 80 percent of 7 is 5.6, which becomes 5.
        shadowOf(audio).setStreamMaxVolume(7);

        plugin.SetSoundMax();

        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void scannedWifiNamesReachUnity() {
        // Granted only in this test, so LocationCheckedWifiManager lets getScanResults through.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        givenScanResults("A", "B");
        // Once the looper runs, ScanWifiList is expected to lead to the registered receiver
        // calling UnitySendMessage exactly once.
        plugin.ScanWifiList();
        shadowOf(Looper.getMainLooper()).idle();

        // Joined by UnitySendMessage's commas, this is object UIWifiPanel, method
        // OnWifiListReceived and message ",A,B", with every SSID preceded by a comma.
        assertEquals(Collections.singletonList("UIWifiPanel,OnWifiListReceived,,A,B"), messagesToUnity());
    }

    @Test
    public void wifiNamesWithoutLocationPermissionReachNothing() {
        givenScanResults("A", "B");
        // Sends the scan broadcast directly; without the permission the shadow's getScanResults
        // throws SecurityException, and the test expects nothing to reach Unity.
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.emptyList(), messagesToUnity());
    }

    @Test
    public void netWorkStateGivesTheFirstNetworksTransport() {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.clearAllNetworks();
        // With no networks at all the expected state is -5.
        assertEquals(-5, T.NetWorkState());

        Network network = ShadowNetwork.newInstance(7);
        connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        // A connected network with no capabilities set gives -1.
        assertEquals(-1, T.NetWorkState());

        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        connectivity.setNetworkCapabilities(network, capabilities);
        // With the ethernet transport the state is 3, the value of
        // NetworkCapabilities.TRANSPORT_ETHERNET, so the first network's transport type comes back
        // unchanged.
        assertEquals(3, T.NetWorkState());
    }

    @Test
    public void getMacGivesEachInterfacesHardwareAddress() throws Exception {
        List<String> expected = new ArrayList<>();
        // Builds the expected list from the interfaces NetworkInterface lists on the machine
        // running the test: in enumeration order, skipping those with no hardware address, as
        // upper-case hex bytes joined by colons.
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (intf.getHardwareAddress() != null) {
                expected.add(HexFormat.ofDelimiter(":").withUpperCase().formatHex(intf.getHardwareAddress()));
            }
        }

        assertArrayEquals(expected.toArray(), plugin.GetMac());
    }

    /**
     * Creates update.apk in the activity's files dir, the file APK_URI points to; the install
     * calls need it to exist.
     */
    private File writeApk() throws Exception {
        File apk = new File(activity.getFilesDir(), "update.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] {'P', 'K', 3, 4});
        }
        return apk;
    }

    private void givenScanResults(String... ssids) {
        // The receiver is registered first, so a scan broadcast sent after the results are set has
        // a listener.
        plugin.SetWifiScanReceiver();
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(results);
    }

    /** What the Unity stand-in was handed by UnitySendMessage. */
    private static List<String> messagesToUnity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Only debug lines starting with "UIWifiPanel," count, so any other Unity-tagged line
            // is ignored.
            if (item.type == Log.DEBUG && item.msg.startsWith("UIWifiPanel,")) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    /** As the system does, scan results are refused to an app without location permission. */
    @Implements(WifiManager.class)
    public static class LocationCheckedWifiManager extends ShadowWifiManager {
        @Implementation
        @Override
        protected List<ScanResult> getScanResults() {
            // Checked on the application, where grantPermissions records its grants.
            if (RuntimeEnvironment.getApplication().checkCallingOrSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("ACCESS_FINE_LOCATION is not granted");
            }
            // With the permission granted, the results given to setScanResults come back
            // unchanged.
            return super.getScanResults();
        }
    }
}
