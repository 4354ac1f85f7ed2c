// Stand-in for the Firebase client library (in-memory replacement, see Repo): listener for the children of one path.
package com.firebase.client;

public interface ChildEventListener {

    /** previousChildName is the key of the child before this one in key order, or null for the first. */
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(FirebaseError error);
}
