/*
 * Robolectric tests of the student details screen: reaching it from the admin screen's
 * random-connect button, where its back button leads, live status updates, and what its text and
 * call buttons leave in the messaging SDK. Each test signs a user in and writes records through
 * TestData, then clicks views and checks the next started intent, the shown texts, toasts and the
 * database's listener count.
 */
package com.qualerio.inglish;

import static com.qualerio.inglish.TestData.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.galvolia.api.Galvolia;
import com.galvolia.messaging.GalvoliaUI;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserDetailsTest {

    @Test
    public void randomConnectOpensAnotherStudentsLiveDetails() {
        // Removes every student, so the signed-in admin's record is the only one and the first
        // random connect finds nobody else.
        write("Students", null);
        String uid = signIn("solo@example.org");
        student(uid, "Solo", "Admin", "admin", "online");
        AdminActivity a = Robolectric.buildActivity(AdminActivity.class).setup().get();
        idle();
        a.findViewById(R.id.randomly_connect).performClick();
        idle();
        // The toast text must match the app's string exactly, including the space before the line
        // break.
        assertEquals("Every user is busy at the moment. \nPlease try Later...", ShadowToast.getTextOfLatestToast());

        // s1 is the only other student and is offline, so the second click must still pick it.
        student("s1", "Bo", "Chen", "student", "offline");
        a.findViewById(R.id.randomly_connect).performClick();
        idle();
        Intent in = next(UserDetailsActivity.class);
        assertEquals("s1", in.getStringExtra("randomUserId"));
        assertEquals(1, in.getIntExtra("setCallNumber", 0));
        // backNumber chooses where back goes: with 10 it must lead to AdminActivity, while the
        // next test shows 1 leads to MainActivity and 3 to FacilitatorsActivity.
        assertEquals(10, in.getIntExtra("backNumber", 0));
        UserDetailsActivity d = start(UserDetailsActivity.class, in);
        assertEquals("Name : Bo Chen", text(d, R.id.full_name));
        assertEquals("Country : Peru", text(d, R.id.country_name));
        assertEquals("User Status : offline", text(d, R.id.user_status));
        // write() idles the looper, so the screen's live listener has already changed the status
        // text before the next check.
        write("Students/s1/userStatus", "online");
        assertEquals("User Status : online", text(d, R.id.user_status));
        d.findViewById(R.id.back_button).performClick();
        next(AdminActivity.class);
    }

    @Test
    public void backFollowsTheBackNumber() {
        signIn("back@example.org");
        // Nothing is written for s2 in this test, so the back button must work whatever record the
        // screen finds.
        start(UserDetailsActivity.class, new Intent().putExtra("backNumber", 1).putExtra("randomUserId", "s2")).findViewById(R.id.back_button).performClick();
        next(MainActivity.class);
        start(UserDetailsActivity.class, new Intent().putExtra("backNumber", 3).putExtra("randomUserId", "s2")).findViewById(R.id.back_button).performClick();
        next(FacilitatorsActivity.class);
    }

    @Test
    public void textAndCallStoreTheStudentsProfile() {
        signIn("caller@example.org");
        student("s3", "Cy", "Dee", "student", "online");
        // The count is taken relative to whatever listeners already exist, so earlier writes or
        // screens don't affect the check.
        int before = listeners();
        ActivityController<UserDetailsActivity> c = restart(UserDetailsActivity.class, new Intent().putExtra("randomUserId", "s3"));
        // After create, stop and restart the screen holds exactly two more value listeners, so
        // starting again must not leave duplicates behind.
        assertEquals(before + 2, listeners());
        UserDetailsActivity d = c.get();
        d.findViewById(R.id.text_button).performClick();
        // Clicking text must store the student's full name as the messaging profile for address
        // s3.
        assertEquals("Cy Dee", Galvolia.getUserProfile("s3").name);
        // Each requested messaging screen is recorded as "messages <peer> <groupId>"; exactly one
        // chat, with s3 and group 0, must have been asked for.
        assertEquals(Arrays.asList("messages s3 0"), GalvoliaUI.launched);
        d.findViewById(R.id.call_button).performClick();
        // The name and status come from the profile stored for s3, here built from the record: Cy
        // Dee and online.
        assertEquals("Cy Dee/online", audioCallTo("s3"));
        c.pause().stop().destroy();
        // Destroying the screen must remove every listener it added, bringing the count back to
        // its earlier value.
        assertEquals(before, listeners());
    }
}
