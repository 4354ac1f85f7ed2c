/*
 * Sends element requests through the BaseStateMgr base and passes each received element, parsed as
 * ChannelParams, to the holder. The three request methods fill sessionId, mode, width and quality
 * differently, and all of them go through sendElement.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.DataInput;

public class ElementRequest extends BaseStateMgr {
    public ElementRequest() {
        super(923, 943, 1);
    }

    public void requestAll() {
        sendElement(KeyProvider.currentId(), 2, 0, 0);
    }

    public void requestElement(int event_Type) {
        sendElement(event_Type, 0, 0, 1);
    }

    public void requestRange(int start, int end) {
        sendElement(start, 0, end, 0);
    }

    @Override
    public void onEpoch(Epoch2 epoch2) {
        if (holder != null) {
            super.onEpoch(epoch2);
            // After the base epoch handling, the holder receives a null element.
            holder.onElement((ChannelParams) null);
        }
    }

    @Override
    protected void readPacket(int i, DataInput dataInput) {
        this.holder.onElement(ChannelParams.create(protocolVersion, dataInput, i));

    }

    private void sendElement(int event_Type, int mode, int width, int media) {
        ChannelParams od = new ChannelParams();
        od.sessionId = event_Type;
        od.mode = mode;
        od.width = width;
        od.quality = media;
        DataBuffer out = createBuffer(flags, 1);
        try {
            // The same flags value sizes the buffer and picks which ChannelParams fields are
            // written; with flags 0 no fields are written.
            od.write(this.protocolVersion, out, flags);
        } catch (Exception e) {
            throw new CryptoException(this, "_sendElement()", e);
        }
        out.rewind();
        sendBuffer(out);
    }

}
