// Stand-in for Firebase (Google's servers can't be had here): the one app of the process.
package com.google.firebase;

import android.content.Context;

import androidx.annotation.NonNull;

public class FirebaseApp {
    private static final FirebaseApp INSTANCE = new FirebaseApp();

    private FirebaseApp() {
    }

    public static FirebaseApp initializeApp(@NonNull Context context) {
        // Ignores the context and reads no configuration; the real call builds the default app
        // from the project's resources.
        return INSTANCE;
    }
}
