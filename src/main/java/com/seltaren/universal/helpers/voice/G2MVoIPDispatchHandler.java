package com.seltaren.universal.helpers.voice;

import com.seltaren.universal.foundation.debugging.ECError;
import com.seltaren.universal.foundation.debugging.ECResult;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.Participant;
import com.seltaren.universal.util.ListenersManager;
import com.seltaren.universal.util.TContainer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a dispatch implementation that will allow for
 * JNI to handle over an event to processes on the Java layer.
 * The methods called through this parent class are all defined
 * in communicator as the codes used for voice events.
 *
 */
public class G2MVoIPDispatchHandler implements IJNIDispatchHandler {

    /* Mappings for event ids to events (this must match what is defined in communicator).
    When adding a new id, make sure that you alter MIN_EVENT_ID and MAX_EVENT_ID when needed*/
    private static final int MIN_EVENT_ID = 0;
    private static final int HANDLE_RESPONSE_EVENT_ID = 1;
    private static final int HANDLE_CONNECTIONS_EVENT_ID = 2;
    private static final int HANDLE_ASSOCIATION_EVENT_ID = 3;
    private static final int HANDLE_DROP_EVENT_ID = 4;
    private static final int HANDLE_SPEAKERS_EVENT_ID = 5;
    private static final int HANDLE_MUTE_EVENT_ID = 6;
    private static final int HANDLE_DEFAULT_MUTE_EVENT_ID = 7;
    private static final int HANDLE_HOLD_EVENT_ID = 8;
    private static final int HANDLE_DEFAULT_HOLD_EVENT_ID = 9;
    private static final int HANDLE_TONE_EVENT_ID = 10;
    private static final int HANDLE_CONNECT_EVENT_ID = 11;
    private static final int HANDLE_DISCONNECT_EVENT_ID = 12;
    /**
     * MIN_EVENT_ID and MAX_EVENT_ID are exclusive bounds. handleDispatch accepts only ids 1
     * through 12 and rejects 0 and 13 with eBadParameter.
     */
    private static final int MAX_EVENT_ID = 13;
    
    /* Voice Role mappings (same as in communicator)*/
    private static final int VOICE_ROLE_MAPPING_MIN         = 0;
    private static final int VOICE_ROLE_MAPPING_MODERATOR   = 1;
    private static final int VOICE_ROLE_MAPPING_SPEAKER     = 2;
    private static final int VOICE_ROLE_MAPPING_LISTENER    = 3;
    private static final int VOICE_ROLE_MAPPING_MAX         = 4;
    
    /* Mute state mapping to constants in communicator code. */
    private static final int MUTE_STATE_MAPPING_MIN         = 0;
    private static final int MUTE_STATE_MAPPING_UNMUTED     = 1;
    private static final int MUTE_STATE_MAPPING_RELAXED     = 2;
    private static final int MUTE_STATE_MAPPING_STRICT      = 3;
    private static final int MUTE_STATE_MAPPING_MAX         = 4;
    
    /* Tone mapping to constants in communicator code */
    private static final int TONE_MAPPING_MIN               = 0;
    private static final int TONE_MAPPING_BEEP              = 1;
    private static final int TONE_MAPPING_ENTRY             = 2;
    private static final int TONE_MAPPING_EXIT              = 3;
    private static final int TONE_MAPPING_MAX               = 4;
    
    /**
     * The listener manager for this class.
     */
    private ListenersManager<IG2MVoIPDispatchHandlerListener> _listenersManager = null;
    
    /**
     * Constructor that doesn't do much...
     */
    public G2MVoIPDispatchHandler() {
        _listenersManager = new ListenersManager<IG2MVoIPDispatchHandlerListener>();
    }

    /**
     * Handle the response dispatch. 
     * @param tc The container to process the data from.
     * @return The ECResult of the processing.
     */
    private ECResult _handleResponse(TContainer tc) {
        Integer pipeID = 0;
        Integer reqID = 0;
        Integer result = 0;
        
        // The lookups overwrite the 0 defaults, so each value is null if its key is missing. Here
        // they are only logged.
        pipeID = (Integer) tc.get("pipeId");
        reqID = (Integer) tc.get("requestId");
        result = (Integer) tc.get("result");

        Log.info("DISPATCH: _handleResponse pipeId:" + pipeID + " reqId:" + reqID + " result:" + result);
        
        return ECError.eNoError;
    }
    
