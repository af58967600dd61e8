/*
 * Exercises the outgoing-call path from callUi through GalvoliaDefaultCallActivity to the
 * CallSession that holds the peer connection, capture and renderers. Server events are injected
 * through CallContextProvider.Galvolia_onCallStatus, and outgoing signalling is read back from
 * Galvolia.requests. Many helpers reach fields by name through reflection, so renaming fields such
 * as connection, sinks, view, capturer or remoteDescription breaks these tests at run time.
 * Capture work runs on CaptureOwner's executor, so tests call drain() after each step that touches
 * camera or screen capture before asserting.
 */
package com.galvolia.calls.api;

import static android.Manifest.permission.*;
import static android.os.Looper.getMainLooper;
import static com.galvolia.api.Galvolia.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;

import com.galvolia.calls.api.ui.GalvoliaDefaultCallActivity;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.*;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the request log and the current call that an earlier test may have left.
        requests.clear();
        CallContextProvider.getInstance().currentCall = null;
        // Camera 0 is registered with default info and camera 1 as front-facing; the video test
        // expects the call to open camera 1.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
    }

    /**
     * Stores a profile for the peer so the screen can show its name and status, optionally grants
     * all three permissions, launches the call screen through callUi and builds the started
     * activity. The final idle lets work posted during setup, such as placing the call, run. With
     * grant false the activity is left to ask for permissions.
     */
    GalvoliaDefaultCallActivity open(String peer, boolean video, boolean grant) {
        UserProfile p = new UserProfile();
        p.address = peer; p.name = "Ada " + peer; p.status = "Free now";
        setUserProfile(p, false);
        if (grant) shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO, READ_PHONE_STATE);
        GalvoliaCall.getInstance().callUi(app, peer, video);
        Intent i = shadowOf(app).getNextStartedActivity();
        GalvoliaDefaultCallActivity a = Robolectric.buildActivity(GalvoliaDefaultCallActivity.class, i).setup().get();
        shadowOf(getMainLooper()).idle();
        return a;
    }

    /**
     * Reads a field by name, private or not; a missing field fails the test at run time rather
     * than at compile time.
     */
    static Object f(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    /**
     * Session of the call GalvoliaCall holds now; with no active call this throws a
     * NullPointerException.
     */
    static CallSession s() {
        return GalvoliaCall.getInstance().getActiveCall().getSession();
    }

    /**
     * Unwraps the session's peer to the PeerConnection held in its connection field.
     */
    static PeerConnection pc(CallSession s) {
        return ((PeerConnectionWrapper) f(s.peer, "connection")).peerConnection;
    }

    /**
     * In these tests sender 1 carries the camera track and sender 2 the screen track.
     */
    static MediaStreamTrack track(CallSession s, int i) {
        return pc(s).getSenders().get(i).track();
    }

    /**
     * True when the renderer is among the track's sinks, that is, the track draws into that
     * renderer.
     */
    static boolean shows(Object track, VideoRenderer r) {
        return ((List<?>) f(track, "sinks")).contains(r);
    }

    static void server(int status, String info) {
        CallContextProvider.getInstance().Galvolia_onCallStatus(status, info);
    }

    /**
     * Waits on an empty task submitted to the capture executor, then idles the main looper so
     * callbacks that capture work posted are delivered before the next assertion.
     */
    static void drain() throws Exception {
        CaptureOwner.executor().submit(() -> {}).get();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Drains after the click so the handler's capture and UI effects are visible to the caller's
     * next assertion.
     */
    static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        drain();
    }

    @Test
    public void permissionsAskedThenTheCallIsPlacedShowingThePeer() {
        GalvoliaDefaultCallActivity a = open("p1", true, false);
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO, READ_PHONE_STATE},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        a.onRequestPermissionsResult(4098, new String[]{CAMERA}, new int[]{-1});
        assertTrue(a.isFinishing());
        assertTrue(requests.isEmpty());

        a = open("p2", false, true);
        assertEquals("[call p2 false]", requests.toString());
        assertEquals("p2", GalvoliaCall.getInstance().getActiveCall().getCallProperties().peer);
        assertEquals("Ada p2", ((TextView) a.findViewById(R.id.call_name)).getText().toString());
        assertEquals("Free now", ((TextView) a.findViewById(R.id.call_status)).getText().toString());
    }

    @Test
    public void answeredCallSendsOfferAndCandidateAndAppliesThePeersSignals() throws Exception {
        open("p3", false, true);
        requests.clear();
        server(CALLSTATUS_ANSWER, null);
        JSONObject offer = new JSONObject(requests.get(0).substring(16)), ours = new JSONObject(requests.get(1).substring(16));
        assertEquals("offer", offer.get("type"));
        assertTrue(offer.getString("sdp").contains("m=audio"));
        assertEquals("candidate", ours.get("type"));
        assertEquals(0, ours.get("label"));
        assertEquals("0", ours.get("id"));
        assertTrue(ours.getString("candidate").endsWith("typ host"));

        // c is a candidate body reused in three messages; rm opens a remove-candidates message
        // that is closed either with an extra empty entry or properly.
        String c = "{\"label\":0,\"id\":\"0\",\"candidate\":\"c1\"}", rm = "{\"type\":\"remove-candidates\",\"candidates\":[" + c;
        server(8, "{\"type\":\"candidate\"," + c.substring(1));
        server(8, "{\"type\":\"answer\",\"sdp\":\"v=1\"}");
        // Unparsable JSON, an unknown type, an answer without sdp and a removal list with an empty
        // entry must each change nothing and send nothing, as the final request count of 2 shows.
        for (String bad : new String[]{"{", "{\"type\":\"bye\"}", "{\"type\":\"answer\"}", rm + ",{}]}"}) server(8, bad);
        PeerConnection pc = pc(s());
        assertEquals("v=1", ((SessionDescription) f(pc, "remoteDescription")).description);
        assertEquals(List.of(new IceCandidate("0", 0, "c1")), f(pc, "remoteCandidates"));
        // The applied answer and candidate leave the connection marked connected; removing the
        // only candidate later empties the list and clears the flag.
        assertTrue((boolean) f(pc, "connected"));
        server(8, rm + "]}");
        assertEquals(List.of(), f(pc, "remoteCandidates"));
        assertFalse((boolean) f(pc, "connected"));
        assertEquals(2, requests.size());
    }

    /**
     * A call counts as ended only when the activity finishes, no call is active and the session
     * has dropped its peer, its primary renderer's view and its capturer.
     */
    void assertEnded(Activity a, CallSession s) {
        assertTrue(a.isFinishing());
        assertNull(GalvoliaCall.getInstance().getActiveCall());
        assertNull(s.peer);
        assertNull(f(s.primaryRenderer, "view"));
        assertNull(f(s.captureFactory, "capturer"));
    }

    @Test
    public void hangUpFromTheScreenOrTheServerEndsTheCall() throws Exception {
        GalvoliaDefaultCallActivity a = open("p4", true, true);
        CallSession s = s();
        long id = GalvoliaCall.getInstance().getActiveCall().id;
        click(a, R.id.call_hangup);
        assertTrue(requests.contains("hangup " + id));
        assertEnded(a, s);

        a = open("p5", true, true);
        s = s();
        server(CALLSTATUS_HANGUP, null);
        assertEnded(a, s);
    }

    @Test
    public void muteButtonTogglesTheLocalTracks() throws Exception {
        GalvoliaDefaultCallActivity a = open("p6", true, true);
        CallSession s = s();
        for (boolean on : new boolean[]{false, true}) {
            click(a, R.id.call_mute);
            assertEquals(on, track(s, 0).enabled());
            assertEquals(on, track(s, 1).enabled());
        }
    }

    @Test
    public void videoCallShowsFrontCameraAndRemoteVideoSwitchesAndCapsBitrate() throws Exception {
        GalvoliaDefaultCallActivity a = open("p7", true, true);
        CallSession s = s();
        drain();
        Object camera = f(s.captureFactory, "capturer");
        assertEquals("Camera 1", f(camera, "cameraName"));
        assertTrue(shows(track(s, 1), s.secondaryRenderer));
        assertSame(a.findViewById(R.id.call_local_video), f(s.secondaryRenderer, "view"));
        click(a, R.id.call_switch_camera);
        assertEquals("Camera 0", f(camera, "cameraName"));

        s.config.maxBitrate = 300;
        server(CALLSTATUS_ANSWER, null);
        server(8, "{\"type\":\"answer\",\"sdp\":\"m=video 9\\na=msid:x v1\"}");
        assertTrue(shows(pc(s).getReceivers().get(0).track(), s.primaryRenderer));
        assertSame(a.findViewById(R.id.call_remote_video), f(s.primaryRenderer, "view"));
        assertEquals(300000, (int) pc(s).getSenders().get(1).getParameters().encodings.get(0).maxBitrateBps);
        assertNull(pc(s).getSenders().get(0).getParameters().encodings.get(0).maxBitrateBps);
        // a capture stopped and given another view leaves the first
        VideoCaptureSession session = (VideoCaptureSession) f(s, "activeSession");
        // Stopping and reattaching are drained separately so each finishes on the executor before
        // the next step begins.
        session.stopIfRunning();
        drain();
        session.attachSink(s.primaryRenderer);
        drain();
        assertFalse(shows(track(s, 1), s.secondaryRenderer));
    }

    @Test
    public void shareButtonSwapsCameraAndScreenAndARefusalKeepsTheCamera() throws Exception {
        GalvoliaDefaultCallActivity a = open("p8", true, true);
        CallSession s = s();
        drain();
        click(a, R.id.call_share_screen);
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(4097, ask.requestCode);
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent());
        ScreenSharingService svc = Robolectric.buildService(ScreenSharingService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(svc).getLastForegroundNotification());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        drain();
        assertTrue(f(s.captureFactory, "capturer") instanceof ScreenCapturerAndroid);
        assertEquals(640, f(s.screenSession, "width"));
        assertTrue(shows(track(s, 2), s.secondaryRenderer));
        assertFalse(shows(track(s, 1), s.secondaryRenderer));
        click(a, R.id.call_share_screen);
        assertFalse(shows(track(s, 2), s.secondaryRenderer));
        assertTrue(shows(track(s, 1), s.secondaryRenderer));

        // Hangs up first so the next open starts a new active call.
        click(a, R.id.call_hangup);
        a = open("p9", true, true);
        s = s();
        drain();
        click(a, R.id.call_share_screen);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        drain();
        assertTrue(shows(track(s, 1), s.secondaryRenderer));
    }

    @Test
    public void cameraAndScreenModesFollowTheStateRules() throws Exception {
        GalvoliaDefaultCallActivity a = open("q1", true, true);
        CallSession s = s();
        drain();
        s.toggleScreenShare();
        s.toggleCamera();
        assertEquals(4, s.state);
        s.toggleScreenShare();
        assertEquals(1, s.state);
        s.toggleCamera();
        assertEquals(2, s.state);
        click(a, R.id.call_hangup);
        open("q2", false, true);
        s = s();
        s.setCallMode(4);
        s.toggleCamera();
        assertEquals(1, s.state);
    }

    @Test
    public void deferredOfferWaitsForTheCameraTrackAndKeepsAPendingMute() throws Exception {
        GalvoliaCall.getInstance().init(app);
        GalvoliaCallActivity a = Robolectric.buildActivity(GalvoliaCallActivity.class).setup().get();
        CallSession s = new CallSession(a, GalvoliaCall.config(true, true, true), 1,
                new GalvoliaCall.Call(new GalvoliaCall.CallProperties("q3", true), 7));
        s.setMuted(false, true, true);
        s.setRemoteReady(true);
        assertTrue(requests.isEmpty());
        s.startCall(a, true, true);
        assertTrue(requests.get(0).matches("(?s).*offer.*m=video.*"));
        assertFalse(track(s, 1).enabled());
    }
}
