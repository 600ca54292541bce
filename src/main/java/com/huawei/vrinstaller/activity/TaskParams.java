package com.huawei.vrinstaller.activity;

import android.util.Log;

import com.huawei.vrinstaller.task.common.TaskTag;

import java.util.HashMap;

/**
 * task params
 */
class TaskParams
{
    private static final String TAG = "VRInstaller_InstallActivity";

    /**
     * task key list
     */
    HashMap<TaskTag, String> taskKeyList = new HashMap<TaskTag, String>(20);

    /**
     * total task number
     */
    int taskNum = 0;

    /**
     * finish task number
     */
    int finishNum = 0;

    /**
     * download task fail number
     */
    int downloadFailNum = 0;

    /**
     * install task fail number
     */
    int installFailNum = 0;

    /**
     * uncompress task fail number
     */
    int uncompressFailNum = 0;

    /**
     * total planed file size
     */
    float totalFileSize = 0;

    /**
     * judge if all task done
     *
     * @return true if every task has finished or failed
     */
    final boolean isAllTaskDone()
    {
        return finishNum + downloadFailNum + installFailNum + uncompressFailNum == taskNum;
    }

    /**
     * judge if all task success, if true, start welcome activity
     *
     * @return boolean
     */
    final boolean isAllTaskSuccess()
    {
        // Fail counters are reset on retry but finishNum is not, so earlier successes still count
        // here.
        return finishNum == taskNum;
    }

    final void printCurrentTasksStatus()
    {
        Log.i(TAG,
            "All " + taskNum + " tasks status, success: " + finishNum + ", download fail: " + downloadFailNum
                + ", install fail: " + installFailNum + ", uncompress fail: " + uncompressFailNum);
    }
}
