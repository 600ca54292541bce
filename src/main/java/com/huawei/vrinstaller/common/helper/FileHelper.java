package com.huawei.vrinstaller.common.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.vrinstaller.common.constants.ApkConstants;
import com.huawei.vrinstaller.common.util.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * FileHelper
 *
 */
public class FileHelper {
    /**
     * All log lines from this class share this tag.
     */
    private static final String TAG = "VRInstaller_FileHelper";

    /**
     * file end signal
     */
    public static final int END_OF_FILE = -1;

    /**
     * end of IO stream
     */
    private static final int END_OF_IO_STREAM = -1;

    private static final int IO_BUFFER_LENGTH = 1024;

    private static final String HEX_DIGITS_STRING = "0123456789ABCDEF";

    private static final int HEX_DIGIT_0XF = 0x0f;

    private static final int HEX_DIGIT_SHIFT_NUM = 4;

    private static final int HASH_MASK_FILTER_LEN = 4;

    private static final int ARRAY_EXPANSION_FACTOR_2 = 2;

    private static final float SIZE_OF_ONE_KBYTE = 1024.0f;

    private static final String SIZE_FORMATTER = "%.1f";

    private static final String SIGN_DOT = ".";

    private static final String SIGN_UNDERLINE = "_";

    private static final String APK_EXTENSION = ".apk";

    private FileHelper() {
    }

    /**
     * Renders each byte as two uppercase hex digits, high nibble first. The mask keeps negative
     * bytes in 0..15, so byte 0x3A gives "3A" and byte -1 gives "FF". Returns null only for null
     * input.
     */
    private static String byteArrayToHex(byte[] byteArray) {
        if (byteArray == null) {
            Log.w(TAG, "byteArray is null");
            return null;
        }
        char[] hexDigits = HEX_DIGITS_STRING.toCharArray();
        // Output is exactly twice the input length, e.g. a 32-byte SHA-256 digest becomes 64
        // characters.
        char[] resultCharArray = new char[byteArray.length * ARRAY_EXPANSION_FACTOR_2];
        int index = 0;
        for (byte b : byteArray) {
            resultCharArray[index++] = hexDigits[(b >>> HEX_DIGIT_SHIFT_NUM) & HEX_DIGIT_0XF];
            resultCharArray[index++] = hexDigits[b & HEX_DIGIT_0XF];
        }

        return new String(resultCharArray);
    }

    /**
     * check if the file has already uncorrupted
     *
     * @param filePath the filePath needed to be checked
     * @param algorithm the hash algorithm the server used, such as "SHA-256"
     * @param addition the additional data that may be used
     * @param serverHash the hash value from server
     * @return true if the file hash value computed locally is same to th hash from server
     */
    public static boolean checkIfFileUncorrupted(String filePath, String algorithm, byte[] addition,
            String serverHash) {
        Log.i(TAG, "enter checkIfFileUncorrupted");

        // A null path, algorithm or server hash counts as a mismatch, never as a pass.
        if ((filePath == null) || (algorithm == null) || (serverHash == null)) {
            Log.w(TAG, "params invalid");
            return false;
        }

        String hashValue;
        // An empty addition array hashes the same as no addition, so both take the plain path.
        if (addition == null || addition.length == 0) {
            hashValue = computeFileHashValue(filePath, algorithm);
        } else {
            hashValue = computeFileHashValue(filePath, algorithm, addition);
        }
        // Only the last four characters of each hash reach the log.
        Log.i(TAG, "local computed hash : " + maskHashValue(hashValue)
                + System.lineSeparator() + "hash from server : " + maskHashValue(serverHash));
        // Case is ignored because the local hex is uppercase while the server value may use either
        // case. A null local hash (missing or empty file, read error, unknown algorithm) never
        // matches, so the result is false.
        return serverHash.equalsIgnoreCase(hashValue);
    }

    private static String computeFileHashValue(String filePath, String algorithm) {
        return computeFileHashValue(filePath, algorithm, null);
    }

