package com.huawei.vrservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;
import android.provider.Settings;

import helmet.ShadowVRHelmetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Starts the app in its host, Robolectric (the README's start command). It does the phone's part
 * and no more: a helmet is plugged in, the client app asks for it to be prepared, the helmet
 * sends a few frames, and it is unplugged. It prints what the client gets and the screen that
 * opens. Not one of the tests: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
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
    }
}
