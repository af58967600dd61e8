/*
 * Builds the one-to-one call screen from a call passed in beforehand through
 * GalvoliaCall_OnSetCall. onCreateView reads that call's properties and session, so the setter
 * must run first or the first access to call fails. The method fills in the peer's name and status
 * and wires answer, hang-up and mute to the call and its session. For video calls it also attaches
 * the remote and local views to the session and enables camera switching and screen sharing.
 */
package com.galvolia.calls.api.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvolia.api.Galvolia;
import com.galvolia.calls.api.CallSession;
import com.galvolia.calls.api.GalvoliaCall;
import com.galvolia.calls.api.GalvoliaCallActivity;
import com.galvolia.calls.api.R;

/** The one-to-one call screen: the peer, answer, hang up and mute, and for video calls the video controls. */
public class SingleCallFragment extends Fragment {
    private GalvoliaCall.Call call = null;
    /**
     * Local mute state, starting unmuted and flipped by each tap of the mute button; it is never
     * read back from the session.
     */
    private boolean muted = false;

    /** Must be called before the fragment is shown. */
    public void GalvoliaCall_OnSetCall(GalvoliaCallActivity activity, GalvoliaCall.Call call) {
        this.call = call;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_galvolia_single_call, container, false);
        GalvoliaCall.CallProperties cp = call.getCallProperties();
        CallSession session = call.getSession();

        // the profile that was stored for this peer before the call
        Galvolia.UserProfile profile = Galvolia.getUserProfile(cp.peer);
        ((TextView) view.findViewById(R.id.call_name)).setText(null == profile ? cp.peer : profile.name);
        ((TextView) view.findViewById(R.id.call_status)).setText(null == profile ? null : profile.status);

        View answer = view.findViewById(R.id.call_answer);
        // Shown only for an incoming call not yet answered; the click handler hides it again so
        // answer() is not offered twice.
        answer.setVisibility(cp.isIncoming() && !call.isAnswered() ? View.VISIBLE : View.GONE);
        answer.setOnClickListener(v -> {
            call.answer();
            v.setVisibility(View.GONE);
        });
        view.findViewById(R.id.call_hangup).setOnClickListener(v -> call.hangup());
        Button mute = view.findViewById(R.id.call_mute);
        mute.setOnClickListener(v -> {
            muted = !muted;
            // The flag flips before this call, so the first tap passes true as the last argument
            // and relabels the button Unmute.
            session.setMuted(true, cp.video.enabled, muted);
            mute.setText(muted ? "Unmute" : "Mute");
        });

        // Audio-only calls hide all four video controls and skip the block below, so no view is
        // handed to the session.
        int videoVisibility = cp.video.enabled ? View.VISIBLE : View.GONE;
        for (int id : new int[]{R.id.call_remote_video, R.id.call_local_video, R.id.call_switch_camera, R.id.call_share_screen})
            view.findViewById(id).setVisibility(videoVisibility);
        if (cp.video.enabled) {
            // The boolean separates the two streams: true for the remote view, false for the local
            // preview.
            session.setVideoView(view.findViewById(R.id.call_remote_video), true);
            session.setVideoView(view.findViewById(R.id.call_local_video), false);
            view.findViewById(R.id.call_switch_camera).setOnClickListener(v -> session.toggleCamera());
            view.findViewById(R.id.call_share_screen).setOnClickListener(v -> session.toggleScreenShare());
        }
        return view;
    }
}
