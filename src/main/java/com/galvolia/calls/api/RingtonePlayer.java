/*
 * Plays sounds for calls: a raw resource on the voice-call stream, or incoming-call ringing chosen
 * by the device ringer mode, either vibration or the default ringtone. The caller gets back the
 * MediaPlayer or RingerState and is responsible for stopping it.
 */
package com.galvolia.calls.api;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

public final class RingtonePlayer {
    public static final class RingerState {
        MediaPlayer player = null;
        Vibrator vibrator = null;
        public int ringerMode = AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Builds an android.resource URI from the package name and resource id. A failure is only
     * printed, and the player is returned anyway, possibly unprepared, so callers still stop and
     * release it.
     */
    public static MediaPlayer playRawResource(Context context, int rid, boolean loop) {
        MediaPlayer player = new MediaPlayer();

        Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + rid);
        try {
            player.setDataSource(context, uri);
            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            player.setLooping(loop);
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return player;
    }

    public static RingerState startRinging(Context context, AudioManager audioManager) {
        RingerState state = new RingerState();
        state.ringerMode = audioManager.getRingerMode();

        // Silent mode gives null instead of a state object.
        if (AudioManager.RINGER_MODE_SILENT == state.ringerMode)
            return null;

        if (AudioManager.RINGER_MODE_VIBRATE == state.ringerMode) {
            state.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (state.vibrator.hasVibrator()) {
                // Starts at once, vibrates 500 ms, pauses 300 ms, and repeats from index 0 until
                // cancelled.
                long[] pattern = {0, 500, 300};
                state.vibrator.vibrate(pattern, 0);
            }
            return state;
        }

        try {
            audioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
        } catch (Exception e) {
        }

        audioManager.setSpeakerphoneOn(true);
        try {
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            state.player = new MediaPlayer();
            state.player.setDataSource(context, alert);
            // The default ringtone is prepared and started, looping on the ring stream, only when
            // the ring volume is not zero. Any exception is swallowed, so the returned state may
            // hold an unstarted player or none at all.
            if (0 != audioManager.getStreamVolume(AudioManager.STREAM_RING)) {
                state.player.setAudioStreamType(AudioManager.STREAM_RING);
                state.player.setLooping(true);
                state.player.prepare();
                state.player.start();
            }
        } catch (Exception e) {
        }

        return state;
    }

}
