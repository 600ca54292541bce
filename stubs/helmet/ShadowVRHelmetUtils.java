/*
 * Stand-in for the VR helmet and its native library libvrservice.so (a device, not rebuilt): a
 * Robolectric shadow of VRHelmetUtils' native methods, registered in robolectric.properties. It
 * holds a simulated helmet, which a test or the start sets up through the public fields, and
 * a queue of device-node frames that readGlassNodeNative hands to the monitor, as the library
 * does. reset() puts the helmet back as it comes; the tests call it for each new phone.
 */
package helmet;

import com.huawei.vrservice.monitor.VRDeviceNodeMonitor;
import com.huawei.vrservice.utils.VRHelmetUtils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VRHelmetUtils.class)
public class ShadowVRHelmetUtils {
    /**
     * The helmet's answer to the AT command that switches its screen off.
     */
    private static final String SWITCH_SCREEN_OFF_REPLY = "\r\n^SWITCHSCREEN=0\r\n\r\nOK\r\n";

    public static volatile boolean connected;

    public static volatile boolean vcomOpened;

    public static volatile String product;

    public static volatile String version;

    public static volatile String serialNumber;

    public static volatile String errorCode;

    public static volatile int proximity;

    public static volatile int headset;

    public static volatile int battery;

    public static volatile int brightness;

    /**
     * The firmware the helmet runs, as the dfu files name their version.
     */
    public static volatile String firmwareVersion;

    public static volatile int volume;

    public static volatile int lowPowerMode;

    public static volatile long timeStamp;

    /**
     * Told to upgrade: the helmet restarts as its DFU device.
     */
    public static volatile boolean upgradeNotified;

    public static final ByteArrayOutputStream UPGRADE_WRITTEN = new ByteArrayOutputStream();

    /**
     * Device-node frames still to be read.
     */
    public static final BlockingQueue<byte[]> FRAMES = new LinkedBlockingQueue<>();

    private static volatile boolean sReadFlag;

    static {
        reset();
    }

    public static void reset() {
        connected = true;
        vcomOpened = true;
        product = "HUAWEI GLASS CV10";
        version = "1.0.2";
        serialNumber = "SN0001";
        errorCode = "0";
        proximity = 1;
        headset = 0;
        battery = 80;
        brightness = 5;
        firmwareVersion = "102";
        volume = -1;
        lowPowerMode = -1;
        timeStamp = -1;
        upgradeNotified = false;
        synchronized (UPGRADE_WRITTEN) {
            UPGRADE_WRITTEN.reset();
        }
        FRAMES.clear();
        sReadFlag = false;
    }

    /**
     * A device-node frame: the header that VRDeviceNodeMonitor checks, the data type at 8 and the
     * payload from 10.
     */
    public static byte[] frame(int dataType, int... payload) {
        byte[] data = new byte[10 + payload.length];
        data[0] = 0x01;
        data[1] = 0x42;
        data[4] = 0x01;
        data[5] = 0x01;
        data[8] = (byte) dataType;
        for (int i = 0; i < payload.length; i++) {
            data[10 + i] = (byte) payload[i];
        }
        return data;
    }

    @Implementation
    protected static boolean isVRHelmetConnect() {
        return connected;
    }

    @Implementation
    protected static int compareHelmetVersion(String minionVersion, short pid, short vid) {
        return connected ? (minionVersion.equals(firmwareVersion) ? 1 : 0) : -1;
    }

    @Implementation
    protected static boolean isVcomOpened() {
        return vcomOpened;
    }

    @Implementation
    protected static String getVersionByVcomNative() {
        return version;
    }

    @Implementation
    protected static String getSNByVcomNative() {
        return serialNumber;
    }

    @Implementation
    protected static String getProductByVcomNative() {
        return product;
    }

    @Implementation
    protected static String getErrorCodeByVcomNative() {
        return errorCode;
    }

    @Implementation
    protected static int getHeadsetNative() {
        return headset;
    }

    @Implementation
    protected static int getProximityNative() {
        return proximity;
    }

    @Implementation
    protected static int getBatteryNative() {
        return battery;
    }

    @Implementation
    protected static int getBrightnessNative() {
        return brightness;
    }

    @Implementation
    protected static int setBrightnessNative(int value) {
        brightness = value;
        return 0;
    }

    @Implementation
    protected static int setTimeStampNative(long gmtTime) {
        timeStamp = gmtTime;
        return 0;
    }

    @Implementation
    protected static int setHeadsetPlugStateNative() {
        return 0;
    }

    @Implementation
    protected static int setVolumeForVrNative(int value) {
        volume = value;
        return 0;
    }

    @Implementation
    protected static int setLowPowerModeNative(int mode) {
        lowPowerMode = mode;
        return 0;
    }

    @Implementation
    public static String setVrScreenOff() {
        return SWITCH_SCREEN_OFF_REPLY;
    }

    @Implementation
    protected static int notifyUpgradeGlassNative() {
        upgradeNotified = connected;
        return connected ? 0 : -1;
    }

    @Implementation
    protected static int writeUpgradeFileNative(byte[] data) {
        synchronized (UPGRADE_WRITTEN) {
            UPGRADE_WRITTEN.write(data, 0, data.length);
        }
        return data.length;
    }

    @Implementation
    protected static int openProximityNative() {
        return 0;
    }

    @Implementation
    protected static int openTemperatureControlNative() {
        return 0;
    }

    @Implementation
    protected static boolean clearHelmetErrorLog() {
        errorCode = "0";
        return true;
    }

    @Implementation
    protected static boolean copyHelmetLkmsgToPhoneNative() {
        return connected;
    }

    @Implementation
    protected static boolean copyHelmetDumpToPhoneNative() {
        return connected;
    }

    @Implementation
    protected static void openReadFlagNative() {
        sReadFlag = true;
    }

    @Implementation
    protected static void closeReadFlagNative() {
        sReadFlag = false;
    }

    /**
     * Hands each queued frame to the monitor until the monitor answers 0 (stopped) or the read
     * flag is closed.
     */
    @Implementation
    protected static int readGlassNodeNative(VRDeviceNodeMonitor monitor)
            throws ReflectiveOperationException, InterruptedException {
        Method analyze = VRDeviceNodeMonitor.class.getDeclaredMethod("analyzeVcomBuffer", int.class, byte[].class);
        analyze.setAccessible(true);
        while (sReadFlag) {
            byte[] frame = FRAMES.poll(50, TimeUnit.MILLISECONDS);
            if (frame == null) {
                continue;
            }
            try {
                if ((int) analyze.invoke(monitor, frame.length, frame) == 0) {
                    break;
                }
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
        return 0;
    }
}
