// Stand-in for the Firebase client library (in-memory replacement, see Repo).
package com.firebase.client;

public class FirebaseException extends RuntimeException {

    public FirebaseException(String message) {
        super(message);
    }
}
