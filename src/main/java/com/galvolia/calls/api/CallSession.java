/*
 * Drives one WebRTC call on top of PeerConnectionManager. The constructor builds the connection
 * factory, and startCall creates the local audio track and, through applyState, a camera or screen
 * capture session whose track setActiveSession adds to the connection. The signaling entry points
 * setRemoteReady, requestOffer, setRemoteDescription and addRemoteCandidate decide when an offer
 * or answer is made. When video is expected at call start, that offer or answer waits in
 * pendingStart until a local video track exists. PeerConnectionManager callbacks are forwarded to
 * the PeerEventListener, remote video goes to primaryRenderer and local capture to
 * secondaryRenderer.
 */
package com.galvolia.calls.api;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

// States: 1 and 2 are the two camera states, 4 is screen sharing
public final class CallSession implements VideoCaptureSession.CapturingListener, PeerConnectionManager.Callbacks {
    /**
     * Static, so shared by every CallSession: written by onScreenCaptureResult and read by the
     * delayed screen capture task in applyState to build the screen capturer.
     */
    static Intent screenCaptureIntent;
    static int screenCaptureResult;
    private boolean audioEnabled;
    private boolean videoEnabled;
    PeerConnectionManager peer = null;
    CaptureManager captureFactory = new CaptureManager();
    private VideoCaptureSession cameraSession = null;
    VideoCaptureSession screenSession = null;
    private VideoCaptureSession activeSession = null;
    private GalvoliaCallActivity activity = null;
    /**
     * Sinks that each remote video track is connected to in onRemoteVideoTrack; the constructor
     * puts only primaryRenderer here.
     */
    private List<VideoSink> videoSinks = new ArrayList<>();
    /**
     * primaryRenderer shows remote video, and secondaryRenderer is the sink each capture session
     * draws local video into; setVideoView attaches a view to one of them.
     */
    VideoRenderer primaryRenderer = new VideoRenderer(), secondaryRenderer = new VideoRenderer();
    PeerEventListener listener = null;
    GalvoliaCall.GalvoliaIceServer iceServer = null;
    private GalvoliaVideoView primaryView = null, secondaryView = null;
    /**
     * Current mode: 1 or 2 selects a camera and 4 selects screen sharing; applyState branches on
     * this field, not on its argument.
     */
    int state = 1;
    private boolean initiator;
    /**
     * Set when an offer or answer had to wait for the local video track; setActiveSession clears
     * it and sends the deferred description.
     */
    private boolean pendingStart;
    /**
     * A video mute asked for before a video track existed; setActiveSession disables the track as
     * soon as it is added.
     */
    private boolean pendingVideoMute;
    private boolean remoteReady;
    /**
     * Set once screen capture permission has been asked for. From then on a request for mode 4
     * skips the permission prompt and stops the active session first.
     */
    private boolean screenShareStopped;
    private boolean screenShareRequested;
    PeerConnectionManager.Config config;
    private AudioTrack localAudioTrack  = null;
    private VideoTrack localVideoTrack  = null;

    /**
     * Last mode passed through changeState, restored when mode 0 is requested; forceScreenShare
     * and toggleCamera do not update it.
     */
    private int lastState = 1;
    CallSession(GalvoliaCallActivity activity, PeerConnectionManager.Config config, int state, PeerEventListener listener)
    {
        this.activity = activity;
        this.config = config;
        this.state = state;
        this.listener = listener;

        videoSinks.add(this.primaryRenderer);
        // An EGL context is only created for video calls, which are also the only calls where
        // setVideoView initialises views.
        EglBase eglBase = (config.videoEnabled) ? EglBase.create() : null;
        peer = new PeerConnectionManager(CallContextProvider.getContext(), eglBase, config, this);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        peer.createPeerConnectionFactory(options);
    }

