/*
 * Holds one user's name, id, email and status for a list row. The no-argument constructor and
 * getters let a reflective mapper fill the private fields by name; nothing here writes them, so a
 * field missing from the source stays null.
 */
package com.qualerio.inglish;

/**
 * One row of AllUsersAdminActivity, read from a child of Students by its field names.
 */
public class AllUsersAdminDetails {

    private String firstName, lastName, userId, userEmail, userStatus;

    public AllUsersAdminDetails() {
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserStatus() {
        return userStatus;
    }
}
