package com.huawei.vrservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.display.DisplayManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemProperties;

import com.huawei.android.media.AudioSystemEx;
import com.huawei.vrinstaller.Phone;
import com.huawei.vrservice.manager.VRModeManager;

import helmet.ShadowVRHelmetUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper that plays the phone around a helmet session: the VR property and display, the
 * installed VR apps, the USB broadcasts, the host starting VRService, and the client app, whose
 * Messenger records what it gets.
 */
public final class Helmet {
    public static final List<String> VR_APPS = List.of("com.huawei.hvrsdkserverapp", "com.huawei.vrlauncherx",
            "com.huawei.appmarket.vr", "com.youku.vr", "com.huawei.vrhandle", "com.huawei.himovie.vr");

    public final Application app = RuntimeEnvironment.getApplication();

    public final BlockingQueue<Message> clientMessages = new LinkedBlockingQueue<>();

    public ServiceController<VRService> service;

    private final HandlerThread mClientThread = new HandlerThread("client");

    /**
     * A phone that supports VR, with the VR display on, the client app and, if asked, the VR apps.
     */
    public Helmet(boolean vrAppsInstalled) {
        ShadowVRHelmetUtils.reset();
        SystemProperties.set("ro.vr.surport", "true");
        int display = ShadowDisplayManager.addDisplay("");
        shadowOf(app.getSystemService(DisplayManager.class).getDisplay(display)).setName("HUAWEI VR Display");
        if (vrAppsInstalled) {
            for (String pkg : VR_APPS) {
                PackageInfo info = new PackageInfo();
                info.packageName = pkg;
                info.setLongVersionCode(10);
                shadowOf(app.getPackageManager()).installPackage(info);
            }
        }
        usbHeadset(false);
        mClientThread.start();
        Messenger client = new Messenger(new Handler(mClientThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                clientMessages.add(copy);
            }
        });
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.huawei.vrlauncherx", "com.huawei.client.vrservice.VRService"),
                client.getBinder());
    }

    /**
     * Plays the audio system, which sets usb_voice_headset_plugin as the helmet's USB headset comes
     * up or goes.
     */
    public static void usbHeadset(boolean up) {
        AudioSystemEx.setParameters("usb_voice_headset_plugin=" + up);
    }

    public static UsbDevice device(int productId, String productName) {
        return ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, 4817), ClassParameter.from(int.class, productId),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "HUAWEI"), ClassParameter.from(String.class, productName),
                ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class,
                        new UsbConfiguration[0]),
                ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN0001";
                    }
                }), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
    }

    /**
     * Sends the USB broadcast, and plays the host: the service the receiver started is created and
     * handed the intent.
     */
    public Intent usb(String action, UsbDevice device) throws Exception {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
        Intent started;
        // Binds are recorded among the started services too; the host starts VRService.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !VRService.class.getName().equals(started.getComponent().getClassName()));
        if (started != null) {
            if (service == null) {
                service = Robolectric.buildService(VRService.class, started).create();
            }
            service.get().onStartCommand(started, 0, 1);
        }
        return started;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets time pass on the phone's clock, which delayed messages follow.
     */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public UsbDevice helmet() {
        return device(4242, ShadowVRHelmetUtils.product);
    }

    /**
     * Plugs the helmet in and returns the binder the client got with 1001.
     */
    public ISysServiceInterface attach(UsbDevice device) throws Exception {
        usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        Message connect = nextClientMessage();
        if (connect.what != 1001) {
            throw new AssertionError("client got " + connect.what);
        }
        return ISysServiceInterface.Stub.asInterface(connect.getData().getBinder("system_service_binder"));
    }

    /**
     * Plugs the helmet in, and the client asks for the helmet to be prepared; the client then has
     * 1011 and 1002 waiting.
     */
    public ISysServiceInterface attachAndPrepare() throws Exception {
        ISysServiceInterface sys = attach(helmet());
        sys.executeTask(2202, new ArrayList<>());
        return sys;
    }

    /**
     * Unplugs the helmet; the session ends once the static check finds it gone.
     */
    public void detach() throws Exception {
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE,
                helmet()));
        Phone.waitFor(() -> {
            advance(100);
            return !VRModeManager.getInstance().isVREnvironment() && shadowOf(service.get()).isStoppedBySelf();
        });
    }

    /**
     * The next client message that isn't one of the codes to skip.
     */
    public Message nextClientMessageOtherThan(int... skip) throws Exception {
        while (true) {
            Message message = nextClientMessage();
            if (Arrays.stream(skip).noneMatch(code -> code == message.what)) {
                return message;
            }
        }
    }

    public Message nextClientMessage() throws Exception {
        Message message = null;
        long end = System.currentTimeMillis() + 10000;
        while (message == null && System.currentTimeMillis() < end) {
            idle();
            message = clientMessages.poll(20, TimeUnit.MILLISECONDS);
        }
        if (message == null) {
            throw new AssertionError("no client message");
        }
        return message;
    }

}