    /**
     * Handle the voice connections dispatch. 
     * @param tc The container to process the data from.
     * @return The ECResult of the processing.
     */
    private ECResult _handleVoiceConnections(TContainer tc) {
        Integer pipeID = 0;
        Integer size = 0;
        
        pipeID = (Integer) tc.get("pipeId");
        size = (Integer) tc.get("size");

        String output = "DISPATCH: _handleVoiceConnections pipeId:" + pipeID + " size:" + size;
        
        // size must be present, since the loop unboxes it. Entries are nested containers keyed "0"
        // to size-1.
        for(Integer i = 0; i < size; i++) {
            output += "\n  DISPATCH(" + i + ")";
            // Every index below size must hold a container, because the calls that follow read
            // from it.
            TContainer outer = (TContainer)tc.get(i.toString());
            
            output += " connId:" + String.valueOf((Object) outer.get("connId"));
            output += " type:" + String.valueOf((Object) outer.get("type"));
            output += " role:" + String.valueOf((Object) outer.get("role"));
            output += " orgState:" + String.valueOf((Object) outer.get("orgState"));
            output += " selfState:" + String.valueOf((Object) outer.get("selfState"));
            output += " hold:" + String.valueOf((Object) outer.get("hold"));
            
            Log.debug("DISPATCH: Calling _handleMute");
            // Each connection's entry goes through the same handling as a mute event, so listeners
            // get one mute update per connection.
            _handleMute(outer);
        }
        Log.info(output);
        return ECError.eNoError;
    }
    
    /**
     * Handle the association dispatch. 
     * @param tc The container to process the data from.
     * @return The ECResult of the processing.
     */
    private ECResult _handleVoiceAssociation(TContainer tc) {
        Integer pipeID = 0;
        Integer VPCID = 0;
        Integer PSTNCID = 0;
        Integer currentType = 0;
        Integer self = 0;
        Integer org = 0;
        
        pipeID = (Integer) tc.get("pipeId");
        VPCID = (Integer) tc.get("VoIPConnID");
        PSTNCID = (Integer) tc.get("PSTNConnID");
        currentType = (Integer) tc.get("type");
        self = (Integer) tc.get("selfState");
        org = (Integer) tc.get("orgState");

        // Missing ids become 0 because they are unboxed into int for handleAssociation and tested
        // against 0 below.
        if(VPCID == null) {
            VPCID = 0;
        }
        
        if(PSTNCID == null) {
            PSTNCID = 0;
        }
        
        Log.info("DISPATCH: _handleVoiceAssociation pipeId:" + pipeID + " VoipID: " + VPCID + " pstnConnId: " + PSTNCID + " conntype: " + currentType + " selfState:" + self + " orgState:" + org);
        
        /* Push these up to listeners. */
        synchronized(_listenersManager) {
            // Listener calls run while holding the manager's monitor, so a listener must not wait
            // on another thread that needs this lock.
            for (IG2MVoIPDispatchHandlerListener l : _listenersManager) {
                if (l != null) {
                    // type is unboxed here, so it must be present whenever a listener is
                    // registered.
                    l.handleAssociation(VPCID, PSTNCID, currentType);
                }
            }
        }
        
        // The VoIP id wins over the PSTN id. If both are 0, connId is left as sent, and
        // _handleMute pushes nothing when it is absent.
        if(VPCID != 0) {
            tc.set("connId", VPCID);
        } else if (PSTNCID != 0) {
            tc.set("connId", PSTNCID);
        }

        // Listeners see the association before the mute state carried in the same event.
        return _handleMute(tc);
    }
    
