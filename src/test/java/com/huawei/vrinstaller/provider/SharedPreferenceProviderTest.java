/*
 * Checks that an insert through the provider's content URI writes Boolean values into the
 * preferences file named by the last path segment. The same insert ignores values of other types,
 * and writes nothing when the first path segment is not setBoolean.
 */
package com.huawei.vrinstaller.provider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 20: another process sets a boolean preference through the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedPreferenceProviderTest {
    @Test
    public void insertSetsBooleansAndSkipsOtherValues() {
        // Registering under this authority lets the resolver route the content URIs below to the
        // provider; without it the inserts reach nothing.
        Robolectric.setupContentProvider(SharedPreferenceProvider.class,
                "com.huawei.vrinstaller.provider.sharedpreferenceprovider");
        Context context = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("helmet_upgrade_flag", true);
        // A String "true" rather than a Boolean, to show values are not parsed or converted.
        values.put("not_a_boolean", "true");
        // The path holds the operation, setBoolean, and then the name of the preferences file to
        // write.
        context.getContentResolver().insert(Uri.parse("content://com.huawei.vrinstaller.provider."
                + "sharedpreferenceprovider/setBoolean/com.huawei.vrinstaller_preferences"), values);

        SharedPreferences prefs = context.getSharedPreferences("com.huawei.vrinstaller_preferences",
                Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("helmet_upgrade_flag", false));
        // The String value was skipped rather than stored in some other form.
        assertFalse(prefs.contains("not_a_boolean"));

        // Any other path writes nothing.
        context.getContentResolver().insert(Uri.parse("content://com.huawei.vrinstaller.provider."
                + "sharedpreferenceprovider/setString/other_preferences"), values);
        // The same values under setString leave the named file without the key.
        assertFalse(context.getSharedPreferences("other_preferences", Context.MODE_PRIVATE)
                .contains("helmet_upgrade_flag"));
    }
}
