package com.seltaren.platform.routingLayer;

import java.util.Vector;

/*
 * This interface provides the methods needed to control a multicast policy
 *
 */
public interface IDeliveryPolicy {

  /**
   * Indicates that a peer carries the respective delivery policy stream
   * @param aPeerState
   */
  void carry(IPeerState aPeerState);

  /**
   * Disseminates an epoch message
   * @param epochMessage A message to disseminate
   * @param throughPeerId An id of the peer the message came through
   */
  public void push(EpochMessage epochMessage, int throughPeerId);

  /**
   * @return An epoch or null
   */
  Epoch getEpoch();

  /**
   * @return An epoch source id
   */
  int getEpochSource();

  /**
   * @param packetID An id of the packet
   * @return An EpochPacket if found or null
   */
  EpochPacket getPacket(int packetID);

  /**
   * @return A vector of packets
   */
  Vector getPackets();

}
