/*
 * Reads text from a DataBuffer. readLine returns the characters up to a line break and leaves the
 * position at the start of the next line. readAll hands every byte from offset 0, whatever the
 * position, to Text2.toPrefixedHex.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.EOFException;
import java.io.IOException;

public class BufferText
{
   public static String readLine(DataBuffer buf) throws IOException
   {
      StringBuffer sb = new StringBuffer();

      try
      {
         boolean terminator = false;
         char c;

         // Any run of carriage returns and line feeds counts as one break, so blank lines are
         // skipped; reaching the end of the data returns what was collected so far, possibly an
         // empty string.
         while (true)
         {
            c = buf.readChar();
            if (c == '\r' || c == '\n')
            {
               terminator = true;
            }
            else
            {
               if (terminator)
               {
                  // step back over the first character of the next line
                  buf.setPosition(buf.getPosition() - 2);
                  break;
               }

               sb.append(c);
            }
         }
      }
      catch (EOFException ex)
      {
         // ok
      }

      return sb.toString();
   }

   public static String readAll(DataBuffer buf)
   {
   	return Text2.toPrefixedHex(buf.getBytes(), 0, buf.getLength(), "");
   }
}
