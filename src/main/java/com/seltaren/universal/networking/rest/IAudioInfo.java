/*
 * Declares the audio details of a meeting as paired getters and setters. These cover the supported
 * and initial modes, dial-in phone numbers and access codes, VoIP tickets, codecs, server
 * addresses and ports, and several flags. Implementations carry the values; the interface only
 * fixes their names and types.
 */
package com.seltaren.universal.networking.rest;

import com.seltaren.universal.networking.rest.meeting.audio.AccessCodes;
import com.seltaren.universal.networking.rest.meeting.audio.Codec;
import com.seltaren.universal.networking.rest.meeting.audio.Modes;
import com.seltaren.universal.networking.rest.meeting.audio.PhoneNumber;
import com.seltaren.universal.networking.rest.meeting.audio.PrivateMessages;
import com.seltaren.universal.networking.rest.meeting.audio.VGW;
import com.seltaren.universal.networking.rest.meeting.audio.VoipTickets;

import java.util.List;

public interface IAudioInfo
{
    /*
     * Audio stuff device Info
     */
    String getSupportedModes();

    /**
     * The port is a single boxed Integer, so it can be null, while the related addresses and VGW
     * ports are lists.
     */
    Integer getFepPort();

    Modes getModes();

    List<PhoneNumber> getPhoneNumbers();

    String getSessionCorrelationKey();

    List<Integer> getVgwPorts();

    List<String> getFepIps();

    List<VGW> getVgws();

    /**
     * No setter matches isHybrid, so its value depends entirely on how an implementation fills or
     * computes it.
     */
    boolean isHybrid();

    List<Codec> getCodecs();

    String getAudioType();

    boolean isPrivate();

    String getAccessCode();

    Integer getAudioPin();

    boolean isPstn();

    String getInitialMode();

    String getSpeakerAuthToken();

    VoipTickets getVoipTickets();

    /**
     * The getter returns a primitive boolean but setVoip takes a Boolean. An implementation
     * therefore decides what a null argument reads back as; the same holds for isPrivate and
     * isPstn.
     */
    boolean isVoip();

    AccessCodes getAccessCodes();

    PrivateMessages getPrivateMessages();

    String getPrivateMessage();

    String getItfBillingId();

    Integer getVCBPort();

    String getVCBIP();

    /**
     * These flags, getDtx and isDisableUdp return boxed Boolean, so null is a possible third state
     * distinct from false.
     */
    Boolean getAsUpdates();

    Boolean getRtUpdates();

    Boolean getDtx();

    Boolean isDisableUdp();

    void setAsUpdates( Boolean asUpdates );

    void setRtUpdates( Boolean rtUpdates );

    void setVoipTickets( VoipTickets voipTickets );

    void setSpeakerAuthToken( String speakerAuthToken );

    void setItfBillingId( String itfBillingId );

    void setDtx( Boolean dtx );

    void setFepIps( List<String> fepIps );

    void setFepPort( Integer fepPort );

    void setVgwPorts( List<Integer> vgwPorts );

    void setVgws( List<VGW> vgws );

    void setVoip( Boolean voip );

    void setPrivate( Boolean isPrivate );

    void setAudioPin( Integer audioPin );

    void setAccessCode( String accessCode );

    void setPhoneNumbers( List<PhoneNumber> phoneNumbers );

    void setPstn( Boolean pstn );

    void setSupportedModes( String supportedModes );

    void setModes( Modes modes );

    void setCodecs( List<Codec> codecs );

    void setAudioType( String audioType );

    void setInitialMode( String initialMode );

    void setVCBPort( Integer vCBPort );

    void setVCBIP( String vCBIP );

    void setAccessCodes( AccessCodes accessCodes );

    void setPrivateMessages( PrivateMessages privateMessages );

    void setPrivateMessage( String privateMessage );

    void setSessionCorrelationKey( String sessionCorrelationKey );

    void setDisableUdp( Boolean disabledUdp );
}
