/*
 * Backs a ListView whose rows each pair a TaskTag with a ListViewItem holding a component name and
 * the visibility of three status icons. getView inflates or reuses a row view, keeps its widgets
 * in a ViewHolder stored as the view's tag, binds that holder to the row's TaskTag and copies the
 * item's text and visibilities onto it. updateTaskStatus writes a new status into the matching
 * ListViewItem and, when that row is on screen, finds its holder by tag and changes the icons at
 * once. Rows cannot be clicked or selected.
 */
package com.huawei.vrinstaller.ui.listview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.vrinstaller.R;
import com.huawei.vrinstaller.task.common.TaskTag;

import java.util.List;

public class ListViewAdapter extends ArrayAdapter<Pair<TaskTag,ListViewItem>> {

    private static final String TAG
            = "VRInstaller_ListViewAdapter";
    /**
     * Layout resource inflated for each new row view; getView looks up the text, progress and two
     * icon ids in it.
     */
    private int mResourceId;

    public ListViewAdapter(Context context,
                           int viewResourceId,
                           List<Pair<TaskTag,ListViewItem>> listItem){
        super(context, viewResourceId, listItem);
        mResourceId = viewResourceId;
    }

    @Override
    public boolean isEnabled(int position) {
        // False for every position, so no row reacts to clicks or selection; the list only
        // displays status.
        return false;
    }

    /**
     * Caches a row's widgets so a reused view skips findViewById, and records which TaskTag the
     * row currently shows so getViewHolderByTag can find it. The visibility and text setters
     * ignore a widget that was not found in the layout.
     */
    private static class ViewHolder{
        // task tag
        private TaskTag mTaskTag = null;

        private TextView mTextView = null;
        // progress bar
        private ProgressBar mTaskExecutingView = null;
        // show when task executed sucessfully
        private ImageView mTaskSuccessView = null;
        // show when task executed failed
        private ImageView mTaskFailView = null;

        //get
        final TaskTag getTaskTag(){
            return mTaskTag;
        }

        //set
        final void setComponentName(String componentName){
            if(null != mTextView) {
                mTextView.setText(componentName);
            }
        }

        final void setTaskExecutingView(ProgressBar taskExecutingView){
            mTaskExecutingView = taskExecutingView;
        }

        final void setTaskExecutingViewVisibility(int visibility){
            if(null != mTaskExecutingView) {
                mTaskExecutingView.setVisibility(visibility);
            }
        }

        final void setTaskFailView(ImageView taskFailView){
            mTaskFailView = taskFailView;
        }

        final void setTaskFailViewVisibility(int visibility){
            if(null != mTaskFailView) {
                mTaskFailView.setVisibility(visibility);
            }
        }

        final void setTaskSuccessView(ImageView taskSuccessView){
            mTaskSuccessView = taskSuccessView;
        }

        final void setTaskSuccessViewVisibility(int visibility){
            if(null != mTaskSuccessView) {
                mTaskSuccessView.setVisibility(visibility);
            }
        }

        final void setTaskTag(TaskTag taskTag){
            mTaskTag = taskTag;
        }

        final void setTextView(TextView textView){
            mTextView = textView;
        }
    }

    /**
     * Scans only the child views the ListView currently has, comparing each holder's TaskTag with
     * equals, and returns the first match or null. Because getView rebinds the tag whenever a view
     * is reused, a match is the row now showing that task; a task scrolled out of view gives null.
     */
    private ViewHolder getViewHolderByTag(ListView listView, TaskTag taskTag){
        ViewHolder viewHolder = null;

        if(null == listView || taskTag == null){
            Log.w(ListViewAdapter.TAG,
                    "getViewHolderByTag parameter wrong.");
            return viewHolder;
        }

        int count = listView.getChildCount();

        for(int index = 0; index < count; ++index){

            View view = listView.getChildAt(index);
            if(null == view){
                continue;
            }

            ViewHolder tmpViewHolder = (ViewHolder)view.getTag();
            // Children without a holder, such as the blank view getView returns for a null item,
            // are passed over.
            if(null == tmpViewHolder){
                continue;
            }

            if(taskTag.equals(tmpViewHolder.getTaskTag())){
                viewHolder = tmpViewHolder;
                break;
            }
        }

        return viewHolder;
    }

