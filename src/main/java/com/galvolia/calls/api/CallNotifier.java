/*
 * Posts the high-importance incoming-call notification, creating its channel each time. It carries
 * three broadcast PendingIntents to CallsReceiver that differ only in their extras: the tap opens
 * the screen without answering, Answer opens it and answers, and Decline does neither. dismiss
 * stops the ringing and cancels the notification by id.
 */
package com.galvolia.calls.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The incoming-call notification. Its tap opens the call screen, its actions answer or decline;
 * all of them go through CallsReceiver.
 */
final class CallNotifier {
    /**
     * One id for the only call that can ring, so a new notification replaces the old one and
     * dismiss cancels it.
     */
    static final int NID = 1;
    private static final String CHANNEL = "galvolia_calls";

    static void notify(Context context, GalvoliaCall.Call call) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Creating a channel that already exists changes nothing, so this can run for every call.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Calls", NotificationManager.IMPORTANCE_HIGH));
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(call.peer.getName())
                .setContentText(call.cp.video.enabled ? "Incoming video call" : "Incoming call")
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setContentIntent(action(context, 0, true, false))
                .addAction(new Notification.Action.Builder(null, "Answer", action(context, 1, true, true)).build())
                .addAction(new Notification.Action.Builder(null, "Decline", action(context, 2, false, false)).build())
                .build();
        nm.notify(NID, notification);
    }

    private static PendingIntent action(Context context, int requestCode, boolean answer, boolean autoAnswer) {
        Intent intent = new Intent(context, CallsReceiver.class)
                .putExtra("answer", answer)
                .putExtra("autoAnswer", autoAnswer)
                .putExtra("nid", NID);
        // Extras don't make intents differ, so the request codes 0, 1 and 2 keep the three
        // PendingIntents apart; FLAG_UPDATE_CURRENT refreshes their extras.
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Answering, declining and hanging up all pass here, so the ringing stops too. */
    static void dismiss(GalvoliaCall.GalvoliaParticipant callee, int nid) {
        CallContextProvider.getInstance().stopRinging();
        // Needs init to have run, since the context comes from CallContextProvider.
        CallContextProvider.getContext().getSystemService(NotificationManager.class).cancel(nid);
    }
}
