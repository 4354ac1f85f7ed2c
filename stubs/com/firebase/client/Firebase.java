// Stand-in for the Firebase client library (com.firebase.client): the hosted database can't be had, so a
// reference points into an in-memory tree shared by everything in this process (see Repo).
package com.firebase.client;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A reference to one path of the database named by the URL's host.
 */
public class Firebase {

    public interface CompletionListener {
        void onComplete(FirebaseError error, Firebase ref);
    }

    public interface AuthResultHandler {
        void onAuthenticated(AuthData authData);

        void onAuthenticationError(FirebaseError error);
    }

    private final Repo _repo;
    private final List<String> _path;

    public Firebase(String url) {
        URI uri = URI.create(url);
        if (uri.getHost() == null) {
            throw new FirebaseException("Invalid Firebase url: " + url);
        }
        _repo = Repo.forHost(uri.getHost());
        _path = Repo.parsePath(Collections.<String>emptyList(), uri.getPath());
    }

    Firebase(Repo repo, List<String> path) {
        _repo = repo;
        _path = path;
    }

    /** Drops this process's connection: .info/connected turns false and the onDisconnect writes run. */
    public static void goOffline() {
        Repo.setAllOnline(false);
    }

    public static void goOnline() {
        Repo.setAllOnline(true);
    }

    public Firebase getRoot() {
        return new Firebase(_repo, Collections.<String>emptyList());
    }

    public Firebase child(String pathString) {
        return new Firebase(_repo, Repo.parsePath(_path, pathString));
    }

    /** The location one level up; null at the root. */
    public Firebase getParent() {
        return _path.isEmpty() ? null : new Firebase(_repo, _path.subList(0, _path.size() - 1));
    }

    public String getKey() {
        return _path.isEmpty() ? null : _path.get(_path.size() - 1);
    }

    /** A child with a new key that sorts after every key pushed before it. */
    public Firebase push() {
        return child(_repo.nextPushId());
    }

    public void setValue(Object value) {
        _repo.set(this, _path, value, null);
    }

    /** The priority is accepted and not kept: children are ordered by key alone. */
    public void setValue(Object value, Object priority) {
        _repo.set(this, _path, value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        _repo.set(this, _path, value, listener);
    }

    public void removeValue() {
        _repo.set(this, _path, null, null);
    }

    public void updateChildren(Map<String, Object> children) {
        _repo.update(this, _path, children, null);
    }

    public void updateChildren(Map<String, Object> children, CompletionListener listener) {
        _repo.update(this, _path, children, listener);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(_repo, _path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        _repo.addListener(this, _path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        _repo.addListener(this, _path, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        _repo.addListener(this, _path, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        _repo.removeListener(_path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        _repo.removeListener(_path, listener);
    }

    /** Any non-empty token signs in: the sign-in service is not rebuilt. */
    public void authWithCustomToken(String token, AuthResultHandler handler) {
        _repo.authenticate(token, handler);
    }

    public void unauth() {
        _repo.unauth();
    }

    @Override
    public String toString() {
        StringBuilder url = new StringBuilder("https://").append(_repo.getHost());
        for (String segment : _path) {
            url.append('/').append(segment);
        }
        return url.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Firebase && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    List<String> getPath() {
        return new ArrayList<>(_path);
    }
}
