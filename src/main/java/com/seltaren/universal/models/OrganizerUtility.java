/*
 * Builds and exchanges the audio setup an organizer holds, so that a newly promoted participant
 * receives it. Promotion asks the session to promote the participant, then packs the delegation
 * token and, unless the initial mode is Private, the audio parameters from the shared MeetingModel
 * into a container sent as a private chat message tagged RMP with type 0. On the receiving side,
 * onNewMessage takes such a message, stores the delegation token and, unless its own initial mode
 * is Private, copies the parameters back into the shared audio and session info. Both directions
 * pick a V1 or V2 key layout from the meeting build number, so sender and receiver must see the
 * same layout for the keys to match.
 */
package com.seltaren.universal.models;

import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.MCAPI.IMSession;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.IAudioInfo;
import com.seltaren.universal.networking.rest.ISessionInfo;
import com.seltaren.universal.networking.rest.meeting.audio.Codec;
import com.seltaren.universal.networking.rest.meeting.audio.PhoneNumber;
import com.seltaren.universal.networking.rest.meeting.audio.VGW;
import com.seltaren.universal.services.ChatService;
import com.seltaren.universal.services.IChatService;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

public class OrganizerUtility implements IOrganizerUtility, IChatService.IPrivateMessageListener
{
   /**
    * Tag that marks organizer-parameter messages; it is compared case-insensitively on receipt and
    * sent exactly as written.
    */
   private final String RMP = "RMP";
   
   /**
    * Used both to receive and to send RMP messages; taken from the ChatService singleton rather
    * than injected.
    */
   private IChatService _chatService;
  
   /**
    * Supplies the auth header written into the V1 conference params; it is filled by RoboGuice in
    * the constructor, so it is null until injectMembers has run.
    */
   private @Inject IOrganizerModel _organizeModel;
   
   
   /**
    * Injection runs first and listener registration last, so any callback through this
    * registration finds both fields already set.
    */
   public OrganizerUtility()
   {
      RoboGuice.getInjector(ApplicationModel.getInstance().getContext()).injectMembers(this);
      _chatService = ChatService.getInstance();
      _chatService.registerListener(this);      
   }
   
   /**
    * Dispatches to the builder whose key layout matches the meeting build; a version other than 1
    * or 2 throws, but getAudioParametersVersion returns only those two.
    */
   private ECContainer getAudioParamatersContainer()
   {
      ECContainer audioParams;
      int version = getAudioParametersVersion();
      
      if(version == 1)
         audioParams = getAudioParametersContainerV1();
      else if(version == 2)
         audioParams = getAudioParametersContainerV2();
      else
         throw new RuntimeException("Audio parameter version is an unexpected value. (Value=" + version + ")");
         
      return audioParams;
   }
   
