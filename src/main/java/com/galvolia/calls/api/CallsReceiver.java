/*
 * Handles a call-notification broadcast by dismissing the active call's notification (id from the
 * "nid" extra, default 0), then either answering through CallContextProvider with the "autoAnswer"
 * flag or hanging up and clearing the provider's current call.
 */
package com.galvolia.calls.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvolia.api.Galvolia;

public class CallsReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        GalvoliaCall.GalvoliaParticipant callee = CallContextProvider.getActiveCall();
        CallNotifier.dismiss(callee, intent.getIntExtra("nid", 0));
        boolean answer = intent.getBooleanExtra("answer",false);
        boolean autoAnswer = intent.getBooleanExtra("autoAnswer",false);
        if(answer) {
            CallContextProvider.getInstance().answer(null, autoAnswer);
        }
        else {
            CallContextProvider provider = CallContextProvider.getInstance();
            // Hangs up before currentCall is cleared.
            Galvolia.hangup(0L);
            provider.currentCall = null;
        }
    }
}
