package com.seltaren.sharedlib;

import com.seltaren.foundation.event.EventDispatcher;
import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.MCAPI.IChannelListener;
import com.seltaren.platform.MCAPI.IMChannel;
import com.seltaren.platform.MCAPI.IMSession;
import com.seltaren.platform.MCAPI.MEpoch;
import com.seltaren.platform.MCAPI.MPacket;
import com.seltaren.sharedlib.sharedspaces.ISharedSpace;
import com.seltaren.sharedlib.sharedspaces.ISharedSpaceListener;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Test doubles for what the shared components sit on: a session with a clock and an event
 * dispatcher, and a shared space that hands what one participant sets, as the wire carries it, to
 * the listeners of another.
 */
final class Wire {
    private Wire() {
    }

    /** A joined session of the given participant; time is read from clock[0]. */
    static IMSession session(final int participantId, final long[] clock) {
        return session(participantId, clock, null);
    }

    /** The same, subscribing to {@code channel} whatever the channel number. */
    static IMSession session(final int participantId, final long[] clock, final IMChannel channel) {
        final EventDispatcher events = new EventDispatcher();
        return (IMSession) Proxy.newProxyInstance(Wire.class.getClassLoader(), new Class<?>[] {IMSession.class},
                (Object proxy, Method method, Object[] args) -> {
                    switch (method.getName()) {
                        case "getTime": return clock[0];
                        case "getParticipantId": return participantId;
                        case "getState": return "JOINED";
                        case "subscribe": return channel;
                        default:
                            return EventDispatcher.class.getMethod(method.getName(), method.getParameterTypes()).invoke(events, args);
                    }
                });
    }

    /**
     * One participant's view of the shared space: what it sets goes, as the wire carries it, to
     * its own listeners (as SharedSpace tells them at once) and to those of {@code remote}.
     */
    static class Space implements ISharedSpace {
        final Map<String, ISharedSpaceListener> listeners = new HashMap<>();
        final int participantId;
        Space remote;

        Space(int participantId) {
            this.participantId = participantId;
        }

        /** Another participant's view of the same space as {@code remote}'s. */
        Space(int participantId, Space remote) {
            this(participantId);
            this.remote = remote;
            remote.remote = this;
        }

        public void start() {
        }

        public boolean isStarted() {
            return true;
        }

        public void dispose() {
        }

        public void setSharedObject(String name, ECContainer value) throws java.io.IOException {
            ECContainer received = new ECContainer();
            received.unserializeFromByteArray(value.serializeToByteArray());
            for (Space space : new Space[] {this, remote}) {
                ISharedSpaceListener listener = space.listeners.get(name);
                if (listener != null) {
                    listener.changeSharedObjectEvent(name, participantId, received);
                }
            }
        }

        public void removeSharedObject(String name) {
        }

        public void registerListener(String name, ISharedSpaceListener listener) {
            listeners.put(name, listener);
        }

        public void unregisterListener(String name, ISharedSpaceListener listener) {
            listeners.remove(name);
        }
    }

    /**
     * One participant's end of a channel. Packets sent are kept on the wire that both ends share;
     * epochs wait until {@link #deliver()} hands them, as sent, to the other end's listener.
     */
    static class Channel implements IMChannel {
        final int stream;
        final Map<String, byte[]> wire;
        final List<MEpoch> sent = new ArrayList<>();
        Channel remote;
        IChannelListener listener;
        private int nextPacketId = 1;

        Channel(int stream, Map<String, byte[]> wire) {
            this.stream = stream;
            this.wire = wire;
        }

        void deliver() {
            for (MEpoch epoch : sent) {
                remote.listener.handleEpoch(remote, epoch);
            }
            sent.clear();
        }

        public int getAnchor() {
            return 0;
        }

        public int getNumber() {
            return 20;
        }

        public void subscribe(IChannelListener listener) {
            this.listener = listener;
        }

        public void unsubscribe() {
            listener = null;
        }

        public MPacket getPacket(int streamId, int id) {
            byte[] data = wire.get(streamId + ":" + id);
            if (data == null) {
                return null;
            }
            DataBuffer buffer = new DataBuffer();
            buffer.setBuffer(data);
            return new MPacket(streamId, id, buffer);
        }

        public Vector getPackets(int streamId, IntegerSet ids) {
            throw new UnsupportedOperationException();
        }

        public int createPacketId() {
            return nextPacketId++;
        }

        public MEpoch createEpoch() {
            return new MEpoch(stream);
        }

        public MPacket createPacket(MEpoch epoch, DataBuffer data) {
            MPacket packet = new MPacket(stream, createPacketId(), data);
            if (epoch.working == null) {
                epoch.working = new IntegerSet();
            }
            epoch.working.add(packet.getId());
            return packet;
        }

        public boolean sendPacket(MPacket packet) {
            wire.put(stream + ":" + packet.getId(), packet.data.toByteArray());
            return true;
        }

        public boolean sendEpoch(MEpoch epoch) {
            sent.add(new MEpoch(stream, epoch.working == null ? null : new IntegerSet(epoch.working)));
            return true;
        }

        public boolean sendEpochAtomic(Vector packets) {
            sent.add(new MEpoch(stream));
            return true;
        }
    }
}
