/*
 * Two helpers used around a call. One checks runtime permissions and asks only for the missing
 * ones. The other takes transient audio focus for voice communication and returns a handle for
 * abandonFocus. A null handle means focus was refused, and abandonFocus treats it as a no-op.
 */
package com.galvolia.calls.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runtime permissions and audio focus for calls. */
public final class AudioFocusManager {
    /**
     * The request code that the activity's onRequestPermissionsResult receives for these requests.
     */
    private static final int PERMISSION_REQUEST = 4098;

    /** A granted focus, to hand back to abandonFocus. */
    public static final class AudioFocusRequest {
        final AudioManager audioManager;
        final android.media.AudioFocusRequest request;

        AudioFocusRequest(AudioManager audioManager, android.media.AudioFocusRequest request) {
            this.audioManager = audioManager;
            this.request = request;
        }
    }

    /**
     * 0 when all are granted; otherwise the number asked for, whose answer comes to the activity's
     * onRequestPermissionsResult; -1 when one can't be asked for (the manifest lacks it).
     */
    public static int requestPermissions(Activity activity, String[] permissions) {
        // Example: three permissions are asked for and one is already granted, so the other two
        // are requested and 2 is returned.
        List<String> missing = new ArrayList<>();
        for (String p : permissions)
            if (PackageManager.PERMISSION_GRANTED != activity.checkSelfPermission(p)) missing.add(p);
        if (missing.isEmpty()) return 0;

        try {
            // The permissions the manifest requests. A null array means none are declared, which
            // counts as a permission that can't be asked for.
            String[] declared = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (null == declared || !Arrays.asList(declared).containsAll(missing)) return -1;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }

        activity.requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST);
        return missing.size();
    }

    /** Null when the focus is refused. */
    public static AudioFocusRequest requestFocus(Context context) {
        AudioManager am = context.getSystemService(AudioManager.class);
        // A transient gain, so focus is asked for the span of the call rather than for good; the
        // attributes mark the audio as voice-communication speech.
        android.media.AudioFocusRequest request =
                new android.media.AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .build();
        // Any result other than GRANTED gives null.
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != am.requestAudioFocus(request)) return null;
        return new AudioFocusRequest(am, request);
    }

    public static void abandonFocus(AudioFocusRequest focus) {
        if (null != focus) focus.audioManager.abandonAudioFocusRequest(focus.request);
    }
}