   /**
    * Builds the V1 layout, whose keys are capitalized (CommParams, ConferenceParams,
    * ModeratorInfo, VCBParams, Codec, Options, VCB). Unlike V2, it also carries the organizer auth
    * header, the session correlation key, the user id and a filled vgwList. Phone numbers and
    * codecs are collected into HashSets, so their order is not preserved.
    */
   private ECContainer getAudioParametersContainerV1()
   {
      IAudioInfo audioInfo = MeetingModel.getInstance().getAudioInfo();
      
      Set<ECContainer> phoneInfoSet = new HashSet<ECContainer>();
      // Phone numbers are read without a null check, so a null list throws out of this method
      // instead of being logged.
      ListIterator<PhoneNumber> itr = audioInfo.getPhoneNumbers().listIterator();
      while(itr.hasNext())
      {
         PhoneNumber number = itr.next();
         
         ECContainer phoneElem = new ECContainer();
         // The country code goes under the description key; the V1 parser never reads PhoneInfo
         // back.
         phoneElem.setString("description",number.getCountryCode());
         phoneElem.setString("number",number.getNumber());
         phoneInfoSet.add(phoneElem);   
      }
      
      ECContainer moderatorInfoElem = new ECContainer();      
      moderatorInfoElem.setContainerSetAsList("PhoneInfo",phoneInfoSet);
      moderatorInfoElem.setString("accessCode",audioInfo.getAccessCode());
      moderatorInfoElem.setBase64("authToken",audioInfo.getSpeakerAuthToken());

      Set<ECContainer> codecSet = new HashSet<ECContainer>();
      // A failure here is logged, and codecSet keeps whatever was added before it, so the rest of
      // the message is still built.
      try
      {
         List<Codec> codecList = MeetingModel.getInstance().getAudioInfo().getCodecs();
         ListIterator<Codec> itrCodecs = null;
         // A null codec list yields an empty Codec list rather than an error.
         if(codecList != null)
         {
            itrCodecs = codecList.listIterator();
            while(itrCodecs.hasNext())
            {
               Codec codecElem = itrCodecs.next();
               
               ECContainer codec = new ECContainer();
               codec.setInt("bitrate",codecElem.getBitrate());
               codec.setInt("channels",codecElem.getChannels());
               codec.setInt("frameLength",codecElem.getFrameLength());
               codec.setString("name",codecElem.getName());
               codec.setInt("payloadType",codecElem.getPayloadType()); 
               codec.setInt("samplingRate",codecElem.getSamplingRate());
               
               codecSet.add(codec);
            }
         }
      }
      catch(Exception e)
      {
         Log.error("Error unmarshalling codec JSON object",e);
      }
      
      ECContainer optionsElem = new ECContainer();
      optionsElem.setBool("asUpdates",audioInfo.getAsUpdates());
      optionsElem.setBool("dtx",audioInfo.getDtx());
      optionsElem.setBool("rtUpdates",audioInfo.getRtUpdates());
      
      ECContainer vcbElem = new ECContainer();      
      vcbElem.setString("ipAddr",audioInfo.getVCBIP()); 
      vcbElem.setInt("port",audioInfo.getVCBPort());
      
      ECContainer vCBParams = new ECContainer();
      vCBParams.setContainerSetAsList("Codec",codecSet);
      vCBParams.setContainer("Options",optionsElem);      
      vCBParams.setContainer("VCB",vcbElem);
      
      ECContainer conferenceParams = new ECContainer();
      conferenceParams.setContainer("ModeratorInfo",moderatorInfoElem);
      conferenceParams.setContainer("VCBParams",vCBParams);            
      // This is the organizer's own auth header, separate from the speaker token stored under
      // ModeratorInfo.
      conferenceParams.setBase64("authToken",_organizeModel.getAuthHeader());
      conferenceParams.setString("initialMode",audioInfo.getInitialMode());
      conferenceParams.setString("privateMessage",audioInfo.getPrivateMessage());
      conferenceParams.setString("sessionCorrelationKey",audioInfo.getSessionCorrelationKey());
      conferenceParams.setString("supportedModes",audioInfo.getSupportedModes());       
      // The user id comes from session info; the V1 parser writes it back into the receiver's
      // session info.
      conferenceParams.setString("userId",MeetingModel.getInstance().getSessionInfo().getUserId());
      
      Set<ECContainer> vgwList = new HashSet<ECContainer>();
      // All VGWs and all ports are packed into one vgwList entry. The list therefore holds exactly
      // one element, unless something in this block throws, in which case it is sent empty because
      // the add comes last.
      try
      {
         List<VGW> vgws = audioInfo.getVgws();
         ECContainer vgwListElem = new ECContainer();
         Set<ECContainer> ipIspListElem = new HashSet<ECContainer>();
         
         ListIterator<VGW> itVgws = vgws.listIterator();

         while(itVgws.hasNext())
         {
            VGW vgwElem = itVgws.next();
            
            ECContainer ipIspElem = new ECContainer();
            ipIspElem.setString("ip",vgwElem.getIp());
            ipIspElem.setString("isp",vgwElem.getName());
            
            ipIspListElem.add(ipIspElem);
         }

         List<Integer> ports = audioInfo.getVgwPorts();
         ListIterator<Integer> itrPorts = ports.listIterator();

         IntegerSet portsListElem = new IntegerSet();
         while(itrPorts.hasNext())
         {
            portsListElem.add(itrPorts.next());            
         }
         
         vgwListElem.setContainerSetAsList("ipIspList",ipIspListElem);
         vgwListElem.setIntegerSetAsList("ports",portsListElem);
         
         vgwList.add(vgwListElem);
      }
      catch(Exception e)
      {
         Log.error("Error unmarshalling vgwList JSON object",e);
      }
      
      ECContainer commParams = new ECContainer();
      commParams.setBool("disableUdp",audioInfo.isDisableUdp());
      commParams.setContainerSetAsList("vgwList",vgwList);
      
      ECContainer finalObj = new ECContainer();
      finalObj.setContainer("CommParams",commParams);
      finalObj.setContainer("ConferenceParams",conferenceParams);      

      return finalObj;
   }
   
