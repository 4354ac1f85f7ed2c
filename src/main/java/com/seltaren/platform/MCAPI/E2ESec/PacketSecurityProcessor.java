/*
 * Adds and checks end-to-end protection on packets and epochs, using crypto objects from the
 * association manager, looked up by channel when sending and by SPI when receiving. A protected
 * payload is laid out as an optional 4-byte sequence number, a 4-byte nonce when secrecy is on,
 * the data (encrypted when secrecy is on), and a 4-byte ICV when integrity is on. The IV joins the
 * stream id, packet id and nonce, and the ICV is an HMAC digest over a header, that IV and the
 * data after the nonce, folded to 4 bytes by XOR. Epochs get a similar 4-byte ICV packed with the
 * channel's epoch SPI into their security field.
 */
package com.seltaren.platform.MCAPI.E2ESec;

import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.crypto.SecureRandom;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.platform.routingLayer.Epoch;
import com.seltaren.platform.routingLayer.EpochPacket;
import com.seltaren.platform.transportLayer.ChannelUUId;

public class PacketSecurityProcessor implements IPacketSecurityProcessor {
    final static public int COMPACT_IV_SIZE=4;
    final static public int COMPACT_ICV_SIZE=4;

    private final ISecurityAssociationManager _sam;

    /**
     * Made once per processor and sent with every packet it protects; the stream and packet ids in
     * the IV are what change between packets.
     */
    private byte _myNonce[] = new SecureRandom().generateSeed(COMPACT_IV_SIZE);

    public PacketSecurityProcessor(ISecurityAssociationManager aSam) {
        _sam = aSam;
    }

    public void protectEpoch(ChannelUUId aChannel, Epoch anEpoch) {
        // calculate epoch integrity/authenticity (depening on algorithm) and
        // set epoch.security
        ChannelCryptos mc = _sam.getChannelCryptos(
            aChannel.number
        );

        // An epoch SPI of 0 leaves the epoch's security field untouched.
        if (mc.epochSpi != 0) {
            final int content =
                _calcEpochICV(mc.epochCrypto, aChannel, anEpoch);
            anEpoch.security = SecInfo.toLong(mc.epochSpi, content);
        }
    }

    public boolean processEpoch(ChannelUUId aChannel, Epoch anEpoch) {
        final int spi = SecInfo.getSpi(anEpoch.security);
        final int icv = SecInfo.getICV(anEpoch.security);
        boolean retVal = false;

        IE2ECrypto crypto = _sam.getCrypto(spi);

        // When the crypto has integrity off, the computed ICV is 0, so only a stored ICV of 0
        // matches.
        retVal = _calcEpochICV(crypto, aChannel, anEpoch) == icv;

        return retVal;
    }

