/*
 * A publisher or remote participant in a group call, also used as the peer record of a one-to-one
 * call. call builds its CallSession once with this participant's video size, starts it and tells
 * Galvolia; for the local publisher it also marks the remote as ready at once, so the offer goes
 * out. Its descriptions and candidates leave through groupcall_send, and the server's signals
 * arrive through onConfCall. Session events are posted to the main thread for the listener and are
 * dropped while no listener is set.
 */
package com.galvolia.calls.api;

import android.os.Handler;
import android.os.Looper;

import com.galvolia.api.Galvolia;

import org.json.JSONObject;

/**
 * A member of a group call: the local publisher (session 0) or a remote one. Each has its own
 * CallSession, signalled through Galvolia; its events reach the GroupCallInProgressListener on the
 * main thread.
 */
public final class GroupParticipant extends GalvoliaCall.Signaller implements GalvoliaCall.GalvoliaParticipant {
    /**
     * A bit mask on flags: flags 5 has video, while flags 3 does not.
     */
    private static final long FLAG_VIDEO = 4;
    /**
     * Set by GroupCall, and needed by call and hangup; one-to-one peers leave it null.
     */
    GroupCall groupCall = null;
    final long sessionId;
    final long userId;
    private final String name;
    private long flags;
    private long ts = 0;
    /**
     * The size handed to the session when call runs, and the size that getAspectRatio reports.
     */
    private int width = 640, height = 480;
    private CallSession session = null;
    private GalvoliaCall.GroupCallInProgressListener listener = null;

    /** Whether it publishes and its token are the server's business; the flags are replaced by updateFlags. */
    GroupParticipant(long sessionId, long userId, boolean publisher, String name, String token, long flags) {
        this.sessionId = sessionId;
        this.userId = userId;
        this.name = name;
        this.flags = flags;
    }

    @Override
    public boolean isMe() {
        return 0 == sessionId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasVideo() {
        return 0 != (flags & FLAG_VIDEO);
    }

    /** When the server last changed this participant's flags (talking, muting, ...). */
    @Override
    public long getTalkTimestamp() {
        return ts;
    }

    @Override
    public float getAspectRatio() {
        // With the default 640x480 this gives 1.333.
        return (float) width / height;
    }

    @Override
    public boolean isVideoLandscape() {
        return width >= height;
    }

    /** The size of the video to send; 0 keeps 640x480. Applies to the next call. */
    @Override
    public void setVideoSource(int width, int height) {
        // If either side is not positive the old size is kept; for example, (1280, 0) changes
        // nothing.
        if (width <= 0 || height <= 0) return;
        this.width = width;
        this.height = height;
    }

    /** The local publisher sends its media and offers it; a remote one is received, as the server offers it. */
    @Override
    public void call(boolean audio, boolean video, GalvoliaCall.GroupCallInProgressListener l) {
        // The listener is replaced on every call, even when the session already exists and nothing
        // else happens.
        listener = l;
        if (null != session) return;

        // Remote participants get sendMedia false, so only the publisher makes local tracks.
        PeerConnectionManager.Config config = GalvoliaCall.config(audio, video, isMe());
        config.width = width;
        config.height = height;
        // a group call stays on the speaker that GroupCall.join chose, with or without video
        config.useSpeakerphone = true;
        session = new CallSession(groupCall.activity, config, 1, this);
        session.startCall(groupCall.activity, audio, video);
        Galvolia.groupcall_call(sessionId, userId, audio, video);
        // Only the publisher offers now; a remote participant waits for the server's offer.
        if (isMe()) session.setRemoteReady(true);
    }

    /** The publisher's own camera, or the remote publisher's video. */
    @Override
    public void setVideoView(GalvoliaVideoView view) {
        // The publisher's view shows local video and the others show remote video; call must have
        // run, since the session is used.
        session.setVideoView(view, !isMe());
    }

    /** `type` carries the signal: the JSON that CallSignaling.handleSignal reads. */
    void onConfCall(int len, long ts, int flag, long sessionId, String to, String type, int prebuf) {
        // Signals that arrive before call or after release are dropped.
        if (null != session) CallSignaling.handleSignal(type, session);
    }

    void updateFlags(long flags, long ts) {
        this.flags = flags;
        this.ts = ts;
    }

    /** This publisher left the call. */
    void onRemoved() {
        // The session is released first, and only then does the hangup reach the listener on the
        // main thread.
        release();
        post(() -> listener.GalvoliaGroupcall_OnHangup(this, 0));
    }

    void hangup() {
        // GroupCall is told first, and the session is released after.
        groupCall.hangupParticipant(this);
        release();
    }

    void release() {
        if (null == session) return;
        session.release();
        session = null;
    }

    @Override
    void send(JSONObject json) {
        Galvolia.groupcall_send(sessionId, userId, json.toString());
    }

    private void post(Runnable event) {
        // The listener is checked when the event is posted and read again when it runs. Each post
        // makes a fresh Handler, but all of them use the main looper, so events keep their order.
        if (null != listener) new Handler(Looper.getMainLooper()).post(event);
    }

    @Override
    public void onStreamActive(boolean active) {
        post(() -> listener.GalvoliaGroupcall_OnConnected(this, active));
    }

    /** Remote video arrived (true), or the connection is up and audio flows (false). */
    @Override
    public void onRemoteStreamActive(boolean active) {
        post(() -> {
            if (active) listener.GalvoliaGroupcall_OnVideo(this, getAspectRatio(), true);
            else listener.GalvoliaGroupcall_OnAudio(this);
        });
    }

    /** The local camera started. */
    @Override
    public void onVideoReady(boolean active) {
        post(() -> listener.GalvoliaGroupcall_OnVideo(this, getAspectRatio(), active));
    }
}
