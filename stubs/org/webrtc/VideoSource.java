// Stand-in for WebRTC's VideoSource (frame adaptation is native): hands its capturer observer out.
package org.webrtc;

public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /**
     * This is ignored, while WebRTC's source scales and drops frames to fit.
     */
    public void adaptOutputFormat(int width, int height, int fps) {
    }
}
