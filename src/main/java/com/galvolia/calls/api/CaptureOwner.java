/*
 * Shared base for what capture needs from a peer. Its fields are filled by the subclass;
 * PeerConnectionManager sets the context, EGL and factory. Two process-wide statics provide unique
 * track ids and a single ordered capture thread.
 */
package com.galvolia.calls.api;

import android.content.Context;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What a VideoCaptureSession takes from its peer: the context, EGL, factory and texture helper.
 */
public class CaptureOwner {
    private static final AtomicInteger lastTrack = new AtomicInteger();
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    Context appContext;
    EglBase eglHolder;
    PeerConnectionFactory factory;
    SurfaceTextureHelper textureHelper;

    public static String trackId() {
        // The atomic counter keeps ids unique across threads: track1, track2 and so on, for the
        // life of the process.
        return "track" + lastTrack.incrementAndGet();
    }

    // Capture work of every session runs here, in submission order.
    public static ExecutorService executor() {
        return executor;
    }
}