    /**
     *
     * @param channel int
     * @param epkt EpochPacket
     * @param mode int
     */
    public void protectPacket(int channel, EpochPacket epkt, int mode) {
        ChannelCryptos mc = _sam.getChannelCryptos(channel);
        IE2ECrypto crypto = mc.packetCrypto;
        if (crypto == null) {
            throw new COLException(this, "Missing packet crypto for channel " +
                                   channel);
        }

        com.seltaren.foundation.utils.DataBuffer orig_payload = epkt.
            payload;
        com.seltaren.foundation.utils.DataBuffer new_payload = new
            DataBuffer();

        try {
            int iseqno = 0;

            // mode 1: payload starts with a sequence number
            if (mode == 1) {
                iseqno = orig_payload.readInt();
                new_payload.writeInt(iseqno);
            }
            // Length of the data alone, after any sequence number; it goes into the ICV header and
            // matches the data_len the receiver computes, since CTR keeps the length.
            int plen = orig_payload.available(); // total payload len
            int iv_size = crypto.getIVSize();

            if (crypto.secrecyEnabled()) {
                new_payload.write(_myNonce);

            }
            // Start of the data after sequence number and nonce; the digest starts here, so it
            // covers the ciphertext and not the nonce, which enters through the IV.
            final int data_off = new_payload.getPosition();
            DataBuffer iv = null;

            if (crypto.secrecyEnabled()) {
                iv = expandIV(
                    epkt.getStreamId(),
                    epkt.getID(),
                    _myNonce, 0,
                    iv_size);
                crypto.encrypt(iv, new_payload, orig_payload,
                               orig_payload.available());
            }
            else {
                new_payload.append(orig_payload);
            }
            // Marks the source payload as fully consumed.
            orig_payload.setPosition(orig_payload.getLength());

            if (crypto.integrityEnabled()) {
                DataBuffer hdr = new DataBuffer();
                // Modes other than 1 and -1 hash a sequence number of 0, so sender and receiver
                // must use the same mode.
                if (mode != -1) {
                    hdr.writeInt(iseqno);
                }
                hdr.writeByte(mc.packetSpi);
                hdr.writeInt(epkt.getStreamId());
                hdr.writeInt(epkt.getID());

                hdr.writeInt(plen);

                hdr.setPosition(0);

                if (iv != null) {
                    iv.setPosition(0);
                }

                new_payload.setPosition(data_off);
                byte[] digest = crypto.digest(new com.seltaren.foundation.
                    utils.DataBuffer[] {
                    hdr,
                    iv, // 1st block is hashed as is
                    new_payload} );

                // Digest reading moved the position, so it is sent to the end before the ICV is
                // appended.
                new_payload.setPosition(new_payload.getLength());
                new_payload.writeInt(compactICV(digest));
            }
        }
        catch (Exception e) {
            throw new COLException(this, "Cannot protect packet", e);
        }

        new_payload.setPosition(0);
        epkt.payload = new_payload;
        epkt.spi = mc.packetSpi;
    }

    /**
     *
     * @param epkt EpochPacket
     * @param mode int
     */
    public void processPacket(EpochPacket epkt, int mode) {
        IE2ECrypto crypto = _sam.getCrypto(epkt.spi);
        if (crypto == null) {
            throw new COLException(this, "crypto[" + epkt.spi + "] not found");
        }

        com.seltaren.foundation.utils.DataBuffer orig_payload = epkt.
            payload;
        com.seltaren.foundation.utils.DataBuffer new_payload = new
            DataBuffer();

        try {
            int iseqno = 0;
            if (mode == 1) {
                iseqno = orig_payload.readInt();
                new_payload.writeInt(iseqno);
            }
            int iv_size = crypto.getIVSize();
            // Example with mode 1, secrecy and integrity, and 20 data bytes: total length 32,
            // data_off 4 + 4 = 8, plen 32 - 4 = 28, data_len 20.
            int data_off = orig_payload.getPosition();
            int plen = orig_payload.getLength();

            // skip the nonce in front and the ICV at the end
            if (crypto.secrecyEnabled()) {
                data_off += COMPACT_IV_SIZE;
            }
            if (crypto.integrityEnabled()) {
                plen -= COMPACT_ICV_SIZE;
            }

            int data_len = plen - data_off;

            if (data_len < 0) {
                throw new COLException(this, "packet data length is 0");
            }

            DataBuffer iv = null;

            if (crypto.secrecyEnabled()) {
                // The nonce is read from the current position, which is just past the sequence
                // number.
                iv = expandIV(
                    epkt.getStreamId(),
                    epkt.getID(),
                    orig_payload.getBuffer(),
                    orig_payload.getPosition(),
                    iv_size);

                orig_payload.setPosition(data_off);
                crypto.decrypt(iv, new_payload, orig_payload, data_len);
            }
            else {
                new_payload.write(orig_payload.getBuffer(), data_off, data_len);
            }
            if (crypto.integrityEnabled()) {
                DataBuffer hdr = new DataBuffer();
                if (mode != -1) {
                    hdr.writeInt(iseqno);
                }

                hdr.writeByte(epkt.spi);
                hdr.writeInt(epkt.getStreamId());
                hdr.writeInt(epkt.getID());

                hdr.writeInt(data_len);

                orig_payload.setPosition(plen);
                // The payload is cut to plen so the digest, run from data_off, stops before the
                // ICV; the ICV is written back afterwards so the received buffer keeps its full
                // content.
                int icv = orig_payload.readInt();
                orig_payload.setLength(plen);

                hdr.setPosition(0);
                if (iv != null) {
                    iv.setPosition(0);
                }

                orig_payload.setPosition(data_off);
                byte[] digest = crypto.digest(new com.seltaren.foundation.
                    utils.DataBuffer[] {
                    hdr,
                    iv,
                    orig_payload} );
                orig_payload.setPosition(plen);
                orig_payload.writeInt(icv);

                int mycompact = compactICV(digest);

                // A mismatch throws and epkt.payload keeps the received bytes.
                if (mycompact != icv) {
                    throw new COLException(this, "processPacket(): ICV mismatch");
                }
            }
        }
        catch (Exception e) {
            throw new COLException(this, "Cannot process packet", e);
        }

        new_payload.setPosition(0);
        epkt.payload = new_payload;
    }

