package com.huawei.vrinstaller.grs;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.networkit.grs.GrsApi;
import com.huawei.networkit.grs.GrsBaseInfo;

/**
 * Grs manager. Initializes the GRS SDK and acquires server urls from it.
 */
public class GrsManager {
    private static final String CONFIG_SERVER = "configCommercialServer";

    private static final String APPMARKET_BASE_SERVER = "appmarketBaseServer";

    private static final String EMPTY_STRING = "";

    private static final String APPLICATION_NAME = "VRServiceX";

    private static final String VRSERVICEX_SERVICE_NAME = "com.huawei.cloud.vrservicex";

    private static final String TAG = "VRInstaller_GrsManager";

    /**
     * Created on the first init and reused; each later init overwrites its fields.
     */
    private GrsBaseInfo mGrsBaseInfo;

    private GrsManager() {
    }

    /**
     * get the instance of grs manager.
     *
     * @return object of grs manager class
     */
    public static GrsManager getInstance() {
        // Lazy holder: INSTANCE is built when Instance is first loaded, and JVM class loading
        // makes that happen once across threads.
        return Instance.INSTANCE;
    }

    /**
     * Acquire config server url.
     *
     * @return config server url
     */
    public String acquireConfigServerUrl() {
        // Synchronous lookup; a null or empty result becomes "", so callers never get null.
        String url = GrsApi.synGetGrsUrl(VRSERVICEX_SERVICE_NAME, CONFIG_SERVER);
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "routeUrl is empty in acquireConfigServerUrl");
            return EMPTY_STRING;
        } else {
            return url;
        }
    }

    /**
     * Acquire app store web domain.
     *
     * @return appStore web domain server url
     */
    public String acquireAppMarketBaseUrl() {
        // Same contract as acquireConfigServerUrl: "" when no URL is found.
        String url = GrsApi.synGetGrsUrl(VRSERVICEX_SERVICE_NAME, APPMARKET_BASE_SERVER);
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "routeUrl is empty in acquireAppMarketBaseUrl");
            return EMPTY_STRING;
        } else {
            return url;
        }
    }

    /**
     * Init global request information.
     *
     * @param context the application context，is not null
     */
    public void init(Context context) {
        if (null == context) {
            return;
        }
        // False selects the SIM country over the registered network.
        GrsCountryCodeBuilder builder = new GrsCountryCodeBuilder(context, false);
        String countryCode = builder.getCountryCode();
        String countrySource = builder.getCountrySource();
        // Country code and source may both be "UNKNOWN"; they are passed to the SDK as they are.
        Log.i(TAG, "codeBean CountryCode:" + countryCode + ", codeBean CountrySource():" + countrySource);
        if (null == mGrsBaseInfo) {
            mGrsBaseInfo = new GrsBaseInfo();
        }
        mGrsBaseInfo.setAppName(APPLICATION_NAME);
        mGrsBaseInfo.setCountrySource(countrySource);
        mGrsBaseInfo.setSerCountry(countryCode);
        // Called on every init, so repeated calls hand the SDK the freshly computed country data.
        GrsApi.grsSdkInit(context, mGrsBaseInfo);
    }

    static class Instance {
        static final GrsManager INSTANCE = new GrsManager();

        private Instance() {
        }
    }
}
