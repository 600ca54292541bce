package com.huawei.vrinstaller.task.configrequest;

import android.text.TextUtils;
import android.util.Log;

import com.huawei.vrinstaller.common.constants.DownloadConstants;
import com.huawei.vrinstaller.common.helper.FileHelper;
import com.huawei.vrinstaller.common.util.IoUtil;
import com.huawei.vrinstaller.listener.DownloadListener;
import com.huawei.vrinstaller.task.download.HttpUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

/**
 * Utility class for common functions of http downloading.
 *
 */
public class HttpsDownloader {
    /**
     * Static helpers only; each call opens and closes its own connection, and no state is kept
     * between calls.
     */
    private static final String TAG = "VRInstaller_HttpsDownloader";

    private static final String ALGORITHM_SHA256 = "SHA-256";

    private static final String HTTP_POST = "POST";

    private static final String HTTP_GET = "GET";

    private static final String HTTP_KEY_VERIFIER = "myKey";

    private static final String HTTP_VALUE_VERIFIER = "myValue";

    private static final String HTTP_CHARSET = "Charset";

    private static final String HTTP_ENCODE_UTF8 = "UTF-8";

    private static final int HTTP_TIME_OUT = 20000;

    private static final int BUFFER_SIZE = 8192;

    private static final int URL_SUB_STRING_SHIFT_NUM = 1;

    private static final int IO_END_OF_BUFFER = -1;

    private HttpsDownloader() {
    }

    /**
     * Percent is only reported when the server sent a length; unknown length (-1) or 0 gives no
     * progress callbacks.
     */
    private static void calculateProgress(DownloadListener listener, int contentLength, int saveLength) {
        if (contentLength > 0) {
            // Widening to long keeps saveLength * 100 from overflowing int past about 21 MB:
            // 30,000,000 * 100 = 3e9 > 2,147,483,647. Example: 4096 of 8192 bytes gives 50.
            notifyDownloadProgress(listener, (int) ((long) saveLength * DownloadConstants.PROGRESS_MAX / contentLength));
        }
    }

    private static void closeUrlConn(HttpsURLConnection httpsURLConnection) {
        if (httpsURLConnection != null) {
            httpsURLConnection.disconnect();
        }
    }

    /**
     * download file based on DownloadFileInfo
     *
     * @param mDownloadFileInfo mDownloadFileInfo
     * @param mDownloadDir mDownloadDir
     * @param mDownloadListener mDownloadListener
     */
    public static void downloadFile(DownloadFileInfo mDownloadFileInfo, String mDownloadDir,
                                    DownloadListener mDownloadListener) {
        Log.i(TAG, "enter downloadFile");
        if (mDownloadFileInfo == null || TextUtils.isEmpty(mDownloadDir)) {
            Log.w(TAG, "params invalid");
            notifyDownloadFail(mDownloadListener);
            return;
        }

        // The listener only gets progress here; success or failure is reported below, once, after
        // the signature check.
        File file = downloadFileDirectly(mDownloadFileInfo.getUrl(), mDownloadDir,
                mDownloadListener);
        if (file == null) {
            Log.w(TAG, "file is null");
            notifyDownloadFail(mDownloadListener);
            return;
        }
        // Rebuilds the same path writeDataIntoFile wrote to, so the checker reads the downloaded
        // file.
        String filePath = mDownloadDir + File.separatorChar + file.getName();
        // A file that fails verification is deleted inside isDownloadCorrupted, so on failure
        // nothing is left in the directory.
        if (isDownloadCorrupted(filePath, mDownloadFileInfo.getVersion(),
                mDownloadFileInfo.getSignature(), file)) {
            notifyDownloadFail(mDownloadListener);
        } else {
            notifyDownloadSuccess(mDownloadListener);
        }
    }

