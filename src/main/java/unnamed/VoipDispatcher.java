/*
 * Takes numbered events through handleDispatch, each with a text argument string that is parsed
 * into a TContainer of named fields. handleDispatch checks the event number and the arguments,
 * then routes to one private handler per event. Most handlers only log fields; association, drop,
 * mute, connect and disconnect events are also passed to every registered VoipListener while the
 * code holds the lock on the shared listener list. Each handler returns an ErrorCodeBase, and its
 * numeric code becomes handleDispatch's result.
 */
package unnamed;

import com.seltaren.android.gotomeeting.voice.IJNIDispatchHandler;
import com.seltaren.android.util.TContainer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Dispatches VoIP events received from native code, such as connection changes, drops, hold and mute, to the
 * registered listeners.
 */
public class VoipDispatcher implements IJNIDispatchHandler {

    /**
     * Shared by registration and dispatch; every delivery loop locks on this list.
     */
    private ListenerList<VoipListener> listeners = null;

    public VoipDispatcher() {
        listeners = new ListenerList<VoipListener>();
    }

    /**
     * Event 1: logs pipeId, requestId and result only, without notifying listeners.
     */
    private ErrorCodeBase handleResponse(TContainer dic) {
        ErrorCodeBase ret = ErrorCode.CODE_2000;
        Integer reqPipeId = (Integer) dic.get("pipeId");
        Integer reqId = (Integer) dic.get("requestId");
        Integer requestResult = (Integer) dic.get("result");
        Log2.info("DISPATCH: _handleResponse pipeId:" + reqPipeId
                          + " reqId:" + reqId
                          + " result:" + requestResult
        );
        return ret;
    }

    /**
     * Event 2: reads nested containers under the names "0" to "size-1"; for example, size 2 reads
     * "0" and "1". size is unboxed in the loop, so it must be present.
     */
    private ErrorCodeBase handleVoiceConnections(TContainer dic) {
        ErrorCodeBase ret = ErrorCode.CODE_2000;
        Integer pipeId = (Integer) dic.get("pipeId");
        Integer size = (Integer) dic.get("size");

        String rtnStr =
              "DISPATCH: _handleVoiceConnections pipeId:" + pipeId
            + " size:" + size;

        for (Integer i = 0; i < size; i++) {
            rtnStr += "\n  DISPATCH(" + i + ")";
            TContainer connTdc = (TContainer) dic.get(i.toString());
            rtnStr += " connId:" + connTdc.get("connId");
            rtnStr += " type:" + connTdc.get("type");
            rtnStr += " role:" + connTdc.get("role");
            rtnStr += " mute:" + connTdc.get("mute");
            rtnStr += " hold:" + connTdc.get("hold");
        }
        Log2.info(rtnStr);
        return ret;
    }

    /**
     * Event 3: notifies listeners of the association, then runs handleMute on the same container,
     * so one event can produce both onVoiceAssociation and onMute.
     */
    private ErrorCodeBase handleVoiceAssociation(TContainer dic) {
        ErrorCodeBase ret = ErrorCode.CODE_2000;
        Integer pipeId = (Integer) dic.get("pipeId");
        Integer voipid = (Integer) dic.get("VoIPConnID");
        Integer pstnConnId = (Integer) dic.get("PSTNConnID");
        // connType is unboxed when passed to onVoiceAssociation, so it must be present.
        Integer connType = (Integer) dic.get("ConnType");

        Integer selfState = (Integer) dic.get("selfState");
        Integer orgState = (Integer) dic.get("orgState");

        // Missing connection IDs are reported to listeners as zero
        
        if (voipid == null) {
            voipid = 0;
        }
        
        if (pstnConnId == null) {
            pstnConnId = 0;
        }

        Log2.info("DISPATCH: _handleVoiceAssociation pipeId:" + pipeId
                          + " VoipID: " + voipid
                          + " pstnConnId: " + pstnConnId
                          + " conntype: " + connType
                          + " selfState:" + selfState
                          + " orgState:" + orgState
        );
        synchronized (listeners) {
            for (VoipListener ear : listeners) {
                if (ear != null) {
                    // Listener return values are ignored; this event's result comes from
                    // handleMute below.
                    ear.onVoiceAssociation(voipid, pstnConnId, connType);
                }
            }
        }
        // handleMute reads VoIPConnID from dic again, so the zero substituted above does not reach
        // it; when VoIPConnID is absent, no onMute is sent.
        ret = handleMute(dic);
        return ret;
    }

