package com.seltaren.foundation.utils;

import java.io.IOException;
import java.util.Stack;

/**
 * Writes the length of a field in front of it: start() reserves the length and finish() fills it
 * in with the number of bytes written since. Pairs nest, and finish closes the innermost one.
 */
public class FieldLengthWriter {
    private final boolean _shortLength;
    private final boolean _inclusive;
    private final Stack _open = new Stack();

    /**
     * @param shortLength the length takes 2 bytes, else 4.
     * @param inclusive the length counts its own bytes too.
     */
    public FieldLengthWriter(boolean shortLength, boolean inclusive) {
        _shortLength = shortLength;
        _inclusive = inclusive;
    }

    public void start(DataBuffer out) throws IOException {
        _open.push(new Object[] { out, Integer.valueOf(out.getPosition()) });
        if (_shortLength) {
            out.writeShort(0);
        } else {
            out.writeInt(0);
        }
    }

    public void finish() throws IOException {
        Object[] field = (Object[]) _open.pop();
        DataBuffer out = (DataBuffer) field[0];
        int at = ((Integer) field[1]).intValue();
        int end = out.getPosition();
        int size = _shortLength ? 2 : 4;
        int len = end - at - (_inclusive ? 0 : size);
        out.setPosition(at);
        if (_shortLength) {
            out.writeShort(len);
        } else {
            out.writeInt(len);
        }
        out.setPosition(end);
    }
}
