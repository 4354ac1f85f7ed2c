/*
 * Keeps a growable byte store in native memory, reached through an int handle, and exposes it
 * through DataInput and DataOutput. A cursor (position) and a content length move together. Every
 * write first grows capacity through ensureCapacity, writes at position, then advances position
 * and raises length if the write ran past it. Reads check the span against both length and
 * capacity and only advance position. Bulk transfers copy between Java arrays and native memory,
 * so arrays handed out are snapshots. The native block is released in finalize.
 */
package com.seltaren.foundation.utils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

import unnamed.BufferText;

public class DataBuffer implements DataInput, DataOutput {
    /**
     * Identifies the native store. _init returning 0 makes the constructor throw
     * NullPointerException.
     */
    private int handle = 0;
    private int length;
    /**
     * May be set past length, since setPosition only rejects negatives. Then remaining is 0 and
     * every read fails.
     */
    private int position = 0;
    /**
     * Bytes allocated natively; the constructor never makes this less than 16.
     */
    private int capacity;

    /**
     * A positive len gives a buffer whose length and capacity are both len. Zero gives an empty
     * buffer with room for 16 bytes.
     */
    public DataBuffer(int len) {
        length = len;
        capacity = len <= 0 ? 16 : len;
        handle = _init(capacity);
        if (handle == 0)
            throw new NullPointerException();
    }

    public DataBuffer() {
        this(0);
    }

    protected void finalize() throws Throwable {
        // After release the handle is zeroed, so the guard blocks a second release.
        if (handle != 0)
            _release(handle, capacity);
        handle = 0;
        clear();
        super.finalize();
    }

    public void rewind() {
        setPosition(0);
    }

    public int getLength() {
        return length;
    }

    /**
     * Appends the bytes of other from its position to its length.
     */
    public void append(DataBuffer other) throws IOException {
        appendFrom(other, other.remaining());
    }

    /**
     * Moves this buffer's position to its length first, so data always lands at the end and
     * position ends up at the new end. The position of other is read but not moved.
     */
    public void appendFrom(DataBuffer other, int howMuch) throws IOException {
        setPosition(getLength());
        appendRange(other, other.position, howMuch);
    }

    public byte[] getBytes() {
        return toByteArray();
    }

    /**
     * Copies bytes 0 up to length, whatever the position; later changes to the array do not reach
     * the buffer.
     */
    public byte[] toByteArray() {
        int math_size = getLength();
        byte[] ret = new byte[math_size];
        _copy(handle, ret, 0, math_size);
        return ret;
    }

    /**
     * maxIndex is a count, as checkRange treats it. For example, (bytes, 2, 5) copies bytes[2] to
     * bytes[6] into indexes 0 to 4, sets length 5 and sets position 0.
     */
    public void setContents(byte[] bytes, int minIndex, int maxIndex) {
        checkRange(bytes.length, minIndex, maxIndex);
        ensureCapacity(maxIndex);
        _write(handle, 0, bytes, minIndex, maxIndex);
        length = maxIndex;
        position = 0;
    }

    /**
     * Position is not touched, so it can end up beyond a shortened length.
     */
    public void setLength(int newLength) {
        ensureCapacity(newLength);
        length = newLength;
    }

    /**
     * Keeps the native memory and the capacity; only the counters go back to zero.
     */
    public void clear() {
        length = 0;
        position = 0;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int newPos) {
        if (newPos < 0)
            throw new IndexOutOfBoundsException();
        position = newPos;
    }

    public int remaining() {
        // Clamped at 0 when position is past length.
        int r = length - position;
        return r < 0 ? 0 : r;
    }

    public void write(int i) throws IOException {
        ensureCapacity(position + 1);
        _write(handle, position, (byte) i);
        commitWrite(1);
    }

    /**
     * Grows to at least double the old capacity. With capacity 16, a need of 20 gives 32 and a
     * need of 100 gives 100. _expand returns the handle to use from then on.
     */
    private void ensureCapacity(int newSize) {
        if (newSize < 0)
            throw new IndexOutOfBoundsException();
        if (capacity < newSize) { // grow
            int minSize = capacity * 2;
            if (newSize < minSize) newSize = minSize;
            if (newSize == 0) {
                newSize = 16;
            }
            handle = _expand(handle, newSize, capacity);
            capacity = newSize;
        }
    }

    /**
     * As the check and _append use them, the second argument is the start offset in other and the
     * third is the byte count. With other.length 10, (other, 4, 6) copies bytes 4 to 9 and (other,
     * 4, 7) throws EOFException. Data goes to this buffer's current position.
     */
    public void appendRange(DataBuffer other, int howMuch, int fromPos) throws IOException {
        if (howMuch < 0 || fromPos < 0 || howMuch > other.length - fromPos || other.length > other.capacity)
            throw new EOFException();
        ensureCapacity(position + fromPos);
        _append(handle, position, other.handle, howMuch, fromPos);
        commitWrite(fromPos);
    }

