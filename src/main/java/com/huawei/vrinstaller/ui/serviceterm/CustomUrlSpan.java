package com.huawei.vrinstaller.ui.serviceterm;

import android.annotation.SuppressLint;
import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * Description: set Span attribute, to set url color.
 */

@SuppressLint("ParcelCreator")
public class CustomUrlSpan extends URLSpan {
    private int mUrlColor;

    /**
     * set color to text url.
     *
     * @param urlColor urlSpan color
     */
    public CustomUrlSpan(int urlColor) {
        // The URL is empty; the span is used for its styling and click hook.
        super("");
        mUrlColor = urlColor;
    }

    /**
     * The parent call applies the default link styling first. The lines after it then override the
     * underline and color, so this order must stay.
     */
    @Override
    public void updateDrawState(TextPaint textPaint) {
        if (null != textPaint) {
            super.updateDrawState(textPaint);
            textPaint.setUnderlineText(false);
            textPaint.setColor(mUrlColor);
            textPaint.setFakeBoldText(true);
        }
    }
}
