/*
 * Hosts a one-to-one call screen. Once permissions allow, it reuses the active call or places a
 * new one from mCp, then shows a SingleCallFragment bound to that call. The start comes either
 * from onCreate or from the permission result, and callStarted keeps it to one run. After the
 * start, each resume rechecks for an active call and closes the screen if there is none.
 */
package com.galvolia.calls.api.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.galvolia.calls.api.GalvoliaCall;
import com.galvolia.calls.api.GalvoliaCallActivity;
import com.galvolia.calls.api.R;

public class GalvoliaDefaultCallActivity extends GalvoliaCallActivity {
    private boolean callStarted = false;
    GalvoliaCall.Call call = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mesibocall);
        // A negative result closes the screen and zero starts at once; any other value leaves the
        // start to onRequestPermissionsResult.
        int r = checkPermissions(mCp.video.enabled);
        if(r < 0) {
            finish();
            return;
        }

        if(0 == r) startCall();
    }


    private void startCall() {
        // Guards against a second start if both onCreate and the permission callback reach here.
        if(callStarted) return;
        callStarted = true;

        // A new call is placed only when no call is already active.
        call = GalvoliaCall.getInstance().getActiveCall();

        if (null == call) {
            // An already set parent is kept, while activity is always pointed at this screen.
            if(null == mCp.parent) mCp.parent = this;
            mCp.activity = this;
            call = GalvoliaCall.getInstance().call(mCp);

            // The screen closes when the call could not be placed or is no longer in progress.
            if(null == call || !call.isCallInProgress()) {
                finish();
                return;
            }
        }

        super.initCall(call);

        SingleCallFragment fragment = new SingleCallFragment();
        if(!mCp.video.enabled && mCp.isIncoming() && call.isCallInProgress()) {
            call.isAnswered();
        }

        fragment.GalvoliaCall_OnSetCall(this, call);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.top_fragment_container, fragment);
        // The commit is allowed after state is saved, which matters when the start comes from the
        // permission callback.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        // Only the first grant result is checked; an empty result, as from a cancelled request,
        // closes the screen.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startCall();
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
        call = GalvoliaCall.getInstance().getActiveCall();
        // The screen closes if the call ended while it was in the background.
        if(null == call) finish();
    }

    @Override
    public void onPause() {
        super.onPause();

        if(!callStarted) return;
        call = GalvoliaCall.getInstance().getActiveCall();

    }


}
