package com.huawei.vrinstaller.ui.serviceterm;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

import com.huawei.vrinstaller.R;
import com.huawei.vrinstaller.common.util.CommonUtil;
import com.huawei.vrinstaller.common.util.LogUtil;

import java.util.Locale;

/**
 * Description: this class is self-checked client agreement info.
 */

public class ServiceTermUtil {
    private static final String TAG = "VRInstaller_ServiceTerm";

    /**
     * Order must match the argument order of the service_term format string. The last entry must
     * stay last because it becomes the clickable permission notice.
     */
    private static final int[] PLACE_HOLDERS = {
        R.string.service_term_app_name, R.string.permission_network_title,
        R.string.permission_storage,
        R.string.permission_phone_status_title,
        R.string.permission_gps_title,
        R.string.service_term_permission_tip
    };

    /**
     * number of place holders
     */
    private static final int PLACE_HOLDER_NUM = PLACE_HOLDERS.length;

    /**
     * index of the place holder that is searched from the end of the content
     */
    private static final int INDEX_MESSAGE_PERMISSION = PLACE_HOLDER_NUM - 1;

    private ServiceTermUtil() {
        // Unused Constructor
    }

    /**
     * get service_term content .
     *
     * @return service term message
     */
    public static String getContent(Context context) {
        String content;
        if (null == context) {
            LogUtil.w(TAG, () -> "getContent, context is null");
            // A null context yields an empty string, not null.
            content = "";
        } else {
            // get serviceTerm from xml, add strings_content from xml.
            String serviceTerm = context.getResources().getString(R.string.service_term);
            String appName = context.getResources().getString(PLACE_HOLDERS[0]);
            String permissionNetwork = context.getResources().getString(PLACE_HOLDERS[1]);
            String permissionStorage = context.getResources().getString(PLACE_HOLDERS[2]);
            String permissionPhoneStatus = context.getResources().getString(PLACE_HOLDERS[3]);
            String permissionGps = context.getResources().getString(PLACE_HOLDERS[4]);
            String permissionTip = context.getResources().getString(PLACE_HOLDERS[5]);
            content = String.format(Locale.getDefault(), serviceTerm, appName,
                    permissionNetwork, permissionStorage, permissionPhoneStatus, permissionGps, permissionTip);
        }
        return content;
    }

    /**
     * explain spanned text, parse and set listener to spanned text.
     *
     * @param content string need parse and construct span
     * @return SpannableString
     */
    public static SpannableString getServiceTermSpan(Context context, final String content) {
        SpannableString spannableString;
        if (null == context || null == content) {
            LogUtil.w(TAG, () -> "getServiceTermSpan, param invalid");
            // Callers must handle null when either input is null.
            spannableString = null;
        } else {
            spannableString = new SpannableString(content);
            int idx;
            for (int index = 0; index < PLACE_HOLDER_NUM; index++) {
                String key = context.getResources().getString(PLACE_HOLDERS[index]);

                // Only the permission tip (the last key) is matched at its last occurrence. Every
                // other key is matched at its first, so a single span is set per key.
                idx = (index == INDEX_MESSAGE_PERMISSION)
                        ? content.lastIndexOf(key)
                        : content.indexOf(key);
                // A key absent from the text, for instance in a translation, gets no span.
                if (idx < 0) {
                    continue;
                }

                // The end is exclusive. For example, idx 10 with a 5-character key covers 10..15.
                int end = idx + key.length();
                CustomUrlSpan customUrlSpan;
                // The last placeholder gets the permission dialog span in the link color. The
                // others are only restyled in the primary text color.
                if (index == PLACE_HOLDER_NUM - 1) {
                    int urlColor = CommonUtil.getSpecificColor(context, android.R.attr.textColorLink);
                    customUrlSpan = new PermissionNoticeUrlSpan(context, urlColor);
                } else {
                    int textColor = CommonUtil.getSpecificColor(context, android.R.attr.textColorPrimary);
                    customUrlSpan = new CustomUrlSpan(textColor);
                }
                // EXCLUSIVE_EXCLUSIVE keeps text inserted at either boundary outside the span.
                spannableString.setSpan(customUrlSpan, idx, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }
}
