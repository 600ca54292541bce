/*
 * Prepares phone settings while a VR helmet session runs and puts them back afterwards, as a
 * lazily created singleton. startAdapter broadcasts the connection and, once per session, saves
 * and then overrides the lock screen, the screen-off timeout, the smart cover mode, the transition
 * animation scale and several system properties. Each original value is stored in preferences
 * before it is overwritten. endAdapter wakes the screen, broadcasts the disconnect, restores those
 * values and may launch the installer. A persisted abnormal-quit flag gates both setup and
 * recovery, so tryToRecoverVREnvironment can undo settings left behind by a process that died
 * mid-session.
 */
package com.huawei.vrservice.manager;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;

import com.huawei.android.app.WindowManagerEx;
import com.huawei.android.os.PowerManagerEx;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.android.os.UserHandleEx;
import com.huawei.systemmanager.notificationmanager.restrictedlock.HwLockPatternUtilsEx;
import com.huawei.vrinstaller.common.constants.ApkConstants;
import com.huawei.vrinstaller.common.constants.ConfigConstants;
import com.huawei.vrinstaller.common.constants.HelmetConstants;
import com.huawei.vrinstaller.common.helper.FileHelper;
import com.huawei.vrinstaller.task.configrequest.ConfigHelper;
import com.huawei.vrinstaller.task.configrequest.SettingsRecorder;
import com.huawei.vrservice.VRConstant;
import com.huawei.vrservice.VRLog;
import com.huawei.vrservice.activity.VRPromptActivity;
import com.huawei.vrservice.activity.VRUserPromptActivity;
import com.huawei.vrservice.utils.VRHelmetUtils;
import com.huawei.vrservice.utils.VRPreferenceUtil;
import com.huawei.vrservice.utils.VRUtils;

import java.util.List;
import java.util.Optional;

/**
 * AndroidAdapterManager
 *
 */
public class AndroidAdapterManager {
    private static final String TAG = "VRService_System_AndroidAdapterManager";

    private static final String KEY_LOCK_SCREEN_DISABLE = "lock_screen_disable";
    private static final String KEY_LOCK_TIMEOUT = "lock_timeout";
    private static final String KEY_INSTANTLY_LOCK = "instantly_lock";
    private static final String PROP_VR_ENVIRONMENT_STATUS = "hw.vr.environment.status";

    private static final String VR_PERMISSION = "com.huawei.vrservice.permission.VR";
    private static final String GLASS_STATE_PROP = "sys.glass.state";
    private static final String PROP_GPU_VR_MODE = "vr.mode.enter";
    /**
     * Fallback for getLockScreenTimeout when the secure setting has no value.
     */
    private static final int DEFAULT_LOCKSCREEN_TIMEOUT = 5000;

    /**
     * vrlauncher最低可用版本为904355.
     */
    private static final int EARLIEST_AVAILABLE_LAUNCHER_VERSION = 904355;

    /**
     * Screen Off Related Variables
     */
    private static final String KEY_SCREEN_OFF_TIMEOUT = "screen_off_timeout";
    /**
     * Fallback for getScreenoffTimeout when the system setting has no value.
     */
    private static final int DEFAULT_SCREEN_OFF_TIMEOUT = 30;

    /**
     * animation scale related variables
     */
    private static final String KEY_ANIMATION_SCALE = "animation_scale";
    /**
     * Starting value of mAnimationScale, which is the fallback in enableTransitionAnimationScale
     * when no scale has been saved.
     */
    private static final float SETTINGS_ANIMATION_SCALE = 1.0f;
    private static final String WAKEUP_REASON = "Huawei VR needs to turn on screen when VR exits.";
    private static final String KEY_SMART_COVER_ENABLED = "cover_enabled";

    private static final String GLASS_STATE_ON = "1";
    private static final String GLASS_STATE_OFF = "0";
    private static final int ENABLE_SMART_COVER_ON = 1;
    private static final int ENABLE_SMART_COVER_OFF = 0;
    private static final int ON = 1;
    private static final int OFF = 0;
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static AndroidAdapterManager sInstance;

