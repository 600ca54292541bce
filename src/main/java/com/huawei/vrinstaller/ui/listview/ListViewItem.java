package com.huawei.vrinstaller.ui.listview;

/*
* list item
*/
public class ListViewItem {

    //component name
    private String mComponentName;

    /**
     * These hold View visibility constants such as View.VISIBLE or View.GONE. They are applied to
     * the status icons each time a row view is drawn, and follow the task's status.
     */
    private int mProgressVisibility;
    private int mTaskSuccessVisibility;
    private int mTaskFailVisibility;

    public ListViewItem(String componentName,
                        int progressVisibility,
                        int taskSuccessVisibility,
                        int taskFailVisibility){
        mComponentName = componentName;

        mProgressVisibility = progressVisibility;
        mTaskSuccessVisibility = taskSuccessVisibility;
        mTaskFailVisibility = taskFailVisibility;
    }

    public String getComponentName() {
        return mComponentName;
    }

    public int getProgressVisibility() {
        return mProgressVisibility;
    }
    public int getTaskFailVisibility() {
        return mTaskFailVisibility;
    }
    public int getTaskSuccessVisibility() {
        return mTaskSuccessVisibility;
    }

    final void setVisibility(int progressVisibility, int taskSuccessVisibility, int taskFailVisibility) {
        mProgressVisibility = progressVisibility;
        mTaskSuccessVisibility = taskSuccessVisibility;
        mTaskFailVisibility = taskFailVisibility;
    }

}
