/*
 * Rebuilds a tiled image from each channel epoch and hands it to at most one observer and one
 * weakly held listener. Each epoch carries a working set of packet ids. Ids new since the last
 * epoch are fetched and parsed by type into display info, tiles keyed by id, or cursor state. Ids
 * that left the set drop their tiles and clear the display or cursor markers. The image is rebuilt
 * from this epoch's display info if any arrived, otherwise from the last display state, and it is
 * published only when it has three columns. An empty working set sends a reset to the listener
 * instead.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ImageEpochProcessor extends ObservableSupport<TiledImageInfo> implements
        ImageChannel, ChannelListener2 {

    /**
     * Tiles are keyed by packet id so they can be dropped when that id leaves the working set.
     */
    private HashMap<Integer, DataTile> imageTiles = new HashMap<Integer, DataTile>(256);
    /**
     * This holds the last published image info, reused when an epoch brings no new display-info
     * packet.
     */
    private TiledImageInfo.ImageInfo displayState;
    private IntSet participantSet = new IntSet();
    private int displayInfoEpoch;
    private Packet displayInfoPacket;
    private int cursorEpoch;
    private int cursorX;
    private int cursorY;
    private boolean cursorVisible;
    /**
     * previousIds holds the ids seen in the last epoch and also drives isReady.
     */
    private IntSet previousIds = new IntSet();
    private TiledImageInfo currentImage = null;
    /**
     * The listener is held weakly, and only one can be registered at a time.
     */
    private WeakReference<ImageChannel.ImageListener> listener;

    private Packet fetchPacket(Channel2 channelState, Epoch epoch, int epochId) {
        Packet packet = channelState.getPacket2(epoch.getStreamId(), epochId);
        if (packet == null) {
            throw new RuntimeException("ImageEpochProcessor.getPacket( "
                    + epoch.getStreamId() + ", " + epochId + " ) " + "returned null");
        } else {
            return packet;
        }
    }

    private void processPacket2(int epochId, Packet packet) throws IOException {
        DataBuffer data = packet.data;
        // The first byte selects the packet type; each branch reads the rest.
        int dataType = data.readUnsignedByte();
        byte tileColumn;
        byte tileRow;
        switch (dataType) {
            case 0xC8: // display info
                // A newer display-info packet replaces the tracked one, and only a warning is
                // logged.
                if (displayInfoEpoch != 0) {
                    Log2.warn("ImageEpochProcessor::processPacket() - Received "
                            + "multiple display info packets, only using last");
                }
                displayInfoEpoch = epochId;
                displayInfoPacket = packet;
                break;
            case 0xC9: // image tile
                // A tile packet is a column byte and a row byte, followed by the data passed to
                // DataTile.
                participantSet.add(epochId);
                tileColumn = data.readByte();
                tileRow = data.readByte();
                imageTiles.put(epochId, new DataTile(tileColumn, tileRow, data));
                break;
            case 0xCA: // cursor position
                if (cursorEpoch != 0) {
                    Log2.warn("ImageEpochProcessor::processPacket() - Received "
                            + "multiple cursor position packets, only using last");
                }
                cursorX = data.readUnsignedShort();
                cursorY = data.readUnsignedShort();
                // Only the lowest bit of the flags byte sets visibility.
                cursorVisible = (data.readUnsignedByte() & 1) == 1;
                cursorEpoch = epochId;
                break;
            case 0xCB: // ignored packet types
            case 0xCC:
            case 0xCD:
                break;
            default:
                // The exception is caught in onChannelEpoch, so the remaining packets of that
                // epoch are not processed.
                throw new RuntimeException(String.format("ImageEpochProcessor"
                        + "::processPacket() - Unexpected packet type %d"
                        + " for packet %d", dataType, epochId));
        }
    }

    private void removeStaleParticipants(IntSet newParticipantSet) {
        // For example, with {4,5,6} tracked and a new set {5,6,7}, the tile stored under 4 is
        // removed; 7 is added only when its packet is parsed.
        IntSet participants = participantSet.difference(newParticipantSet);
        for (IntSet.IntIterator iter = participants.iterator(); iter.hasNext();) {
            int epochId = iter.next();
            imageTiles.remove(epochId);
        }
        participantSet.removeAll(participants);
    }

    /**
     * The reference is read under the lock, but callers invoke the listener outside it.
     */
    private ImageChannel.ImageListener getListener() {
        ImageChannel.ImageListener l = null;
        synchronized (this) {
            if (listener != null) {
                l = listener.get();
            }
        }
        return l;
    }
    
    private void dispatchPending() {
        synchronized (this) {
            // This is also called from addObserver2, so a late observer immediately receives the
            // current image.
            if (isReady() && currentImage != null) {
                notifyObservers2(currentImage);
            }
        }
    }
    
    @Override
    public void purgeDeadReferences() {
        synchronized (this) {
            ImageChannel.ImageListener l = getListener();
            if (l != null) {
                l.onImageReset();
            }
            if (listener == null) {
                throw new IllegalArgumentException("No listener registered!");
            } else {
                listener = null;
            }
        }
    }

    @Override
    public void registerListener(ImageChannel.ImageListener listener) {
        synchronized (this) {
            // Only one listener may be registered; purgeDeadReferences must run before another is
            // registered.
            if (this.listener != null) {
                throw new IllegalArgumentException("Listener already registered!");
            } else {
                this.listener = new WeakReference<ImageChannel.ImageListener>(listener);
            }
        }
    }

    @Override
    public void onChannelReady(Channel2 channelState) {
    }

    @Override
    public synchronized void onChannelEpoch(Channel2 channelState, Epoch epoch) {
        try {
            IntSet workingSet;
            Packet packet;
            IntSet.IntIterator iter;
            int epochId;
            
            if (epoch.workingSet == null) {
                // A null working set counts as empty and so produces a reset.
                workingSet = new IntSet();
            } else {
                workingSet = epoch.workingSet;
            }
            // Only ids absent from the previous epoch are fetched; previousIds then takes the
            // current set before processing.
            IntSet total = workingSet.difference(previousIds);
            previousIds = new IntSet(workingSet);
            
            removeStaleParticipants(workingSet);
            
            // Clear epochs no longer in the working set
            if (displayInfoEpoch != 0 && !workingSet.contains(displayInfoEpoch)) {
                displayInfoEpoch = 0;
            }
            if (cursorEpoch != 0 && !workingSet.contains(cursorEpoch)) {
                cursorEpoch = 0;
            }
            // Cleared every epoch so that only display info arriving in this epoch is
            // deserialized; earlier info survives through displayState.
            displayInfoPacket = null;

            if (previousIds.isEmpty()) {
                // Notify listeners that the image has been reset
                ImageChannel.ImageListener l = getListener();
                if (l != null) {
                    l.onImageReset();
                }
            } else {
                // Process active image specific packets
                for (iter = total.iterator(); iter.hasNext();) {
                    epochId = iter.next();
                    packet = fetchPacket(channelState, epoch, epochId);
                    if (packet != null) {
                        processPacket2(epochId, packet);
                    }
                }

                if (displayInfoPacket != null) {
                    // Deserialize base image state
                    this.currentImage = TiledImageInfo.deserialize3(displayInfoPacket.data);
                } else {
                    this.currentImage = new TiledImageInfo(displayState);
                }

                // An image without three columns is dropped and previousIds cleared, so isReady
                // turns false and the next epoch treats every id as new and refetches it.
                if (this.currentImage.getColumnCount() != 3) {
                    previousIds.clear();
                } else {
                    // Update tiled image and cursor state
                    this.currentImage.setOffset(cursorX, cursorY);
                    this.currentImage.setEnabled(cursorVisible);
                    // Every held tile, not just new ones, is added to the freshly built image.
                    for (Iterator<Map.Entry<Integer, DataTile>> ii = imageTiles.entrySet().iterator(); ii
                            .hasNext();) {
                        this.currentImage.addTile(ii.next().getValue());
                    }

                    // Saved so that the next epoch without display info starts from this state.
                    displayState = this.currentImage.getImageInfo();
                    dispatchPending();

                    // Inform the attached listener of the image update
                    ImageChannel.ImageListener l = getListener();
                    if (l != null) {
                        l.onImageUpdated();
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so the channel keeps delivering epochs.
            Log3.log("channel: " + channelState + " epoch: " + epoch, e);
        }
    }

    @Override
    public void addObserver2(Observer<TiledImageInfo> observer) {
        // Allow only one observer and trigger pending update notifications
        if (countObservers() != 0) { 
            throw new IllegalStateException("Observer already added");
        }
        super.addObserver2(observer);
        dispatchPending();
    }

    @Override
    public void removeObserver2(Observer<TiledImageInfo> observer) {
        // Allow only one observer
        if (countObservers() == 0) { 
            throw new IllegalStateException("No observer has been added");
        }
        super.removeObserver2(observer);
    }

    @Override
    public boolean isReady() {
        // Ready once an epoch with a non-empty working set has been handled and not cleared by the
        // column check.
        return previousIds != null && !previousIds.isEmpty();
    }

}
