/*
 * Test helpers that start activities under Robolectric, sign users in, write and read database
 * paths, and check which screen the app opened next. Every helper that starts an activity or
 * touches the database then runs idle(), which drains the main looper, so posted callbacks have
 * already fired when the caller asserts. listeners() counts the database's value listeners so that
 * a test can compare the count before and after a lifecycle. next() and audioCallTo() take the
 * next started activity off Robolectric's queue, so each call checks the following start in order.
 */
package com.qualerio.inglish;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galvolia.api.Galvolia;
import com.galvolia.calls.api.GalvoliaCall;
import com.galvolia.calls.api.ui.GalvoliaDefaultCallActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Test data: users signed in through the auth stand-in, their records written to the database. */
final class TestData {

    /** Starts the activity with the intent and lets its database listeners answer. */
    static <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be found and clicked as soon as this returns.
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return started;
    }

    /** Starts the activity, then stops and starts it again, as when the user leaves and comes back. */
    static <T extends Activity> ActivityController<T> restart(Class<T> activity, Intent intent) {
        // Returns the controller rather than the activity so the test can finish the lifecycle
        // itself, for example to check that listeners are gone after destroy.
        ActivityController<T> started = Robolectric.buildActivity(activity, intent).setup().pause().stop().restart().resume();
        idle();
        return started;
    }

    /** The number of value listeners that the database holds. */
    static int listeners() {
        // Reads the database's private field named watches by reflection; it must exist and be a
        // List, or this throws.
        return ((List<?>) ReflectionHelpers.getField(FirebaseDatabase.getInstance(), "watches")).size();
    }

    static void idle() {
        // Runs the tasks queued on the main looper, so callbacks posted by sign-in, writes, reads
        // and lifecycle steps have run before the next line.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View view, int id) {
        // Throws NullPointerException if no view has the id, and ClassCastException if that view
        // is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        // The decor view is the root of the whole window, so any view the activity inflated can be
        // found from it.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Checks the class of the next activity started; returns its intent. */
    static Intent next(Class<?> expected) {
        // Returns null if nothing was started, which fails on getComponent(); each call removes
        // the intent it returns, so two calls check two starts.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Checks that an audio call screen was opened for the address; returns "name/status" of its stored profile. */
    static String audioCallTo(String address) {
        Intent call = next(GalvoliaDefaultCallActivity.class);
        // The call settings travel in the intent under galvolia.call; the peer must equal the
        // address and video must be off, so only an audio call passes.
        GalvoliaCall.CallProperties cp = (GalvoliaCall.CallProperties) call.getSerializableExtra("galvolia.call");
        Assert.assertEquals(address, cp.peer);
        Assert.assertFalse(cp.video.enabled);
        // The profile must have been stored before the call screen opened; with none stored this
        // fails with NullPointerException.
        Galvolia.UserProfile p = Galvolia.getUserProfile(address);
        return p.name + "/" + p.status;
    }

    /** Signs in with the email and returns the uid. */
    static String signIn(String email) {
        // The returned task is ignored and the current user is read at once, which works because
        // sign-in sets the user before returning; the password is always secret.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret");
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * Writes a full record under Students/<uid>; the email is the lower-cased first name at
     * example.org, so two students with the same first name share an email, and the country and
     * join date are the same for everyone.
     */
    static void student(String uid, String first, String last, String role, String status) {
        Map<String, Object> record = new HashMap<>();
        record.put("firstName", first);
        record.put("lastName", last);
        record.put("countryName", "Peru");
        record.put("dateJoined", "Jan 02, 2026");
        record.put("userRole", role);
        record.put("userStatus", status);
        record.put("userId", uid);
        record.put("userEmail", first.toLowerCase() + "@example.org");
        write("Students/" + uid, record);
    }

    static void write(String path, Object value) {
        // The path is the single key of a multi-path update, so a slash path such as
        // Students/s1/userStatus changes only that child; in Firebase a null value removes the
        // path.
        Map<String, Object> update = new HashMap<>();
        update.put(path, value);
        FirebaseDatabase.getInstance().getReference().updateChildren(update);
        idle();
    }

    static Object read(String path) {
        // One-element array so the anonymous listener can hand its value out; it stays null if the
        // path holds nothing or the listener has not run by the time idle() returns.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(
                new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                        value[0] = snapshot.getValue();
                    }

                    // A cancelled read leaves the result null.
                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError error) {
                    }
                });
        idle();
        return value[0];
    }
}
