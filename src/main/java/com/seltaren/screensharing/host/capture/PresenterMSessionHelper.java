/*
 * Turns captured screen state into channel epochs whose working set lists the id of every packet
 * making up the current screen. Only changed display info, compression settings or tiles get new
 * packets, while unchanged parts are referenced by ids of packets sent earlier. setChannel must
 * come first: sendDisplayAndCompressionInfo uses the channel without a null check, while
 * sendScreenUpdate does nothing. Both send methods hold the constructor's lock, create packets in
 * a fresh epoch, send the epoch, then send the packets.
 */
package com.seltaren.screensharing.host.capture;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.MCAPI.IMChannel;
import com.seltaren.platform.MCAPI.MEpoch;
import com.seltaren.platform.MCAPI.MPacket;
import com.seltaren.screensharing.common.display.CaptureSourceDescription;
import com.seltaren.screensharing.common.display.SerializerDisplayRelated;

import java.io.IOException;

public class PresenterMSessionHelper {
	
    private SerializerDisplayRelated _serializer;
    private IMChannel _ch;

    /**
     * Ids of the last sent compression config and display info packets, reused in later working
     * sets while those settings stay unchanged.
     */
    private int _compressionConfigPktId;

    /** Display info message packet id */
    private int _displayInfoPktId;

    /** Description of the last sent display info */
    private CaptureSourceDescription _description;
    
    /** Last known image quality. */
    private int _lastQuality = -1;
    
    /** The last sent tiles, by tile position. */
    private MPacket [][] _activePackets = null;
    
    /** The total number of columns. */
    private int _columns = 0;

    /** The total number of rows. */
    private int _rows = 0;

    /**
     * Every channel operation here holds this lock, so the epoch and packet sends of one update
     * don't interleave with other code locking the same object.
     */
    private Object _schedulerLock;

	public PresenterMSessionHelper(
			SerializerDisplayRelated serializer, 
			Object schedulerLockObject) {
		
		_serializer = serializer;
		_schedulerLock = schedulerLockObject;
	}

	/**
     * Sets the IMChannel to be used to transmit display data.
     * 
     * @param ch the IMChannel to be used to transmit display data.
     */
	public void setChannel(IMChannel ch) {
		_ch = ch;
	}
	
    public void sendDisplayAndCompressionInfo(ICaptureSource captureSource) throws IOException {
        Log.debug("Sending display info and compression config");
        
        _description = captureSource.getDescription();
        _lastQuality = captureSource.getQuality();

        // Unlike sendScreenUpdate, no working set entries are added here, and a null packet is
        // neither recorded nor sent.
        synchronized(_schedulerLock) {
            MEpoch epoch = _ch.createEpoch();
            
        	MPacket infoPacket = _ch.createPacket(epoch, _serializer.serializeDisplayInfo(_description));
            MPacket compConfig = _ch.createPacket(epoch, _serializer.serializeCompressionConfig(captureSource));
            
            _ch.sendEpoch(epoch);

            if (infoPacket != null) {
                _displayInfoPktId = infoPacket.getId();
                _ch.sendPacket(infoPacket);
            }

            if (compConfig != null) {
                _compressionConfigPktId = compConfig.getId();
                _ch.sendPacket(compConfig);
            }
        }
    }

	public void sendScreenUpdate(ICaptureSource source) throws IOException {
        if (_ch != null) {
            synchronized(_schedulerLock) {
                MPacket display = null;
                MPacket compressionConfig = null;

                MEpoch epoch = _ch.createEpoch();
                IntegerSet working = epoch.working;
                // The epoch may come without a working set, so one is attached before ids are
                // added.
                if( null == working ) {
                    working = new IntegerSet();
                    epoch.working = working;
                }
                
                // Display info is re-sent only when the description differs by equals; otherwise
                // the earlier packet's id is listed so the viewer keeps using it.
                if (_description == null || !_description.equals(source.getDescription())) {
	            	Log.debug("Sending screen update includes display info");
                	DataBuffer displayInfo = _serializer.serializeDisplayInfo(source.getDescription());
	            	display = _ch.createPacket(epoch, displayInfo);
	            	_description = source.getDescription();
	            	_displayInfoPktId = display.getId();
                } else {
                	working.add(_displayInfoPktId);
                }

                // Only a quality change triggers a new compression config; a change in subsampling
                // alone does not. Starting from -1, the first update with any other quality sends
                // one.
                if(_lastQuality != source.getQuality())
                {
                	_lastQuality = source.getQuality();
                	DataBuffer compressionConfigData = _serializer.serializeCompressionConfig(source);
                	compressionConfig = _ch.createPacket(epoch, compressionConfigData);
                	_compressionConfigPktId = compressionConfig.getId();
                } else {
                    working.add(_compressionConfigPktId);
                }

                // setup place to keep active per tile packet IDs
                if(_activePackets == null || _columns != source.getColumnsCount() || _rows != source.getRowsCount()) {
                    _columns = source.getColumnsCount();
                    _rows = source.getRowsCount();
                    _activePackets = new MPacket[_columns][_rows];
                }

                // generate all of the new packets to create the epoch
                int tiles = source.getNumCompressedTiles();
                MPacket [] packets = new MPacket[tiles];
                for(int i = 0; i < tiles; i++) {
                    ICaptureSource.CompressedTile tile = source.getTile(i);
                    // Column and row are narrowed to bytes and coding type 4 is used, so the tile
                    // header byte is 4 << 5.
                    DataBuffer tileData = _serializer.serializeTile(tile._data, (byte)tile._column, (byte)tile._row, 4);
                    packets[i] = _ch.createPacket(epoch, tileData);
                    _activePackets[tile._column][tile._row] = packets[i];
                    if (packets[i] == null) {
                    	throw new IOException("IMChannel::createPacket failed");
                    }
                }
                
                // fill in the epoch with the full screen state 
                for(int c = 0; c < _columns; c++) {
                    for(int r = 0; r < _rows; r++) {
                        if(_activePackets[c][r] != null) {
                            working.add(_activePackets[c][r].getId());
                        }
                    }
                }

                // send everything...

                _ch.sendEpoch(epoch);

                // The epoch goes out before its packets, then display info, compression config and
                // tiles, in that order.
                if(display != null) {
                    _ch.sendPacket(display);
                }
                if(compressionConfig != null) {
                    _ch.sendPacket(compressionConfig);
                }
                // now it is time to send all the packets out.
                for(int i = 0; i < tiles; i++) {
                    _ch.sendPacket(packets[i]);
                }                
            }
            
        }
    }    
	
}
