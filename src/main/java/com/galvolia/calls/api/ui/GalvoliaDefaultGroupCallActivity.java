/*
 * Hosts a group call screen. It reads the group id and a video flag from the intent extras, checks
 * permissions, and then shows a GroupCallFragment configured with both values. As in the
 * one-to-one screen, the start runs from onCreate or from the permission result, and callStarted
 * keeps it to one run.
 */
package com.galvolia.calls.api.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.galvolia.calls.api.GalvoliaCall;
import com.galvolia.calls.api.GalvoliaCallActivity;
import com.galvolia.calls.api.R;

public class GalvoliaDefaultGroupCallActivity extends GalvoliaCallActivity {
    private boolean callStarted = false;
    GalvoliaCall.Call call = null;
    long groupId = 0;
    boolean video = true;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before the base onCreate; keep it ahead of that call.
        setGroupCallActivity();
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();

        // Without extras, groupId stays 0 and video stays true; a missing "gid" also reads as 0.
        if(b != null) {
            groupId = b.getLong("gid");
            video = b.getBoolean("video", true);
        }

        setContentView(R.layout.activity_mesibocall);
        // Permissions are always checked as for video, whatever the video extra says.
        int r = checkPermissions(true);
        if(r < 0) {
            finish();
            return;
        }

        if(0 == r) startGroupCall();
    }


    private void startGroupCall() {
        if(callStarted) return;
        callStarted = true;


        GroupCallFragment fragment = new GroupCallFragment();
        // The parameters must be set before the fragment is committed, because it reads groupId
        // when its view is created and video when it resumes.
        fragment.setGroupCallParams(groupId, video);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.top_fragment_container, fragment);
        // The commit still goes through after state is saved, as can happen when the start comes
        // from the permission callback.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startGroupCall();
        else finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!callStarted) return;
    }

    @Override
    public void onPause() {
        super.onPause();

        if(!callStarted) return;
    }


}