    /**
     * Set when checkAndroidEnvironmentValid finds components missing; endAdapter reads it to
     * decide on the installer and then clears it.
     */
    private boolean mNeedInstallApp;

    /**
     * True from the end of startAdapter until endAdapter; it blocks a second setup and blocks
     * tryToRecoverVREnvironment during a live session.
     */
    private boolean mHasAdapted;

    /**
     * These in-memory copies are only fallbacks on restore; the preference values win, because
     * after a process restart the fields hold only their defaults.
     */
    private float mAnimationScale = SETTINGS_ANIMATION_SCALE;

    private int mSmartCoverMode;

    private int mLastLockScreenTimeout;

    private boolean mLockScreenDisabledBefore;

    private int mLastScreenOffTimeout;
    /**
     * While true, disableTransitionAnimationScale does nothing; startAdapter clears it and
     * endAdapter sets it.
     */
    private boolean mIsExitVR = false;

    private AndroidAdapterManager() {
    }

    /**
     * Opens the installer's main activity in a new task on the default display and passes the
     * current helmet type in the extras.
     */
    private void callVRinstall(Context context) {
        VRLog.i(TAG, "start vr installer");
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.setComponent(new ComponentName(VRConstant.PKG_NAME_VRINSTALL,
                VRConstant.MAINACTIVITY_NAME_VRINSTALL));
        Bundle intentBundle = new Bundle();
        intentBundle.putInt(HelmetConstants.KEY_HELMET_TYPE, VRHelmetUtils.getInstance().getHelmetType());
        intent.putExtras(intentBundle);
        ActivityOptions activityOptions = ActivityOptions.makeBasic();
        activityOptions.setLaunchDisplayId(Display.DEFAULT_DISPLAY);
        VRUtils.startActivitySafe(context, intent, activityOptions.toBundle());
    }

    /**
     * Stops at the first package that is not installed; an empty built-in list passes.
     */
    private boolean checkCurrentComponentsExist(Context context) {
        if (context == null) {
            VRLog.w(TAG, "checkCurrentComponentsExist, context is null");
            return false;
        }
        for (String packageStr : ApkConstants.PACKAGE_NAME_LIST_CURRENT_VR_APPS) {
            if (!FileHelper.isApkInstalled(context, packageStr)) {
                return false;
            }
        }
        VRLog.i(TAG, "checkCurrentComponentsExist pass");
        return true;
    }

    /**
     * A non-owner user gets the user prompt screen and the check fails.
     */
    private boolean checkIsOwnerUser(Context context) {
        VRLog.i(TAG, "checkIsOwnerUser");
        boolean isOwnerUser = VRUtils.isOwnerUser();
        if (!isOwnerUser) {
            VRUtils.startActivity(context, VRUserPromptActivity.class);
        }
        return isOwnerUser;
    }

