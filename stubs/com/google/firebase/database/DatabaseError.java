// Stand-in for Firebase Realtime Database (Google's server can't be had here): the in-memory tree never refuses, so none is made.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
