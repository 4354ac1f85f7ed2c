// Stand-in for the Firebase client library: the in-memory database behind every Firebase reference to one
// host in this process. The hosted service can't be had, so this keeps a tree of values under paths, applies
// writes, runs the onDisconnect writes when the connection drops, and fires the value and child listeners as
// values change. Like the Android client, it delivers every callback, in order, on the main looper.
package com.firebase.client;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

/**
 * Unlike the hosted database, no server sees these calls: each write lands in this process's tree
 * at once, completion listeners always get a null error, onCancelled is never called on any
 * listener, and the sign-in token is stored but never checked against reads or writes, so no
 * security rule can refuse them.
 */
final class Repo {

    private static final String INFO = ".info";
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Map<String, Repo> REPOS = new HashMap<>();

    /** One listener at one path; once is for addListenerForSingleValueEvent. */
    private static final class Registration {
        final List<String> path;
        final Object listener;
        final boolean once;
        final Firebase ref;
        volatile boolean active = true;

        Registration(Firebase ref, List<String> path, Object listener, boolean once) {
            this.ref = ref;
            this.path = path;
            this.listener = listener;
            this.once = once;
        }
    }

    private final String _host;
    private final List<Registration> _registrations = new ArrayList<>();
    private final Map<List<String>, Object> _onDisconnect = new HashMap<>();
    private final Random _random = new Random();
    /** Values are unmodifiable maps (sorted by key) or leaves: String, Boolean, Long, Double. */
    private Object _root;
    private boolean _online = true;
    private String _authToken;
    private long _lastPushTime;
    private int[] _lastPushRandom = new int[12];

    private Repo(String host) {
        _host = host;
    }

    static synchronized Repo forHost(String host) {
        Repo repo = REPOS.get(host);
        if (repo == null) {
            repo = new Repo(host);
            REPOS.put(host, repo);
        }
        return repo;
    }

    static void setAllOnline(boolean online) {
        List<Repo> repos;
        synchronized (Repo.class) {
            repos = new ArrayList<>(REPOS.values());
        }
        for (Repo repo : repos) {
            repo.setOnline(online);
        }
    }

    static List<String> parsePath(List<String> base, String pathString) {
        List<String> path = new ArrayList<>(base);
        if (pathString != null) {
            for (String segment : pathString.split("/")) {
                if (!segment.isEmpty()) {
                    path.add(segment);
                }
            }
        }
        return Collections.unmodifiableList(path);
    }

    private static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    String getHost() {
        return _host;
    }

    // Writes

    synchronized void set(Firebase ref, List<String> path, Object value, Firebase.CompletionListener listener) {
        checkWritable(path);
        Object oldRoot = root();
        _root = setAt(_root, path, 0, normalize(value));
        fireChanges(oldRoot);
        postCompletion(ref, listener);
    }

