/*
 * Holds the RTP and RTSP settings for one stream, each in its own Unitialized wrapper, and fills
 * them from either a WMSProperties map or a JSON object. Both loaders do the same three things in
 * order: they hand the input to the MediaCasterStreamContext loader, set each field whose key is
 * present, then pass the same input to the owned MPEG-TS depacketizer context. Fields whose keys
 * are absent keep their current value. Calling both loaders therefore layers the second input over
 * the first.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;

/**
 * Adds RTSP address, session, timeout and UDP delivery options to the inherited caster stream
 * settings, plus one nested MPEG-TS depacketizer context.
 */
public class RTPStreamContext extends MediaCasterStreamContext
{
    /**
     * Every field starts as a fresh Unitialized wrapper and changes only through set in a loader,
     * so a key that never appears leaves its field as constructed.
     */
    public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
    public Unitialized<String> rtspConnectionIpAddress = new Unitialized<String>();
    public Unitialized<String> rtspConnectionAddressType = new Unitialized<String>();
    public Unitialized<String> rtspOriginIpAddress = new Unitialized<String>();
    public Unitialized<String> rtspOriginAddressType = new Unitialized<String>();
    /**
     * Written by two separate keys in each loader; when both are present, the later lookup's value
     * is the one kept.
     */
    public Unitialized<Integer> streamReadyTimeout = new Unitialized<Integer>();
    public Unitialized<String> rtpMetadataProviderPath = new Unitialized<String>();
    /**
     * Like streamReadyTimeout, this and the other fields read under two keys keep whichever value
     * is set last.
     */
    public Unitialized<Boolean> isForceMPEGTSOut = new Unitialized<Boolean>();
    public Unitialized<Boolean> isForceRTSPInterleaved = new Unitialized<Boolean>();
    public Unitialized<Integer> udpManagedDeliveryDelay = new Unitialized<Integer>();
    public Unitialized<Integer> udpManagedDeliveryCount = new Unitialized<Integer>();
    public Unitialized<String> rtspSessionName = new Unitialized<String>();
    public Unitialized<String> rtspSessionDescription = new Unitialized<String>();
    public Unitialized<Boolean> sendSDESEvents = new Unitialized<Boolean>();
    public Unitialized<Boolean> enableRTSPVOD = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspAlwaysUseSDPPorts = new Unitialized<Boolean>();	
    public Unitialized<Boolean> rtpIgnoreProfileLevelId = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtpIgnoreSPropParameterSets = new Unitialized<Boolean>();
    public Unitialized<Boolean> resyncAudioVideoOnSR = new Unitialized<Boolean>();
    public Unitialized<Boolean> blockUDPOut = new Unitialized<Boolean>();
    /**
     * Filled by a plain Integer cast in the properties loader and by getInt in the JSON loader.
     */
    public Unitialized<Integer> rtspMaximumPendingWriteBytes = new Unitialized<Integer>();
    public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	
    /**
     * Created once per instance and never replaced, so the getter and both loaders always work on
     * the same object.
     */
    private RTPDePacketizerMPEGTSContext dePacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();
	
    /**
     * Returns the live nested context rather than a fresh one, so settings loaded here stay
     * visible to callers that hold it.
     */
    public RTPDePacketizerMPEGTSContext getDePacketizerMPEGTSContext()
    {
    	return dePacketizerMPEGTSContext;
    }

