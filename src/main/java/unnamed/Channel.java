package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

public interface Channel
{
	/**
	 * sendData takes token, data, header, but receiveData takes token, header, data.
	 */
	public abstract void sendData(DataBuffer token, DataBuffer data, DataBuffer header, int flags);

	public abstract void receiveData(DataBuffer tokenBuffer, DataBuffer headerBuffer, DataBuffer dataBuffer, int numBytesWritten);

	public abstract boolean isConnected();

	public abstract boolean isClosed();

	public abstract int getId();
	
	public abstract byte[] encodeBuffers(DataBuffer[] buffers);
}