    /**
     * Handle the drop dispatch. 
     * @param tc The container to process the data from.
     * @return The ECResult of the processing.
     */
    private ECResult _handleDrop(TContainer tc) {
        Integer pipeID = 0;
        Integer size = 0;
        
        pipeID = (Integer) tc.get("pipeId");
        size = (Integer) tc.get("size");
        
        String output = "DISPATCH: _handleDrop pipeId:" + pipeID + " size:" + size;
        /* This array is used by listeners to pass these dropped
           participants onto the UI */
        List<Integer> connIDs = new ArrayList<Integer>();
        
        // size must be present. With size 0, listeners are still called with an empty list, and
        // entries missing from the container are added as null.
        for(Integer i = 0; i < size; i++) {
            Integer connID = (Integer) tc.get(i.toString());
            connIDs.add(connID);
            output += " connectionId(" + i + "):" + connID;
        }
        Log.info(output);
        
        /* Push these up to listeners */
        synchronized(_listenersManager) {
            for (IG2MVoIPDispatchHandlerListener l : _listenersManager) {
                if (l != null) {
                    // Every listener receives the same list instance.
                    l.handleDrop(connIDs);
                }
            }
        }
        
        return ECError.eNoError;
    }
    
    /**
     * Handle the speakers dispatch. 
     * @param tc The container to process the data from.
     * @return The ECResult of the processing.
     */
    private ECResult _handleSpeakers(TContainer tc) {
        
        Integer pipeID = 0;
        Integer size = 0;
        
        pipeID = (Integer) tc.get("pipeId");
        size = (Integer) tc.get("size");
        
        String output = "DISPATCH: _handleSpeakers pipeId:" + pipeID + " size:" + size;
        /* This array is used by listeners to push the updated speakers
           to the UI */
        List<Integer> connIDs = new ArrayList<Integer>();
        
        // Unlike drops, a null or zero size notifies no listener at all.
        if (null != size && size > 0) {
            for(Integer i = 0; i < size; i++) {
                // The low four bits are dropped, so a raw value of 53 gives connection id 3. Each
                // index must be present, since the shift unboxes it.
                Integer connID = (((Integer) tc.get(i.toString())) >> 4);
                connIDs.add(connID);
                output += " connectionId(" + i + "):" + connID;
            }
            
            /* Push these up to listeners. */
            synchronized(_listenersManager) {
                for (IG2MVoIPDispatchHandlerListener l : _listenersManager) {
                    if (l != null) {
                        l.handleSpeakers(connIDs);
                    }
                }
            }
        }
        Log.info(output);
        return ECError.eNoError;
    }
    
    /**
     * Handle the mute dispatch. 
     * @param tc The container to process the data from.
     * @return The ECResult of the processing.
     */
    private ECResult _handleMute(TContainer tc) {
        Log.debug("DISPATCH: inside _handleMute");
        
        Integer pipeID = 0;
        Integer connID = 0;
        Integer org = 0;
        Integer self = 0;
        
        pipeID = (Integer) tc.get("pipeId");
        connID = (Integer) tc.get("connId");
        org = (Integer) tc.get("orgState");
        self = (Integer) tc.get("selfState");

        Log.info("DISPATCH: _handleMute pipeId:" + pipeID + " connId:" + connID + " orgState:" + org + " selfState:" + self);
        
        // Without connId nothing is pushed. With it, orgState and selfState must be present, since
        // the comparisons unbox them.
        if (connID != null) {
            Participant.MuteState state;
            // The organizer state wins: orgState 1 or 2 gives eForced whatever selfState is, and
            // selfState alone can only give eSelf.
            if(org == 1 || org == 2){
                state = Participant.MuteState.eForced;
            } else if(self == 1 || self == 2) {
                state = Participant.MuteState.eSelf;
            } else {
                state = Participant.MuteState.eUnmuted;
            }

            Log.debug("DISPATCH: Muting " + connID + " to " + state.toString());
            
            /* Push these up to listeners */
            synchronized(_listenersManager) {
                for (IG2MVoIPDispatchHandlerListener l : _listenersManager) {
                    if (_listenersManager != null) {
                        l.handleOrganizerMute(connID, state);
                    }
                }
            }
        }
        
        return ECError.eNoError;
    }
    