    public void write(byte[] b) throws IOException {
        ensureCapacity(position + b.length);
        _write(handle, position, b, 0, b.length);
        commitWrite(b.length);
    }

    /**
     * A write inside the existing content leaves length alone. At length 10 and position 2,
     * writeInt gives position 6 and length 10; at position 8 it gives length 12.
     */
    private void commitWrite(int count_amount) {
        advancePosition(count_amount);
        if (position > length)
            length = position;
    }

    private void advancePosition(int fromPos) {
        position += fromPos;
    }

    public void write(byte[] b, int off, int howMuch) throws IOException {
        checkRange(b.length, off, howMuch);
        ensureCapacity(position + howMuch);
        _write(handle, position, b, off, howMuch);
        commitWrite(howMuch);
    }

    public void writeBoolean(boolean v) throws IOException {
        ensureCapacity(position + 1);
        _write(handle, position, (byte)(v ? 1 : 0));
        commitWrite(1);
    }

    public void writeByte(int v) throws IOException {
        ensureCapacity(position + 1);
        _write(handle, position, (byte) v);
        commitWrite(1);
    }

    /**
     * One byte per char, so exactly s.length() bytes are reserved and counted.
     */
    public void writeBytes(String s) throws IOException {
        ensureCapacity(position + s.length());
        _writeBytes(handle, position, s);
        commitWrite(s.length());
    }

    public void writeChar(int v) throws IOException {
        ensureCapacity(position + 2);
        _write(handle, position, (short) v);
        commitWrite(2);
    }

    /**
     * Writes each char at a running offset, then advances position and length once by twice the
     * char count.
     */
    public void writeChars(String s) throws IOException {
        int len = s.length();
        ensureCapacity(position + len * 2);
        int cur_pos = position;
        for (int i = 0; i < len; i++) {
            _write(handle, cur_pos, (short) s.charAt(i));
            cur_pos += 2;
        }
        commitWrite(len * 2);
    }

    public void writeDouble(double v) throws IOException {
        ensureCapacity(position + 8);
        _write(handle, position, v);
        commitWrite(8);
    }

    public void writeFloat(float v) throws IOException {
        ensureCapacity(position + 4);
        _write(handle, position, v);
        commitWrite(4);
    }

    public void writeInt(int v) throws IOException {
        ensureCapacity(position + 4);
        _write(handle, position, v);
        commitWrite(4);
    }

    public void writeLong(long v) throws IOException {
        ensureCapacity(position + 8);
        _write(handle, position, v);
        commitWrite(8);
    }

    public void writeShort(int v) throws IOException {
        ensureCapacity(position + 2);
        _write(handle, position, (short) v);
        commitWrite(2);
    }

    /**
     * Reserves the encoded length + 2 bytes: a 2-byte length prefix plus one to three bytes per
     * char, and advances by the byte count the native write returns.
     */
    public void writeUTF(String v) throws IOException {
        int utflen = utfLength(v);
        ensureCapacity(position + utflen + 2);
        commitWrite(_writeUTF(handle, position, v));
    }

