/*
 * A link span that owns a permission notice panel. The constructor builds the panel once: it
 * inflates the layout, writes the permission count into the heading and fills a list with four
 * title and description pairs from string resources. Each click shows that same panel in a dialog
 * that can only be closed with its button. Closing it detaches the panel from the dialog's view
 * tree, so the panel can be attached again on the next click.
 */
package com.huawei.vrinstaller.ui.serviceterm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.huawei.vrinstaller.R;
import com.huawei.vrinstaller.common.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Description: help to deal with permission properties.
 */

public class PermissionNoticeUrlSpan extends CustomUrlSpan {
    private static final String TAG = "VRInstaller_PermissionNoticeUrlSpan";

    /**
     * Each row pairs a title resource with a description resource; the row order is the order
     * shown in the list, and the row count is the number put into the heading.
     */
    private static final int[][] PERMISSIONS = {
            {R.string.permission_network_title, R.string.permission_network_desc},
            {R.string.permission_storage_title, R.string.permission_storage_desc},
            {R.string.permission_phone_status_title, R.string.permission_phone_status_desc},
            {R.string.permission_gps_title, R.string.permission_gps_desc}
    };

    /**
     * Stays null if setup stopped early; onClick checks this before showing anything.
     */
    View mPermissionView;

    /**
     * Capacity matches the number of rows, since exactly one item is added per row.
     */
    private List<PermissionItem> mPermissionList = new ArrayList<>(PERMISSIONS.length);

    private Context mContext;

    public PermissionNoticeUrlSpan(Context context, int urlColor) {
        super(urlColor);
        mContext = context;
        // Setup runs once per instance, so each span owns its own inflated panel and list.
        initPermissionView();
    }

    private void initPermissionView() {
        // Each early return leaves mPermissionView null, and onClick then only logs a warning.
        if (null == mContext) {
            LogUtil.w(TAG, () -> "initPermissionView, mContext is null");
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (null == inflater) {
            LogUtil.w(TAG, () -> "initPermissionView, inflater is null");
            return;
        }

        // the permission view is shown in a plain AlertDialog
        mPermissionView = inflater.inflate(R.layout.permission_view, null, false);
        if (null == mPermissionView) {
            LogUtil.w(TAG, () -> "initPermissionView, mPermissionView is null");
            return;
        }
        TextView permissionTitle = mPermissionView.findViewById(R.id.tv_permission_title);
        // The heading format gets the row count; with the current table that is 4. A fixed locale
        // keeps the number formatting independent of the device language.
        permissionTitle.setText(String.format(Locale.ENGLISH,
                mContext.getResources().getString(R.string.permission_title), PERMISSIONS.length));

        PermissionListView listView = mPermissionView.findViewById(R.id.lv_permission);
        // Index 0 of each row is the title and index 1 is the description.
        for (int index = 0; index < PERMISSIONS.length; index++) {
            PermissionItem item = new PermissionItem(
                    mContext.getResources().getString(PERMISSIONS[index][0]),
                    mContext.getResources().getString(PERMISSIONS[index][1]));
            mPermissionList.add(item);
        }
        PermissionAdapter adapter =
                new PermissionAdapter(mContext, R.layout.permission_item_view, mPermissionList);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        // Both values come from setup; a missing one means there is nothing to show.
        if (null == mContext || null == mPermissionView) {
            LogUtil.w(TAG, () -> "onClick, param invalid");
            return;
        }

        // setCancelable(false) blocks back press and outside taps, so the dialog closes through
        // the button, where the panel is detached.
        new AlertDialog.Builder(mContext).setView(mPermissionView)
                .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != dialog) {
                            LogUtil.i(TAG, () -> "user click to know");
                            dialog.dismiss();
                        }
                        // remove mPermissionView from layout
                        ViewParent parent = mPermissionView.getParent();
                        // A view can have only one parent, and adding it to a new dialog while it
                        // still has one throws, so without this step a second click would fail.
                        if (parent instanceof ViewGroup) {
                            ((ViewGroup) parent).removeView(mPermissionView);
                        }
                    }
                }).setCancelable(false).create().show();
    }
}
