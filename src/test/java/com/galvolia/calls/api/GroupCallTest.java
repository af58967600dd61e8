/*
 * Drives the group call screen under Robolectric. It checks the request strings that the call code
 * records in Galvolia.requests, along with audio focus, the speakerphone and which video views are
 * in use. Each test starts with an empty request log and no current group call. open() builds the
 * activity; settle() lets the capture executor and the main looper catch up and then re-reads the
 * current GroupCall into g. Participant and call events are injected by calling the GroupCall
 * callbacks directly, and the last test checks the layout sort on its own.
 */
package com.galvolia.calls.api;

import static android.Manifest.permission.*;
import static com.galvolia.api.Galvolia.requests;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;

import com.galvolia.calls.api.GalvoliaCall.GalvoliaParticipant;
import com.galvolia.calls.api.ui.GalvoliaDefaultGroupCallActivity;
import com.galvolia.calls.api.ui.GroupCallFragment;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class GroupCallTest {
    /**
     * Passed in this order to grantPermissions and to the permission result; the first test
     * compares it position by position with what the activity requested.
     */
    static String[] PERMS = {CAMERA, RECORD_AUDIO, READ_PHONE_STATE};
    Application app = RuntimeEnvironment.getApplication();
    AudioManager audio = app.getSystemService(AudioManager.class);
    ActivityController<GalvoliaDefaultGroupCallActivity> screen;
    GalvoliaDefaultGroupCallActivity a;
    GroupCall g;

    /**
     * Records each event as kind, name and on/off joined into one string, so a test can compare
     * the whole sequence as a list.
     */
    static class Heard extends ArrayList<String> implements GalvoliaCall.GroupCallListener {
        public void GalvoliaGroupcall_OnPublisher(GalvoliaParticipant p, boolean on) { add("pub " + p.getName() + on); }

        public void GalvoliaGroupcall_OnSubscriber(GalvoliaParticipant p, boolean on) { add("sub " + p.getName() + on); }
    }

    @Before
    public void clear() {
        // requests is static, so entries from earlier tests would leak into sent() without this;
        // the provider's groupCall is also reset so that g reflects only this test's call.
        requests.clear();
        CallContextProvider.getInstance().groupCall = null;
        GalvoliaCall.getInstance().init(app);
    }

    void open(long gid, boolean video, boolean granted) throws Exception {
        // Without granting, the activity asks for permissions instead of joining, which the first
        // test depends on.
        if (granted) shadowOf(app).grantPermissions(PERMS);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a front camera at index 0 so video calls have a camera to open.
        ShadowCamera.addCameraInfo(0, front);
        Class<GalvoliaDefaultGroupCallActivity> c = GalvoliaDefaultGroupCallActivity.class;
        screen = Robolectric.buildActivity(c, new Intent(app, c).putExtra("gid", gid).putExtra("video", video)).setup();
        a = screen.get();
        settle();
    }

    void settle() throws Exception {
        // Waits for an empty task on the capture executor, then drains the main looper, so work
        // queued on both has had a chance to finish before g is refreshed.
        CaptureOwner.executor().submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        g = CallContextProvider.getInstance().groupCall;
    }

    static String sent(String s) {
        // Returns the first recorded request with this prefix, or an empty string when there is
        // none, so assertEquals shows a readable mismatch instead of a null.
        for (String r : requests) if (r.startsWith(s)) return r;
        return "";
    }

    // a view in use fails a second init
    boolean shown(int id) {
        GalvoliaVideoView v = a.findViewById(id);
        try {
            v.init(null, null);
        } catch (IllegalStateException e) {
            return true;
        }
        // The probe init succeeded on an idle view, so the view is released again to leave it as
        // it was.
        v.release();
        return false;
    }

    @Test
    public void joinAsksPermissionsThenJoinsOnSpeaker() throws Exception {
        open(41, false, false);
        assertArrayEquals(PERMS, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertNull(g);
        shadowOf(app).grantPermissions(PERMS);
        // Replays the dialog's answer with all three results set to 0, which is
        // PERMISSION_GRANTED, to trigger the join.
        a.onRequestPermissionsResult(4098, PERMS, new int[]{0, 0, 0});
        settle();
        assertTrue(a.getFragmentManager().findFragmentById(R.id.top_fragment_container) instanceof GroupCallFragment);
        assertEquals("groupcall_start 41", sent("groupcall_start"));
        // Joining takes transient audio focus and turns the speaker on; the leave test checks that
        // both are undone.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals("groupcall_call 0 0 true false", sent("groupcall_call"));
        String o = sent("groupcall_send 0 0");
        // The offer of an audio-only call must carry an audio media section and no video section.
        assertTrue(o.contains("m=audio") && !o.contains("m=video"));
    }

    @Test
    public void publishesMicAndCameraTopLeft() throws Exception {
        open(42, true, true);
        assertEquals("groupcall_create_participant 0 7", sent("groupcall_create"));
        assertEquals("groupcall_call 0 0 true true", sent("groupcall_call"));
        String offer = sent("groupcall_send 0 0");
        assertTrue(offer.contains("\"offer\"") && offer.contains("m=audio") && offer.contains("m=video"));
        // The local camera preview takes the top_left view.
        assertTrue(shown(R.id.top_left));
    }

    @Test
    public void otherPublisherIsShownSignalledAndRemoved() throws Exception {
        open(43, true, true);
        // A remote participant with these flags makes the call connect to it and render it at
        // bottom_left.
        g.Galvolia_onConfParitcipant(43, 7, "Bo", "t", 0x105, 1);
        settle();
        assertEquals("groupcall_call 43 7 true true", sent("groupcall_call 43"));
        assertTrue(shown(R.id.bottom_left));
        // The offer uses single quotes and an escaped newline; the callback must reply to it by
        // sending an answer to the same participant.
        String offer = "{'type':'offer','sdp':'m=video 9\\na=msid:s v7'}";
        g.Galvolia_onConfCall(43, 7, 0, 2, 0, 0, 0, "", offer, 0);
        assertTrue(sent("groupcall_send 43 7").contains("\"answer\""));

        // Once that participant leaves, its view is released and a later offer from it sends
        // nothing.
        g.Galvolia_onConfParitcipant(43, 7, "Bo", "t", 0x100, 3);
        settle();
        assertFalse(shown(R.id.bottom_left));
        requests.clear();
        g.Galvolia_onConfCall(43, 7, 0, 4, 0, 0, 0, "", offer, 0);
        assertTrue(requests.isEmpty());
    }

    @Test
    public void leaveHangsUpAllAndIgnoresLaterEvents() throws Exception {
        open(44, true, true);
        g.Galvolia_onConfParitcipant(44, 7, "Bo", "t", 0x105, 1);
        g.Galvolia_onConfParitcipant(44, 8, "Cy", "t", 1, 1);
        settle();
        requests.clear();
        GroupCall left = g;
        g.leave();
        settle();
        List<String> r = new ArrayList<>(requests);
        Collections.sort(r);
        // Only the local publisher (0 0) and Bo (44 7) are hung up, then the group is stopped;
        // sorting makes the check independent of send order.
        assertEquals(Arrays.asList("groupcall_hangup 0 0", "groupcall_hangup 44 7", "groupcall_stop 44"), r);
        assertFalse(shown(R.id.top_left) || shown(R.id.bottom_left));
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertFalse(audio.isSpeakerphoneOn());
        // settle() re-read the provider after leave() and found no current call.
        assertNull(g);

        requests.clear();
        // Events that reach the left call object afterwards must not produce any request.
        left.Galvolia_onConfParitcipant(44, 9, "Di", "t", 0x105, 5);
        assertTrue(requests.isEmpty());
    }

    @Test
    public void nextScreenLeavesTheClosedOnesGroupAndJoinsItsOwn() throws Exception {
        open(7001, false, true);
        // Back followed by destroy closes the first screen; opening the next group must stop 7001
        // and hang up its local publisher before starting 7002.
        a.onBackPressed();
        screen.pause().stop().destroy();
        requests.clear();
        open(7002, false, true);
        assertEquals("groupcall_stop 7001", sent("groupcall_stop"));
        assertEquals("groupcall_hangup 0 0", sent("groupcall_hangup"));
        assertEquals("groupcall_start 7002", sent("groupcall_start"));
        assertEquals("groupcall_call 0 0 true false", sent("groupcall_call"));
        // Asking for the same group returns the existing call rather than a new one.
        assertSame(g, GalvoliaCall.getInstance().groupCall(a, 7002));
        // Even after a screen opened with group id 0, opening 7003 must still send its own start
        // request.
        open(0, false, true);
        open(7003, false, true);
        assertEquals("groupcall_start 7003", sent("groupcall_start 7003"));
    }

    @Test
    public void participantEventsFollowFlagsAndKeys() throws Exception {
        open(45, false, true);
        Heard heard = new Heard();
        requests.clear();
        // Registered after the log is cleared, so only the events below are heard.
        g.join(heard);
        g.Galvolia_onConfParitcipant(45, 7, "Bo", "t", 0x101, 1);
        // A second join for uid 7 must not add a second pub entry.
        g.Galvolia_onConfParitcipant(45, 7, "Bo", "t", 0x105, 2); // repeat join
        g.Galvolia_onConfParitcipant(45, 8, "Cy", "t", 1, 3);
        g.Galvolia_onConfParitcipant(45, 8, "Cy", "t", 0, 4);
        // A leave for uid 9, which never joined, must produce no event.
        g.Galvolia_onConfParitcipant(45, 9, "Di", "t", 0x100, 4); // unknown leaves
        // local uid 7 (session 0) is apart from the remote one
        assertNotNull(g.createPublisher(7));
        // A second publisher for the same uid is refused with null.
        assertNull(g.createPublisher(7));
        g.Galvolia_onConfParitcipant(45, 7, "Bo", "t", 0x100, 5);
        // Bo's join and leave appear once each as publisher, Cy's pair as subscriber, and Di
        // appears nowhere.
        assertEquals(Arrays.asList("pub Botrue", "sub Cytrue", "sub Cyfalse", "pub Bofalse"), heard);
        // Adding a listener to a call that already exists must not start the group again.
        assertEquals("", sent("groupcall_start"));
    }

    @Test
    public void collectedListenerLeavesTheCall() throws Exception {
        open(46, false, true);
        g.join(new Heard());
        // The test keeps no reference to this Heard, so once it is collected the call should stop
        // the group; each loop feeds an event to give the call a chance to notice, with 50 rounds
        // as the bound.
        for (int i = 0; i < 50 && sent("groupcall_stop").isEmpty(); i++) {
            System.gc();
            g.Galvolia_onConfParitcipant(46, 10 + i, "x", "t", 1, i);
        }
        assertEquals("groupcall_stop 46", sent("groupcall_stop"));
    }

    static GroupParticipant p(long s, String name, long flags, long ts, int w) {
        // Builds a participant with the given session, flags and timestamp and a video source w by
        // 480, so w = 360 is portrait and w = 640 is landscape.
        GroupParticipant p = new GroupParticipant(s, 1, true, name, "", 0);
        p.updateFlags(flags, ts);
        p.setVideoSource(w, 480);
        return p;
    }

    @Test
    public void sortOrdersAndPairsRows() {
        List<String> at = new ArrayList<>();
        GalvoliaCall.GalvoliaParticipantSortListener l = new GalvoliaCall.GalvoliaParticipantSortListener() {
            public GalvoliaParticipant ParticipantSort_onGetParticipant(Object o) {
                return (GalvoliaParticipant) o;
            }

            public void ParticipantSort_onSetCoordinates(Object o, int i, float x, float y, float w, float h) {
                at.add(String.format("%s %.0f %.0f %.0f %.0f", ((GalvoliaParticipant) o).getName(), x, y, w, h));
            }
        };
        ArrayList<GroupParticipant> in = new ArrayList<>(Arrays.asList(p(0, "Me", 4, 9, 640),
                p(5, "Bo", 0, 5, 640), p(5, "Di", 4, 5, 360), p(5, "Al", 4, 5, 640), p(5, "Cy", 4, 9, 640)));
        // In the expected output the paired rows are 18 high and the portrait row is 64, so 18 +
        // 64 + 18 = 100 fills the height; Cy and Al share the first row and Bo and Me the last.
        new GroupCall(null, 1).sort(l, in, 100, 100, 100, 100, null);
        // 4 landscapes pair up, the portrait gets a row
        assertEquals(Arrays.asList("Cy 0 0 50 18", "Al 50 0 50 18", "Di 0 18 100 64", "Bo 0 82 50 18",
                "Me 50 82 50 18"), at);
    }
}
