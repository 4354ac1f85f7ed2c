/*
 * Converts display messages to and from DataBuffer byte layouts, each starting with a one-byte
 * type id that unserialize uses to pick a private reader for the rest of the buffer. The instance
 * serialize methods build a fresh buffer per message and rewind it before returning it. The static
 * unserialize requires each known message to use up its buffer exactly. The compression config is
 * written here but has no reader, so unserialize returns null for it.
 */
package com.seltaren.screensharing.common.display;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.screensharing.common.display.messages.CursorImage;
import com.seltaren.screensharing.common.display.messages.CursorPosition;
import com.seltaren.screensharing.common.display.messages.DisplayInfo;
import com.seltaren.screensharing.common.display.messages.DisplayMessage;
import com.seltaren.screensharing.common.display.messages.Tile;
import com.seltaren.screensharing.host.capture.ICaptureSource;

import java.io.IOException;

/**
 * 
 * Serializes and Unserializes messages
 */

public class SerializerDisplayRelated {
	
	/**
	 * Tile coding codes; serializeTile stores a code shifted left by 5 in one header byte, e.g.
	 * eLossySMPC (3) becomes 96.
	 */
	public static final int e8bitLosslessMPC = 0;
	public static final int eLossyMPC = 1;
	public static final int eLossless = 2;
	public static final int eLossySMPC = 3;
	
	/**
	 * Message type ids, written as the leading byte of each buffer and read back as an unsigned
	 * byte, so each must stay within 0 to 255.
	 */
	public static final int DISPLAY_INFO_MSG_TYPE = 200;
	public static final int TILE_MSG_TYPE = 201;
	public static final int CURSOR_POSITION_MSG_TYPE = 202;
	public static final int CURSOR_IMAGE_MSG_TYPE = 203;
	public static final int ACK_EPOCH_INFO = 205;
	public static final int INPUT_TOKENS_INFO = 204;
	public static final int COMPRESSION_CONFIG_MSG_TYPE = 206;

    /**
     * Creates the appropriate subclass of DisplayMessage based on the type indicated in buffer
     * data.
     * @param buffer message data (gets consumed during the unserializing).
     * @throws IOException
     */
    public static DisplayMessage unserialize(DataBuffer buffer) throws IOException {
        DisplayMessage msg = null;

        int type = buffer.readUnsignedByte();

        switch(type) {
            case DISPLAY_INFO_MSG_TYPE :
                msg = unserializeDisplayInfo(buffer);
                break;
            case TILE_MSG_TYPE :
                msg = unserializeTile(buffer);
                break;
            case CURSOR_POSITION_MSG_TYPE :
                msg = unserializeCursorPosition(buffer);
                break;
            case CURSOR_IMAGE_MSG_TYPE :
                msg = unserializeCursorImage(buffer);
                break;
            case INPUT_TOKENS_INFO :
            // Input token and epoch ack messages are recognized but yield null, and their payload
            // is not checked for leftover bytes.
            case ACK_EPOCH_INFO :
                Log.debug("SerializerDisplayRelated.unserialize(): Skipping a message of type: " + type);
                return msg;
            // Unknown ids, including COMPRESSION_CONFIG_MSG_TYPE, also return null rather than
            // throwing, so callers must handle a null message.
            default :
                Log.debug("SerializerDisplayRelated.unserialize(): Unknown message type: " + type);
                return msg;
        }

        // Every known reader must consume the whole buffer; e.g. a cursor image declaring 10 bytes
        // with 12 remaining leaves 2 unread and fails here.
        if (buffer.available() != 0)
            throw new COLException("unserialize", "Some bytes in the message buffer haven't been read");
        
        return msg;
    }

