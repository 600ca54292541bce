/*
 * Drives a firmware upgrade of a connected VR glass from a DFU file on the phone, as a state
 * machine kept in mState. In the initial state, checkUpgrade validates the file and compares its
 * version with the helmet; the file check covers prefix length by helmet type, vendor and product
 * ids, and the CRC32 of the body. If the versions differ, notifyUpgrade shows a prompt and, after
 * a delay on a worker thread, asks native code to ready the glass. An outside upgradePrepare call
 * then lets the next checkUpgrade write the cached body through JNI on a worker thread.
 * upgradeClose returns to the initial state.
 */
package com.huawei.vrservice.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.cust.HwCfgFilePolicy;
import com.huawei.vrinstaller.common.constants.ApkConstants;
import com.huawei.vrinstaller.common.constants.HelmetConstants;
import com.huawei.vrinstaller.common.constants.SharedPrefConstants;
import com.huawei.vrinstaller.provider.SharedPreferenceProvider;
import com.huawei.vrinstaller.task.componentmanager.HelmetUpgradeFileManager;
import com.huawei.vrinstaller.task.configrequest.SettingsRecorder;
import com.huawei.vrservice.VRConstant;
import com.huawei.vrservice.VRLog;
import com.huawei.vrservice.activity.VRGlassUpgradeActivity;
import com.huawei.vrservice.activity.VRGlassWarningActivity;
import com.huawei.vrservice.activity.VRUpgradePromptActivity;
import com.huawei.vrservice.utils.VRHelmetUtils;
import com.huawei.vrservice.utils.VRUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;

public class GlassUpgradeManager {

	private static final String TAG = "VRService_System_GlassUpgradeManager";

	/**
	 * Byte offsets in the DFU prefix: vendor id at 0-1, product id at 2-3, version text from 4,
	 * and a CRC32 filling the prefix's last four bytes.
	 */
	private static final int PREFIX_POSITION_VID = 0;
	private static final int PREFIX_POSITION_PID = 2;
	private static final int PREFIX_POSITION_VERSION = 4;
	
	private static final int PREFIX_LENGTH_VID = 2;
	private static final int PREFIX_LENGTH_PID = 2;
	/**
	 * Whole prefix length per helmet type. Each equals 4 + version length + 4 (4 + 8 + 4 = 16, 4 +
	 * 16 + 4 = 24), so the CRC follows the version directly.
	 */
	private static final int PREFIX_LENGTH_WALLEX = 16;
	private static final int PREFIX_LENGTH_HALLIDAY = 24;
	private static final int PREFIX_LENGTH_VERSION_WALLEX = 8;
	private static final int PREFIX_LENGTH_VERSION_HALLIDAY = 16;
	private static final int PREFIX_LENGTH_INVALID = -1;

	private static final int ERROR_BYTE_BUFFER = -1;
	private static final int CRC32_LENGTH = 4;
	private static final String ENCODE_UTF = "UTF8";
	private static final String VR_GLASS_PATH_FIRST = "/data/hw_init";
	private static final String VR_GLASS_DFU_PATH = "/vr_glass/vr_glass.dfu";

	/**
	 * Holds one of the GLASS_UPGRADE_* values below; it is also written by startUpgrade's worker
	 * thread, hence volatile.
	 */
	private volatile int mState = GLASS_UPGRADE_INIT;
	private static final int GLASS_UPGRADE_INIT = 0;
	private static final int GLASS_UPGRADE_WAIT = 1;
	private static final int GLASS_UPGRADE_PREPARED = 2;
	private static final int GLASS_UPGRADE_UPGRADING = 3;
	private static final int GLASS_UPGRADE_UPGRADED = 4;

	private static GlassUpgradeManager sInstance;
	private LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Cleared by notifyUpgrade; once false, startUpgrade opens the upgrading screen only when
	 * mSwitchScreen equals AT_SWITCH_VR_SCREEN_OFF.
	 */
	private boolean mNeedStartUpgradingActivity = true;

