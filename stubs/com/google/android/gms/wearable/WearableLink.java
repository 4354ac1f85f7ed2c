// Stand-in for Google Play services' wearable API (com.google.android.gms.wearable): the link
// between a handheld and a watch, here inside one process. Every created WearableListenerService
// is a node (its class name is the node id); a client speaks for the node whose service built it.
// Messages go to the named node, data items are stored by path and their changes go to every
// node. Calls are delivered on the caller's thread before the PendingResult is returned.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class WearableLink implements DataApi, NodeApi, MessageApi {
    static final WearableLink INSTANCE = new WearableLink();

    private final Map<String, WearableListenerService> _nodes = new LinkedHashMap<String, WearableListenerService>();
    private final Map<String, LinkDataItem> _dataItems = new LinkedHashMap<String, LinkDataItem>();
    private int _requestId = 0;

    /**
     * Node ids here are the service's class name, so instances of one service class share an id;
     * Play services assigns its own node ids.
     */
    private static String idOf(WearableListenerService service) {
        return service.getClass().getName();
    }

    void attach(WearableListenerService service) {
        String id = idOf(service);
        List<WearableListenerService> peers;
        synchronized (this) {
            peers = new ArrayList<WearableListenerService>(_nodes.values());
            _nodes.put(id, service);
        }
        for (WearableListenerService peer : peers) {
            peer.onPeerConnected(new LinkNode(id));
            service.onPeerConnected(new LinkNode(idOf(peer)));
        }
    }

    void detach(WearableListenerService service) {
        String id = idOf(service);
        List<WearableListenerService> peers;
        synchronized (this) {
            if (_nodes.get(id) != service) {
                return;
            }
            _nodes.remove(id);
            peers = new ArrayList<WearableListenerService>(_nodes.values());
        }
        for (WearableListenerService peer : peers) {
            peer.onPeerDisconnected(new LinkNode(id));
        }
    }

    /** The node that a client speaks for, or null when it was not built by a node's service. */
    private synchronized String localNodeId(GoogleApiClient client) {
        for (Map.Entry<String, WearableListenerService> node : _nodes.entrySet()) {
            if (node.getValue() == client.getContext()) {
                return node.getKey();
            }
        }
        return null;
    }

    @Override
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        final List<Node> nodes = new ArrayList<Node>();
        // A connected client lists every other attached node; no reachability check is made.
        final Status status = client.isConnected() ? Status.SUCCESS : Status.FAILURE;
        if (client.isConnected()) {
            String local = localNodeId(client);
            synchronized (this) {
                for (String id : _nodes.keySet()) {
                    if (!id.equals(local)) {
                        nodes.add(new LinkNode(id));
                    }
                }
            }
        }
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return nodes;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    @Override
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, final String path, final byte[] data) {
        WearableListenerService target;
        final int requestId;
        synchronized (this) {
            target = client.isConnected() ? _nodes.get(nodeId) : null;
            requestId = ++_requestId;
        }
        final Status status = (target != null) ? Status.SUCCESS : Status.FAILURE;
        if (target != null) {
            final String source = localNodeId(client);
            // Delivered synchronously on the caller's thread, unlike Play services, which calls a
            // listener service on a background thread after sendMessage returns.
            target.onMessageReceived(new MessageEvent() {
                @Override
                public String getPath() {
                    return path;
                }

                @Override
                public byte[] getData() {
                    return data;
                }

                @Override
                public String getSourceNodeId() {
                    return source;
                }
            });
        }
        return new PendingResult<SendMessageResult>(new SendMessageResult() {
            @Override
            public int getRequestId() {
                return requestId;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    @Override
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        LinkDataItem stored = null;
        List<WearableListenerService> nodes = Collections.emptyList();
        if (client.isConnected()) {
            String local = localNodeId(client);
            Uri uri = new Uri.Builder().scheme("wear").authority(local == null ? "" : local).path(request.getPath()).build();
            stored = new LinkDataItem(uri, request.getDataMap().copy());
            synchronized (this) {
                _dataItems.put(request.getPath(), stored);
                nodes = new ArrayList<WearableListenerService>(_nodes.values());
            }
        }
        final LinkDataItem item = stored;
        // Every attached node here, the sender's own service included, gets onDataChanged at once
        // on this thread; Play services delivers data events asynchronously.
        for (WearableListenerService node : nodes) {
            List<DataEvent> events = new ArrayList<DataEvent>();
            events.add(new DataEvent() {
                @Override
                public int getType() {
                    return TYPE_CHANGED;
                }

                @Override
                public DataItem getDataItem() {
                    return item;
                }
            });
            node.onDataChanged(new DataEventBuffer(events));
        }
        final Status status = (item != null) ? Status.SUCCESS : Status.FAILURE;
        return new PendingResult<DataItemResult>(new DataItemResult() {
            @Override
            public DataItem getDataItem() {
                return item;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    static final class LinkNode implements Node {
        private final String _id;

        LinkNode(String id) {
            _id = id;
        }

        @Override
        public String getId() {
            return _id;
        }
    }

    static final class LinkDataItem implements DataItem {
        private final Uri _uri;
        private final DataMap _dataMap;

        LinkDataItem(Uri uri, DataMap dataMap) {
            _uri = uri;
            _dataMap = dataMap;
        }

        @Override
        public Uri getUri() {
            return _uri;
        }

        DataMap getDataMap() {
            return _dataMap;
        }
    }
}
