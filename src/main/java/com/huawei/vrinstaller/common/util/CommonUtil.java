package com.huawei.vrinstaller.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;

import java.text.NumberFormat;

/**
 * CommonUtil
 *
 */
public class CommonUtil {
    private static final String TAG = "VRInstaller_CommonUtil";

    private static final int DIGIT_FRACTION_MIN = 0;

    private static final double PERCENTAGE_NORMALIZATION_FACTOR = 100.0;

    private static final String ANDROID_VERSION_Q = "10";

    private static final String ANDROID_VERSION_Q_STRING = "Q";

    private CommonUtil() {
    }

    /**
     * get the specific color of the theme color
     *
     * @param context the context
     * @param colorID the theme color ID
     * @return specific color
     */
    public static int getSpecificColor(Context context, int colorID) {
        // 0 is returned when the context, theme or resources are missing.
        int color = 0;
        if (context == null) {
            Log.w(TAG, "getSpecificColor, context is null");
            return color;
        }

        Resources.Theme theme = context.getTheme();
        Resources resources = context.getResources();
        if (theme == null || resources == null) {
            Log.w(TAG, "getSpecificColor, theme or resources is null");
            return color;
        }

        TypedValue typedValue = new TypedValue();
        // Passing true follows references, so resourceId names the final color resource. A literal
        // color has no resource and is in data, which stays 0 for an attribute the theme lacks.
        theme.resolveAttribute(colorID, typedValue, true);
        color = typedValue.resourceId == 0 ? typedValue.data : resources.getColor(typedValue.resourceId, theme);
        return color;
    }
    /**
     * get whether version is Android Q
     *
     * @return is Android Q
     */
    public static boolean isAndroidQ() {
        // True for release "10" or "Q", or for any SDK level above P, so releases after Q also
        // count.
        boolean isAndroidQStr = ANDROID_VERSION_Q.equals(Build.VERSION.RELEASE) || ANDROID_VERSION_Q_STRING.equals(Build.VERSION.RELEASE);
        boolean isAndroidQInt = Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
        return isAndroidQInt || isAndroidQStr;
    }

    public static void startActivity(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        // NEW_TASK lets this start an activity from a non-activity context such as the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (IllegalArgumentException exception) {
            Log.e(TAG, "startActivity illegal argument exception, msg = " + exception.getMessage());
        }
    }

    /**
     * num to percent
     *
     * @param digit differential progress
     * @return percent string
     */
    public static String transitNumToPercent(int digit) {
        NumberFormat percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMinimumFractionDigits(DIGIT_FRACTION_MIN);
        // digit is already a percentage. For example, 42 becomes 0.42 and formats as "42%" in an
        // English locale.
        return percentFormat.format(digit / PERCENTAGE_NORMALIZATION_FACTOR);
    }
}
