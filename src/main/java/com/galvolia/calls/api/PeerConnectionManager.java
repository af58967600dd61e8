/*
 * Wraps one WebRTC PeerConnection for a CallSession. createPeerConnectionFactory must run first,
 * and ICE servers must be added before anything touches the connection, because peerConnection()
 * builds it lazily from the list as it stands then. SdpHandler sets created offers and answers
 * locally and then reports them; setting a remote description admits the remote candidates that
 * arrived early. ICE state, local candidates and remote video tracks go straight from WebRTC's
 * observers to Callbacks.
 */
package com.galvolia.calls.api;

import android.content.Context;
import android.media.AudioManager;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One call's PeerConnection and local audio. Runs on the caller's thread; WebRTC's observers report
 * straight to the Callbacks. The PeerConnection is made on first use, with the ICE servers added so far.
 */
public final class PeerConnectionManager extends CaptureOwner {
    /**
     * The single stream id that every local track is added under.
     */
    private static final String STREAM_ID = "galvolia";

    public static class Config {
        public boolean audioEnabled = true;
        public boolean videoEnabled = false;
        public boolean useCameraTwo = false;
        public boolean useHdCapture = true;
        public boolean useSpeakerphone = false;
        public boolean startMediaOnCall = true;
        public int width = 640;
        public int height = 480;
        public int frameRate = 30;
        // In kbps; 0 leaves the bitrate uncapped.
        public int maxBitrate = 0;
    }

    public interface Callbacks {
        void onConnected();
        void onDisconnected();
        void onIceCandidate(IceCandidate iceCandidate);
        void onIceCandidates(IceCandidate[] iceCandidates);
        void onIceConnected();
        void onRemoteVideoTrack(VideoTrack remoteVideoTrack);
        void onSessionDescription(SessionDescription sessionDescription);
    }

    private final Callbacks callbacks;
    /**
     * Read once, when the connection is built; servers added later don't reach it.
     */
    private final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    private PeerConnectionWrapper connection = null;
    private AudioTrack localAudioTrack = null;
    // Remote candidates wait here until the remote description is set; null after that.
    private List<IceCandidate> pendingCandidates = new ArrayList<>();

    public PeerConnectionManager(Context context, EglBase eglBase, Config config, Callbacks callbacks) {
        appContext = context;
        eglHolder = eglBase;
        this.callbacks = callbacks;
    }

