package unnamed;

import java.io.DataInput;

public class PositionMessage extends BaseStateMgr {
    public PositionMessage() {
        super(921);
    }

    @Override
    protected void readPacket(int i, DataInput dataInput) {
        // Only the range end reaches the holder. The timestamp and start are read and then
        // dropped.
        if (this.holder != null)
            this.holder.onPosition(TimeRange.create(protocolVersion, dataInput, i).end);
    }

}
