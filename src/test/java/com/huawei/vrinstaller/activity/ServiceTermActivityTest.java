/*
 * Tests the terms page. Accepting stores the agreement and moves on to the install page with the
 * helmet type, declining asks before closing, and the permission tip opens a dialog that lists the
 * permissions. open() starts the page with helmet type 1, agreed() reads the stored flag, and
 * assertOpensInstallPage checks the next started activity and that the page finishes.
 */
package com.huawei.vrinstaller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.vrinstaller.ui.serviceterm.PermissionItem;
import com.huawei.vrinstaller.ui.serviceterm.PermissionNoticeUrlSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 13: the terms page.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTermActivityTest {
    /**
     * Each call builds a new activity, but shared preferences last for the whole test, so a later
     * open sees the agreement stored by an earlier one.
     */
    private static ServiceTermActivity open() {
        Intent intent = new Intent().putExtra("key_helmet_type", 1);
        return Robolectric.buildActivity(ServiceTermActivity.class, intent).setup().get();
    }

    private static boolean agreed() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.huawei.vrinstaller_preferences", Context.MODE_PRIVATE)
                .getBoolean("agreement", false);
    }

    private static void assertOpensInstallPage(ServiceTermActivity terms) {
        Intent next = shadowOf(terms).getNextStartedActivity();
        assertEquals(InstallActivity.class.getName(), next.getComponent().getClassName());
        // The -1 default makes the check fail if the helmet type is not passed on.
        assertEquals(1, next.getIntExtra("key_helmet_type", -1));
        assertTrue(terms.isFinishing());
    }

    @Test
    public void acceptStoresTheAgreementAndLaterLaunchesSkipThePage() {
        ServiceTermActivity terms = open();
        assertFalse(agreed());
        // The test expects a click on this view to store the agreement and open the install page.
        terms.findViewById(0x7f0a0033).performClick();
        assertTrue(agreed());
        assertOpensInstallPage(terms);

        // With the agreement stored, opening the page is expected to go straight to the install
        // page without any click.
        assertOpensInstallPage(open());
    }

    @Test
    public void declineAsksFirstAndExitCloses() {
        ServiceTermActivity terms = open();
        terms.findViewById(0x7f0a0032).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit VR Installer without accepting the terms?", shadowOf(dialog).getMessage().toString());
        // The negative button only closes the dialog; the page stays open and the agreement stays
        // unset.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(terms.isFinishing());
        terms.findViewById(0x7f0a0032).performClick();
        // The positive button exits the page, and no agreement is stored on that path.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(terms.isFinishing());
        assertFalse(agreed());
    }

    @Test
    public void permissionTipShowsTheFourPermissions() {
        ServiceTermActivity terms = open();
        TextView text = terms.findViewById(0x7f0a0036);
        Spanned spanned = (Spanned) text.getText();
        // Exactly one clickable span is expected, and it covers exactly the permission tip string.
        PermissionNoticeUrlSpan[] tips = spanned.getSpans(0, spanned.length(), PermissionNoticeUrlSpan.class);
        assertEquals(1, tips.length);
        assertEquals(terms.getString(com.huawei.vrinstaller.R.string.service_term_permission_tip),
                spanned.subSequence(spanned.getSpanStart(tips[0]), spanned.getSpanEnd(tips[0])).toString());

        // Calls the span's onClick directly, standing in for a tap on the link.
        tips[0].onClick(text);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.findViewById(com.huawei.vrinstaller.R.id.lv_permission);
        // The dialog lists four permissions, the fourth titled "location", and its heading gives
        // the same count.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("location", ((PermissionItem) list.getAdapter().getItem(3)).getTitle());
        assertEquals("The app uses 4 permissions", ((TextView) dialog.findViewById(
                com.huawei.vrinstaller.R.id.tv_permission_title)).getText().toString());

        // The dialog can be opened again once closed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the looper lets the dismissal finish before the span is clicked again.
        shadowOf(Looper.getMainLooper()).idle();
        tips[0].onClick(text);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
