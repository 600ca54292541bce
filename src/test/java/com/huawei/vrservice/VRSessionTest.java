/*
 * Drives helmet sessions end to end under Robolectric. Each test builds a Helmet, attaches and
 * prepares it, then feeds frames or shadow fields through ShadowVRHelmetUtils and reads what the
 * service tells the client, one message at a time and in order. The frame queue and the shadow's
 * static fields are shared between the test and the service. Because of that, the tests often wait
 * with Phone.waitFor or move the clock with Helmet.advance before they assert. Most tests end with
 * detach; the last two end the session themselves, through the shadow's connected flag being false
 * or through a reboot broadcast.
 */
package com.huawei.vrservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.huawei.android.media.AudioSystemEx;
import com.huawei.vrinstaller.Phone;
import com.huawei.vrservice.manager.VRModeManager;

import helmet.ShadowVRHelmetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.util.List;

/**
 * Jobs 2 to 6: helmet sessions, from prepare to exit.
 */
@RunWith(RobolectricTestRunner.class)
public class VRSessionTest {
    @Test
    public void prepareSendsHelmetInfoThenFramesReachTheClient() throws Exception {
        Helmet phone = new Helmet(true);
        phone.attachAndPrepare();
        // The client's first three messages are expected in this order: 1011 carrying the helmet's
        // product, version and serial, then 1002 with obj 1, then 1003.
        Message info = phone.nextClientMessage();
        assertEquals(1011, info.what);
        assertEquals("HUAWEI GLASS CV10", info.getData().getString("HelmetProduct"));
        assertEquals("1.0.2", info.getData().getString("HelmetVersion"));
        assertEquals("SN0001", info.getData().getString("HelmetSerialNumber"));
        Message proximity = phone.nextClientMessage();
        assertEquals(1002, proximity.what);
        assertEquals(1, proximity.obj);
        // The monitor's start reports the helmet as worn.
        assertEquals(1003, phone.nextClientMessage().what);

        // Eight frames go on the queue, but the assertions below expect only seven messages, read
        // in queue order, so one frame is expected to give none. The first frame has its second
        // byte replaced before it is queued.
        byte[] wrongHeader = ShadowVRHelmetUtils.frame(2, 0, 0, 0);
        wrongHeader[1] = 0x43;
        ShadowVRHelmetUtils.FRAMES.add(wrongHeader);
        ShadowVRHelmetUtils.FRAMES.add(ShadowVRHelmetUtils.frame(2, 0, 0, 0));
        ShadowVRHelmetUtils.FRAMES.add(ShadowVRHelmetUtils.frame(2, 0, 0, 1));
        ShadowVRHelmetUtils.FRAMES.add(ShadowVRHelmetUtils.frame(6, 1));
        ShadowVRHelmetUtils.FRAMES.add(ShadowVRHelmetUtils.frame(5, 0, 0, 15));
        ShadowVRHelmetUtils.FRAMES.add(ShadowVRHelmetUtils.frame(5, 0, 0, 3));
        ShadowVRHelmetUtils.FRAMES.add(ShadowVRHelmetUtils.frame(4));
        ShadowVRHelmetUtils.FRAMES.add(ShadowVRHelmetUtils.frame(7, 0, 0, 1));
        assertEquals(1004, phone.nextClientMessage().what);
        assertEquals(1003, phone.nextClientMessage().what);
        Message headset = phone.nextClientMessage();
        assertEquals(1005, headset.what);
        assertEquals(true, headset.obj);
        assertEquals(1006, phone.nextClientMessage().what);
        assertEquals(1007, phone.nextClientMessage().what);
        assertEquals(1010, phone.nextClientMessage().what);
        Message overHot = phone.nextClientMessage();
        assertEquals(1012, overHot.what);
        assertEquals(1, overHot.obj);
        // Once the audio system has the USB headset up, a plug on this type-1 helmet turns the
        // glass headset on and tells the client nothing; an unplug gives 1005 false.
        Helmet.usbHeadset(true);
        ShadowVRHelmetUtils.FRAMES.add(ShadowVRHelmetUtils.frame(6, 1));
        ShadowVRHelmetUtils.FRAMES.add(ShadowVRHelmetUtils.frame(6, 0));
        Message unplugged = phone.nextClientMessage();
        assertEquals(1005, unplugged.what);
        assertEquals(false, unplugged.obj);
        assertEquals("on", AudioSystemEx.getParameters("vr_glass_headset"));

        // The first heartbeat sets the helmet's clock; a gap of over two seconds is a loss, and
        // the next heartbeat a reconnect.
        ShadowVRHelmetUtils.FRAMES.add(ShadowVRHelmetUtils.frame(3));
        // Waiting for timeStamp to turn positive makes sure the first heartbeat was handled before
        // the clock moves. Advancing 2500 ms, past the 2000 allowed, should then give 1009.
        Phone.waitFor(() -> ShadowVRHelmetUtils.timeStamp > 0);
        Helmet.advance(2500);
        assertEquals(1009, phone.nextClientMessage().what);
        ShadowVRHelmetUtils.FRAMES.add(ShadowVRHelmetUtils.frame(3));
        assertEquals(1008, phone.nextClientMessage().what);
        phone.detach();
    }

