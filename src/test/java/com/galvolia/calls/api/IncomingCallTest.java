/*
 * Drives the incoming-call path under Robolectric: the provider's Galvolia_onCall callback starts
 * ringing and posts a notification, and that notification's PendingIntents go to CallsReceiver,
 * which answers, declines or opens GalvoliaDefaultCallActivity. Galvolia.requests logs each
 * request the call code sends, so the tests compare it as text to see what would reach the server.
 * Shadows of the vibrator, notification manager and Telecom record the other side effects. setUp
 * resets the singletons before each test, because the provider's current call and the request log
 * outlive a single test.
 */
package com.galvolia.calls.api;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.*;
import android.os.*;
import android.telecom.*;
import android.view.View;
import android.widget.TextView;

import com.galvolia.api.Galvolia;
import com.galvolia.calls.api.ui.GalvoliaDefaultCallActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    /**
     * JUnit builds a new instance for each test, so these fields are bound to that test's
     * application and its system services.
     */
    Application app = RuntimeEnvironment.getApplication();
    AudioManager audio = app.getSystemService(AudioManager.class);
    ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
    ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));
    ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
    CallContextProvider provider = CallContextProvider.getInstance();

    @Before
    public void setUp() {
        // Both the request log and the current call are shared state; without clearing them,
        // exact-list comparisons such as "[hangup 61]" would see requests from an earlier test.
        Galvolia.requests.clear();
        provider.currentCall = null;
        // Initialises GalvoliaCall with this test's application before any call callback runs.
        GalvoliaCall.getInstance().init(app);
        // Vibrate mode is the default here, so ring() alone produces the vibration pattern the
        // tests check; a test that needs sound changes the mode itself.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        shadowOf(app).grantPermissions(RECORD_AUDIO, READ_PHONE_STATE);
    }

    /**
     * Simulates an incoming call with the given id and returns the notification posted under
     * CallNotifier.NID, or null if none was posted.
     */
    private Notification ring(long id) {
        provider.Galvolia_onCall(id, "alice", false, true);
        return notes.getNotification(CallNotifier.NID);
    }

    /**
     * Fires the intent and then runs the main looper, so the receiver and anything it posts finish
     * before the test asserts.
     */
    private static void send(PendingIntent tap) throws Exception {
        tap.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the call screen from the next intent the application started, so it must follow
     * whatever launched that screen; setup() takes it through create, start and resume.
     */
    private Activity screen() {
        return Robolectric.buildActivity(GalvoliaDefaultCallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /**
     * Silent mode gives no player at all; normal mode with ring volume 0 gives a player that is
     * not really playing, and volume 5 one that plays, with no vibration in either. In vibrate
     * mode the pattern is 0 ms wait, 500 ms on, 300 ms off, repeating from index 0, and a hangup
     * from the caller stops it, clears the current call and removes the notification.
     */
    @Test
    public void ringsAsTheRingerModeSaysUntilTheCallerHangsUp() {
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertNull(RingtonePlayer.startRinging(app, audio));
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Registers media info for the default ringtone URI so the shadow MediaPlayer can prepare
        // that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo());
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        assertFalse(shadowOf(RingtonePlayer.startRinging(app, audio).player).isReallyPlaying());
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        assertTrue(shadowOf(RingtonePlayer.startRinging(app, audio).player).isReallyPlaying());
        assertFalse(vibrator.isVibrating());

        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ring(10);
        assertArrayEquals(new long[]{0, 500, 300}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());
        provider.Galvolia_onCallStatus(Galvolia.CALLSTATUS_HANGUP, null);
        assertFalse(vibrator.isVibrating());
        assertNull(provider.currentCall);
        assertEquals(0, notes.size());
    }

    @Test
    public void notificationNamesTheCallerAndItsIntentsReachTheReceiver() {
        Notification n = ring(20);
        assertEquals("alice", n.extras.getString(Notification.EXTRA_TITLE));
        PendingIntent[] taps = {n.contentIntent, n.actions[0].actionIntent, n.actions[1].actionIntent};
        String[] extras = {"true false 1", "true true 1", "false false 1"};
        for (int i = 0; i < 3; i++) {
            Intent in = shadowOf(taps[i]).getSavedIntent();
            assertTrue(shadowOf(taps[i]).isBroadcast());
            assertEquals(CallsReceiver.class.getName(), in.getComponent().getClassName());
            assertEquals(extras[i], in.getBooleanExtra("answer", false) + " "
                    + in.getBooleanExtra("autoAnswer", false) + " " + in.getIntExtra("nid", 0));
        }
    }

    @Test
    public void answerOpensTheAnsweredCallWhichAnswersTheOffer() throws Exception {
        // Answering removes the notification, stops vibration and sends exactly one answer request
        // before any screen exists.
        send(ring(30).actions[0].actionIntent);
        assertEquals(0, notes.size());
        assertFalse(vibrator.isVibrating());
        assertEquals("[answer false]", Galvolia.requests.toString());
        // the caller's offer may come before the screen has started the media
        provider.Galvolia_onCallStatus(8, "{\"type\":\"offer\",\"sdp\":\"v=0\"}");
        // Once built, the screen picks up the stored offer and replies with an answer signal under
        // the same status; its answer button is hidden because the call is already answered.
        Activity screen = screen();
        assertEquals("alice", ((TextView) screen.findViewById(R.id.call_name)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.call_answer).getVisibility());
        assertTrue(Galvolia.requests.stream().anyMatch(r -> r.startsWith("setCallStatus 8 {\"type\":\"answer\"")));
    }

    @Test
    public void declineHangsUpClearsTheCallAndStopsRinging() throws Exception {
        // Declining must send exactly one hangup request, remove the notification, clear the
        // current call and stop vibration.
        send(ring(40).actions[1].actionIntent);
        assertEquals(0, notes.size());
        assertEquals("[hangup 0]", Galvolia.requests.toString());
        assertNull(provider.currentCall);
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void callsAreHandedToTelecomWhoseConnectionsFollowIt() {
        Intent bind = new Intent(ConnectionService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        assertNotNull(app.getPackageManager().resolveService(bind, 0));
        assertEquals(GalvoliaConnectionService.class.getName(),
                telecom.getAllPhoneAccountHandles().get(0).getComponentName().getClassName());
        for (long id : new long[]{50, 51}) {
            ring(id);
            provider.Galvolia_onCallStatus(Galvolia.CALLSTATUS_HANGUP, null);
        }
        Connection answered = telecom.allowIncomingCall(telecom.getAllIncomingCalls().get(0));
        Connection rejected = telecom.allowIncomingCall(telecom.getAllIncomingCalls().get(1));
        assertEquals("alice", answered.getAddress().toString());
        answered.onAnswer();
        assertEquals(Connection.STATE_ACTIVE, answered.getState());
        rejected.onReject();
        assertEquals(DisconnectCause.REJECTED, rejected.getDisconnectCause().getCode());

        GalvoliaCall.getInstance().call(new GalvoliaCall.CallProperties("bob", false)).hangup();
        Connection out = telecom.allowOutgoingCall(telecom.getOnlyOutgoingCall());
        assertEquals("bob", out.getAddress().toString());
        assertEquals(Connection.STATE_DIALING, out.getState());
        out.onDisconnect();
        assertEquals(DisconnectCause.LOCAL, out.getDisconnectCause().getCode());
    }

    @Test
    public void aSecondCallWhileOneRingsIsHungUpUnannounced() {
        ring(60);
        provider.Galvolia_onCall(61, "bob", true, true);
        assertEquals("[hangup 61]", Galvolia.requests.toString());
        assertEquals(1, telecom.getAllIncomingCalls().size());
        assertEquals("alice", provider.currentCall.cp.peer);
    }

    @Test
    public void tapOpensTheCallUnansweredAndItsButtonAnswers() throws Exception {
        send(ring(70).contentIntent);
        View answer = screen().findViewById(R.id.call_answer);
        assertTrue(Galvolia.requests.isEmpty());
        answer.performClick();
        assertEquals("[answer false]", Galvolia.requests.toString());
        assertEquals(View.GONE, answer.getVisibility());
    }
}