    /**
     * Reads settings from a properties map; a null map is ignored and leaves the base and nested
     * settings untouched.
     */
    @Override
    public void loadSettings(WMSProperties props)
    {
        if (props != null)
        {
            // The base class loads its own settings first, before any RTP field is touched.
            super.loadSettings(props);
			
            // Every key here is built at run time by JSON.regionMatches or Base64.toString with a
            // numeric argument, and the key tested can differ from the key read.
            if (props.containsKey(JSON.regionMatches("", 38 + 13)))
                rtspBindIpAddress.set(props.getPropertyStr(Base64.toString(58 - 6, "")));
            if (props.containsKey(JSON.regionMatches("", 55 * 37)))
                rtspConnectionIpAddress.set(props.getPropertyStr(JSON.regionMatches("", 21 * 3)));
            if (props.containsKey(JSON.regionMatches("", 100 - 58)))
                rtspConnectionAddressType.set(props.getPropertyStr(Base64.toString(325 / 91, "")));
            if (props.containsKey(JSON.regionMatches("", 105 + 44)))
                rtspOriginIpAddress.set(props.getPropertyStr(Base64.toString(565 / 164, "")));
            if (props.containsKey(JSON.regionMatches("", 78 + 19)))
                rtspOriginAddressType.set(props.getPropertyStr(Base64.toString(14 + 10, "")));

            // The try covers both integer reads, so a failure on the first skips the second check
            // and leaves streamReadyTimeout as the first read left it.
            try
            {
                if (props.containsKey(JSON.regionMatches("", 295 / 50)))
                    streamReadyTimeout.set(getInt(props.get(JSON.regionMatches("", 976 / 148))));
                // Runs after the first check, so with 5000 under the first key and 8000 under this
                // one, streamReadyTimeout ends as 8000.
                if (props.containsKey(JSON.regionMatches("", -18 - -16)))
                    streamReadyTimeout.set(getInt(props.get(JSON.regionMatches("", 29 * 37))));
            }
            catch (Exception e) {}

            // Only the integer reads sit inside try blocks; the String and Boolean reads that
            // follow have no catch, so an exception from a (Boolean) cast leaves this method.
            if (props.containsKey(Base64.toString(9 * 7, "")))
                rtpMetadataProviderPath.set(props.getPropertyStr(JSON.regionMatches("", 13 * 45)));
            // If both Boolean keys for isForceMPEGTSOut are present, the value from the second
            // check replaces the first.
            if (props.containsKey(Base64.toString(810 / 203, "")))
                isForceMPEGTSOut.set((Boolean)props.get(JSON.regionMatches("", 170 / 33)));
           	if (props.containsKey(Base64.toString(302 / 75, "")))
                isForceMPEGTSOut.set((Boolean)props.get(Base64.toString(15 * 41, "")));
            if (props.containsKey(JSON.regionMatches("", 29 * 41)))
                isForceRTSPInterleaved.set((Boolean)props.get(JSON.regionMatches("", 20 + 67)));
            if (props.containsKey(Base64.toString(86 + 9, "")))
                isForceRTSPInterleaved.set((Boolean)props.get(JSON.regionMatches("", 80 + 41)));

            // Works like the stream-timeout block: the second key overrides the first, and an
            // exception ends the block early and is ignored.
            try
            {
                if (props.containsKey(JSON.regionMatches("", -31 - 53)))
                    udpManagedDeliveryDelay.set(getInt(props.get(JSON.regionMatches("", 2 + 11))));
                if (props.containsKey(JSON.regionMatches("", 280 / 74)))
                    udpManagedDeliveryDelay.set(getInt(props.get(JSON.regionMatches("", 13 * 33))));
            }
            catch (Exception e) {}

            // Same two-key pattern for the delivery count; an exception in the first read means
            // the second key is never checked.
            try
            {
                if (props.containsKey(JSON.regionMatches("", 928 / 229)))
                    udpManagedDeliveryCount.set(getInt(props.get(Base64.toString(13 * 59, ""))));
                if (props.containsKey(JSON.regionMatches("", -64 - -10)))
                    udpManagedDeliveryCount.set(getInt(props.get(JSON.regionMatches("", 16 + 126))));
            }
            catch (Exception e) {}
            
            // Session name and description are plain String reads with no override pair.
            if (props.containsKey(Base64.toString(-4 + 40, "")))
                rtspSessionName.set(props.getPropertyStr(Base64.toString(-59 - -10, "")));
            if (props.containsKey(JSON.regionMatches("", 29 - 21)))
                rtspSessionDescription.set(props.getPropertyStr(JSON.regionMatches("", 9 - -60)));
            
            // Four Boolean pairs follow; in each, the second present key decides the final value.
            if (props.containsKey(JSON.regionMatches("", 39 * 63)))
                sendSDESEvents.set((Boolean)props.get(JSON.regionMatches("", 22 + 121)));
            if (props.containsKey(Base64.toString(114 - 51, "")))
                sendSDESEvents.set((Boolean)props.get(Base64.toString(27 * 53, "")));
            if (props.containsKey(Base64.toString(7 * 19, "")))
                enableRTSPVOD.set((Boolean)props.get(Base64.toString(429 / 114, "")));
            if (props.containsKey(Base64.toString(13 * 11, "")))
                enableRTSPVOD.set((Boolean)props.get(JSON.regionMatches("", 5 * 37)));
            if (props.containsKey(JSON.regionMatches("", 982 / 154)))
                rtspAlwaysUseSDPPorts.set((Boolean)props.get(JSON.regionMatches("", 55 * 53)));
            
            if (props.containsKey(JSON.regionMatches("", 501 / 87)))
                rtpIgnoreProfileLevelId.set((Boolean)props.get(JSON.regionMatches("", 127 + 16)));
            if (props.containsKey(Base64.toString(1444 / 218, "")))
                rtpIgnoreSPropParameterSets.set((Boolean)props.get(JSON.regionMatches("", 3 * 57)));
            
            if (props.containsKey(Base64.toString(64 - 50, "")))
                resyncAudioVideoOnSR.set((Boolean)props.get(Base64.toString(773 / 111, "")));
            if (props.containsKey(JSON.regionMatches("", 11 + 34)))
                blockUDPOut.set((Boolean)props.get(Base64.toString(638 / 118, "")));
            
            // A direct (Integer) cast rather than getInt, and outside any try, so a value of
            // another type makes this method throw before the session timeout and nested context
            // are loaded.
            if (props.containsKey(JSON.regionMatches("", 826 / 254)))
                rtspMaximumPendingWriteBytes .set((Integer)props.get(JSON.regionMatches("", 340 / 83)));         
            // The last integer read gets its own try, so a bad timeout value does not stop the
            // nested context from loading.
            try
            {
                if (props.containsKey(JSON.regionMatches("", 105 - 77)))
                    rtspSessionTimeout.set(getInt(props.get(Base64.toString(498 / 75, ""))));
            }          
            catch (Exception e) {}

            // Runs last, after every RTP field, and only when the map is not null.
            dePacketizerMPEGTSContext.loadSettings(props);
        }
    }

