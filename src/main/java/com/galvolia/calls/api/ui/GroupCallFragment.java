/*
 * Shows a group call in two video views. Creating the view fetches the group call object for
 * groupId from the host activity. Each resume joins that group, and the first resume also creates
 * a publisher whose video goes to the top-left view. When a publisher is reported active, it is
 * called and shown in the bottom-left view. setGroupCallParams must run before the view is
 * created, since groupId is read there.
 */
package com.galvolia.calls.api.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galvolia.calls.api.GalvoliaCall;
import com.galvolia.calls.api.GalvoliaCallActivity;
import com.galvolia.calls.api.GalvoliaVideoView;
import com.galvolia.calls.api.R;

public final class GroupCallFragment extends Fragment implements GalvoliaCall.GroupCallInProgressListener, GalvoliaCall.GroupCallListener {
    protected GalvoliaCall.Call call = null;
    protected GalvoliaCall.CallProperties callProperties = null;
    protected GalvoliaCallActivity activity = null;

    /**
     * Stays 0 when setGroupCallParams was never called.
     */
    private long groupId = 0;
    private GalvoliaCall.GalvoliaGroupCall groupCall = null;
    GalvoliaVideoView topLeftView = null;
    GalvoliaVideoView bottomLeftView = null;
    boolean video = true;

    /**
     * Keeps publisher creation to once per fragment instance, even though join runs on every
     * resume.
     */
    private boolean publisherStarted = false;

    protected final void setGroupCallParams(long id, boolean enableVideo) {
        groupId = id;
        video = enableVideo;
    }
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mesibogroupcall_weight, container, false);
        topLeftView = view.findViewById(R.id.top_left);
        bottomLeftView = view.findViewById(R.id.bottom_left);

        // The host must be a GalvoliaCallActivity or the cast throws. If groupCall is null, onResume
        // does nothing.
        groupCall = GalvoliaCall.getInstance().groupCall((GalvoliaCallActivity)getActivity(), groupId);
        return view;
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if(null == groupCall) return;
        // Join repeats on each resume, including after a pause; only the publishing below runs
        // once.
        groupCall.join(this);

        if(publisherStarted) return;
        publisherStarted = true;
        // Order: the publisher is created, its video source is set, and it is called with audio on
        // and video per the flag; its view is attached only for video calls.
        GalvoliaCall.GalvoliaParticipant p = groupCall.createPublisher(0);
        p.setVideoSource(0, 0);
        p.call(true, video, this);
        if(video) p.setVideoView(topLeftView);

        int msDelay = 5000;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {

            }
        }, msDelay);
    }

    @Override
    public final void GalvoliaGroupcall_OnPublisher(GalvoliaCall.GalvoliaParticipant p, boolean active) {
        // Inactive reports are ignored and do not clear the bottom-left view.
        if(!active) return;

        // Audio and video are both requested here whatever the fragment's video flag is, and every
        // active publisher is attached to the same bottom-left view.
        p.call(true, true, this);
        p.setVideoView(bottomLeftView);
    }

    @Override
    public final void GalvoliaGroupcall_OnSubscriber(GalvoliaCall.GalvoliaParticipant p, boolean active) {

    }

    @Override
    public final void GalvoliaGroupcall_OnMute(GalvoliaCall.GalvoliaParticipant p, boolean muted, boolean videoMuted, boolean isVideoCall) {

    }

    @Override
    public final void GalvoliaGroupcall_OnTalking(GalvoliaCall.GalvoliaParticipant p, boolean talking) {

    }

    @Override
    public final void GalvoliaGroupcall_OnHangup(GalvoliaCall.GalvoliaParticipant p, int reason) {

    }

    @Override
    public final void GalvoliaGroupcall_OnVideo(GalvoliaCall.GalvoliaParticipant p, float average, boolean active) {

    }

    @Override
    public final void GalvoliaGroupcall_OnAudio(GalvoliaCall.GalvoliaParticipant p) {

    }

    @Override
    public final void GalvoliaGroupcall_OnVideoSourceChanged(GalvoliaCall.GalvoliaParticipant p, int width, int height) {

    }

    @Override
    public final void GalvoliaGroupcall_OnConnected(GalvoliaCall.GalvoliaParticipant p, boolean connected) {

    }

    @Override
    public final void GalvoliaGroupcall_OnAudioDeviceChanged(GalvoliaCall.AudioDevice selectedAudioDevice, GalvoliaCall.AudioDevice device) {

    }
}
