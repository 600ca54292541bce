package com.huawei.vrinstaller.ui.serviceterm;

/**
 * Description: one permission row of the permission notice, a title and its description.
 */
public class PermissionItem {
    private final String mTitle;

    private final String mDescription;

    public PermissionItem(String title, String description) {
        mTitle = title;
        mDescription = description;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
