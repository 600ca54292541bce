/*
 * Implements the Binder stub that a client service calls to query and drive the VR helmet. Each
 * incoming transaction first passes onTransact, which lets the system uid through and otherwise
 * requires checkPermission to accept the calling uid. The public entry points route by an integer
 * type code: executeTask goes to handleDo, the three typed getters go to handleGet, and set goes
 * to handleSet. Each entry point turns index, cast and unknown-type errors into a RemoteException.
 * Most requests are answered by direct calls into singleton helpers. Helmet preparation and
 * brightness are instead posted as messages to the work Handler, which the shared ServiceConnector
 * holds weakly.
 */
package com.huawei.vrservice;

import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import com.huawei.vrservice.manager.VRModeManager;
import com.huawei.vrservice.utils.VRHelmetUtils;

import java.util.List;

class ServiceConnector$SysServiceInterface extends ISysServiceInterface.Stub {
    private static final String TAG = "VRService_System_ServiceInstance";
    /**
     * Owning connector: checkPermission reads its context, and the posted requests read its work
     * Handler reference.
     */
    private ServiceConnector connector;

    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_ERROR = -1;
    private static final String VR_PERMISSION = "com.huawei.android.permission.VR";
    private static final String VRSERVICE_PERMISSION = "com.huawei.vrservice.permission.VR";
    private static final String HW_PACKAGEINSTALLER = "com.android.packageinstaller";

    private ServiceConnector$SysServiceInterface(ServiceConnector connector) {
        super();
        this.connector = connector;
    }

    ServiceConnector$SysServiceInterface(ServiceConnector connector, byte unused) {
        this(connector);
    }

    /**
     * Check the remote caller has permission
     *
     * @param uid the remote caller uid
     * @return {@code 0} check the remote caller pass.
     * {@code -1} check the remote caller fail.
     */
    public int checkPermission(int uid) {
        // Starts as failure, so each early return below rejects the caller; only the final check
        // can turn it into success.
        int result = RESULT_ERROR;
        // Needs setContext to have run first; until then every caller that is not the system uid
        // is rejected.
        if (connector.mContext == null) {
            VRLog.e(TAG, "checkPermission context is null!");
            return result;
        }
        PackageManager pkgManager = connector.mContext.getPackageManager();
        if (pkgManager == null) {
            VRLog.e(TAG, "packageManager is null in checkPermission.");
            return result;
        }
        String[] pkgs = pkgManager.getPackagesForUid(uid);
        // Only the first package that shares the uid is checked. A null or empty array leaves pkg
        // null, which rejects the caller.
        String pkg = (pkgs != null && pkgs.length > 0) ? pkgs[0] : null;
        if (pkg == null) {
            VRLog.w(TAG, "pkg is null");
            return result;
        }
        // Any one of three tests is enough: the installer package by name, or a grant of either
        // permission. Example: a package holding only VR_PERMISSION fails the first two tests,
        // passes the third and gets 0.
        if (pkg.equals(HW_PACKAGEINSTALLER)
                || pkgManager.checkPermission(VRSERVICE_PERMISSION, pkg) == PackageManager.PERMISSION_GRANTED
                || pkgManager.checkPermission(VR_PERMISSION, pkg) == PackageManager.PERMISSION_GRANTED) {
            result = RESULT_SUCCESS;
        }
        return result;
    }

    /**
     * Runs a one-shot action for an execute code (22xx). The connect-reply and helmet-prepare
     * cases only log or post and then report true. The three helmet log cases return the native
     * call's own success flag. Any other code logs and throws RemoteException.
     */
    @SuppressWarnings({"unchecked", "rawtypes", "unused"})
    private boolean handleDo(int type, List value) throws RemoteException {
        switch (type) {
            case VRConstant$Connect.TYPE_CONNECT_REPLY:
                VRLog.d(TAG, "client service to system service connect success.");
                break;
            case VRConstant$Connect.TYPE_HELMET_PREPARE:
                // Reports true once the request is handed to the work Handler, not when
                // preparation finishes, and also when no Handler was available.
                helmetPrepare();
                break;
            case VRConstant$Connect.TYPE_COPY_HELMET_LKMSG:
                return copyHelmetLkmsgToPhoneNative();
            case VRConstant$Connect.TYPE_COPY_HELMET_DUMP:
                return copyHelmetDumpToPhoneNative();
            case VRConstant$Connect.TYPE_CLEAR_HELMET_ERROR_LOG:
                return clearHelmetErrorLog();
            default:
                VRLog.e(TAG, "No such type " + type + " with param " + value);
                throw new RemoteException();
        }
        return true;
    }