	/**
	 * Header of the DFU file as last read, mPrefixLength bytes; while non-null,
	 * readUpgradeFileSuccess reuses it instead of reading the file.
	 */
	private byte[] mPrefix;

	/**
	 * Payload after the prefix: its CRC32 is checked against the prefix, and it is the data
	 * writeUpgradeFileNativeJNI sends to the glass.
	 */
	private byte[] mBody;

	/**
	 * Reply from setVrScreenOff, set on the notifyUpgrade worker thread and read later by
	 * startUpgrade on another thread.
	 */
	private volatile String mSwitchScreen;
	
	/**
	 * Set by getDfuPrefixLength at the start of each localVersionFileInvalid call; getDfuFile,
	 * readUpgradeFileSuccess and crcCheckSuccess all depend on it.
	 */
	private int mPrefixLength;
	private static final String AT_SWITCH_VR_SCREEN_OFF = "\r\n^SWITCHSCREEN=0\r\n\r\nOK\r\n";

	private static final long LEN_RANGE = 4294967295L;
	/**
	 * Milliseconds (10 s) the notifyUpgrade worker waits before switching the screen and notifying
	 * the glass.
	 */
	private static final int START_UPGRADE_DELAY = 10 * 1000;
	/**
	 * When this system property is true, needUpgrade reports no upgrade without reading the file.
	 */
	private static final String PROP_VR_NOT_CHECK_VERSION = "persist.sys.vr_not_check_ver";
	private static final int VERSION_COMPARE_DIFFERENT = 0;
	private static final int VERSION_COMPARE_SAME = 1;
	private static final int VERSION_COMPARE_ERROR = -1;

	/**
	 * Reads the first four bytes as a little-endian int, so {0x01,0,0,0} gives 1. Callers pass
	 * exactly four bytes; one to three bytes would make getInt throw BufferUnderflowException.
	 * Null or empty input gives -1.
	 */
	private static int byteArrayToInt(byte[] bis) {
		int result = ERROR_BYTE_BUFFER;
		if (null == bis || bis.length == 0) {
			VRLog.w(TAG, "byteArrayToInt error");
			return result;
		}
		ByteBuffer bf = ByteBuffer.wrap(bis);
		bf.order(ByteOrder.LITTLE_ENDIAN);
		result = bf.getInt();
		return result;
	}

	/**
	 * Little-endian short from the first two bytes, so {0x34,0x12} gives 0x1234; null or empty
	 * input gives -1.
	 */
	private static short byteArrayToShort(byte[] bis) {
		short result = ERROR_BYTE_BUFFER;
		if (null == bis || bis.length == 0) {
			VRLog.w(TAG, "byteArrayToShort error");
			return result;
		}
		ByteBuffer bf = ByteBuffer.wrap(bis);
		bf.order(ByteOrder.LITTLE_ENDIAN);
		result = bf.getShort();
		return result;
	}
	
	/**
	 * An empty version string, from an unknown helmet type or a decode failure, returns
	 * VERSION_COMPARE_ERROR without calling native code. Otherwise native code compares the file
	 * version, product id and vendor id with the helmet.
	 */
	private int compareHelmetVersion() {
		byte[] vidInfo = getUpgradeFileVid();
		byte[] pidInfo = getUpgradeFilePid();
		String upgradeFileVersion = getUpgradeFileVersion();
		int compareResult = VERSION_COMPARE_ERROR;
		if (!TextUtils.isEmpty(upgradeFileVersion)) {
			VRHelmetUtils vrHelmetUtils = VRHelmetUtils.getInstance();
			compareResult = vrHelmetUtils.compareHelmetVersionJNI(
					upgradeFileVersion, byteArrayToShort(pidInfo), byteArrayToShort(vidInfo));
		}
		return compareResult;
	}

