package com.huawei.vrinstaller.ui.serviceterm;

import android.content.Context;

import com.huawei.vrinstaller.common.util.SharedPrefUtil;

/**
 * Description: provide to check and use service agreement
 */
public class AgreementHelper {
    private AgreementHelper() {
        // Unused Constructor
    }

    /**
     * read the agreement information from the shared preference.
     *
     * @param context context
     * @param sharedFile sharedPrefFileName
     * @param key agreement key
     * @return the accept agreement state
     */
    public static boolean isAgreementAccepted(Context context, String sharedFile, String key) {
        // Returns whatever SharedPrefUtil.getBoolean yields for this file and key, so it must use
        // the same names as setAgreementAccepted.
        return SharedPrefUtil.getBoolean(context, sharedFile, key);
    }

    /**
     * set agreement information to the shared preference when user agree the agreement.
     *
     * @param context context
     * @param sharedFile sharedPrefFileName
     * @param key agreement key
     * @param isAgreementAccepted agreement accept state
     */
    public static void setAgreementAccepted(Context context, String sharedFile,
        String key, boolean isAgreementAccepted) {
        // Stores the state under the same file and key that isAgreementAccepted reads.
        SharedPrefUtil.writeBoolean(context, sharedFile, key, isAgreementAccepted);
    }
}
