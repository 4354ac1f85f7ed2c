// Stand-in for the Firebase client library (in-memory replacement, see Repo): the result of a sign-in.
package com.firebase.client;

public class AuthData {

    private final String _token;
    private final String _provider;

    AuthData(String token, String provider) {
        _token = token;
        _provider = provider;
    }

    public String getToken() {
        return _token;
    }

    public String getProvider() {
        return _provider;
    }
}