   /**
    * Builds the V2 layout with lower-case keys (commParams, conferenceParams, moderatorInfo,
    * vcbParams, codecs, options, vcbInfo). It has no auth header, session correlation key or user
    * id, and vgwParams is always sent as an empty list.
    */
   private ECContainer getAudioParametersContainerV2()
   {
      IAudioInfo audioInfo = MeetingModel.getInstance().getAudioInfo();
      
      Set<ECContainer> phoneInfoSet = new HashSet<ECContainer>();
      ListIterator<PhoneNumber> itr = audioInfo.getPhoneNumbers().listIterator();
      while(itr.hasNext())
      {
         PhoneNumber number = itr.next();
         
         ECContainer phoneElem = new ECContainer();
         phoneElem.setString("description",number.getCountryCode());
         phoneElem.setString("number",number.getNumber());
         phoneInfoSet.add(phoneElem);   
      }
      
      ECContainer moderatorInfoElem = new ECContainer();      
      moderatorInfoElem.setContainerSetAsList("PhoneInfo",phoneInfoSet);
      moderatorInfoElem.setString("accessCode",audioInfo.getAccessCode());
      moderatorInfoElem.setBase64("authToken",audioInfo.getSpeakerAuthToken());

      Set<ECContainer> codecSet = new HashSet<ECContainer>();
      try
      {
         // Unlike V1, a null codec list throws here; the exception is caught and logged, leaving
         // codecs empty.
         List<Codec> codecList = audioInfo.getCodecs();
         ListIterator<Codec> itrCodecs = codecList.listIterator();
         while(itrCodecs.hasNext())
         {
            Codec codecElem = itrCodecs.next();
            
            ECContainer codec = new ECContainer();
            codec.setInt("bitrate",codecElem.getBitrate());
            codec.setInt("channels",codecElem.getChannels());
            codec.setInt("frameLength",codecElem.getFrameLength());
            codec.setString("name",codecElem.getName());
            codec.setInt("payloadType",codecElem.getPayloadType()); 
            codec.setInt("samplingRate",codecElem.getSamplingRate());
            
            codecSet.add(codec);
         }
      }
      catch(Exception e)
      {
         Log.error("Error unmarshalling codec JSON object",e);
      }
      
      ECContainer optionsElem = new ECContainer();
      optionsElem.setBool("asUpdates",audioInfo.getAsUpdates());
      optionsElem.setBool("dtx",audioInfo.getDtx());
      optionsElem.setBool("rtUpdates",audioInfo.getRtUpdates());
      
      ECContainer vcbElem = new ECContainer();      
      vcbElem.setString("ipAddr",audioInfo.getVCBIP()); 
      vcbElem.setInt("port",audioInfo.getVCBPort());
      
      ECContainer vCBParams = new ECContainer();
      vCBParams.setContainerSetAsList("codecs",codecSet);
      vCBParams.setContainer("options",optionsElem);      
      vCBParams.setContainer("vcbInfo",vcbElem);
      
      ECContainer conferenceParams = new ECContainer();
      conferenceParams.setContainer("moderatorInfo",moderatorInfoElem);
      conferenceParams.setContainer("vcbParams",vCBParams);
      conferenceParams.setString("initialMode",audioInfo.getInitialMode());
      conferenceParams.setString("privateMessage",audioInfo.getPrivateMessage());
      conferenceParams.setString("supportedModes",audioInfo.getSupportedModes());
      
      Set<ECContainer> vgwParamsSet = new HashSet<ECContainer>();      
            
      ECContainer commParams = new ECContainer();
      commParams.setBool("disableUdp",audioInfo.isDisableUdp());
      commParams.setContainerSetAsList("vgwParams",vgwParamsSet);
      
      ECContainer finalObj = new ECContainer();
      finalObj.setContainer("commParams",commParams);
      finalObj.setContainer("conferenceParams",conferenceParams);      

      return finalObj;
   }
   
