/*
 * Lets a subclass listen for a single child event, such as a removal, by overriding only that
 * method. Cancelled listens are dropped as well, so a subclass must override onCancelled to notice
 * them.
 */
package com.pelvaro.gotomeeting.free.signaling.firebase.util;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;

/**
 * A ChildEventListener that ignores every event, so subclasses override only the events they handle.
 */
public abstract class ChildEventListenerAdapter implements ChildEventListener {

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {
    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
    }

    @Override
    public void onCancelled(FirebaseError firebaseError) {
    }
}
