/*
 * Downloads files over HTTPS into a directory, checks them against a signature, and fetches plain
 * server responses. downloadFile and downloadFileToJson both go through downloadFileDirectly,
 * which issues a GET, names the file after the last path segment of the connection URL and streams
 * the body to disk through writeDataIntoFile, reporting progress to an optional listener.
 * isDownloadCorrupted then checks the saved file with FileHelper using SHA-256 and deletes it on
 * failure. downloadFileToJson additionally reads the verified file back as a UTF-8 string.
 * getServerResponse and getUrlContentLength are independent one-shot requests; all state is static
 * constants, so calls need no ordering.
 */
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
    private static final String TAG = "VRInstaller_HttpsDownloader";

    private static final String ALGORITHM_SHA256 = "SHA-256";

    private static final String HTTP_POST = "POST";

    private static final String HTTP_GET = "GET";

    private static final String HTTP_KEY_VERIFIER = "myKey";

    private static final String HTTP_VALUE_VERIFIER = "myValue";

    private static final String HTTP_CHARSET = "Charset";

    private static final String HTTP_ENCODE_UTF8 = "UTF-8";

    /**
     * Milliseconds, applied separately as the connect timeout and the read timeout of every
     * connection opened here.
     */
    private static final int HTTP_TIME_OUT = 20000;

    /**
     * Chunk size for both the file-writing loop and the string-reading loop, so progress is
     * reported at most once per chunk of this size.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Skips past the separator found by lastIndexOf: for "/cfg/a.json" the separator is at index
     * 4, so the substring starts at 5 and yields "a.json"; with no separator, -1 + 1 = 0 keeps the
     * whole string.
     */
    private static final int URL_SUB_STRING_SHIFT_NUM = 1;

    /**
     * InputStream.read returns -1 once the stream is exhausted, which ends both read loops.
     */
    private static final int IO_END_OF_BUFFER = -1;

    private HttpsDownloader() {
    }

    /**
     * Widening to long before multiplying keeps saveLength * PROGRESS_MAX from overflowing int on
     * large files; e.g. 4096 saved of 8192 reports half of PROGRESS_MAX. An unknown length (-1) or
     * 0 skips reporting entirely.
     */
    private static void calculateProgress(DownloadListener listener, int contentLength, int saveLength) {
        if (contentLength > 0) {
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
     * @param downloadFileInfo downloadFileInfo
     * @param downloadDir downloadDir
     * @param downloadListener downloadListener
     */
    public static void downloadFile(DownloadFileInfo downloadFileInfo, String downloadDir,
                                    DownloadListener downloadListener) {
        Log.i(TAG, "enter downloadFile");
        if (downloadFileInfo == null || TextUtils.isEmpty(downloadDir)) {
            Log.w(TAG, "params invalid");
            notifyDownloadFail(downloadListener);
            return;
        }

        // Any failure inside the direct download, including a malformed URL, comes back as null,
        // so the listener hears exactly one fail or success per call.
        File file = downloadFileDirectly(downloadFileInfo.getUrl(), downloadDir,
                downloadListener);
        if (file == null) {
            Log.w(TAG, "file is null");
            notifyDownloadFail(downloadListener);
            return;
        }
        // Rebuilds the same path writeDataIntoFile used, since that path was also saveDir plus
        // separator plus this name.
        String filePath = downloadDir + File.separatorChar + file.getName();
        // A file that fails the check has already been deleted by isDownloadCorrupted before the
        // failure is reported.
        if (isDownloadCorrupted(filePath, downloadFileInfo.getVersion(),
                downloadFileInfo.getSignature(), file)) {
            notifyDownloadFail(downloadListener);
        } else {
            notifyDownloadSuccess(downloadListener);
        }
    }

    /**
     * Returns the written file or null on any error. The HTTP status code is not examined here;
     * whatever body getInputStream yields is saved.
     */
    private static File downloadFileDirectly(String urlString, String saveDir,
                                             DownloadListener downloadListener) {
        HttpsURLConnection httpsUrlConn = null;
        InputStream inputStream = null;
        BufferedInputStream bis = null;
        try {
            URL url = new URL(urlString);
            httpsUrlConn = (HttpsURLConnection) url.openConnection();
            httpsUrlConn.setRequestMethod(HTTP_GET);
            httpsUrlConn.setRequestProperty(HTTP_CHARSET, HTTP_ENCODE_UTF8);
            httpsUrlConn.setConnectTimeout(HTTP_TIME_OUT);
            httpsUrlConn.setReadTimeout(HTTP_TIME_OUT);
            httpsUrlConn.connect();

            URL connectionUrl = httpsUrlConn.getURL();
            if (connectionUrl == null) {
                Log.w(TAG, "connectionUrl is null");
                return null;
            }

            // URL.getFile returns the path plus any query string, so a query in the URL becomes
            // part of the saved file name.
            String fileName = connectionUrl.getFile();
            if (fileName == null) {
                return null;
            }
            fileName = fileName.substring(fileName.lastIndexOf(File.separatorChar)
                    + URL_SUB_STRING_SHIFT_NUM);
            inputStream = httpsUrlConn.getInputStream();
            bis = new BufferedInputStream(inputStream);
            // getContentLength gives -1 when the header is missing or too large for int, in which
            // case no progress is reported.
            int contentLength = httpsUrlConn.getContentLength();
            String downloadFilePath = saveDir + File.separatorChar + fileName;
            Log.i(TAG, "download file length = " + contentLength + ", "
                    + "download file path = " + downloadFilePath);
            return writeDataIntoFile(downloadFilePath, contentLength, bis, downloadListener);
        } catch (IOException e) {
            Log.w(TAG, "io exception, msg = " + e.getMessage());
            return null;
        } finally {
            // Both the raw stream and its buffered wrapper are closed, then the connection is
            // released, whatever the outcome.
            IoUtil.closeIo(inputStream);
            IoUtil.closeIo(bis);
            closeUrlConn(httpsUrlConn);
        }
    }

    /**
     * download a file, verify it and read its content as a string
     *
     * @param urlString urlString
     * @param saveDir saveDir
     * @param signature signature
     * @param version version
     * @return String
     */
    public static String downloadFileToJson(String urlString, String saveDir, String signature,
                                            String version) {
        Log.i(TAG, "enter downloadFileToJson");
        if (!HttpUtil.checkUrlValid(urlString)) {
            Log.w(TAG, "downloadUrl is invalid");
            return null;
        }

        if (saveDir == null || signature == null || version == null) {
            Log.w(TAG, "saveDir, signature or version is invalid");
            return null;
        }

        // A null listener means no progress callbacks; the caller only learns the outcome from the
        // returned string.
        File file = downloadFileDirectly(urlString, saveDir, null);
        if (file == null) {
            Log.w(TAG, "file is null");
            return null;
        }

        String filePath = saveDir + File.separatorChar + file.getName();
        String json = null;
        // json stays null for a corrupted download, so callers cannot tell a verification failure
        // from a read error.
        if (!isDownloadCorrupted(filePath, version, signature, file)) {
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
     * Reads the whole stream into memory and decodes it as UTF-8; it closes the stream it was
     * given, so the callers' own closeIo calls in their finally blocks act on an already closed
     * stream.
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
     * @param serverUrl serverUrl
     * @param withoutVerifier withoutVerifier
     * @return String
     */
    public static String getServerResponse(String serverUrl, boolean withoutVerifier) {
        // Returns the body only for HTTP 200; an invalid URL, any other status code or an IO error
        // all yield null.
        if (!HttpUtil.checkUrlValid(serverUrl)) {
            Log.w(TAG, "serverUrl invalid");
            return null;
        }

        HttpsURLConnection httpsUrlConn = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(serverUrl);
            httpsUrlConn = (HttpsURLConnection) url.openConnection();
            // POST is sent with no request body; only the optional verifier header distinguishes
            // the two modes.
            httpsUrlConn.setRequestMethod(HTTP_POST);
            // The verifier header is sent only when withoutVerifier is false.
            if (!withoutVerifier) {
                httpsUrlConn.setRequestProperty(HTTP_KEY_VERIFIER, HTTP_VALUE_VERIFIER);
            }
            httpsUrlConn.setConnectTimeout(HTTP_TIME_OUT);
            httpsUrlConn.setReadTimeout(HTTP_TIME_OUT);
            httpsUrlConn.connect();
            int code = httpsUrlConn.getResponseCode();
            Log.i(TAG, "response code = " + code);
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
     * @param serverUrl serverUrl
     * @return long
     */
    public static long getUrlContentLength(String serverUrl) {
        // Returns -1 for an invalid URL, a connection error, or a response without a usable
        // Content-Length header.
        if (!HttpUtil.checkUrlValid(serverUrl)) {
            Log.w(TAG, "serverUrl invalid");
            return -1;
        }

        HttpsURLConnection httpsUrlConn = null;
        long contentLength = -1;
        try {
            URL url = new URL(serverUrl);
            httpsUrlConn = (HttpsURLConnection) url.openConnection();
            // No explicit connect or method is set; reading a header field makes the connection
            // connect itself with the default GET.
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
     * version must be non-null, since getBytes is called on it; downloadFileToJson checks this
     * before calling. Its UTF-8 bytes go to the checker together with the signature, using
     * SHA-256.
     */
    private static boolean isDownloadCorrupted(String filePath, String version, String signature,
                                               File file) {
        // True means the file failed verification and deletion was attempted; a failed delete is
        // only logged and does not change the result.
        boolean isCorrupted = false;
        if (!FileHelper.checkIfFileUncorrupted(filePath,
                ALGORITHM_SHA256, version.getBytes(Charset.forName(HTTP_ENCODE_UTF8)),
                signature)) {
            boolean isSuccess = file.delete();
            Log.i(TAG, "file is corrupted, is file deleted success : " + isSuccess);
            isCorrupted = true;
        }

        return isCorrupted;
    }

    /**
     * Creates only the immediate parent with mkdir, so if a higher directory is also missing this
     * returns false and nothing is written.
     */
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
            if (!parentFile.mkdir()) {
                Log.w(TAG, "mkdir fail");
                return false;
            }
        }
        return true;
    }

    /**
     * All three notify helpers tolerate a null listener and pass null in place of the first
     * callback argument, and 0 as the second for failures.
     */
    private static void notifyDownloadFail(DownloadListener downloadListener) {
        if (downloadListener != null) {
            downloadListener.onDownloadFail(null, 0);
        }
    }

    private static void notifyDownloadProgress(DownloadListener downloadListener,
                                               final int progress) {
        if (downloadListener != null) {
            downloadListener.onDownloadProgress(null, progress);
        }
    }

    private static void notifyDownloadSuccess(DownloadListener downloadListener) {
        if (downloadListener != null) {
            downloadListener.onDownloadSuccess(null);
        }
    }

    /**
     * IOExceptions from opening or writing the file propagate to downloadFileDirectly, which turns
     * them into a null result; an existing file at the path is truncated by FileOutputStream.
     */
    private static File writeDataIntoFile(String filePath, final int contentLength,
                                          BufferedInputStream inputStream, DownloadListener downloadListener)
            throws IOException {
        if (TextUtils.isEmpty(filePath) || inputStream == null) {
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
            fileOutputStream = new FileOutputStream(file);
            byte[] buf = new byte[BUFFER_SIZE];
            int readLength = 0;
            int saveLength = 0;
            // Each chunk is written before the running total grows, so progress never counts bytes
            // not yet handed to the file stream; e.g. 3 full chunks of a 20000-byte body give
            // 8192, 16384, then 20000.
            while ((readLength = inputStream.read(buf)) != IO_END_OF_BUFFER) {
                fileOutputStream.write(buf, 0, readLength);
                saveLength += readLength;
                calculateProgress(downloadListener, contentLength, saveLength);
            }
            return file;
        } finally {
            IoUtil.closeIo(fileOutputStream);
        }
    }
}
