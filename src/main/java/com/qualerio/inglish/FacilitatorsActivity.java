package com.qualerio.inglish;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A navigation target only: its screen belongs to the rest of the app, which is not part of this code.
 */
public class FacilitatorsActivity extends AppCompatActivity {
}
