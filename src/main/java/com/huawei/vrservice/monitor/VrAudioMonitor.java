/*
 * Mirrors the phone's voice-call and music stream volumes to
 * VRHelmetUtils.setVolumeForVrNativeJni, and keeps four remembered levels: call and media, each
 * for headset and for speaker. The constructor registers an audio-mode callback and reads the
 * Bluetooth headset state. start() registers a receiver for volume-change broadcasts. The first
 * setHeadsetState call loads the four levels, from the system if no saved set exists and otherwise
 * from default shared preferences. Later volume broadcasts store the new level for the current
 * route and forward it, and audio-mode changes push the stored level back to the system. stop()
 * persists the levels, unregisters both listeners and clears the context, after which start and
 * setVrVolumeToPhone do nothing.
 */
package com.huawei.vrservice.monitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.telephony.MSimTelephonyManager;
import android.telephony.TelephonyManager;

import com.huawei.android.media.AudioManagerEx;
import com.huawei.android.media.IAudioModeCallback;
import com.huawei.vrservice.VRLog;
import com.huawei.vrservice.utils.VRHelmetUtils;

/**
 * A null constructor context leaves every system handle null, so start registers nothing and
 * setVrVolumeToPhone returns early, while the callback and receiver objects still exist.
 */
public class VrAudioMonitor implements VRMonitor {
    private static final String ACTION_VOLUME_CHANGE = "android.media.VOLUME_CHANGED_ACTION";

    private static final String CALL_VOLUME_HEADSET = "call_volume_headset";

    private static final String CALL_VOLUME_SPEAKER = "call_volume_speaker";

    /**
     * Used for missing intent extras: if both level extras are absent they compare equal (-1 ==
     * -1), so nothing is forwarded, but a call or music field is still overwritten with -1.
     */
    private static final int DEFAULT_INT_VALUE = -1;

    /**
     * Fallback used separately for each preference key that getVrVolumeFromLocal does not find.
     */
    private static final int DEFAULT_VOLUME_VALUE = 7;

    private static final String EXTRA_PREV_VOLUME_STREAM_VALUE =
            "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE";

    private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";

    private static final String EXTRA_VOLUME_STREAM_VALUE =
            "android.media.EXTRA_VOLUME_STREAM_VALUE";

    private static final String MEDIA_VOLUME_HEADSET = "media_volume_headset";

    private static final String MEDIA_VOLUME_SPEAKER = "media_volume_speaker";

    /**
     * Only these two slots are queried when deciding whether a call is ringing or active.
     */
    private static final int SUBSCRIPTION_MASTER_SLOT = 0;

    private static final int SUBSCRIPTION_SECONDARY_SLOT = 1;

    private static final String TAG = "VRService_System_VrAudioMonitor";

    private AudioManager mAudioManager;

    private AudioManagerEx mAudioManagerEx;

    private IAudioModeCallback mAudioModeCallback;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * The four level fields stay 0 until the first load in getVolumeForVr; they are indexed by
     * stream (call or media) and by route (headset or speaker).
     */
    private int mCallVolumeByHeadset;

    private int mCallVolumeBySpeaker;

    /**
     * Package-private and set to null by stop(); every later method that reads it then takes its
     * null branch.
     */
    Context mContext;

    private boolean mIsBluetoothHeadsetConnected;

    private boolean mIsHeadsetConnected;

    /**
     * True until the first setHeadsetState call with a non-null context has loaded the levels;
     * stop() saves only once it is false.
     */
    private boolean mIsNeedGetVolume;

    private int mMediaVolumeByHeadset;

    private int mMediaVolumeBySpeaker;

    private TelephonyManager mTelephonyManager;

    private BroadcastReceiver mVrAudioBroadcastReceiver;

    /**
     * Last level chosen for forwarding by recordSystemVolume or setVrVolumeToPhone;
     * setVolumeForMcu forwards directly without updating it.
     */
    private int mVolumeForMcu;

