/*
 * Fetches the configured apps' package infos on a worker thread and reports them to the handler as
 * messages. An empty list yields only MSG_NOT_OBTAIN_ANY_PKGINFO. Otherwise one
 * MSG_PKGINFO_AVAILABLE per entry, carrying the DownloadPkgInfo as obj, is followed by one
 * MSG_POSTPROCESS_AFTER_OBTAIN_PKGINFOS, which the receiver can treat as the end marker.
 */
package com.huawei.vrinstaller.task.pkginforequest;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.huawei.vrinstaller.common.constants.MsgConstants;
import com.huawei.vrinstaller.task.configrequest.ConfigHelper;
import com.huawei.vrinstaller.task.download.DownloadPkgInfo;

import java.util.List;

public class PkgInfoRequestTask extends Thread {
    private Context mContext;

    private Handler mHandler;

    private static final String TAG = "VRInstaller_PkgInfoRequestTask";

    /**
     * Constructor method
     *
     * @param context context
     * @param handler handler
     */
    public PkgInfoRequestTask(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * get all available pkgInfos from server,
     * then send messages of pkgInfos to mainService
     */
    @Override public void run() {
        Log.i(TAG, "start to get pkgInfos from server");
        // Without a handler no result can be delivered, so the lookup itself is skipped.
        if (mHandler == null) {
            Log.w(TAG, "mHandler is null");
            return;
        }

        List<DownloadPkgInfo> availablePkgInfos = ConfigHelper.getPkgInfoOfAppsInConfig(mContext);
        int numAvailable = availablePkgInfos.size();
        if (numAvailable == 0) {
            // no pkgInfo available
            mHandler.sendMessage(mHandler.obtainMessage(MsgConstants.MSG_NOT_OBTAIN_ANY_PKGINFO));
            return;
        }

        // Messages are queued in list order and the handler processes them first-in first-out, so
        // every available message is handled before the final post-process message.
        for (int i = 0; i < numAvailable; ++i) {
            DownloadPkgInfo pkgInfo = availablePkgInfos.get(i);
            Log.i(TAG, pkgInfo.getPackageName() + " is available from server");
            // one available pkgInfo
            mHandler.sendMessage(mHandler.obtainMessage(MsgConstants.MSG_PKGINFO_AVAILABLE, pkgInfo));
        }

        // all available pkgInfos sent
        mHandler.sendMessage(mHandler.obtainMessage(MsgConstants.MSG_POSTPROCESS_AFTER_OBTAIN_PKGINFOS));
    }
}
