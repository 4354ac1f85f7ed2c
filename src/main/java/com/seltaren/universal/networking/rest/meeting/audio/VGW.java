package com.seltaren.universal.networking.rest.meeting.audio;

/**
 * Represents a voice gateway server.
 */
public class VGW {
    /** The IP address of the gateway. */
    private String _ip;
    /** The name of the gateway. */
    private String _name;

    /**
     * Both values are stored as given and stay null until their setters run.
     */
    public String getIp() {
        return _ip;
    }

    public String getName() {
        return _name;
    }

    public void setIp(String ip) {
        this._ip = ip;
    }

    public void setName(String name) {
        this._name = name;
    }
}
