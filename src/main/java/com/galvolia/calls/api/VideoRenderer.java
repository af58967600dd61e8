/*
 * Forwards frames from a WebRTC track to a replaceable view and keeps the mirror setting so that a
 * view attached later picks it up. Every method synchronizes on the renderer, so a frame arriving
 * on another thread never meets a view that is halfway through being swapped or released.
 */
package com.galvolia.calls.api;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A track's sink that hands frames on to whichever view is set; frames with no view are dropped.
 */
public final class VideoRenderer implements VideoSink {
    private GalvoliaVideoView view = null;
    private boolean mirrored = false;

    public synchronized void setView(GalvoliaVideoView view) {
        this.view = view;
        // Applies the stored flag so a newly set view matches any earlier setMirrored call.
        if (view != null) view.setMirror(mirrored);
    }

    public synchronized void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
        if (view != null) view.setMirror(mirrored);
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (view != null) view.onFrame(frame);
    }

    // The view's renderer uses the call's EGL context, which goes away with the call.
    public synchronized void release() {
        if (view != null) view.release();
        view = null;
    }
}
