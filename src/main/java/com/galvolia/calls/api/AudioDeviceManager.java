/*
 * Keeps the chosen call-audio output and applies it through AudioManager's speakerphone switch.
 * create fixes which outputs may be chosen. start saves the current audio mode and speakerphone
 * state, enters communication mode and applies the choice. Between start and stop,
 * selectAudioDevice applies a new choice at once, and stop puts the saved mode and speakerphone
 * back. Every apply reports the choice and the allowed set to the listener.
 */
package com.galvolia.calls.api;

import android.content.Context;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

/** Routes call audio to the speaker or the earpiece, in communication mode while started. */
public final class AudioDeviceManager {
    public interface AudioDeviceListener {
        void onAudioDeviceChanged(GalvoliaCall.AudioDevice device, Set<GalvoliaCall.AudioDevice> availableAudioDevices);
    }

    private final AudioManager audioManager;
    /**
     * Filled once by create and never changed afterwards; the listener is handed this same set on
     * every apply.
     */
    private final Set<GalvoliaCall.AudioDevice> available = EnumSet.noneOf(GalvoliaCall.AudioDevice.class);
    private GalvoliaCall.AudioDevice selected;
    private AudioDeviceListener listener = null;
    private int savedMode;
    private boolean savedSpeakerphone;

    private AudioDeviceManager(Context context) {
        audioManager = context.getSystemService(AudioManager.class);
    }

    /** The devices that may be used; the speaker is chosen first when it is one of them. */
    public static AudioDeviceManager create(Context context, boolean speaker, boolean earpiece) {
        AudioDeviceManager m = new AudioDeviceManager(context);
        if (speaker) m.available.add(GalvoliaCall.AudioDevice.SPEAKER);
        if (earpiece) m.available.add(GalvoliaCall.AudioDevice.EARPIECE);
        // Without speaker the first choice is EARPIECE, whether or not earpiece was allowed.
        m.selected = speaker ? GalvoliaCall.AudioDevice.SPEAKER : GalvoliaCall.AudioDevice.EARPIECE;
        return m;
    }

    /** Devices that are not available are ignored. */
    public void selectAudioDevice(GalvoliaCall.AudioDevice device) {
        if (!available.contains(device)) return;
        selected = device;
        // Before start the choice is only stored; start applies it.
        if (null != listener) apply();
    }

    public void start(AudioDeviceListener l) {
        // Saved before the mode change so that stop can restore exactly what was there.
        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        listener = l;
        apply();
    }

    private void apply() {
        audioManager.setSpeakerphoneOn(GalvoliaCall.AudioDevice.SPEAKER == selected);
        listener.onAudioDeviceChanged(selected, available);
    }

    public void stop() {
        // Only start sets listener, so stop does nothing before start and acts only once after it.
        if (null == listener) return;
        listener = null;
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        audioManager.setMode(savedMode);
    }
}