    /**
     * Counts one byte for chars 0x01 to 0x7F, two bytes for the null char and for chars up to
     * 0x7FF, and three bytes above that. For "aé€" this gives 1 + 2 + 3 = 6.
     */
    private static int utfLength(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x0001 && c <= 0x007F) n++;
            else if (c > 0x07FF) n += 3;
            else n += 2;
        }
        return n;
    }

    public boolean readBoolean() throws IOException {
        checkAvailable(position + 1);
        // Only a stored 1 reads as true; any other byte value reads as false.
        boolean ret = _read(handle, position) == 1;
        advancePosition(1);
        return ret;
    }

    private void checkAvailable(int end) throws IOException {
        // end < position catches an int overflow in position + n. The span must lie within both
        // length and capacity.
        if (position < 0 || end < position || end > capacity || end > length) throw new EOFException();
    }

    private static void checkRange(int arrayLength, int off, int len) {
        // Written as off > arrayLength - len so that off + len cannot overflow. With arrayLength
        // 8, off 6 and len 3, this throws.
        if (off < 0 || len < 0 || off > arrayLength - len)
            throw new IndexOutOfBoundsException();
    }

    public byte readByte() throws IOException {
        checkAvailable(position + 1);
        byte ret = _read(handle, position);
        advancePosition(1);
        return ret;
    }

    public char readChar() throws IOException {
        checkAvailable(position + 2);
        char ret = (char) _readShort(handle, position);
        advancePosition(2);
        return ret;
    }

    public double readDouble() throws IOException {
        checkAvailable(position + 8);
        double ret = _readDouble(handle, position);
        advancePosition(8);
        return ret;
    }

    public float readFloat() throws IOException {
        checkAvailable(position + 4);
        float ret = _readFloat(handle, position);
        advancePosition(4);
        return ret;
    }

    public void readFully(byte[] b) throws IOException {
        // The availability check comes first, so a short buffer throws before anything is copied
        // into b.
        checkAvailable(position + b.length);
        _readFully(handle, position, b, 0, b.length);
        advancePosition(b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        checkRange(b.length, off, len);
        checkAvailable(position + len);
        _readFully(handle, position, b, off, len);
        advancePosition(len);
    }

    public int readInt() throws IOException {
        checkAvailable(position + 4);
        int ret = _readInt(handle, position);
        advancePosition(4);
        return ret;
    }

    public String readLine() throws IOException {
        // Delegates line reading, starting at the current position, to BufferText.
        return BufferText.readLine(this);
    }

    public long readLong() throws IOException {
        checkAvailable(position + 8);
        long ret = _readLong(handle, position);
        advancePosition(8);
        return ret;
    }

    public short readShort() throws IOException {
        checkAvailable(position + 2);
        short ret = _readShort(handle, position);
        advancePosition(2);
        return ret;
    }

    /**
     * At least 2 bytes must be available, even for an empty string. The length prefix is peeked
     * and then stepped back over, so _readUTF reads from the prefix; the whole 2 + utflen span is
     * checked first.
     */
    public String readUTF() throws IOException {
        checkAvailable(position + 2);
        int utflen = readUnsignedShort();
        setPosition(position - 2);
        checkAvailable(position + 2 + utflen);
        String ret = _readUTF(handle, position);
        advancePosition(utflen + 2);
        return ret;
    }

    public int readUnsignedByte() throws IOException {
        checkAvailable(position + 1);
        int ret = _readUnsignedByte(handle, position);
        advancePosition(1);
        return ret;
    }

    public int readUnsignedShort() throws IOException {
        checkAvailable(position + 2);
        int ret = _readUnsignedShort(handle, position);
        advancePosition(2);
        return ret;
    }

    /**
     * Returns the count skipped. Example: position 10 and length 12 with n = 5 gives 2; a negative
     * n skips nothing and gives 0.
     */
    public int skipBytes(int n) throws IOException {
        // the position stays within the data
        int skip = n > remaining() ? remaining() : n;
        if (skip < 0) skip = 0;
        position += skip;
        return skip;
    }

    /**
     * The content lives in native memory, so getBuffer hands out a copy and
     * changes to it must be put back with setBuffer.
     */
    public static boolean sharesContent() {
        return false;
    }

    /**
     * Same as remaining: the bytes between position and length.
     */
    public int available() {
        return remaining();
    }

    /**
     * Both getBuffer and exportBuffer return a fresh copy of the content.
     */
    public byte[] getBuffer() {
        return toByteArray();
    }

    public byte[] exportBuffer() {
        return toByteArray();
    }

    public void setBuffer(byte[] buffer) {
        // Replaces the whole content with the array and puts the position back to 0.
        setContents(buffer, 0, buffer.length);
    }

    public void importBuffer(byte[] buffer, int offset, int length) {
        setContents(buffer, offset, length);
    }

    public void reset() {
        clear();
    }

    public void append(DataBuffer other, int howMuch) throws IOException {
        // howMuch bytes are taken from other, starting at its position, and go to this buffer's
        // end.
        appendFrom(other, howMuch);
    }

    /**
     * The byte at index, whatever the position.
     */
    public byte getAt(int index) {
        return _read(handle, index);
    }

    /**
     * Returns the new handle, or 0 if the allocation failed.
     */
    private native int _init(int capacity);

    private native void _release(int handle, int capacity);

    private native int _append(int appender_handle, int appender_position, int src_handle, int src_position, int steps);

    private native int _expand(int handle, int newSize, int oldSize);

    private native int _copy(int handle, byte[] dest, int src_position, int steps);

    private native int _write(int handle, int position, byte value);

    private native int _write(int handle, int position, double value);

    private native int _write(int handle, int position, float value);

    private native int _write(int handle, int position, int value);

    private native int _write(int handle, int position, long value);

    private native int _write(int handle, int position, short value);

    private native int _write(int handle, int position, byte[] value, int src_position, int steps);

    private native int _writeBytes(int handle, int position, String value);

    private native int _writeUTF(int handle, int position, String value);

    private native byte _read(int handle, int position);

    private native double _readDouble(int handle, int position);

    private native float _readFloat(int handle, int position);

    private native int _readFully(int handle, int position, byte[] b, int off, int len);

    private native int _readInt(int handle, int position);

    private native long _readLong(int handle, int position);

    private native short _readShort(int handle, int position);

    private native String _readUTF(int handle, int position);

    private native int _readUnsignedByte(int handle, int position);

    private native int _readUnsignedShort(int handle, int position);

}
