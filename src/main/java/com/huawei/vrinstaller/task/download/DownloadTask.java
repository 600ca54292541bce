/*
 * Runs one package download on an AsyncTask background thread and reports the outcome to a
 * DownloadAndInstallListener. doInBackground passes a package identifier to requestDownload, which
 * resolves it to package info through RequestPkgInfoHelper and skips the download when that
 * version is already installed. Otherwise downloadAPK compares the server's file size with the
 * locally cached file and calls getDataFromServer to fetch the remainder with a Range request.
 * Progress flows from downloadDataByte through publishProgress to onProgressUpdate, and
 * onPostExecute maps the integer status from the background chain to listener callbacks. The
 * fields hold state for a single run, and an AsyncTask instance executes only once.
 */
package com.huawei.vrinstaller.task.download;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.huawei.okhttp3.OkHttpClient;
import com.huawei.okhttp3.Request;
import com.huawei.okhttp3.Response;
import com.huawei.okhttp3.ResponseBody;
import com.huawei.vrinstaller.common.constants.ApkConstants;
import com.huawei.vrinstaller.common.constants.DownloadConstants;
import com.huawei.vrinstaller.common.helper.FileHelper;
import com.huawei.vrinstaller.common.util.IoUtil;
import com.huawei.vrinstaller.listener.DownloadAndInstallListener;
import com.huawei.vrinstaller.okhttp.OkHttpManager;
import com.huawei.vrinstaller.task.common.TaskTag;
import com.huawei.vrinstaller.task.pkginforequest.RequestPkgInfoHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;

/**
 * Task for downloading
 */
public class DownloadTask extends AsyncTask<String, Integer, Integer> {
    /**
     * Returned by handleDownloadException when it gets a null exception; onPostExecute has no case
     * for it, so it only logs it.
     */
    private static final int RET_DEFAULT_VALUE = -1;
    /**
     * Size reported when the length cannot be obtained; downloadAPK treats any total at or below
     * it as a failure.
     */
    private static final long ERR_FILE_SIZE = 0L;

    /**
     * download success
     */
    private static final int DOWNLOAD_SUCCESS = 0;

    /**
     * download failed
     */
    private static final int DOWNLOAD_FAIL = 1;

    /**
     * download interrupted due to network exception, should retry
     */
    private static final int DOWNLOAD_RETRY = 2;

    /**
     * download canceled
     */
    private static final int DOWNLOAD_CANCEL = 3;

    /**
     * Value InputStream.read returns at end of stream; getDataFromServer's loop ends on it.
     */
    private static final int IO_END_OF_STREAM = -1;

    /**
     * http request header
     */
    private static final String REQUEST_HEAD_KEY = "RANGE";
    /**
     * Together with the cached size these build a header such as bytes=1000-, which asks the
     * server for everything from byte 1000 onward.
     */
    private static final String REQUEST_HEAD_VALUE_TAG_START = "bytes=";
    private static final String REQUEST_HEAD_VALUE_TAG_END = "-";
    private static final int WRITE_DATA_OFFSET = 0;
    private static final int PROGRESS_100 = 100;
    private static final int BUFFER_LENGTH = 1024;
    private static final String ACCESS_FILE_MODE = "rw";

    private Context mContext;
    private TaskTag mTaskTag;
    private DownloadAndInstallListener mListener;
    private String mTag = "VRInstaller_DownloadTask_";
    /**
     * Highest percentage published so far; downloadDataByte publishes a value only when it exceeds
     * this, so each percent goes out at most once.
     */
    private int mLastProgress = 0;
    private DownloadPkgInfo mPkgInfo;
    /**
     * Reason passed to onDownloadFail; it stays the network reason unless handleDownloadException
     * finds the insufficient-storage text in an exception message.
     */
    private int mDownloadFailType = DownloadConstants.DOWNLOAD_FAIL_NETWORK_REASON;
    /**
     * Whole-file length from the server; it is the divisor for progress, and downloadAPK requires
     * it to be positive before any data is fetched.
     */
    private long mTotalSize = 0L;
    /**
     * Bytes written during this run only; progress adds the bytes that were already cached when
     * the run started.
     */
    private long mCurrentDownloadSize = 0L;
    /**
     * Set by pauseDownload on the caller's thread and polled by the download loop on the
     * background thread.
     */
    private boolean mIsPaused = false;
    /**
     * Guard so an out-of-range progress value is logged once per task instead of once per chunk.
     */
    private boolean mPrintInfoWhenProgressAbnormal = true;