    /**
     * Handle the default mute dispatch. 
     * @param tc The container to process the data from.
     * @return The ECResult of the processing.
     */
    private ECResult _handleDefaultMute(TContainer tc) {
        Integer pipeID;
        Integer voiceRole;
        Integer muteState;
        
        pipeID = (Integer) tc.get("pipeId");
        voiceRole =  (Integer) tc.get("role");            
        // muteState must be present, since fromInt takes an int. Out-of-range values are logged as
        // eInvalidState.
        muteState = (Integer) tc.get("muteState");        

        /* Just log those... they're not currently used anywhere. */
        Log.info("DISPATCH: _handleDefaultMute pipeId:" + pipeID + " role:" + voiceRole + " muteState:" + EMuteState.fromInt(muteState));
        return ECError.eNoError;
    }
    
    /**
     * Handle the hold dispatch. 
     * @param tc The container to process the data from.
     * @return The ECResult of the processing.
     */
    private ECResult _handleHold(TContainer tc) {
        Integer pipeID;
        Integer size;
        Boolean hold;
        
        pipeID = (Integer) tc.get("pipeId");
        size = (Integer) tc.get("size");

        String output = "DISPATCH: _handleHold pipeId:" + pipeID + " size:" + size;
        
        // The connection ids and the hold flag are only logged; no listener is told about them.
        for(Integer i = 0; i < size; i++) {
            Integer connectionId = (Integer) tc.get(i.toString());
            output += " connectionId(" + i + "):" + connectionId;
        }
        
        // The flag counts as true only when its text form is exactly "1". The hold key must be
        // present for the cast and toString to succeed.
        hold = ((TContainer.Boolean) tc.get("hold")).toString().equals("1");
        output += " hold:" + hold;
        Log.info(output);
        
        return ECError.eNoError;
    }
    
    /**
     * Handle the default hold dispatch. 
     * @param tc The container to process the data from.
     * @return The ECResult of the processing.
     */
    private ECResult _handleDefaultHold(TContainer tc) {
        Integer pipeID;
        Integer voiceRole;
        Boolean hold;
        
        pipeID = (Integer) tc.get("pipeId");
        voiceRole =  (Integer) tc.get("role");
        // Same test as in _handleHold: only the text "1" means true, and the key must be present.
        hold = ((TContainer.Boolean) tc.get("hold")).toString().equals("1");

        Log.info("DISPATCH: _handleDefaultHold pipeId:" + pipeID + " role:" + voiceRole + " hold:" + hold);
        
        return ECError.eNoError;
    }
    
    /**
     * Handle the tone dispatch. 
     * @param tc The container to process the data from.
     * @return The ECResult of the processing.
     */
    private ECResult _handleTone(TContainer tc) {
        Integer pipeID;
        Integer tone;
        Boolean flag;
        
        pipeID = (Integer) tc.get("pipeId");
        tone = (Integer) tc.get("tone");
        // Only the text "1" counts as true, and the flag key must be present.
        flag = ((TContainer.Boolean) tc.get("flag")).toString().equals("1");
        
        Log.info("DISPATCH: _handleTone pipeId:" + pipeID + " tone:" + tone + " flag:" + flag);
        
        return ECError.eNoError;
    }
    
    /**
     * Handle the connect dispatch. 
     * @param tc The container to process the data from.
     * @return The ECResult of the processing.
     */
    private ECResult _handleConnect(TContainer tc) {
        // The state and channel id are only logged. Every connect event notifies the listeners
        // regardless of their values.
        Integer state = (Integer) tc.get("currentState");
        Integer id = (Integer) tc.get("channelId");

        Log.info("DISPATCH: _handleConnect currentState:" + state + " channelId:" + id);
        /* Inform the listeners that the network is connected. */
        synchronized(_listenersManager) {
            for (IG2MVoIPDispatchHandlerListener l : _listenersManager) {
                if(_listenersManager != null) {
                    l.handleNetworkConnect();
                }
            }
        }

        return ECError.eNoError;
    }