    /**
     * Uses the package list from the settings database when that config is valid, otherwise the
     * built-in list; any failure shows the prompt activity except a missing PackageManager.
     */
    private boolean checkVRComponentsExist(Context context) {
        VRLog.i(TAG, "checkVRComponentsExist");
        String vrApkListStr = SettingsRecorder.getStringValue(context, ApkConstants.SETTINGS_DB_APK_LIST_CONFIG);
        if (!ConfigHelper.isConfigValid(vrApkListStr)) {
            boolean isCmpExist = checkCurrentComponentsExist(context);
            if (!isCmpExist) {
                VRUtils.startActivity(context, VRPromptActivity.class);
                return false;
            }
            return true;
        }

        List<String> pkgNameList = null;

        pkgNameList = ConfigHelper.parseNodeFromConfig(vrApkListStr,
                ConfigConstants.CONFIG_JSON_NODE_TAG_CONFIG, ConfigConstants.CONFIG_JSON_NODE_TAG_PKGNAME);

        // An empty or unparsable config list counts as missing components rather than passing.
        if (null == pkgNameList || 0 == pkgNameList.size()) {
            VRLog.w(TAG, "pkgNameList is null or size == 0");
            VRUtils.startActivity(context, VRPromptActivity.class);
            return false;
        }

        VRLog.i(TAG, "pkgNameList = " + pkgNameList);

        // checkCount only grows while packages pass in order, and any break leaves it below the
        // list size; for example, with three packages where the second is missing, the loop stops
        // at 1, and 1 != 3 shows the prompt.
        long versionCode = -1;
        int checkCount = 0;
        for (String pkgName : pkgNameList) {
            PackageInfo pkgInfo = null;
            try {
                PackageManager pkgManager = context.getPackageManager();
                // This early exit returns false without showing the prompt.
                if (pkgManager == null) {
                    VRLog.w(TAG, "pkgManager is null");
                    return false;
                }
                // 先查询需要定制的apk是否存在
                pkgInfo = pkgManager.getPackageInfo(pkgName, 0);

                // 双重保险，检查vrlauncher的版本
                if (pkgInfo != null && VRConstant.PKG_NAME_VRLAUNCHER.equals(pkgName)) {
                    versionCode = pkgInfo.getLongVersionCode();
                    // Example: a launcher at version 904354 breaks here before checkCount is
                    // incremented, so the check fails even though the package exists.
                    if (versionCode < EARLIEST_AVAILABLE_LAUNCHER_VERSION) {
                        VRLog.w(TAG, "can't start vr with old vrlauncher version " + versionCode);
                        break;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // NameNotFoundException leaves pkgInfo null, so the test below ends the loop.
                VRLog.w(TAG, pkgName + " not exist");
            }
            if (pkgInfo == null) {
                break;
            }
            checkCount++;
        }

        if (checkCount == pkgNameList.size()) {
            return true;
        } else {
            VRUtils.startActivity(context, VRPromptActivity.class);
            return false;
        }
    }

    /**
     * Saves whether the lock screen was already disabled, so recoverLockScreen restores the prior
     * state instead of always enabling it; it only disables the lock screen when it was enabled.
     */
    private void disableLockScreen(Context context) {
        VRLog.d(TAG, "disableLockScreen");

        HwLockPatternUtilsEx lockPatternUtilsEx = new HwLockPatternUtilsEx(context);

        /**
         * Check keyguard status & record it.
         */
        mLockScreenDisabledBefore = lockPatternUtilsEx.isLockScreenDisabled(UserHandleEx.myUserId());
        boolean setLockScreenStateBeforeResult = VRPreferenceUtil.setPrefBoolean(context,
                KEY_LOCK_SCREEN_DISABLE, mLockScreenDisabledBefore);
        VRLog.d(TAG, "set " + (setLockScreenStateBeforeResult ? "success" : "failed"));

        /**
         * Disable keyguard.
         */
        if (!mLockScreenDisabledBefore) {
            lockPatternUtilsEx.setLockScreenDisabled(true, UserHandleEx.myUserId());
        }

        /**
         * Record Lock time out & set it.
         */
        mLastLockScreenTimeout = (int) getLockScreenTimeout(context);
        // The timeout must be saved before the overwrite below; the long from the setting is
        // narrowed to int to fit the preference.
        VRPreferenceUtil.setPrefInt(context, KEY_LOCK_TIMEOUT, mLastLockScreenTimeout);
        // Integer.MAX_VALUE is the largest value the int setting can take, so the lock delay is
        // pushed as far out as the setting allows.
        setLockScreenTimeout(context, Integer.MAX_VALUE);
    }

    /**
     * Same pattern as the lock timeout: read the current value, persist it, then overwrite it;
     * reversing the order would save the VR value as the original.
     */
    private void disableScreenoff(Context context) {
        if (context == null) {
            VRLog.w(TAG, "context is null in disableScreenoff.");
            return;
        }
        VRLog.d(TAG, "disableScreenoff");

        // Record screenoff time.
        mLastScreenOffTimeout = getScreenoffTimeout(context);
        VRLog.i(TAG, "screen off time out is : " + mLastScreenOffTimeout);

        VRPreferenceUtil.setPrefInt(context, KEY_SCREEN_OFF_TIMEOUT, mLastScreenOffTimeout);

        // Set screen off time to maxInt.
        setScreenOffTimeout(context, Integer.MAX_VALUE);
    }

    /**
     * An unset global setting reads as ON; example: unset, so 1 is saved and 0 is written, and
     * recoverSmartCover later writes 1 back.
     */
    private void disableSmartCover(Context context) {
        VRLog.i(TAG, "close SmartCoverModel");
        if (context == null) {
            VRLog.w(TAG, "context is null in disableSmartCover");
            return;
        }
        mSmartCoverMode = Settings.Global.getInt(context.getContentResolver(),
                KEY_SMART_COVER_ENABLED, ENABLE_SMART_COVER_ON);
        VRPreferenceUtil.setPrefInt(context, KEY_SMART_COVER_ENABLED, mSmartCoverMode);
        if (ENABLE_SMART_COVER_ON == mSmartCoverMode) {
            VRLog.i(TAG, "need close SmartCoverModel");
            Settings.Global.putInt(context.getContentResolver(),
                    KEY_SMART_COVER_ENABLED, ENABLE_SMART_COVER_OFF);
        }

    }

    /**
     * Saves the current scale at index 1 to preferences and then sets it to 0.0; if the read
     * throws RemoteException, nothing is saved or changed.
     */
    private void disableTransitionAnimationScale(Context context) {
        VRLog.w(TAG, "disable transition animation scale");
        if (context == null) {
            VRLog.w(TAG, "context is null in disableTransitionAnimationScale");
            return;
        }
        if (mIsExitVR) {
            VRLog.w(TAG, "can not disableTransitionAnimationScale when exit vr mode.");
            return;
        }
        try {
            mAnimationScale = WindowManagerEx.getAnimationScale(1);
            VRLog.w(TAG, "mAnimationScale : " + mAnimationScale);
            VRPreferenceUtil.setPrefFloat(context, KEY_ANIMATION_SCALE, mAnimationScale);
            WindowManagerEx.setAnimationScale(1, 0.0f);//关闭系统动画
        } catch (RemoteException e) {
            VRLog.e(TAG, "error in disableTransitionAnimationScale");
        }
    }

    /**
     * Prefers the saved scale and falls back to the field; example: saved 0.5 restores 0.5, and
     * with nothing saved the field's default 1.0 is written.
     */
    private void enableTransitionAnimationScale(Context context) {
        VRLog.w(TAG, "enable transition animation scale");
        if (context == null) {
            VRLog.w(TAG, "context is null in enableTransitionAnimationScale");
            return;
        }
        mAnimationScale = VRPreferenceUtil.getPrefFloat(context, KEY_ANIMATION_SCALE,
                mAnimationScale);
        try {
            WindowManagerEx.setAnimationScale(1, mAnimationScale);//恢复系统动画
        } catch (RemoteException e) {
            VRLog.e(TAG, "error in enableTransitionAnimationScale");
        }

    }

    /**
     * The whole check-and-create runs inside the class lock, so concurrent callers share one
     * instance.
     */
    public static AndroidAdapterManager getInstance() {
        synchronized (AndroidAdapterManager.class) {
            if (null == sInstance) {
                sInstance = new AndroidAdapterManager();
            }
            return sInstance;
        }
    }

    /**
     * Reads the secure lock delay and falls back to 5000 when it is absent.
     */
    private long getLockScreenTimeout(Context context) {
        long lockScreenTimeout = Settings.Secure.getLong(context.getContentResolver(),
                "lock_screen_lock_after_timeout", DEFAULT_LOCKSCREEN_TIMEOUT);
        return lockScreenTimeout;
    }

    /**
     * Falls back to 30 when the system screen-off setting is absent.
     */
    private int getScreenoffTimeout(Context context) {
        int screenOffTimeOut = Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, DEFAULT_SCREEN_OFF_TIMEOUT);
        return screenOffTimeOut;
    }

    /**
     * Entry side of a persisted flag pairing: VRConstant.KEY_SERVICE_ABNORMAL_QUIT stays true from the start of
     * VR setup until every setting has been restored, so a process that dies in VR can be restored
     * later.
     */
    private void initAndroidEnvironment(Context context) {
        VRLog.i(TAG, "initAndroidEnvironment start!");

        // If the flag is already set, an earlier setup was never restored; running setup again
        // would save the VR overrides (such as Integer.MAX_VALUE) as the originals.
        if (VRPreferenceUtil.getPrefBoolean(context,
            VRConstant.KEY_SERVICE_ABNORMAL_QUIT, false)) {
            VRLog.i(TAG, "is already in vr, not init vr again.");
            return;
        }

        // The flag is written before any setting changes, so a crash partway through setup still
        // leads to recovery later.
        boolean status = VRPreferenceUtil.setPrefBoolean(context,
                VRConstant.KEY_SERVICE_ABNORMAL_QUIT, true);
        VRLog.i(TAG, "set abnormal" + (status ? "success" : "failed"));

        // Wakes the screen before the overrides are applied; this dereferences context, so it must
        // be non-null here.
        turnOnDefaultDisplay(context);

        setVREnvForHisi("1");

        disableLockScreen(context);

        disableScreenoff(context);

        // Set property to coordinate communication effect.
        SystemPropertiesEx.set(GLASS_STATE_PROP, GLASS_STATE_ON);
        // Done after the glass-state property is set to "1"; recovery sets the property back to
        // "0" before restoring the cover.
        disableSmartCover(context);
        disableTransitionAnimationScale(context);

        VRLog.i(TAG, "initAndroidEnvironment end!");
    }

    /**
     * Reads the update flag and then resets it and clears the component-update string, so one
     * update request triggers at most one installer launch.
     */
    private boolean needUpdateApp(Context context) {
        boolean isNeedUpdate = false;

        if (context == null) {
            VRLog.w(TAG, "context is null in needUpdateApp");
            return isNeedUpdate;
        }

        int needUpdate = SettingsRecorder.getIntValue(context,
                ApkConstants.SETTINGS_DB_APP_UPDATE, ApkConstants.FLAG_NONEED_UPDATE_APP);
        SettingsRecorder.setIntValue(context, ApkConstants.SETTINGS_DB_APP_UPDATE, ApkConstants.FLAG_NONEED_UPDATE_APP);
        SettingsRecorder.setStringValue(context,
                ApkConstants.SETTINGS_DB_VR_COMPONENT_UPDATE, "");
        VRLog.i(TAG, "if needUpdateApp : " + needUpdate);
        if (ApkConstants.FLAG_NEED_UPDATE_APP == needUpdate) {
            isNeedUpdate = true;
        }
        return isNeedUpdate;
    }

    /**
     * A no-op unless the abnormal-quit flag is set; the flag is cleared only after every restore
     * step, so a crash midway leaves it set for a later retry.
     */
    private void recoverAndroidEnvironment(Context context) {
        VRLog.i(TAG, "recoverAndroidEnvironment start!");

        if (!VRPreferenceUtil.getPrefBoolean(context,
            VRConstant.KEY_SERVICE_ABNORMAL_QUIT, false)) {
            VRLog.w(TAG, "not in vr mode, don't recover vr environment.");
            return;
        }

        setVREnvForHisi("0");
        recoverLockScreen(context);
        recoverScreenoff(context);
        SystemPropertiesEx.set(GLASS_STATE_PROP, GLASS_STATE_OFF);
        recoverSmartCover(context);
        enableTransitionAnimationScale(context);
        // Only writes "0" when the property is non-empty and not already "0".
        resetGpuVRMode();

        boolean status = VRPreferenceUtil.setPrefBoolean(context,
                VRConstant.KEY_SERVICE_ABNORMAL_QUIT, false);
        VRLog.i(TAG, "set abnormal" + (status ? "success" : "failed"));
        VRLog.i(TAG, "recoverAndroidEnvironment end!");
    }

    /**
     * Writes back the saved disabled state unconditionally, so a lock screen that was disabled
     * before VR stays disabled afterwards.
     */
    private void recoverLockScreen(Context context) {
        if (context == null) {
            VRLog.w(TAG, "context is null in recoverLockScreen.");
            return;
        }
        HwLockPatternUtilsEx lockPatternUtilsEx = new HwLockPatternUtilsEx(context);

        mLockScreenDisabledBefore = VRPreferenceUtil.getPrefBoolean(context,
                KEY_LOCK_SCREEN_DISABLE, mLockScreenDisabledBefore);
        VRLog.d(TAG, "recoverLockScreen:mLockScreenDisabledBefore " + mLockScreenDisabledBefore);
        lockPatternUtilsEx.setLockScreenDisabled(mLockScreenDisabledBefore, UserHandleEx.myUserId());

        // Preference first, field as fallback, matching the value saved in disableLockScreen.
        mLastLockScreenTimeout = VRPreferenceUtil.getPrefInt(context, KEY_LOCK_TIMEOUT,
                mLastLockScreenTimeout);
        setLockScreenTimeout(context, mLastLockScreenTimeout);

    }

    private void recoverScreenoff(Context context) {
        if (context == null) {
            VRLog.w(TAG, "context is null in recoverScreenoff.");
            return;
        }
        VRLog.d(TAG, "recoverScreenoff");

        // Set screen off time to original time.
        mLastScreenOffTimeout = VRPreferenceUtil.getPrefInt(context, KEY_SCREEN_OFF_TIMEOUT,
                mLastScreenOffTimeout);
        // Restores the value persisted by disableScreenoff.
        setScreenOffTimeout(context, mLastScreenOffTimeout);
    }

    private void recoverSmartCover(Context context) {
        VRLog.i(TAG, "reset SmartCoverModel");
        if (context == null) {
            VRLog.w(TAG, "context is null in recoverSmartCover");
            return;
        }
        // Restores the mode saved in disableSmartCover, falling back to the field.
        mSmartCoverMode = VRPreferenceUtil.getPrefInt(context, KEY_SMART_COVER_ENABLED,
                mSmartCoverMode);
        Settings.Global.putInt(context.getContentResolver(),
                KEY_SMART_COVER_ENABLED, mSmartCoverMode);
    }

    private void resetGpuVRMode() {
        String prop = SystemPropertiesEx.get(PROP_GPU_VR_MODE);
        if (!TextUtils.isEmpty(prop) && !"0".equals(prop)) {
            VRLog.d(TAG, "resetGpuVRMode to 0");
            SystemPropertiesEx.set(PROP_GPU_VR_MODE, "0");
        }
    }

    /**
     * Sent only to the package installer for all users, with no receiver permission required.
     */
    private void sendVRBroadcastToInstaller(Context context, boolean isConnected) {
        if (context == null) {
            VRLog.e(TAG, "context is null in sendVRBroadcastToInstaller.");
            return;
        }
        Intent vrServiceBroadcast = new Intent(VRConstant.ACTION_GLASS);
        vrServiceBroadcast.putExtra("connected", isConnected);
        vrServiceBroadcast.setPackage("com.android.packageinstaller");
        context.sendBroadcastAsUser(vrServiceBroadcast, UserHandleEx.ALL, null);
    }

    /**
     * The general broadcast reaches only receivers holding VR_PERMISSION; a second copy then goes
     * to the installer package.
     */
    private void sendVRConnectBroadcast(Context context, boolean isConnected) {
        if (context == null) {
            VRLog.e(TAG, "context is null in sendVRConnectBroadcast.");
            return;
        }
        Intent vrConnectedIntent = new Intent(VRConstant.ACTION_GLASS);
        vrConnectedIntent.putExtra("connected", isConnected);
        context.sendBroadcastAsUser(vrConnectedIntent, UserHandleEx.ALL, VR_PERMISSION);
        sendVRBroadcastToInstaller(context, isConnected);
    }

    private void setLockScreenTimeout(Context context, int time) {
        if (context == null) {
            VRLog.w(TAG, "context is null in setLockScreenTimeout.");
            return;
        }
        Settings.Secure.putInt(context.getContentResolver(),
                "lock_screen_lock_after_timeout", time);
    }

    private void setScreenOffTimeout(Context context, int time) {
        if (context == null) {
            VRLog.w(TAG, "context is null in setScreenOffTimeout.");
            return;
        }
        VRLog.i(TAG, "set screen off timeout : " + time);
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, time);
    }

