// Plain stand-in for the WebRTC media engine (org.webrtc): the served builds carry only native code.
package org.webrtc;

import java.util.LinkedList;

public class MediaConstraints {

    public static class KeyValuePair {
        private final String _key;
        private final String _value;

        public KeyValuePair(String key, String value) {
            _key = key;
            _value = value;
        }

        public String getKey() {
            return _key;
        }

        public String getValue() {
            return _value;
        }
    }

    public final LinkedList<KeyValuePair> mandatory = new LinkedList<>();
    public final LinkedList<KeyValuePair> optional = new LinkedList<>();
}
