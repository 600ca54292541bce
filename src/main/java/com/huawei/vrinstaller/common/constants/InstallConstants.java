/*
 * Defines the broadcast action sent when an install finishes, the names of its extras, failure
 * codes, install modes, and the text that identifies an allocation failure.
 */
package com.huawei.vrinstaller.common.constants;

/**
 * below constant references to install module
 **/
public class InstallConstants {
    public static final String ACTION_INSTALL_FINISH = "com.huawei.vrinstaller.ACTION_INSTALL_FINISH";

    /**
     * Extras carried with the finish action: the package name, the commit time and the task tag.
     */
    public static final String INTENT_INSTALL_EXTRA_PKGNAME = "install_package_name";

    public static final String INTENT_INSTALL_EXTRA_TIME = "install_commit_time";

    public static final String INTENT_INSTALL_EXTRA_TASK_TAG = "install_package_task_tag";

    /**
     * Default value for the commit time extra when none is set.
     */
    public static final long INTENT_INSTALL_EXTRA_TIME_DEFAULT = 0;

    /**
     * Message text that marks an install failure caused by lack of storage.
     */
    public static final String INSUFFICIENT_STORAGE = "Failed to allocate";

    /**
     * Failure codes 1 to 3: general failure, corrupted package or insufficient storage.
     */
    public static final int INSTALL_FAIL = 1;

    public static final int INSTALL_FAIL_PACKAGE_CORRUPTED = 2;

    public static final int INSTALL_FAIL_INSUFFICIENT_STORAGE = 3;

    /**
     * Zero means a normal install; 1 means an update.
     */
    public static final int INSTALL_MODE_NORMAL = 0;

    public static final int INSTALL_MODE_UPDATE = 1;

    private InstallConstants() {
    }
}
