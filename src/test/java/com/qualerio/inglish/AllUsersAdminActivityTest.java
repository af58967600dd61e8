/*
 * Tests the admin's student list and the details screen a row opens, using records written through
 * TestData. Rows are found by their "Id : " text rather than by position, so the tests do not
 * depend on row order. Listener counts before and after show that each screen holds database
 * listeners while open and releases them once destroyed.
 */
package com.qualerio.inglish;

import static com.qualerio.inglish.TestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.galvolia.api.Galvolia;
import com.galvolia.messaging.GalvoliaUI;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AllUsersAdminActivityTest {
    private String admin;

    /**
     * Every test starts with a signed-in admin who is online and one offline student b1.
     */
    @Before
    public void students() {
        admin = signIn("root@example.org");
        student(admin, "Ada", "Byron", "admin", "online");
        student("b1", "Bo", "Chen", "student", "offline");
    }

    /**
     * Idles after setup so the rows from the Students data are bound before the caller looks at
     * them.
     */
    private static AllUsersAdminActivity list() {
        AllUsersAdminActivity a = Robolectric.buildActivity(AllUsersAdminActivity.class).setup().get();
        idle();
        return a;
    }

    /**
     * Scans the list's child views until one shows the wanted id; the row must already be laid out
     * as a child.
     */
    private static View row(AllUsersAdminActivity a, String id) {
        ViewGroup rows = a.findViewById(R.id.users_recycleList);
        for (int i = 0; ; i++) {
            if (text(rows.getChildAt(i), R.id.user_profile_id).equals("Id : " + id)) return rows.getChildAt(i);
        }
    }

    @Test
    public void listShowsEachStudentAndBackGoesHome() {
        int before = listeners();
        AllUsersAdminActivity a = restart(AllUsersAdminActivity.class, null).get();
        assertEquals(before + 1, listeners());
        int rows = ((ViewGroup) a.findViewById(R.id.users_recycleList)).getChildCount();
        assertEquals(((Map<?, ?>) read("Students")).size(), rows);
        View bo = row(a, "b1");
        assertEquals("Email : bo@example.org", text(bo, R.id.user_profile_email));
        assertEquals("Name : Bo Chen", text(bo, R.id.user_profile_name));
        assertEquals(View.INVISIBLE, bo.findViewById(R.id.user_profile_image_online).getVisibility());
        assertEquals(View.VISIBLE, row(a, admin).findViewById(R.id.user_profile_image_online).getVisibility());
        a.findViewById(R.id.back_button).performClick();
        next(AdminActivity.class);
    }

    @Test
    public void rowOpensTheStudentsDetailsWhichFollowTheRecord() {
        write("Students/b1/ratings", "4.5");
        write("Students/b1/lastSeenDate", "Mar 01, 2026");
        write("Students/b1/lastSeenTime", "09:30 AM");
        row(list(), "b1").performClick();
        Intent in = next(UserDetailsAdminActivity.class);
        assertEquals("b1", in.getStringExtra("randomUserId"));
        UserDetailsAdminActivity d = start(UserDetailsAdminActivity.class, in);
        assertEquals("Name : Bo Chen", text(d, R.id.full_name));
        assertEquals("Country : Peru", text(d, R.id.country_name));
        assertEquals("Joined : Jan 02, 2026", text(d, R.id.date_joined));
        assertEquals("Ratings : 4.5", text(d, R.id.ratings));
        assertEquals("Banned : null", text(d, R.id.is_banned));
        assertEquals("User Role : student", text(d, R.id.user_role));
        assertEquals("Email : bo@example.org", text(d, R.id.user_email));
        assertEquals("User Id : b1", text(d, R.id.user_id));
        assertEquals("Last Seen : Mar 01, 2026 at 09:30 AM", text(d, R.id.last_seen));
        assertEquals("User Status : offline", text(d, R.id.user_status));

        write("Students/b1/userStatus", "online");
        write("Students/b1/dateBanned", "Mar 03, 2026");
        write("Students/b1/reasonToBan", "spam");
        write("Students/b1/isBanned", true);
        assertEquals("User Status : online", text(d, R.id.user_status));
        String banned = text(d, R.id.is_banned);
        assertTrue(banned.startsWith("Banned :true\nBanned on Mar 03, 2026") && banned.endsWith("spam"));
        d.findViewById(R.id.back_button).performClick();
        next(AllUsersAdminActivity.class);
    }

    @Test
    public void adminDetailsTextAndCallTheStudent() {
        int before = listeners();
        ActivityController<UserDetailsAdminActivity> c = restart(UserDetailsAdminActivity.class, new Intent().putExtra("randomUserId", "b1"));
        assertEquals(before + 2, listeners());
        UserDetailsAdminActivity d = c.get();
        d.findViewById(R.id.text).performClick();
        assertEquals("Bo Chen", Galvolia.getUserProfile("b1").name);
        assertEquals(Arrays.asList("messages b1 0"), GalvoliaUI.launched);
        d.findViewById(R.id.call).performClick();
        assertEquals("Bo Chen/offline", audioCallTo("b1"));
        c.pause().stop().destroy();
        assertEquals(before, listeners());
    }
}
