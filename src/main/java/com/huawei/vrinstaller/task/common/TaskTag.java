package com.huawei.vrinstaller.task.common;

import android.support.annotation.NonNull;

/**
 * The tag  of task, to uniquely label a task.
 *
 */
public final class TaskTag {
    public static final int TASK_TYPE_APK = 0;
    public static final int TASK_TYPE_COMPONENT = 1;

    private String mTag;
    private int mTaskType;

    /**
     * Two tags are equal when their tag strings are equal. The task type is ignored, so tags of
     * different types but with the same string count as one key.
     */
    public TaskTag(int taskType, @NonNull String tag) {
        mTaskType = taskType;
        mTag = tag;
    }

    /**
     * TaskTag tag is used as a unique tag of a task, so that it can be taken as a key to store task in hash table.
     */
    @Override
    public final boolean equals(Object obj) {
        return !(obj instanceof TaskTag) ? false : mTag.equals(((TaskTag) obj).mTag);
    }

    public final String getTag() {
        return mTag;
    }

    public final int getTaskType() {
        return mTaskType;
    }

    @Override
    public final int hashCode() {
        // Hashes the tag alone so that it matches equals.
        return mTag.hashCode();
    }

    @NonNull
    @Override
    public final String toString() {
        return mTag;
    }
}
