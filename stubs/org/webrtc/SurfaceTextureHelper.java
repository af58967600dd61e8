// Stand-in for WebRTC's SurfaceTextureHelper (a GL texture thread in the real library): a plain handle.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    /**
     * No thread is started here, while WebRTC's create() starts a GL thread.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
