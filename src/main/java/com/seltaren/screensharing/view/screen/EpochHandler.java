/*
 * Runs a polling thread that applies presenter epochs to a Screen. handleEpoch only stores the
 * newest epoch, and run checks for it after each 10 ms sleep, so epochs replaced before a poll are
 * never processed. For each epoch, ids in its working set that were not in the previous one are
 * fetched from the channel, unserialized and passed to the screen, followed by one commitUpdates.
 * init must precede handleEpoch, which otherwise throws.
 */
package com.seltaren.screensharing.view.screen;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.MCAPI.IMChannel;
import com.seltaren.platform.MCAPI.MEpoch;
import com.seltaren.platform.MCAPI.MPacket;
import com.seltaren.screensharing.common.display.SerializerDisplayRelated;
import com.seltaren.screensharing.common.display.messages.DisplayInfo;
import com.seltaren.screensharing.common.display.messages.DisplayMessage;

/**
 * class EpochHandler
 */
public class EpochHandler extends Thread {
	
	private IMChannel _channel;
    private Screen _screen;
    private long _sleepTime = 10;
    private MEpoch _latestEpoch = null;
    /**
     * Set by _setLatestEpoch and cleared by _getLatestEpochAvailable, both synchronized, so each
     * stored epoch is handed to the thread at most once.
     */
    private boolean _newEpochAvailable = false;
    private volatile boolean _stopped = false;
    private IntegerSet _lastWorkingSet = new IntegerSet();
    private boolean notInitialized = true;

    public void init(IMChannel ch, Screen screen) {
        this._channel = ch;
        this._screen = screen;
        this.notInitialized = false;
    }
    
    private synchronized MEpoch _getLatestEpochAvailable() {
        MEpoch epoch = null;
        
        if (_newEpochAvailable) {
            _newEpochAvailable = false;
            epoch = _latestEpoch;
        }
        
        return epoch;
    }
    
    private synchronized void _setLatestEpoch(MEpoch epoch) {
        _newEpochAvailable = true;
        _latestEpoch = epoch;
    }
    
    private void _checkInitialized() {
        if (notInitialized) {
            throw new COLException(this,"EpochHandler must be initialized first");
        }
    }
    
	/**
	 * Handles incoming epochs sent by the presenter.
	 * @param epoch The latest epoch, processed later by the handler thread.
	 */
	public void handleEpoch(MEpoch epoch) {
    	_checkInitialized();
        _setLatestEpoch(epoch);
    }

    public void setStop() {
        _stopped = true;
    }
    
    public void run() {
        MEpoch epoch;
        try {
            while (!_stopped) {
                Thread.sleep(_sleepTime);
                if ((epoch = _getLatestEpochAvailable()) != null) {
                    _handleEpoch(epoch);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void _handleEpoch(MEpoch epoch) {
        try {
            IntegerSet set = epoch.working;
            if( null == set ) {
                // A missing working set clears the history, so the next epoch's whole set is
                // treated as new.
                _lastWorkingSet = null;
            } else {
                IntegerSet diff = null;
                if(_lastWorkingSet == null) {
                    diff = set;
                }
                else {
                    // e.g. previous {1,2,3} and current {2,3,5,6} give {5,6}; 5 is applied first,
                    // then 6.
                    diff = set.difference(_lastWorkingSet);
                }
                // A copy is kept because diff may be the epoch's own set, which
                // _processPacketWithSmallestId shrinks; history is replaced before processing, so
                // ids of an epoch that fails are not re-fetched by the next diff.
                _lastWorkingSet = new IntegerSet(set);
                if(diff.size() != 0) {
                    int stream = epoch.getStream();
                    _processPacketWithSmallestId(stream, diff);
                    _processPackets(stream, diff);
                    _screen.commitUpdates();
                }
            }
        }
        catch (Exception e) {
            // Failures are logged and swallowed so the polling thread keeps running.
            Log.error("An exception occurred during handleEpoch: " + e);
        }
    }

    private void _processPackets(int stream, IntegerSet diff) {
        IntegerSet.Iterator iter = diff.getIterator();
        MPacket packet;
        DisplayMessage msg = null;
        while(iter.hasNext()) {
            packet = _getPacket(stream, iter.next());
            msg = _screenUpdate(packet.data);
            // DisplayInfo is expected only as the smallest-id packet applied earlier; finding one
            // here is only logged.
            if (msg instanceof DisplayInfo) {
                if (Log.isLevelActive(30)) {
                    Log.warn("DisplayInfo should already have been processed." + msg);                
                }
            }
        }
    }

    /**
     * Scans for the minimum id so that packet, normally the display info, is applied before the
     * rest; the caller guarantees diff is not empty, and removing the id keeps _processPackets
     * from applying it twice.
     */
    private void _processPacketWithSmallestId(int stream, IntegerSet diff) {
        IntegerSet.Iterator iter = diff.getIterator();
        MPacket packet;
        int value, smallestId = -1;
        while(iter.hasNext()) {
            value = iter.next();
            if(smallestId == -1) {
                smallestId = value;
            } else {
                if( value < smallestId) {
                    // keep looking for smallest id in the set
                    smallestId = value;
                }
            }
        }
        packet = _getPacket(stream, smallestId);
        _screenUpdate(packet.data);
        diff.remove(smallestId);
    }

    private MPacket _getPacket(int stream, int packetId) {
        MPacket packet = _channel.getPacket(stream, packetId);
        // A packet listed in the working set but unknown to the channel aborts the whole epoch
        // through _handleEpoch's catch, before commitUpdates.
        if( null == packet) {
            throw new COLException(this, "_getPacket( " + stream + ", " + packetId + " ) returned null" );
        }
        return packet;
    }
    
    private DisplayMessage _screenUpdate(DataBuffer buffer) {
    	try {
			DisplayMessage msg = SerializerDisplayRelated.unserialize(buffer);
    		// Skipped and unknown message types unserialize to null and leave the screen
    		// untouched.
    		if (msg != null) _screen.update(msg);
    		return msg;
		} catch (Exception e) {
			throw new COLException(this, "_screen.update caused an exception", e);
		}
    }
    
}
