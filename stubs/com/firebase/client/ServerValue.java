// Stand-in for the Firebase client library (in-memory replacement, see Repo): placeholders the database fills in.
package com.firebase.client;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    /** Written as a value, it is replaced by the database's clock in milliseconds. */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