    private void updateTaskUi(ViewHolder viewHolder,
                              ListViewItem listViewItem,
                              int executingVisibility,
                              int successVisibility,
                              int failVisibility){
        // The item keeps the status, so a row drawn later shows it too.
        if(null != listViewItem){
            listViewItem.setVisibility(executingVisibility, successVisibility, failVisibility);
        }

        if(null == viewHolder){
              Log.w(ListViewAdapter.TAG,
                    "updateTaskUi, holder is null");
              return;
        }

        viewHolder.setTaskExecutingViewVisibility(executingVisibility);
        viewHolder.setTaskSuccessViewVisibility(successVisibility);
        viewHolder.setTaskFailViewVisibility(failVisibility);
    }

    /**
     * Shows exactly one of the three icons. An unknown status changes nothing; a row not currently
     * on screen gets the status in its item only.
     */
    final void updateTaskStatus(ListView listView, TaskTag taskTag, int status){

        // updateTaskUi logs a row that is not on screen.
        ViewHolder viewHolder = getViewHolderByTag(listView, taskTag);

        // Linear scan of the adapter's data for the first pair whose key equals taskTag; no match
        // leaves listViewItem null, and updateTaskUi then changes only the on-screen icons, if
        // any.
        ListViewItem listViewItem = null;
        for(int index = 0; index < getCount(); ++index){
            Pair<TaskTag,ListViewItem> item = getItem(index);
            if(null != item && taskTag != null && taskTag.equals(item.first)){
                listViewItem = item.second;
                break;
            }
        }

        switch (status){
            case UiTaskState.TASK_STATE_EXECUTING:
                updateTaskUi(viewHolder, listViewItem,
                        View.VISIBLE, View.GONE, View.GONE);
                break;
            case UiTaskState.TASK_STATE_SUCCESS:
                updateTaskUi(viewHolder, listViewItem,
                        View.GONE, View.VISIBLE, View.GONE);
                break;
            case UiTaskState.TASK_STATE_FAIL:
                updateTaskUi(viewHolder, listViewItem,
                        View.GONE, View.GONE, View.VISIBLE);
                break;
            default:
                Log.w(ListViewAdapter.TAG,
                        "updateTaskStatus, switch default case");
                break;
        }
    }

    /**
     * Builds a new row view or refills the recycled convertView for position.
     */
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        Pair<TaskTag,ListViewItem> item = getItem(position);
        if(null == item){
            // This blank view carries no ViewHolder tag; if it is ever passed back as convertView,
            // viewHolder below is null and the row is returned without text or icons.
            return new View(this.getContext());
        }

        TaskTag taskTag = item.first;
        ViewHolder viewHolder;
        if(null == convertView){
            convertView = LayoutInflater.from(getContext())
                    .inflate(mResourceId, parent, false);

            // when convertView is null
            viewHolder = new ViewHolder();

            // The casts expect a TextView, a ProgressBar and two ImageViews at these ids; a
            // missing id yields null, which the holder's setters tolerate.
            viewHolder.setTextView((TextView)convertView.findViewById(R.id.task_text_view));
            viewHolder.setTaskExecutingView((ProgressBar)convertView.findViewById(R.id.task_executing));
            viewHolder.setTaskSuccessView((ImageView)convertView.findViewById(R.id.task_success));
            viewHolder.setTaskFailView((ImageView)convertView.findViewById(R.id.task_fail));

            // Storing the holder as the tag lets a recycled view and getViewHolderByTag reach
            // these widgets later.
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A new or a recycled view is bound to this row's task and item.
        if(null != viewHolder){
            viewHolder.setTaskTag(taskTag);
        }

        ListViewItem listViewItem = item.second;

        if(null == viewHolder || null == listViewItem){
            Log.w(ListViewAdapter.TAG,
                    "getView, viewHolder or item is null");
            return convertView;
        }

        // Text and icons are taken from the ListViewItem, which updateTaskStatus keeps current.
        viewHolder.setComponentName(listViewItem.getComponentName());
        viewHolder.setTaskExecutingViewVisibility(listViewItem.getProgressVisibility());
        viewHolder.setTaskSuccessViewVisibility(listViewItem.getTaskSuccessVisibility());
        viewHolder.setTaskFailViewVisibility(listViewItem.getTaskFailVisibility());

        return convertView;
    }
}
