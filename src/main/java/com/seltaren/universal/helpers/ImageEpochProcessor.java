/*
 * Turns screen sharing epochs arriving on a channel into TiledImageInfo snapshots for a single
 * observer and a single weakly held listener. Each handleEpoch call compares the epoch's working
 * set of packet ids with the one recorded last time, parses only the new packets (display info,
 * tiles, cursor position) and drops tiles whose ids have left the set. It then builds a snapshot
 * from the new display info or from the previous image info, adds the cursor and every active
 * tile, notifies the observer and fires started. An empty working set fires stopped instead, and
 * isScreenSharing is derived from the recorded set.
 */
package com.seltaren.universal.helpers;

import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.MCAPI.IChannelListener;
import com.seltaren.platform.MCAPI.IMChannel;
import com.seltaren.platform.MCAPI.MEpoch;
import com.seltaren.platform.MCAPI.MPacket;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.universal.helpers.screencapture.rendering.TileInfo;
import com.seltaren.universal.helpers.screencapture.rendering.TiledImageInfo;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.util.IObserver;
import com.seltaren.universal.util.Observable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ImageEpochProcessor extends Observable<TiledImageInfo> implements IImageEpochProcessor, IChannelListener {
    /**
     * Only epochs whose compression mode equals this value are rendered; any other mode clears the
     * recorded set and returns without notifying anyone.
     */
    private static final int      COMPRESSION_SMPC_DECODER              = 3;

    //Packet types
    private final static int      TP_DISPLAY_INFO                       = 200;
    /**
     * processPacket matches the packet's first unsigned byte against these values, and any other
     * value makes it throw.
     */
    private final static int      TP_SCREEN_INFO                        = 201;
    private final static int      TP_CURSOR_POSITION_INFO               = 202;
    private final static int      TP_CURSOR_IMAGE_INFO                  = 203;
    private final static int      TP_INPUT_TOKENS_INFO                  = 204;
    private final static int      TP_ACK_EPOCH_INFO                     = 205;

    /**
     * Zero means no cursor packet is held. The coordinates and visibility keep their last values
     * even after this id is cleared.
     */
    private int                   _cursorPositionPacketID;
    private int                   _cursorPositionX;
    private int                   _cursorPositionY;
    /**
     * Reset to null at the start of every epoch, so only a display info packet parsed in the
     * current epoch replaces the image info.
     */
    private MPacket               _displayInfoPacket;
    private int                   _displayInfoPacketID;
    private boolean               _isCursorVisible;
    /**
     * Held weakly so the processor does not keep the listener alive; getListener returns null once
     * it has been collected.
     */
    private WeakReference<Listener> _listenerRef;

    private IntegerSet            _lastWorkingSet = new IntegerSet(); // IDs for packets handled in previous epoch
    /**
     * Maps a tile's packet id to its parsed tile; the keys are mirrored in _activeTileIDSet so
     * that set differences can find stale tiles.
     */
    private HashMap<Integer,TileInfo>    _activeTileMap = new HashMap<Integer,TileInfo>(256);
    private IntegerSet            _activeTileIDSet = new IntegerSet();
    /**
     * The image info of the last rendered epoch, reused when an epoch brings no new display info;
     * it is null before the first rendered epoch.
     */
    private TiledImageInfo.ImageInfo _lastImageInfo;

    /**
     * Null until an epoch is rendered; alertObservers does nothing while it is null.
     */
    private TiledImageInfo           _lastTiledImageInfo = null;
    
	public ImageEpochProcessor() {
    }

    public void registerEventListener(Listener listener) {
        synchronized(this) {
            // Only one listener is allowed, and it counts as registered even after the weak
            // reference is cleared, until unregisterEventListener runs.
            if (_listenerRef != null)
            {
                throw new IllegalArgumentException("Listener already registered!");
            }
            _listenerRef = new WeakReference<Listener>(listener);
        }
    }

    /**
     * Notifies observers only if the IImageEpochProcessor
     * is sharing and has generated a TiledImageInfo instance.
     * When called before handleEpoch() has generated a TiledImageInfo
     * instance, nothing happens.
     */
    private void alertObservers()
    {
        synchronized(this)
        {
            if (this.isScreenSharing() && _lastTiledImageInfo != null)
            {
                notifyObservers(_lastTiledImageInfo);
            }
        }
    }

    /** Gets the registered event listener. */
    private Listener getListener()
    {
        Listener listener;
        synchronized(this)
        {
            listener = _listenerRef != null ? _listenerRef.get() : null;
        }
        return listener;
    }

    /** Gets the contents of a specified epoch packet. */
    private MPacket getPacket(IMChannel channel, MEpoch epoch, int packetID)
    {
        // A packet listed in the working set but missing from the channel is skipped through
        // handleEpoch's per-packet catch.
        MPacket packet = channel.getPacket(epoch.getStream(), packetID);
        if (packet == null) {
            throw new RuntimeException("ImageEpochProcessor.getPacket( " + epoch.getStream() + ", " + packetID + " ) returned null");
        }
        return packet;
    }

    /** Processes state update and rendering information passed in to this IImageEpochProcessor. */
    private void processPacket(int packetID, MPacket packet) throws IOException
    {
        DataBuffer data = packet.data;
        // Each case reads its fields from the same buffer after the type byte, so the order of the
        // reads must match the packet layout.
        int packetType = data.readUnsignedByte();
        switch(packetType)
        {
            case TP_DISPLAY_INFO:
                // A second display info packet in the same epoch replaces the first and only logs
                // a warning.
                if (_displayInfoPacketID != 0)
                    Log.warn( "ImageEpochProcessor::processPacket() - Received multiple display info packets, only using last" );
                _displayInfoPacketID = packetID;
                _displayInfoPacket = packet;
                break;

            case TP_SCREEN_INFO:
                {
                    _activeTileIDSet.add(packetID);
                    // Tile coordinates are read as signed bytes, and TileInfo takes the rest of
                    // the buffer.
                    byte tileX = data.readByte();
                    byte tileY = data.readByte();
                    TileInfo tileInfo = new TileInfo(tileX, tileY, data);
                    _activeTileMap.put(packetID, tileInfo);
                }
                break;

            case TP_CURSOR_POSITION_INFO:
                if (_cursorPositionPacketID != 0)
                    Log.warn("ImageEpochProcessor::processPacket() - Received multiple cursor position packets, only using last" );
                // Two unsigned shorts are followed by a flag byte, of which only bit 0 is used:
                // flags 3 means visible, flags 2 means hidden.
                _cursorPositionX = data.readUnsignedShort();
                _cursorPositionY = data.readUnsignedShort();
                int flags = data.readUnsignedByte();
                _isCursorVisible = ( ( flags & 1 ) == 1 ? true : false );
                _cursorPositionPacketID = packetID;
                break;

            // Recognised and ignored. Unknown types fall to default, which throws and skips the packet.
            case TP_CURSOR_IMAGE_INFO:
                break;

            case TP_INPUT_TOKENS_INFO:
                break;

            case TP_ACK_EPOCH_INFO:
                break;

            default:
                // handleEpoch catches this per packet and removes the id from the recorded set, so
                // the packet is fetched again next epoch.
                throw new RuntimeException(String.format("ImageEpochProcessor::processPacket() - Unexpected packet type %d for packet %d", packetType, packetID));
        }
    }


    private void updateActiveTileSet(IntegerSet workingSet)
    {
        // Example: with active tiles {5,6,7} and a working set {6,7,9}, tile 5 is removed from the
        // map and set, while 9 becomes active only if its packet parses as a tile.
        IntegerSet tilesRemoved = _activeTileIDSet.difference(workingSet);
        IntegerSet.Iterator iterator = tilesRemoved.getIterator();
        while (iterator.hasNext())
        {
            int id = iterator.next();
            _activeTileMap.remove(id);
        }
        _activeTileIDSet.removeAll(tilesRemoved);
    }

    // <!-- IImageEpochProcessor -->

    /**
     * Notifies the IObserver with the last generated TiledImageInfo instance,
     * if the IImageEpochProcessor currently has an instance (e.g. it is sharing),
     * as with alertObservers().
     */
    public void addObserver(IObserver<TiledImageInfo> observer) {
        // Only one observer is supported; adding a second throws.
        if (getObserverCount() != 0) {
            throw new IllegalStateException("Observer already added");
        }
        super.addObserver(observer);
        // A newly added observer gets the latest snapshot at once if sharing is under way.
        this.alertObservers();
    }

    // <!-- IChannelListener -->

    /** Handles a channel enable event */
    public void handleChannelEnable(IMChannel channel)
    {
        // do nothing
    }

    /** Process state update and rendering information passed in an IMEpoch */
    public synchronized void handleEpoch(IMChannel channel, MEpoch epoch)
    {
        try {
            // A null working set is treated as empty and leads to the stopped branch. Example:
            // recorded {1,2,3} and working {2,3,4} give the dirty set {4}, so only packet 4 is
            // fetched.
            IntegerSet workingSet = epoch.working == null ? new IntegerSet() : epoch.working;
            IntegerSet dirtySet = workingSet.difference(_lastWorkingSet);
            // Recorded before parsing. A packet that fails to parse is taken out of it again
            // below, so the next epoch fetches that packet again.
            _lastWorkingSet = new IntegerSet(workingSet);

            // Stale tiles are pruned before parsing, so tiles parsed in this epoch are never
            // removed by it.
            updateActiveTileSet(workingSet);

            // Clean existing packet IDs if they are no longer in working set
            if(_displayInfoPacketID != 0 && !workingSet.contains(_displayInfoPacketID)) 
               _displayInfoPacketID = 0;
            // Clearing the id means the next cursor packet does not log the multiple-packets
            // warning.
            if (_cursorPositionPacketID != 0 && !workingSet.contains(_cursorPositionPacketID))
                _cursorPositionPacketID = 0;

            _displayInfoPacket = null;

            // Stopped fires on every empty epoch, not only when sharing ends; likewise, started
            // fires on every rendered epoch.
            if (_lastWorkingSet.isEmpty())
            {
                Listener listener = this.getListener();
                if (listener != null) listener.onScreenSharingStopped();
            }
            else
            {
                IntegerSet.Iterator dirtySetIterator = dirtySet.getIterator();
                while (dirtySetIterator.hasNext())
                {
                    int changedPacketID = dirtySetIterator.next();
                    try {
                        MPacket packet = this.getPacket(channel, epoch, changedPacketID);
                        if(packet != null)
                        {                    
                            this.processPacket(changedPacketID, packet);
                        }
                    } catch (Exception ex) {
                        // Left out of the recorded set so it is fetched again next epoch.
                        ExceptionLogger.log("channel: " + channel + " packet: " + changedPacketID, ex);
                        IntegerSet failedSet = new IntegerSet();
                        failedSet.add(changedPacketID);
                        // Example: if packet 4 fails to parse, the recorded set becomes {2,3}, so
                        // 4 is dirty again in the next epoch.
                        _lastWorkingSet.removeAll(failedSet);
                    }
                }

                if (_displayInfoPacket != null)
                {
                    _lastTiledImageInfo = TiledImageInfo.deserializeEpoch( _displayInfoPacket.data );
                } else
                {
                    // No new display info arrived this epoch, so the snapshot is built from the
                    // image info of the previous rendered epoch.
                    _lastTiledImageInfo = new TiledImageInfo(_lastImageInfo);
                }
                if (_lastTiledImageInfo.getCompressionMode() != COMPRESSION_SMPC_DECODER)
                {
                    // Clearing makes isScreenSharing false and makes every packet dirty in the
                    // next epoch; neither observers nor the listener are told.
                    _lastWorkingSet.clear();
                    return;
                }
                _lastTiledImageInfo.setCursorPosition(_cursorPositionX, _cursorPositionY);

                _lastTiledImageInfo.setCursorVisible(_isCursorVisible);

                // Every active tile, including those parsed in earlier epochs, goes into the new
                // snapshot, so each snapshot carries the full tile state rather than only the
                // changes.
                Iterator<Map.Entry<Integer, TileInfo>> iterator = _activeTileMap.entrySet().iterator();
                while(iterator.hasNext()) 
                {
                    _lastTiledImageInfo.addTile(iterator.next().getValue());
                }
                
                // Kept for the next epoch that brings no display info packet.
                _lastImageInfo = _lastTiledImageInfo.getImageInfo();
                
                alertObservers();
                Listener listener = this.getListener();
                if (listener != null) listener.onScreenSharingStarted();
            }
        } catch (Exception ex) {
            // Any exception outside the per-packet loop is logged and swallowed, so that epoch
            // produces no notification.
            ExceptionLogger.log("channel: " + channel + " epoch: " + epoch, ex);
        }
    }
    
    /**
     * Gets whether the IImageEpochProcessor is receiving and generating IImageInfos for
     * at least one participant.
     */
    public boolean isScreenSharing()
    {
    	// Not synchronized; it reads whichever recorded set handleEpoch last assigned.
    	return ( _lastWorkingSet != null && !_lastWorkingSet.isEmpty() );
    }

    public void removeObserver(IObserver<TiledImageInfo> observer) {
        // Removing without a prior add throws.
        if (getObserverCount() == 0) {
            throw new IllegalStateException("No observer has been added");
        }
        super.removeObserver(observer);
    }

    public void unregisterEventListener()
    {
        synchronized(this)
        {
            // The listener is sent stopped before the reference is cleared; getListener takes the
            // same monitor again, which Java allows for the thread already holding it.
            Listener listener = this.getListener();
            if (listener != null) listener.onScreenSharingStopped();
            if ( _listenerRef == null )
            {
                throw new IllegalArgumentException("No listener registered!");
            }
            _listenerRef = null;
        }
    }
}