	/**
	 * Computes CRC32 over the whole body and compares it with the little-endian value in the
	 * prefix's last four bytes.
	 */
	private boolean crcCheckSuccess() {
		VRLog.i(TAG, "crc check");
		CRC32 crc = new CRC32();
		crc.update(mBody);
		long srcCrcValue = crc.getValue();
		// Masking moves the signed int into the unsigned range of CRC32.getValue, so that -1
		// becomes 4294967295 and equal checksums compare equal.
		long destCrcValue = byteArrayToInt(Arrays.copyOfRange(
				mPrefix, mPrefixLength - CRC32_LENGTH, mPrefixLength)) & 0xFFFFFFFFL;
		
		VRLog.i(TAG, "crcCheck src:" + srcCrcValue + " dest:"
				+ destCrcValue);
		if(srcCrcValue != destCrcValue){
			return false;
		}
		return true;
	}

	/**
	 * 获取所有的dfu的path
	 * 
	 * @return 所有dfu文件路径
	 */
	private ArrayList<String> getAllDfuPath(){ // 每个产品目录对应两条路径：目录本身下一份升级文件+/data/hw_init路径下一份升级文件
		VRLog.i(TAG, "getAllDfuPath");
		ArrayList<String> allDFUfilePath = null;
		String[] productDirs = HwCfgFilePolicy.getCfgPolicyDir(1);
		if(null == productDirs){
			VRLog.e(TAG, "path is null");
			allDFUfilePath = new ArrayList<String>(0);
			return allDFUfilePath;
		}
		int productDirLen = productDirs.length;
		allDFUfilePath = new ArrayList<String>(productDirLen * 2);
	    for (int i = 0; i < productDirLen; i++) { 
	    	String sourcePath = null;
	    	try {
		        File file = new File(productDirs[i]);
		    	// The canonical path resolves links and "..". A directory resolving to /a yields
		    	// /a/vr_glass/vr_glass.dfu and /data/hw_init/a/vr_glass/vr_glass.dfu; a directory
		    	// whose path cannot be resolved adds nothing.
		    	sourcePath = file.getCanonicalPath();
		        allDFUfilePath.add(sourcePath + VR_GLASS_DFU_PATH);
		        allDFUfilePath.add(VR_GLASS_PATH_FIRST + sourcePath + VR_GLASS_DFU_PATH);
			} catch (IOException e) {
				VRLog.e(TAG, "getAllDfuPath file Exception");
				continue;
			}
	    }
	    return allDFUfilePath;
	}
	
	/**
	 * Returns the file for this helmet type only if its path is non-empty, the file exists and it
	 * is at least mPrefixLength bytes long; otherwise it returns null. A file of exactly that
	 * length yields an empty body.
	 */
	private File getDfuFile(Context context, int helmetType){
	    String dfuFilePath = HelmetUpgradeFileManager.getInstance().getComponentFilePath(context, helmetType);
	    if (!TextUtils.isEmpty(dfuFilePath)) {
	    	File dfuFile = new File(dfuFilePath);
	    	if(!dfuFile.exists()){
	    		VRLog.e(TAG, "file not exist");
	    	} else if(dfuFile.length() < mPrefixLength) {
    			VRLog.i(TAG, "file length too short ");
	    	} else {
	    		return dfuFile;
	    	}
	    }
	    return null;
	}
	
	
	/**
	 * 根据眼镜头盔的类型获取dfu文件前缀长度
	 * @return dfu文件前缀长度，类型未知时返回PREFIX_LENGTH_INVALID
	 */
	private int getDfuPrefixLength() {
		VRHelmetUtils vrHelmetUtils = VRHelmetUtils.getInstance();
		int deviceType = vrHelmetUtils.getHelmetType();
		VRLog.i(TAG, "getDfuPrefixLength, helmetType = " + deviceType);
		return deviceType == HelmetConstants.HELMET_TYPE_WALLEX ? PREFIX_LENGTH_WALLEX
				: deviceType == HelmetConstants.HELMET_TYPE_HALLIDAY ? PREFIX_LENGTH_HALLIDAY
						: PREFIX_LENGTH_INVALID; // 盔子连接结果异常不处理
	}

	/**
	 * Lazily creates the single instance under the class lock, so concurrent first calls get one
	 * shared object.
	 */
	public static GlassUpgradeManager getInstance() {
		synchronized (GlassUpgradeManager.class) {
			if (sInstance == null) {
				sInstance = new GlassUpgradeManager();
			}
		}
		return sInstance;
	}