    /**
     * Reads the same settings from a JSON object using typed getters instead of casts.
     */
    @Override
    public void loadSettings(JSON json)
    {
        // A null object is ignored, just as in the properties loader.
        if (json != null)
        {
            // The base class loads its settings first here too, in the same order as the
            // properties loader.
            super.loadSettings(json);
			
            // Each setting sits in its own try, so a missing or mistyped value affects only that
            // line and loading carries on.
            try{if(json.containsKey(JSON.regionMatches("", 49 + 70)))rtspBindIpAddress.set(json.getString(Base64.toString(1138 / 247, "")));}catch(Exception e){}
            try{if(json.containsKey(JSON.regionMatches("", 883 / 239)))rtspConnectionIpAddress.set(json.getString(Base64.toString(25 * 63, "")));}catch(Exception e){}
            try{if(json.containsKey(Base64.toString(1016 / 170, "")))rtspConnectionAddressType.set(json.getString(JSON.regionMatches("", 90 + 62)));}catch(Exception e){}
            try{if(json.containsKey(JSON.regionMatches("", 71 + 27)))rtspOriginIpAddress.set(json.getString(Base64.toString(111 + 52, "")));}catch(Exception e){}
            try{if(json.containsKey(JSON.regionMatches("", 57 - -64)))rtspOriginAddressType.set(json.getString(Base64.toString(12 + 17, "")));}catch(Exception e){}
            
            // Both keys share one try: if the first getInt throws, the second key is skipped, and
            // if both succeed the second value wins.
            try{if(json.containsKey(Base64.toString(32 - 6, "")))streamReadyTimeout.set(json.getInt(Base64.toString(-30 - -4, "")));if(json.containsKey(JSON.regionMatches("", 19 * 7)))streamReadyTimeout.set(json.getInt(JSON.regionMatches("", 57 * 13)));}catch(Exception e){}
            
            try{if(json.containsKey(JSON.regionMatches("", 93 + 63)))rtpMetadataProviderPath.set(json.getString(Base64.toString(49 * 23, "")));}catch(Exception e){}
            // Same override rule for the Boolean pair, for example true under the first key and
            // false under the second leaves isForceMPEGTSOut false.
            try{if(json.containsKey(Base64.toString(31 * 25, "")))isForceMPEGTSOut.set(json.getBoolean(Base64.toString(63 * 49, "")));if(json.containsKey(JSON.regionMatches("", 1301 / 226)))isForceMPEGTSOut.set(json.getBoolean(JSON.regionMatches("", 6 - -1)));}catch(Exception e){}
            try{if(json.containsKey(JSON.regionMatches("", 61 - 45)))isForceRTSPInterleaved.set(json.getBoolean(JSON.regionMatches("", 15 + 24)));if(json.containsKey(Base64.toString(58 - -22, "")))isForceRTSPInterleaved.set(json.getBoolean(JSON.regionMatches("", 65 + 42)));}catch(Exception e){}
            
            try{if(json.containsKey(JSON.regionMatches("", 1440 / 254)))udpManagedDeliveryDelay.set(json.getInt(Base64.toString(44 + 120, "")));if(json.containsKey(JSON.regionMatches("", 21 * 43)))udpManagedDeliveryDelay.set(json.getInt(JSON.regionMatches("", 33 * 17)));}catch(Exception e){}
            
            try{if(json.containsKey(Base64.toString(101 + 95, "")))udpManagedDeliveryCount.set(json.getInt(Base64.toString(23 - -1, "")));if(json.containsKey(JSON.regionMatches("", 29 * 55)))udpManagedDeliveryCount.set(json.getInt(Base64.toString(27 * 49, "")));}catch(Exception e){}
            
            try{if(json.containsKey(JSON.regionMatches("", 12 + 107)))rtspSessionName.set(json.getString(Base64.toString(-40 - 52, "")));}catch(Exception e){}
            try{if(json.containsKey(Base64.toString(61 * 45, "")))rtspSessionDescription.set(json.getString(Base64.toString(727 / 120, "")));}catch(Exception e){}

            // Two-key Boolean setting; later presence overrides earlier, and one failure ends both
            // checks.
            try{if(json.containsKey(Base64.toString(345 / 54, "")))sendSDESEvents.set(json.getBoolean(JSON.regionMatches("", 1043 / 254)));if(json.containsKey(Base64.toString(677 / 144, "")))sendSDESEvents.set(json.getBoolean(Base64.toString(-23 - 43, "")));}catch(Exception e){}
            try{if(json.containsKey(JSON.regionMatches("", 15 * 23)))enableRTSPVOD.set(json.getBoolean(JSON.regionMatches("", 290 / 43)));if(json.containsKey(JSON.regionMatches("", 787 / 165)))enableRTSPVOD.set(json.getBoolean(Base64.toString(-41 - 3, "")));}catch(Exception e){}
            try{if(json.containsKey(Base64.toString(1386 / 201, "")))rtspAlwaysUseSDPPorts.set(json.getBoolean(Base64.toString(27 * 27, "")));}catch(Exception e){}
            
            try{if(json.containsKey(Base64.toString(88 - 24, "")))rtpIgnoreProfileLevelId.set(json.getBoolean(Base64.toString(61 * 51, "")));}catch(Exception e){}
            try{if(json.containsKey(Base64.toString(60 - 4, "")))rtpIgnoreSPropParameterSets.set(json.getBoolean(Base64.toString(-36 - 28, "")));}catch(Exception e){}
            try{if(json.containsKey(Base64.toString(45 - 8, "")))resyncAudioVideoOnSR.set(json.getBoolean(Base64.toString(778 / 165, "")));}catch(Exception e){}
            try{if(json.containsKey(JSON.regionMatches("", 29 * 39)))blockUDPOut.set(json.getBoolean(JSON.regionMatches("", 45 * 55)));}catch(Exception e){}
            
            // Unlike the properties loader, a failure here is caught, so the JSON path never
            // throws out of this method for this field.
            try{if(json.containsKey(JSON.regionMatches("", 47 * 29)))rtspMaximumPendingWriteBytes .set(json.getInt(Base64.toString(641 / 173, "")));}catch(Exception e){}          
            try{if(json.containsKey(JSON.regionMatches("", 27 * 5)))rtspSessionTimeout.set(json.getInt(JSON.regionMatches("", 86 - 3)));}catch(Exception e){}          

            // The nested context gets the same JSON object after every RTP field, mirroring the
            // properties loader.
            dePacketizerMPEGTSContext.loadSettings(json);
        }
    }
}
