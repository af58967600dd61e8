/*
 * Call screen that requests runtime permissions through AudioFocusManager, asking for microphone
 * and phone-state access for audio calls and also camera access for video, and returns that
 * helper's result.
 */
package com.galvolia.calls.api;

import android.Manifest;

public class GalvoliaCallActivity extends BaseCallActivity {

    public int checkPermissions(boolean video) {
        if(!video) {
            String[] audioPermissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};
            return AudioFocusManager.requestPermissions(this, audioPermissions);
        }

        String[] videoPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};
        return AudioFocusManager.requestPermissions(this, videoPermissions);
    }

    /**
     * Does nothing with the given participant.
     */
    @Override
    public void setPublisher(GalvoliaCall.GalvoliaParticipant callee) {

    }


}
