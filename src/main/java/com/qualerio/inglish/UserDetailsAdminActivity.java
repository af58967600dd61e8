/*
 * Displays a student's full account record to an administrator and offers Galvolia call and chat
 * with that student. The record includes join date, ratings, ban state, role, email, id and
 * last-seen time. onCreate reads the extras, binds the views and attaches a listener to
 * Students/<randomUserId> that is kept until onDestroy. onStart adds a separate userStatus
 * listener that onStop removes. The listeners fill shared name and status fields that the click
 * handlers copy into a Galvolia profile. The back button always opens AllUsersAdminActivity and
 * passes setCallNumber and adNumber along.
 */
package com.qualerio.inglish;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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

public class UserDetailsAdminActivity extends AppCompatActivity implements Galvolia.ConnectionListener, Galvolia.MessageListener, GalvoliaMessagingFragment.FragmentListener {
    /**
     * The name and status fields are written by the database listeners and read later by the click
     * handlers; they are null until the first onDataChange.
     */
    private String currentUserId, token, retrieveFirstName, retrieveLastName, retrieveStatus, randomUserId;
    private FirebaseAuth firebaseAuth;
    private DatabaseReference databaseReference;
    /**
     * The listener instances are stored so onStop and onDestroy can hand the exact same objects to
     * removeEventListener.
     */
    private ValueEventListener recordListener, statusListener;
    private int backNumber = 13, setCallNumber, gotBackNumber, adNumber;
    private Button callButton, textButton;
    private TextView fullNameTextView, countryNameTextView, userStatusTextView,
            lastSeenTextView, dateJoinedTextView, ratingsTextView, isBannedTextView,
            userRoleTextView, userEmailTextView, userIdTextView, passwordTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details_admin);

        FirebaseApp.initializeApp(this);
        firebaseAuth = FirebaseAuth.getInstance();
        // A user must be signed in; otherwise getCurrentUser returns null and getUid throws during
        // onCreate.
        currentUserId = firebaseAuth.getCurrentUser().getUid();
        databaseReference = FirebaseDatabase.getInstance().getReference();
        Intent intent = getIntent();
        gotBackNumber  = intent.getIntExtra("backNumber", 11);
        // setCallNumber and adNumber are only carried through to the screen the back button opens.
        setCallNumber = intent.getIntExtra("setCallNumber", 1);
        // Used both as the key under Students and as the Galvolia address for calls and chats.
        randomUserId = intent.getStringExtra("randomUserId");
        adNumber = intent.getIntExtra("adNumber", 0);

        // Views are bound first because the record listener's callbacks and the click handlers
        // below all use the view fields.
        initializeFields();
        retrieveUserInformation();


        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built fresh on each click, so the profile reflects the latest name and status
                // the listeners stored.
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

                // Only the address and name are set on this profile; unlike the call handler, the
                // status is left out.
                Galvolia.UserProfile up = new Galvolia.UserProfile();

                up.address = randomUserId; // This is the unique ID.
                up.name = retrieveFirstName + " " + retrieveLastName;
                Galvolia.setUserProfile(up, false);
                GalvoliaUI.launchMessageView(UserDetailsAdminActivity.this, randomUserId, 0L);
            }
        });

        Button backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The return target does not depend on the backNumber extra; it is always
                // AllUsersAdminActivity.
                Intent intent = new Intent(UserDetailsAdminActivity.this, AllUsersAdminActivity.class);
                intent.putExtra("setCallNumber", setCallNumber);
                intent.putExtra("adNumber", adNumber);
                // NEW_TASK with CLEAR_TASK clears the existing task so the list screen starts
                // fresh, and finish() ends this activity as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();


            }
        });



    }

    private void initializeFields() {
        callButton = findViewById(R.id.call);
        textButton = findViewById(R.id.text);
        fullNameTextView = findViewById(R.id.full_name);
        countryNameTextView = findViewById(R.id.country_name);
        dateJoinedTextView = findViewById(R.id.date_joined);
        ratingsTextView = findViewById(R.id.ratings);
        isBannedTextView = findViewById(R.id.is_banned);
        userRoleTextView = findViewById(R.id.user_role);
        userEmailTextView = findViewById(R.id.user_email);
        userIdTextView = findViewById(R.id.user_id);
        lastSeenTextView = findViewById(R.id.last_seen);
        userStatusTextView = findViewById(R.id.user_status);

    }

    private void retrieveUserInformation() {

        // The listener receives the record's current contents once and then again on every change
        // anywhere under Students/<randomUserId>.
        recordListener = databaseReference.child("Students").child( randomUserId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

             retrieveFirstName = dataSnapshot.child("firstName").getValue(String.class);
             retrieveLastName = dataSnapshot.child("lastName").getValue(String.class);
                String retrieveCountryName= dataSnapshot.child("countryName").getValue(String.class);
                // dateJoined, ratings and the other fields read with String.class must be stored
                // as strings, because Firebase throws rather than convert a number or boolean to
                // String.
                String retrieveDateJoined= dataSnapshot.child("dateJoined").getValue(String.class);
                String retrieveRatings= dataSnapshot.child("ratings").getValue(String.class);
                // isBanned is read untyped and turned into text, so a boolean true and the string
                // "true" both give "true", and a missing child gives "null".
                String retrieveisBanned = String.valueOf(dataSnapshot.child("isBanned").getValue());
                // For a banned record the ban date and reason are appended on a second line, for
                // example "Banned :true" followed by the stored date and reason.
                if(retrieveisBanned.equals("true")) {
                    String retrieveDateBanned = dataSnapshot.child("dateBanned").getValue(String.class);
                    String retrieveReasonToBan = dataSnapshot.child("reasonToBan").getValue(String.class);

                    isBannedTextView.setText("Banned :" + retrieveisBanned + "\nBanned on " + retrieveDateBanned + "since " + retrieveReasonToBan);

                }
                String retrieveUserRole= dataSnapshot.child("userRole").getValue(String.class);
                String retrieveUserEmail= dataSnapshot.child("userEmail").getValue(String.class);
                String retrieveUserId= dataSnapshot.child("userId").getValue(String.class);
                String retrieveLastSeenDate = dataSnapshot.child("lastSeenDate").getValue(String.class);
                                String retrieveLastSeenTime = dataSnapshot.child("lastSeenTime").getValue(String.class);
                // Missing date or time parts show as null, for example "null at null" when neither
                // child exists.
                String retrieveLastSeen = retrieveLastSeenDate + " at " + retrieveLastSeenTime;






                // All text views are filled from the same snapshot, so one onDataChange shows the
                // fields from a single state of the record.
                fullNameTextView.setText("Name : " + retrieveFirstName + " " + retrieveLastName);
                countryNameTextView.setText("Country : " + retrieveCountryName);
                dateJoinedTextView.setText("Joined : " + retrieveDateJoined);
                ratingsTextView.setText("Ratings : " + retrieveRatings);
                // Keep the ban details shown above for banned users
                if(!retrieveisBanned.equals("true")) {
                    isBannedTextView.setText("Banned : " + retrieveisBanned);
                }
                userRoleTextView.setText("User Role : " + retrieveUserRole);
                userEmailTextView.setText("Email : " + retrieveUserEmail);
                userIdTextView.setText("User Id : " + retrieveUserId);
                lastSeenTextView.setText("Last Seen : " + retrieveLastSeen);


            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Pairing this with onStop limits status updates to the visible lifetime; each start attaches
     * exactly one status listener.
     */
    @Override
    protected void onStart() {
        super.onStart();


        // Status is watched on its own child. Its latest value is also what the call button sends
        // as the Galvolia profile status.
        statusListener = databaseReference.child("Students").child(randomUserId).child("userStatus").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing userStatus child gives null, which is both shown and later sent as the
                // profile status by the call button.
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
        // The same Students/<randomUserId>/userStatus path is rebuilt so the removal targets the
        // location where statusListener was added.
        databaseReference.child("Students").child(randomUserId).child("userStatus").removeEventListener(statusListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The record listener is removed only here, so the account details keep refreshing while
        // the activity is stopped but not yet destroyed.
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
