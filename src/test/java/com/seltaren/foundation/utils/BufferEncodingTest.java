/*
 * Tests DataBuffer's big-endian write and read round trip, its cursor operations (rewind,
 * available, skipBytes, append), IntegerSet's count-then-values wire form, and ECContainer
 * serialization where the same key appears at two nesting levels. Each test writes values,
 * rewinds, then reads them back or passes the buffer to a deserializer. The native library is
 * loaded once for the class before any test runs.
 */
package com.seltaren.foundation.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** DataBuffer (over the GoToMeetingJNI stand-in) and the IntegerSet wire form. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BufferEncodingTest {
    /**
     * System.loadLibrary throws UnsatisfiedLinkError when the library cannot be found, and that
     * fails every test in the class.
     */
    @BeforeClass
    public static void loadNativeLibrary() {
        System.loadLibrary("GoToMeetingJNI");
    }

    @Test
    public void numbersAndTextAreBigEndianAndReadBack() throws Exception {
        DataBuffer buffer = new DataBuffer();
        buffer.writeInt(0x01020304);
        buffer.writeUTF("chat");
        buffer.writeLong(-2L);
        // Worked bytes: 0x01020304 becomes 1,2,3,4 high byte first; writeUTF adds a two-byte
        // length 0,4 and then the four ASCII bytes. Only these ten bytes are compared, and the
        // long's eight bytes follow them.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 0, 4, 'c', 'h', 'a', 't'},
                java.util.Arrays.copyOf(buffer.getBuffer(), 10));

        // Reads begin at the start only after rewind; the writes have moved the position to the
        // end.
        buffer.rewind();
        assertEquals(0x01020304, buffer.readInt());
        assertEquals("chat", buffer.readUTF());
        assertEquals(-2L, buffer.readLong());
        // 4 + 6 + 8 = 18 bytes were written and all 18 have been read, so nothing is left.
        assertEquals(0, buffer.available());
    }

    @Test
    public void anEmptyStringLastInTheBufferReadsBack() throws Exception {
        DataBuffer buffer = new DataBuffer();
        buffer.writeInt(7);
        // An empty string writes only its zero length, so the buffer ends right after the length
        // field and the read must still return an empty string.
        buffer.writeUTF("");
        buffer.rewind();
        assertEquals(7, buffer.readInt());
        assertEquals("", buffer.readUTF());
        assertEquals(0, buffer.available());
    }

    @Test
    public void integerSetTravelsAsCountThenValuesAndComesBackSorted() throws Exception {
        DataBuffer buffer = new DataBuffer();
        // Wire form: the count 3 first, then that many ints in any order; deserialize gives them
        // back in ascending order, 2, 5, 9.
        buffer.writeInt(3);
        buffer.writeInt(9);
        buffer.writeInt(2);
        buffer.writeInt(5);
        buffer.rewind();
        IntegerSet received = new IntegerSet();
        received.deserialize(buffer);
        assertArrayEquals(new int[] {2, 5, 9}, received.toArray(false));

        DataBuffer out = new DataBuffer();
        received.serialize(out);
        // 16 bytes are the 4-byte count plus three 4-byte values.
        assertEquals(16, out.getLength());
        out.rewind();
        // Equality holds between a set built from 9, 5, 2 and one read from the wire, so input
        // order does not affect equals.
        assertEquals(new IntegerSet(new int[] {9, 5, 2}), copyOf(out));
    }

    @Test
    public void appendTakesTheOtherBuffersUnreadBytes() throws Exception {
        DataBuffer source = new DataBuffer();
        source.writeInt(7);
        source.writeInt(8);
        source.rewind();
        // After this read the source has only the four bytes of 8 left unread; append copies just
        // those, giving the target 1 + 4 = 5 bytes.
        source.readInt();
        DataBuffer target = new DataBuffer();
        target.writeByte(1);
        target.append(source);
        target.rewind();
        assertEquals(5, target.getLength());
        assertEquals(1, target.readByte());
        assertEquals(8, target.readInt());
    }

    @Test
    public void skipBytesReturnsTheCountSkipped() throws Exception {
        DataBuffer buffer = new DataBuffer();
        buffer.writeInt(7);
        buffer.writeInt(8);
        buffer.rewind();
        buffer.readInt();
        // Four bytes remain: 2 are skipped, a negative count skips 0, and asking for 9 skips only
        // the 2 that are left.
        assertEquals(2, buffer.skipBytes(2));
        assertEquals(0, buffer.skipBytes(-1));
        assertEquals(2, buffer.skipBytes(9));
        assertEquals(0, buffer.available());
    }

    @Test
    public void aTopLevelMemberReadsBackOverANestedOneOfTheSameName() throws Exception {
        ECContainer moderator = new ECContainer();
        // The same key "authToken" is set inside the nested ModeratorInfo container and at the top
        // level; after the round trip each level keeps its own value.
        moderator.setBase64("authToken", "speaker");
        ECContainer sent = new ECContainer();
        sent.setContainer("ModeratorInfo", moderator);
        sent.setBase64("authToken", "organizer");
        ECContainer received = new ECContainer();
        received.unserializeFromByteArray(sent.serializeToByteArray());
        assertEquals("organizer", received.getBase64("authToken"));
        assertEquals("speaker", received.getContainer("ModeratorInfo").getBase64("authToken"));
    }

    /**
     * Reads an IntegerSet from the buffer's current position, so the caller rewinds first.
     */
    private static IntegerSet copyOf(DataBuffer buffer) {
        IntegerSet set = new IntegerSet();
        set.deserialize(buffer);
        return set;
    }
}
