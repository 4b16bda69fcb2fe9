/*
 * Puts the system audio into communication mode for a call and routes output to the loudspeaker or
 * earpiece, reporting route changes to one listener. start saves the current mode and speakerphone
 * state, switches the mode and selects the speaker; stop puts both saved values back and forgets
 * the listener and the selection. The earpiece is offered only on devices with telephony. The
 * volume helpers pass through to AudioManager and fall back to fixed answers when there is none.
 */
package com.lanberio.paassdk.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.lanberio.paassdk.utils.log.DBYLog;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Wraps AudioManager for a call: communication mode while started, and the choice between
 * speakerphone and earpiece.
 */
public class DBAudioManager {
    private static final String TAG = "DBAudioManager";

    public enum AudioDevice {
        SPEAKER_PHONE, EARPIECE
    }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final AudioManager audioManager;
    private AudioManagerEvents audioManagerEvents;
    private final Set<AudioDevice> availableAudioDevices;
    private AudioDevice selectedAudioDevice;

    // Restored by stop().
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn = false;
    private boolean started = false;

    static DBAudioManager create(Context context) {
        return new DBAudioManager(context);
    }

    private DBAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Set<AudioDevice> devices = EnumSet.of(AudioDevice.SPEAKER_PHONE);
        // Only phones have an earpiece.
        PackageManager pm = context.getPackageManager();
        if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            devices.add(AudioDevice.EARPIECE);
        }
        availableAudioDevices = Collections.unmodifiableSet(devices);
    }

    public void start(AudioManagerEvents events) {
        audioManagerEvents = events;
        // A repeated start only swaps the listener; saving again would capture the communication
        // mode set here, and stop would then restore that instead of the caller's mode.
        if (audioManager == null || started) {
            return;
        }
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        started = true;
        // selectedAudioDevice is null after construction or stop, so this reports the speaker to
        // the new listener when one was given.
        setDefaultAudioDevice(AudioDevice.SPEAKER_PHONE);
        DBYLog.i(TAG, "start mode=" + audioManager.getMode());
    }

    public void stop() {
        if (audioManager != null && started) {
            audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
            audioManager.setMode(savedAudioMode);
            DBYLog.i(TAG, "stop restored mode=" + savedAudioMode);
        }
        // Reset even when nothing was started, so the next start saves the state afresh and
        // reports its device again.
        started = false;
        selectedAudioDevice = null;
        audioManagerEvents = null;
    }

    public int getStreamMaxVolume(int streamType) {
        if (audioManager == null) {
            return 0;
        }
        return audioManager.getStreamMaxVolume(streamType);
    }

    public void setStreamVolume(int streamType, int index) {
        if (audioManager == null) {
            return;
        }
        // Flags 0 change the volume with no system volume UI or sound.
        audioManager.setStreamVolume(streamType, index, 0);
    }

    /**
     * True when the volume cannot be changed (API 21+ only); also true without an AudioManager.
     */
    public boolean isVolumeFixed() {
        if (audioManager == null) {
            return true;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return audioManager.isVolumeFixed();
        }
        return false;
    }

    public void setDefaultAudioDevice(AudioDevice device) {
        if (device == null || audioManager == null) {
            return;
        }
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        // Speakerphone is set on every call, but the listener hears only of a change, e.g.
        // choosing EARPIECE twice reports it once.
        if (device != selectedAudioDevice) {
            selectedAudioDevice = device;
            if (audioManagerEvents != null) {
                audioManagerEvents.onAudioDeviceChanged(selectedAudioDevice, availableAudioDevices);
            }
        }
    }
}