    /**
     * The digest covers the file bytes followed by the addition bytes, in that order; swapping
     * them changes the hash. Returns null if the file is missing, empty or unreadable, or if
     * MessageDigest does not know the algorithm.
     */
    private static String computeFileHashValue(String filePath, String algorithm,
            byte[] addition) {
        String message;
        File file = new File(filePath);
        // Only existence is checked here. A directory passes this check, then fails when opened
        // and ends in the IOException branch.
        if (!file.exists()) {
            Log.w(TAG, "file " + filePath + " not exist");
            return null;
        }
        FileInputStream fis = null;

        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // input the file path as a file input stream
            fis = new FileInputStream(file);

            // compute the hash value of file with chunks
            byte[] byteArray = new byte[IO_BUFFER_LENGTH];
            int length = 0;
            int totalLen = 0;
            // read may return fewer bytes than the buffer holds, so only length bytes go into the
            // digest each round.
            while ((length = fis.read(byteArray)) != END_OF_IO_STREAM) {
                md.update(byteArray, 0, length);
                totalLen = totalLen + length;
            }

            // no data read into md, wont compute the hash value
            if (totalLen == 0) {
                Log.w(TAG, "total len is 0");
                return null;
            }

            // add addition data
            if (addition != null && addition.length != 0) {
                Log.i(TAG, "addition is valid");
                // Feeds the addition in 1024-byte slices, with the last slice taking the
                // remainder. For example, 2500 bytes go in as 1024, 1024 and 452, which gives the
                // same digest as one whole-array update.
                for (int index = 0 ; index < addition.length ; index += IO_BUFFER_LENGTH) {
                    if (index + IO_BUFFER_LENGTH <= addition.length) {
                        md.update(addition, index, IO_BUFFER_LENGTH);
                    } else {
                        md.update(addition, index, addition.length - index);
                    }
                }
            }
            byte[] hashValue = md.digest();
            return byteArrayToHex(hashValue);
        } catch (IOException | NoSuchAlgorithmException exception) {
            message = exception.getMessage();
            Log.w(TAG, "compute file hash exception, msg = " + message);
            return null;
        } finally {
            // Runs on every path, including the early return for an empty file.
            IoUtil.closeIo(fis);
        }
    }

    /**
     * check if the apk has already installed with the specified version or new than the
     * specified version
     *
     * @param context the context of the activity
     * @param pkgName package name of the apk
     * @param versionCode version of the apk
     * @return true if the apk has already installed with the specified version
     */
    public static boolean isApkInstalled(Context context, String pkgName, int versionCode) {
        // versionCode must be positive; zero or negative is reported as not installed.
        if (context == null || pkgName == null || versionCode <= 0) {
            Log.w(TAG, "context, pkgName or versionCode is invalid");
            return false;
        }

        // check if the apk is installed at all
        try {
            PackageManager pkgManager = context.getPackageManager();
            if (pkgManager == null) {
                Log.w(TAG, "pkgManager is null");
                return false;
            }
            // Called only for its NameNotFoundException, which marks the package as absent.
            pkgManager.getApplicationInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException exception) {
            Log.w(TAG, "pkgName " + pkgName + " not found");
            return false;
        }

        // check if the versionCode match or bigger than the specified value
        int versionCodeInstalled = getApkVersionCode(context, pkgName);
        // Installed means the installed versionCode is at least the requested one, so an equal
        // version counts. -1 means the lookup failed.
        if (versionCodeInstalled == ApkConstants.INVALID_APK_VERCODE || versionCode > versionCodeInstalled) {
            Log.w(TAG, "apk is not installed, pkgName="
                    + pkgName + " , versionCode=" + versionCode);
            return false;
        }

        Log.i(TAG, "apk is installed, pkgName="
                + pkgName + " , versionCode=" + versionCode);
        return true;
    }

    /**
     * delete the specified apk
     *
     * @param apkName the apk name
     * @param path the apk path
     */
    public static void deleteApk(String apkName, String path) {
        // apkName is matched against plain directory entry names. A value containing a path
        // separator never matches, so nothing outside path is deleted.
        if (!isApkNameExist(apkName, path)) {
            return;
        }

        File file = new File(path, apkName);
        // A directory with the apk name is left alone. The delete result is only logged.
        if (file.exists() && file.isFile()) {
            boolean deleteResult = file.delete();
            Log.i(TAG, "if apk " + apkName + " deleted success : " + deleteResult);
        }
    }

    /**
     * check if the apk name exists in the specified path.
     *
     * @param apkName the apk name
     * @param path the apk path
     * @return true if the apk name exists in specified path
     */
    public static boolean isApkNameExist(String apkName, String path) {
        if (apkName == null || path == null) {
            Log.w(TAG, "apkName or path is null");
            return false;
        }

        File file = new File(path);
        if (!file.exists() || !file.isDirectory()) {
            return false;
        }
        Log.i(TAG, "path : " + path + " exists and is a directory");

        // listFiles gives null when the directory cannot be read. An empty directory gives an
        // empty array and ends in false.
        File[] files = file.listFiles();
        if (files == null) {
            Log.w(TAG, "no files exists in path");
            return false;
        }

        for (File eachFile : files) {
            // The match is exact and case-sensitive.
            if (eachFile != null && apkName.equals(eachFile.getName())) {
                Log.i(TAG, apkName + " exists in path");
                return true;
            }
        }

        return false;
    }

    /**
     * check if a bigger version apk exists.
     *
     * @param context the activity context
     * @param pkgName package name of the apk
     * @param versionCode version of the apk
     * @return true if a bigger version apk exists
     */
    public static boolean isUpdateAvailable(Context context, String pkgName, int versionCode) {
        if (context == null || pkgName == null || versionCode <= 0) {
            Log.w(TAG, "params invalid");
            return false;
        }

        // A package that is not installed yields -1, so no update is reported for missing apps.
        int versionCodeInstalled = getApkVersionCode(context, pkgName);

        if (versionCodeInstalled == ApkConstants.INVALID_APK_VERCODE) {
            Log.w(TAG, "get versionCode of local apk " + pkgName + " failed");
            return false;
        }
        Log.i(TAG, "versionCode of server apk " + pkgName + " is " + versionCode);
        // Strictly greater: an equal server version is not an update.
        return versionCode > versionCodeInstalled;
    }

    /**
     * get the apk version code
     *
     * @param context the activity context
     * @param pkgName package name of the apk
     * @return versionCode of the apk
     */
    private static int getApkVersionCode(Context context, String pkgName) {
        // -1 is the result for every failure, and callers compare against it.
        int versionCodeInstalled = ApkConstants.INVALID_APK_VERCODE;
        if (context == null || pkgName == null) {
            Log.w(TAG, "params invalid");
            return versionCodeInstalled;
        }

        try {
            PackageManager pkgManager = context.getPackageManager();
            if (pkgManager == null) {
                Log.w(TAG, "pkgManager is null");
                return versionCodeInstalled;
            }
            PackageInfo packageInfo = pkgManager.getPackageInfo(pkgName, 0);
            if (packageInfo == null) {
                Log.w(TAG, "pkgInfo is null");
                return versionCodeInstalled;
            }
            versionCodeInstalled = packageInfo.versionCode;
            Log.i(TAG, "versionCode of apk " + pkgName + " is " + versionCodeInstalled);
            return versionCodeInstalled;
        } catch (PackageManager.NameNotFoundException exception) {
            Log.w(TAG, "get versionCode exception");
            return versionCodeInstalled;
        }
    }

    /**
     * build the apk file name from the package name and the version.
     *
     * @param packageName the apk package name
     * @param versionName the apk version
     * @return the apk file name
     */
    public static String getApkPlusVersionName(String packageName, String versionName) {
        if (packageName == null || versionName == null) {
            Log.w(TAG, "pkgName or version is null");
            return null;
        }
        // Only dots in the package name become underscores; the version keeps its dots. Example:
        // "com.example.app" and "1.2" give "com_example_app_1.2.apk".
        return packageName.replace(SIGN_DOT, SIGN_UNDERLINE) + SIGN_UNDERLINE + versionName +
                APK_EXTENSION;
    }

    /**
     * get the app download path
     *
     * @param context the context of the activity
     * @return the download path
     */
    public static String getDownloadPath(Context context) {
        // Every failure yields null here, while getCachePath yields "" instead, so callers check
        // each differently.
        String downloadPath = null;
        String message;
        if (context == null) {
            Log.w(TAG, "getDownloadPath, context is null");
            return downloadPath;
        }

        File fileFir = context.getFilesDir();
        if (fileFir == null) {
            Log.w(TAG, "getDownloadPath, fileFir is null");
            return downloadPath;
        }

        try {
            // The canonical form has links and relative parts resolved. If it fails, the result
            // stays null.
            downloadPath = fileFir.getCanonicalPath();
            Log.i(TAG, "getDownloadPath, downloadPath = " + downloadPath);
        } catch (IOException exception) {
            message = exception.getMessage();
            Log.w(TAG, "getDownloadPath getCanonicalPath exception, msg = " + message);
        }
        return downloadPath;
    }

    /**
     * get the apk cache path
     *
     * @param context the context of the activity
     * @return the apk cache path
     */
    public static String getCachePath(Context context) {
        // Every failure yields an empty string, not null.
        String cachePath = "";
        String message;
        if (context == null) {
            Log.w(TAG, "getCachePath, context is null");
            return cachePath;
        }

        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            Log.w(TAG, "getCachePath, cacheDir is null");
            return cachePath;
        }

        try {
            cachePath = cacheDir.getCanonicalPath();
        } catch (IOException exception) {
            message = exception.getMessage();
            Log.w(TAG, "getCachePath exception, message = " + message);
        }
        return cachePath;
    }

    /**
     * Conversion byte Unit from byte to MB
     * "%.1f" is used to format display content, example:
     * getFormattedSize(1024*1024) = 1.0, getFormattedSize((long)(1024*1024*1.44)) = 1.4
     *
     * @param bytes bytes
     * @return MB string
     */
    public static String getFormattedSize(long bytes) {
        // Divides by 1024 twice, so the value is in MiB, rounded to one decimal. Example: 1572864
        // bytes gives "1.5". The default locale picks the decimal separator, so some locales show
        // "1,5".
        return String.format(Locale.getDefault(), SIZE_FORMATTER, bytes / SIZE_OF_ONE_KBYTE /
                SIZE_OF_ONE_KBYTE);
    }

    /**
     * Get the formatted package size
     *
     * @param packageSize package size in bytes
     * @return formatted package size in string
     */
    public static String getFormattedPackageSize(String packageSize) {
        String formattedSize = "";
        if (TextUtils.isEmpty(packageSize)) {
            Log.w(TAG, "packageSize is empty");
            return formattedSize;
        }
        try {
            // Any text that does not parse as a long yields an empty string instead of an
            // exception.
            long size = Long.parseLong(packageSize);
            return getFormattedSize(size);
        } catch (NumberFormatException exception) {
            return formattedSize;
        }
    }

    /**
     * mask hash value out
     *
     * @param rawHashValue computed file hash value
     * @return masked hash value
     */
    private static String maskHashValue(String rawHashValue) {
        // Keeps only the last four characters so logs never carry a full hash, e.g. a hash ending
        // "A1B2" logs as "A1B2". A null value or one shorter than four logs as empty.
        if (rawHashValue == null || rawHashValue.length() < HASH_MASK_FILTER_LEN) {
            return "";
        }
        return rawHashValue.substring(rawHashValue.length() - HASH_MASK_FILTER_LEN);
    }

    /**
     * whether the apk is Installed or not
     *
     * @param context application context
     * @param packageName package name
     * @return true if apk is installed
     */
    public static boolean isApkInstalled(Context context, String packageName) {
        // Unlike the three-argument overload, any installed version counts.
        if (context == null || packageName == null) {
            Log.w(TAG, "context or pkgName is null");
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                Log.w(TAG, "pkgManager is null");
                return false;
            }
            pm.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException exception) {
            Log.w(TAG, "pkgName " + packageName + " not found");
            return false;
        }
    }
}