    /**
     * Set to "1" during setup and "0" during recovery.
     */
    private void setVREnvForHisi(String mode) {
        VRLog.d(TAG, "setVREnvForHisi " + mode);
        SystemPropertiesEx.set(PROP_VR_ENVIRONMENT_STATUS, mode);
    }

    private void turnOnDefaultDisplay(Context context) {
        // When no PowerManager is available, the wake-up is silently skipped.
        Optional.ofNullable(context.getSystemService(PowerManager.class))
                .ifPresent(powerManager -> {
                    VRLog.i(TAG, "Phone wake up before vr start.");
                    PowerManagerEx.wakeUp(powerManager,
                            SystemClock.uptimeMillis(),
                            "vr needs to turn on screen when vr helmet connected.");
                });
    }

    /**
     * checkAndroidEnvironment
     *
     * @param context context
     * @return boolean
     */
    public boolean checkAndroidEnvironmentValid(Context context) {
        // The owner check runs first, and components are only checked for the owner; only a
        // component failure sets mNeedInstallApp.
        boolean isValid = false;
        VRLog.i(TAG, "check AndroidEnvironment!");
        if (!checkIsOwnerUser(context)) {
            VRLog.i(TAG, "User is not the owner!");
        } else if (!checkVRComponentsExist(context)) {
            VRLog.w(TAG, "Miss VRComponent!");
            mNeedInstallApp = true;
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * endAdapter
     *
     * @param context context
     */
    public void endAdapter(Context context) {
        if (context == null) {
            VRLog.e(TAG, "context is null in endAdapter.");
            return;
        }
        VRLog.i(TAG, "end Android Adapter!");

        // Until the next startAdapter, disableTransitionAnimationScale returns early, so a later
        // exitVirtualMode cannot zero the animation scale again after the restore below.
        mIsExitVR = true;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Wakes the screen before settings are restored, using the exit reason string.
        PowerManagerEx.wakeUp(pm, SystemClock.uptimeMillis(), WAKEUP_REASON);
        // The disconnect broadcast goes out before recovery starts.
        sendVRConnectBroadcast(context, false);
        recoverAndroidEnvironment(context);
        // needUpdateApp is evaluated first, so its stored flag is consumed on every end, even when
        // mNeedInstallApp alone would launch the installer.
        if(needUpdateApp(context)||mNeedInstallApp) {
            callVRinstall(context);
        }
        // Both session flags are cleared last, which lets the next startAdapter run setup again.
        mNeedInstallApp = false;
        mHasAdapted = false;
    }

    /**
     * Restores the saved animation scale; it does not touch the abnormal-quit flag or the other
     * settings.
     */
    public void enterVirtualMode(Context context) {
        VRLog.i(TAG, "enterVirtualMode start!");
        enableTransitionAnimationScale(context);
        VRLog.i(TAG, "enterVirtualMode end!");
    }

    /**
     * Zeroes the animation scale again unless endAdapter has already run.
     */
    public void exitVirtualMode(Context context) {
        VRLog.i(TAG, "exitVirtualMode start!");
        disableTransitionAnimationScale(context);
        VRLog.i(TAG, "exitVirtualMode end!");
    }

    /**
     * startAdapter
     *
     * @param context context
     */
    public void startAdapter(Context context) {
        VRLog.i(TAG, "start Android Adapter!");
        // Repeated calls in one session return here, so the originals saved by the first setup are
        // not overwritten.
        if (mHasAdapted) {
            VRLog.w(TAG, "Android adap has excuted, not adap twice");
            return;
        }
        // Cleared before setup so that disableTransitionAnimationScale inside
        // initAndroidEnvironment can act.
        mIsExitVR = false;
        sendVRConnectBroadcast(context, true);
        initAndroidEnvironment(context);
        // Set even when initAndroidEnvironment returned early because the abnormal-quit flag was
        // already set.
        mHasAdapted = true;
    }

    /**
     * Only attempts recovery outside a live session; recoverAndroidEnvironment itself does nothing
     * unless the abnormal-quit flag is set.
     */
    public void tryToRecoverVREnvironment(Context context) {
        if (mHasAdapted) {
            VRLog.i(TAG, "Already start adapter, don't recover env now.");
            return;
        }
        recoverAndroidEnvironment(context);
    }
}