    synchronized void update(Firebase ref, List<String> path, Map<String, Object> children, Firebase.CompletionListener listener) {
        checkWritable(path);
        Object oldRoot = root();
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            _root = setAt(_root, parsePath(path, entry.getKey()), 0, normalize(entry.getValue()));
        }
        fireChanges(oldRoot);
        postCompletion(ref, listener);
    }

    synchronized void onDisconnectSet(List<String> path, Object value) {
        _onDisconnect.put(path, value);
    }

    synchronized void onDisconnectCancel(List<String> path) {
        Iterator<List<String>> paths = _onDisconnect.keySet().iterator();
        while (paths.hasNext()) {
            List<String> registered = paths.next();
            if (registered.size() >= path.size() && registered.subList(0, path.size()).equals(path)) {
                paths.remove();
            }
        }
    }

    private synchronized void setOnline(boolean online) {
        if (_online == online) {
            return;
        }
        Object oldRoot = root();
        _online = online;
        if (!online) {
            // What the server does for a dropped client: the registered writes, once.
            for (Map.Entry<List<String>, Object> write : _onDisconnect.entrySet()) {
                _root = setAt(_root, write.getKey(), 0, normalize(write.getValue()));
            }
            _onDisconnect.clear();
        }
        fireChanges(oldRoot);
    }

    synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == _lastPushTime;
        _lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) {
                _lastPushRandom[i] = _random.nextInt(64);
            }
        } else {
            // Same millisecond: count up, so the keys still sort in push order.
            int i = 11;
            while (i >= 0 && _lastPushRandom[i] == 63) {
                _lastPushRandom[i] = 0;
                i--;
            }
            if (i >= 0) {
                _lastPushRandom[i]++;
            }
        }
        for (int i = 0; i < 12; i++) {
            id[8 + i] = PUSH_CHARS.charAt(_lastPushRandom[i]);
        }
        return new String(id);
    }

    // Sign-in

    synchronized void authenticate(final String token, final Firebase.AuthResultHandler handler) {
        final boolean valid = token != null && !token.isEmpty();
        if (valid) {
            _authToken = token;
        }
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    handler.onAuthenticated(new AuthData(token, "custom"));
                } else {
                    handler.onAuthenticationError(new FirebaseError(FirebaseError.INVALID_TOKEN, "Invalid token"));
                }
            }
        });
    }

    synchronized void unauth() {
        _authToken = null;
    }

    // Listeners

    synchronized void addListener(Firebase ref, List<String> path, Object listener, boolean once) {
        final Registration registration = new Registration(ref, path, listener, once);
        _registrations.add(registration);
        final List<Runnable> events = new ArrayList<>();
        Object node = getAt(root(), path);
        if (listener instanceof ValueEventListener) {
            addValueEvent(events, registration, node);
        } else {
            String previous = null;
            if (node instanceof Map) {
                for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
                    addChildEvent(events, registration, "added", (String) child.getKey(), child.getValue(), previous);
                    previous = (String) child.getKey();
                }
            }
        }
        post(events);
    }

    synchronized void removeListener(List<String> path, Object listener) {
        Iterator<Registration> registrations = _registrations.iterator();
        while (registrations.hasNext()) {
            Registration registration = registrations.next();
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.active = false;
                registrations.remove();
            }
        }
    }

    /** Compares the tree before the write with the tree now, for each listener, and posts what changed. */
    private void fireChanges(Object oldRoot) {
        Object newRoot = root();
        List<Runnable> events = new ArrayList<>();
        for (Registration registration : new ArrayList<>(_registrations)) {
            Object before = getAt(oldRoot, registration.path);
            Object after = getAt(newRoot, registration.path);
            if (before == after || Objects.equals(before, after)) {
                continue;
            }
            if (registration.listener instanceof ValueEventListener) {
                addValueEvent(events, registration, after);
                continue;
            }
            Map<?, ?> oldChildren = (before instanceof Map) ? (Map<?, ?>) before : Collections.emptyMap();
            Map<?, ?> newChildren = (after instanceof Map) ? (Map<?, ?>) after : Collections.emptyMap();
            for (Map.Entry<?, ?> child : oldChildren.entrySet()) {
                if (!newChildren.containsKey(child.getKey())) {
                    addChildEvent(events, registration, "removed", (String) child.getKey(), child.getValue(), null);
                }
            }
            String previous = null;
            // Only added, changed and removed are reported; onChildMoved is never fired here,
            // unlike the Firebase client, because children are ordered by key alone and a changed
            // value can't move a child.
            for (Map.Entry<?, ?> child : newChildren.entrySet()) {
                Object old = oldChildren.get(child.getKey());
                if (old == null) {
                    addChildEvent(events, registration, "added", (String) child.getKey(), child.getValue(), previous);
                } else if (!old.equals(child.getValue())) {
                    addChildEvent(events, registration, "changed", (String) child.getKey(), child.getValue(), previous);
                }
                previous = (String) child.getKey();
            }
        }
        post(events);
    }

    private void addValueEvent(List<Runnable> events, final Registration registration, Object node) {
        final DataSnapshot snapshot = new DataSnapshot(registration.ref, node);
        if (registration.once) {
            // A single-value listener hears the current value once and is then dropped.
            _registrations.remove(registration);
        }
        events.add(new Runnable() {
            @Override
            public void run() {
                if (registration.active) {
                    registration.active = !registration.once;
                    ((ValueEventListener) registration.listener).onDataChange(snapshot);
                }
            }
        });
    }

    private void addChildEvent(List<Runnable> events, final Registration registration, final String kind,
                               String key, Object node, final String previous) {
        final DataSnapshot snapshot = new DataSnapshot(registration.ref.child(key), node);
        events.add(new Runnable() {
            @Override
            public void run() {
                if (!registration.active) {
                    return;
                }
                ChildEventListener listener = (ChildEventListener) registration.listener;
                if (kind.equals("added")) {
                    listener.onChildAdded(snapshot, previous);
                } else if (kind.equals("changed")) {
                    listener.onChildChanged(snapshot, previous);
                } else {
                    listener.onChildRemoved(snapshot);
                }
            }
        });
    }

    private void postCompletion(final Firebase ref, final Firebase.CompletionListener listener) {
        if (listener != null) {
            mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(null, ref);
                }
            });
        }
    }

    private void post(final List<Runnable> events) {
        if (!events.isEmpty()) {
            mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (Runnable event : events) {
                        event.run();
                    }
                }
            });
        }
    }

    // The tree

    /** The stored tree with the client's own .info node beside it. */
    @SuppressWarnings("unchecked")
    private Object root() {
        TreeMap<String, Object> root = (_root instanceof Map) ? new TreeMap<>((Map<String, Object>) _root) : new TreeMap<String, Object>();
        root.put(INFO, Collections.singletonMap("connected", (Object) _online));
        return root;
    }

    private static void checkWritable(List<String> path) {
        if (!path.isEmpty() && path.get(0).equals(INFO)) {
            throw new FirebaseException("Can't write to " + INFO);
        }
    }

    private static Object getAt(Object node, List<String> path) {
        for (String segment : path) {
            node = (node instanceof Map) ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    private static Object setAt(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> children = (node instanceof Map) ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
        String key = path.get(index);
        Object child = setAt(children.get(key), path, index + 1, value);
        TreeMap<String, Object> copy = new TreeMap<>(children);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : Collections.unmodifiableMap(copy);
    }

    /** Turns a written Java value into a stored one; null and empty maps store nothing. */
    private Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            return (number == Math.rint(number) && !Double.isInfinite(number)) ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value.equals(ServerValue.TIMESTAMP)) {
            // The time comes from this process's clock, not from the database server's clock as in
            // the Firebase client, so clients on other devices would stamp against their own
            // clocks.
            return System.currentTimeMillis();
        }
        if (value instanceof Map) {
            TreeMap<String, Object> children = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    children.put(String.valueOf(entry.getKey()), child);
                }
            }
            return children.isEmpty() ? null : Collections.unmodifiableMap(children);
        }
        if (value instanceof List) {
            Map<String, Object> children = new HashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                children.put(String.valueOf(i), list.get(i));
            }
            return normalize(children);
        }
        throw new FirebaseException("Can't store a value of type " + value.getClass().getName());
    }

    /**
     * Stored lists come back as maps keyed "0", "1" and so on, unlike the Firebase client, which
     * gives back a List when the keys look like array indices; a written List of two strings is
     * read back as a two-entry map.
     */
    static Object toPlain(Object node) {
        if (node instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                copy.put((String) entry.getKey(), toPlain(entry.getValue()));
            }
            return copy;
        }
        return node;
    }
}
