// Stand-in for WebRTC's SurfaceViewRenderer (its EGL renderer is native): a SurfaceView that draws nothing.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private boolean initialized;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Like the real renderer, a second init before release() fails.
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (initialized) throw new IllegalStateException("Already initialized");
        initialized = true;
    }

    public void setMirror(boolean mirror) {
    }

    public void release() {
        initialized = false;
    }

    /**
     * Frames are dropped here, while WebRTC's renderer draws them.
     */
    @Override
    public void onFrame(VideoFrame frame) {
    }
}
