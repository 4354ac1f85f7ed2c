package com.seltaren.foundation.utils;

import java.io.EOFException;
import java.io.IOException;

/**
 * Utility methods for a DataBuffer
 */
public class DataBufferUtils {

    /**
     * @param buffer	the data buffer
     * @return	the line read, without its line terminators
     * @throws IOException
     */
    public static String readLine(DataBuffer buffer) throws IOException {
        StringBuffer sb = new StringBuffer();
        boolean haveCRLF = false;
        
        try {
	        while (true) {
	            char nextChar = buffer.readChar();
	            // Any run of CR and LF ends the line, so blank lines that follow are consumed too.
	            if ((nextChar == '\r') || (nextChar == '\n')) {
	                haveCRLF = true;
	            } else {
	                // If we got CR/LF at some point and then got something else, put it back!
	                if (haveCRLF) {
	                    // Backs up over the two bytes readChar just consumed, so the next call
	                    // starts on this char.
	                    buffer.setPosition(buffer.getPosition()-2);
	                    break;
	                }
	                sb.append(nextChar);
	            }
	        }
        } catch (EOFException e) {
        	// don't treat EOF as an error since it is valid at this point
        }
        
        // Empty both for a blank line and at end of data.
        return sb.toString();
    }
    
    /**
     * @param buffer	the data buffer
     * @return	the contents of the buffer as a hex string
     */
    public static String toHex(DataBuffer buffer) {
    	return TextUtil.bytesToHex(buffer.getBuffer(), 0, buffer.getLength(), "");
    }

}