   /**
    * Builds at or above 953 use V2 and everything below uses V1; for example, build 952 gives 1
    * and build 953 gives 2. Sender and receiver each run this against their own meeting info.
    */
   private int getAudioParametersVersion()
   {
      return MeetingModel.getInstance().getMeetingInfo().getBuild() >= 953 ? 2 : 1;
   }
   
   /**
    * Reads a V1 message back into the shared audio and session info. The vgw block has its own
    * try, and its setters run only at its end, so a failure there is logged and leaves the stored
    * VGWs and ports as they were. The later reads have no such guard: a failure ends parsing with
    * the fields read so far already set, and the exception reaches the handler in onNewMessage.
    */
   private void parseAudioParametersContainerV1(ECContainer containerRoot)
   {
      IAudioInfo audioInfo = MeetingModel.getInstance().getAudioInfo();      
      ISessionInfo sessionInfo = MeetingModel.getInstance().getSessionInfo();
      
      ECContainer audioParamaters = containerRoot.getContainer("AudioParameters");
      
      List<VGW> vgws = new ArrayList<VGW>();
      List<Integer> vgwPorts = new ArrayList<Integer>();
           
      try
      {
         // The IPs and ports of every vgwList entry are flattened into two lists, the reverse of
         // the single entry the V1 builder makes.
         Set<ECContainer> vgwListSet = audioParamaters.getContainer("CommParams").getContainerSetFromList("vgwList");
         
         Iterator<ECContainer> itrVgwList = vgwListSet.iterator();
         
         while(itrVgwList.hasNext())
         {
            ECContainer vgwListElem = itrVgwList.next();
            
            Set<ECContainer> ipIspListObj = vgwListElem.getContainerSetFromList("ipIspList");
            IntegerSet portsObj = vgwListElem.getIntegerSetFromList("ports");
            
            Iterator<ECContainer> itrIpIspList = ipIspListObj.iterator();
            
            while(itrIpIspList.hasNext())
            {
               ECContainer ipIspListElem = itrIpIspList.next();
               
               VGW vgw = new VGW();
               vgw.setIp(ipIspListElem.getString("ip"));
               vgw.setName(ipIspListElem.getString("isp"));
               
               vgws.add(vgw);
            }
            
            IntegerSet.Iterator itrPorts = portsObj.getIterator();
            
            while(itrPorts.hasNext())
            {
               vgwPorts.add(itrPorts.next());
            }
         }         
         
         // Both lists are replaced only after every entry has been read.
         audioInfo.setVgws(vgws);
         audioInfo.setVgwPorts(vgwPorts);
      }
      catch(Exception e)
      {
         Log.error("Error constructing vgwList JSON Array",e);
      }
      
      ECContainer commParams = audioParamaters.getContainer("CommParams");
      
      audioInfo.setDisableUdp(commParams.getBool("disableUdp"));
      commParams.getContainerSetFromList("vgwList");
            
      ECContainer conferenceParams = audioParamaters.getContainer("ConferenceParams");
      
      ECContainer moderatorInfo = conferenceParams.getContainer("ModeratorInfo");
      
      audioInfo.setAccessCode(moderatorInfo.getString("accessCode"));   
      audioInfo.setSpeakerAuthToken(moderatorInfo.getBase64("authToken"));         

      ECContainer vcbParams = conferenceParams.getContainer("VCBParams");
      Set<ECContainer> codecs = vcbParams.getContainerSetFromList("Codec");
      
      List<Codec> codecList = new ArrayList<Codec>();
      
      // A codec that fails to convert is logged, and the codecs converted before it are still
      // stored below.
      try
      {
         Iterator<ECContainer> itrCodecs = codecs.iterator();
         
         while(itrCodecs.hasNext())
         {
            codecList.add(toCodec(itrCodecs.next()));
         }
      }
      catch(Exception e)
      {
         Log.error("Error constructing codec JSON array",e);
      }
      audioInfo.setCodecs(codecList);
                 
      ECContainer options = vcbParams.getContainer("Options");
      audioInfo.setAsUpdates(options.getBool("asUpdates"));
      audioInfo.setDtx(options.getBool("dtx"));
      audioInfo.setRtUpdates(options.getBool("rtUpdates"));
       
      ECContainer vcb = vcbParams.getContainer("VCB");
      audioInfo.setVCBIP(vcb.getString("ipAddr"));
      audioInfo.setVCBPort(vcb.getInt("port"));
        
      audioInfo.setInitialMode(conferenceParams.getString("initialMode"));
      audioInfo.setPrivateMessage(conferenceParams.getString("privateMessage"));
      audioInfo.setSessionCorrelationKey(conferenceParams.getString("sessionCorrelationKey"));
      audioInfo.setSupportedModes(conferenceParams.getString("supportedModes"));
      // This one goes to session info rather than audio info, and the V2 layout has no such field.
      sessionInfo.setUserId(conferenceParams.getString("userId"));  
   }
   
