/*
 * Tests the parameter service by calling it through the Proxy, the way another app would. setUp
 * installs two caller packages, stores a thermal config in the app's shared preferences, creates
 * and binds the service, and wraps its binder in a Proxy. The calling uid starts as the client
 * that holds the permission, and a test can switch it to the stranger. The tests check the answers
 * returned or the log lines written under the service's tags, which messages() joins for
 * comparison.
 */
package com.huawei.vrinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Parcel;

import com.huawei.vrinstaller.service.VrParamsProviderService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Job 19: the parameter service, called the way another app calls it, through the Proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class VrParamsProviderServiceTest {
    private static final int CLIENT_UID = 10123;

    private static final int STRANGER_UID = 10124;

    /**
     * Inputs scene and temp map to outputs fps and cpu. Each rule lists one input pattern per
     * input type, in that order, and its output values in output order. For example, scene "game"
     * with temp "45" matches the first rule, whose "<40><45>" holds "<45>" as a whole token, and
     * yields fps 60 and cpu 2.
     */
    private static final String THERMAL_CONFIG = "{\"inputParamTypes\":[\"scene\",\"temp\"],"
            + "\"outputParamTypes\":[\"fps\",\"cpu\"],\"thermalConfig\":["
            + "{\"inputParams\":[\"<game>\",\"<40><45>\"],\"outputParams\":[60,2]},"
            + "{\"inputParams\":[\"<game>\",\"<default>\"],\"outputParams\":[72,3]}]}";

    private Context mContext;

    private VrParamsProviderInterface mClient;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Both packages request the same permission, and only the client's flag marks it granted,
        // so the service can tell the two apart by the calling uid.
        installCaller(CLIENT_UID, "com.example.vrclient", true);
        installCaller(STRANGER_UID, "com.example.stranger", false);
        // commit() writes synchronously, so the config is stored before the service is created on
        // the next line.
        mContext.getSharedPreferences("com.huawei.vrinstaller_preferences", Context.MODE_PRIVATE).edit()
                .putString("vr_thermal_config_content", THERMAL_CONFIG).commit();
        IBinder binder = Robolectric.buildService(VrParamsProviderService.class).create().get()
                .onBind(new Intent());
        mClient = new VrParamsProviderInterface.Stub.Proxy(binder);
        // Calls made through the Proxy report this uid as the caller until a test sets another
        // one.
        ShadowBinder.setCallingUid(CLIENT_UID);
    }

    private void installCaller(int uid, String packageName, boolean granted) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = new String[] {"com.huawei.android.permission.VR"};
        info.requestedPermissionsFlags = new int[] {granted ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0};
        shadowOf(mContext.getPackageManager()).installPackage(info);
        shadowOf(mContext.getPackageManager()).setPackagesForUid(uid, packageName);
    }

    /**
     * Pairs consecutive arguments as key, then value, so callers must pass an even number of
     * strings.
     */
    private static Map<String, String> map(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void queryThermalParamsAnswersFromTheStoredConfig() throws Exception {
        assertEquals(Map.of("fps", 60, "cpu", 2), mClient.queryThermalParams(map("scene", "game", "temp", "45")));
        // A type left out of the query is matched as "default".
        assertEquals(Map.of("fps", 72, "cpu", 3), mClient.queryThermalParams(map("scene", "game")));
        // No rule has scene "video", so the expected answer is an empty map rather than the
        // default rule's values.
        assertTrue(mClient.queryThermalParams(map("scene", "video", "temp", "40")).isEmpty());
        // "<4>" is not a whole token of "<40><45>".
        assertTrue(mClient.queryThermalParams(map("scene", "game", "temp", "4")).isEmpty());
    }

    @Test
    public void sendCommandLocksAndUnlocksTheFrequency() throws Exception {
        ShadowLog.clear();
        // The three commands are expected to leave five messages under UniPerfEx, checked in call
        // order as messages() joins them.
        mClient.sendCommand(map("cmdType", "lockFrequency", "appType", "video"));
        mClient.sendCommand(map("cmdType", "lockFrequency", "appType", "launcher"));
        mClient.sendCommand(map("cmdType", "unLockFrequency"));
        assertEquals("event 13104 [0]|event 13104 [-1]|event 13105 [0]|event 13104 [-1]|event 13105 [-1]",
                messages("UniPerfEx"));
    }

    @Test
    public void reportDataHandsReporterTheRebuiltJson() throws Exception {
        ShadowLog.clear();
        // The expected report is the rebuilt JSON after the "event 60001 " prefix, with the
        // calling package from setUp and the service name added, and the sent fields such as
        // result and lastCallTime kept.
        mClient.reportData("{\"version\":1000,\"apiName\":5,\"costTime\":1.5,\"allCnt\":3,\"failCnt\":1,"
                + "\"result\":{\"-2\":1},\"callTime\":7,\"lastCallTime\":9}");
        String logged = messages("Reporter");
        assertTrue(logged, logged.startsWith("event 60001 "));
        JSONObject event = new JSONObject(logged.substring("event 60001 ".length()));
        assertEquals("com.example.vrclient", event.getString("package"));
        assertEquals("VR", event.getString("service"));
        assertEquals(1, event.getJSONObject("result").getInt("-2"));
        assertEquals(9, event.getInt("lastCallTime"));

        // A value out of its range is not reported.
        ShadowLog.clear();
        // Only version changes, from 1000 to 999, so this call isolates the range check on that
        // field, and an empty messages() result means nothing was logged.
        mClient.reportData("{\"version\":999,\"apiName\":5,\"costTime\":1.5,\"allCnt\":3,\"failCnt\":1,"
                + "\"result\":{\"-2\":1},\"callTime\":7,\"lastCallTime\":9}");
        assertEquals("", messages("Reporter"));
    }

    @Test
    public void callerWithoutThePermissionIsRefused() throws Exception {
        // From here on, calls in this test come from the package without the granted permission.
        ShadowBinder.setCallingUid(STRANGER_UID);
        // Builds a raw call as the Proxy would: the interface token, then the argument map, sent
        // as transaction code 1, IBinder.FIRST_CALL_TRANSACTION.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.huawei.vrinstaller.VrParamsProviderInterface");
        data.writeMap(map("scene", "game", "temp", "40"));
        // transact returning false means the stub refused the call instead of writing a reply.
        assertFalse(mClient.asBinder().transact(1, data, reply, 0));
        // Clearing the log first makes sure that any line found afterwards comes from the
        // stranger's command.
        ShadowLog.clear();
        mClient.sendCommand(map("cmdType", "unLockFrequency"));
        assertEquals("", messages("UniPerfEx"));
    }

    /**
     * Joins the messages logged under the tag with "|", in the order they were logged, and returns
     * an empty string when there are none.
     */
    private static String messages(String tag) {
        StringBuilder builder = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            builder.append(builder.length() == 0 ? "" : "|").append(item.msg);
        }
        return builder.toString();
    }
}
