/*
 * A WebRTC SurfaceViewRenderer that can be handed its EGL context more than once. _init
 * initializes the view only the first time after construction or release. release clears the flag
 * so the next session can initialize the view again.
 */
package com.galvolia.calls.api;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;

public class GalvoliaVideoView extends SurfaceViewRenderer {
    private boolean initialized = false;

    public GalvoliaVideoView(Context context) {
        super(context);
    }

    public GalvoliaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Later calls are ignored until release(), so a view can be set again.
    public void _init(EglBase.Context eglContext) {
        if (initialized) return;
        initialized = true;
        // The null argument means no renderer events are reported.
        init(eglContext, null);
    }

    @Override
    public void release() {
        initialized = false;
        super.release();
    }
}