   /**
    * Reads a V2 message into the shared audio info. Unlike V1, it leaves VGWs, ports, the session
    * correlation key and the user id unchanged.
    */
   private void parseAudioParametersContainerV2(ECContainer containerRoot)
   {
      IAudioInfo audioInfo = MeetingModel.getInstance().getAudioInfo();      
      
      ECContainer audioParamaters = containerRoot.getContainer("audioParameters");
      
      ECContainer commParams = audioParamaters.getContainer("commParams");
      
      audioInfo.setDisableUdp(commParams.getBool("disableUdp"));
            
      ECContainer conferenceParams = audioParamaters.getContainer("conferenceParams");
      
      ECContainer moderatorInfo = conferenceParams.getContainer("moderatorInfo");
      
      MeetingModel.getInstance().getAudioInfo().setAccessCode(moderatorInfo.getString("accessCode"));
      audioInfo.setSpeakerAuthToken(moderatorInfo.getBase64("authToken"));
      
      ECContainer vcbParams = conferenceParams.getContainer("vcbParams");
      Set<ECContainer> codecs = vcbParams.getContainerSetFromList("codecs");
      
      JSONArray array = new JSONArray();
      List<Codec> codecList = new ArrayList<Codec>();
      
      // Only JSONException is caught here, so any other failure while reading codecs leaves the
      // method, and the fields after it are not set.
      try
      {
         Iterator<ECContainer> itrCodecs = codecs.iterator();
         
         while(itrCodecs.hasNext())
         {
            ECContainer codecObj = itrCodecs.next();
            
            JSONObject json = new JSONObject();
            
            json.put("bitrate",codecObj.getInt("bitrate"));
            json.put("channels",codecObj.getInt("channels"));
            json.put("frameLength",codecObj.getInt("frameLength"));
            json.put("name",codecObj.getString("name"));
            json.put("payloadType",codecObj.getInt("payloadType"));
            json.put("samplingRate",codecObj.getInt("samplingRate"));
            
            array.put(json);
            
            codecList.add(toCodec(codecObj));
         }
      }
      catch(JSONException e)
      {
         Log.error("Error constructing codec JSON array",e);
      }
      audioInfo.setCodecs(codecList);
      
      ECContainer options = vcbParams.getContainer("options");
      audioInfo.setAsUpdates(options.getBool("asUpdates"));
      audioInfo.setDtx(options.getBool("dtx"));
      audioInfo.setRtUpdates(options.getBool("rtUpdates"));
      
      ECContainer vcbInfo = vcbParams.getContainer("vcbInfo");
      audioInfo.setVCBIP(vcbInfo.getString("ipAddr"));
      audioInfo.setVCBPort(vcbInfo.getInt("port"));
        
      audioInfo.setInitialMode(conferenceParams.getString("initialMode"));
      audioInfo.setPrivateMessage(conferenceParams.getString("privateMessage"));
      audioInfo.setSupportedModes(conferenceParams.getString("supportedModes"));
   }