    public DownloadTask(Context context, TaskTag taskTag, DownloadAndInstallListener listener) {
        mContext = context;
        mTaskTag = taskTag;
        mListener = listener;
        // Appends the task tag so log lines from concurrent tasks can be told apart.
        mTag = mTag + mTaskTag;
    }

    /**
     * Builds a request with the url and one header, returning null if the builder yields null at
     * either step; getDataFromServer treats null as a failure.
     */
    private Request constructRequestBuilder(String url, String httpHeadKey, String httpHeadValue) {
        Request request = null;
        Request.Builder builder = new Request.Builder().addHeader(httpHeadKey, httpHeadValue);
        if (builder == null) {
            Log.w(mTag, "constructRequestBuilder, builder is null after addHeader");
        } else {
            Log.i(mTag, "url = " + url + " before url(url).build()");
            builder = builder.url(url);
            if (builder == null) {
                Log.w(mTag, "constructRequestBuilder, builder is null after builder.url");
            } else {
                request = builder.build();
                Log.i(mTag, "url = " + url + " after url(url).build()");
            }
        }

        return request;
    }

    /**
     * Only the first parameter is read; with no parameters the task reports DOWNLOAD_FAIL without
     * touching the network.
     */
    @Override
    protected Integer doInBackground(String... params) {
        Log.i(mTag, "enter doInBackground");
        Integer ret = DOWNLOAD_FAIL;
        if (params == null || params.length == 0) {
            Log.w(mTag, "pkgName invalid");
        } else {
            String pkgName = params[0];

            ret = requestDownload(mContext, pkgName);
        }
        return ret;
    }

    private int downloadAPK(Context context, String url, String fileName) {
        Log.i(mTag, "enter downloadAPK");

        if (context == null || url == null || fileName == null) {
            Log.w(mTag, "params invalid");
            return DOWNLOAD_FAIL;
        }

        String downloadPath = FileHelper.getDownloadPath(context);
        if (downloadPath == null) {
            Log.w(mTag, "downloadPath is null");
            return DOWNLOAD_FAIL;
        }

        // A file of the same name in the download directory counts as a partial download, and its
        // length becomes the offset to resume from.
        File file = new File(downloadPath, fileName);
        long alreadyCachedSize = 0L;
        if (FileHelper.isApkNameExist(fileName, downloadPath)) {
            alreadyCachedSize = file.length();
        }

        // Assigned before any data is read, because downloadDataByte divides by it.
        mTotalSize = getFileSizeFromServer(context, mTaskTag, url);
        Log.i(mTag, "url = " + url + " after getFileSizeFromServer, " + "total file size from server = "
            + mTotalSize + ", file length in local cache = " + alreadyCachedSize);

        // For example, with a total of 5000 and 5000 cached bytes nothing is fetched; the task
        // publishes 100 and reports success.
        if (mTotalSize <= ERR_FILE_SIZE) {
            // get apk total size failed, or the server sent no length (-1)
            return DOWNLOAD_FAIL;
        } else if (mTotalSize <= alreadyCachedSize) {
            // apk has been downloaded
            publishProgress(PROGRESS_100);
            return DOWNLOAD_SUCCESS;
        }

        // download apk from server
        Log.i(mTag, "call getDataFromServer to download data");
        return getDataFromServer(context, file, url, alreadyCachedSize);
    }

