/*
 * Extracts a zip archive into a folder for one component task and reports the outcome to a
 * listener. run looks up the ComponentManager by the task's tag, takes the archive path and target
 * folder from it, and calls uncompressZipFile. uncompressZipFile feeds each entry to unzipEntry,
 * which checks the entry's path with verifyFileName and writes its bytes. A running byte total is
 * carried across entries, so the size limit covers the whole archive rather than each file. A null
 * result means success, and any returned text reaches the listener as the failure reason.
 */
package com.huawei.vrinstaller.task.uncompress;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.vrinstaller.common.util.IoUtil;
import com.huawei.vrinstaller.listener.UncompressListener;
import com.huawei.vrinstaller.task.common.TaskTag;
import com.huawei.vrinstaller.task.componentmanager.ComponentManager;
import com.huawei.vrinstaller.task.componentmanager.ComponentManagerHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Uncompress task
 */
public class UncompressTask implements Runnable {
    private static final String TAG = "VRInstaller_UncompressTask";

    // buffer size
    private static final int UNCOMPRESS_BUFFER = 4096;

    // max file size 100MB
    private static final long SIZE_TOO_BIG = 100 * 1024 * 1024;
    // max count
    private static final int COUNT_TOO_MANY = 1024;

    // uncompress listener
    private UncompressListener mListener;

    // task tag
    private TaskTag mTaskTag;

    // context to use
    private Context mContext;

    public UncompressTask(@NonNull Context context,
                          @NonNull TaskTag taskTag,
                          @NonNull UncompressListener uncompressListener){
        mContext = context;
        mTaskTag = taskTag;
        mListener = uncompressListener;
    }

    // return null if success, return error message if failed.
    private String uncompressZipFile(String fileName, String savePath){

        Log.i(TAG, "uncompressZipFile " + fileName + " into " + savePath);

        // Uncompressed bytes written so far across all entries; each unzipEntry call returns it
        // increased by that entry's bytes.
        long zipSize = 0;

        int zipEntryCounts = 0;

        ZipInputStream zipInput = null;
        try {
            FileInputStream fis = new FileInputStream(fileName);
            zipInput = new ZipInputStream(new BufferedInputStream(fis));

            ZipEntry zipEntry;

            while ((zipEntry = zipInput.getNextEntry()) != null){
                zipSize = unzipEntry(savePath, zipInput, zipEntry, zipSize);
                // The count is checked only after the entry is written, so the error comes once
                // the 1025th entry is already on disk; an archive of exactly 1024 entries passes.
                zipEntryCounts ++;

                //too many files in zip
                if(zipEntryCounts > COUNT_TOO_MANY) {
                    return "error, zip file too many!";
                }

                //check zip file if valid
                if(zipSize > SIZE_TOO_BIG) {
                    return "error, zip file size too big!";
                }
            }
        } catch (IOException e) {
            // Any IOException ends the whole extraction, including a rejected entry path or the
            // size limit in unzipEntry. One without a message still returns an error text.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            // Runs on success and on every early return, so the archive stream is always handed to
            // IoUtil.closeIo.
            IoUtil.closeIo(zipInput);
        }

        Log.i(TAG, "zip size " + zipSize + ", zip entry counts " + zipEntryCounts);

        return null;
    }

    /**
     * Writes one entry under savePath and returns zipSize plus the bytes written; a directory
     * entry returns zipSize unchanged. A rejected path or reaching SIZE_TOO_BIG throws
     * IOException, which uncompressZipFile turns into its error text.
     */
    private long unzipEntry(String savePath, ZipInputStream zipInput, ZipEntry zipEntry, long zipSize) throws IOException {
        Log.i(TAG, "unzip entry " + zipEntry.getName());

        String filePath = verifyFileName(zipEntry.getName(), savePath);

        if(filePath == null){
            throw new IOException("verify entry file name failed.");
        }

        // A folder entry is only created. A file's parent folders are made before it is written.
        File file = new File(filePath);
        if (zipEntry.isDirectory()) {
            file.mkdirs();
            return zipSize;
        }
        // filePath lies strictly under savePath after verifyFileName, so it always has a parent
        // folder here.
        file.getParentFile().mkdirs();

        BufferedOutputStream bufferOutput = null;
        try {
            byte[] buffer = new byte[UNCOMPRESS_BUFFER];
            int length = 0;

            FileOutputStream fos = new FileOutputStream(filePath);
            bufferOutput = new BufferedOutputStream(fos, UNCOMPRESS_BUFFER);

            // Reads stop once the running total reaches the limit, and one 4096-byte read can
            // overshoot it: a total of 104,855,000 plus 4096 gives 104,859,096, above 104,857,600,
            // so the loop ends and the check below throws.
            while (zipSize < SIZE_TOO_BIG) {
                length = zipInput.read(buffer, 0, UNCOMPRESS_BUFFER);
                if (length == -1) {
                    break;
                }
                bufferOutput.write(buffer, 0, length);
                zipSize += length;
            }

            //check zip file if valid
            if(zipSize >= SIZE_TOO_BIG){
                // The test is >=, so a total that lands exactly on the limit also fails; the
                // partly written file stays where it is.
                throw new IOException("error, zip file size too big!");
            }
            bufferOutput.flush();
        }
        finally{
            IoUtil.closeIo(bufferOutput);
        }

        return zipSize;
    }

    //prevent Directory Traversal Vulnerability
    private String verifyFileName(String entryName, String savePath){
        // Returns the canonical path of entryName resolved against savePath, or null when it falls
        // outside savePath. Canonical paths collapse '..' and resolve links, so with savePath
        // /data/x the entry '../y' becomes /data/y and fails the prefix test. Appending
        // File.separator keeps /data/xy from passing as inside /data/x, and also rejects an entry
        // that resolves to savePath itself.
        String filePath = null;

        try {
            File file = new File(savePath, entryName);
            filePath = file.getCanonicalPath();

            if (!filePath.startsWith(new File(savePath).getCanonicalPath() + File.separator)) {
                Log.w(TAG, "wrong entry path, stop uncompress!");
                filePath = null;
            }

        } catch (IOException e) {
            Log.w(TAG, "wrong when getCanonicalPath");
            filePath = null;
        }

        return filePath;
    }

    @Override
    public void run() {
        Log.i(TAG, "UncompressTask " + mTaskTag + " start.");

        // Returns without any listener callback, as does the missing-manager case below.
        if(mContext == null || mListener == null || mTaskTag == null){
            Log.e(TAG, "parameters error! stop to uncompressZipFile.");
            return;
        }

        ComponentManager componentManager
                = ComponentManagerHelper.getComponentManagerByTag(mTaskTag.getTag());
        if(componentManager == null){
            Log.e(TAG, "can not get correct component manager with " + mTaskTag.getTag());
            return;
        }

        String saveDir = componentManager.getSaveDir(mContext);
        String filePath = componentManager.getCompressedFilePath(mContext);

        // An empty archive path or target folder is reported as a failure before any file is
        // opened.
        if(TextUtils.isEmpty(filePath) || TextUtils.isEmpty(saveDir)){
            mListener.onUncompressFail(mTaskTag, "No zip file.");
            return;
        }

        String result = uncompressZipFile(filePath, saveDir);

        // uncompressZipFile returns null on success, which isEmpty counts as empty.
        if(TextUtils.isEmpty(result)){
            mListener.onUncompressSuccess(mTaskTag);
        }
        else{
            mListener.onUncompressFail(mTaskTag, result);
        }
    }
}