    public void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        // Initialization must come before the factory is built; the factory then makes the
        // connection and the tracks.
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions());
        factory = PeerConnectionFactory.builder().setOptions(options).createPeerConnectionFactory();
    }

    public void addIceServer(PeerConnection.IceServer iceServer) {
        iceServers.add(iceServer);
    }

    public EglBase getEglBase() {
        return eglHolder;
    }

    @SuppressWarnings("deprecation")
    public void setUseSpeakerphone(boolean on) {
        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // The same global speakerphone switch that AudioDeviceManager sets.
        audioManager.setSpeakerphoneOn(on);
    }

    public void createLocalAudioTrack() {
        AudioSource audioSource = factory.createAudioSource(new MediaConstraints());
        // Track ids come from CaptureOwner's counter, for example track3.
        localAudioTrack = factory.createAudioTrack(trackId(), audioSource);
    }

    public AudioTrack getLocalAudioTrack() {
        return localAudioTrack;
    }

    public void addLocalTrack(MediaStreamTrack track) {
        if (track == null) return;
        PeerConnection pc = peerConnection();
        for (RtpSender sender : pc.getSenders()) {
            // A sender already carrying this same track instance means it was added before, so
            // adding it again is skipped.
            if (sender.track() == track) return;
        }
        pc.addTrack(track, Collections.singletonList(STREAM_ID));
    }

    public void createOffer() {
        // Each operation gets its own SdpHandler, so local stays null for setRemoteDescription and
        // the handler knows which case it is in.
        peerConnection().createOffer(new SdpHandler(), new MediaConstraints());
    }

    public void createAnswer() {
        peerConnection().createAnswer(new SdpHandler(), new MediaConstraints());
    }

    public void setRemoteDescription(SessionDescription sdp) {
        peerConnection().setRemoteDescription(new SdpHandler(), sdp);
    }

    public void addRemoteCandidate(IceCandidate candidate) {
        // WebRTC needs the remote description before it takes remote candidates, so until then
        // they queue.
        if (pendingCandidates != null) pendingCandidates.add(candidate);
        else peerConnection().addIceCandidate(candidate);
    }

    // Withdraws candidates the remote side gave earlier ("remove-candidates").
    public void removeRemoteCandidates(IceCandidate[] candidates) {
        // The queue is filtered with IceCandidate.equals, and the connection is asked to remove
        // them as well.
        if (pendingCandidates != null) pendingCandidates.removeAll(Arrays.asList(candidates));
        peerConnection().removeIceCandidates(candidates);
    }

    public static void setTrackEnabled(MediaStreamTrack track, boolean enabled) {
        track.setEnabled(enabled);
    }

    public void setMaxBitrate(int maxBitrateKbps) {
        for (RtpSender sender : peerConnection().getSenders()) {
            if (!(sender.track() instanceof VideoTrack)) continue;
            RtpParameters parameters = sender.getParameters();
            for (RtpParameters.Encoding encoding : parameters.encodings) {
                // Example: 500 kbps sets 500000 bps on every encoding of every video sender; audio
                // senders are skipped.
                encoding.maxBitrateBps = maxBitrateKbps * 1000;
            }
            sender.setParameters(parameters);
        }
    }

    public void release() {
        if (connection != null) {
            // The connection is disposed before the factory that made it, and EGL is released
            // last, after everything that may render with it.
            connection.peerConnection.dispose();
            connection = null;
        }
        if (textureHelper != null) {
            textureHelper.dispose();
            textureHelper = null;
        }
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        if (eglHolder != null) {
            eglHolder.release();
            eglHolder = null;
        }
    }

    private PeerConnection peerConnection() {
        if (connection == null) {
            PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
            // The first use builds the connection with the ICE servers added so far.
            connection = new PeerConnectionWrapper(factory.createPeerConnection(rtcConfig, new PeerObserver()));
        }
        return connection.peerConnection;
    }

    // A local description is set once created and then sent; a remote one lets the waiting
    // candidates in.
    private final class SdpHandler implements SdpObserver {
        private SessionDescription local = null;

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Kept so that onSetSuccess knows this was a local description.
            local = sdp;
            peerConnection().setLocalDescription(this, sdp);
        }

        @Override
        public void onSetSuccess() {
            if (local != null) {
                // A description is sent only once it has been set locally; an offer, for example,
                // reaches the signaller after setLocalDescription succeeds.
                callbacks.onSessionDescription(local);
                return;
            }
            // Only the first remote description drains the queue; later ones find it null.
            if (pendingCandidates == null) return;
            List<IceCandidate> waiting = pendingCandidates;
            // Nulled before draining, so addRemoteCandidate adds candidates directly from now on.
            pendingCandidates = null;
            for (IceCandidate candidate : waiting) peerConnection().addIceCandidate(candidate);
        }
    }

    private final class PeerObserver implements PeerConnection.Observer {
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                // CONNECTED fires both callbacks, onIceConnected first; states other than
                // CONNECTED and DISCONNECTED are ignored.
                callbacks.onIceConnected();
                callbacks.onConnected();
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                callbacks.onDisconnected();
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            callbacks.onIceCandidate(candidate);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            callbacks.onIceCandidates(candidates);
        }

        @Override
        public void onTrack(RtpTransceiver transceiver) {
            MediaStreamTrack track = transceiver.getReceiver().track();
            // Only remote video tracks are reported; audio tracks produce no callback.
            if (track instanceof VideoTrack) callbacks.onRemoteVideoTrack((VideoTrack) track);
        }
    }
}
