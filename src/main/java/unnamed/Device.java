/*
 * Byte transport built by the device factories: opened, then read and written through DataBuffers,
 * with flush, reset, close and a listener.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

public interface Device {
    void close();

    void read(DataBuffer buffer);

    void write(DataBuffer buffer);

    boolean isReadable();

    boolean isWritable();

    void setSessionId(Object id);

    void flush();

    void setListener(DeviceListener listener);

    void reset();

    boolean isOpen();

    void open();
}