    private int _calcEpochICV(
        IE2ECrypto aCrypto,
        ChannelUUId aChannel,
        Epoch anEpoch) {

        if (aCrypto == null) {
            throw new COLException(this, "Missing epoch crypto for channel " +
                                   aChannel);
        }
        int retVal = 0;

        if (aCrypto.integrityEnabled()) {
            DataBuffer hash = new DataBuffer();
            try {
                // The epoch ICV covers the serialized channel, the epoch id and each working uid
                // in the order toArray returns them.
                aChannel.serialize(hash);
                hash.writeInt(anEpoch.getID());

                if(anEpoch.working != null && !anEpoch.working.isEmpty()){
                    int [] uids = anEpoch.working.toArray(true);
                    for(int idx = 0; idx < uids.length; idx++)
                        hash.writeInt(uids[idx]);
                }
                hash.rewind();
                byte[] digest = aCrypto.digest( new com.seltaren.foundation.
                                                 utils.DataBuffer[] {
                                                 hash});
                retVal = compactICV(digest);
            }
            catch (Exception e) {
                throw new COLException(this, "Cannot compute epoch icv", e);
            }
        }
        return retVal;
    }

    public static DataBuffer expandIV(int streamid, int packetid, byte[] buf,
                                      int off, int iv_size) throws Exception {
        // Holds 12 bytes: stream id, packet id and the 4 nonce bytes taken from buf at off.
        DataBuffer iv = new DataBuffer(iv_size);
        iv.writeInt(streamid);
        iv.writeInt(packetid);
        iv.write(buf, off, COMPACT_IV_SIZE);
        iv.setPosition(0);
        return iv;
    }

    public static int compactICV(byte[] digest) throws Exception {
        int retVal = 0;
        if (digest == null || digest.length == 0) {
        }
        else {
            // A null or empty digest yields 0; other lengths must be whole 4-byte blocks.
            if(digest.length % COMPACT_ICV_SIZE != 0)
                throw new Exception("Invalid ICV size");

            int b0 = 0;
            int b1 = 0;
            int b2 = 0;
            int b3 = 0;
            for (int idx = 0, block_num = digest.length/COMPACT_ICV_SIZE; block_num != 0; block_num--) {
                b0 ^= digest[idx++];
                b1 ^= digest[idx++];
                b2 ^= digest[idx++];
                b3 ^= digest[idx++];
            }
            // XOR of the 4-byte blocks, big-endian: digest 01 02 03 04 10 20 30 40 gives
            // 0x11223344; a 20-byte HMAC-SHA1 digest folds 5 blocks.
            retVal = (b0 << 24) | ((b1 & 0xff) << 16) |
                ((b2 & 0xff) << 8) | (b3 & 0xff);
        }

        return retVal;
    }
}
