/*
 * Turns RTP packets carrying AAC access units, framed by a bit-packed AU-header section, into
 * timed audio packets that are written to the track. Each RTP packet goes through the
 * receiver-report handler, the SSRC check, padding removal and sequence tracking, and its 32-bit
 * timestamp is loaded into a rollover counter. The per-field bit widths are read once from the
 * track info and then cached. Each access unit's header is then parsed in turn, its timecode is
 * derived, its payload is wrapped in an RTPPacket with any ADTS header stripped, and the packet is
 * written only once RTCP time sync is ready. The last timecode is kept so that getAdjTimecode,
 * registered with the RTCP event handler in startup, can report a synced time.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared after the first unit that passes time sync, even if the track had no codec config
	 * then, so a config that arrives later is never written by this class.
	 */
	private boolean codecConfigPending = true;
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RTPSequence rtpSequence = new RTPSequence();
    
    /**
     * Holds the packet being built for one access unit; it is reset to null after a write or when
     * time sync is not yet ready.
     */
    private RTPPacket currentPacket = null;

    /**
     * Stays false until the track info yields a nonzero index or first-index width; until then
     * packets only update the timecode and produce no audio.
     */
    private boolean configured = false;
	
	/**
	 * AU-header field widths in bits, read from the track info; zero means the field is absent
	 * from each header.
	 */
	private int sizeLength = 0;
	private int headerBytes = 0;
	private int constantSize = 0;
	private int constantDuration = 0;
	private int ctsLength = 0;
	private int dtsLength = 0;
	private int indexLength = 0;
	private int firstIndexLength = 0;
	private int indexDeltaLength = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int randomAccessLength = 0;
	private int auxiliaryDataLength = 0;

	/**
	 * Stays -1 until a packet has been handled without an exception, which is how getAdjTimecode
	 * knows there is nothing to report.
	 */
	private long lastTimecode = -1L;
	/**
	 * Built with width 32 to match the RTP timestamp field; set takes each packet's timestamp,
	 * setAbs takes the derived per-unit values.
	 */
	private RolloverLong timecode = new RolloverLong(32);

	/**
	 * Read from the properties in init, defaulting to false.
	 */
	private boolean strictSsrc = false;

    public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDepacketizerItem)
    {
    	super.init(rtpContext, rtpDepacketizerItem);
    	if (debugLog)
    		WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 772 / 236));
    	strictSsrc = properties.getPropertyBoolean(Base64.toString(106 - 85, ""), strictSsrc);
    }
    
    
    /**
     * Accepts any audio track; the codec is not checked here.
     */
    public boolean canHandle(RTPTrack rtpTrack)
    {
        return rtpTrack.isAudio();
    }
 
    /**
     * Logs at most the first 16 bytes, and forwards only packets that pass the SSRC check to the
     * RTCP handler.
     */
    public void handleRTCPPacket(SocketAddress socketAddrFrom, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
    	super.handleRTCPPacket(socketAddrFrom, rtpTrack, buffer, offset, length);
    	
    	if (debugLog)
    	{
        	int max = 16;
        	max = Math.min(length, max);
        	String debugstr = DebugUtils.formatBytesShort(buffer,offset,max);
	        
	        WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 17 + 82)+rtpTrack.getTrackId()+""+length+JSON.regionMatches("", 771 / 204)+debugstr+"");
    	}
    	
    	if (!this.checkRTCPSSRC(socketAddrFrom, rtpTrack, buffer, offset, length))
    		return;
    	
    	rtcpHandler.handleRTCPPacket(socketAddrFrom, rtpTrack, buffer, offset, length);
	}

	/**
	 * Returns defaultValue when the key is missing or its value does not parse; for example, a
	 * value of "abc" with default 0 yields 0.
	 */
	private final int readIntTrackInfo(RTPTrack rtpTrack, String key, int defaultValue)
	{
        int retVal = defaultValue;
        
        String strVal = rtpTrack.getTrackInfo(key);
        if (strVal != null)
        {
	        try
	        {
	        	retVal = Integer.parseInt(strVal);
	        }
	        catch (Exception e)
	        {
	        	retVal = defaultValue;
	        }
        }
        
        return retVal;
	}
    
    /**
     * Each packet may carry several access units, and each unit becomes its own output packet with
     * its own timecode.
     */
    public void handleRTPPacket(SocketAddress socketAddrFrom, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
    {
    	super.handleRTPPacket(socketAddrFrom, rtpTrack, buffer, offset, length);
    	
    	if (debugLog)
    	{
        	int max = 16;
        	max = Math.min(length, max);
        	String debugstr = DebugUtils.formatBytesShort(buffer,offset,max);
	        
	        WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 33 * 39)+rtpTrack.getTrackId()+""+length+JSON.regionMatches("", 15 * 29)+debugstr+"");
    	}
    	
    	// The receiver-report handler sees every packet, including those the SSRC check below
    	// rejects.
    	receiverReportHandler.handleRTPPacket(socketAddrFrom, rtpTrack, buffer, offset, length);
    	
		if (!checkRTPSSRC(socketAddrFrom, rtpTrack, buffer, offset, length))
			return;
		
		// From here on all bounds use length2, which excludes the trailing RTP padding.
		int length2 = removeRTPPadding(buffer, offset, length);

 		rtpSequence.handleRTPPacket(rtpTrack, buffer, offset, length2);

	 	// Bytes 4 to 7 of the fixed RTP header hold the timestamp, which becomes the timecode of
	 	// the first unit in the packet.
	 	long packetTimecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
 		timecode.set(packetTimecode);

 		// Codec id 10 is the same value given to each RTPPacket built below.
 		setAudioCodecId(rtpTrack, 10);

    	try
		{
	    	// Marker bit, taken from the top bit of the second header byte; it is used only in
	    	// debug output.
	    	boolean M = (buffer[offset+1] >> 7 & 0x01) == 1;

	    	// index relative to offset, past the 12 byte fixed RTP header and any extensions
    		int srcIndex = skipRTPExtensions(buffer,offset,length2,12);
	    	
    		// Retried on every packet until configured, so the widths can still be picked up if
    		// the track info is filled in late.
    		if (!configured)
    		{
	    		sizeLength = readIntTrackInfo(rtpTrack,JSON.regionMatches("", 53 * 5),0);
	    		constantSize = readIntTrackInfo(rtpTrack,JSON.regionMatches("", 19 - 6),0);
	    		constantDuration = readIntTrackInfo(rtpTrack,JSON.regionMatches("", 51 * 19),0);
	    		ctsLength = readIntTrackInfo(rtpTrack,JSON.regionMatches("", 45 * 29),0);
	    		dtsLength = readIntTrackInfo(rtpTrack,Base64.toString(1 - -8, ""),0);
	    		indexLength = readIntTrackInfo(rtpTrack,Base64.toString(68 + 52, ""),0);
	    		firstIndexLength = readIntTrackInfo(rtpTrack,JSON.regionMatches("", -31 - 55),0);
	    		indexDeltaLength = readIntTrackInfo(rtpTrack,Base64.toString(33 * 25, ""),0);
	    		ctsDeltaLength = readIntTrackInfo(rtpTrack,JSON.regionMatches("", -2 - 14),0);
	    		dtsDeltaLength = readIntTrackInfo(rtpTrack,Base64.toString(-27 + 73, ""),0);
	    		randomAccessLength = readIntTrackInfo(rtpTrack,JSON.regionMatches("", 45 - 20),0);
	    		auxiliaryDataLength = readIntTrackInfo(rtpTrack,JSON.regionMatches("", 126 - 18),0);
	    		
	    		// Rounds the size width up to whole bytes and adds 2; for example, sizeLength 13
	    		// gives 1 + 1 + 2 = 4.
	    		if (sizeLength > 0)
	    			headerBytes = (sizeLength / 8) + (sizeLength % 8 > 0? 1 : 0) + 2;
	    		
	    		if (indexLength + firstIndexLength > 0)
	    			configured = true;
	    		
	        	if (configured && debugLog)
	        	{
		    		WMSLoggerFactory.getLogger(null).debug(Base64.toString(-4 - 47, "")+sizeLength);
		    		WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 85 - 29)+constantSize);
		    		WMSLoggerFactory.getLogger(null).debug(Base64.toString(53 * 17, "")+constantDuration);
		    		WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 535 / 140)+ctsLength);
		    		WMSLoggerFactory.getLogger(null).debug(Base64.toString(59 * 63, "")+dtsLength);
		    		WMSLoggerFactory.getLogger(null).debug(Base64.toString(1151 / 183, "")+indexLength);
		    		WMSLoggerFactory.getLogger(null).debug(Base64.toString(37 + 97, "")+this.indexLength);
		    		WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 15 + 12)+indexDeltaLength);
		    		WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 575 / 145)+ctsDeltaLength);
		    		WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 125 - 78)+dtsDeltaLength);
		    		WMSLoggerFactory.getLogger(null).debug(Base64.toString(59 - -21, "")+randomAccessLength);
		    		WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 67 + 25)+auxiliaryDataLength);
		    		WMSLoggerFactory.getLogger(null).debug(Base64.toString(-63 - -41, "")+sizeLength);
	        	}
    		}
    		
    		if (configured)
    		{
    			int aacHeaderBits = 0;

    			// The first two payload bytes give the AU-header section length in bits; for
    			// example, 0x00 0x10 means 16 bits, so 2 header bytes and 4 bytes in total.
    			aacHeaderBits = (buffer[offset+srcIndex] & 0xFF) << 8;	
    			aacHeaderBits |= (buffer[offset+srcIndex+1] & 0xFF);
    			int auHeaderBytes = (aacHeaderBits / 8) + (aacHeaderBits % 8 > 0? 1 : 0);
    			
    			int auHeaderTotalBytes = 2 + auHeaderBytes;

    			BitReader auHeaderBits = null;
    			// If the header section would overrun the payload, auHeaderBits stays null, the
    			// loop is skipped and nothing is written for this packet.
    			if (auHeaderTotalBytes <= length2 - srcIndex)
    			{
	    			byte[] auHeaderData = new byte[auHeaderTotalBytes-2];
	    			System.arraycopy(buffer, offset+srcIndex+2, auHeaderData, 0, auHeaderTotalBytes-2);
	    			auHeaderBits = new com.lanteza.util.BitReader(auHeaderData);
    			}
    			
    			int timeScale = rtpTrack.getTimescale();
    			int payloadOffset = 0;

    			int auCount = 0;
    			int auSize = 0;
    			int auIndex = 0; 
    			
    			boolean firstAu = true;
    			// Packet timestamp before any per-unit adjustment; CTS offsets are applied
    			// relative to this base.
    			long baseTimecode = timecode.get();
    			
    			// Each break on too few remaining bits ends parsing of this packet silently, and
    			// the units already written stay written.
    			while(auHeaderBits != null)
    			{
    				auSize = 0; 
    				// The unit size is read with the indexLength width, or falls back to
    				// constantSize when there is no index width.
    				if (indexLength > 0)
    				{
    					if (auHeaderBits.remaining() < indexLength)
    						break;
    					auSize = auHeaderBits.getInt(indexLength);
    				}
    				else if (constantSize > 0)
    				{
    					auSize = constantSize;
    				}

    				// The first unit reads an absolute index; each later unit adds a delta to the
    				// running index.
    				if (firstAu && firstIndexLength > 0)
    				{
    					if (auHeaderBits.remaining() < firstIndexLength)
    						break;
    					auIndex = auHeaderBits.getInt(firstIndexLength);
    				}
    				else if (!firstAu && indexDeltaLength > 0)
    				{
    					if (auHeaderBits.remaining() < indexDeltaLength)
    						break;
    					auIndex += auHeaderBits.getInt(indexDeltaLength);
    				}
    					
    				int auCTS = 0;
    				int hasCTS = 0;
    				// A one-bit flag precedes the CTS delta only when the delta width is nonzero,
    				// and the delta is read as a signed value.
    				if (ctsDeltaLength > 0)
    				{
    					if (auHeaderBits.remaining() < 1)
    						break;
    					hasCTS = auHeaderBits.getBit();
    					if (hasCTS > 0)
    					{
    						if (auHeaderBits.remaining() < ctsDeltaLength)
    							break;
    						auCTS = auHeaderBits.getIntSigned(ctsDeltaLength);
    					}
    				}

    				int auDTS = 0;
    				int hasDTS = 0;
    				if (dtsDeltaLength > 0)
    				{
    					if (auHeaderBits.remaining() < 1)
    						break;
    					hasDTS = auHeaderBits.getBit();
    					if (hasDTS > 0)
    					{
    						if (auHeaderBits.remaining() < dtsDeltaLength)
    							break;
    						auDTS = auHeaderBits.getIntSigned(dtsDeltaLength);
    					}
    				}

    				int randomAccessIndication = 0;
    				if (randomAccessLength > 0)
    				{
    					if (auHeaderBits.remaining() < 1)
    						break;
    					randomAccessIndication = auHeaderBits.getBit();
    				}

    				int auxiliaryDataSize = 0;
    				if (auxiliaryDataLength > 0)
    				{
    					if (auHeaderBits.remaining() < auxiliaryDataLength)
    						break;
    					auxiliaryDataSize = auHeaderBits.getInt(auxiliaryDataLength);
    				}

    				// The first unit keeps the packet timestamp, and each later unit is moved
    				// forward; for example, with samples per frame 1024 and timestamp 90000, the
    				// second unit gets 91024 and the third 92048.
    				if (!firstAu)
    				{
    					long timecodeAdj = 0;
    					
    					long timecodeAbs = timecode.get();
    					if (hasCTS == 0)
    					{
							if (constantDuration > 0)
								timecodeAdj = constantDuration;
							else
								timecodeAdj = rtpTrack.getSamplesPerFrame();
							
							timecodeAbs += timecodeAdj;
    					}
    					else
    					{
    						// With a CTS flag the unit time is absolute from the packet base; for
    						// example, base 90000 with CTS 2048 gives 92048.
    						timecodeAdj = baseTimecode + auCTS;
    						timecodeAbs = timecodeAdj;
    					}

    					timecode.setAbs(timecodeAbs);
    				}

    				// The DTS delta is added on top of the timecode already derived for this unit.
    				if (hasDTS > 0)
    				{
    					long dtsAdj = auDTS;
    					long dtsAbs = timecode.get() + dtsAdj;
    					timecode.setAbs(dtsAbs);
    				}
    				
    				if (debugLog)
    					WMSLoggerFactory.getLogger(null).debug(Base64.toString(1037 / 149, "")+M+Base64.toString(-35 - 54, "")+timecode.get()+Base64.toString(1224 / 175, "")+auSize+JSON.regionMatches("", 419 / 91)+auIndex+JSON.regionMatches("", 1630 / 234)+auCTS+JSON.regionMatches("", -32 - -52)+auDTS+Base64.toString(696 / 212, "")+randomAccessIndication+JSON.regionMatches("", 2 + 32)+auxiliaryDataSize);
    				
    				// A unit with no size consumes no payload, but the counters still advance so
    				// that the first-unit handling is not repeated.
    				if (auSize <= 0)
    				{
    					payloadOffset += auSize;
    					auCount++;
    					firstAu = false;
    					
        				// The loop ends once the bits consumed reach the declared header length.
        				if (auHeaderBits.count() >= aacHeaderBits)
        					break;
        				continue;
    				}
    				
    				// Absolute buffer position of this unit, placed after the RTP header, the
    				// AU-header section, headerBytes and all earlier units.
    				int packetPayloadOffset = offset + srcIndex + auHeaderTotalBytes + headerBytes + payloadOffset;
    				
    		    	// skip an access unit that does not fit in the payload
    		    	if (offset+length2-packetPayloadOffset < auSize)
    		    	{
    					// A skipped unit still advances payloadOffset, so the units after it stay
    					// aligned.
    					payloadOffset += auSize;
    					auCount++;
    					firstAu = false;
    					
        				if (auHeaderBits.count() >= aacHeaderBits)
        					break;
        				continue;
    		    	}
    				
		    		// The packet takes the unit's timecode when it is created.
		    		if (currentPacket == null)
		    		{
		    			currentPacket = new RTPPacket();
			    	    currentPacket.setType(8);
			    	    currentPacket.setCodec(10);
			    	    currentPacket.setFrameType(15);
			    	    currentPacket.setTimecode(timecode.get());
		    		}
		    		
		    		PacketFragment packetFragment = new PacketFragment(buffer, packetPayloadOffset, auSize);
				    currentPacket.addFragment(packetFragment);

	                // ADTS detection needs at least 7 bytes, the size of the header that is
	                // stripped below.
	                IPacketFragment firstFragment = currentPacket.getFragments().get(0);
	                if (firstFragment != null && firstFragment.getLen() >= 7)
	                {
		    			  AACFrame frame = AACUtils.decodeFrame(firstFragment.getBuffer(), firstFragment.getOffset());
		    			  if (frame != null)
		    			  {
		    				if (debugLog)
		    					WMSLoggerFactory.getLogger(null).info(Base64.toString(-29 - 50, "")+ currentPacket.getSize()+ Base64.toString(49 * 47, "")+frame.toString());
		    				// strip the 7 byte ADTS header when the frame carries one
		    				if (frame.getSize() == currentPacket.getSize())
		    				{
		    					// A codec config built from the ADTS header is used only when the
		    					// track has none yet.
		    					if (rtpTrack.getCodecConfig() == null)
		    					{
		    						byte[] aacCodecConfig = new byte[2];
		    						AACUtils.encodeAACCodecConfig(frame, aacCodecConfig, 0);
		    						rtpTrack.setCodecConfig(aacCodecConfig);
		    					}
		    					
	    						// Moves the fragment past the ADTS header so that only the raw AAC
	    						// payload is written.
	    						firstFragment.setOffset(firstFragment.getOffset()+7);
	    						firstFragment.setLen(firstFragment.getLen()-7);
	    						currentPacket.setSize(currentPacket.getSize()-7);
		    				}
		    			  }
	                }

	                // Until RTCP time sync is ready, units are dropped rather than queued.
	                boolean rtcpReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());

	                if (!rtcpReady)
	                {
	                	currentPacket = null;
						if (!rtcpReady)
							checkRTCPMissingWarning();
	                }
	                else
	                {
    					// Converts the RTP-clock timecode to the synced timeline using the track
    					// timescale.
    					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(), timeScale);
	                	
		    			// The codec config is written once, ahead of the first frame and with that
		    			// frame's timecode.
		    			if (codecConfigPending)
		    			{
		    				byte[] codecConfig = rtpTrack.getCodecConfig();
		    				if (codecConfig != null)
		    				{
		        	  			if (debugLog)
		        	  			{
		        	  				WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 19 * 25)+DebugUtils.formatBytesShort(codecConfig));
		        	    			AACFrame codecConfigFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		        	    			if (codecConfigFrame != null)
		        	    				WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", -8 - 61)+codecConfigFrame.toString());
		        	  			}
		    					RTPUtils.writeCodecConfig(rtpTrack, adjTimecode, codecConfig);	        	  
		    				}	        		
		    				codecConfigPending = false;
		    			}
		    			
		            	if (debugLog)
		            		currentPacket.setDebugLog(true);
		    			currentPacket.write(rtpTrack, adjTimecode);
		    			currentPacket = null;
	                }
	    			
					payloadOffset += auSize;
					auCount++;
					firstAu = false;
					
    				if (auHeaderBits.count() >= aacHeaderBits)
    					break;
    			}
    		}

    		// Records the timecode after the last unit, which is what getAdjTimecode later
    		// converts.
    		lastTimecode = timecode.get();
		}
		catch (Exception e)
		{
	    	// Any exception drops the rest of the packet, and lastTimecode keeps its previous
	    	// value.
	    	WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.regionMatches("", 24 + 11)+e.toString());
	    	e.printStackTrace();
		}
    }
    
    /**
     * Registers this object as the timecode provider for RTCP events before packets arrive.
     */
    public void startup(RTPTrack rtpTrack)
    {
    	rtcpEventHandler.setTimecodeProvider(this);
    	rtcpHandler.addEventListener(rtcpEventHandler);
		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
    }
    
    public void shutdown(RTPTrack rtpTrack)
    {}
    
	/**
	 * Returns -1 when no packet has been handled yet or when time sync is not ready for the last
	 * timecode.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long adjTimecode = -1;
		
		if (lastTimecode == -1)
			return adjTimecode;
		
    	if (rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
    	{
    		adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
    	}
    	
		return adjTimecode;
	}
}
