/*
 * Resolves a two-letter country code and a label for where it came from, all during construction.
 * It tries three sources in turn: a vendor system property, then the telephony network or SIM ISO
 * code, then the locale region property, stopping at the first that yields a code. Each obtain
 * step overwrites both fields and resets them to UNKNOWN when its value is rejected, and init
 * treats anything other than UNKNOWN as success. The code is upper-cased once and afterwards only
 * read through the getters.
 */
package com.huawei.vrinstaller.grs;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.huawei.android.os.SystemPropertiesEx;

import java.util.Locale;

/**
 * This class is used for determining the country code.
 */
public class GrsCountryCodeBuilder {
    private static final String VENDORCOUNTRY_SYSTEMPROP = "ro.hw.country";

    private static final String LOCALE_COUNTRYSYSTEMPROP = "ro.product.locale.region";

    private static final String TAG = "VRInstaller_GrsCountryCodeBuilder";

    private static final String SPECIAL_COUNTRYCODE_EU = "eu";

    private static final String SPECIAL_COUNTRYCODE_LA = "la";

    private static final String SPECIAL_COUNTRYCODE_CN = "cn";

    /**
     * Accepted codes must have exactly this length; checkCodeLength resets a null value or any
     * other length to UNKNOWN for both fields.
     */
    private static final int COUNTRYCODE_SIZE = 2;

    private String mCountrySource;

    private String mCountryCode;

    /**
     * GrsCountryCodeBuilder construction method.
     *
     * @param context       Context.
     * @param useNetworkIso True: get the country code from the registered network.
     *      False:get the country from sim card.
     */
    public GrsCountryCodeBuilder(Context context, boolean useNetworkIso) {
        mCountrySource = "UNKNOWN";
        mCountryCode = "UNKNOWN";
        init(context, useNetworkIso);
        // Upper-casing with Locale.ENGLISH keeps the result independent of the device locale. The
        // code cannot be null here because every rejection path writes UNKNOWN, which stays
        // unchanged. A null context leaves both values UNKNOWN.
        mCountryCode = mCountryCode.toUpperCase(Locale.ENGLISH);
    }

    private void checkCodeLength() {
        if ((mCountryCode == null) || (mCountryCode.length() != COUNTRYCODE_SIZE)) {
            mCountryCode = "UNKNOWN";
            mCountrySource = "UNKNOWN";
        }
    }

    private void init(Context context, boolean useNetworkIso) {
        if (context == null) {
            return;
        }

        // Example: a vendor value of eu is rejected as a region, then the SIM reports de. The code
        // becomes de with source SIM_COUNTRY, and finally DE after the constructor upper-cases it.
        obtainVendorCountryCode();
        if (isCodeValidatePass()) {
            Log.v(TAG, "VENDOR_COUNTRY");
            return;
        }
        obtainSimCountryCode(context, useNetworkIso);
        if (isCodeValidatePass()) {
            Log.v(TAG, "SIM_COUNTRY");
            return;
        }
        obtainLocaleCountryCode();
        if (isCodeValidatePass()) {
            Log.v(TAG, "LOCALE_INFO");
        }
    }

    private boolean isCodeValidatePass() {
        return !"UNKNOWN".equals(mCountryCode);
    }

    private void obtainLocaleCountryCode() {
        mCountryCode = SystemPropertiesEx.get(LOCALE_COUNTRYSYSTEMPROP);
        mCountrySource = "LOCALE_INFO";
        // The locale region is trusted only when it equals cn in any case; every other value,
        // including null, falls back to UNKNOWN.
        if (!SPECIAL_COUNTRYCODE_CN.equalsIgnoreCase(mCountryCode)) {
            Log.w(TAG, "countryCode from system language is not reliable.");
            mCountryCode = "UNKNOWN";
            mCountrySource = "UNKNOWN";
        }
    }

    private void obtainSimCountryCode(Context context, boolean useNetworkIso) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service, the fields keep the UNKNOWN values left by the vendor step,
        // and checkCodeLength keeps them UNKNOWN.
        if (null != manager) {
            // CDMA phones use the SIM ISO code even when the network code was requested.
            if (useNetworkIso && (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)) {
                Log.v(TAG, "NETWORK_COUNTRY");
                mCountryCode = manager.getNetworkCountryIso();
                mCountrySource = "NETWORK_COUNTRY";
            } else {
                Log.v(TAG, "SIM_COUNTRY");
                mCountryCode = manager.getSimCountryIso();
                mCountrySource = "SIM_COUNTRY";
            }
        }

        checkCodeLength();
    }

    private void obtainVendorCountryCode() {
        mCountrySource = "VENDOR_COUNTRY";
        mCountryCode = SystemPropertiesEx.get(VENDORCOUNTRY_SYSTEMPROP);
        // eu and la are rejected before the length test because they are two letters long and
        // would otherwise pass it.
        if (SPECIAL_COUNTRYCODE_EU.equalsIgnoreCase(mCountryCode) || SPECIAL_COUNTRYCODE_LA
            .equalsIgnoreCase(mCountryCode)) {
            mCountryCode = "UNKNOWN";
            mCountrySource = "UNKNOWN";
            return;
        }
        checkCodeLength();
    }

    /**
     * Invoke this method to get country code.
     *
     * @return country code
     */
    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * Invoke this method to get country source.
     *
     * @return country source
     */
    public String getCountrySource() {
        return mCountrySource;
    }
}
