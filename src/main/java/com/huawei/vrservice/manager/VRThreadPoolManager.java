/*
 * Holds one process-wide fixed pool of ten worker threads that other components submit background
 * tasks to. initExecutorService must run before addNewThread, which otherwise logs and drops the
 * task; stopThreadPool shuts the pool down.
 */
package com.huawei.vrservice.manager;

import com.huawei.vrservice.VRLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VRThreadPoolManager {
    private static final String TAG = "VRService_System_VRThreadPoolManager";

    private static final int VR_THREAD_NUMBER = 10;

    private static VRThreadPoolManager sInstance;

    private ExecutorService mExecutorService;

    private VRThreadPoolManager() {
    }

    public static VRThreadPoolManager getInstance() {
        synchronized (VRThreadPoolManager.class) {
            if (sInstance == null) {
                sInstance = new VRThreadPoolManager();
            }
        }
        return sInstance;
    }

    public void initExecutorService() {
        mExecutorService = Executors.newFixedThreadPool(VR_THREAD_NUMBER);
    }

    public void stopThreadPool() {
        if (mExecutorService != null) {
            // shutdown lets queued and running tasks finish but refuses new ones, so a later
            // addNewThread throws RejectedExecutionException unless the pool is created again.
            mExecutorService.shutdown();
        }
    }

    public void addNewThread(Runnable runnable) {
        VRLog.i(TAG, "add new thread task.");
        if (mExecutorService == null || runnable == null) {
            VRLog.w(TAG, "executorService or runnable is null.");
            return;
        }
        mExecutorService.execute(runnable);
    }
}
