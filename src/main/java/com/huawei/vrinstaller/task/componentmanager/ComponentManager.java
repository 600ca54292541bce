/*
 * Defines what a downloadable component must provide: an update check against the config server,
 * the file to download, where it is saved and unpacked, and what to do after the download and
 * uncompress succeed or fail.
 */
package com.huawei.vrinstaller.task.componentmanager;

import android.content.Context;

import com.huawei.vrinstaller.task.configrequest.ConfigServerInfo;
import com.huawei.vrinstaller.task.configrequest.DownloadFileInfo;

/**
 * Abstract class, for ComponentManager to extend.
 *
 */

public abstract class ComponentManager {
    public abstract ConfigServerInfo checkUpdate(Context context, int componentType);

    public abstract void downloadAndUncompressFail(Context context);

    public abstract void downloadAndUncompressSuccess(Context context);

    public abstract String getComponentFilePath(Context context, int componentType);

    public abstract String getCompressedFilePath(Context context);

    public abstract DownloadFileInfo getDownloadFileInfo(Context context);

    public abstract String getSaveDir(Context context);
}
