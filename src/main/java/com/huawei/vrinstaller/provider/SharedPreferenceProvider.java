/*
 * A ContentProvider that lets another process write boolean values into this process's
 * SharedPreferences. Only insert does any work. A URI built as URI_SET_BOOLEAN_PREFIX plus a
 * preferences file name matches SET_BOOLEAN, and each Boolean entry in the ContentValues is then
 * written to that file under its key. query, getType, delete and update do nothing and return null
 * or 0.
 */
package com.huawei.vrinstaller.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.huawei.vrinstaller.common.util.SharedPrefUtil;

import java.util.Map;
import java.util.Set;

/**
 * ContentProvider for writing the host process SharedPreference
 */
public class SharedPreferenceProvider extends ContentProvider {
    public static final String AUTHORITIES
            = "com.huawei.vrinstaller.provider.sharedpreferenceprovider";

    public static final String URI_PREFIX = "content://";

    private static final String TAG = "VRInstaller_SharedPreferenceProvider";

    public static final String PATH_SEPARATOR = "/";

    public static final String PATH_WILDCARD = "*";

    public static final String PATH_SET_BOOLEAN = "setBoolean";

    /**
     * Callers append the preferences file name to this.
     */
    public static final String URI_SET_BOOLEAN_PREFIX =
            URI_PREFIX + AUTHORITIES + PATH_SEPARATOR + PATH_SET_BOOLEAN + PATH_SEPARATOR;

    /**
     * The match code that mUriMatcher returns for setBoolean URIs that have a file name.
     */
    private static final int SET_BOOLEAN = 1;

    private UriMatcher mUriMatcher;

    @Override
    public boolean onCreate() {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The wildcard matches exactly one path segment. So ".../setBoolean/prefs" matches, while
        // ".../setBoolean" or ".../setBoolean/a/b" does not, which is why setBoolean can read
        // segment index 1 without further checks.
        mUriMatcher.addURI(AUTHORITIES, PATH_SET_BOOLEAN + PATH_SEPARATOR + PATH_WILDCARD,
                SET_BOOLEAN);
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection,
            @Nullable String selection, @Nullable String[] selectionArgs,
            @Nullable String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Null values are ignored without logging. Insert always returns null, so callers never
        // get back a URI for the row they wrote.
        if (values != null) {
            switch (mUriMatcher.match(uri)) {
                case SET_BOOLEAN:
                    setBoolean(uri, values);
                    break;
                default:
                    Log.w(TAG, "insert unknown uri " + uri);
                    break;
            }
        }
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection,
            @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values,
            @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    private void setBoolean(@NonNull final Uri uri, @NonNull final ContentValues values) {
        Log.i(TAG, "cross-process setBoolean uri " + uri);
        // Segment 0 is "setBoolean" and segment 1 is the file name. For example,
        // ".../setBoolean/settings" writes to "settings".
        String name = uri.getPathSegments().get(1);
        Set<Map.Entry<String, Object>> valueSet = values.valueSet();
        for (Map.Entry<String, Object> entry : valueSet) {
            Object value = entry.getValue();
            // Values that are not Boolean are skipped without a log line. For example, {a=true,
            // b=1} writes only a.
            if (value instanceof Boolean) {
                SharedPrefUtil.writeBoolean(getContext(), name, entry.getKey(), (Boolean) value);
            }
        }
    }
}
