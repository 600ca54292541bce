/*
 * Keeps one process-wide record of a static-state code and heartbeat bookkeeping: whether the
 * heartbeat has started, its last time and whether it has disconnected. The accessors read and
 * write plain fields without locking, and resetAllState puts every field back to its starting
 * value.
 */
package com.huawei.vrservice;

public class VRState {
    /**
     * Volatile so that a thread sees the fully built instance once the reference is set.
     */
    private static volatile VRState sVRState;
    private long mHeartbeatTime;
    private boolean mIsHeartbeatDisconnect;
    private boolean mIsHeartbeatInit;
    private int mStaticState;

    /**
     * The method is synchronized on VRState.class, so the inner synchronized blocks re-enter a
     * lock the thread already holds. The first caller creates the instance, and later callers get
     * that same object.
     */
    public static synchronized VRState getInstance() {
        synchronized (VRState.class) {
            if (sVRState == null) {
                synchronized (VRState.class) {
                    if (sVRState == null) {
                        sVRState = new VRState();
                    }
                }
            }
            return sVRState;
        }
    }

    private VRState() {
        // A new instance starts in STATIC_STATE_INIT, with the heartbeat fields at their Java
        // defaults (false, 0, false).
        this.mStaticState = VRConstant.STATIC_STATE_INIT;
    }

    public int getStaticState() {
        return this.mStaticState;
    }

    public void setStaticState(int staticState) {
        this.mStaticState = staticState;
    }

    public boolean isHeartbeatInit() {
        return this.mIsHeartbeatInit;
    }

    public void setHeartbeatInit(boolean isHeartbeatInit) {
        this.mIsHeartbeatInit = isHeartbeatInit;
    }

    public long getHeartbeatTime() {
        return this.mHeartbeatTime;
    }

    public void setHeartbeatTime(long heartbeatTime) {
        this.mHeartbeatTime = heartbeatTime;
    }

    public boolean isHeartbeatDisconnect() {
        return this.mIsHeartbeatDisconnect;
    }

    public void setHeartbeatDisconnect(boolean isHeartbeatDisconnect) {
        this.mIsHeartbeatDisconnect = isHeartbeatDisconnect;
    }

    /**
     * Sets the same values a freshly built instance has, so after a reset nothing is left from
     * earlier heartbeats.
     */
    public void resetAllState() {
        this.mStaticState = VRConstant.STATIC_STATE_INIT;
        this.mIsHeartbeatInit = false;
        this.mHeartbeatTime = 0;
        this.mIsHeartbeatDisconnect = false;
    }
}