    private static File downloadFileDirectly(String mUrl, String mSaveDir,
                                             DownloadListener mDownloadListener) {
        HttpsURLConnection mHttpsUrlConn = null;
        InputStream inputStream = null;
        BufferedInputStream bis = null;
        try {
            URL url = new URL(mUrl);
            mHttpsUrlConn = (HttpsURLConnection) url.openConnection();
            mHttpsUrlConn.setRequestMethod(HTTP_GET);
            mHttpsUrlConn.setRequestProperty(HTTP_CHARSET, HTTP_ENCODE_UTF8);
            mHttpsUrlConn.setConnectTimeout(HTTP_TIME_OUT);
            mHttpsUrlConn.setReadTimeout(HTTP_TIME_OUT);
            // The response code is not checked; for error statuses getInputStream throws
            // IOException, which ends up as a null return.
            mHttpsUrlConn.connect();

            // The file name is taken from the URL the connection reports after connecting, not
            // from the string passed in.
            URL connectionUrl = mHttpsUrlConn.getURL();
            if (connectionUrl == null) {
                Log.w(TAG, "connectionUrl is null");
                return null;
            }

            String fileName = connectionUrl.getFile();
            if (fileName == null) {
                return null;
            }
            // Keeps what follows the last separator; with none, lastIndexOf gives -1 and the +1
            // keeps the whole string. Example: "/cfg/a.json" gives "a.json". getFile includes any
            // query, so "/a.json?v=1" gives "a.json?v=1".
            fileName = fileName.substring(fileName.lastIndexOf(File.separatorChar)
                    + URL_SUB_STRING_SHIFT_NUM);
            inputStream = mHttpsUrlConn.getInputStream();
            bis = new BufferedInputStream(inputStream);
            int contentLength = mHttpsUrlConn.getContentLength();
            String downloadFilePath = mSaveDir + File.separatorChar + fileName;
            Log.i(TAG, "download file length = " + contentLength + ", "
                    + "download file path = " + downloadFilePath);
            // An empty body still yields an existing empty file, left for the signature check to
            // reject.
            return writeDataIntoFile(downloadFilePath, contentLength, bis, mDownloadListener);
        } catch (IOException e) {
            Log.w(TAG, "io exception, msg = " + e.getMessage());
            return null;
        } finally {
            IoUtil.closeIo(inputStream);
            IoUtil.closeIo(bis);
            closeUrlConn(mHttpsUrlConn);
        }
    }

    /**
     * download a file, verify it and read its content as a string
     *
     * @param mUrl mUrl
     * @param mSaveDir mSaveDir
     * @param mSignAmount mSignAmount
     * @param mVersion mVersion
     * @return String
     */
    public static String downloadFileToJson(String mUrl, String mSaveDir, String mSignAmount,
                                            String mVersion) {
        Log.i(TAG, "enter downloadFileToJson");
        if (!HttpUtil.checkUrlValid(mUrl)) {
            Log.w(TAG, "downloadUrl is invalid");
            return null;
        }

        if (mSaveDir == null || mSignAmount == null || mVersion == null) {
            Log.w(TAG, "saveDir, signature or version is invalid");
            return null;
        }

        // No listener is passed, so this path makes no progress callbacks.
        File file = downloadFileDirectly(mUrl, mSaveDir, null);
        if (file == null) {
            Log.w(TAG, "file is null");
            return null;
        }

        String filePath = mSaveDir + File.separatorChar + file.getName();
        String json = null;
        // Returns null when the download fails, verification fails or the file cannot be read; ""
        // only for a verified empty file.
        if (!isDownloadCorrupted(filePath, mVersion, mSignAmount, file)) {
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
                json = getResponseFromStream(fileInputStream);
            } catch (IOException e) {
                Log.w(TAG, "io exception, msg = " + e.getMessage());
            } finally {
                IoUtil.closeIo(fileInputStream);
            }
        }