    /**
     * Reads the 38 bytes serializeDisplayInfo writes after the type id, in the same order, keeping
     * only the screen and tile sizes.
     */
    private static DisplayInfo unserializeDisplayInfo(DataBuffer buffer) throws IOException {

        // Display dimensions
        int screenWidth  = buffer.readInt();
        int screenHeight = buffer.readInt();
        buffer.readByte(); // skip a byte

        // Pixel format
        buffer.readInt();
        
        // Tile dimensions
        int tileWidth  = buffer.readInt();
        int tileHeight = buffer.readInt();
        buffer.readByte(); // skip a boolean

        // Pixel format details
        buffer.readInt(); // red mask
        buffer.readInt(); // green mask
        buffer.readInt(); // blue mask
        buffer.readInt(); // null RGB

        return new DisplayInfo(screenWidth, screenHeight, tileWidth, tileHeight);
    }

    private static Tile unserializeTile(DataBuffer buffer) throws IOException {
        // The tile payload has no length field: everything after the col and row bytes becomes
        // content, including the header byte that serializeTile writes with the shifted coding
        // type.
        int col = buffer.readByte();
        int row = buffer.readByte();

        byte[] tileData = new byte[buffer.available()];

        buffer.readFully(tileData);

        return new Tile(col, row, tileData);
    }

    private static CursorPosition unserializeCursorPosition(DataBuffer buffer) throws IOException {
        short xPos = buffer.readShort();
        short yPos = buffer.readShort();
        boolean visible = buffer.readBoolean();

        return new CursorPosition(xPos, yPos, visible);
    }

    private static CursorImage unserializeCursorImage(DataBuffer buffer) throws IOException {
        int dataLength = buffer.readInt();

        if (dataLength < 0 || dataLength > buffer.available())
            throw new IOException("Invalid cursor image length: " + dataLength);

        byte[] imageData = new byte[dataLength];

        buffer.readFully(imageData);

        return new CursorImage(32, 32, false, imageData);
    }

	/**
	 * Writes type, width, height, a zero byte, the int 3, tile width and height, the byte 32, then
	 * four mask ints, matching unserializeDisplayInfo.
	 */
	public DataBuffer serializeDisplayInfo(CaptureSourceDescription source) throws IOException {
		DataBuffer buf = new DataBuffer();
		
		buf.writeByte(DISPLAY_INFO_MSG_TYPE);
		
		buf.writeInt(source.width);
		buf.writeInt(source.height);
		
		buf.writeByte(0);
		
		buf.writeInt(3);

		buf.writeInt(source.tileWidth);
		buf.writeInt(source.tileHeight);
		
		buf.writeByte(32);
		buf.writeInt(0xFF0000);
		buf.writeInt(0x00FF00);
		buf.writeInt(0x0000FF);
		buf.writeInt(0xFFFFFF);

		buf.rewind();
		return buf;
	}

	public DataBuffer serializeTile(byte[] tileData, int type) throws IOException {
		DataBuffer buf = new DataBuffer();
		
		buf.writeByte(TILE_MSG_TYPE);
		buf.writeByte(0); // col
		buf.writeByte(0); // row
		// The coding type sits in the upper bits of this byte, e.g. type 2 gives 64.
		buf.writeByte(type << 5);
		buf.write(tileData);

		buf.rewind();
		return buf;
	}

	public DataBuffer serializeTile(byte[] tileData, byte col, byte row, int type) throws IOException {
		DataBuffer buf = new DataBuffer();
		
		buf.writeByte(TILE_MSG_TYPE);
		buf.writeByte(col); // col
		buf.writeByte(row); // row
		buf.writeByte(type << 5);
		buf.write(tileData);

		buf.rewind();
		return buf;
	}

    
    /**
     * Writes the type id, the source's quality as an int, its subsampling flag and a constant
     * false flag.
     */
    public DataBuffer serializeCompressionConfig(ICaptureSource source) throws IOException {
        DataBuffer compressionConfig = new DataBuffer();
        compressionConfig.writeByte(COMPRESSION_CONFIG_MSG_TYPE);
        int quality =source.getQuality();
        compressionConfig.writeInt(quality);
        compressionConfig.writeBoolean(source.isSubSampled());
        compressionConfig.writeBoolean(false);
        compressionConfig.rewind();
        return compressionConfig; 
    }


}
