/*
 * Displays one student's record from the Firebase Realtime Database and lets the signed-in user
 * reach that student through Galvolia calls or chat. onCreate reads the intent extras and binds
 * the views. It then attaches a listener to the whole Students/<randomUserId> record that stays
 * until onDestroy. onStart attaches a second listener on only the userStatus child, and onStop
 * removes it, so status updates arrive only while the screen is visible. Both listeners store
 * their latest values in fields that the call and text click handlers read when they build a
 * Galvolia profile.
 */
package com.qualerio.inglish;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.galvolia.api.Galvolia;
import com.galvolia.calls.api.GalvoliaCall;
import com.galvolia.messaging.GalvoliaMessagingFragment;
import com.galvolia.messaging.GalvoliaUI;

/**
 * Shows one student's name, country and status from Students/<randomUserId>, and opens a Galvolia
 * call or chat with that user. The back button returns to the screen chosen by the backNumber
 * extra.
 */
public class UserDetailsActivity extends AppCompatActivity implements Galvolia.ConnectionListener, Galvolia.MessageListener, GalvoliaMessagingFragment.FragmentListener {
    /**
     * The name and status fields are written only by the database listeners and read by the click
     * handlers; they stay null until the first onDataChange arrives.
     */
    private String currentUserId, token, retrieveFirstName, retrieveLastName, retrieveStatus, randomUserId;
    private FirebaseAuth firebaseAuth;
    private DatabaseReference databaseReference;
    /**
     * Both listener instances are kept so onStop and onDestroy can pass the same objects back to
     * removeEventListener, which detaches only the instance it is given.
     */
    private ValueEventListener recordListener, statusListener;
    /**
     * gotBackNumber picks the screen the back button opens; setCallNumber and adNumber are handed
     * on to that screen unchanged.
     */
    private int backNumber = 12, setCallNumber, gotBackNumber, adNumber;
    private Button callButton, textButton;
    private TextView fullNameTextView, countryNameTextView, userStatusTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);

        // Initialises the default Firebase app before the FirebaseAuth and FirebaseDatabase
        // instances are requested below.
        FirebaseApp.initializeApp(UserDetailsActivity.this);
        firebaseAuth = FirebaseAuth.getInstance();
        // Requires a signed-in user: getCurrentUser returns null when nobody is signed in, and
        // getUid would then throw.
        currentUserId = firebaseAuth.getCurrentUser().getUid();
        databaseReference = FirebaseDatabase.getInstance().getReference();
        Intent intent = getIntent();
        // With no backNumber extra the default 1 applies, so the back button leads to
        // MainActivity.
        gotBackNumber  = intent.getIntExtra("backNumber",1);
        setCallNumber = intent.getIntExtra("setCallNumber", 1);
        adNumber = intent.getIntExtra("adNumber", 0);
        // The same id is both the database key under Students and the Galvolia address used for
        // calls and chats.
        randomUserId = intent.getStringExtra("randomUserId");

        // Views must be bound before the record listener is attached and before click handlers are
        // set, because both use the button and text view fields.
        initializeFields();
        retrieveUserInformation();


        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile is rebuilt on every click, so it carries whatever name and status
                // the listeners last delivered.
                Galvolia.UserProfile userProfile = new Galvolia.UserProfile();
                userProfile.address = randomUserId;
                userProfile.name = retrieveFirstName + " " + retrieveLastName;
                userProfile.status = retrieveStatus;
                Galvolia.setUserProfile(userProfile, false);
                GalvoliaCall.getInstance().callUi(getApplicationContext(), userProfile.address, false);


            }
        });

        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from the Galvolia calls is caught and its text shown in a long
                // toast instead of ending the activity; the call button has no such guard.
                try {

                    Galvolia.UserProfile up = new Galvolia.UserProfile();

                    up.address = randomUserId; // This is the unique ID.
                    up.name = retrieveFirstName + " " + retrieveLastName;
                    Galvolia.setUserProfile(up, false);
                    GalvoliaUI.launchMessageView(UserDetailsActivity.this, randomUserId, 0L);

                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });

        Button backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Routing by backNumber: 1 opens MainActivity, 3 opens FacilitatorsActivity and
                // every other value opens AdminActivity; for example, an extra of 2 leads to
                // AdminActivity.
                if(gotBackNumber == 1) {
                    Intent intent = new Intent(UserDetailsActivity.this, MainActivity.class);
                    intent.putExtra("setCallNumber", setCallNumber);
                    intent.putExtra("adNumber", adNumber);
                    // NEW_TASK together with CLEAR_TASK clears the existing task before the target
                    // starts, and finish() also ends this activity, so back cannot return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else if(gotBackNumber == 3) {
                    Intent intent = new Intent(UserDetailsActivity.this, FacilitatorsActivity.class);
                    intent.putExtra("setCallNumber", setCallNumber);
                    intent.putExtra("adNumber", adNumber);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(UserDetailsActivity.this, AdminActivity.class);
                    intent.putExtra("setCallNumber", setCallNumber);
                    intent.putExtra("adNumber", adNumber);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }


            }
        });



    }

    private void initializeFields() {
        callButton = findViewById(R.id.call_button);
        textButton = findViewById(R.id.text_button);
        fullNameTextView = findViewById(R.id.full_name);
        countryNameTextView = findViewById(R.id.country_name);
        userStatusTextView = findViewById(R.id.user_status);
    }

    /**
     * addValueEventListener delivers the record's current contents once and again on every change
     * under the node, so the name and country text follow later edits.
     */
    private void retrieveUserInformation() {

        recordListener = databaseReference.child("Students").child( randomUserId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

             // A missing child yields null, which the text concatenation shows as the word null.
             retrieveFirstName = dataSnapshot.child("firstName").getValue(String.class);
             retrieveLastName = dataSnapshot.child("lastName").getValue(String.class);
                String retrieveCountryName= dataSnapshot.child("countryName").getValue(String.class);


                fullNameTextView.setText("Name : " + retrieveFirstName + " " + retrieveLastName);
                countryNameTextView.setText("Country : " + retrieveCountryName);


            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Attaching here and detaching in onStop ties the status listener to the visible lifetime, so
     * each start adds one listener and each stop removes it.
     */
    @Override
    protected void onStart() {
        super.onStart();


        // Status is watched on its own child. Its latest value is also what the call button puts
        // into the Galvolia profile.
        statusListener = databaseReference.child("Students").child(randomUserId).child("userStatus").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // userStatus is read directly as a String; a missing status becomes null and shows
                // as null.
                retrieveStatus = dataSnapshot.getValue(String.class);
                userStatusTextView.setText("User Status : " + retrieveStatus);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The reference is rebuilt with the same path as in onStart, so the removal targets the
        // location where statusListener was registered.
        databaseReference.child("Students").child(randomUserId).child("userStatus").removeEventListener(statusListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The record listener lives until destroy, so name and country keep updating even while
        // the activity is stopped.
        databaseReference.child("Students").child(randomUserId).removeEventListener(recordListener);
    }


    /**
     * None of the Galvolia listener callbacks below take any action.
     */
    @Override
    public void Galvolia_onActivity(Galvolia.MessageParams messageParams, int i) {

    }

    @Override
    public void Galvolia_onConnectionStatus(int i) {

    }

    @Override
    public void Galvolia_onContextUserInterfaceCount(int i) {

    }

    @Override
    public void Galvolia_onError(int i, String s, String s1) {

    }

    @Override
    public void Galvolia_onFile(Galvolia.MessageParams messageParams, Galvolia.FileInfo fileInfo) {

    }

    @Override
    public void Galvolia_onHideInContextUserInterface() {

    }

    @Override
    public void Galvolia_onLocation(Galvolia.MessageParams messageParams, Galvolia.Location location) {

    }

    @Override
    public boolean Galvolia_onMessage(Galvolia.MessageParams messageParams, byte[] bytes) {
        return false;
    }

    @Override
    public void Galvolia_onMessageStatus(Galvolia.MessageParams messageParams) {

    }

    @Override
    public void Galvolia_onShowInContextUserInterface() {

    }

    @Override
    public void Galvolia_onUpdateUserOnlineStatus(Galvolia.UserProfile userProfile, String s) {

    }

    @Override
    public void Galvolia_onUpdateUserPicture(Galvolia.UserProfile userProfile, Bitmap bitmap, String s) {

    }

}
