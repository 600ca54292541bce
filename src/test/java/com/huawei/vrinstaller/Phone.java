package com.huawei.vrinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.vrinstaller.activity.InstallActivity;
import com.huawei.vrinstaller.service.MainService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import replacement.UpdateServer;

/**
 * Test helper that plays the phone's part: its network, the host and the package installer, and
 * the servers on the other side, served by the replacement server from a temporary folder.
 */
public final class Phone {
    public static final String APK_LIST = "com.huawei.vrinstaller_VRSetupWizard_VRApkListConfig";

    public static final String THERMAL_CONFIG = "com.huawei.vrinstaller_VRSetupWizard_VRThermalConfig";

    public static final String HEADSET_FILE = "com.huawei.vrservice_VRSetupWizard_HeadsetUpdateFile";

    public static final int MB = 1024 * 1024;

    private Phone() {
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the replacement server on the folder and routes the app's GRS lookups to it.
     */
    public static UpdateServer startServer(File folder) throws Exception {
        UpdateServer server = UpdateServer.start(folder, 0);
        SystemProperties.set("grs.com.huawei.cloud.vrservicex.configCommercialServer", server.baseUrl());
        SystemProperties.set("grs.com.huawei.cloud.vrservicex.appmarketBaseServer", server.baseUrl());
        return server;
    }

    /**
     * Puts a file the config server publishes under name, version ver.
     */
    public static File publish(File folder, String name, int ver, String fileId, byte[] content) throws Exception {
        File file = new File(folder, "data/" + name + "/" + ver + "/" + fileId);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    public static File publish(File folder, String name, int ver, String fileId, String content) throws Exception {
        return publish(folder, name, ver, fileId, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Puts an apk into the store.
     */
    public static File offerApk(File folder, String pkgName, String appName, String version, int versionCode,
            int size) throws Exception {
        File apk = new File(folder, "apps/" + pkgName + "/" + appName + "_" + version + "_" + versionCode + ".apk");
        apk.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31 + pkgName.hashCode());
        }
        Files.write(apk.toPath(), bytes);
        return apk;
    }

    /**
     * Publishes the apk list: two VR apps for this device, one for another device.
     */
    public static void publishApkList(File folder) throws Exception {
        String device = SystemProperties.get("ro.product.device");
        JSONArray config = new JSONArray()
                .put(app("com.huawei.vrlauncherx", "VR Launcher", device.toUpperCase() + "_28"))
                .put(app("com.huawei.vrhandle", "VR Handle", device + "_24"))
                .put(app("com.huawei.other", "Other", "otherdevice_24"));
        publish(folder, APK_LIST, 3, "VRApkListConfig_VRApkList", new JSONObject().put("config", config).toString());
    }

    private static JSONObject app(String pkgName, String appName, String support) throws Exception {
        return new JSONObject().put("pkgName", pkgName).put("appName", appName)
                .put("supportDeviceAndVersion", new JSONArray().put(support));
    }

    /**
     * Puts the apks of the apps in the published list into the store.
     */
    public static void offerApks(File folder) throws Exception {
        offerApk(folder, "com.huawei.vrlauncherx", "VRLauncher", "1.1", 11, 3 * MB / 2);
        offerApk(folder, "com.huawei.vrhandle", "VRHandle", "2.1", 21, MB / 2);
        offerApk(folder, "com.huawei.other", "Other", "1.0", 1, MB);
    }

    /**
     * The texts of the install page's rows.
     */
    public static List<String> rows(InstallActivity activity) {
        ListView list = activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        if (list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                rows.add(((TextView) row.findViewById(R.id.task_text_view)).getText().toString());
            }
        }
        return rows;
    }

    /**
     * Sets the network: "wifi", "mobile" or "none".
     */
    public static void network(String type) {
        Context context = context();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        WifiManager wifi = context.getSystemService(WifiManager.class);
        boolean isWifi = "wifi".equals(type);
        wifi.setWifiEnabled(isWifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(isWifi ? -50 : -127);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(connectivity).setActiveNetworkInfo("none".equals(type) ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        isWifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    /**
     * Sends the connectivity broadcast that follows a change of network.
     */
    public static void networkChanged() {
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the host: creates MainService and hands its binder to whoever binds it.
     */
    public static ServiceController<MainService> bindMainService() {
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
        shadowOf(context()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), MainService.class),
                service.get().onBind(new Intent(context(), MainService.class)));
        return service;
    }

    /**
     * Plays the package installer: it waits for count sessions, one at a time as the app commits
     * them, ends each, and hands MainService the result intent of the session's PendingIntent with
     * EXTRA_STATUS, once per session. finished holds the sessions already ended.
     */
    public static void finishInstalls(ServiceController<MainService> service, Set<Integer> finished, int count,
            int status) throws Exception {
        PackageInstaller installer = context().getPackageManager().getPackageInstaller();
        int target = finished.size() + count;
        while (finished.size() < target) {
            int done = finished.size();
            waitFor(() -> committed() > done);
            for (PackageInstaller.SessionInfo session : installer.getAllSessions()) {
                if (finished.add(session.getSessionId())) {
                    shadowOf(installer).setSessionSucceeds(session.getSessionId());
                }
            }
            Set<String> delivered = new HashSet<>();
            Intent result;
            while ((result = shadowOf(context()).getNextStartedService()) != null) {
                if ("com.huawei.vrinstaller.ACTION_INSTALL_FINISH".equals(result.getAction())
                        && delivered.add(result.getStringExtra("install_package_name"))) {
                    service.withIntent(result.putExtra(PackageInstaller.EXTRA_STATUS, status)).startCommand(0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The install sessions the app has committed.
     */
    public static long committed() {
        return ShadowLog.getLogs().stream().filter(item -> item.tag.startsWith("VRInstaller_InstallTask_")
                && item.msg.startsWith("session is committed")).count();
    }

    /**
     * Runs the main looper until the condition holds, for at most twenty seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
