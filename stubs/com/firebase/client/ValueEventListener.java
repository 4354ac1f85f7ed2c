// Stand-in for the Firebase client library (in-memory replacement, see Repo): listener for the value at one path.
package com.firebase.client;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(FirebaseError error);
}
