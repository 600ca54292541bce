/*
 * Polls the heartbeat time that VRDeviceNodeMonitor records in VRState and reports lost contact
 * with the helmet through the given Handler. start submits one polling loop to
 * VRThreadPoolManager, whose pool must already be initialized or the task is dropped. stop sets a
 * volatile flag that the loop checks every half second.
 */
package com.huawei.vrservice.monitor;

import android.os.Handler;
import android.os.SystemClock;

import com.huawei.vrservice.VRConstant;
import com.huawei.vrservice.VRLog;
import com.huawei.vrservice.VRState;
import com.huawei.vrservice.manager.GlassUpgradeManager;
import com.huawei.vrservice.manager.VRThreadPoolManager;

public class VRHeartBeatMonitor implements VRMonitor {
    private static final String TAG = "VRService_System_HeartBeatMonitor";

    private static final int MAX_INTERVAL_HEARTBEAT = 2000;

    private static final int CHECK_INTERVAL = 500;

    private static final int EXIT_VR_INTERVAL = 10000;

    private boolean mMonitorStarted;

    /**
     * volatile because start, stop and the loop itself write it while the pool thread reads it.
     */
    private volatile boolean mNeedStopMonitor;

    private Handler mHandler;

    public VRHeartBeatMonitor(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void start() {
        if (mMonitorStarted) {
            VRLog.w(TAG, "heartbeatmonitor has started, no need to start again");
            return;
        }
        VRLog.i(TAG, "start heartbeatmonitor");
        mNeedStopMonitor = false;

        Runnable heartBeatTask = () -> {
            VRLog.i(TAG, "VRHeartBeatMonitor buffer thread in");

            VRState vrState = VRState.getInstance();
            while (!mNeedStopMonitor) {
                // No timing runs until the first heartbeat, so a helmet that never sends one never
                // triggers disconnect or exit.
                if (!vrState.isHeartbeatInit()){
                    // wait for heart beat after open device node
                    VRLog.i(TAG, "heartbeat not init, wait.");
                    try {
                        Thread.sleep(CHECK_INTERVAL);
                    } catch (InterruptedException e) {
                        VRLog.e(TAG, "InterruptedException when sleep");
                    }
                    continue;
                }
                long intervalHeartBeat = SystemClock.uptimeMillis() - vrState.getHeartbeatTime();
                // Example: with the last heartbeat at 1000 ms uptime, a check at 3500 gives a gap
                // of 2500, over 2000, so MSG_HEARTBEAT_DISCONNECT is sent once. The disconnect
                // flag blocks repeats until a heartbeat clears it. While GlassUpgradeManager
                // reports an upgrade, both checks are skipped.
                if (intervalHeartBeat > MAX_INTERVAL_HEARTBEAT && !vrState.isHeartbeatDisconnect() &&
                    !GlassUpgradeManager.getInstance().isUpgradeState()) {
                    VRLog.w(TAG, "Heartbeat Disconnect");
                    vrState.setHeartbeatDisconnect(true);
                    mHandler.sendMessage(mHandler.obtainMessage(VRConstant.MSG_HEARTBEAT_DISCONNECT));
                }

                // Past ten seconds without a heartbeat, and unless the static state is
                // STATIC_STATE_IN, the service is told to stop and this loop ends itself. At 11500
                // in the example above, the gap is 10500.
                if ((intervalHeartBeat > EXIT_VR_INTERVAL) && (vrState.getStaticState() != VRConstant.STATIC_STATE_IN)
                    && !GlassUpgradeManager.getInstance().isUpgradeState()) {
                    VRLog.w(TAG, "Heartbeat Disconnect for over " + EXIT_VR_INTERVAL +
                            " milliseconds, now notify exit vr!");
                    mHandler.sendMessage(mHandler.obtainMessage(VRConstant.MSG_STOP_SERVICE));
                    mNeedStopMonitor = true;
                }
                try {
                    Thread.sleep(CHECK_INTERVAL);
                } catch (InterruptedException e) {
                    VRLog.e(TAG, "InterruptedException when sleep");
                }
            }

            VRLog.i(TAG, "VRHeartbeatMonitor buffer thread out");
        };

        VRThreadPoolManager.getInstance().addNewThread(heartBeatTask);
        mMonitorStarted = true;
    }

    @Override
    public void stop() {
        if (!mMonitorStarted) {
            VRLog.w(TAG, "heartbeatmonitor hasn't started, no need to stop");
            return;
        }
        VRLog.i(TAG, "stop heartbeatmonitor");
        mMonitorStarted = false;
        // The loop ends; a later start clears the flag and submits a new one.
        mNeedStopMonitor = true;
    }
}
