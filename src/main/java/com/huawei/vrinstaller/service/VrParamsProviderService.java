/*
 * A binder service that exposes VrParamsProviderInterface. Every incoming transaction first goes
 * through onTransact, which maps the calling uid to its first package and rejects the call unless
 * that package holds the VR permission. Only after that does super.onTransact dispatch to
 * queryThermalParams, sendCommand or reportData. Queries parse the thermal config string stored in
 * shared preferences, commands are handed straight to ThermalUtil, and reports are tagged with the
 * caller's package name.
 */
package com.huawei.vrinstaller.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.huawei.vrinstaller.VrParamsProviderInterface;
import com.huawei.vrinstaller.common.constants.SharedPrefConstants;
import com.huawei.vrinstaller.common.util.DataReportUtil;
import com.huawei.vrinstaller.common.util.LogUtil;
import com.huawei.vrinstaller.common.util.SharedPrefUtil;
import com.huawei.vrinstaller.task.thermalconfig.ThermalUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Binder service that lets apps holding the VR permission query thermal params,
 * send thermal commands and report data.
 */
public class VrParamsProviderService extends Service {
    private static final String TAG = "VRInstaller_VrParamsProviderService";

    /**
     * The return codes of checkAidlPermission. Only the error code blocks a transaction.
     */
    private static final int CHECK_AIDL_PERMISSION_RESULT_SUCCESS = 0;

    private static final int CHECK_AIDL_PERMISSION_RESULT_ERROR = -1;

    private static final String VR_PERMISSION = "com.huawei.android.permission.VR";

    private final VrParamsProviderInterface.Stub mVrParamsInterface = new VrParamsProviderInterface.Stub() {
        // Does the same uid-to-first-package lookup as checkAidlPermission. It returns an empty
        // Optional when any step yields null or an empty array, instead of an error code.
        private Optional<String> getPackageName(final int callingUid) {
            return Optional.ofNullable(getApplicationContext())
                .flatMap(context -> Optional.ofNullable(context.getPackageManager()))
                .flatMap(packageManager -> Optional.ofNullable(packageManager.getPackagesForUid(callingUid)))
                .filter(packageNames -> packageNames.length > 0)
                .flatMap(packageNames -> Optional.ofNullable(packageNames[0]));
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The calling uid is read inside onTransact, while the binder identity is still the
            // remote caller's.
            int callingUid = getCallingUid();
            int checkAidlPermissionResult = checkAidlPermission(callingUid);
            if (checkAidlPermissionResult == CHECK_AIDL_PERMISSION_RESULT_ERROR) {
                LogUtil.e(TAG, () -> "onTransact, check aidl permission fail");
                // Returning false here skips super.onTransact, so no interface method below runs
                // for a caller that fails the check.
                return false;
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public Map queryThermalParams(Map thermalTypeMap) {
            // The raw Map from the interface is passed on as a Map<String, String>, which is an
            // unchecked conversion.
            return handleQueryThermalParams(getApplicationContext(), thermalTypeMap);
        }

        @Override
        public Map sendCommand(Map thermalTypeMap) {
            return ThermalUtil.sendCommand(thermalTypeMap);
        }

        @Override
        public void reportData(final String data) {
            // If the caller's package cannot be resolved, the report is dropped without any log
            // line.
            getPackageName(getCallingUid()).ifPresent(
                packageName -> DataReportUtil.reportJsonContent(getApplicationContext(), packageName, data));
        }

        private int checkAidlPermission(int callingUid) {
            Context context = getApplicationContext();
            if (context == null) {
                LogUtil.w(TAG, () -> "checkAidlPermission, context is null");
                return CHECK_AIDL_PERMISSION_RESULT_ERROR;
            }
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                LogUtil.w(TAG, () -> "checkAidlPermission, packageManager is null");
                return CHECK_AIDL_PERMISSION_RESULT_ERROR;
            }
            // Only the first package listed for the uid is checked. A uid shared by several
            // packages is judged by whichever package comes first.
            String[] packages = packageManager.getPackagesForUid(callingUid);
            if (packages == null || packages.length == 0) {
                LogUtil.w(TAG, () -> "checkAidlPermission, packages is invalid");
                return CHECK_AIDL_PERMISSION_RESULT_ERROR;
            }
            String packageName = packages[0];
            if (packageName == null) {
                LogUtil.w(TAG, () -> "checkAidlPermission, packageName is null");
                return CHECK_AIDL_PERMISSION_RESULT_ERROR;
            }
            // Any result other than PERMISSION_GRANTED counts as an error.
            int checkResult = packageManager.checkPermission(VR_PERMISSION, packageName);
            if (checkResult == PackageManager.PERMISSION_GRANTED) {
                return CHECK_AIDL_PERMISSION_RESULT_SUCCESS;
            }
            return CHECK_AIDL_PERMISSION_RESULT_ERROR;
        }
    };

    /**
     * Handle Query Thermal Params
     *
     * @param context            Application Context
     * @param thermalTypeHashMap Map of thermal type
     * @return thermalParamsHashMap Map of thermal params
     */
    final Map<String, Integer> handleQueryThermalParams(final Context context,
            final Map<String, String> thermalTypeHashMap) {
        // Null input yields an empty map, not null.
        if (context == null || thermalTypeHashMap == null) {
            LogUtil.w(TAG, () -> "handleQueryThermalParams, context or thermalTypeMap is null");
            return new HashMap<>(0);
        }
        LogUtil.i(TAG, () -> "handleQueryThermalParams, thermalTypeMap = " + thermalTypeHashMap.toString());
        // What gets parsed is the config content stored in the preferences file, not a live
        // reading. If nothing is stored, whatever SharedPrefUtil.getString returns for a missing
        // key is passed to ThermalUtil.
        String thermalParams = SharedPrefUtil.getString(context, SharedPrefConstants.SHARED_PREFERENCE_FILE_NAME,
                SharedPrefConstants.KEY_VR_THERMAL_CONFIG_CONTENT);
        return ThermalUtil.queryThermalParams(thermalParams, thermalTypeHashMap);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same Stub. The permission is checked on each transaction, not when
        // the client binds.
        return mVrParamsInterface;
    }
}
