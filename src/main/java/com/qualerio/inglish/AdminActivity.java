/*
 * Admin home screen. On start it needs a signed-in Firebase user: it marks that user's Students
 * record online and watches the record, keeping the screen only while the record has a firstName
 * and a userRole of "admin". Otherwise it signs the user out. When setCallNumber is 0 it also
 * fetches an FCM push token and registers with the Galvolia messaging and call SDK.
 * setCallListener then sets setCallNumber to 1, and that value travels through the
 * backNumber/adNumber/setCallNumber extras, so returning here through AllUsersAdminActivity skips
 * the setup. The buttons open the user list, schedules, Galvolia contacts and a random student, or
 * show a student count. The status is written offline on stop and destroy unless the user chose to
 * sign out.
 */
package com.qualerio.inglish;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.galvolia.api.Galvolia;
import com.galvolia.calls.api.GalvoliaCall;
import com.galvolia.messaging.GalvoliaMessagingFragment;
import com.galvolia.messaging.GalvoliaUI;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also registers as a Galvolia message and messaging-fragment listener, but every callback below
 * is empty.
 */
public class AdminActivity extends AppCompatActivity implements Galvolia.MessageListener, GalvoliaMessagingFragment.FragmentListener {

    //Fields
    private Button showAllUsersButton, randomlyConnectButton, contactsButton, logOutButton, schedulesButton,getTheCountButton;
    private DatabaseReference databaseReference;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser currentUser;
    /**
     * Used as a flag holding "No" or "Yes". Once it is "Yes", onStop and onDestroy stop writing an
     * offline status, because the sign-out paths have already written it.
     */
    private String signOut = "No", dateJoined, currentUserId, randomUserId;
    String fCMToken;
    private TextView nameTextView,countryTextView,dateJoinedTextView;
    /**
     * setCallNumber 0 means the SDK setup in setCallListener has not yet run for this session.
     * adNumber and gotBackNumber are only read from the launching intent.
     */
    private int setCallNumber,adNumber,gotBackNumber;
    /**
     * Sent to the next screen as the backNumber extra; AllUsersAdminActivity returns it unchanged
     * when it navigates back here.
     */
    private int backNumber = 10;
    Galvolia.ReadDbSession mReadSession;
    private String token;
    /**
     * Kept so onStop can detach the persistent listener that verifyUserExistence attaches on every
     * onStart.
     */
    private ValueEventListener userListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        // Firebase must be initialized before the FirebaseAuth and FirebaseDatabase instances are
        // taken.
        FirebaseApp.initializeApp(this);
        firebaseAuth = FirebaseAuth.getInstance();
        databaseReference = FirebaseDatabase.getInstance().getReference();
        // Captured once here; onStart, onStop and onDestroy test this value rather than asking
        // FirebaseAuth again.
        currentUser = firebaseAuth.getCurrentUser();

        // A launch without extras gives setCallNumber 0, which makes onStart run the push-token
        // and SDK setup.
        setCallNumber = getIntent().getIntExtra("setCallNumber", 0);
        adNumber = getIntent().getIntExtra("adNumber",1);
        gotBackNumber = getIntent().getIntExtra("backNumber", 1);

        //Initializing the Fields in this Activity
        initializeFields();

        showAllUsersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendUserToAllUsersAdminActivity();
            }
        });

        randomlyConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                randomlyConnectWithSomeone();
            }
        });

        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GalvoliaUI.launchContacts(AdminActivity.this, 0,0,0,null);
            }
        });

        logOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut();
            }
        });

        schedulesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three extras are forwarded so the destination can send them back. The
                // clear-top/new-task flags plus finish() leave this screen off the back stack.
                Intent intent = new Intent(AdminActivity.this, SchedulesActivity.class);
                intent.putExtra("backNumber", backNumber);
                intent.putExtra("adNumber",adNumber);
                intent.putExtra("setCallNumber",setCallNumber);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        getTheCountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // One-shot read of the whole Students node. The toast count is the number of child
                // records, which includes admins and the current user.
                databaseReference.child("Students").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        int curentCount = (int) snapshot.getChildrenCount();

                        Toast.makeText(getApplicationContext(), "Total students : "+curentCount, Toast.LENGTH_LONG).show();
                    }

                    // Read failures are ignored, so a failed count shows nothing.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // No signed-in user sends the app to the login screen without touching the database.
        if (currentUser == null) {
            sendUserToLoginActivity();
        } else {
            currentUserId = firebaseAuth.getCurrentUser().getUid();
            updateUserStatus("online");
            // Skipped once setCallNumber is nonzero. The FCM token fetch is asynchronous, so its
            // callback pushes the token to Galvolia again if it arrives after setCallListener.
            if (setCallNumber == 0) {
                getFCMToken();
                setCallListener();
            }
            // Attached on every onStart and removed in onStop, so only one such listener is active
            // while the screen is visible.
            verifyUserExistence();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removal must use the same Students/uid path the listener was attached to.
        if (userListener != null)
            databaseReference.child("Students").child(currentUserId).removeEventListener(userListener);
        // The offline write is skipped when there is no user or after an explicit sign-out, since
        // both sign-out paths already wrote "offline".
        if (!signOut.equals("Yes") && !(currentUser == null))
            updateUserStatus("offline");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!signOut.equals("Yes") && !(currentUser == null))
            updateUserStatus("offline");
    }

    //Initializing the Fields in this Activity
    private void initializeFields() {

        showAllUsersButton = findViewById(R.id.show_all_users);
        randomlyConnectButton = findViewById(R.id.randomly_connect);
        contactsButton = findViewById(R.id.contacts);
        nameTextView = findViewById(R.id.name_textView);
        countryTextView = findViewById(R.id.country_textView);
        dateJoinedTextView = findViewById(R.id.joined_textView);
        logOutButton = findViewById(R.id.logout_button);
        schedulesButton = findViewById(R.id.schedules);
        getTheCountButton = findViewById(R.id.get_count);
    }

    //Method for Signing the User out
    private void signOut() {
        // Asks before signing out. On "Yes" the flag is set first, the offline status is written
        // while the uid is still known, and only then is Firebase Auth signed out and the login
        // screen opened.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Log Out!")
                .setIcon(R.color.colorPrimaryDark)
                .setMessage("You are about to Log out. Are you really want to Log out?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signOut = "Yes";
                        updateUserStatus("offline");
                        firebaseAuth.signOut();
                        sendUserToLoginActivity();
                        Toast.makeText(getApplicationContext(), "Logged out Successfully...", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create();
        builder.show();
    }

    //Checking the existence of User
    private void verifyUserExistence() {
        // Fires once with the current data and again on every change to the record. A record
        // without firstName, for example a deleted one, raises the sign-out dialog instead of
        // signing out at once. Each change that still has firstName triggers another one-shot read
        // in retrieveUserInformation.
        userListener = databaseReference.child("Students").child(currentUserId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.child("firstName").exists()) {
                    retrieveUserInformation();
                } else {
                    signOut();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    //Sending the User to LoginActivity
    private void sendUserToLoginActivity() {
        Intent loginIntent = new Intent(AdminActivity.this, LoginActivity.class);
        // Clear-top/new-task plus finish() keep the admin screen from remaining behind the login
        // screen.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(loginIntent);
        finish();
    }

    //Sending the User to AllUsersAdminActivity
    private void sendUserToAllUsersAdminActivity() {
        Intent intent = new Intent(AdminActivity.this, AllUsersAdminActivity.class);
        intent.putExtra("backNumber", backNumber);
        intent.putExtra("adNumber",adNumber);
        intent.putExtra("setCallNumber", setCallNumber);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    //Retrieving the Information of the User
    private void retrieveUserInformation() {
        // One-shot read of the user's record to fill the header and check the role.
        databaseReference.child("Students").child(currentUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String userFirstName = snapshot.child("firstName").getValue(String.class);
                String userLastName = snapshot.child("lastName").getValue(String.class);
                String countryName = snapshot.child("countryName").getValue(String.class);
                dateJoined = snapshot.child("dateJoined").getValue(String.class);
                String userRole = snapshot.child("userRole").getValue(String.class);

                // Written as "admin".equals(...) so a missing userRole (null) counts as non-admin
                // instead of throwing.
                if ("admin".equals(userRole)) {
                    countryTextView.setText(countryName);
                    nameTextView.setText(userFirstName +" "+ userLastName);
                    dateJoinedTextView.setText(dateJoined);
                } else {
                    // Non-admins are signed out silently, with no dialog, in the same order as the
                    // dialog's "Yes" path.
                    signOut = "Yes";
                    updateUserStatus("offline");
                    firebaseAuth.signOut();
                    sendUserToLoginActivity();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    //Method for Updating the User Status
    private void updateUserStatus(String state) {
        // Date and time are stored as separate display strings, formatted with the device's
        // default locale and time zone.
        Calendar calForDate = Calendar.getInstance();
        SimpleDateFormat currentDate = new SimpleDateFormat("MMM dd, yyy");
        String saveCurrentDate = currentDate.format(calForDate.getTime());
        SimpleDateFormat currentTime = new SimpleDateFormat("hh:mm a");
        String saveCurrentTime = currentTime.format(calForDate.getTime());

        HashMap<String, Object> onlineStatus = new HashMap<>();
        onlineStatus.put("lastSeenTime", saveCurrentTime);
        onlineStatus.put("lastSeenDate", saveCurrentDate);
        onlineStatus.put("userStatus", state);

        // updateChildren merges only these three keys into the record and leaves its other fields
        // untouched.
        databaseReference.child("Students").child(currentUserId).updateChildren(onlineStatus);
    }

    //Method for making Random Connection with some one
    private void randomlyConnectWithSomeone() {
        // Re-marks the admin online before searching.
        updateUserStatus("online");

        databaseReference.child("Students").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                int curentCount = (int) snapshot.getChildrenCount();

                // More than one record is required, because a single record could only be the
                // admin's own. With 0 or 1 records the "busy" toast is shown.
                if (curentCount > 1) {
                    Random random = new Random();
                    // Gives a position in [0, count). For example, with 5 students it is 0 to 4,
                    // and the loop counts i through the children in snapshot order until i reaches
                    // that position.
                    int randomPosition = random.nextInt(curentCount);

                    int i = 0;

                    for (DataSnapshot postSnapshot : snapshot.getChildren()) {

                        if (i == randomPosition) {
                            randomUserId = postSnapshot.getKey();

                            // Picking one's own uid starts a fresh read and a fresh random pick;
                            // the break stops this loop from going on.
                            if (currentUserId.equals(randomUserId)) {
                                randomlyConnectWithSomeone();
                                break;
                            } else {
                                Intent intent = new Intent(AdminActivity.this, UserDetailsActivity.class);
                                intent.putExtra("backNumber", backNumber);
                                intent.putExtra("randomUserId", randomUserId);
                                // Passes 1 rather than the field value, so the setup is treated as
                                // done for the next screen.
                                intent.putExtra("setCallNumber", 1);
                                intent.putExtra("adNumber",adNumber);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();
                                break;

                            }
                        }
                        i++;
                    }
                } else {
                    Toast.makeText(AdminActivity.this, "Every user is busy at the moment. \nPlease try Later...", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    //Setting the Call Listener within Activity
    private void setCallListener() {
        // Set before the setup so later navigation passes 1 and onStart does not repeat this
        // block.
        setCallNumber = 1;

        // The SDK is initialized, given this activity as listener and set to a secure connection
        // before it is started.
        Galvolia.getInstance().init(this);
        Galvolia.addListener(this);
        Galvolia.setSecureConnection(true);

        // GET request that registers the current Firebase uid as the user's address; the
        // response's user.token is used as the SDK access token.
        String url = "https://api.galvolia.com/api.php?" +
                "token=" +
                "YOUR_GALVOLIA_APP_TOKEN" + "&op=" +
                "useradd" + "&appid=" +
                "com.qualerio.inglish" + "&addr=" +
                currentUserId;

        RequestQueue requestQueue = Volley.newRequestQueue(this);

        JsonObjectRequest objectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A response without user.token throws JSONException, which is only
                            // printed, and the SDK then is not restarted from here.
                            token = response.getJSONObject("user").getString("token");

                            Galvolia.setAccessToken(token);
                            Galvolia.start();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Request errors are ignored.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        requestQueue.add(objectRequest);

        // Runs right after queuing, before the asynchronous response can arrive, so it uses
        // whatever token holds at this moment. The response handler sets the token and starts the
        // SDK again.
        Galvolia.setAccessToken(token);
        Galvolia.setDatabase("myInglishAdminDb", 0);
        Galvolia.start();

        // fCMToken may still be unset here; getFCMToken's callback calls setPushToken again once
        // the token exists.
        Galvolia.setPushToken(fCMToken);
        GalvoliaCall.getInstance().init(this);

        Galvolia.setAppInForeground(this, 0, true);
        // The read session is built for randomUserId, which only randomlyConnectWithSomeone
        // assigns. Read receipts are enabled before read is called.
        mReadSession = new Galvolia.ReadDbSession(randomUserId, this);
        mReadSession.enableReadReceipt(true);
        mReadSession.read(100);
    }

    //Getting the FCM Token
    private void getFCMToken() {

        // Asynchronous fetch. Success stores the token and hands it to Galvolia; failure only
        // shows a toast.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {

                if (task.isSuccessful()) {

                    fCMToken = task.getResult();
                    Galvolia.setPushToken(fCMToken);
                } else {
                    Toast.makeText(AdminActivity.this, "Token not generated! ", Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Galvolia events reach these listener methods but are ignored; none of them changes state.
     */
    @Override
    public void Galvolia_onActivity(Galvolia.MessageParams messageParams, int i) {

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

    /**
     * Returns false for every incoming message.
     */
    @Override
    public boolean Galvolia_onMessage(Galvolia.MessageParams messageParams, byte[] bytes) {
        return false;
    }

    @Override
    public void Galvolia_onLocation(Galvolia.MessageParams messageParams, Galvolia.Location location) {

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
