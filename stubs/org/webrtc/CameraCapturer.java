// Stand-in for WebRTC's CameraCapturer (Camera1Capturer/Camera2Capturer; no camera is opened):
// keeps which of its enumerator's cameras is in use and whether it is capturing.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private String cameraName;
    private boolean running;

    CameraCapturer(String cameraName, CameraEnumerator enumerator) {
        this.cameraName = cameraName;
        this.enumerator = enumerator;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
            CapturerObserver capturerObserver) {
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        // This opens no camera and makes no frames, while WebRTC's capturer opens the camera and
        // sends frames to its observer.
        running = true;
    }

    @Override
    public void stopCapture() {
        running = false;
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    // Moves to the next camera, as the real one does.
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        // Like the real one, only a started capturer switches.
        if (!running) {
            switchEventsHandler.onCameraSwitchError("switchCamera: camera is not running.");
            return;
        }
        int index = Arrays.asList(names).indexOf(cameraName);
        cameraName = names[(index + 1) % names.length];
        // The result is reported at once on the caller's thread, while WebRTC switches on its
        // camera thread and reports from there.
        switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
    }
}
