/*
 * Stand-in for the route service client's class com.huawei.networkit.grs.GrsBaseInfo: what the
 * app tells it about itself.
 */
package com.huawei.networkit.grs;

public class GrsBaseInfo {
    private String mAppName;

    private String mCountrySource;

    private String mSerCountry;

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public void setCountrySource(String countrySource) {
        mCountrySource = countrySource;
    }

    public void setSerCountry(String serCountry) {
        mSerCountry = serCountry;
    }

    @Override
    public String toString() {
        return mAppName + " " + mSerCountry + " (" + mCountrySource + ")";
    }
}