	private byte[] getUpgradeFilePid() {
		return Arrays.copyOfRange(mPrefix, PREFIX_POSITION_PID, PREFIX_POSITION_PID + PREFIX_LENGTH_PID);
	}

	/**
	 * Decodes the version field as UTF-8 and trims it; String.trim strips characters up to U+0020,
	 * zero padding included. The 16-byte form also drops dots, so "1.2.3" becomes "123". An
	 * unknown helmet type or a decode failure yields an empty string.
	 */
	private String getUpgradeFileVersion() {
		VRHelmetUtils vrHelmetUtils = VRHelmetUtils.getInstance();
		int helmetType = vrHelmetUtils.getHelmetType();
		try {
			if (helmetType == HelmetConstants.HELMET_TYPE_WALLEX) {
				byte[] versionArray = Arrays.copyOfRange(mPrefix,
						PREFIX_POSITION_VERSION, PREFIX_POSITION_VERSION
								+ PREFIX_LENGTH_VERSION_WALLEX);
				String versionString = new String(versionArray, ENCODE_UTF)
						.trim();
				return versionString;
			} else if (helmetType == HelmetConstants.HELMET_TYPE_HALLIDAY) {
				byte[] versionArray = Arrays.copyOfRange(mPrefix,
						PREFIX_POSITION_VERSION, PREFIX_POSITION_VERSION
								+ PREFIX_LENGTH_VERSION_HALLIDAY);
				String versionString = new String(versionArray, ENCODE_UTF)
						.trim().replace(".", "");
				return versionString;
			} else {
				VRLog.w(TAG, "getUpgradeFileVersion, unknown helmet type");
				return "";
			}

		} catch (UnsupportedEncodingException e) {
			VRLog.w(TAG, "UnsupportedEncodingException, message = " + e.getMessage());
		}
		return "";
	}

	private byte[] getUpgradeFileVid() {
		return Arrays.copyOfRange(mPrefix, PREFIX_POSITION_VID, PREFIX_POSITION_VID + PREFIX_LENGTH_VID);
	}

	/**
	 * Returns true if any step fails, in this order: prefix length from the helmet type, file read
	 * (or cached copy), vendor id, product id, CRC. The length is set first because the read and
	 * the CRC slice depend on it.
	 */
	private boolean localVersionFileInvalid(Context context) {
		boolean result = false;
		mPrefixLength = getDfuPrefixLength();
		if (mPrefixLength == PREFIX_LENGTH_INVALID) {
			result = true;
		} else if (!readUpgradeFileSuccess(context)) {
			result = true;
			VRLog.i(TAG, "read upgrade file failed");
		} else if (!vidCheckSuccess()) {
			VRLog.i(TAG, "vid check failed");
			result = true;
		} else if (!pidCheckSuccess()) {
			VRLog.i(TAG, "pid check failed");
			result = true;
		} else if (!crcCheckSuccess()) {
			VRLog.i(TAG, "crc check failed");
			result = true;
		}
		return result;
	}

	/**
	 * Only VERSION_COMPARE_DIFFERENT yields true; same, error and any other result all mean no
	 * upgrade.
	 */
	private boolean needUpgrade(Context context) {
		boolean needUpgrade = false;
		VRLog.i(TAG, "startVersionCheck");
		boolean isNotCheckVersion = SystemPropertiesEx.getBoolean(
				PROP_VR_NOT_CHECK_VERSION, false);
		if (isNotCheckVersion) {
			VRLog.i(TAG,
					"persist.sys.vr_not_check_ver true, no need to check version");
			return false;
		}
		// Each version check reads the file afresh, for the helmet now connected; startUpgrade then
		// writes the body that this check read.
		mPrefix = null;
		if (localVersionFileInvalid(context)) { // 升级文件不存在，文件内容非法也返回false
			return false;
		}
		int compareResult = compareHelmetVersion();
		if (compareResult == VERSION_COMPARE_SAME) {
			VRLog.i(TAG,
					"dfu file in phone has a lower version, no need to upgrade");
		} else if (compareResult == VERSION_COMPARE_ERROR) {
			VRLog.i(TAG, "open helmet hid path failed");
		} else if (compareResult == VERSION_COMPARE_DIFFERENT) {
			VRLog.i(TAG,
					"dfu file in phone has a higher version, need to upgrade");
			needUpgrade = true;
		} else {
		    VRLog.w(TAG, "needUpgrade default case.");
		}
		return needUpgrade;
	}