    /**
     * Maps a query code (21xx) to a value boxed as Integer, Boolean or String, depending on the
     * helper. The caller's getter must match that box, or its cast fails. Example:
     * TYPE_GET_HEARTBEAT_CONNECT yields a Boolean, so only getBoolean can read it. The list is
     * used only in the log line.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object handleGet(int type, List value) throws RemoteException {
        switch (type) {
            case VRConstant$Connect.TYPE_GET_VR_MODE_STATE:
                return getVRModeState();
            case VRConstant$Connect.TYPE_GET_HELMET_BATTERY:
                return getHelmetBattery();
            case VRConstant$Connect.TYPE_GET_HELMET_BRIGHTNESS:
                return getHelmetBrightness();
            case VRConstant$Connect.TYPE_GET_PROXIMITY_STATE:
                return getProximityState();
            case VRConstant$Connect.TYPE_GET_HELMET_ERROR_CODE:
                return getHelmetErrorCode();
            case VRConstant$Connect.TYPE_GET_STATIC_STATE:
                return getStaticState();
            case VRConstant$Connect.TYPE_GET_HEARTBEAT_CONNECT:
                return getHeartbeatState();
            case VRConstant$Connect.TYPE_GET_HELMET_TYPE:
                // The boxed type comes from VRHelmetUtils.getHelmetType, so that method's return
                // type decides which getter can read it.
                return VRHelmetUtils.getInstance().getHelmetType();
            default:
                VRLog.e(TAG, "No such type " + type + " with param " + value);
                throw new RemoteException();
        }
    }

    /**
     * Applies a setting whose value is the list's first element, which must be an Integer. A null
     * or empty list returns quietly before the type is checked, so set(9999, emptyList) raises
     * nothing. A non-Integer element throws ClassCastException, which set converts into
     * RemoteException.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void handleSet(int type, List value) throws RemoteException {
        if(value == null || value.isEmpty()){
            VRLog.e(TAG, "list is invaild!");
            return;
        }
        switch (type) {
            case VRConstant$Connect.TYPE_SET_LOW_POWER_MODE:
                // 0 : close low power mode  1 : open low power mode
                int powerMode = (Integer) value.get(0);
                // Modes other than the two accepted ones are only logged inside
                // setLowPowerModeNative.
                setLowPowerModeNative(powerMode);
                break;
            case VRConstant$Connect.TYPE_SET_HELMET_BRIGHTNESS:
                // set helmet brightness value
                int helmetBrightness = (Integer) value.get(0);
                // Posted to the work Handler rather than applied here, so this binder call returns
                // before the brightness changes.
                setHelmetBrightness(helmetBrightness);
                break;
            default:
                VRLog.e(TAG, "No such type " + type + " with value " + value);
                throw new RemoteException();
        }
    }

    /**
     * check the caller executeTask parameters is valid
     */
    @Override
    public boolean executeTask(int type, List valueList) throws RemoteException {
        // Stays false only in form: each path out of the try either assigns the handler's result
        // or throws.
        boolean result = false;
        try {
            result = handleDo(type, valueList);
        } catch (IndexOutOfBoundsException | ClassCastException | RemoteException e) {
            // Replaces the caught exception with a new RemoteException that carries only a fixed
            // message, not the original as its cause.
            throw new RemoteException("error in getString");
        }
        return result;
    }

    /**
     * check the caller getBoolean parameters is valid
     */
    @Override
    public boolean getBoolean(int type, List valueList) throws RemoteException {
        try {
            // Example: getBoolean(TYPE_GET_HELMET_BATTERY) gets an Integer back, the cast throws
            // ClassCastException, and the caller receives RemoteException("error in getBoolean").
            return (Boolean) handleGet(type, valueList);
        } catch (IndexOutOfBoundsException | ClassCastException | RemoteException e) {
            throw new RemoteException("error in getBoolean");
        }
    }

    /**
     * check the caller getString parameters is valid
     */
    @Override
    public String getString(int type, List valueList) throws RemoteException {
        try {
            // Among the helpers defined in this class, only the helmet error-code query returns a
            // String.
            return (String) handleGet(type, valueList);
        } catch (IndexOutOfBoundsException | ClassCastException | RemoteException e) {
            throw new RemoteException("error in getString");
        }
    }

    /**
     * check the caller getInt parameters is valid
     */
    @Override
    public int getInt(int type, List valueList) throws RemoteException {
        try {
            // Matches the codes whose helpers here return int: VR mode, battery, brightness,
            // proximity and static state.
            return (Integer) handleGet(type, valueList);
        } catch (IndexOutOfBoundsException | ClassCastException | RemoteException e) {
            throw new RemoteException("error in getInt");
        }
    }