    /**
     * Handle the disconnect dispatch. 
     * @param tc The container to process the data from.
     * @return The ECResult of the processing.
     */
    private ECResult _handleDisconnect(TContainer tc) {
        Integer state = (Integer) tc.get("currentState");
        Integer id = (Integer) tc.get("channelId");

        Log.info("DISPATCH: _handleDisconnect currentState:" + state + " channelId:" + id);
        /* Inform the listeners that the network is disconnected. */
        synchronized(_listenersManager) {
            for (IG2MVoIPDispatchHandlerListener l : _listenersManager) {
                if(_listenersManager != null) {
                    l.handleNetworkDisconnect();
                }
            }
        }
        return ECError.eNoError;
    }
    
    /* (non-Javadoc)
     * @see com.seltaren.universal.helpers.voice.IJNIDispatchHandler#handleDispatch(int, java.lang.String) 
     */
    @Override
    public int handleDispatch(int eventId, String args) {
        ECResult error = ECError.eNoError;
        
        // The range check comes first, so an out-of-range id is reported as eBadParameter even
        // when args is also null.
        if (!(eventId > MIN_EVENT_ID && eventId < MAX_EVENT_ID)) {
            Log.error("Unexpected event ID " + eventId + " received.");
            error = ECError.eBadParameter;

        } else if (null == args) {
            Log.error("Null args string passed in.");
            error = ECError.eNullPointer;

        /* Proceed as usual */
        } else {
            
            TContainer tc = new TContainer();
            // Each event gets a fresh container parsed from the args string, and the handlers read
            // their fields from it by key.
            tc.unserialize(new StringReader(args));
            
            /* Determine which event this is and proceed */
            switch(eventId) {
                case HANDLE_RESPONSE_EVENT_ID:
                    error = _handleResponse(tc);
                    break;
                    
                case HANDLE_CONNECTIONS_EVENT_ID:
                    error = _handleVoiceConnections(tc);
                    break;
                    
                case HANDLE_ASSOCIATION_EVENT_ID:
                    error = _handleVoiceAssociation(tc);
                    break;
                    
                case HANDLE_DROP_EVENT_ID:
                    error = _handleDrop(tc);
                    break;
                    
                case HANDLE_SPEAKERS_EVENT_ID:
                    error = _handleSpeakers(tc);
                    break;
                    
                case HANDLE_MUTE_EVENT_ID:
                    error = _handleMute(tc);
                    break;
                    
                case HANDLE_DEFAULT_MUTE_EVENT_ID:
                    error = _handleDefaultMute(tc);
                    break;
                
                case HANDLE_HOLD_EVENT_ID:
                    error = _handleHold(tc);
                    break;
                    
                case HANDLE_DEFAULT_HOLD_EVENT_ID:
                    error = _handleDefaultHold(tc);
                    break;
                    
                case HANDLE_TONE_EVENT_ID:
                    error = _handleTone(tc);
                    break;
                
                case HANDLE_CONNECT_EVENT_ID:
                    error = _handleConnect(tc);
                    break;
                    
                case HANDLE_DISCONNECT_EVENT_ID:
                    error = _handleDisconnect(tc);
                    break;
                
                // Reached only for an id inside the accepted range that has no case here. Adding
                // an id without a case returns eUnexpected.
                default:
                    error = ECError.eUnexpected;
                    break;
            }
        }
        // The caller receives the numeric code, not the result object.
        return error.code();
        
    }
       
    /**
     * Register an @see IG2MVoIPDispatchHandler@objc listener.
     * 
     * @param listener Listener to add.
     * 
     * @return The result of the addition.
     */
    public ECResult registerListener(IG2MVoIPDispatchHandlerListener listener) {
        Log.error("DIALER voipdispatchhandler register listener");
        // Registration always reports eNoError.
        _listenersManager.registerListener(listener);
        return ECError.eNoError;
    }

    /**
     * Unregister an @see IG2MVoIPDispatchHandler@objc listener.
     * 
     * @param listener Listener to remove.
     * 
     * @return The result of the removal.
     */
    public ECResult unregisterListener(IG2MVoIPDispatchHandlerListener listener) {
        Log.error("DIALER voipdispatchhandler unregister listener");
        ECError error = ECError.eNoError;
        // Removing a listener that was never registered returns eNotFound.
        if (!_listenersManager.unregisterListener(listener)) {
            Log.error("Tried to unregister unknow listener");
            error = ECError.eNotFound;
        }
        return error;
    }
}