        return json;
    }

    /**
     * Closes the stream it is given, so callers closing it again in their finally blocks is a
     * repeat close. The bytes are always decoded as UTF-8, whatever charset the server declares.
     */
    private static String getResponseFromStream(InputStream inputStream) {
        if (inputStream == null) {
            Log.w(TAG, "getResponseFromStream, input is null");
            return null;
        }
        ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int rc = IO_END_OF_BUFFER;
            while ((rc = inputStream.read(buffer)) != IO_END_OF_BUFFER) {
                swapStream.write(buffer, 0, rc);
            }
            return swapStream.toString(HTTP_ENCODE_UTF8);
        } catch (IOException e) {
            Log.w(TAG, "getResponseFromStream, io exception");
            return null;
        } finally {
            IoUtil.closeIo(inputStream);
            IoUtil.closeIo(swapStream);
        }
    }

    /**
     * get response from server based on url
     *
     * @param mServerUrl mServerUrl
     * @param mWithoutVerifier mWithoutVerifier
     * @return String
     */
    public static String getServerResponse(String mServerUrl, boolean mWithoutVerifier) {
        if (!HttpUtil.checkUrlValid(mServerUrl)) {
            Log.w(TAG, "serverUrl invalid");
            return null;
        }

        HttpsURLConnection httpsUrlConn = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(mServerUrl);
            httpsUrlConn = (HttpsURLConnection) url.openConnection();
            httpsUrlConn.setRequestMethod(HTTP_POST);
            // The verifier header is sent only when mWithoutVerifier is false.
            if (!mWithoutVerifier) {
                httpsUrlConn.setRequestProperty(HTTP_KEY_VERIFIER, HTTP_VALUE_VERIFIER);
            }
            httpsUrlConn.setConnectTimeout(HTTP_TIME_OUT);
            httpsUrlConn.setReadTimeout(HTTP_TIME_OUT);
            httpsUrlConn.connect();
            int code = httpsUrlConn.getResponseCode();
            Log.i(TAG, "response code = " + code);
            // Only 200 yields a body; any other status, including other 2xx codes, returns null.
            if (code == HttpsURLConnection.HTTP_OK) {
                inputStream = httpsUrlConn.getInputStream();
                return getResponseFromStream(inputStream);
            }
        } catch (MalformedURLException e) {
            Log.w(TAG, "create new URL exception, msg = " + e.getMessage());
        } catch (IOException e) {
            Log.w(TAG, "io exception, msg = " + e.getMessage());
        } finally {
            IoUtil.closeIo(inputStream);
            if (httpsUrlConn != null) {
                httpsUrlConn.disconnect();
            }
        }

        return null;
    }

    /**
     * get content length from url
     *
     * @param mServerUrl mServerUrl
     * @return long
     */
    public static long getUrlContentLength(String mServerUrl) {
        if (!HttpUtil.checkUrlValid(mServerUrl)) {
            Log.w(TAG, "serverUrl invalid");
            return -1;
        }

        HttpsURLConnection httpsUrlConn = null;
        long contentLength = -1;
        try {
            URL url = new URL(mServerUrl);
            httpsUrlConn = (HttpsURLConnection) url.openConnection();
            // getContentLengthLong connects implicitly; it gives -1 when the length header is
            // absent, the same value as the error returns.
            contentLength = httpsUrlConn.getContentLengthLong();
        } catch (MalformedURLException e) {
            Log.w(TAG, "create new URL exception, msg = " + e.getMessage());
        } catch (IOException e) {
            Log.w(TAG, "io exception, msg = " + e.getMessage());
        } finally {
            if (httpsUrlConn != null) {
                httpsUrlConn.disconnect();
            }
        }

        return contentLength;
    }

    /**
     * mVersion must be non-null, since getBytes is called on it; downloadFileToJson checks this
     * before calling. Its UTF-8 bytes go to the checker together with the signature, using
     * SHA-256.
     */
    private static boolean isDownloadCorrupted(String filePath, String mVersion, String mSignAmount,
                                               File file) {
        boolean isCorrupted = false;
        if (!FileHelper.checkIfFileUncorrupted(filePath,
                ALGORITHM_SHA256, mVersion.getBytes(Charset.forName(HTTP_ENCODE_UTF8)),
                mSignAmount)) {
            // Deletion failure is only logged; the result is still reported as corrupted.
            boolean isSuccess = file.delete();
            Log.i(TAG, "file is corrupted, is file deleted success : " + isSuccess);
            isCorrupted = true;
        }

        return isCorrupted;
    }

    private static boolean isFileParentPathCreatedIfNeed(File file) {
        Log.i(TAG, "enter createParentPath");
        if (file == null) {
            Log.w(TAG, "file is null");
            return false;
        }
        File parentFile = file.getParentFile();
        if (parentFile == null) {
            Log.w(TAG, "parentFile is null");
            return false;
        }
        if (!parentFile.exists()) {
            Log.i(TAG, "parentFile not exists");
            // mkdir creates one level only, so a save directory whose own parent is missing makes
            // the download fail.
            if (!parentFile.mkdir()) {
                Log.w(TAG, "mkdir fail");
                return false;
            }
        }
        return true;
    }

    private static void notifyDownloadFail(DownloadListener mDownloadListener) {
        if (mDownloadListener != null) {
            mDownloadListener.onDownloadFail(null, 0);
        }
    }

    private static void notifyDownloadProgress(DownloadListener mDownloadListener,
                                               final int progress) {
        if (mDownloadListener != null) {
            mDownloadListener.onDownloadProgress(null, progress);
        }
    }

    private static void notifyDownloadSuccess(DownloadListener mDownloadListener) {
        if (mDownloadListener != null) {
            mDownloadListener.onDownloadSuccess(null);
        }
    }

    /**
     * Each chunk triggers a progress callback, so the same percent can be reported several times.
     * Returns null only for bad parameters or when the parent directory cannot be created; read
     * and write errors propagate as IOException.
     */
    private static File writeDataIntoFile(String filePath, final int contentLength,
                                          BufferedInputStream mInputStream, DownloadListener mDownloadListener)
            throws IOException {
        if (TextUtils.isEmpty(filePath) || mInputStream == null) {
            Log.w(TAG, "writeDataIntoFile with wrong params");
            return null;
        }
        File file = null;
        FileOutputStream fileOutputStream = null;
        try {
            file = new File(filePath);
            if (!isFileParentPathCreatedIfNeed(file)) {
                return null;
            }
            // Opening without append truncates any earlier file of the same name.
            fileOutputStream = new FileOutputStream(file);
            byte[] buf = new byte[BUFFER_SIZE];
            int readLength = 0;
            int saveLength = 0;
            while ((readLength = mInputStream.read(buf)) != IO_END_OF_BUFFER) {
                fileOutputStream.write(buf, 0, readLength);
                saveLength += readLength;
                calculateProgress(mDownloadListener, contentLength, saveLength);
            }
            return file;
        } finally {
            IoUtil.closeIo(fileOutputStream);
        }
    }
}
