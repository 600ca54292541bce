package com.huawei.vrservice;

/**
 * Process-wide singleton that holds the static state and the heartbeat flags.
 */
public class VRState {
    private static volatile VRState sVRState;
    private long mHeartbeatTime;
    private boolean mIsHeartbeatDisconnect;
    private boolean mIsHeartbeatInit;
    private int mStaticState;

    static {
        sVRState = null;
    }

    /**
     * Creates the instance on the first call; every access runs under the VRState class lock.
     */
    public static synchronized VRState getInstance() {
        VRState vRState;
        synchronized (VRState.class) {
            if (sVRState == null) {
                synchronized (VRState.class) {
                    if (sVRState == null) {
                        sVRState = new VRState();
                    }
                }
            }
            vRState = sVRState;
        }
        return vRState;
    }

    private VRState() {
        // -1 is both the initial value and the reset value of the static state.
        this.mStaticState = -1;
    }

    public int getStaticState() {
        return this.mStaticState;
    }

    public void setStaticState(int mStaticState) {
        this.mStaticState = mStaticState;
    }

    public boolean isHeartbeatInit() {
        return this.mIsHeartbeatInit;
    }

    public void setHeartbeatInit(boolean mIsHeartbeatInit) {
        this.mIsHeartbeatInit = mIsHeartbeatInit;
    }

    public long getHeartbeatTime() {
        return this.mHeartbeatTime;
    }

    public void setHeartbeatTime(long mHeartbeatTime) {
        this.mHeartbeatTime = mHeartbeatTime;
    }

    public boolean isHeartbeatDisconnect() {
        return this.mIsHeartbeatDisconnect;
    }

    public void setHeartbeatDisconnect(boolean mIsHeartbeatDisconnect) {
        this.mIsHeartbeatDisconnect = mIsHeartbeatDisconnect;
    }

    /**
     * Returns every field to its constructor default: state -1, both flags false, heartbeat time
     * 0.
     */
    public void resetAllState() {
        this.mStaticState = -1;
        this.mIsHeartbeatInit = false;
        this.mHeartbeatTime = 0;
        this.mIsHeartbeatDisconnect = false;
    }
}
