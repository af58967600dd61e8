/*
 * Public facade over the calls package. callUi opens the call screen with CallProperties in the
 * intent. call then places the call through Galvolia and telecom, makes it CallContextProvider's
 * currentCall and starts its CallSession. A Call afterwards moves between server status events
 * (answer, signals, hangup) and its session, sending its own SDP and ICE candidates as JSON
 * through Signaller. groupCall keeps one GroupCall per process and replaces it when another screen
 * asks for one.
 */
package com.galvolia.calls.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galvolia.api.Galvolia;
import com.galvolia.calls.api.ui.GalvoliaDefaultCallActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Entry point of the calls package: places and shows one-to-one calls and opens group calls. The
 * process's call state is kept by CallContextProvider.
 */
public final class GalvoliaCall {
    /**
     * The intent extra that carries a CallProperties to the call screen.
     */
    static final String EXTRA_CALL = "galvolia.call";
    private static final GalvoliaCall instance = new GalvoliaCall();

    private GalvoliaCall() {
    }

    public static GalvoliaCall getInstance() {
        return instance;
    }

    public void init(Context context) {
        CallContextProvider.getInstance().init(context);
    }

    /** Opens the call screen, which places the call (or shows the one in progress). */
    public void callUi(Context context, String address, boolean video) {
        init(context);
        context.startActivity(callIntent(context, new CallProperties(address, video)));
    }

    /** Places the call and makes it the active one; null while another call is active. */
    public Call call(CallProperties cp) {
        CallContextProvider provider = CallContextProvider.getInstance();
        // Refusing here keeps a single currentCall; the caller sees null.
        if (null != provider.currentCall) return null;

        // The id that Galvolia returns becomes the call's id, later used by hangup.
        Call call = new Call(cp, Galvolia.call(cp.peer, cp.video.enabled));
        provider.currentCall = call;
        // Hands the call to telecom through the account registered by init.
        provider.placeCall(cp.peer);
        // Uses cp.activity as the caller set it; start records it and builds the session on it.
        call.start(cp.activity);
        return call;
    }

    public Call getActiveCall() {
        return CallContextProvider.getInstance().currentCall;
    }

    /** One group call at a time: a screen gets its own; another screen's call is left first. */
    public GalvoliaGroupCall groupCall(GalvoliaCallActivity activity, long gid) {
        init(activity);
        CallContextProvider provider = CallContextProvider.getInstance();
        // The same screen asking again gets its existing group call back instead of a new one.
        if (null != provider.groupCall && provider.groupCall.activity == activity) return provider.groupCall;
        // A group call owned by another screen is left before the new one replaces it.
        if (null != provider.groupCall) provider.groupCall.leave();
        provider.groupCall = new GroupCall(activity, gid);
        return provider.groupCall;
    }