    /**
     * Event 4: collects the ids stored under "0" to "size-1" into one list, and every listener
     * receives that same list instance.
     */
    private ErrorCodeBase handleDrop(TContainer dic) {
        ErrorCodeBase ret = ErrorCode.CODE_2000;
        Integer pipeId = (Integer) dic.get("pipeId");
        Integer size = (Integer) dic.get("size");
        String rtnStr =
              "DISPATCH: _handleDrop pipeId:" + pipeId
            + " size:" + size
        ;
        List<Integer> connectionIds = new ArrayList<Integer>();
        for (Integer i = 0; i < size; i++) {
            Integer connId = (Integer) dic.get(i.toString());
            connectionIds.add(connId);
            rtnStr += " connectionId(" + i + "):" + connId;
        }
        Log2.info(rtnStr);
        synchronized (listeners) {
            for (VoipListener ear : listeners) {
                if (ear != null) {
                    ear.onDrop(connectionIds);
                }
            }
        }
        return ret;
    }

    /**
     * Event 5: the only list handler that accepts a missing size; in that case it logs no ids.
     */
    private ErrorCodeBase handleSpeakers(TContainer dic) {
        ErrorCodeBase ret = ErrorCode.CODE_2000;
        Integer pipeId = (Integer) dic.get("pipeId");
        Integer size = (Integer) dic.get("size");

        String rtnStr = "DISPATCH: _handleSpeakers pipeId:" + pipeId + " size:" + size;

        if (size != null) {
            for (Integer i = 0; i < size; i++) {
                Integer connId = (Integer) dic.get(i.toString());
                rtnStr += " connectionId(" + i + "):" + connId;
            }
        }
        Log2.info(rtnStr);
        return ret;
    }

