/*
 * Tests LoginActivity by typing credentials, pressing the button and idling so the sign-in result
 * arrives. A user with an admin record is sent to AdminActivity, which shows the stored name; an
 * empty password stays on the screen and toasts the sign-in error.
 */
package com.qualerio.inglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Returns only after idling, so any activity started or toast shown by the sign-in callback is
     * already visible to the caller.
     */
    private LoginActivity typeAndLogIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        TestData.idle();
        return login;
    }

    @Test
    public void adminSignsInAndSeesTheirName() {
        // Creates the account and its admin record, then signs out so the login screen must
        // perform a fresh sign-in.
        String uid = TestData.signIn("ada@example.org");
        FirebaseAuth.getInstance().signOut();
        TestData.student(uid, "Ada", "Lovelace", "admin", "offline");

        LoginActivity login = typeAndLogIn("ada@example.org", "secret");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(AdminActivity.class.getName(), next.getComponent().getClassName());

        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class, next).setup().get();
        TestData.idle();
        assertEquals("Ada Lovelace", ((TextView) admin.findViewById(R.id.name_textView)).getText().toString());
    }

    @Test
    public void emptyPasswordShowsTheFailureAndStays() {
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = typeAndLogIn("ada@example.org", "");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("Error : Given String is empty or null", ShadowToast.getTextOfLatestToast());
    }
}