    /**
     * Switches local capture to the mode in this.state, then records the argument as the new state
     * and returns true once a session is active. For mode 4 with no screen session and no earlier
     * request, it only asks for screen capture permission and returns false. Otherwise the screen
     * session is built or reattached 1000 ms later on the main looper, so the check at the end
     * still sees the previous session. A camera session is built once and afterwards reused with
     * its sink reattached.
     */
    private boolean applyState(int state) {
        // The old session is detached and stopped unless the switch is to screen sharing before
        // permission was ever requested, so the camera keeps running while the prompt is shown.
        if (4 != state || screenShareStopped) {
            if (null != activeSession) {
                activeSession.clearSink();
                activeSession.stopIfRunning();
            }
        }

        if (4 == this.state) {
            if (screenSession == null && !screenShareStopped) {
                CaptureManager.requestScreenCapture(activity);
                screenShareRequested = true;
                screenShareStopped = true;
                return false;
            } else {
                // The capturer is built later on the main looper from the static result and intent
                // stored by onScreenCaptureResult; if that capturer is null, no session becomes
                // active.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (screenSession == null) {
                            VideoCapturer screenCapturer =
                                    captureFactory.createScreenCapturer(
                                            screenCaptureResult,
                                            screenCaptureIntent);
                            if (null != screenCapturer)
                                screenSession = new VideoCaptureSession(
                                        CallSession.this, peer, screenCapturer, secondaryRenderer,
                                        config.width, config.height, config.frameRate);
                        } else {
                            screenSession.attachSink(secondaryRenderer);
                        }

                        if (null != screenSession) {
                            setActiveSession(screenSession);
                        }
                    }
                }, 1000);
            }
        } else {
            if (cameraSession == null) {
                // The second argument is true for mode 1 and false for mode 2, and it is the only
                // place where the two camera modes differ.
                VideoCapturer cameraCapturer = captureFactory.createCapturer(
                        activity,
                        1 == this.state,
                        this.config.useCameraTwo,
                        this.config.useHdCapture);
                cameraSession = new VideoCaptureSession(
                        this, peer, cameraCapturer, secondaryRenderer, this.config.width, this.config.height, this.config.frameRate);
            } else {
                cameraSession.attachSink(secondaryRenderer);
            }
            setActiveSession(cameraSession);
        }

        if (null == activeSession) {
            return false;
        }

        this.state = state;
        return true;
    }

    /**
     * Mode 0 means return to the last camera mode. For example, after changeState(2),
     * setCallMode(4) and then setCallMode(0) run applyState with 2, because forceScreenShare
     * leaves lastState alone.
     */
    private void changeState(int state) {
        if (0 == state )
            state = lastState;
        lastState = state;

        this.state = state;
        applyState(state);
    }

    /**
     * Only the initiator makes an offer, and only after setRemoteReady; the other side answers
     * through requestOffer.
     */
    private void tryStartCall() {
        if (remoteReady && initiator) {
            peer.createOffer();
        }
    }

    private void forceScreenShare() {
        this.state = 4;
        applyState(this.state);
    }

    public void setCallMode(int mode){
        if (!config.videoEnabled) return;
        // Screen sharing bypasses changeState, so lastState keeps the camera mode to return to.
        if(4 == mode) {
            forceScreenShare();
        }else
            changeState(mode);
    }

    public void addIceServer(GalvoliaCall.GalvoliaIceServer server)
    {
        // Converts the call's server record (urls, username, credential) into a WebRTC IceServer
        // before passing it to the peer manager.
        PeerConnection.IceServer iceServer = PeerConnection.IceServer.builder(server.urls)
                .setUsername(server.username)
                .setPassword(server.credential)
                .createIceServer();

                peer.addIceServer(iceServer);
    }

    public void setVideoView(GalvoliaVideoView view, boolean primary) {
        if (!config.videoEnabled) return;

        EglBase eglBase = peer.getEglBase();
        // A null view skips initialisation and only clears the renderer below.
        if(null != view) view._init(eglBase.getEglBaseContext());

        // Primary is the remote video sink, and secondary shows the local capture.
        VideoRenderer renderer = primary ? primaryRenderer : secondaryRenderer;
        if (primary) primaryView = view; else secondaryView = view;

        renderer.setView(view);
    }

    /**
     * Media is only created here when config.startMediaOnCall is set: an audio track when config
     * enables audio, and a capture session for the constructor's mode when config enables video.
     * The audio and video arguments are stored, but the choices below read config.
     */
    public void startCall(GalvoliaCallActivity activity, boolean audio, boolean video){
        this.activity = activity;
        this.audioEnabled = audio;
        this.videoEnabled = video;

        peer.setUseSpeakerphone(config.useSpeakerphone);
        if (config.startMediaOnCall) {
            if(config.audioEnabled) {
                peer.createLocalAudioTrack();
                localAudioTrack = peer.getLocalAudioTrack();
                peer.addLocalTrack(localAudioTrack);
            }

            if(config.videoEnabled)
                applyState(this.state);
        }


    }

    @Override
    public void onCapturingChanged(boolean capturing) {
        // Only the start of capturing is reported, and it is posted to the main looper so the
        // listener runs there.
        if (!capturing) return;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoReady(capturing);
            }
        });
    }

    public void setMirrored(boolean mirrored) {
        if (null != primaryRenderer) {
            primaryRenderer.setMirrored(mirrored);
            secondaryRenderer.setMirrored(mirrored);
        }
    }

    public void addRemoteCandidate(IceCandidate candidate) {
        peer.addRemoteCandidate(candidate);
    }

    public void setRemoteDescription(SessionDescription desc) {
        peer.setRemoteDescription(desc);
    }

    /**
     * Tears down the capture sessions, renderers, peer connection and capture factory, then stops
     * the screen sharing service. peer is set to null, so setMuted returns at once afterwards.
     */
    public void release(){
        if (null != cameraSession)
            cameraSession.dispose();
        if (null != screenSession)
            screenSession.dispose();
        if (null != primaryRenderer) {
            primaryRenderer.release();
            secondaryRenderer.release();
        }

        if (null != peer) {
            peer.release();
            peer = null;
        }

        if (null != captureFactory)
            captureFactory.release();

        ScreenSharingService.stop(activity);
    }

    public void setRemoteReady(boolean initiator) {
        this.initiator = initiator;
        this.remoteReady = true;
        // Only the initiator offers. With video expected but no local track yet, its offer is
        // deferred: setActiveSession sends it once the track exists.
        if(initiator && config.videoEnabled && localVideoTrack == null && config.startMediaOnCall) pendingStart = true;
        else tryStartCall();
    }

    /**
     * Called after a remote offer has been set. It creates an answer, or defers it the same way
     * setRemoteReady defers an offer; setActiveSession then answers unless setRemoteReady(true)
     * was called.
     */
    public void requestOffer() {
        if(config.videoEnabled && localVideoTrack == null && config.startMediaOnCall) pendingStart = true;
        else peer.createAnswer();
    }

    /**
     * Also updates config, so sessions created later use the new size. Returns false without video
     * or before any capture session is active.
     */
    public boolean setCaptureFormat(int width, int height, int frameRate) {
        if(!config.videoEnabled || null == activeSession) return false;
        config.width = width; config.height = height; config.frameRate = frameRate;
        activeSession.adaptOutputFormat(width, height, frameRate);
        return true;
    }

    public void onScreenCaptureResult(int requestCode, int resultCode, Intent intent) {
        // only a granted screen capture request is handled here: a refused one leaves the camera on
        if (requestCode != 4097 || resultCode != android.app.Activity.RESULT_OK) return;
        screenCaptureResult = resultCode;
        screenCaptureIntent = intent;
        // The service receives this session and the permission intent; the mode itself is not
        // changed here.
        ScreenSharingService.start(activity,this, intent);
    }

    public void enableScreenShare() {
        applyState(4);
    }

    /**
     * Flips between camera modes 1 and 2 and asks the active session to switch camera, and does
     * nothing while screen sharing. lastState is not updated, so a later mode 0 restores the mode
     * last set through changeState.
     */
    public void toggleCamera() {
        if (!config.videoEnabled) return;
        if (4 == this.state) return;
        this.state = (1 == this.state) ? 2 : 1;

        if(null != peer && null != activeSession)
            activeSession.switchCamera();
    }

    public void toggleScreenShare(){
        if (!config.videoEnabled) return;
        // Leaving screen sharing passes mode 0, which changeState turns into the last camera mode.
        if (state == 4) {
            setCallMode(0);
        } else {
            setCallMode(4);
        }
    }

    /**
     * mute applies to each track whose enable flag is set. A video mute asked for before the video
     * track exists is kept in pendingVideoMute: an early setMuted(false, true, true) disables the
     * track once setActiveSession adds it. Every call also retries tryStartCall.
     */
    public void setMuted(boolean enableAudio, boolean enableVideo, boolean mute) {
        if(null == peer) return;
        if ( enableAudio && this.localAudioTrack != null) {
            PeerConnectionManager.setTrackEnabled(this.localAudioTrack, !mute);
        }

        if(enableVideo && null != this.localVideoTrack) {
            PeerConnectionManager.setTrackEnabled(this.localVideoTrack, !mute);
            this.pendingVideoMute = false;
        }
        else if(enableVideo && null == this.localVideoTrack) this.pendingVideoMute = mute;

        tryStartCall();
    }

    /**
     * Receives call events forwarded from PeerConnectionManager callbacks, plus video readiness
     * from capture.
     */
    public interface PeerEventListener {

        void onSessionDescription(SessionDescription sessionDescription, boolean isOffer );
        void onIceCandidate(IceCandidate iceCandidate);
        void onIceCandidates(IceCandidate[] iceCandidates);
        void onStreamActive(boolean active);
        void onRemoteStreamActive(boolean active);
        void onVideoReady(boolean active);

    }

    @Override
    public void onConnected() {
        listener.onStreamActive(true);
    }

    @Override
    public void onDisconnected() {
        listener.onStreamActive(false);
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        listener.onIceCandidate(iceCandidate);
    }

    @Override
    public void onIceCandidates(IceCandidate[] iceCandidates) {
        listener.onIceCandidates(iceCandidates);
    }

    @Override
    public void onIceConnected() {
        // Connecting ICE reports the remote stream inactive; onRemoteVideoTrack reports it active
        // when a track arrives.
        listener.onRemoteStreamActive(false);
    }

    @Override
    public void onRemoteVideoTrack(VideoTrack remoteVideoTrack) {
        listener.onRemoteStreamActive(true);
        // Each registered sink, by default only primaryRenderer, receives the remote frames.
        for (VideoSink videoSink : videoSinks) {
            remoteVideoTrack.addSink(videoSink);
        }
    }

    @Override
    public void onSessionDescription(SessionDescription sessionDescription) {
        // The listener is told whether this local description is an offer or an answer.
        listener.onSessionDescription(sessionDescription, sessionDescription.type == SessionDescription.Type.OFFER);

        // The bitrate cap is reapplied after every local description when video is on and
        // maxBitrate is positive.
        if (config.videoEnabled && config.maxBitrate > 0) {
            peer.setMaxBitrate(config.maxBitrate);
        }
    }

    /**
     * Makes a capture session current and adds its track to the connection. It then sends the
     * description deferred by pendingStart, an offer for a ready initiator and an answer
     * otherwise, or falls back to tryStartCall.
     */
    void setActiveSession(VideoCaptureSession session) {
        activeSession = session;
        localVideoTrack  = session.getVideoTrack();
        peer.addLocalTrack(this.localVideoTrack);
        if(null != this.localVideoTrack && pendingVideoMute) PeerConnectionManager.setTrackEnabled(this.localVideoTrack, false);
        // A deferred start becomes an offer if setRemoteReady(true) was called, otherwise an answer.
        if(pendingStart) {
            pendingStart = false;
            if(remoteReady && initiator) peer.createOffer();
            else peer.createAnswer();
        } else tryStartCall();
    }
}
