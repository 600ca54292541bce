/*
 * Serves the IVRSystemService binder interface but answers only one question, whether VR mode is
 * on, by passing it to VRModeManager. Every other call writes a warning and returns 0, null or
 * nothing. One instance is kept in a holder class, which the JVM initialises once, on the first
 * getInstance call.
 */
package com.huawei.vrservice;

import android.vrsystem.IVRListener;
import android.vrsystem.IVRSystemService;

import com.huawei.vrservice.manager.VRModeManager;

class VRInterfaceService extends IVRSystemService.Stub {
    private static final String TAG = "VRService_System_ClientService";

    /**
     * Holder idiom: the instance is built when this class is first loaded, and getInstance
     * triggers that load.
     */
    private static class ClientServiceInstance {
        static VRInterfaceService instance = new VRInterfaceService();

        private ClientServiceInstance() {
        }
    }

    public static VRInterfaceService getInstance() {
        return ClientServiceInstance.instance;
    }

    private VRInterfaceService() {
    }

    /**
     * Reads the current flag from VRModeManager on each call; nothing is cached here.
     */
    public boolean isVRmode() {
        return VRModeManager.getInstance().isVRMode();
    }

    public void registerExpandListener(IVRListener callback) {
        VRLog.w(TAG, "system service does not handle this request.");
    }

    public void addVRListener(IVRListener callback) {
        VRLog.w(TAG, "system service does not handle this request.");
    }

    public void deleteVRListener(IVRListener callback) {
        VRLog.w(TAG, "system service does not handle this request.");
    }

    /**
     * Returns 0 after the warning, both here and in getHelmetBrightness.
     */
    public int getHelmetBattery() {
        VRLog.w(TAG, "system service does not handle this request.");
        return 0;
    }

    public int getHelmetBrightness() {
        VRLog.w(TAG, "system service does not handle this request.");
        return 0;
    }

    public void setHelmetBrightness(int brightness) {
        VRLog.w(TAG, "system service does not handle this request.");
    }

    /**
     * Returns null after the warning, whatever number is passed.
     */
    public String getContactName(String phoneNumber) {
        VRLog.w(TAG, "system service does not handle this request.");
        return null;
    }

    /**
     * acceptInCall and endInCall only log that they are deprecated.
     */
    @Deprecated
    public void acceptInCall() {
        VRLog.w(TAG, "acceptInCall(Context context) is deprecated");
    }

    @Deprecated
    public void endInCall() {
        VRLog.w(TAG, "endInCall(Context context) is deprecated");
    }
}
