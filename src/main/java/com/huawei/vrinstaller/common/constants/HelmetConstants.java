/*
 * Describes the two helmet models, Halliday and Wallex. For each it gives a firmware file name,
 * the product name the device reports in normal mode and in DFU (device firmware upgrade) mode,
 * and a version identifier. It also gives a key for the stored helmet type and the codes that key
 * can hold: -1 for unknown, 0 for Wallex and 1 for Halliday.
 */
package com.huawei.vrinstaller.common.constants;

public class HelmetConstants {
    public static final String HELMET_HALLIDAY_UPGRADE_FILE_NAME = "vr_halliday_glass.dfu";

    public static final String HELMET_HALLIDAY_NORMAL_MODE_PRODUCT_NAME = "HUAWEI GLASS CV10";

    public static final String HELMET_HALLIDAY_DFU_MODE_PRODUCT_NAME = "CV10 DFU MODE";

    public static final String VERSION_IDENTIFIER_HALLIDAY = "CV10AC";

    public static final String HELMET_WALLEX_UPGRADE_FILE_NAME = "vr_glass.dfu";

    public static final String HELMET_WALLEX_NORMAL_MODE_PRODUCT_NAME = "HUAWEI GLASS Audio Device";

    public static final String HELMET_WALLEX_DFU_MODE_PRODUCT_NAME = "DFU in FS Mode";

    public static final String VERSION_IDENTIFIER_WALLEX = "AV02C00B";

    /**
     * Key whose value is one of the three type codes below.
     */
    public static final String KEY_HELMET_TYPE = "key_helmet_type";

    public static final int HELMET_TYPE_UNKNOWN = -1;

    public static final int HELMET_TYPE_WALLEX = 0;

    public static final int HELMET_TYPE_HALLIDAY = 1;

    private HelmetConstants() {
    }
}
