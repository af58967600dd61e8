/*
 * Admin list of every Students record, shown in a RecyclerView through a FirebaseUI adapter that
 * tracks the Students node live. Each row shows the record's id, email and full name, plus an
 * online marker. Tapping a row opens UserDetailsAdminActivity with that row's database key as
 * randomUserId. The back button returns to AdminActivity with the received extras. The adapter is
 * built and starts listening in onStart, and stops listening in onStop.
 */
package com.qualerio.inglish;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class AllUsersAdminActivity extends AppCompatActivity {

    //Fields
    private DatabaseReference databaseReferenceForRecyclerOptions, databaseReference;
    private RecyclerView usersRecyclerView;
    private FirebaseUser currentUser;
    private FirebaseAuth firebaseAuth;
    /**
     * The student fields are shared by all rows and are overwritten on each bind, so they hold the
     * last-bound row's values.
     */
    private String currentUserId,clickedStudentUserId,studentUserId,studentUserName,studentEmail,userOnlineStatus;
    private int setCallNumber,adNumber,gotBackNumber;
    /**
     * Sent as backNumber to the details screen; AdminActivity sends 10.
     */
    private int backNumber = 11;
    private FirebaseRecyclerAdapter<AllUsersAdminDetails, AllUsersViewHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_users_admin);

        //Geting the data from AdminActivity
        setCallNumber = getIntent().getIntExtra("setCallNumber", 1);
        // Defaults apply when launched without extras; setCallNumber is read earlier with a
        // default of 1.
        adNumber = getIntent().getIntExtra("adNumber",1);
        gotBackNumber = getIntent().getIntExtra("backNumber", 10);

        FirebaseApp.initializeApp(this);
        firebaseAuth = FirebaseAuth.getInstance();
        currentUser = firebaseAuth.getCurrentUser();
        // Assumes a signed-in user; there is no null check before getUid().
        currentUserId = firebaseAuth.getCurrentUser().getUid();

        databaseReference = FirebaseDatabase.getInstance().getReference();

        usersRecyclerView = findViewById(R.id.users_recycleList);
        usersRecyclerView.setLayoutManager(new LinearLayoutManager(this));


        Button backButton = findViewById(R.id.back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AllUsersAdminActivity.this, AdminActivity.class);
                // Returns the backNumber received from AdminActivity and the current
                // setCallNumber, so AdminActivity can skip its SDK setup when that value is
                // nonzero.
                intent.putExtra("backNumber", gotBackNumber);
                intent.putExtra("adNumber",adNumber);
                intent.putExtra("setCallNumber",setCallNumber);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        databaseReferenceForRecyclerOptions = databaseReference.child("Students");

        // Each child of Students is mapped to an AllUsersAdminDetails, so one list row equals one
        // student record.
        FirebaseRecyclerOptions<AllUsersAdminDetails> options =
                new FirebaseRecyclerOptions.Builder<AllUsersAdminDetails>()
                        .setQuery(databaseReferenceForRecyclerOptions,AllUsersAdminDetails.class)
                        .build();

        // A new adapter is created on every onStart and replaces the previous one on the
        // RecyclerView.
        adapter = new FirebaseRecyclerAdapter<AllUsersAdminDetails, AllUsersViewHolder>(options){

            @Override
            protected void onBindViewHolder(@NonNull AllUsersViewHolder holder, int position, @NonNull AllUsersAdminDetails model) {

                studentUserId = model.getUserId();
                studentEmail = model.getUserEmail();
                userOnlineStatus = model.getUserStatus();
                // Missing name fields are joined as the text "null".
                studentUserName = model.getFirstName()+" "+model.getLastName();

                holder.userId.setText("Id : "+studentUserId);
                holder.userEmail.setText("Email : "+studentEmail);
                holder.userName.setText("Name : "+ studentUserName);

                // The marker is visible only for the exact value "online"; any other status hides
                // it.
                if (userOnlineStatus.equals("online")) {
                    holder.userProfileOnline.setVisibility(View.VISIBLE);
                }
                else {
                    // INVISIBLE rather than GONE keeps the row layout the same whether or not the
                    // marker shows.
                    holder.userProfileOnline.setVisibility(View.INVISIBLE);
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The key is looked up from the holder's current position when the row is
                        // clicked, not when it was bound, so it matches the row even after the
                        // list has changed.
                        clickedStudentUserId = getRef(holder.getAdapterPosition()).getKey();


                        Intent intent = new Intent(AllUsersAdminActivity.this, UserDetailsAdminActivity.class);
                        intent.putExtra("backNumber", backNumber);
                        intent.putExtra("adNumber",adNumber);
                        intent.putExtra("setCallNumber", setCallNumber);
                        intent.putExtra("randomUserId",clickedStudentUserId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();

                    }
                });
            }

            @NonNull
            @Override
            public AllUsersViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_all_users_admin_layout,parent,false);
                return new AllUsersViewHolder(view);
            }
        };

        usersRecyclerView.setAdapter(adapter);
        // Must be paired with stopListening in onStop; the list is only filled while the adapter
        // is listening.
        adapter.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        adapter.stopListening();
    }

    /**
     * Looks up the row's views once so onBindViewHolder can set them without searching again.
     */
    public static class AllUsersViewHolder extends RecyclerView.ViewHolder{

        TextView userId, userName, userEmail;
        ImageView userProfileOnline;

        public AllUsersViewHolder(@NonNull View itemView) {
            super(itemView);

            userId = itemView.findViewById(R.id.user_profile_id);
            userEmail = itemView.findViewById(R.id.user_profile_email);
            userName = itemView.findViewById(R.id.user_profile_name);
            userProfileOnline = itemView.findViewById(R.id.user_profile_image_online);
        }
    }

}
