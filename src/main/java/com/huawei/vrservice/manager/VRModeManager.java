/*
 * Tracks whether VR mode and virtual mode are active, guarding both flags with one lock so reads
 * and writes see a consistent pair. The setters never leave both flags true: setVRMode always
 * clears virtual mode, and setVirtualMode swaps one flag for the other.
 */
package com.huawei.vrservice.manager;

import com.huawei.vrservice.VRLog;

public class VRModeManager {

	private static final String TAG = "VRService_System_VRModeManager";

	private boolean mVirtualMode;
	private boolean mVRMode;

	private static final int STATE_VR_MODE = 1;
	private static final int STATE_VR_VIRTUAL_MODE = 2;

	private final Object mLock = new Object();

	private VRModeManager() {
		synchronized (mLock) {
			mVRMode = false;
			mVirtualMode = false;
		}
	}

	public static VRModeManager getInstance() {
		return Instance.instance;
	}

	/**
	 * Bit mask with 1 for VR mode and 2 for virtual mode; with both flags false it returns 0.
	 */
	public int getVRModeState() {
		synchronized (mLock) {
			int vrModeState = 0;
			if (mVRMode) {
				vrModeState |= STATE_VR_MODE;
			}
			if (mVirtualMode) {
				vrModeState |= STATE_VR_VIRTUAL_MODE;
			}
			return vrModeState;
		}
	}

	public boolean isVREnvironment() {
		synchronized (mLock) {
			return mVRMode || mVirtualMode;
		}
	}

	public boolean isVRMode() {
		synchronized (mLock) {
			return mVRMode;
		}
	}

	public boolean isVirtualMode() {
		synchronized (mLock) {
			return mVirtualMode;
		}
	}

	public void setVRMode(boolean vrMode) {
		synchronized (mLock) {
			if (mVirtualMode) {
				if (vrMode) {
					VRLog.e(TAG, "error situation, enter vr mode but virtual mode already true.");
				}
				mVirtualMode = false;
			}
			mVRMode = vrMode;
		}
	}

	/**
	 * Only two calls take effect. Entering virtual mode while VR mode is on sets virtual true and
	 * VR false; leaving it while VR mode is off sets VR back to true. Other calls only log.
	 */
	public void setVirtualMode(boolean virtualMode) {
		synchronized (mLock) {
			if (virtualMode && !mVRMode) {
				VRLog.e(TAG, "error situation, vr mode is false but enter virtual mode");
			} else if (!virtualMode && mVRMode) {
				VRLog.e(TAG, "error situation, vr mode is true and virtual mode is also true");
			} else {
				mVirtualMode = virtualMode;
				mVRMode = !mVirtualMode;
			}
		}
	}

	/**
	 * Holder class: the JVM creates the instance when getInstance first touches it, and class
	 * initialization makes that thread-safe.
	 */
	private static class Instance {
		private static VRModeManager instance = new VRModeManager();

		private Instance() {

		}
	}

}
