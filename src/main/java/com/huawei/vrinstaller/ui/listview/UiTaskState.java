/*
 * Status codes that ListViewAdapter.updateTaskStatus maps to one visible status icon.
 */
package com.huawei.vrinstaller.ui.listview;

public class UiTaskState {

    private UiTaskState(){

    }

    public static final int TASK_STATE_EXECUTING = 0;
    public static final int TASK_STATE_SUCCESS = 1;
    public static final int TASK_STATE_FAIL = 2;

}
