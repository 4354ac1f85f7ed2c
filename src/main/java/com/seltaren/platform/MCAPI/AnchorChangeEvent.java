/*
 * Carries an anchor number and a channel number in an "anchorChanged" session event, and adds both
 * to the base event's string form.
 */
package com.seltaren.platform.MCAPI;

public class AnchorChangeEvent extends MSessionEvent {

public int anchor;

public int channel;

@Override
public String toString()
{
    return super.toString() +
        " [anchor=" + anchor +
        " channel=" + channel +
        "]";
}

public AnchorChangeEvent(IMSessionState session, int anchor, int channel)
{
    super(session, "anchorChanged");

    this.anchor = anchor;
    this.channel = channel;
}

};
