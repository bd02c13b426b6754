/*
 * Turns an incoming RTP video stream into whole H.264 frames (codec id 7), where each payload
 * starts with a 4-byte header that may be followed by extra header sections. Payload fragments are
 * gathered into a frame and passed to sendPacket when the RTP marker bit is set. handleRTPPacket
 * drives the work: it checks the SSRC, strips padding, updates the shared sequence and 32-bit
 * timestamp trackers, and, while no codec config is known, joins header-section bytes from
 * consecutive packets and hands them to parsePayloadDescription, which stores the config through
 * setCodecConfig. A waitForFirst phase drops packets until a marker, and
 * startSequence/startTimecode remember the last accepted packet so that sequence gaps can flush or
 * discard the frame in progress. RTCP packets go to rtcpHandler, and getAdjTimecode maps the last
 * accepted timestamp through its time sync once startup has registered this object as timecode
 * provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled; fragments are added until a marker packet sends it, and a sequence
	 * gap may flush or discard it.
	 */
	private RTPPacket currentPacket = null;
	/**
	 * Header-section bytes gathered across consecutive packets until a packet flags the last
	 * piece, then parsed for the codec config; pendingSequence is the sequence of the last packet
	 * appended, or -1 when nothing is being gathered.
	 */
	private byte[] pendingData = null;
	private long pendingSequence = -1;
	
	private Object lock = new Object();
	/**
	 * Timestamp and sequence of the last accepted packet, -1 until one is accepted; startSequence
	 * drives gap detection and startTimecode feeds getAdjTimecode.
	 */
	private long startTimecode = -1;
	private long startSequence = -1;
	/**
	 * While true, every packet is dropped until one carries the marker bit, so assembly starts on
	 * a frame boundary; startup overwrites this initial value from the track.
	 */
	private boolean waitForFirst = true;
	private int frameCount = 0;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Once true it stays true, which stops header-section gathering in handleRTPPacket.
	 */
	private boolean codecConfigReceived = false;
	
	public RTPDePacketizerQuicktimeH264(){
	}
	
	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem){
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.toString(224 / 40, ""));
	}
	
	/**
	 * Accepts only video tracks whose sample type, lowercased, starts with a fixed prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack rtpTrack) {
		if (!rtpTrack.isVideo())
			return false;
		String sampleType = rtpTrack.getSampleType();
		if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.regionMatches("", 39 + 95)))
			return true;
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress localSocketAddress, RTPTrack rtpTrack, byte[] data, int offset, int size){
		super.handleRTCPPacket(localSocketAddress, rtpTrack, data, offset, size);
		if (debugLog)
		{
			int len = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.toString(53 - -58, "")+rtpTrack.getTrackId()+""+size+Base64.toString(3 * 61, "")+DebugUtils.formatBytesShort(data, offset, len)+"");
		}
		
		// Packets failing the SSRC check are dropped before rtcpHandler sees them, so they cannot
		// affect time sync.
		if (!checkRTCPSSRC(localSocketAddress, rtpTrack, data, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(localSocketAddress, rtpTrack, data, offset, size);
	}
	
	public void setCodecConfig(RTPTrack rtpTrack, byte[] data, int offset, int size){
		synchronized(lock){
			// The bytes are copied so the track keeps its own config, independent of the buffer it
			// was parsed from.
			byte[] codecConfig = new byte[size];
			System.arraycopy(data, offset, codecConfig, 0, size);
			rtpTrack.setCodecConfig(codecConfig);
			codecConfigReceived = true;
		}
	}

	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack){
		// Caches the first true answer; once set, the track is not asked again.
		if (!codecConfigReceived)
			codecConfigReceived = rtpTrack.isCodecConfig();
		return codecConfigReceived;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack){
		return rtpTrack.getCodecConfig();
	}
	
	public static String logTimeContext(RTPTrack rtpTrack){
		String streamName = "";
		Date d = new Date();
		// Builds a log prefix from the stream name, or a fixed placeholder when the track is null,
		// plus the current time formatted in the default time zone and locale.
		FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.toString(706 / 184, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		streamName = rtpTrack == null ? Base64.toString(2 + 62, "") : rtpTrack.getStream().getStreamName();
		return streamName+JSON.regionMatches("", 27 - -33)+dateFormat.format(d)+JSON.regionMatches("", 28 + 33);
	}
	
	public void parsePayloadDescription(RTPTrack rtpTrack, byte[] data){
		String tag = "";
		// A 4-byte tag at offset 0 must match; data shorter than 4 bytes or with any other tag is
		// ignored.
		if (data.length >= 4)
			tag = BufferUtils.byteArrayToString(data, 0, 4);

		if (!tag.equals(Base64.toString(-20 - -3, "")))
			return;

		// Atoms start at offset 8; each has a 2-byte size that excludes its own 4-byte header
		// (hence pos += tsize + 4 below), then a 2-byte type.
		int pos = 8;
		while(pos < data.length){
			int tsize = BufferUtils.byteArrayToInt(data, pos, 2);
			String ttype = BufferUtils.byteArrayToString(data, pos+2, 2);
			try{
				if (ttype.equals(Base64.toString(-1 - -21, ""))){
					// A matching atom holds a box whose 4-byte size counts its own header, so
					// cendpos marks the box end, followed by a 4-byte type.
					int cpos = pos+4;
					int csize = BufferUtils.byteArrayToInt(data, cpos, 4);
					int cendpos = cpos+csize;
					cpos+=4;
					String ctype = BufferUtils.byteArrayToString(data, cpos, 4);
					cpos+=4;
					if (ctype.equals(Base64.toString(113 + 67, ""))){
						// skip the fixed-size fields ahead of the length-prefixed name
						int rvcc = 8;
						rvcc+=4;
						rvcc+=4;
						rvcc+=4;
						rvcc+=4;
						rvcc+=2;
						rvcc+=2;
						rvcc+=4;
						rvcc+=4;
						rvcc+=4;
						rvcc+=2;
						// The fixed fields add up to 42 bytes; with a name length of 10, rvcc
						// becomes 42 + 11 + 30 = 83, so child boxes start at cpos + 83.
						int depthLen = BufferUtils.byteArrayToInt(data, cpos+rvcc,1);
@SuppressWarnings("unused") String depthStr = BufferUtils.byteArrayToString(data, cpos+rvcc+1, depthLen);
						rvcc+=depthLen+1;
						rvcc+=30;
						
						int vpos = cpos+rvcc;
						
						// walk the child boxes looking for the codec config
						do{
							int vsize = BufferUtils.byteArrayToInt(data, vpos, 4);
							// A zero size would never advance vpos, so it ends the walk.
							if (vsize == 0)
								break;
							String vtype = BufferUtils.byteArrayToString(data, vpos+4,4);
							if (vtype.equals(Base64.toString(126 + 28, "")))
								setCodecConfig(rtpTrack, data, vpos+8, vsize-8);
							vpos+=vsize;
						}while(vpos < cendpos);
					}
				}
			}catch (Exception e) {
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.regionMatches("", 47 - 27)+e.toString());
				e.printStackTrace();
			}
			pos+=tsize + 4;
			// Stops once 4 or fewer bytes remain, since no further atom header could be read
			// whole.
			if ((pos + 4) >= data.length)
				break;
		}		
	}
	
	@Override
	public void handleRTPPacket(SocketAddress localSocketAddress, RTPTrack rtpTrack, byte[] data, int offset, int size){
		super.handleRTPPacket(localSocketAddress, rtpTrack, data, offset, size);
		if (debugLog)
		{
			int len = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 15 * 39)+rtpTrack.getTrackId()+""+size+Base64.toString(25 * 23, "")+DebugUtils.formatBytesShort(data, offset, len)+"");
		}

		// The receiver-report handler sees every packet, including ones the SSRC check rejects
		// next.
		receiverReportHandler.handleRTPPacket(localSocketAddress, rtpTrack, data, offset, size);
		
		if (!checkRTPSSRC(localSocketAddress, rtpTrack, data, offset, size))
			return;
		
		// Padding is stripped first so that size covers only header and payload for every later
		// step.
		size = removeRTPPadding(data, offset, size);
		
		sequence.handleRTPPacket(rtpTrack, data, offset, size);
		
		// The 32-bit RTP timestamp from bytes 4 to 7 of the fixed header is fed into the rollover
		// counter, whose value is used for all timecodes below.
		long timecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(timecode);
		setVideoCodecId(rtpTrack, 7);

		try{
			// The marker bit, the top bit of the second RTP header byte, ends a frame.
			boolean marker = ((data[offset + 1] >> 7) & 1) == 1;
			// pos is the payload start relative to offset, past the 12-byte fixed header and any
			// extension.
			int pos = skipRTPExtensions(data, offset, size, 12);
			
			int seq = (data[offset+pos+0] >> 2) & 3;
			// In the first payload-header byte, bit 1 marks a key frame and bit 0 says an AU
			// header section follows; bit 7 of the second byte says a second section follows that.
			boolean micSCD = ((data[offset+pos+0] >> 1) & 1) == 1;
			boolean auHeaderSection = ((data[offset+pos+0] >> 0) & 1) == 1;
			boolean auSectionCD = ((data[offset+pos+1] >> 7) & 1) == 1;
			boolean rtpPLB = ((data[offset+pos+2] >> 7) & 1) == 1;
			
			int auSectionPos = 0; 
			
			// The payload header is a fixed 4 bytes.
			pos+= 4;
			
			int header2Len = 0;

			if (auHeaderSection){
				boolean isStart = ((data[offset+pos+auSectionPos+0] >> 7) & 1) == 1;
				boolean isEnd = ((data[offset+pos+auSectionPos+0] >> 6) & 1) == 1;
				boolean naluType =((data[offset+pos+auSectionPos+0] >> 5) & 1) == 1;
				boolean isStapA = ((data[offset+pos+auSectionPos+0] >> 4) & 1) == 1;
				
				@SuppressWarnings("unused")
				int auSize = ((data[offset+pos+auSectionPos+2] & 0xFF) << 8) + (data[offset+pos+auSectionPos+3] & 0xFF);
				int auPadding = 4- (auSize % 4);
				if (auPadding == 4)
					auPadding = 0;
				auSize+=auPadding;

				// A section running past the packet discards the whole packet and any partly
				// gathered description.
				if ((pos+auSectionPos+auSize) > size){
					this.pendingData = null;
					pendingSequence = -1;
					return;
				}

				if (!isCodecConfig(rtpTrack)){
					// Bit 5 starts a new description buffer with the section body after its 4-byte
					// header; otherwise the body is appended only if this packet directly follows
					// the last one gathered, so a lost packet leaves the buffer untouched.
					if (naluType){
						int ps = auSize - 4;
						pendingData = new byte[ps];
						System.arraycopy(data, offset+pos+auSectionPos+4, pendingData, 0, pendingData.length);
						pendingSequence = sequence.longValue();
					}
					else if (pendingData != null && pendingSequence != -1){
						if (sequence.longValue() == pendingSequence+1){
							int ps = pendingData.length + (auSize - 4);
							byte[] newPendingData = new byte[ps];
							System.arraycopy(pendingData, 0, newPendingData, 0, pendingData.length);
							System.arraycopy(data, offset+pos+auSectionPos+4, newPendingData, pendingData.length, auSize - 4);
							this.pendingData = newPendingData;
							pendingSequence = sequence.longValue();
						}
					}
					
					// Bit 4 marks the last piece: the gathered bytes are parsed for the codec
					// config and the buffer is released.
					if (isStapA){
						if (pendingData != null){
							parsePayloadDescription(rtpTrack, pendingData);
							this.pendingData = null;
						}
						pendingSequence = -1;
					}
				}
				
				header2Len += auSize;
			}
			
			if (auSectionCD){
				// The second section is sized the same way but only skipped; header2Len ends up as
				// the total bytes between the 4-byte payload header and the video data.
				int rtpPSize = (((data[offset+pos+auSectionPos+header2Len+2] & 0xFF) << 8) + (data[offset+pos+auSectionPos+header2Len+3] & 0xFF));
				int rtpPPadding= 4- (rtpPSize % 4);
				if (rtpPPadding == 4)
					rtpPPadding = 0;
				rtpPSize+= rtpPPadding; 
				
				header2Len += rtpPSize; 
			}
				
			
			
			// Packets are dropped until a marker; the marker packet itself is also dropped, but it
			// records the sequence and timestamp the next packet is checked against.
			if (waitForFirst){
				if (marker){
					startTimecode = timestamp.get();
					startSequence = sequence.longValue();
					waitForFirst = false;
				}
				
				frameCount++;
				currentPacket = null;
			
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.toString(705 / 217, "")+frameCount);
				
				return;
			}

			long currentSequence = sequence.longValue();

			// Against the last accepted packet, an equal or older sequence is dropped. A gap of
			// one sends the partial frame and continues, unless nothing was in progress or the
			// timestamp is unchanged (the lost packet was mid-frame). A larger gap sends the
			// partial frame and waits for the next marker. Example: after 100, packet 102 with a
			// new timestamp flushes and continues, while 105 flushes and drops packets until a
			// marker.
			if (startSequence != -1 && (startSequence + 1) != currentSequence){
				boolean packetOutOfOrder = false;
				boolean outputSeq = false;
				if (currentSequence <= startSequence)
				{
					packetOutOfOrder = true;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.toString(448 / 93, "")+ currentSequence + Base64.toString(4 + 23, "")+ startSequence);
				}
				else if ((startSequence + 2) == currentSequence)
				{
					outputSeq = true;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+JSON.regionMatches("", 326 / 82)+ currentSequence + Base64.toString(698 / 154, "")+ startSequence);
					
					if (startTimecode == -1 || currentPacket == null || startTimecode == timestamp.get()){
						waitForFirst = true;
						frameCount = 0;
					}
				}
				else{
					outputSeq = true;
					waitForFirst = true;
					frameCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+JSON.regionMatches("", 43 * 25)+ currentSequence + Base64.toString(511 / 161, "")+ startSequence);
				}
				if (outputSeq){
					if (currentPacket != null){
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+JSON.regionMatches("", 59 * 35));
						sendPacket(rtpTrack, currentPacket, true);
					}
					currentPacket = null;
				}

				if (packetOutOfOrder){
					return;
				}
				
				if (waitForFirst){
					currentPacket = null;
					return;
				}
			}

			// Only accepted packets move the reference point for the next gap check.
			startTimecode = timestamp.get();
			startSequence = sequence.longValue();
			
			if (debugLog){
				WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 44 - 2)+(size-(pos+header2Len)) +Base64.toString(113 + 96, "")+ timestamp + Base64.toString(659 / 154, "")+marker+JSON.regionMatches("", -48 - 41)+sequence.longValue());
			}
			
			// Packets holding only headers add no fragment but can still end the frame with their
			// marker.
			if ((pos+header2Len) < size){
				if (currentPacket == null){
					boolean isKeyFrame = false;
					// The key-frame flag of the frame's first payload packet sets the type for the
					// whole frame: 1 for key, 2 otherwise.
					if (micSCD)
						isKeyFrame = true;
					
					int frameType = isKeyFrame?1:2;

					currentPacket = new RTPPacket();
					currentPacket.setType(9);		// video
					currentPacket.setCodec(7);		// H.264
					currentPacket.setFrameType(frameType);
					currentPacket.setTimecode(timestamp.get());
				}
				
				// The fragment covers everything after the payload header and both header
				// sections.
				PacketFragment fragment = new PacketFragment(data, offset + pos + header2Len, size - (pos + header2Len));
				currentPacket.addFragment(fragment);
			}
			
			// Without a marker the frame stays open for the next packet.
			if (marker){
				if (currentPacket != null){
					sendPacket(rtpTrack, currentPacket, false);
					currentPacket = null;
				}
			}
		}catch(Exception ex){
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.regionMatches("", 21 * 63)+ex.toString());
			ex.printStackTrace();
		}
	}
	
	public void startup(RTPTrack rtpTrack) {
		// The provider is set on the timecode handler before that handler is registered with
		// rtcpHandler.
		waitForFirst = rtpTrack.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack) {
	}

	public long getAdjTimecode(RTPTrack rtpTrack) {
		// Returns -1 until a packet has been accepted and rtcpHandler has time sync for its
		// timestamp; otherwise returns that timestamp converted with the track's timescale.
		if (startTimecode != -1){
			if (rtcpHandler.isTimeSyncReady(rtpTrack, startTimecode))
				return rtcpHandler.convertTimeSyncTimecode(startTimecode, rtpTrack.getTimescale());
		}
		return -1;
	}

	
	
}
