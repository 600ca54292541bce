/*
 * Static entry points for showing a task's status in the list. Each checks that the ListView,
 * adapter and TaskTag are non-null, then asks the adapter's updateTaskStatus to switch that task's
 * row to the executing, failed or succeeded icon. The private constructor leaves only these static
 * methods for use.
 */
package com.huawei.vrinstaller.ui.listview;

import android.util.Log;
import android.widget.ListView;

import com.huawei.vrinstaller.task.common.TaskTag;

/*
* a helper class which let UI show task status
*/
public class ListViewHelper {
    private ListViewHelper(){

    }

    private static final String TAG
            = "VRInstaller_ListViewHelper";

    /**
     * True when any argument is null; callers then return without touching the adapter.
     */
    private static boolean checkParamsInvalid(ListView listView,
                                              ListViewAdapter listViewAdapter,
                                              TaskTag taskTag){
        boolean invalid = false;
        if(null == listView
                || null == listViewAdapter || null == taskTag){
            invalid = true;
        }

        return invalid;
    }

    public static void showTaskExecutingIcon(ListView listView,
                                             ListViewAdapter listViewAdapter,
                                             TaskTag taskTag){

        // Invalid arguments return silently here, while the fail and success variants log a
        // warning first.
        if(checkParamsInvalid(listView, listViewAdapter, taskTag)){
            return;
        }

        // A row on screen changes at once; the item keeps the status for when it is drawn.
        listViewAdapter.updateTaskStatus(listView,
                taskTag, UiTaskState.TASK_STATE_EXECUTING);
    }

    public static void showTaskFailIcon(ListView listView,
                                        ListViewAdapter listViewAdapter,
                                        TaskTag taskTag){

        if(checkParamsInvalid(listView, listViewAdapter, taskTag)){
            Log.w(ListViewHelper.TAG,
                    "params invalid");
            return;
        }

        // Same path with TASK_STATE_FAIL, so a visible row switches to the fail icon at once.
        listViewAdapter.updateTaskStatus(listView,
                taskTag, UiTaskState.TASK_STATE_FAIL);
    }

    public static void showTaskSuccessIcon(ListView listView,
                                           ListViewAdapter listViewAdapter,
                                           TaskTag taskTag){

        if(checkParamsInvalid(listView, listViewAdapter, taskTag)){
            Log.w(ListViewHelper.TAG,
                    "params invalid");
            return;
        }

        listViewAdapter.updateTaskStatus(listView,
                taskTag, UiTaskState.TASK_STATE_SUCCESS);
    }
}
