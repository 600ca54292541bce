package com.huawei.vrservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.huawei.vrinstaller.Phone;
import com.huawei.vrinstaller.R;
import com.huawei.vrinstaller.activity.InstallActivity;
import com.huawei.vrinstaller.activity.ServiceTermActivity;
import com.huawei.vrinstaller.service.MainService;

import helmet.ShadowVRHelmetUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashSet;

import replacement.UpdateServer;

/**
 * Starts the app in its host, Robolectric (the README's start command). It does the phone's part
 * and no more: a helmet is plugged in, the client app asks for it to be prepared, the helmet
 * sends a few frames, and it is unplugged. Then the screen that opens is used as the user would:
 * the terms are accepted, and the install page installs the VR apps from the replacement server,
 * with the package installer played. It prints what the client gets and what the screens show.
 * Not one of the tests: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void start() throws Exception {
        Helmet phone = new Helmet(true);
        // An earlier check left an update of the VR apps pending.
        Settings.Global.putInt(phone.app.getContentResolver(), "vr_need_update", 1);
        System.out.println("helmet attached: " + phone.helmet().getProductName());
        ISysServiceInterface sys = phone.attach(phone.helmet());
        System.out.println("client got 1001 with the system binder; calls executeTask(2202)");
        sys.executeTask(2202, new ArrayList<>());
        ShadowVRHelmetUtils.FRAMES.add(ShadowVRHelmetUtils.frame(2, 0, 0, 0));
        ShadowVRHelmetUtils.FRAMES.add(ShadowVRHelmetUtils.frame(6, 1));
        ShadowVRHelmetUtils.FRAMES.add(ShadowVRHelmetUtils.frame(5, 0, 0, 15));
        for (int i = 0; i < 6; i++) {
            Message message = phone.nextClientMessage();
            System.out.println("client got " + message.what
                    + (message.obj != null ? " " + message.obj : "")
                    + (message.getData().isEmpty() ? "" : " " + message.getData()));
        }
        phone.detach();
        System.out.println("helmet detached; VR mode off");
        Intent screen = shadowOf(phone.app).getNextStartedActivity();
        System.out.println("screen opened: " + (screen == null ? "none" : screen.getComponent().getClassName()));

        // The installer, against the replacement server: the terms are accepted and the VR apps
        // installed.
        Phone.publishApkList(mFolder.getRoot());
        Phone.offerApks(mFolder.getRoot());
        UpdateServer server = Phone.startServer(mFolder.getRoot());
        ServiceController<MainService> installerService = Phone.bindMainService();
        Phone.network("wifi");
        ServiceTermActivity terms = Robolectric.buildActivity(ServiceTermActivity.class, screen).setup().get();
        terms.findViewById(R.id.term_accept).performClick();
        System.out.println("terms accepted");
        Intent next = shadowOf(terms).getNextStartedActivity();
        InstallActivity install = Robolectric.buildActivity(InstallActivity.class, next).setup().get();
        Phone.networkChanged();
        TextView button = install.findViewById(R.id.installButton);
        Phone.waitFor(() -> button.getVisibility() == View.VISIBLE);
        for (String row : Phone.rows(install)) {
            System.out.println("row: " + row);
        }
        System.out.println("button: " + button.getText() + "; tapped");
        button.performClick();
        Phone.finishInstalls(installerService, new HashSet<>(), 2, PackageInstaller.STATUS_SUCCESS);
        Phone.waitFor(() -> shadowOf(install).peekNextStartedActivity() != null);
        System.out.println("progress: "
                + ((TextView) install.findViewById(R.id.installProgress)).getText());
        System.out.println("screen opened: "
                + shadowOf(install).getNextStartedActivity().getComponent().getClassName());
        server.stop();
    }
}
