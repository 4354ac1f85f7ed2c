/*
 * Carries the anchor, number and type of an advertised channel in a "channelAdvertised" session
 * event.
 */
package com.seltaren.platform.MCAPI;

public class ChannelAdvertiseEvent extends MSessionEvent {

public int anchor;
public int number;
public int channelType;

public ChannelAdvertiseEvent(IMSessionState session, int anchor, int number, int channelType)
{
    super(session, "channelAdvertised");

    this.anchor = anchor;
    this.number = number;
    this.channelType = channelType;
}

};