    /**
     * Event 6, also reached from handleVoiceAssociation. Only orgState decides the outcome: 0 maps
     * to eUnmuted and gives muted false; 1 or 2 give muted true; 3 or any out-of-range code
     * becomes eInvalidState and throws IllegalArgumentException out of handleDispatch. selfState
     * is only logged.
     */
    private ErrorCodeBase handleMute(TContainer dic) {
        ErrorCodeBase ret = ErrorCode.CODE_2000;
        Integer pipeId = (Integer) dic.get("pipeId");
        Integer connId = (Integer) dic.get("VoIPConnID");
        Integer orgState = (Integer) dic.get("orgState");
        Integer selfState = (Integer) dic.get("selfState");

        Log2.info("DISPATCH: _handleMute pipeId:" + pipeId
                          + " VoIPConnID:" + connId
                          + " orgState:" + orgState
                          + " selfState:" + selfState
        );

        // Without a VoIPConnID nothing is checked or sent, and orgState may be absent; with one,
        // orgState is unboxed and must be present.
        if (connId != null) {
            MuteStatus status = new MuteStatus();
            status.mute = MuteState.fromValue(orgState);
            if (status.mute.getValue() == MuteState.eInvalidState.getValue()) {
                throw new IllegalArgumentException("Invalid mute status");
            }
            boolean muted = (status.mute != MuteState.eUnmuted);
            synchronized (listeners) {
                for (VoipListener ear : listeners) {
                    if (listeners != null) {
                        ear.onMute(connId, muted);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Event 7: logs muteState by its MuteState name, so 2 appears as eStrict. muteState is
     * unboxed, so it must be present.
     */
    private ErrorCodeBase handleDefaultMute(TContainer dic) {
        ErrorCodeBase ret = ErrorCode.CODE_2000;
        Integer pipeId = (Integer) dic.get("pipeId");
        Integer role = (Integer) dic.get("role");
        Integer muteState = (Integer) dic.get("muteState");

        Log2.info("DISPATCH: _handleDefaultMute pipeId:" + pipeId + " role:" + role + " muteState:" + MuteState.fromValue(muteState));

        return ret;
    }

    /**
     * Event 8: logs the listed ids and the hold flag; no listener is notified.
     */
    private ErrorCodeBase handleHold(TContainer dic) {
        ErrorCodeBase ret = ErrorCode.CODE_2000;
        Integer pipeId = (Integer) dic.get("pipeId");
        Integer size = (Integer) dic.get("size");
        String rtnStr = "DISPATCH: _handleHold pipeId:" + pipeId + " size:" + size;

        for (Integer i = 0; i < size; i++) {
            Integer connId = (Integer) dic.get(i.toString());
            rtnStr += " connectionId(" + i + "):" + connId;
        }

        TContainer.Boolean hold =
              (TContainer.Boolean) dic.get("hold");

        // The flag counts as true only when its string form is exactly "1".
        rtnStr += " hold:" + hold.toString().equals("1");

        Log2.info(rtnStr);
        return ret;
    }

    /**
     * Event 9: uses the same flag rule as handleHold, for a role instead of a list of ids.
     */
    private ErrorCodeBase handleDefaultHold(TContainer dic) {
        ErrorCodeBase ret = ErrorCode.CODE_2000;
        Integer pipeId = (Integer) dic.get("pipeId");
        Integer role = (Integer) dic.get("role");

        TContainer.Boolean hold =
              (TContainer.Boolean) dic.get("hold");

        String rtnStr = "DISPATCH: _handleDefaultHold pipeId:"
            + pipeId + " role:" + role
            + " hold:" + hold.toString().equals("1");
        Log2.info(rtnStr);
        return ret;
    }

    /**
     * Event 10: logs tone and flag only, with the flag read as "1" for true.
     */
    private ErrorCodeBase handleTone(TContainer dic) {
        ErrorCodeBase ret = ErrorCode.CODE_2000;
        Integer pipeId = (Integer) dic.get("pipeId");
        Integer tone = (Integer) dic.get("tone");

        TContainer.Boolean flag =
              (TContainer.Boolean) dic.get("flag");

        String rtnStr = "DISPATCH: _handleTone pipeId:"
            + pipeId + " tone:" + tone
            + " flag:" + flag.toString().equals("1");
        Log2.info(rtnStr);
        return ret;
    }

    /**
     * Event 12: calls onDisconnect on every listener; currentState and channelId are only logged.
     */
    private ErrorCodeBase handleDisconnect(TContainer dic) {
        ErrorCodeBase ret = ErrorCode.CODE_2000;
        Integer currentState = (Integer) dic.get("currentState");
        Integer channelId = (Integer) dic.get("channelId");
        String rtnStr = "DISPATCH: _handleDisconnect currentState:" + currentState + " channelId:" + channelId;
        Log2.info(rtnStr);
        synchronized (listeners) {
            for (VoipListener ear : listeners) {
                if (listeners != null) {
                    ear.onDisconnect();
                }
            }
        }
        return ret;
    }

    /**
     * Event 11: calls onConnect on every listener, in the same way handleDisconnect delivers its
     * event.
     */
    private ErrorCodeBase handleConnect(TContainer dic) {
        ErrorCodeBase ret = ErrorCode.CODE_2000;
        Integer currentState = (Integer) dic.get("currentState");
        Integer channelId = (Integer) dic.get("channelId");
        String rtnStr = "DISPATCH: _handleConnect currentState:" + currentState + " channelId:" + channelId;
        Log2.info(rtnStr);
        synchronized (listeners) {
            for (VoipListener ear : listeners) {
                if (listeners != null) {
                    ear.onConnect();
                }
            }
        }
        return ret;
    }

    /**
     * The listener starts receiving every later notifying event; this method always returns
     * CODE_2000.
     */
    public ErrorCodeBase registerListener(VoipListener ear) {
        Log2.error("DIALER voipdispatchhandler register listener");
        listeners.add(ear);
        return ErrorCode.CODE_2000;
    }

    /**
     * Returns CODE_2008 when remove2 returns false, otherwise CODE_2000.
     */
    public ErrorCodeBase unregisterListener(VoipListener ear) {
        Log2.error("DIALER voipdispatchhandler unregister listener");
        ErrorCodeBase error = ErrorCode.CODE_2000;
        if (listeners.remove2(ear) == false) {
            Log2.error("Tried to unregister unknow listener");
            error = ErrorCode.CODE_2008;
        }
        return error;
    }

    /**
     * Returns CODE_2005's code for a rejected event number and CODE_2002's code for a null
     * argument string, in both cases without parsing. Otherwise it parses the arguments and
     * returns the handler's code; for example, event 4 runs handleDrop and returns CODE_2000's
     * code. Exceptions from a handler, such as handleMute's IllegalArgumentException, are not
     * caught here.
     */
    public int handleDispatch(int eventNum, String dispatchargs) {

        int rc;

        // Valid event IDs are 1 through 12
        if (eventNum <= 0 || eventNum >= 13) {
            rc = ErrorCode.CODE_2005.getCode();
            Log2.error("Unexpected event ID " + eventNum + " received.");
        } else {
            if (dispatchargs == null) {
                rc = ErrorCode.CODE_2002.getCode();
                Log2.error("Null args string passed in.");
            } else {
                // A fresh container is built per event, so no handler sees fields left over from
                // an earlier event.
                TContainer dic = new TContainer();
                dic.load(new StringReader(dispatchargs));
                switch (eventNum) {
                    case 1:
                        rc = handleResponse(dic).getCode();
                        break;
                    case 2:
                        rc = handleVoiceConnections(dic).getCode();
                        break;
                    case 3:
                        rc = handleVoiceAssociation(dic).getCode();
                        break;
                    case 4:
                        rc = handleDrop(dic).getCode();
                        break;
                    case 5:
                        rc = handleSpeakers(dic).getCode();
                        break;
                    case 6:
                        rc = handleMute(dic).getCode();
                        break;
                    case 7:
                        rc = handleDefaultMute(dic).getCode();
                        break;
                    case 8:
                        rc = handleHold(dic).getCode();
                        break;
                    case 9:
                        rc = handleDefaultHold(dic).getCode();
                        break;
                    case 10:
                        rc = handleTone(dic).getCode();
                        break;
                    case 11:
                        rc = handleConnect(dic).getCode();
                        break;
                    case 12:
                        rc = handleDisconnect(dic).getCode();
                        break;
                    default:
                        rc = ErrorCode.CODE_2020.getCode();
                        break;
                }
            }
        }
        return rc;
    }
}