    public VrAudioMonitor(Context context) {
        this.mIsNeedGetVolume = true;
        // On any audio-mode change, the stored level for the current route and call state is
        // written back to the system stream and forwarded.
        this.mAudioModeCallback = new IAudioModeCallback() {
            public void onAudioModeChanged(int newAudioMode) {
                VRLog.d(TAG, "onAudioModeChanged: " + newAudioMode);
                setVrVolumeToPhone(isHeadsetConnected());
            }
        };
        // Only the volume-change action is handled; the receiver passes the monitor's own context,
        // not the broadcast's.
        this.mVrAudioBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    VRLog.w(TAG, "intent is null in broadcast receiver.");
                    return;
                }
                String action = intent.getAction();
                VRLog.i(TAG, "onReceive with action: " + action);
                if (ACTION_VOLUME_CHANGE.equals(action)) {
                    setVolumeForMcu(mContext, intent);
                }
            }
        };
        // The listeners are built before this check, so stop() can still find a non-null receiver
        // even when construction stopped here.
        if (context == null) {
            VRLog.e(TAG, "context is null in VrAudioMonitor constructor.");
            return;
        }
        this.mContext = context;
        this.mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.mAudioManagerEx = new AudioManagerEx();
        // Registered here rather than in start(), so mode changes are handled as soon as the
        // object exists and until stop().
        this.mAudioManagerEx.registerAudioModeCallback(this.mAudioModeCallback, null);
        // Sets the Bluetooth flag now, so isHeadsetConnected is meaningful before the first volume
        // broadcast.
        updateBluetoothState(this.mContext);
    }

    private void getVolumeForVr(Context context) {
        if (context == null) {
            VRLog.e(TAG, "context is null in getVolumeForVr.");
            return;
        }
        // Chooses between seeding from current system volumes on first use and restoring the saved
        // set from an earlier stop().
        if (getVolumeFromSystemIfNeed(context)) {
            recordSystemVolume(context);
        } else {
            getVrVolumeFromLocal(context);
        }
        // Cleared on both branches, even if recordSystemVolume bailed out for lack of an audio
        // service.
        this.mIsNeedGetVolume = false;
    }

    /**
     * Only the media-headset key is checked; saveVrVolume writes all four keys in one edit, so its
     * presence stands for the whole set. A null context returns true.
     */
    private boolean getVolumeFromSystemIfNeed(Context context) {
        VRLog.i(TAG, "getVolumeFromSystemIfNeed start.");
        boolean result = true;
        if (context == null) {
            VRLog.e(TAG, "context is null in getVolumeFromSystemIfNeed.");
        } else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPreferences.contains(MEDIA_VOLUME_HEADSET)) {
                result = false;
            }
        }
        return result;
    }

    private void getVrVolumeFromLocal(Context context) {
        VRLog.i(TAG, "getVrVolumeFromLocal start.");
        if (context == null) {
            VRLog.e(TAG, "context is null in getVrVolume.");
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.mCallVolumeByHeadset = prefs.getInt(CALL_VOLUME_HEADSET, DEFAULT_VOLUME_VALUE);
        this.mCallVolumeBySpeaker = prefs.getInt(CALL_VOLUME_SPEAKER, DEFAULT_VOLUME_VALUE);
        this.mMediaVolumeByHeadset = prefs.getInt(MEDIA_VOLUME_HEADSET, DEFAULT_VOLUME_VALUE);
        this.mMediaVolumeBySpeaker = prefs.getInt(MEDIA_VOLUME_SPEAKER, DEFAULT_VOLUME_VALUE);
        VRLog.d(TAG, "getVrVolume end mCallVolumeByHeadset :" + this.mCallVolumeByHeadset + " mCallVolumeBySpeaker: " + this.mCallVolumeBySpeaker + " mMediaVolumeByHeadset: " + this.mMediaVolumeByHeadset + " mMediaVolumeBySpeaker: " + this.mMediaVolumeBySpeaker);
    }

    /**
     * True if a wired headset was reported through setHeadsetState or a Bluetooth headset profile
     * is connected.
     */
    final boolean isHeadsetConnected() {
        return this.mIsHeadsetConnected || this.mIsBluetoothHeadsetConnected;
    }

    /**
     * Returns true when either slot is ringing or off-hook; mTelephonyManager is only checked for
     * null, and the states come from MSimTelephonyManager.
     */
    private boolean isPhoneRingingOrCalling(Context context) {
        if (context == null) {
            VRLog.e(TAG, "context is null in isPhoneCalling.");
            return false;
        }
        if (this.mTelephonyManager == null) {
            this.mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        boolean ret = false;
        MSimTelephonyManager mSimTelephonyManager = MSimTelephonyManager.from(context);
        if (mSimTelephonyManager == null || this.mTelephonyManager == null) {
            VRLog.e(TAG, "mTelephonyManager or mSimTelephonyManager is null in isPhoneCalling.");
        } else {
            int phoneOneState = mSimTelephonyManager.getCallState(SUBSCRIPTION_MASTER_SLOT);
            int phoneTwoState = mSimTelephonyManager.getCallState(SUBSCRIPTION_SECONDARY_SLOT);
            if (!(phoneOneState == TelephonyManager.CALL_STATE_IDLE
                    && phoneTwoState == TelephonyManager.CALL_STATE_IDLE)) {
                ret = true;
            }
        }
        return ret;
    }

    private void recordSystemVolume(Context context) {
        if (context == null) {
            VRLog.e(TAG, "context is null in recordSystemVolume.");
            return;
        }
        if (this.mAudioManager == null) {
            this.mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (this.mAudioManager == null) {
            VRLog.e(TAG, "can not get system audio service.");
            return;
        }
        // The current system call level seeds both call fields, and the music level seeds both
        // media fields, so headset and speaker start out equal.
        this.mCallVolumeByHeadset = this.mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        this.mCallVolumeBySpeaker = this.mCallVolumeByHeadset;
        this.mMediaVolumeByHeadset = this.mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        this.mMediaVolumeBySpeaker = this.mMediaVolumeByHeadset;
        VRLog.d(TAG, "first save volume mCallVolumeByHeadset :" + this.mCallVolumeByHeadset + " mCallVolumeBySpeaker: " + this.mCallVolumeBySpeaker + " mMediaVolumeByHeadset: " + this.mMediaVolumeByHeadset + " mMediaVolumeBySpeaker: " + this.mMediaVolumeBySpeaker);
        // When reached from setHeadsetState, the wired flag still holds the value from before that
        // call, because the assignment follows the load. For example, with a headset connected, no
        // call and music at 9, the value 9 is forwarded.
        if (isHeadsetConnected()) {
            if (isPhoneRingingOrCalling(context)) {
                this.mVolumeForMcu = this.mCallVolumeByHeadset;
            } else {
                this.mVolumeForMcu = this.mMediaVolumeByHeadset;
            }
        } else if (isPhoneRingingOrCalling(context)) {
            this.mVolumeForMcu = this.mCallVolumeBySpeaker;
        } else {
            this.mVolumeForMcu = this.mMediaVolumeBySpeaker;
        }
        VRLog.i(TAG, "recordSystemVolume mVolumeForMcu: " + this.mVolumeForMcu);
        VRHelmetUtils.getInstance().setVolumeForVrNativeJni(this.mVolumeForMcu);
    }

    private void saveVrVolume(Context ctx) {
        VRLog.i(TAG, "saveVrVolume start.");
        if (ctx == null) {
            VRLog.e(TAG, "context is null in saveVolume.");
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // All four levels go in one editor; apply() commits asynchronously, so stop() does not
        // wait for the write.
        prefs.edit().putInt(CALL_VOLUME_HEADSET, this.mCallVolumeByHeadset).putInt(CALL_VOLUME_SPEAKER, this.mCallVolumeBySpeaker).putInt(MEDIA_VOLUME_HEADSET, this.mMediaVolumeByHeadset).putInt(MEDIA_VOLUME_SPEAKER, this.mMediaVolumeBySpeaker).apply();
    }

    final void setVolumeForMcu(Context context, Intent intent) {
        VRLog.i(TAG, "setVolumeForMcu start");
        if (intent == null || context == null) {
            VRLog.e(TAG, "context or intent is null in setVolumeForMcu.");
            return;
        }
        // Refreshes the Bluetooth state first, so the new level is stored under the route that is
        // active now.
        updateBluetoothState(context);
        int stream = intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, DEFAULT_INT_VALUE);
        int currentLevel = intent.getIntExtra(EXTRA_VOLUME_STREAM_VALUE, DEFAULT_INT_VALUE);
        int oldLevel = intent.getIntExtra(EXTRA_PREV_VOLUME_STREAM_VALUE, DEFAULT_INT_VALUE);
        // For example, music changing from 5 to 6 with no headset stores 6 in
        // mMediaVolumeBySpeaker and forwards 6; streams other than call and music are ignored
        // entirely.
        if (stream == AudioManager.STREAM_VOICE_CALL) {
            if (isHeadsetConnected()) {
                this.mCallVolumeByHeadset = currentLevel;
            } else {
                this.mCallVolumeBySpeaker = currentLevel;
            }
        } else if (stream == AudioManager.STREAM_MUSIC) {
            if (isHeadsetConnected()) {
                this.mMediaVolumeByHeadset = currentLevel;
            } else {
                this.mMediaVolumeBySpeaker = currentLevel;
            }
        } else {
            VRLog.d(TAG, "stream : " + stream + " no need to set to vr.");
            return;
        }
        // The level is stored even when unchanged, but is forwarded only on a real change.
        if (currentLevel == oldLevel) {
            VRLog.d(TAG, "currentLevel == oldLevel");
            return;
        }
        VRHelmetUtils.getInstance().setVolumeForVrNativeJni(currentLevel);
    }

    private void updateBluetoothState(Context context) {
        VRLog.i(TAG, "updateBluetoothState");
        if (context == null) {
            VRLog.e(TAG, "context is null in updateBluetoothState.");
            // A null context or missing service is treated as no Bluetooth headset, so
            // isHeadsetConnected then rests on the wired flag alone.
            this.mIsBluetoothHeadsetConnected = false;
            return;
        }
        if (this.mAudioManager == null) {
            this.mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (this.mBluetoothAdapter == null) {
            this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (this.mAudioManager == null || this.mBluetoothAdapter == null) {
            VRLog.e(TAG, "can not get system audio or bluetooth service.");
            this.mIsBluetoothHeadsetConnected = false;
            return;
        }
        // Only the HEADSET profile is checked; any other connection state, including connecting,
        // counts as not connected.
        this.mIsBluetoothHeadsetConnected = this.mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                == BluetoothProfile.STATE_CONNECTED;
    }

    public void setHeadsetState(boolean insert) {
        VRLog.i(TAG, "VRHeadsetEarphone changed state: " + insert);
        // Levels load before the wired flag changes, so the first load sees the previous headset
        // state.
        if (this.mIsNeedGetVolume) {
            getVolumeForVr(this.mContext);
        }
        this.mIsHeadsetConnected = insert;
    }

    /**
     * isInsert chooses the headset or speaker pair, and the call state chooses call or media
     * within it. The audio-mode callback passes isHeadsetConnected().
     */
    public void setVrVolumeToPhone(boolean isInsert) {
        VRLog.i(TAG, "setVrVolumeToPhone isInsert: " + isInsert);
        if (this.mContext == null || this.mAudioManager == null) {
            VRLog.e(TAG, "mContext or mAudioManager is null in setVrVolumeToPhone.");
            return;
        }
        if (isInsert) {
            if (isPhoneRingingOrCalling(this.mContext)) {
                VRLog.i(TAG, "set mCallVolumeByHeadset to system: " + this.mCallVolumeByHeadset);
                // FLAG_SHOW_UI makes the system show its volume panel for this change.
                this.mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, this.mCallVolumeByHeadset, AudioManager.FLAG_SHOW_UI);
                this.mVolumeForMcu = this.mCallVolumeByHeadset;
            } else {
                VRLog.i(TAG, "set mMediaVolumeByHeadset to system: " + this.mMediaVolumeByHeadset);
                this.mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.mMediaVolumeByHeadset, AudioManager.FLAG_SHOW_UI);
                this.mVolumeForMcu = this.mMediaVolumeByHeadset;
            }
        } else if (isPhoneRingingOrCalling(this.mContext)) {
            VRLog.i(TAG, "set mCallVolumeBySpeaker to system: " + this.mCallVolumeBySpeaker);
            this.mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, this.mCallVolumeBySpeaker, AudioManager.FLAG_SHOW_UI);
            this.mVolumeForMcu = this.mCallVolumeBySpeaker;
        } else {
            VRLog.i(TAG, "set mMediaVolumeBySpeaker to system: " + this.mMediaVolumeBySpeaker);
            this.mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.mMediaVolumeBySpeaker, AudioManager.FLAG_SHOW_UI);
            this.mVolumeForMcu = this.mMediaVolumeBySpeaker;
        }
        // Forwarded even when the level matches what was last sent.
        VRHelmetUtils.getInstance().setVolumeForVrNativeJni(this.mVolumeForMcu);
    }

    public void start() {
        VRLog.i(TAG, "VrAudioMonitor enter start.");
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_VOLUME_CHANGE);
        if (this.mContext != null) {
            // Skipped after stop() because the context is null; the receiver is never re-created,
            // so the object cannot be restarted.
            this.mContext.registerReceiver(this.mVrAudioBroadcastReceiver, filter);
        }
    }

    public void stop() {
        VRLog.i(TAG, "VrAudioMonitor enter stop.");
        // Saving must come before mContext is cleared, since it needs the context. Levels are
        // saved only once they were loaded; before that they are all 0.
        if (!this.mIsNeedGetVolume) {
            saveVrVolume(this.mContext);
        }
        if (!(this.mContext == null || this.mVrAudioBroadcastReceiver == null)) {
            try {
                // If unregistering throws, the field keeps the receiver, so a later stop() tries
                // again.
                this.mContext.unregisterReceiver(this.mVrAudioBroadcastReceiver);
                this.mVrAudioBroadcastReceiver = null;
            } catch (IllegalArgumentException e) {
                VRLog.w(TAG, "receiver already unregistered.");
            }
        }
        if (!(this.mAudioManagerEx == null || this.mAudioModeCallback == null)) {
            // Unregistered on every stop() call, since the callback field is never cleared.
            this.mAudioManagerEx.unregisterAudioModeCallback(this.mAudioModeCallback);
        }
        // From here, start registers nothing and setHeadsetState no longer loads levels.
        this.mContext = null;
    }
}
