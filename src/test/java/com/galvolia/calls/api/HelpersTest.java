/*
 * Tests the smaller call helpers under Robolectric: phone call state listeners, in-call sound
 * playback, the touch slider, dragging versus tapping, and camera capturer selection. Each test
 * builds its own objects on the application context and collects callback results in got, which
 * starts empty because JUnit creates a new instance for each test method.
 */
package com.galvolia.calls.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.galvolia.calls.api.ui.DragTouchListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.CameraVideoCapturer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> got = new ArrayList<>();

    /**
     * The same value is used for x and y, so a single argument moves the finger diagonally; the
     * first argument is the down time and time is the event time.
     */
    private static MotionEvent touch(int action, long time, float x) {
        return MotionEvent.obtain(0, time, action, x, x, 0);
    }

    @Test
    public void listenersHearEachCallStateChange() {
        GalvoliaCall.getInstance().init(app);
        // one records the raw state and two records its negative, so the calls from the two
        // listeners can be told apart; CALL_STATE_RINGING is 1.
        PhoneStateMonitor.CallStateListener one = got::add, two = s -> got.add(-s);
        PhoneStateMonitor.addListener(one);
        PhoneStateMonitor.addListener(two);
        // Cleared after registering so that only the change below is counted.
        got.clear();
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(2, got.size());
        assertTrue(got.containsAll(Arrays.asList(1, -1)));
    }

    @Test
    public void inCallSoundsPlayOneAtATime() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // the stream starts other than the one the sound must use
        ShadowMediaPlayer.setCreateListener((p, s) -> { p.setAudioStreamType(3); players.add(s); });
        // Registers media info for both resource URIs so the shadow players can prepare them.
        for (int id : new int[]{7, 8})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id)), new ShadowMediaPlayer.MediaInfo());
        GroupCall call = new GroupCall(null, 1);
        call.playInCallSound(app, 7, true);
        assertEquals(State.STARTED, players.get(0).getState());
        // Playing moves the player off the stream set at creation and onto the voice-call stream.
        assertEquals(AudioManager.STREAM_VOICE_CALL, players.get(0).getTheAudioStreamType());
        // Starting a second sound ends the first player, so only one plays at a time;
        // stopInCallSound then ends the current one.
        call.playInCallSound(app, 8, false);
        assertEquals(State.END, players.get(0).getState());
        assertEquals(State.STARTED, players.get(1).getState());
        call.stopInCallSound();
        assertEquals(State.END, players.get(1).getState());
    }

    @Test
    public void sliderFollowsTheFingerAndSnapsBack() {
        ImageTouchSlider slider = new ImageTouchSlider(app);
        View button = slider.findViewById(R.id.slider_image);
        int width = app.getResources().getDisplayMetrics().widthPixels;
        // Each pair is the finger x and the expected left margin: 100 and 250 are followed, while
        // width - 1 and 5 leave the margin at 100 from the previous move.
        int[][] moves = {{100, 100}, {width - 1, 100}, {5, 100}, {250, 250}};
        for (int[] m : moves) {
            button.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, m[0]));
            assertEquals(m[1], ((FrameLayout.MarginLayoutParams) button.getLayoutParams()).leftMargin);
        }
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 250));
        assertEquals(250, ((FrameLayout.MarginLayoutParams) button.getLayoutParams()).leftMargin);
        // Releasing at 250 keeps the margin, but a release after moving to 150 snaps it back to
        // 60.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 150));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 150));
        assertEquals(60, ((FrameLayout.MarginLayoutParams) button.getLayoutParams()).leftMargin);
    }

    @Test
    public void dragMovesTheViewAndTapClicks() {
        View view = new View(app);
        view.setX(200);
        view.setOnTouchListener(new DragTouchListener());
        view.setOnClickListener(v -> got.add("click"));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 250));
        // A move of 50 by 50 from the down point shifts the view by the same amount, x from 200 to
        // 250 and y from 0 to 50; the looper is drained before the position is read.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300, 300));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(250, view.getX(), 0);
        assertEquals(50, view.getY(), 0);
        // Lifting the finger after a drag must not count as a click.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300, 300));
        assertTrue(got.isEmpty());
        // A touch that moves only 20 by 20 within 50 ms counts as a tap and clicks.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 30));
        assertEquals(Arrays.asList("click"), got);
    }

    private void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void frontCameraFirstAndANewCapturerStopsTheOld() {
        CameraVideoCapturer.CameraSwitchHandler h = new CameraVideoCapturer.CameraSwitchHandler() {
            public void onCameraSwitchDone(boolean front) { got.add(front); }
            public void onCameraSwitchError(String e) { got.add(e); }
        };
        CaptureManager m = new CaptureManager();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // With only a back camera, this combination of flags yields no capturer.
        assertNull(m.createCapturer(app, true, false, false));
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Once a front camera exists it is opened first, so the switch goes to the back camera and
        // reports false.
        CameraVideoCapturer first = (CameraVideoCapturer) m.createCapturer(app, false, false, false);
        first.startCapture(640, 480, 30);
        first.switchCamera(h); // from the front camera to the back one
        // Creating another capturer stops the first, so the first one's second switch fails with
        // the not-running error.
        m.createCapturer(app, false, false, false);
        first.switchCamera(h);
        assertEquals(Arrays.asList(false, "switchCamera: camera is not running."), got);
        // A camera2 front camera at FULL hardware level is added; with the last two flags set, the
        // capturer chosen is the one named c2.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("c2", front);
        assertEquals("c2", ReflectionHelpers.getField(m.createCapturer(app, false, true, true), "cameraName"));
    }
}
