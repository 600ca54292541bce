package com.huawei.vrinstaller.ui.serviceterm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Description: when in dialog, listView can scroll automatic.
 * so need to override the onMeasure function, to make listView can show all permissions info
 */

public class PermissionListView extends ListView {
    /**
     * right shift applied to Integer.MAX_VALUE so the size fits into a measure spec
     */
    private static final int MEASURE_FACTOR = 1 << 1;

    public PermissionListView(Context context) {
        super(context);
    }

    public PermissionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PermissionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PermissionListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * measure the height with a very large AT_MOST limit,
     * so listView(in scrollView) can show all items contents.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Integer.MAX_VALUE >> 2 is 536870911, the largest size that fits the 30 size bits of a
        // MeasureSpec. AT_MOST with this bound lets the list measure every row, so it takes its
        // full content height.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> MEASURE_FACTOR, MeasureSpec.AT_MOST));
    }
}
