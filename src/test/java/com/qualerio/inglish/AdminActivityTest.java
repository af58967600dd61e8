/*
 * Tests the admin home screen through TestData helpers that sign users in, write Students records,
 * read and write the database, count listeners and idle until pending work settles. Each test
 * builds AdminActivity for a signed-in uid and checks role gating, online-status tracking,
 * Galvolia and push setup, logout and navigation to other screens. Listener counts taken before
 * and after lifecycle steps show what the screen registers while started.
 */
package com.qualerio.inglish;

import static com.qualerio.inglish.TestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.galvolia.api.Galvolia;
import com.galvolia.calls.api.CallContextProvider;
import com.galvolia.messaging.GalvoliaUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdminActivityTest {

    // the signed-in uid's admin screen; a role writes its record
    private static ActivityController<AdminActivity> start(String uid, String role, Intent intent) {
        // A null role writes no record, so callers can test users whose record is partial or
        // absent.
        if (role != null) student(uid, "Ada", "Byron", role, "offline");
        ActivityController<AdminActivity> c = Robolectric.buildActivity(AdminActivity.class, intent).setup();
        // Idles after setup so the reads the activity started have been delivered before the
        // caller asserts.
        idle();
        return c;
    }

    @Test
    public void homeShowsTheAdminAndTracksOnlineStatus() {
        String uid = signIn("ada@example.org");
        int before = listeners();
        ActivityController<AdminActivity> c = start(uid, "admin", null);
        assertEquals("Ada Byron", text(c.get(), R.id.name_textView));
        assertEquals("Peru", text(c.get(), R.id.country_textView));
        assertEquals("Jan 02, 2026", text(c.get(), R.id.joined_textView));
        Map<?, ?> record = (Map<?, ?>) read("Students/" + uid);
        assertEquals("online", record.get("userStatus"));
        assertNotNull(record.get("lastSeenDate"));
        assertNotNull(record.get("lastSeenTime"));
        c.stop();
        idle();
        assertEquals("offline", read("Students/" + uid + "/userStatus"));
        assertEquals(before, listeners());
        c.start();
        idle();
        assertEquals(before + 1, listeners());
    }

    @Test
    public void startSetsUpGalvoliaAndGoesOnWithoutTheUseraddAnswer() throws Exception {
        Galvolia.requests.clear();
        AdminActivity a = start(signIn("cal@example.org"), "admin", null).get();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(Galvolia.requests.containsAll(Arrays.asList("init com.qualerio.inglish", "start", "setPushToken " + token)));
        assertNotNull(CallContextProvider.getContext());
        assertTrue(Galvolia.listeners.containsAll(Arrays.asList(a, CallContextProvider.getInstance())));
        assertNotNull(a.mReadSession);
        Thread.sleep(500); // the useradd request fails at the closed proxy
        idle();
        a.findViewById(R.id.get_count).performClick();
        idle();
        assertEquals("Total students : " + ((Map<?, ?>) read("Students")).size(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyAdminsWithARecordMayStay() {
        String uid = signIn("stu@example.org");
        start(uid, "student", null);
        next(LoginActivity.class);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("offline", read("Students/" + uid + "/userStatus"));

        uid = signIn("norole@example.org");
        write("Students/" + uid + "/firstName", "Ned");
        start(uid, null, null);
        next(LoginActivity.class);

        start(signIn("ghost@example.org"), null, null);
        assertEquals("Log Out!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void logOutAsksFirst() {
        String uid = signIn("bye@example.org");
        AdminActivity a = start(uid, "admin", null).get();
        a.findViewById(R.id.logout_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        a.findViewById(R.id.logout_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("offline", read("Students/" + uid + "/userStatus"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        next(LoginActivity.class);
        assertEquals("Logged out Successfully...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactsAndSchedulesOpenTheirViews() {
        Intent in = new Intent().putExtra("setCallNumber", 2).putExtra("adNumber", 3);
        AdminActivity a = start(signIn("sched@example.org"), "admin", in).get();
        a.findViewById(R.id.contacts).performClick();
        assertEquals(Arrays.asList("contacts 0 0 0"), GalvoliaUI.launched);
        a.findViewById(R.id.schedules).performClick();
        Intent s = next(SchedulesActivity.class);
        assertEquals(10, s.getIntExtra("backNumber", 0));
        assertEquals(3, s.getIntExtra("adNumber", 0));
        assertEquals(2, s.getIntExtra("setCallNumber", 0));
    }
}