	/**
	 * Sets WAIT before starting the worker, so checkUpgrade calls during the delay only log. The
	 * worker goes on even if its sleep is interrupted. It then records the screen-off reply and
	 * asks native code to notify the glass.
	 */
	private void notifyUpgrade(final Context context) {
		VRLog.i(TAG, "notify glass upgrade");
		mState = GLASS_UPGRADE_WAIT;
		mNeedStartUpgradingActivity = false;
		startUpgradePromptActivity(context);
		Runnable prepareRunnable = () -> {
			try {
				Thread.sleep(START_UPGRADE_DELAY);
			} catch (InterruptedException e) {
				VRLog.e(TAG, "error in notifyUpgrade");
			}
			VRHelmetUtils vrHelmetUtils = VRHelmetUtils.getInstance();
			mSwitchScreen = vrHelmetUtils.setVrScreenOff();
			VRLog.i(TAG, "set phone screen on, mSwitchScreen: " + mSwitchScreen);

			vrHelmetUtils = VRHelmetUtils.getInstance();
			vrHelmetUtils.notifyUpgradeGlassNativeJNI();
			VRLog.i(TAG, "notified glass upgrade");
		};
		VRThreadPoolManager.getInstance().addNewThread(prepareRunnable);
	}

	/**
	 * Accepts the file if its product id matches either the HID or the DFU product id.
	 */
	private boolean pidCheckSuccess() {
		VRLog.i(TAG, "pid check");
		byte[] pidArray = getUpgradeFilePid();
		boolean isPidCorrect = true;
		
		VRLog.i(TAG, "dfu file pid:" + byteArrayToShort(pidArray));
		if (VRConstant.ID_HID_PRODUCT != byteArrayToShort(pidArray)
				&& VRConstant.ID_DFU_PRODUCT != byteArrayToShort(pidArray)) {
			VRLog.w(TAG, "PidCheck error. pid:" + byteArrayToShort(pidArray));
			isPidCorrect = false;
		} 
		return isPidCorrect;

	}

	/**
	 * Copies up to preLength bytes into buffer. The scratch buffer is shrunk to the remaining
	 * count, so one read never returns more than is still needed. At end of stream the rest of the
	 * buffer stays zero. A negative length reads nothing.
	 */
	private static void readData(FileInputStream inputStream, int preLength, byte[] buffer) throws IOException {
		int suffixLength = preLength;
		if (suffixLength < 0) {
			VRLog.w(TAG, "suffixLength is Invaild");
			return;
		}
		int offset = 0;
		int len = 0;
		byte[] bytes = new byte[suffixLength];
		// Each read fills at most the scratch length. With preLength 16, a read of 10 copies to
		// offset 0; a 6-byte buffer then takes the rest and the loop stops. With preLength 0,
		// reading into an empty array returns 0, which equals the length and ends the loop at
		// once.
		while ((len = inputStream.read(bytes)) != -1) {
			if (len + offset < suffixLength) {
				System.arraycopy(bytes, 0, buffer, offset, len);
				offset += len;
				bytes = new byte[suffixLength - offset];
			} else if (len + offset == suffixLength) {
				System.arraycopy(bytes, 0, buffer, offset, len);
				break;
			} else {
				VRLog.e(TAG, "readData should not come here");
			}
		}
	}

