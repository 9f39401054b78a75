// Stands in for com.firebase.client.ValueEventListener (realtime-database client, not served).
package com.firebase.client;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(FirebaseError firebaseError);
}
