/*
 * Switches Android audio into call mode and back, as a start/stop pair guarded by the running
 * flag. start saves the mode, speakerphone and mute state, then takes transient voice-call focus,
 * enters communication mode, unmutes and picks an output, reporting it once. stop restores those
 * values in reverse order and abandons focus. A second start or stop is ignored until the other
 * has run.
 */
package games.teatime.webrtc;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Sets the device's audio up for a call: the communication mode, audio focus and the output device
 * (a wired headset when one is plugged in, else the speaker phone), and puts it all back on stop.
 */
public class AppRTCAudioManager {
    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, NONE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final AudioManager audioManager;
    private boolean running;
    /**
     * Stays MODE_INVALID until the first start; the running guard keeps stop from restoring it
     * before then.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;

    private AppRTCAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        if (running) return;
        running = true;
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();

        // Requested with no listener, so later focus changes are not reported.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);

        Set<AudioDevice> available = new HashSet<>();
        // The speaker phone is always listed; a headset or earpiece is added only when an output
        // of that type exists.
        available.add(AudioDevice.SPEAKER_PHONE);
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) available.add(AudioDevice.WIRED_HEADSET);
            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) available.add(AudioDevice.EARPIECE);
        }
        // A wired headset wins; otherwise the speaker phone is chosen even when an earpiece
        // exists. For example, outputs {earpiece} select SPEAKER_PHONE, with {SPEAKER_PHONE,
        // EARPIECE} available.
        AudioDevice selected = available.contains(AudioDevice.WIRED_HEADSET) ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE;
        audioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        audioManagerEvents.onAudioDeviceChanged(selected, available);
    }

    public void stop() {
        if (!running) return;
        running = false;
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(null);
    }
}
