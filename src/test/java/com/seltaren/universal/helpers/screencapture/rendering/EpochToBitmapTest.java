/*
 * Checks SMPC tile decoding and frame assembly. SMPCDecompressor fills a row-major array of 256
 * ARGB ints for a 16x16 tile. The first case is one colour, the second is two colours from a
 * deflated bit map, and the third is a type byte that must be refused. TiledImageAssembler is
 * given a frame and is expected to report the screen size and then ask for a render, with its
 * screen bitmap sized to the frame. The bytes and deflate helpers build the input buffers, and
 * bytes rewinds each buffer so the decoder reads it from the start.
 */
package com.seltaren.universal.helpers.screencapture.rendering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Rect;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.smpc.SMPCDecompressor;
import com.seltaren.universal.helpers.screencapture.smpc.ImageDecoderException;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The tiles of a screen epoch: decoded by SMPCDecompressor, laid out by TiledImageAssembler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EpochToBitmapTest {
    /**
     * Used only as the last argument of the frame's TiledImageInfo.
     */
    private static final int SMPC = 3;

    @BeforeClass
    public static void loadNativeLibrary() {
        System.loadLibrary("GoToMeetingJNI");
    }

    @Test
    public void tilesDecodeToTheirColours() throws Exception {
        SMPCDecompressor decompressor = new SMPCDecompressor();
        // One int for each pixel of a 16x16 tile, in row-major order: row 5, column 2 is index
        // 5*16+2.
        int[] pixels = new int[16 * 16];

        // The expected 0xffff8000 is the three bytes after the first one, read as red, green and
        // blue, with alpha 0xff.
        DataBuffer unicolor = bytes(0x00, 0xff, 0x80, 0x00);
        decompressor.decompress(pixels, unicolor, 16, 16);
        assertEquals(0xffff8000, pixels[0]);
        assertEquals(0xffff8000, pixels[255]);
        // After decompress returns, the buffer must still be at position 0.
        assertEquals("the caller's position is kept", 0, unicolor.getPosition());

        // two colours, 1 bit a pixel: the left half of each row is index 0, the right half index 1
        byte[] indexes = new byte[3 * 16];
        // A row of 16 one-bit pixels takes 2 bytes. Setting the second byte to 0xff makes columns
        // 8 to 15 index 1, while columns 0 to 7 stay index 0.
        for (int row = 0; row < 16; row++) {
            indexes[2 * row + 1] = (byte) 0xff;
        }
        byte[] packed = deflate(indexes);
        // After the header come colour 0 (00 00 ff) and colour 1 (ff ff ff), then the deflated
        // length in two bytes, high byte first. For example, a length of 300 is written as 1 and
        // 44.
        DataBuffer synthetic = bytes(0x40, 1, 0x00, 0x00, 0xff, 0xff, 0xff, 0xff, packed.length >> 8, packed.length & 0xff);
        // Writing starts at the end, so the packed bytes follow the header. The rewind afterwards
        // lets the decoder read from the start.
        synthetic.setPosition(synthetic.getLength());
        synthetic.write(packed);
        synthetic.rewind();
        decompressor.decompress(pixels, synthetic, 16, 16);
        // Column 2 of row 5 has index 0, so it is blue. Column 12 has index 1, so it is white.
        assertEquals(0xff0000ff, pixels[5 * 16 + 2]);
        assertEquals(0xffffffff, pixels[5 * 16 + 12]);

        try {
            decompressor.decompress(pixels, bytes(0x80), 16, 16);
            fail("composition type 4 is no tile");
        } catch (ImageDecoderException expected) {
        }
    }

    @Test
    public void aFrameSizesTheScreenAndAsksForARender() throws Exception {
        final List<String> calls = new ArrayList<String>();
        TiledImageAssembler assembler = new TiledImageAssembler();
        TiledImageAssembler.IListener listener = new TiledImageAssembler.IListener() {
            public void onRemoteScreenSizeChanged(int previousWidth, int previousHeight, int width, int height, int scaledWidth, int scaledHeight) {
                calls.add("size " + width + "x" + height + " shown " + scaledWidth + "x" + scaledHeight);
            }
            public void onShowToast(int messageID, int length) {
                calls.add("toast");
            }
            public void onTriggerRender() {
                calls.add("render");
            }
        };
        assembler.registerListener(listener);
        // The frame is 40 by 20 with 16 by 16 tiles and holds one tile in the one-colour layout.
        TiledImageInfo frame = new TiledImageInfo(40, 20, 16, 16, SMPC);
        frame.addTile(new TileInfo(2, 1, bytes(0x00, 1, 2, 3)));

        assembler.updateObserver(null, frame);

        // Expects exactly two calls, the size first and then the render, with the shown size equal
        // to the actual size for this frame.
        assertArrayEquals(new String[] {"size 40x20 shown 40x20", "render"}, calls.toArray());
        Rect size = new Rect();
        assembler.getScreenBitmap().getSize(size);
        // The screen bitmap takes the frame's full size, not the size of its one tile.
        assertEquals(new Rect(0, 0, 40, 20), size);
    }

    /**
     * Writes each int as one byte, then rewinds so reading starts at position 0.
     */
    private static DataBuffer bytes(int... values) throws Exception {
        DataBuffer buffer = new DataBuffer();
        for (int b : values) {
            buffer.writeByte(b);
        }
        buffer.rewind();
        return buffer;
    }

    private static byte[] deflate(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream at the end of the try block finishes the deflate data before the
        // bytes are taken.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(data);
        }
        return out.toByteArray();
    }
}
