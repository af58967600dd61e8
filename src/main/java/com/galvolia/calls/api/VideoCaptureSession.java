/*
 * Wraps one capturer in a WebRTC video source and track made from the owner's peer connection
 * factory. Capture is driven from the owner's shared executor. The constructor sets up the
 * capturer and track and then queues the first start with the sink it was given. Public methods
 * only post work to that executor, so starts, sink changes, format changes, stops, camera switches
 * and disposal run there instead of on the caller's thread. The volatile capturing flag is written
 * by those tasks and read by callers to skip requests, and the listener hears each start and
 * successful stop.
 */
package com.galvolia.calls.api;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public final class VideoCaptureSession implements CameraVideoCapturer.CameraSwitchHandler {
    private CapturingListener listener;
    CaptureOwner owner;
    VideoCapturer capturer;
    private VideoSink sink = null;
    /**
     * These capture settings are passed to the capturer on every start; adaptOutputFormat does not
     * change them.
     */
    private int width, height, frameRate;
    @SuppressWarnings("unused")
    private volatile boolean capturing = false, captureReady = true;
    VideoSource videoSource;
    VideoTrack videoTrack = null;

    public interface CapturingListener {
        void onCapturingChanged(boolean capturing);
    }

    public VideoCaptureSession(
            CapturingListener listener,
            CaptureOwner p,
            VideoCapturer capturer,
            VideoSink sink,
            int width,
            int height,
            int frameRate) {

        this.listener = listener;
        owner = p;
        this.capturer = capturer;
        this.sink = sink;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;

        // The texture helper is shared through the owner, so only the first session for an owner
        // creates it.
        if (owner.textureHelper == null) {
            owner.textureHelper =
                    SurfaceTextureHelper.create(
                            "CaptureThread", owner.eglHolder.getEglBaseContext());
        }
        SurfaceTextureHelper textureHelper = owner.textureHelper;
        PeerConnectionFactory factory = owner.factory;

        // The screencast flag tells the source whether it is fed screen content or camera frames.
        this.videoSource = factory.createVideoSource(capturer.isScreencast());
        // The capturer delivers its frames into the source's observer, which feeds the track built
        // next.
        capturer.initialize(textureHelper, owner.appContext, videoSource.getCapturerObserver());

        videoTrack = factory.createVideoTrack(CaptureOwner.trackId(), videoSource);

        // Capturing starts asynchronously on the shared executor.
        CaptureOwner.executor().execute(this::startCaptureWithCurrentSink);
    }

    private void startCaptureWithCurrentSink() {
        captureReady = true;
        startCapture(sink);
    }

    public final void clearSink() {
        // With no sink held, there is nothing to detach and no task is queued.
        if (sink == null) {
            return;
        }

        CaptureOwner.executor().execute(() -> replaceSinkDeferred(null));
    }

    public final void adaptOutputFormat(int width, int height, int frameRate) {

        // The source adapts frames to this format while the capturer keeps its start settings.
        CaptureOwner.executor().execute(() -> applyOutputFormat(width, height, frameRate));
    }

    public final void attachSink(VideoSink sinkToAttach) {
        // Because the check runs on the caller's thread, a start already queued but not yet run
        // does not block this one; startCapture checks again.
        if (capturing) {
            return;
        }

        CaptureOwner.executor().execute(() -> startCaptureDeferred(sinkToAttach));
    }

    public final void stopIfRunning() {
        if (!capturing) {
            return;
        }
        CaptureOwner.executor().execute(this::stopCapture);
    }

    public final void dispose() {
        CaptureOwner.executor().execute(this::stopAndDispose);
    }

    public final void switchCamera() {
        CaptureOwner.executor().execute(this::doSwitchCamera);
    }

    VideoTrack getVideoTrack() {
        return videoTrack;
    }

    private void applyOutputFormat(int w, int h, int fps) {
        videoSource.adaptOutputFormat(w, h, fps);
    }

    // A null sink detaches the current one from the track; another sink takes its place.
    private void replaceSink(VideoSink sinkToAttach) {
        // A missing track leaves the sink unchanged.
        if (sinkToAttach == null) {
            if (sink != null) {
                videoTrack.removeSink(sink);
            }
            return;
        }
        if (videoTrack == null) return;
        if (sink != null) videoTrack.removeSink(sink);
        videoTrack.addSink(sinkToAttach);
        sink = sinkToAttach;
    }

    private void startCapture(VideoSink sinkToAttach) {
        // The second guard matters when both the constructor's queued start and attachSink reach
        // this method.
        if (capturing) return;
        capturing = true;
        // The capturer is started before the sink is attached to the track.
        capturer.startCapture(width, height, frameRate);
        replaceSink(sinkToAttach);
        listener.onCapturingChanged(true);
    }

    private void startCaptureDeferred(VideoSink sinkToAttach) {
        startCapture(sinkToAttach);
    }

    private void replaceSinkDeferred(VideoSink sinkToAttach) {
        replaceSink(sinkToAttach);
    }

    private void stopCapture() {
        try {
            // If stopping is interrupted, the listener is not told, but capturing is still cleared
            // below.
            capturer.stopCapture();
            listener.onCapturingChanged(false);
        } catch (InterruptedException ignored) {
        }
        capturing = false;
    }

    private void stopAndDispose() {
        // The capturer is stopped only while it is capturing, and errors are ignored so dispose
        // always runs.
        if (capturing) {
            try {
                capturer.stopCapture();
            } catch (Exception ignored) {
            }
        }
        capturer.dispose();
        capturing = false;
    }

    private void doSwitchCamera() {
        // Screen capturers have no camera to switch, so the request does nothing for them.
        if (capturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) capturer).switchCamera(this);
        }
    }

    @Override
    public final void onCameraSwitchDone(boolean b) {}

    @Override
    public final void onCameraSwitchError(String s) {}
}