    static Intent callIntent(Context context, CallProperties cp) {
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application context,
        // start the screen.
        return new Intent(context, GalvoliaDefaultCallActivity.class)
                .putExtra(EXTRA_CALL, cp)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Media settings of a call; only a session that sends media creates local tracks. */
    static PeerConnectionManager.Config config(boolean audio, boolean video, boolean sendMedia) {
        PeerConnectionManager.Config config = new PeerConnectionManager.Config();
        config.audioEnabled = audio;
        config.videoEnabled = video;
        // Video calls start on the speaker; audio-only calls start with the speakerphone off.
        config.useSpeakerphone = video;
        // GroupParticipant passes false for remote publishers, so they make no local tracks.
        config.startMediaOnCall = sendMedia;
        return config;
    }

    /**
     * Sends a CallSession's descriptions and candidates as the JSON that CallSignaling.handleSignal
     * reads; the stream events are left to subclasses.
     */
    abstract static class Signaller implements CallSession.PeerEventListener {
        abstract void send(JSONObject json);

        @Override
        public void onSessionDescription(SessionDescription sdp, boolean isOffer) {
            JSONObject json = new JSONObject();
            // The type is the canonical form, "offer" or "answer", so isOffer is not needed.
            CallSignaling.putJson(json, "type", sdp.type.canonicalForm());
            CallSignaling.putJson(json, "sdp", sdp.description);
            send(json);
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Fields: label is the m-line index, id is the mid and candidate is the SDP line,
            // followed by type "candidate".
            JSONObject json = toJson(candidate);
            CallSignaling.putJson(json, "type", "candidate");
            send(json);
        }

        /** Local candidates that were removed. */
        @Override
        public void onIceCandidates(IceCandidate[] candidates) {
            // All removed candidates go in one message, in the order given.
            JSONArray array = new JSONArray();
            for (IceCandidate candidate : candidates) array.put(toJson(candidate));
            JSONObject json = new JSONObject();
            CallSignaling.putJson(json, "type", "remove-candidates");
            CallSignaling.putJson(json, "candidates", array);
            send(json);
        }

        private static JSONObject toJson(IceCandidate candidate) {
            JSONObject json = new JSONObject();
            CallSignaling.putJson(json, "label", candidate.sdpMLineIndex);
            CallSignaling.putJson(json, "id", candidate.sdpMid);
            CallSignaling.putJson(json, "candidate", candidate.sdp);
            return json;
        }

        @Override
        public void onStreamActive(boolean active) {
        }

        @Override
        public void onRemoteStreamActive(boolean active) {
        }

        @Override
        public void onVideoReady(boolean active) {
        }
    }

    /** A one-to-one call, from placing or ringing until either side hangs up. */
    public static final class Call extends Signaller {
        final CallProperties cp;
        final long id;
        final GroupParticipant peer;
        private CallSession session = null;
        /**
         * inProgress starts true and only end clears it, so end's work runs once.
         */
        private boolean answered = false, inProgress = true;
        /**
         * Signals that arrive before the session exists wait here in arrival order until start.
         */
        private final List<String> pendingSignals = new ArrayList<>();

        Call(CallProperties cp, long id) {
            this.cp = cp;
            this.id = id;
            // The peer is shown by its profile name when Galvolia knows the address, else by the
            // address itself. As a participant its session id is the call id and its flags are 0,
            // so hasVideo is false.
            Galvolia.UserProfile profile = Galvolia.getUserProfile(cp.peer);
            // the peer as a participant record, outside any group
            peer = new GroupParticipant(id, 0, true, null == profile ? cp.peer : profile.name, cp.peer, 0);
        }

        public boolean isCallInProgress() {
            return inProgress;
        }

        public boolean isAnswered() {
            return answered;
        }

        public CallProperties getCallProperties() {
            return cp;
        }

        public CallSession getSession() {
            return session;
        }

        /** Starts the media on the screen that shows the call; signals that came first apply now. */
        void start(GalvoliaCallActivity activity) {
            // Set even when a session exists, so the latest screen is the one that end finishes.
            cp.activity = activity;
            // The session is made only once; a later screen only takes over cp.activity.
            if (null != session) return;

            // Always sends media, with audio on and video as the call was placed.
            session = new CallSession(activity, config(true, cp.video.enabled, true), 1, this);
            for (GalvoliaIceServer server : cp.iceServers) session.addIceServer(server);
            session.startCall(activity, true, cp.video.enabled);
            // Replayed after startCall so the session can take early descriptions and candidates.
            for (String signal : pendingSignals) CallSignaling.handleSignal(signal, session);
            pendingSignals.clear();
        }

        void onSignal(String signal) {
            if (null == session) pendingSignals.add(signal);
            else CallSignaling.handleSignal(signal, session);
        }

        /** The callee answered this outgoing call: the offer can go out. */
        void onAnswered() {
            answered = true;
            // Without a session only the answered flag is recorded.
            if (null != session) session.setRemoteReady(true);
        }

        public void answer() {
            // Repeated answers, such as from the notification and from the screen, reach Galvolia
            // once.
            if (answered) return;
            answered = true;
            CallContextProvider.getInstance().stopRinging();
            Galvolia.answer(cp.video.enabled);
        }

        public void hangup() {
            // Tells the server first, then ends locally; a later HANGUP status finds currentCall
            // cleared and does nothing more.
            Galvolia.hangup(id);
            end();
        }

        /** Ends the call on this side: ringing, notification, media and the call screen. */
        void end() {
            if (!inProgress) return;
            inProgress = false;
            CallContextProvider provider = CallContextProvider.getInstance();
            provider.stopRinging();
            // dismiss stops the ringing again, which is harmless because stopRinging clears its
            // state first.
            CallNotifier.dismiss(peer, CallNotifier.NID);
            if (null != session) session.release();
            // Clears currentCall only while it is still this call, so an ended call can't clear a
            // newer one.
            if (this == provider.currentCall) provider.currentCall = null;
            if (null != cp.activity) cp.activity.finish();
        }

        @Override
        void send(JSONObject json) {
            // One-to-one signalling goes out through CallSignaling.reportCallStatus; the other
            // side's signals come back through onSignal.
            CallSignaling.reportCallStatus(json);
        }
    }

    /** What a call screen is opened with; the activities are not carried in the intent. */
    public static final class CallProperties implements Serializable {
        /**
         * The peer's address, given to Galvolia.call and to telecom as a sip URI.
         */
        public String peer;
        public final VideoProperties video = new VideoProperties();
        public final List<GalvoliaIceServer> iceServers = new ArrayList<>();
        /**
         * Both transient fields are lost when the properties pass through the intent; start sets
         * activity again.
         */
        public transient Activity parent = null;
        public transient GalvoliaCallActivity activity = null;
        /**
         * Set only by CallContextProvider for ringing calls; it is package-private, so screens can
         * only read it.
         */
        boolean incoming = false;

        public CallProperties(String peer, boolean video) {
            this.peer = peer;
            this.video.enabled = video;
        }

        public boolean isIncoming() {
            return incoming;
        }

        public static final class VideoProperties implements Serializable {
            public boolean enabled;
        }
    }

    public static final class GalvoliaIceServer implements Serializable {
        public List<String> urls;
        public String username;
        public String credential;
    }

    public enum AudioDevice {
        SPEAKER, EARPIECE
    }

    public interface GalvoliaParticipant {
        boolean isMe();

        String getName();

        boolean hasVideo();

        long getTalkTimestamp();

        float getAspectRatio();

        boolean isVideoLandscape();

        void setVideoSource(int width, int height);

        void call(boolean audio, boolean video, GroupCallInProgressListener listener);

        void setVideoView(GalvoliaVideoView view);
    }

    public interface GroupCallListener {
        void GalvoliaGroupcall_OnPublisher(GalvoliaParticipant p, boolean active);

        void GalvoliaGroupcall_OnSubscriber(GalvoliaParticipant p, boolean active);
    }

    public interface GroupCallInProgressListener {
        void GalvoliaGroupcall_OnMute(GalvoliaParticipant p, boolean muted, boolean videoMuted, boolean isVideoCall);

        void GalvoliaGroupcall_OnTalking(GalvoliaParticipant p, boolean talking);

        void GalvoliaGroupcall_OnHangup(GalvoliaParticipant p, int reason);

        void GalvoliaGroupcall_OnVideo(GalvoliaParticipant p, float average, boolean active);

        void GalvoliaGroupcall_OnAudio(GalvoliaParticipant p);

        void GalvoliaGroupcall_OnVideoSourceChanged(GalvoliaParticipant p, int width, int height);

        void GalvoliaGroupcall_OnConnected(GalvoliaParticipant p, boolean connected);

        void GalvoliaGroupcall_OnAudioDeviceChanged(AudioDevice selectedAudioDevice, AudioDevice device);
    }

    public interface GalvoliaGroupCall {
        GalvoliaParticipant createPublisher(long uid);

        void join(GroupCallListener listener);

        void leave();

        void setAudioDevice(AudioDevice device, boolean userActionAudioDistchange);

        void playInCallSound(Context context, int resId, boolean loop);

        void stopInCallSound();

        ArrayList<?> sort(GalvoliaParticipantSortListener listener, ArrayList<?> participants, float vw, float vh,
                          int width, int height, GalvoliaParticipantSortParams params);
    }

    public interface GalvoliaParticipantSortListener {
        GalvoliaParticipant ParticipantSort_onGetParticipant(Object o);

        void ParticipantSort_onSetCoordinates(Object o, int position, float x, float y, float width, float height);
    }

    /** Caps on the aspect ratios that sort lays out; 0 leaves them free. */
    public static final class GalvoliaParticipantSortParams {
        public float maxHorzAspectRatio = 0;
        public float minVertAspectRation = 0;
    }
}
