/*
 * Shows permission items as rows in a list: each row is inflated fresh from the given layout and
 * filled with the item's title and description. Rows are display only and cannot be selected.
 */
package com.huawei.vrinstaller.ui.serviceterm;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.huawei.vrinstaller.R;

import java.util.List;

/**
 * Description: this class is list adapter for the permission item layout.
 */
public class PermissionAdapter extends ArrayAdapter<PermissionItem> {
    /**
     * Layout resource inflated for every row, taken from the constructor argument.
     */
    private int mResourceId;

    /**
     * init list adapter
     *
     * @param context context
     * @param textViewResourceId permission item layout
     * @param objects permission item list
     */
    public PermissionAdapter(Context context, int textViewResourceId, List<PermissionItem> objects) {
        super(context, textViewResourceId, objects);
        mResourceId = textViewResourceId;
    }

    /**
     * Returning false for every position makes each row non-clickable and non-focusable, so the
     * list stays a plain read-only display.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        PermissionItem item = getItem(position);
        // A null item yields an empty placeholder view rather than a crash on the title lookup.
        if (item == null) {
            return new View(getContext());
        }

        // convertView is never reused, so each call inflates a new row; this also means a divider
        // hidden on row 0 cannot leak into a recycled row at another position.
        View view = LayoutInflater.from(getContext()).inflate(mResourceId, parent, false);
        View dividerLeft = view.findViewById(R.id.v_divider_left);
        // The first row hides its left divider, so a divider appears only between rows, never
        // before the first one.
        if (0 == position) {
            dividerLeft.setVisibility(View.INVISIBLE);
        }
        TextView title = view.findViewById(R.id.tv_title);
        title.setText(item.getTitle());

        TextView content = view.findViewById(R.id.tv_content);
        content.setText(item.getDescription());

        return view;
    }
}
