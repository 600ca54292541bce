/*
 * Maps a task tag to its component manager: only "helmet_upgrade_file" yields the shared
 * HelmetUpgradeFileManager, and any other tag, null included, yields null.
 */
package com.huawei.vrinstaller.task.componentmanager;

/**
 * Helper of componentManager
 *
 */

public class ComponentManagerHelper {
    private static final String TASK_TAG_HELMET_UPGRADE_FILE = "helmet_upgrade_file";

    private ComponentManagerHelper() {
    }

    public static ComponentManager getComponentManagerByTag(String tag) {
        if (TASK_TAG_HELMET_UPGRADE_FILE.equals(tag)) {
            return HelmetUpgradeFileManager.getInstance();
        }
        return null;
    }
}
