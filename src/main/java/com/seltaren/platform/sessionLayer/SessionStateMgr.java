package com.seltaren.platform.sessionLayer;

import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.DataBuffer;

import java.io.DataInput;

/**
 *  SessionStateMgr is the manager of the session state: it hands the state of each session
 *  element to the listener, and asks the server to end the session.
 */
public class SessionStateMgr extends BaseStateMgr {
    public SessionStateMgr() {
        super(921, 941, eChTypeMCast);
    }

    /**
     * Asks the server to shut the session down for everyone.
     */
    public void endSession() {
        SessionElement el = new SessionElement();
        el.type = SessionElement.eUser;
        el.state = SessionElement.eShuttingDown;
        el.endReason = SessionElement.eEndParticipant;
        DataBuffer ms = _createSendBuffer(_sendScheme, 1);
        try { el.serialize(_protocolVersion, ms, _sendScheme); }
        catch (Exception ex) {
            throw new COLException(this, "endSession()", ex);
        }
        ms.rewind();
        _send(ms);
    }

    protected void _handleElement(int scheme, DataInput dataInput) {
        // Only the state reaches the listener.
        if (_listener != null)
            _listener.handleSessionState(SessionElement.create(_protocolVersion, dataInput, scheme).state);
    }

}