    @Test
    public void theClientsBinderCallsReachTheHelmet() throws Exception {
        Helmet phone = new Helmet(true);
        // The returned interface is the client's handle. Each call passes a type code and a list
        // of arguments, and the list is empty for the getters here.
        ISysServiceInterface sys = phone.attachAndPrepare();
        // The shadow's battery and error code are set before the calls so the getters can be
        // checked against known values: 2102 should give 64, and 2105 should give "E12".
        ShadowVRHelmetUtils.battery = 64;
        ShadowVRHelmetUtils.errorCode = "E12";
        assertEquals(1, sys.getInt(2101, List.of()));
        assertEquals(64, sys.getInt(2102, List.of()));
        assertEquals(1, sys.getInt(2104, List.of()));
        assertEquals(1, sys.getInt(2108, List.of()));
        assertEquals("E12", sys.getString(2105, List.of()));
        assertTrue(sys.getBoolean(2107, List.of()));
        // Task 2205 is expected to succeed and to leave the error code reading "0".
        assertTrue(sys.executeTask(2205, List.of()));
        assertEquals("0", sys.getString(2105, List.of()));

        // The test does not assume set lands at once. It waits on the shadow's brightness before
        // reading it back through 2103.
        sys.set(2001, List.of(7));
        Phone.waitFor(() -> ShadowVRHelmetUtils.brightness == 7);
        assertEquals(7, sys.getInt(2103, List.of()));
        // A second brightness of 10 follows, then low power 0. The wait is on the low-power value,
        // sent after the 10, and after it the test expects brightness still 7 and the saved record
        // 7, so the 10 is expected never to reach the helmet.
        sys.set(2001, List.of(10));
        sys.set(2002, List.of(0));
        Phone.waitFor(() -> ShadowVRHelmetUtils.lowPowerMode == 0);
        assertEquals(7, ShadowVRHelmetUtils.brightness);
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(phone.app)
                .getInt("helmet_brightness_record", -1));
        // A getter type through the wrong call, and an unknown type, are refused.
        assertThrows(RemoteException.class, () -> sys.getInt(2105, List.of()));
        assertThrows(RemoteException.class, () -> sys.executeTask(2101, List.of()));

        // Another app without either VR permission gets nothing.
        PackageInfo stranger = new PackageInfo();
        stranger.packageName = "com.example.stranger";
        shadowOf(phone.app.getPackageManager()).installPackage(stranger);
        // Uid 10150 maps only to the stranger package, which holds no permissions, and Binder then
        // reports that uid as the caller.
        shadowOf(phone.app.getPackageManager()).setPackagesForUid(10150, "com.example.stranger");
        ShadowBinder.setCallingUid(10150);
        // The parcel is written by hand in the order the binder stub reads it: interface token,
        // type code, argument list. A false from transact means the call was not handled.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.huawei.vrservice.ISysServiceInterface");
        data.writeInt(2102);
        data.writeList(List.of());
        assertFalse(sys.asBinder().transact(2, data, Parcel.obtain(), 0));
        // Puts the calling uid back, so the detach below runs as the test's own uid.
        ShadowBinder.reset();
        phone.detach();
    }

    @Test
    public void aVolumeChangeReachesTheHelmet() throws Exception {
        Helmet phone = new Helmet(true);
        // Levels saved by an earlier session: the helmet's first headset report pushes the
        // speaker's, and the change comes after it.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putInt("media_volume_headset", 7)
                .putInt("media_volume_speaker", 4).commit();
        phone.attachAndPrepare();
        // Waiting for the pushed speaker level 4 first keeps it from overwriting the broadcast's
        // 9.
        Phone.waitFor(() -> ShadowVRHelmetUtils.volume == 4);
        // Stream type 3 is AudioManager.STREAM_MUSIC. The new value 9 is expected to reach the
        // helmet; the previous value is 4.
        phone.app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 3)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 9)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 4));
        Phone.waitFor(() -> ShadowVRHelmetUtils.volume == 9);
        phone.detach();
    }

    @Test
    public void levelsNeverLoadedAreNotSaved() throws Exception {
        Helmet phone = new Helmet(true);
        // The helmet's headset state can't be read, so no report loads the levels.
        ShadowVRHelmetUtils.headset = -1;
        phone.attachAndPrepare();
        // Reading 1002 past the helmet info shows the session came up before detach.
        assertEquals(1002, phone.nextClientMessageOtherThan(1011).what);
        phone.detach();
        // No headset report ever loaded the levels, and the test expects detach to leave the
        // headset key unset.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(phone.app).contains("media_volume_headset"));
    }

    @Test
    public void aHelmetWhoseHidNeverComesUpEndsTheSession() throws Exception {
        Helmet phone = new Helmet(true);
        // With the connected flag false the session should end on its own. The wait moves the
        // clock 300 ms on each poll until the VR environment is gone.
        ShadowVRHelmetUtils.connected = false;
        phone.attachAndPrepare();
        Phone.waitFor(() -> {
            Helmet.advance(300);
            return !VRModeManager.getInstance().isVREnvironment();
        });
        // No client message at all is expected, not even the helmet info.
        assertTrue(phone.clientMessages.isEmpty());
    }

    @Test
    public void rebootEndsTheSession() throws Exception {
        Helmet phone = new Helmet(true);
        phone.attachAndPrepare();
        // Two things must follow the broadcast: the VR environment ends, and the service stops
        // itself.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_REBOOT));
        Phone.waitFor(() -> !VRModeManager.getInstance().isVREnvironment());
        Phone.waitFor(() -> shadowOf(phone.service.get()).isStoppedBySelf());
    }
}
