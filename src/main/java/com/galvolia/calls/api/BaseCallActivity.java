/*
 * Base for call screens. onCreate takes the call properties out of the intent unless the subclass
 * marked itself a group screen. initCall starts the call's media on this screen and hands the
 * call's peer to setPublisher. Activity results are forwarded to the call's session so it can
 * finish a screen-capture request.
 */
package com.galvolia.calls.api;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A call screen. A one-to-one screen gets its call properties (mCp) from the intent that
 * GalvoliaCall built; a group screen has none.
 */
public class BaseCallActivity extends AppCompatActivity {
    protected GalvoliaCall.CallProperties mCp = null;
    private boolean groupCallActivity = false;
    private GalvoliaCall.Call call = null;

    /** Called before super.onCreate. */
    protected void setGroupCallActivity() {
        groupCallActivity = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is serialized, so the transient fields parent and activity come back null
        // here.
        if (!groupCallActivity)
            mCp = (GalvoliaCall.CallProperties) getIntent().getSerializableExtra(GalvoliaCall.EXTRA_CALL);
    }

    /** Shows the call here: its media starts on this screen. */
    protected void initCall(GalvoliaCall.Call call) {
        this.call = call;
        // The cast requires this screen to be a GalvoliaCallActivity; start records it in the
        // call's properties.
        call.start((GalvoliaCallActivity) this);
        setPublisher(call.peer);
    }

    /**
     * Empty hook that subclasses override to show the peer.
     */
    public void setPublisher(GalvoliaCall.GalvoliaParticipant callee) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the screen-capture permission (request 4097) that CallSession asked for
        if (null != call) call.getSession().onScreenCaptureResult(requestCode, resultCode, data);
    }
}