   /**
    * Acts only on non-null payloads tagged RMP in any letter case; everything else is ignored.
    * Type 0 carries the value container built by promoteToOrganizer, and any other type is logged.
    * Failures while parsing a type 0 payload are logged apart from a failure to read the type
    * itself.
    */
   @Override
   public void onNewMessage(int emisiaryId, String tag, ECContainer payload)
   {
      if(RMP.equalsIgnoreCase(tag) 
         && payload != null )
      {
         int type = -1;
         try
         {
            type = payload.getInt("type");
            
            switch(type)
            { 
               case 0: //parseAudioParamters                  
                  try
                  {
                     String infoContents;
                     
                     ECContainer contents = payload.getContainer("value");
                     
                     infoContents = "" + contents.serializeToString();
                     // The delegation token is stored before the mode check, so a receiver in
                     // Private mode still keeps it even though no audio parameters are parsed.
                     MeetingModel.getInstance().getSessionInfo().setDelegationToken(contents.getString("DT"));
                     
                     // The receiver's own initial mode decides whether to parse; a null initial
                     // mode throws here and is logged as a parse failure.
                     if(MeetingModel.getInstance().getAudioInfo().getInitialMode().compareToIgnoreCase("Private") != 0)
                     {
                        // The layout comes from the receiver's build, so the keys it reads match
                        // the sender's only when both builds fall on the same side of the
                        // threshold.
                        int version = getAudioParametersVersion();
                        
                        if(version == 1)
                           parseAudioParametersContainerV1(contents);
                        else if(version == 2)
                           parseAudioParametersContainerV2(contents);
                     }
                  }                                    
                  catch (Exception e)
                  {
                     ExceptionLogger.log("Failed to parse AudioParams",e);
                  }                
                  
                  break; 
               default:
                  Log.error("Unknown 'type' in organizer info event.");
                  break;
            }            
         }                                    
         catch(Exception e)
         {
            ExceptionLogger.log("Unable to parse integer 'type' in organizer info event.",e);
         }               
      }
      
   }

   /**
    * Returns true only when a delegation token exists and the message has been handed to the chat
    * service. The session promotion itself is requested whether or not that happens.
    */
   @Override
   public boolean promoteToOrganizer(int participantId)
   {
      boolean promoteOrganizer = false;
      
      IMSession session = MCSConnector.getInstance().getSession();
      
      IMeetingModel meetingModel = MeetingModel.getInstance();
      
      Log.info("Promoting Participant id = " + participantId + "participant name = " + ParticipantModel.getInstance().getParticipant(participantId).getName());
      
      // Do the actual promotion, and then send the rest of the audio params to
      // the newly promoted organizer.
      session.promoteParticipant(participantId, 273);

      ECContainer rmpOrganizerParams = new ECContainer();
      
      String dt = meetingModel.getSessionInfo().getDelegationToken();
      
      // Without a token nothing is sent, so the promoted participant receives no audio parameters.
      if(dt == null)
      {
         Log.error("Delegation Token is null. Unable to properly promote attendee to organizer.");
      }
      else
      {
         // In Private mode the value container holds only DT.
         if(meetingModel.getAudioInfo().getInitialMode().compareToIgnoreCase("Private") != 0)
         {
             String tag = "";
             // The tag is the root key the matching parser reads: AudioParameters for V1 and
             // audioParameters for V2.
             int version = getAudioParametersVersion();
             if(version == 1)
                tag = "AudioParameters";
             else if(version == 2)
                tag = "audioParameters";
             else
                throw new RuntimeException("Audio parameter version is an unexpected value. (Value=" + version + ")");
             
             rmpOrganizerParams.setContainer(tag,getAudioParamatersContainer());
         }
         
         // DT sits at the root of value, next to the audio parameters, which is where onNewMessage
         // reads it.
         rmpOrganizerParams.setString("DT",dt);   
         
         ECContainer rmpPayloadC = new ECContainer();
         // Type 0 is the only type onNewMessage handles.
         rmpPayloadC.setInt("type", 0);
         rmpPayloadC.setContainer("value",rmpOrganizerParams);
          
         _chatService.sendPrivateMessage(participantId,RMP,rmpPayloadC);

         promoteOrganizer = true;
      }
      
      return promoteOrganizer;
   }

   /** A codec of the audio parameters, from its container. */
   private static Codec toCodec(ECContainer codecObj)
   {
      // Reads the six fields both builders write under the same keys, so V1 and V2 parsing share
      // it.
      Codec codec = new Codec();
      
      codec.setBitrate(codecObj.getInt("bitrate"));
      codec.setChannels(codecObj.getInt("channels"));
      codec.setFrameLength(codecObj.getInt("frameLength"));
      codec.setName(codecObj.getString("name"));
      codec.setPayloadType(codecObj.getInt("payloadType"));
      codec.setSamplingRate(codecObj.getInt("samplingRate"));
      
      return codec;
   }
}
