/*
 * Tracks a meeting session's active peers and its single shared-content entry by relaying
 * callbacks from a FirebaseSession built on the parent's signaling component. The inner listener
 * passes peer changes straight through to the IDataModelSession.Listener. For content updates it
 * stores the raw content string, classifies it as screen sharing or document sharing, and then
 * notifies the listener. Peer and stream ids are parsed from that stored string on demand, and
 * every read or write of it happens under _currentContentLock. Callers begin with startSignaling
 * and end with dispose.
 */
package com.pelvaro.gotomeeting.free.datamodel.session;

import com.pelvaro.gotomeeting.free.datamodel.IModelComponent;
import com.pelvaro.gotomeeting.free.signaling.ISignalingComponent;
import com.pelvaro.gotomeeting.free.signaling.ISignalingSession;
import com.pelvaro.gotomeeting.free.signaling.firebase.FirebaseSession;

public class DataModelSession implements IDataModelSession
{
    private static final String TAG = "DataModelSession";

    /**
     * Marker substrings: content containing "shared-stream" is treated as screen sharing, and that
     * check runs before the "document" check when both appear.
     */
    private static final String DOCUMENT = "document";
    private static final String CURRENT_CONTENT_SHARED_STREAM = "shared-stream";

    private IDataModelSession.Listener _listener;

    private ISignalingSession _signalingSession;
    /**
     * Guards _currentContent; Java monitors are reentrant, so the listener can call the
     * synchronized getters while already holding this lock.
     */
    private final Object _currentContentLock;
    /**
     * Raw content string from signaling, or null when nothing is shared; ids are parsed from it
     * rather than kept in separate fields.
     */
    private String _currentContent;

    public DataModelSession(IModelComponent parent, String sessionId, IDataModelSession.Listener listener)
    {
        _listener = listener;
        _signalingSession = new FirebaseSession(parent.getSignalingComponent(), sessionId, new SessionSignalingListener());
        _currentContentLock = new Object();
    }

    private String getCurrentContentPeerId()
    {
        synchronized (_currentContentLock)
        {
            String currentContentPeerId = null;
            if (_currentContent != null)
            {
                currentContentPeerId = _currentContent.substring(_currentContent.indexOf("//") + 2, _currentContent.lastIndexOf('/'));
            }

            return currentContentPeerId;
        }
    }

    public void dispose()
    {
        if (_signalingSession != null)
        {
            // Signaling updates are stopped before the local active peer entry is removed.
            _signalingSession.stopSignaling();
            _signalingSession.removeLocalActivePeer();
        }
    }

    public String getCurrentContentStreamId()
    {
        synchronized (_currentContentLock)
        {
            String currentContentStreamId = null;
            if (_currentContent != null)
            {
                currentContentStreamId = _currentContent.substring(_currentContent.lastIndexOf('/') + 1, _currentContent.length());
            }

            return currentContentStreamId;
        }
    }

    public ISignalingComponent getSignalingComponent()
    {
        return _signalingSession;
    }

    public boolean isDocumentSharing()
    {
        synchronized (_currentContentLock)
        {
            // This is a substring test, so any content string containing "document" anywhere
            // counts as document sharing.
            return _currentContent != null && _currentContent.contains(DOCUMENT);
        }
    }

    public void postActivePeerAndStartHeartbeat(String activePeerId)
    {
        _signalingSession.postLocalActivePeerAndStartHeartbeat(activePeerId);
    }

    public void startSignaling()
    {
        _signalingSession.startSignaling();
    }

    private class SessionSignalingListener implements ISignalingSession.Listener
    {
        public void onActivePeerAdded(String peerId)
        {
            _listener.onActivePeerAdded(peerId);
        }

        public void onActivePeerRemoved(String peerId)
        {
            _listener.onActivePeerRemoved(peerId);
        }

        public void onCurrentContentRemoved()
        {
            synchronized (_currentContentLock)
            {
                // Nothing is reported when no content is stored, so a repeated removal is a no-op.
                if (_currentContent != null)
                {
                    if (_currentContent.contains(DOCUMENT))
                    {
                        _listener.onDocumentSharingRemoved();
                    }
                    else
                    {
                        // The ids are read before the field is cleared below, so they still
                        // describe the content being removed.
                        _listener.onScreenSharingRemoved(getCurrentContentPeerId(), getCurrentContentStreamId());
                    }

                    _currentContent = null;
                }
            }
        }

        public void onCurrentContentUpdated(String currentContent)
        {
            synchronized (_currentContentLock)
            {
                // Old ids are captured before the assignment so the listener receives both the old
                // and the new pair, and both old values are null on the first share. Content
                // matching neither marker is ignored and leaves the stored value unchanged.
                if (currentContent.contains(CURRENT_CONTENT_SHARED_STREAM))
                {
                    String oldCurrentContentPeerId = getCurrentContentPeerId();
                    String oldCurrentContentStreamId = getCurrentContentStreamId();

                    _currentContent = currentContent;
                    _listener.onScreenSharingAdded(oldCurrentContentPeerId, oldCurrentContentStreamId, getCurrentContentPeerId(), getCurrentContentStreamId());
                }
                else if (currentContent.contains(DOCUMENT))
                {
                    _currentContent = currentContent;
                    _listener.onDocumentSharingAdded();
                }
            }
        }
    }
}
