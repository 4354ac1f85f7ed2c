/*
 * A session variant that creates every channel as a SecureChannel sharing one PacketProtector, and
 * keeps security associations (AesHmacCrypto) in a table keyed by id. Id 0 is preloaded with no
 * cipher and no MAC, and setupCrypto refuses to replace it. One inbound/outbound pair serves every
 * delivery index except the one set by setWindow, which gets its own pair. Ids missing from the
 * table can be requested on demand from a registered provider.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

/**
 * A secure client session.
 */
public class SecureSession extends ClientSession implements ChannelRegistry, SessionManager {
    private IntKeyMap saTable = new IntKeyMap();
    private ChannelSlots defaultSa = new ChannelSlots();
    private int specialChannel = 0;
    private ChannelSlots specialSa = new ChannelSlots();
    private SessionEventHandler saProvider = null;
    private PacketProtector listener = new PacketProtector(this);

    public SecureSession(ScheduleContainer scheduleContainer) {
        super(scheduleContainer);
        // The null association under id 0 exists from construction, so lookups of 0 always
        // succeed.
        saTable.store(0, new AesHmacCrypto(CryptoType.NO_CIPHER, null, CryptoType.NO_MAC, null));
    }

    // Override from ClientSession
    @Override
    protected ChannelImpl createChannel(int type, ChannelId channelKey) {
        return new SecureChannel(type, channelKey, listener, transport);
    }

    @Override
    public void setEventListener(SessionEventHandler listener) {
        synchronized (lock) {
            saProvider = listener;
        }
    }

    @Override
    public void setChannelState(int secInbound, int secOutbound) {
        synchronized (lock) {
            if ((secInbound == 0) || (secOutbound == 0)) {
                Log2.warn("SecureSession: Setting NULL SA as default -- this by-passes E2Esec.");
            }
            defaultSa.firstId = secInbound;
            // Ids not yet in the table store null in the slot until setupCrypto registers them.
            defaultSa.first = (Channel) saTable.find(secInbound);
            defaultSa.secondId = secOutbound;
            defaultSa.second = (Channel) saTable.find(secOutbound);
        }
    }

    @Override
    public void setWindow(int channelIndex, int secInbound, int secOutbound) {
        synchronized (lock) {
            // Only one special channel can be configured; a second call throws.
            if (specialChannel != 0) {
                throw new SetException(this, "SA already set for special channel");
            }
            specialChannel = channelIndex;
            specialSa.firstId = secInbound;
            specialSa.first = (Channel) saTable.find(secInbound);
            specialSa.secondId = secOutbound;
            specialSa.second = (Channel) saTable.find(secOutbound);
        }
    }

    @Override
    public void setupCrypto(int saId, CryptoType cipherAlgo, DataBuffer cipherKey,
                            CryptoType macAlgo, DataBuffer macKey) {
        synchronized (lock) {
            if (saId == 0) {
                throw new SetException(this, "NULL SA is reserved");
            }
            AesHmacCrypto sa = new AesHmacCrypto(cipherAlgo, cipherKey, macAlgo, macKey);
            saTable.store(saId, sa);
            // Each new association is offered to both slot sets, so slots set up earlier by id can
            // pick it up.
            defaultSa.assignChannel(saId, sa);
            specialSa.assignChannel(saId, sa);
        }
    }

    @Override
    public Channel getChannel(int saId) {
        synchronized (lock) {
            if (saTable.find(saId) == null) {
                if (saProvider == null) {
                    return null;
                } else {
                    // The provider is called while the lock is held.
                    saProvider.onSessionEvent(this, saId);
                    // The provider is expected to register the SA; if it did not,
                    // the lookup below returns null.
                }
            }
            return (Channel) saTable.find(saId);
        }
    }

    @Override
    public ChannelSlots getChannelSlots(int deliveryIndex) {
        // specialChannel starts at 0, so before setWindow is called, index 0 selects specialSa.
        return (deliveryIndex == specialChannel) ? specialSa : defaultSa;
    }
}