    /**
     * Appends one chunk to the file and turns the running total into a percentage for the
     * listener.
     */
    private void downloadDataByte(byte[] data, int len, long alreadyCachedSize, RandomAccessFile randomAccessFile)
        throws IOException {
        mCurrentDownloadSize += len;
        randomAccessFile.write(data, WRITE_DATA_OFFSET, len);

        // Multiplies in long before the cast. For example, 300 bytes this run plus 700 cached out
        // of 2000 gives 1000*100/2000 = 50. Values outside 0..100 are logged once and never
        // published.
        int progress = (int) ((mCurrentDownloadSize + alreadyCachedSize) * PROGRESS_100 / mTotalSize);
        if (progress >= 0 && progress <= PROGRESS_100) {
            if (progress > mLastProgress) {
                // update progress
                publishProgress(progress);
                mLastProgress = progress;
            }
        } else if (mPrintInfoWhenProgressAbnormal) {
            mPrintInfoWhenProgressAbnormal = false;
            Log.i(mTag,
                "progress value abnormal, progress = " + progress + ", read len = " + len + ", mCurDownloadSize = "
                    + mCurrentDownloadSize + ", already cached size = " + alreadyCachedSize + ", mTotalSize = "
                    + mTotalSize);
        }
    }

    /**
     * Streams the response into the file starting at the cached offset and returns SUCCESS only
     * when the stream ends without a pause or cancel. IO errors are classified by
     * handleDownloadException.
     */
    private int getDataFromServer(Context context, File file, String url, long alreadyCachedSize) {
        int ret = DOWNLOAD_FAIL;
        Response response = null;
        InputStream inputStream = null;
        RandomAccessFile randomAccessFile = null;

        OkHttpClient client = OkHttpManager.getStoreHttpClient(context);
        // Requests bytes from alreadyCachedSize onward; a 206 reply then contains only the missing
        // tail.
        Request request = constructRequestBuilder(url, REQUEST_HEAD_KEY,
            REQUEST_HEAD_VALUE_TAG_START + alreadyCachedSize + REQUEST_HEAD_VALUE_TAG_END);
        if (client == null || request == null) {
            return DOWNLOAD_FAIL;
        }

        try {
            response = client.newCall(request).execute();
            if (response == null || !response.isSuccessful()) {
                Log.w(mTag, "response is null or not successful");
            } else {
                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    Log.w(mTag, "responseBody is null");
                } else {
                    inputStream = responseBody.byteStream();
                    if (response.code() != HttpURLConnection.HTTP_PARTIAL) {
                        // the server ignored the range and sends the whole file
                        alreadyCachedSize = 0L;
                    }
                    // Opening in rw mode keeps the existing bytes, so seeking to the cached length
                    // appends after them. After a non-206 reply the seek goes to 0 and the file is
                    // overwritten from the start.
                    randomAccessFile = new RandomAccessFile(file, ACCESS_FILE_MODE);
                    randomAccessFile.seek(alreadyCachedSize);
                    int len;
                    byte[] data = new byte[BUFFER_LENGTH];
                    // reaching the end of the stream means the download is complete
                    ret = DOWNLOAD_SUCCESS;
                    while ((len = inputStream.read(data)) != IO_END_OF_STREAM) {
                        // The flags are checked only after a read returns, so a pause or cancel
                        // takes effect once the next chunk arrives. The bytes already written stay
                        // in the file for a later resume.
                        if (mIsPaused) {
                            Log.w(mTag, "download task paused");
                            ret = DOWNLOAD_FAIL;
                            break;
                        }

                        if (isCancelled()) {
                            Log.w(mTag, "download task canceled");
                            ret = DOWNLOAD_CANCEL;
                            break;
                        }

                        // save download data
                        downloadDataByte(data, len, alreadyCachedSize, randomAccessFile);
                    }
                }
            }
        } catch (IOException ioe) {
            // A timeout or protocol error mid-stream becomes DOWNLOAD_RETRY; other IO errors give
            // DOWNLOAD_FAIL.
            ret = handleDownloadException(ioe);
        } finally {
            // Runs on every path, including an early break, so the connection and file handle are
            // released.
            IoUtil.closeIo(response);
            IoUtil.closeIo(inputStream);
            IoUtil.closeIo(randomAccessFile);
        }

