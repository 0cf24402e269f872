/*
 * Bridges Unity script calls to Android services through the activity held in
 * UnityPlayer.currentActivity. It starts APK installs, raises screen brightness and music volume,
 * scans nearby Wi-Fi networks, classifies a network's transport and lists interface hardware
 * addresses. Wi-Fi scanning depends on call order: SetWifiScanReceiver stores the WifiManager in
 * the wifiManager field and registers a receiver, and ScanWifiList dereferences that field, so
 * SetWifiScanReceiver must run first. The receiver then pushes each result list back into Unity
 * through UnitySendMessage. The static methods read no instance fields, so they can be called
 * without an instance.
 */
package com.telrolor.a03;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class T {

    // 安装请求码
    private static final int INSTALL_REQUEST_CODE = 10001;
    
    private Activity currentActivity;

    /**
     * Null until SetWifiScanReceiver assigns it; read by ScanWifiList and by the scan receiver.
     */
    private WifiManager wifiManager;

    // 安装应用
    public String InstallAPK(final String aPath) {
        Log.d("InstallAPK --- ", "X003");

        // Returns a status text rather than a flag: the success text once the installer activity
        // is started, or the not-found text when nothing exists at aPath. Exceptions from
        // FileProvider or startActivity are not caught and reach the caller. File.length() gives 0
        // for a missing file, so the log line still works before the existence check.
        String _ret = "";
        File file = new File(aPath);
        Log.d("Unity", "安装包路径 " + aPath + " 文件大小 " + file.length());
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The read-URI grant lets the package installer open the content Uri, which it
                // could not read otherwise.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Log.d("beishiyou", "com.telrolor.n03.fileprovider");
                // The authority must match a FileProvider registered for this app whose paths
                // cover the APK's folder, or getUriForFile throws IllegalArgumentException.
                Uri apkUri = FileProvider.getUriForFile(UnityPlayer.currentActivity,
                        "com.telrolor.n03.fileprovider", file);
                Log.d("beishiyou", "->>链接路径 " + apkUri.getPath());

                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                UnityPlayer.currentActivity.startActivity(intent);
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UnityPlayer.currentActivity.startActivity(intent);
            }
            // This only means the installer screen was requested; the user can still cancel the
            // install afterwards.
            _ret = "安装完成!!";
        } else {
            _ret = "安装包文件不存在";
        }
        return _ret;
    }

    /**
     * Window attributes may be changed only on the UI thread, so the change is posted with
     * runOnUiThread and true is returned at once, before it is applied. A failure inside the
     * Runnable is only logged and never reaches the return value.
     */
    public boolean SetLightMax() {
        // 安全的 UI 线程执行
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String TAG = "beishiyou";
                try {
                    Log.d(TAG, "SetLightMax01");
                    Window window = UnityPlayer.currentActivity.getWindow();
                    Log.d(TAG, "SetLightMax02");
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    Log.d(TAG, "SetLightMax03");
                    // The override ranges from 0 to 1 and applies to this window only; the system
                    // brightness setting itself is left as it was.
                    layoutParams.screenBrightness = 1f;  // 1f表示最大亮度
                    Log.d(TAG, "SetLightMax04");
                    window.setAttributes(layoutParams);
                    Log.d(TAG, "已设置为最高亮度");
                } catch (Exception e) {
                    Log.e(TAG, "设置为最高亮度失败", e);
                }
            }
        });
        
        return true;
    }

    /**
     * Sets the music stream to 80% of its maximum, rounded down by the int cast: a maximum of 15
     * gives 15 * 0.8 = 12, and a maximum of 7 gives 5.6, which becomes 5. The flags show the
     * system volume panel and play a feedback sound.
     */
    public void SetSoundMax() {
        // 获取音频管理器
        AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity
                .getSystemService(Context.AUDIO_SERVICE);
        // 获取最大音量（比如通道为 STREAM_MUSIC）
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.d("beishiyou", "最大音量：" + maxVolume);

        // 设置音量值 = maxVolume * 0.8
        int volume = (int) (maxVolume * 0.8);

        // 设置音量（AudioManager.FLAG_SHOW_UI 会显示调节界面）
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);

        Log.d("beishiyou", "已设置为最大音量 * 0.8");
    }

    // 设置WIFI列表接受回调
    public void SetWifiScanReceiver() {
        // Each call registers a new receiver on the application context and nothing unregisters
        // it, so after n calls every scan result is sent to Unity n times.
        Context _context = UnityPlayer.currentActivity.getApplicationContext();
        wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);

        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // EXTRA_RESULTS_UPDATED is false when the scan failed or was throttled. The list
                // is still read and sent in that case, and it then holds the results of an earlier
                // scan.
                boolean success = intent.getBooleanExtra(
                        WifiManager.EXTRA_RESULTS_UPDATED, false);
                if (success) {
                    Log.d("beishiyou", "wifi扫描成功111");
                } else {
                    Log.d("beishiyou", "wifi扫描失败222");
                }
                List<ScanResult> results;
                try {
                    // Without the needed location permission, getScanResults throws
                    // SecurityException, and nothing is sent to Unity for this broadcast.
                    results = wifiManager.getScanResults();
                    String wifiNames = "";
                    for (ScanResult result : results) {
                        String wifiName = result.SSID;
                        Log.d("beishiyou", "ssid: " + wifiName);
                        // Each name is prefixed with a comma, so networks "A" and "B" give ",A,B",
                        // and splitting on commas yields an empty first item. An empty result list
                        // sends an empty string.
                        wifiNames = wifiNames + "," + wifiName;
                    }
                    Log.d("beishiyou", "results   : " + results);
                    Log.d("beishiyou", "wifiNames : " + wifiNames);

                    // The list goes to the method OnWifiListReceived of the Unity object named
                    // UIWifiPanel.
                    UnityPlayer.UnitySendMessage("UIWifiPanel", "OnWifiListReceived", wifiNames);
                } catch (SecurityException se) {
                    Log.d("beishiyou", "wifi扫描失败 缺少权限");
                    return;
                }

            }
        };

        // 注册广播接收器
        IntentFilter intentFilter = new IntentFilter();
        // This broadcast arrives after each completed scan, whether ScanWifiList or the system
        // started it.
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        _context.registerReceiver(receiver, intentFilter);
    }

    // 网络连接情况检测
    // 0=MOBILE 1=WIFI 2=BLUETOOTH 3=ETHERNET 4=VPN 5=WIFI_AWARE 6=LOWPAN 8=USB
    // 1000=UNKNOWN
    // -1 = java - 没网络
    // -3 = java - api不足
    // -4 = java - 获取contenxt失败
    // -5 = java - getAllNetworks 为空
    public static int NetWorkState() {
        // Only networks[0] is classified. With several networks, for example Wi-Fi and cellular,
        // the result depends on the order the system returns them in.
        Context _context = UnityPlayer.currentActivity.getApplicationContext();
        if (_context == null) {
            return -4;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Below API 23 (M), -3 is returned without querying any network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network[] networks = connectivityManager.getAllNetworks();
            if (networks.length > 0) {
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(networks[0]);
                // getNetworkCapabilities gives null for a network the system no longer knows,
                // which is reported as -1.
                if (nc == null) {
                    return -1;
                }
                return NetworkType(nc);
            } else {
                return -5;
            }
        } else {
            return -3;
        }
    }

    // 0=MOBILE 1=WIFI 2=BLUETOOTH 3=ETHERNET 4=VPN 5=WIFI_AWARE 6=LOWPAN 8=USB 1000=UNKNOWN
    public static int NetworkType(NetworkCapabilities netCap) {
        // The return values are the platform TRANSPORT_ constants themselves. Transports are
        // tested in a fixed order and the first match wins, so a network reporting both WIFI and
        // VPN returns 1, not 4. 1000 means none of the listed transports matched.
        if (netCap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NetworkCapabilities.TRANSPORT_CELLULAR;
        }
        if (netCap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NetworkCapabilities.TRANSPORT_WIFI;
        }
        if (netCap.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            return NetworkCapabilities.TRANSPORT_BLUETOOTH;
        }
        if (netCap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return NetworkCapabilities.TRANSPORT_ETHERNET;
        }
        if (netCap.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return NetworkCapabilities.TRANSPORT_VPN;
        }
        if (netCap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
            return NetworkCapabilities.TRANSPORT_WIFI_AWARE;
        }
        if (netCap.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
            return NetworkCapabilities.TRANSPORT_LOWPAN;
        }
        if (netCap.hasTransport(NetworkCapabilities.TRANSPORT_USB)) {
            return NetworkCapabilities.TRANSPORT_USB;
        }
        return 1000;
    }

    // 扫描WIFI列表
    public void ScanWifiList() {
        // Results do not come back here; they arrive later through the receiver from
        // SetWifiScanReceiver. startScan returns false when the platform refuses the request, for
        // example under scan throttling.
        if (wifiManager.startScan()) {
            Log.d("beishiyou", "startScan success");
        } else {
            Log.d("beishiyou", "startScan not success");
        }
    }

    // 获取mac地址
    public String[] GetMac() {
        // Each interface with a hardware address adds one upper-case hex string with colons
        // between the bytes: bytes 0x02, 0x00, 0xFF give "02:00:FF", because %02X prints a
        // negative byte as its unsigned value. Interfaces returning null are skipped.
        List<String> macs = new ArrayList<>();
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                byte[] macBytes = intf.getHardwareAddress();
                if (macBytes != null) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : macBytes) {
                        sb.append(String.format("%02X:", b));
                    }
                    // Drops the colon left after the last byte; an empty address array leaves
                    // nothing to drop and yields an empty string.
                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }

                    String ret = sb.toString();
                    macs.add(ret);

                    Log.d("beishiyou", "获取网卡mac地址###" + ret);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("beishiyou", "获取网卡mac地址失败 : " + ex.getMessage());
        }
        // On any failure, such as a SocketException while listing interfaces, the entries gathered
        // so far are returned instead of an error.
        return macs.toArray(new String[0]);
    }

    // 安装APK
    public static boolean InstallBSY(String apkPath) {
        // Unlike InstallAPK, this reports a boolean, catches every exception and returns false for
        // it. On API 24+ it uses ACTION_INSTALL_PACKAGE with EXTRA_RETURN_RESULT, so the
        // installer's outcome returns to the activity under INSTALL_REQUEST_CODE. true only means
        // the installer was launched.
        Log.d("beishiyou", "安装APK: " + apkPath);

        try {
            // 检查文件是否存在
            File apkFile = new File(apkPath);
            if (!apkFile.exists()) {
                Log.e("beishiyou", "APK file does not exist: " + apkPath);
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 对于 Android 7.0 及更高版本，使用 FileProvider
                Uri contentUri = FileProvider.getUriForFile(
                        UnityPlayer.currentActivity,
                        "com.telrolor.n03.fileprovider", apkFile);

                Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                installIntent.setData(contentUri);
                installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

                // 使用 startActivityForResult 来获取安装结果
                UnityPlayer.currentActivity.startActivityForResult(installIntent, INSTALL_REQUEST_CODE);
            } else {
                // 对于 Android 7.0 以下版本，直接使用文件 Uri
                Uri uri = Uri.fromFile(apkFile);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UnityPlayer.currentActivity.startActivity(intent);
            }

            return true;

        } catch (Exception e) {
            Log.e("beishiyou", "Install APK failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns a constant string and touches no state, so a caller can use it to check that the
     * Java bridge answers.
     */
    public String Test() {
        return "调用成功03";
    }
}
