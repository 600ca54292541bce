/*
 * Drives the install page end to end against the replacement update server, which serves from a
 * temporary folder. setUp starts the server, switches the phone to wifi and binds MainService;
 * tearDown stops the server. Each test publishes the apk list, the apks or the helmet file, opens
 * the page and sends a connectivity broadcast that starts the list request. It then waits with
 * Phone.waitFor for views to appear, plays the package installer through finishInstalls, and
 * checks row icons, unpacked files, stored settings and the next activity started.
 */
package com.huawei.vrinstaller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.vrinstaller.Phone;
import com.huawei.vrinstaller.R;
import com.huawei.vrinstaller.service.MainService;
import com.huawei.vrinstaller.ui.listview.ListViewAdapter;
import com.huawei.vrinstaller.ui.listview.ListViewHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import replacement.UpdateServer;

/**
 * Jobs 14 to 16 and 21: the install page, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallActivityTest {
    /**
     * Each test gets a fresh root that is deleted afterwards, so files published by one test are
     * never served to another.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private UpdateServer mServer;

    private Application mApp;

    private ServiceController<MainService> mService;

    /**
     * Holds the session ids already ended across finishInstalls calls in one test, so a later call
     * waits only for new commits, for example after a retry.
     */
    private final Set<Integer> mFinishedSessions = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = Phone.startServer(mFolder.getRoot());
        Phone.network("wifi");
        // Binding first registers MainService's binder, which is then handed to any bindService
        // call the page makes.
        mService = Phone.bindMainService();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void publishApkList() throws Exception {
        Phone.publishApkList(mFolder.getRoot());
        Phone.offerApks(mFolder.getRoot());
    }

    /**
     * Publishes the helmet's update file, and marks the helmet as needing it.
     */
    private void publishHelmetFile(byte[] content) throws Exception {
        // Version 5 under the headset file name, stored at the data/name/version/fileId path that
        // Phone.publish builds; the preference flag is what makes the page list this file.
        Phone.publish(mFolder.getRoot(), Phone.HEADSET_FILE, 5, "Headset_update_file.zip", content);
        mApp.getSharedPreferences("com.huawei.vrinstaller_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("helmet_upgrade_flag", true).commit();
    }

    private InstallActivity open(Intent intent) {
        InstallActivity activity = Robolectric.buildActivity(InstallActivity.class, intent).setup().get();
        // Runs the work that creation posted to the main looper before the test looks at any view.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Opens the page, lets the list load and taps install.
     */
    private InstallActivity openAndInstall() throws Exception {
        InstallActivity activity = open(new Intent());
        // The list request in these tests starts only after the connectivity broadcast, which
        // networkChanged sends and then idles the looper.
        Phone.networkChanged();
        Phone.waitFor(() -> visible(activity, R.id.installButton));
        activity.findViewById(R.id.installButton).performClick();
        return activity;
    }

    private static boolean visible(InstallActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean shown(InstallActivity activity, int row, int icon) {
        // The page updates the icons of the rows on screen.
        View shownRow = ((ListView) activity.findViewById(R.id.list)).getChildAt(row);
        return shownRow != null && shownRow.findViewById(icon).getVisibility() == View.VISIBLE;
    }

    private void finishInstalls(int count, int status) throws Exception {
        Phone.finishInstalls(mService, mFinishedSessions, count, status);
    }

    /**
     * Besides the main entry, the archive holds a folder entry and a file under another folder, so
     * the test can check that unpacking creates both directories and nested paths.
     */
    private static byte[] zip(String entry, byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content);
            // A folder, and a file in another.
            zip.putNextEntry(new ZipEntry("notes/"));
            zip.putNextEntry(new ZipEntry("docs/readme.txt"));
            zip.write(content);
        }
        return bytes.toByteArray();
    }

    @Test
    public void installDownloadsInstallsUncompressesAndWelcomes() throws Exception {
        publishApkList();
        publishHelmetFile(zip("vr_glass.dfu", "dfu body".getBytes(StandardCharsets.UTF_8)));
        InstallActivity activity = open(new Intent().putExtra("key_helmet_type", 0));
        Phone.networkChanged();
        Phone.waitFor(() -> visible(activity, R.id.installButton));
        // The zip is only a few dozen bytes, so it shows as 0.0 MB; the launcher is 3 * MB / 2 =
        // 1.5 MB and the handle MB / 2 = 0.5 MB, and the other device's app is left out.
        assertEquals(List.of("Headset_update_file.zip ( 0.0 MB )", "VR Launcher ( 1.5 MB )",
                "VR Handle ( 0.5 MB )"), Phone.rows(activity));

        activity.findViewById(R.id.installButton).performClick();
        // Checked straight after the click, before the looper runs, so this is the text the click
        // itself sets.
        assertEquals(mApp.getString(R.string.install_loading),
                ((TextView) activity.findViewById(R.id.loading_textView)).getText().toString());
        // The helmet row succeeds without the installer: the test expects the download to be
        // unpacked into the files folder and the zip to be removed.
        Phone.waitFor(() -> shown(activity, 0, R.id.task_success));
        File dfu = new File(mApp.getFilesDir(), "vr_glass.dfu");
        assertEquals("dfu body", new String(Files.readAllBytes(dfu.toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(mApp.getFilesDir(), "notes").isDirectory());
        assertTrue(new File(mApp.getFilesDir(), "docs/readme.txt").isFile());
        assertFalse(new File(mApp.getFilesDir(), "Headset_update_file.zip").exists());
        // No install session has finished yet, so the launcher row must still lack its success
        // icon.
        assertFalse(shown(activity, 1, R.id.task_success));

        // Waits for two commits, one at a time, and hands each a success status.
        finishInstalls(2, PackageInstaller.STATUS_SUCCESS);
        Phone.waitFor(() -> shown(activity, 1, R.id.task_success) && shown(activity, 2, R.id.task_success));
        Intent welcome = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue(welcome.getBooleanExtra("need_start_vrhandle", false));
    }

    @Test
    public void installPageListsTheVrAppsForThisDevice() throws Exception {
        publishApkList();
        InstallActivity activity = open(new Intent());
        Phone.networkChanged();
        Phone.waitFor(() -> visible(activity, R.id.installButton));
        assertEquals(List.of("VR Launcher ( 1.5 MB )", "VR Handle ( 0.5 MB )"), Phone.rows(activity));
        // The button's total is the sum of the rows: 1.5 + 0.5 = 2.0 MB.
        assertEquals("Install ( 2.0 MB )", ((TextView) activity.findViewById(R.id.installButton)).getText());

        // A row view that the list recycles for the other task shows that task and takes its
        // status; the status stays with the task for a row drawn later.
        ListView list = activity.findViewById(R.id.list);
        ListViewAdapter adapter = (ListViewAdapter) list.getAdapter();
        // Passing row 0's view as convertView makes the adapter reuse it for position 1.
        View recycled = adapter.getView(1, list.getChildAt(0), list);
        assertEquals("VR Handle ( 0.5 MB )", ((TextView) recycled.findViewById(R.id.task_text_view)).getText());
        // Item 1's first element is the handle's task; the icon is checked on the reused view and
        // again on a new view, which proves the status is kept with the task and not with the
        // view.
        ListViewHelper.showTaskSuccessIcon(list, adapter, adapter.getItem(1).first);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.task_success).getVisibility());
        View redrawn = adapter.getView(1, null, list);
        assertEquals(View.VISIBLE, redrawn.findViewById(R.id.task_success).getVisibility());
        // The filtered list is expected in Settings.Global with the published version 3, only this
        // device's two apps, and the published order.
        String stored = Settings.Global.getString(mApp.getContentResolver(), "VRInstaller_VRApkList");
        JSONObject apkList = new JSONObject(stored);
        assertEquals(3, apkList.getInt("version"));
        assertEquals(2, apkList.getJSONArray("config").length());
        assertEquals("com.huawei.vrhandle", apkList.getJSONArray("config").getJSONObject(1).getString("pkgName"));
    }

    @Test
    public void withoutAListOrANetworkThePageOffersRetryOrNetworkSettings() throws Exception {
        // No apk list is published yet, so the request fails even though the helmet file is there.
        publishHelmetFile(new byte[Phone.MB]);
        InstallActivity activity = open(new Intent().putExtra("key_helmet_type", 0));
        Phone.networkChanged();
        Phone.waitFor(() -> visible(activity, R.id.hint_retry_request_layout));
        assertFalse(visible(activity, R.id.loading_layout));
        assertFalse(visible(activity, R.id.installButton));

        // With the list but none of its apps in the store, the helmet file is listed and the
        // request still fails.
        Phone.publishApkList(mFolder.getRoot());
        activity.findViewById(R.id.retryRequestButton).performClick();
        Phone.waitFor(() -> !visible(activity, R.id.loading_layout));
        assertTrue(visible(activity, R.id.hint_retry_request_layout));
        assertFalse(visible(activity, R.id.installButton));

        // Retry, once the store has them: nothing from the failed attempt is counted twice.
        Phone.offerApks(mFolder.getRoot());
        activity.findViewById(R.id.retryRequestButton).performClick();
        Phone.waitFor(() -> visible(activity, R.id.installButton));
        assertEquals(List.of("Headset_update_file.zip ( 1.0 MB )", "VR Launcher ( 1.5 MB )",
                "VR Handle ( 0.5 MB )"), Phone.rows(activity));
        assertEquals("Install ( 3.0 MB )", ((TextView) activity.findViewById(R.id.installButton)).getText());

        // With no network, a newly opened page shows the network settings prompt without waiting
        // for a broadcast.
        Phone.network("none");
        InstallActivity offline = open(new Intent());
        assertTrue(visible(offline, R.id.hint_set_network_layout));
        assertTrue(visible(offline, R.id.setNetworkButton));
        assertFalse(visible(offline, R.id.loading_layout));
    }

    @Test
    public void aCorruptApkFailsItsRowAndRetryInstallsIt() throws Exception {
        publishApkList();
        // A stale part of the handle apk is in the cache: the download resumes after it, and the
        // whole no longer matches the store's sha256.
        File stale = new File(mApp.getFilesDir(), "com_huawei_vrhandle_2.1.apk");
        Files.write(stale.toPath(), new byte[1000]);
        InstallActivity activity = openAndInstall();
        // Installs run one at a time, in the order the downloads end; only the launcher commits.
        finishInstalls(1, PackageInstaller.STATUS_SUCCESS);
        Phone.waitFor(() -> visible(activity, R.id.retryButton));
        assertTrue(shown(activity, 0, R.id.task_success));
        assertTrue(shown(activity, 1, R.id.task_fail));
        // A single committed session shows that the corrupt handle apk never reached the
        // installer.
        assertEquals(1, Phone.committed());

        // Retrying is expected to download the handle again and commit one new session, which
        // finishInstalls counts on top of the ids already ended.
        activity.findViewById(R.id.retryButton).performClick();
        finishInstalls(1, PackageInstaller.STATUS_SUCCESS);
        Phone.waitFor(() -> shown(activity, 1, R.id.task_success));
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelAsksThenStopsTheServiceAndClosesThePage() throws Exception {
        publishApkList();
        InstallActivity activity = openAndInstall();

        // The back key asks too.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Cancel the installation?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The back key only opens the dialog; the page stays open.
        assertFalse(activity.isFinishing());
        // Dismissing this dialog makes the next getLatestAlertDialog return the one opened by the
        // cancel button.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        activity.findViewById(R.id.cancelButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel the installation?", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        // In this dialog the negative button confirms cancelling: after the looper runs, the page
        // finishes and MainService stops itself.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
    }

    @Test
    public void losingTheNetworkPausesTheRunAndWifiResumesIt() throws Exception {
        publishApkList();
        InstallActivity activity = openAndInstall();
        // Dropping the network mid-run is expected to fail both rows before any session is
        // committed.
        Phone.network("none");
        Phone.networkChanged();
        Phone.waitFor(() -> shown(activity, 0, R.id.task_fail) && shown(activity, 1, R.id.task_fail));
        assertEquals(0, Phone.committed());

        // Once wifi returns, the run resumes, and both apps commit and succeed without a retry
        // tap.
        Phone.network("wifi");
        Phone.networkChanged();
        finishInstalls(2, PackageInstaller.STATUS_SUCCESS);
        Phone.waitFor(() -> shown(activity, 0, R.id.task_success) && shown(activity, 1, R.id.task_success));
    }

    @Test
    public void retailDemoProtectionIsBroadcastOnce() {
        // The page is opened twice, but the protection broadcast is expected only once.
        open(new Intent());
        open(new Intent());
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if ("com.huawei.retaildemo.action.PACKAGE_CHANGED".equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        assertEquals(1, sent.size());
        assertEquals("addDisallowedUninstallPackages", sent.get(0).getStringExtra("type"));
        assertTrue(sent.get(0).getStringExtra("packageNames").contains("com.huawei.vrhandle"));
    }
}
