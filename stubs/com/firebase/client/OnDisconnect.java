// Stand-in for the Firebase client library (in-memory replacement, see Repo): writes the database makes
// when this process's connection drops (Firebase.goOffline()).
package com.firebase.client;

public class OnDisconnect {

    private final Repo _repo;
    private final java.util.List<String> _path;

    OnDisconnect(Repo repo, java.util.List<String> path) {
        _repo = repo;
        _path = path;
    }

    public void setValue(Object value) {
        _repo.onDisconnectSet(_path, value);
    }

    public void removeValue() {
        _repo.onDisconnectSet(_path, null);
    }

    /** Drops the writes registered at this path and below it. */
    public void cancel() {
        _repo.onDisconnectCancel(_path);
    }
}
