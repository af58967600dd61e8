/*
 * Holds the process's one active one-to-one call, its group call and its ringing, and listens to
 * Galvolia for call events. init keeps the application context and registers the listener. It also
 * registers a self-managed telecom phone account, used by placeCall and by incoming calls. An
 * incoming call becomes currentCall, starts ringing and a notification, and is reported to
 * telecom; a second call arriving while one is current is hung up. Status events then drive the
 * current call until Call.end clears currentCall.
 */
package com.galvolia.calls.api;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.galvolia.api.Galvolia;

/**
 * The process's call state, and the Galvolia call listener: rings for incoming calls and passes
 * the server's call statuses to the active call.
 */
public final class CallContextProvider implements Galvolia.CallListener {
    private static final CallContextProvider instance = new CallContextProvider();
    /**
     * Null until init, which must run before calls arrive or are placed.
     */
    private static Context context = null;
    /**
     * Also read and written by GalvoliaCall; null means no one-to-one call exists.
     */
    GalvoliaCall.Call currentCall = null;
    GroupCall groupCall = null;
    private RingtonePlayer.RingerState ringer = null;
    private PhoneAccountHandle account = null;

    private CallContextProvider() {
    }

    public static CallContextProvider getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    /** The active call's peer. */
    public static GalvoliaCall.GalvoliaParticipant getActiveCall() {
        GalvoliaCall.Call call = instance.currentCall;
        return null == call ? null : call.peer;
    }

    /**
     * Runs again on every GalvoliaCall.init, callUi and groupCall.
     */
    void init(Context c) {
        context = c.getApplicationContext();
        Galvolia.addListener(this);
        // calls are handed to telecom through the app's own (self-managed) account
        account = new PhoneAccountHandle(new ComponentName(context, GalvoliaConnectionService.class), "galvolia");
        telecom().registerPhoneAccount(PhoneAccount.builder(account, "Galvolia")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build());
    }

    private TelecomManager telecom() {
        return context.getSystemService(TelecomManager.class);
    }

    void placeCall(String to) {
        Bundle callExtras = new Bundle();
        // The callee travels as an outgoing-call extra as well as in the sip URI.
        callExtras.putString("to", to);
        Bundle extras = new Bundle();
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account);
        extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, callExtras);
        telecom().placeCall(Uri.fromParts(PhoneAccount.SCHEME_SIP, to, null), extras);
    }

    void stopRinging() {
        // The field is cleared before the player is released, so a second call finds nothing to
        // stop. This happens when Call.end stops the ringing and dismiss then stops it again.
        RingtonePlayer.RingerState r = ringer;
        ringer = null;
        if (null == r) return;
        if (null != r.player) r.player.release();
        if (null != r.vibrator) r.vibrator.cancel();
    }

    /**
     * Opens the call screen for the ringing call; autoAnswer answers it first, otherwise the screen
     * offers to. A null context uses the app's.
     */
    public void answer(Context c, boolean autoAnswer) {
        stopRinging();
        GalvoliaCall.Call call = currentCall;
        // The ringing has already stopped even when no call is current.
        if (null == call) return;
        if (autoAnswer) call.answer();
        // With no context the application context starts the screen; callIntent adds
        // FLAG_ACTIVITY_NEW_TASK, which that needs.
        if (null == c) c = context;
        c.startActivity(GalvoliaCall.callIntent(c, call.cp));
    }

    @Override
    public void Galvolia_onCall(long callId, String address, boolean video, boolean incoming) {
        // outgoing calls are set up by GalvoliaCall.call
        if (!incoming) return;
        // busy
        if (null != currentCall) {
            // The new call is refused by its own id; the current call goes on.
            Galvolia.hangup(callId);
            return;
        }

        GalvoliaCall.CallProperties cp = new GalvoliaCall.CallProperties(address, video);
        cp.incoming = true;
        // Set before ringing and notifying, since the notification reads the call.
        currentCall = new GalvoliaCall.Call(cp, callId);
        ringer = RingtonePlayer.startRinging(context, context.getSystemService(AudioManager.class));
        CallNotifier.notify(context, currentCall);

        // Telecom learns of the call through the self-managed account from init.
        Bundle extras = new Bundle();
        extras.putString("from", address);
        telecom().addNewIncomingCall(account, extras);
    }

    @Override
    public void Galvolia_onCallStatus(int status, String info) {
        // stops the ringing even where no call is current any more
        if (Galvolia.CALLSTATUS_HANGUP == status) stopRinging();
        GalvoliaCall.Call call = currentCall;
        if (null == call) return;

        // ANSWER from the server counts only for calls this side placed; an incoming call is
        // marked answered by Call.answer instead.
        if (Galvolia.CALLSTATUS_ANSWER == status && !call.cp.isIncoming()) call.onAnswered();
        else if (8 == status) call.onSignal(info);
        else if (Galvolia.CALLSTATUS_HANGUP == status) call.end();
    }
}