        return ret;
    }

    /**
     * Issues a plain GET through HttpUtil, reads only the declared length and then closes the
     * body. The length is -1 when the server sends none, which downloadAPK rejects.
     */
    private long getFileSizeFromServer(Context context, TaskTag taskTag, String url) {
        Log.i(mTag, "enter getFileSizeFromServer");

        if (context == null || taskTag == null || url == null) {
            Log.w(mTag, "params invalid");
            return ERR_FILE_SIZE;
        }

        ResponseBody responseBody = HttpUtil.getHttpResponse(context, taskTag, url);
        if (responseBody == null) {
            Log.w(mTag, "responseBody is null");
            return ERR_FILE_SIZE;
        } else {
            long size = responseBody.contentLength();
            IoUtil.closeIo(responseBody);
            return size;
        }
    }


    /**
     * Expects the identifier as a package name, the ApkConstants separator and then a source type.
     * A missing separator, an unknown source type or a lookup without a result gives null.
     */
    private DownloadPkgInfo getPkgInfo(Context context, String pkgName) {
        try {
            int index = pkgName.indexOf(ApkConstants.PKG_IDENTIFIER_SEPARATOR);
            if (index < 0) {
                Log.w(mTag, "getPkgInfo, separator not exist");
                return null;
            }

            String realPkgName = pkgName.substring(0, index);
            String sourceType = pkgName.substring(index + ApkConstants.PKG_IDENTIFIER_SEPARATOR.length());

            DownloadPkgInfo downloadPkgInfo = null;
            RequestPkgInfoHelper requestPkgInfoHelper = new RequestPkgInfoHelper();
            if (ApkConstants.PKG_SOURCE_RELEASED.equals(sourceType)) {
                downloadPkgInfo = requestPkgInfoHelper.getReleasedPkgInfo(context, realPkgName);
            } else if (ApkConstants.PKG_SOURCE_UPDATABLE.equals(sourceType)) {
                Pair<Integer, DownloadPkgInfo> retAndPkgInfo = requestPkgInfoHelper.getUpdatePkgInfoByUpdateSdk(
                    context, realPkgName);
                int retCode = retAndPkgInfo.first;
                // Only a result code of 7 accepts the returned info; any other code leaves the
                // package unresolved.
                if (retCode == 7) {
                    downloadPkgInfo = retAndPkgInfo.second;
                } else {
                    downloadPkgInfo = null;
                }
            }

            return downloadPkgInfo;
        } catch (StringIndexOutOfBoundsException e) {
            Log.w(mTag, "getPkgInfo exception, msg = " + e.getMessage());
            return null;
        }
    }

    /**
     * Maps an IO exception to a status and records a storage-full reason in mDownloadFailType.
     * That reason is still reported through DOWNLOAD_FAIL.
     */
    private int handleDownloadException(IOException e) {
        Log.i(mTag, "enter handleDownloadException");

        if (e == null) {
            Log.w(mTag, "params invalid");
            return RET_DEFAULT_VALUE;
        }

        String exceptionMsg = e.getMessage();
        int ret = DOWNLOAD_FAIL;
        Log.i(mTag, "download exception msg = " + exceptionMsg);

        // Timeouts and protocol errors are treated as transient, and the listener receives
        // onDownloadRetry.
        if (e instanceof SocketTimeoutException) {
            ret = DOWNLOAD_RETRY;
        } else if (e instanceof ProtocolException) {
            ret = DOWNLOAD_RETRY;
        } else if (exceptionMsg != null) {
            if (exceptionMsg.contains(DownloadConstants.INSUFFICIENT_STORAGE)) {
                mDownloadFailType = DownloadConstants.DOWNLOAD_FAIL_INSUFFICIENT_STORAGE;
            }
        }

        return ret;
    }

    /**
     * AsyncTask calls this instead of onPostExecute once the task is cancelled. A cancel is
     * therefore reported to the listener as a network failure, and DOWNLOAD_CANCEL never reaches
     * the switch below.
     */
    @Override
    protected void onCancelled() {
        Log.i(mTag, "enter onCancelled");
        super.onCancelled();
        if (mListener != null) {
            mListener.onDownloadFail(mTaskTag, DownloadConstants.DOWNLOAD_FAIL_NETWORK_REASON);
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        Log.i(mTag, "enter onPostExecute");
        if (status == null) {
            Log.w(mTag, "status is null");
        } else {
            super.onPostExecute(status);
            if (mListener == null) {
                Log.w(mTag, "mListener is null");
            } else {
                // On success the listener gets 100 progress, the success callback and then the
                // install notification with the resolved package info, in that order.
                switch (status) {
                    case DOWNLOAD_SUCCESS:
                        mListener.onDownloadProgress(mTaskTag, PROGRESS_100);
                        mListener.onDownloadSuccess(mTaskTag);
                        mListener.onInstallNotify(mTaskTag, mPkgInfo);
                        break;
                    case DOWNLOAD_FAIL:
                        mListener.onDownloadFail(mTaskTag, mDownloadFailType);
                        break;
                    case DOWNLOAD_RETRY:
                        mListener.onDownloadRetry(mTaskTag);
                        break;
                    default:
                        Log.w(mTag, "onPostExecute, switch default case");
                        break;
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        int progress = values[0];
        if (progress % DownloadConstants.PROGRESS_INTERVAL == 0) {
            Log.i(mTag, "progress = " + progress);
        }

        if (mListener != null) {
            mListener.onDownloadProgress(mTaskTag, progress);
        }
    }

    /**
     * Resolves the package and decides between skipping and downloading. Every early exit
     * publishes PROGRESS_MIN and returns DOWNLOAD_FAIL.
     */
    private int requestDownload(Context context, String pkgName) {
        int ret = DOWNLOAD_FAIL;

        Log.i(mTag, "enter requestDownload, start to request pkgInfo of " + pkgName);
        if (TextUtils.isEmpty(pkgName) || context == null) {
            Log.w(mTag, "params invalid");
            publishProgress(DownloadConstants.PROGRESS_MIN);
        } else {
            mPkgInfo = getPkgInfo(context, pkgName);
            if (mPkgInfo == null) {
                Log.w(mTag, "failed to get pkgInfo");
                publishProgress(DownloadConstants.PROGRESS_MIN);
            } else {
                Log.i(mTag, "mPkgInfo = " + mPkgInfo);
                String url = mPkgInfo.getUrl();
                Log.i(mTag, "url = " + url + " after mPkgInfo.getUrl");
                if (!HttpUtil.checkUrlValid(url)) {
                    publishProgress(DownloadConstants.PROGRESS_MIN);
                } else {
                    String realPkgName = mPkgInfo.getPackageName();
                    String version = mPkgInfo.getVersion();
                    int versionCode = mPkgInfo.getVersionCode();
                    // The cached file name combines package name and version, so a cached file
                    // from another version is not resumed.
                    String fileName = FileHelper.getApkPlusVersionName(realPkgName, version);

                    boolean isApkInstalled = FileHelper.isApkInstalled(context, realPkgName, versionCode);

                    // An installed matching version counts as success, so onPostExecute still
                    // sends the success and install callbacks after the stale cached file is
                    // deleted.
                    if (isApkInstalled) {
                        // apk already installed
                        Log.i(mTag, fileName + " already installed, no need to re-download and install");

                        // delete the cached apk file
                        String downloadPath = FileHelper.getDownloadPath(context);
                        FileHelper.deleteApk(fileName, downloadPath);
                        ret = DOWNLOAD_SUCCESS;
                    } else {
                        // not installed yet, need download and install
                        ret = downloadAPK(context, url, fileName);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * interface for pause download
     */
    public void pauseDownload() {
        // Only raises the flag; the background loop notices it after its next read and returns
        // DOWNLOAD_FAIL, so the listener receives onDownloadFail with the kept partial file.
        Log.i(mTag, "enter pauseDownload");
        mIsPaused = true;
    }
}
