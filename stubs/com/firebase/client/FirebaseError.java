// Stand-in for the Firebase client library (in-memory replacement, see Repo): an error handed to listeners.
package com.firebase.client;

public class FirebaseError {

    public static final int INVALID_TOKEN = -7;

    private final int _code;
    private final String _message;

    public FirebaseError(int code, String message) {
        _code = code;
        _message = message;
    }

    public int getCode() {
        return _code;
    }

    public String getMessage() {
        return _message;
    }

    @Override
    public String toString() {
        return "FirebaseError: " + _message;
    }
}
