/*
 * Holds at most one WebRTC video capturer at a time. It is either a camera capturer picked through
 * a Camera1 or Camera2 enumerator, or a screen capturer built from a media projection result. Each
 * create call first releases the held capturer, which stops it, and then stores and returns the
 * new one. Screen capture takes two steps: requestScreenCapture shows the system consent screen,
 * and the result code and intent from that activity result are then passed to
 * createScreenCapturer.
 */
package com.galvolia.calls.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.VideoCapturer;

public final class CaptureManager {
    private VideoCapturer capturer = null;

    // Front-facing cameras are tried first; others only when not restricted to front-facing.
    private static VideoCapturer pickCapturer(CameraEnumerator enumerator, boolean frontFacingOnly) {

        // Both passes walk the same name array, so devices are tried in the enumerator's order.
        final String[] names = enumerator.getDeviceNames();

        for (final String deviceName : names) {
            if (enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // With only a back camera and frontFacingOnly set, the first pass finds nothing and the
        // result is null.
        if (frontFacingOnly) return null;

        for (final String deviceName : names) {
            if (!enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    public static void requestScreenCapture(Activity activity) {
        MediaProjectionManager projectionManager =
                (MediaProjectionManager)
                        activity.getApplication()
                                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // The user's answer comes back through the activity's onActivityResult with request code
        // 4097.
        activity.startActivityForResult(
                projectionManager.createScreenCaptureIntent(), 4097);
    }

    private void stopCapturer() {
        if (capturer == null) return;

        // Failures while stopping are swallowed, so release still clears the field afterwards.
        try {
            capturer.stopCapture();
        } catch (Exception ignored) {
        }
    }

    protected final VideoCapturer createCapturer(
            Context appContext,
            boolean frontFacingOnly,
            boolean useCamera2,
            boolean captureToTexture) {

        // Releasing first means a previous camera or screen capturer is stopped before a new one
        // replaces it.
        release();
        CameraEnumerator enumerator = null;
        if (useCamera2 && Camera2Enumerator.isSupported(appContext)) {
            // On the Camera2 path without texture capture no capturer is made, and because of the
            // release above the field stays null.
            if (!captureToTexture) return null;
            enumerator = new Camera2Enumerator(appContext);
        } else {
            enumerator = new Camera1Enumerator(captureToTexture);
        }

        // The assignment stores the picked capturer, or null when none is found, and returns it.
        return capturer = pickCapturer(enumerator, frontFacingOnly);
    }

    // A refused capture gives null and keeps whatever capturer is held.
    protected final VideoCapturer createScreenCapturer(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return null;
        // Only an accepted projection replaces the current capturer.
        release();
        return capturer = new ScreenCapturerAndroid(data, new ProjectionStopCallback(this));
    }

    public final void release() {
        if (capturer == null) return;

        stopCapturer();
        capturer = null;
    }
}