	/**
	 * Sizes the prefix and body from the file length and fills both with readData, prefix first
	 * since the stream is sequential. An IOException clears mPrefix and returns false.
	 */
	private boolean readUpgradeFileSuccess(Context context) {
		boolean result = false;
		VRLog.i(TAG, "readUpgradeFile");
		// Once mPrefix is non-null, the file is not read again until needUpgrade clears it.
		if (mPrefix != null) {
			VRLog.i(TAG,
					"has readUpgradeFile , not read again");
			result = true;
			return result;
		}
		result = false;
		FileInputStream inputStream = null;
		VRHelmetUtils vrHelmetUtils = VRHelmetUtils.getInstance();
		int helmetType = vrHelmetUtils.getHelmetType();
		VRLog.i(TAG, "readUpgradeFileSuccess, helmetType = " + helmetType);
		File file = getDfuFile(context, helmetType);
		if (null == file) {
			return result;
		}
		byte[] prefix = new byte[mPrefixLength];
		// The body size is file length minus prefix, so 1040 - 16 gives 1024; getDfuFile ensures
		// it is not negative.
		long dataLen = file.length() - mPrefixLength;
		int dataLength = (int) dataLen;
		mPrefix = prefix;
		mBody = new byte[dataLength];

		try {
			inputStream = new FileInputStream(file);
			readData(inputStream, mPrefixLength, mPrefix);
			readData(inputStream, dataLength, mBody);
			result = true;
		} catch (IOException e) {
			VRLog.e(TAG, "glass update fail", e);
			// Not kept, so the next check reads the file again.
			mPrefix = null;
			result = false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					VRLog.e(TAG, "inputstream operation exception");
				}
			}
		}
		return result;
	}

	/**
	 * 设置helmet_upgrade_flag标志
	 *
	 * @param context
	 *            上下文
	 */
	private void setUpdateFlagIntoPreference(Context context) {
		// Writes true under the helmet upgrade flag key through the shared preference content
		// provider, and skips the write if the resolver is null.
		Uri uri = Uri.parse(SharedPreferenceProvider.URI_SET_BOOLEAN_PREFIX
				+ SharedPrefConstants.SHARED_PREFERENCE_FILE_NAME);
		ContentValues values = new ContentValues();
		values.put(SharedPrefConstants.KEY_HELMET_UPGRADE_FLAG, true);
		ContentResolver resolver = context.getContentResolver();
		if (resolver != null) {
			resolver.insert(uri, values);
		}
	}

	/**
	 * Broadcasts ACTION_CHANGE_DFU before revalidating, so receivers get it even when the file
	 * proves invalid. Revalidation reuses the prefix and body cached by needUpgrade.
	 */
	private void startUpgrade(final Context context) {
		VRLog.d(TAG, "start glass Upgrade");
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
		Intent intent = new Intent(VRConstant.ACTION_CHANGE_DFU);
		mLocalBroadcastManager.sendBroadcast(intent);
		// On an invalid file the state stays PREPARED, so the next checkUpgrade tries again. The
		// preference flag and the settings value record that an update is needed.
		if (localVersionFileInvalid(context)) {
			VRLog.w(TAG, "version is not valid , can't upgrade");
			setUpdateFlagIntoPreference(context);
			SettingsRecorder.setIntValue(context, ApkConstants.SETTINGS_DB_APP_UPDATE, ApkConstants.FLAG_NEED_UPDATE_APP);
			startWarningActivity(context);
			return;
		}
		if (mNeedStartUpgradingActivity || AT_SWITCH_VR_SCREEN_OFF.equals(mSwitchScreen)) {
			startUpgradingActivity(context);
		}
		// Set before the worker starts, so a checkUpgrade during the write only logs.
		mState = GLASS_UPGRADE_UPGRADING;
		VRLog.i(TAG, "upgrade state change to GLASS_UPGRADE_UPGRADING");

		// Writes the cached body through native code. Only a non-negative result moves to UPGRADED
		// and deletes the DFU file for the current helmet type; a negative result leaves the state
		// UPGRADING.
		Runnable upgradeRunnable = () -> {
			VRHelmetUtils vrHelmetUtils = VRHelmetUtils.getInstance();
			int resultVal = vrHelmetUtils.writeUpgradeFileNativeJNI(mBody);
			if (resultVal >= 0) {
				mState = GLASS_UPGRADE_UPGRADED;
				VRLog.i(TAG,"upgrade state change to GLASS_UPGRADE_UPGRADED");
				int helmetType = vrHelmetUtils.getHelmetType();
				boolean isDeleteDfuSuccessfully = vrHelmetUtils.deleteHelmetDfuFile(context, helmetType);
				VRLog.i(TAG, "delete dfu " + (isDeleteDfuSuccessfully ? "success" : "fail")
						+ ", helmetType = "
						+ helmetType);
			}
		};
		VRThreadPoolManager.getInstance().addNewThread(upgradeRunnable);
	}

	private void startUpgradePromptActivity(final Context context) {
		VRLog.i(TAG, "startUpgradePromptActivity");
		VRUtils.startActivity(context, VRUpgradePromptActivity.class);
	}

	private void startUpgradingActivity(final Context context) {
		VRLog.i(TAG, "startUpgradingActivity");
		VRUtils.startActivity(context, VRGlassUpgradeActivity.class);
	}

	private void startWarningActivity(final Context context) {
		VRLog.i(TAG, "startWarningActivity");
		VRUtils.startActivity(context, VRGlassWarningActivity.class);
	}

	private boolean vidCheckSuccess() {
		VRLog.i(TAG, "vid check");
		byte[] vidArray = getUpgradeFileVid();
		boolean isVidCorrect = true;
		if (VRConstant.ID_HELMET_VENDOR != byteArrayToShort(vidArray)) {
			VRLog.w(TAG, "VidCheck error. vid:" + byteArrayToShort(vidArray));
			isVidCorrect = false;
		}
		return isVidCorrect;
	}

	/**
	 * Returns true only when the context is null or no upgrade is needed. In INIT it checks and
	 * may notify, in PREPARED it starts the write, and in any other state it only logs.
	 */
	public boolean checkUpgrade(final Context context) {
		VRLog.i(TAG, "upgrade state:" + mState);
		if (VRUtils.isNull(context, "context")) {
			return true;
		}
		boolean result = false;
		switch (mState) {
			case GLASS_UPGRADE_INIT:
				if (needUpgrade(context)) {
					notifyUpgrade(context);
				} else {
					result = true;
				}
				break;
			case GLASS_UPGRADE_PREPARED:
				startUpgrade(context);
				break;
			case GLASS_UPGRADE_WAIT:
				VRLog.i(TAG, "upgrade wait status.");
				break;
			case GLASS_UPGRADE_UPGRADING:
				VRLog.i(TAG, "upgrade upgrading status.");
				break;
			case GLASS_UPGRADE_UPGRADED:
				VRLog.i(TAG, "upgrade upgrade status.");
				break;
			default:
				VRLog.w(TAG, "checkUpgrade default.");
				break;
		}
		return result;
	}

	/**
	 * True in every state except INIT.
	 */
	public boolean isUpgradeState() {
		return mState != GLASS_UPGRADE_INIT;
	}

	/**
	 * True while waiting for the glass after notification and after a successful write.
	 */
	public boolean isWaitingHelmet() {
		return mState == GLASS_UPGRADE_WAIT || mState == GLASS_UPGRADE_UPGRADED;
	}

	/**
	 * Resets to INIT so the next checkUpgrade checks again, then broadcasts ACTION_GLASS_UPGRADED;
	 * a null context changes nothing.
	 */
	public void upgradeClose(final Context context) {
		VRLog.i(TAG, "upgrade completed");
		if (VRUtils.isNull(context, "context")) {
			return;
		}
		mState = GLASS_UPGRADE_INIT;
		VRLog.i(TAG, "notify glass upgraded");
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
		Intent intent = new Intent(VRConstant.ACTION_GLASS_UPGRADED);
		mLocalBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Moves to PREPARED from any state; the next checkUpgrade then calls startUpgrade.
	 */
	public void upgradePrepare() {
		mState = GLASS_UPGRADE_PREPARED;
		VRLog.i(TAG, "upgrade state change to GLASS_UPGRADE_PREPARED");
	}
}
