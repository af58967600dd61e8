// Stand-in for FirebaseUI (Google's servers can't be had here): a RecyclerView adapter over the children of a query.
package com.firebase.ui.database;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final FirebaseRecyclerOptions<T> options;
    private final List<DataSnapshot> snapshots = new ArrayList<>();
    private final ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot snapshot) {
            // Replaces the whole list and redraws on each change; FirebaseUI follows child events
            // and notifies item by item.
            snapshots.clear();
            for (DataSnapshot child : snapshot.getChildren()) snapshots.add(child);
            notifyDataSetChanged();
        }

        // Ignored here; FirebaseUI passes the error to onError.
        @Override
        public void onCancelled(@NonNull DatabaseError error) {
        }
    };

    public FirebaseRecyclerAdapter(@NonNull FirebaseRecyclerOptions<T> options) {
        this.options = options;
    }

    public void startListening() {
        options.query.addValueEventListener(listener);
    }

    // Like the real one, the list is emptied until the next start.
    public void stopListening() {
        options.query.removeEventListener(listener);
        snapshots.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        onBindViewHolder(holder, position, snapshots.get(position).getValue(options.modelClass));
    }

    protected abstract void onBindViewHolder(@NonNull VH holder, int position, @NonNull T model);

    @NonNull
    public DatabaseReference getRef(int position) {
        return snapshots.get(position).getRef();
    }

    @Override
    public int getItemCount() {
        return snapshots.size();
    }
}