    /**
     * check the caller set parameters is valid
     */
    @Override
    public void set(int type, List valueList) throws RemoteException {
        try {
            // An empty or null list never produces an exception here, because handleSet returns
            // early for it.
            handleSet(type, valueList);
        } catch (IndexOutOfBoundsException | ClassCastException | RemoteException e) {
            throw new RemoteException("error in set");
        }
    }

    /**
     * check the caller has permission
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // android process is 1000.
        if (Process.SYSTEM_UID == Binder.getCallingUid()) {
            // System-uid callers skip the package lookup entirely.
            return super.onTransact(code, data, reply, flags);
        }
        // Checking here covers every method of the interface at once; getCallingUid identifies the
        // remote caller only while a transaction is being dispatched.
        if (RESULT_ERROR == checkPermission(Binder.getCallingUid())) {
            VRLog.e(TAG, "onTransact check permission fail!");
            // Returning false reports the code as unhandled, so none of the interface methods run
            // for this caller.
            return false;
        }
        return super.onTransact(code, data, reply, flags);
    }

    private static void connectReply() {
        VRLog.d(TAG, "client service to system service connect success.");
    }

    private void helmetPrepare() {
        // Requires setWorkHandler to have been called first. If the weakly held Handler has been
        // collected, nothing is posted.
        Handler handlerHp = connector.mWorkHandlerRef.get();
        if (handlerHp != null) {
            // obtainMessage sets this Handler as the target, so the request is handled on that
            // Handler's looper thread.
            Message msgHp = handlerHp.obtainMessage();
            msgHp.what = VRConstant.MSG_HELMET_PREPARE;
            handlerHp.sendMessage(msgHp);
        }
    }

    private static boolean copyHelmetLkmsgToPhoneNative() {
        return VRHelmetUtils.getInstance().copyHelmetLkmsgToPhoneNativeJNI();
    }

    private static boolean copyHelmetDumpToPhoneNative() {
        return VRHelmetUtils.getInstance().copyHelmetDumpToPhoneNativeJNI();
    }

    private static boolean clearHelmetErrorLog() {
        return VRHelmetUtils.getInstance().clearHelmetErrorLogJNI();
    }

    private static int getVRModeState() {
        return VRModeManager.getInstance().getVRModeState();
    }

    private static int getHelmetBattery() {
        int helmetBattery = VRHelmetUtils.getInstance().getBatteryNativeJNI();
        VRLog.d(TAG, "get helmet battery " + helmetBattery);
        return helmetBattery;
    }

    /**
     * get helmet brightness value
     *
     * @return The value of the brightness
     */
    private static int getHelmetBrightness() {
        int helmetBrightness = VRHelmetUtils.getInstance().getBrightnessNativeJNI();
        VRLog.d(TAG, "get helmet brightness " + helmetBrightness);
        return helmetBrightness;
    }

    private static int getProximityState() {
        return VRHelmetUtils.getInstance().getProximityNativeJNI();
    }

    private static String getHelmetErrorCode() {
        return VRHelmetUtils.getInstance().getErrorCodeByVcomNativeJNI();
    }

    private static int getStaticState() {
        return VRState.getInstance().getStaticState();
    }

    private static boolean getHeartbeatState() {
        // Returns the inverse of the disconnect flag: true unless VRState reports the heartbeat as
        // down.
        boolean isConnect = true;
        if (VRState.getInstance().isHeartbeatDisconnect()) {
            isConnect = false;
        }
        return isConnect;
    }

    /**
     * set low power mode
     *
     * @param mode 0 : close low power mode  1 : open low power mode
     */
    private static void setLowPowerModeNative(int mode) {
        // Only GLASS_WAKE_UP (1) and GLASS_GO_TO_SLEEP (0) reach the native call; for example,
        // mode 2 is logged and ignored.
        if (VRConstant.GLASS_WAKE_UP == mode) {
            VRHelmetUtils.getInstance().setLowPowerModeNativeJNI(VRConstant.GLASS_WAKE_UP);
        } else if (mode == VRConstant.GLASS_GO_TO_SLEEP) {
            VRHelmetUtils.getInstance().setLowPowerModeNativeJNI(VRConstant.GLASS_GO_TO_SLEEP);
        } else {
            VRLog.w(TAG, "error mode " + mode);
        }
    }

    private void setHelmetBrightness(int value) {
        Handler handlerBs = connector.mWorkHandlerRef.get();
        if (handlerBs != null) {
            Message msgBs = handlerBs.obtainMessage();
            msgBs.what = VRConstant.MSG_SET_BRIGHTNESS;
            // The level is autoboxed to Integer, so the receiving Handler must unbox msg.obj to
            // read it.
            msgBs.obj = value;
            handlerBs.sendMessage(msgBs);
        }
    }
}
