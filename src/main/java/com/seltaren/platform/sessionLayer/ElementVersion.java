package com.seltaren.platform.sessionLayer;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * Contains the version information for an information element.
 */
class ElementVersion {
    private int _author = 0;        // Authoring user.
    private long _version = 0;      // Version of the data element.


    /**
     * Advances the version authored by the specified user.
     *
     * @param author Authoring user.
     */
    public void advance(int author) {
        // The version rises by at least one per change and is never below the current time in
        // seconds. For example, version 5 at time 1000000 becomes 1000000.
        _author = author;
        _version++;

        // It is not ideal to extract the current time and compare it.  If
        // possible we should find a way to receive a timestamp from server when
        // we send a datagram.  But having synchronized time on the client is
        // better than nothing.
        //
        long currentTime = System.currentTimeMillis() / 1000;
        if (_version < currentTime) {
            _version = currentTime;
        }
    }


    /**
     * Serializes the contents of this instance.
     *
     * @param protoVersion Protocol version; above 17 the version is written as a long.
     * @param os The stream to write to.
     * @throws Exception Writing error.
     */
    public void serialize(int protoVersion, DataOutput os) throws Exception {
        // The author is written first. deserialize() must read the fields in the same order.
        os.writeInt(_author);
        if (protoVersion > 17) {
            os.writeLong(_version);
        } else {
            os.writeInt((int)_version);
        }
    }


    /**
     * Deserializes the contents of this instance.
     * @param protoVersion Protocol version; above 17 the version is read as a long.
     * @param is The stream to read from.
     * @throws Exception Reading error.
     */
    public void deserialize(int protoVersion, DataInput is) throws Exception {
        _author = is.readInt();
        if (protoVersion > 17) {
            _version = is.readLong();
        } else {
            // A 32-bit value is sign-extended to long here.
            _version = is.readInt();
        }
    }

    /**
     * Overridden method for debugging purposes
     * @return version in a verbose printable format
     */
    public String toString() {
        return "V"+_author+","+_version;
    }
}
