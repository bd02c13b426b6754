/*
 * Assembles RTP video payloads into frames (codec id 9), grouped by RTP timestamp: a packet whose
 * timestamp differs from the open frame's sends that frame, so each frame goes out only when the
 * next one begins. handleRTPPacket checks the SSRC, strips padding, updates the sequence and
 * 32-bit timestamp trackers, reads a two-byte payload header, and appends the payload once
 * rtcpHandler reports time sync for the frame's timecode. The first payload of each frame is
 * decoded to choose key or delta type, with a fallback that marks frames as key at a fixed
 * interval when no key frame has been seen. init must run before packets arrive because it
 * allocates fragmentHeader, and startup registers this object as timecode provider for
 * getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {

	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] scratchBuffer = null;
	private BitWriter bitWriter = null;

	private long lastFrameTimecode = -1;
	private int frameIndex = 0;
	private int gobIndex = 0;
	private H263Frame currentFrame = null;
	private byte[] sliceBuffer = null;
	private byte[] dataBuffer = null;
	private Object lock = new Object();
	
	private long syncTimecode = -1;
	private long firstTimecode = -1;
	private boolean waitForFirst = false;
	
	private int macroblockCount = 0;
	
	private boolean hasPendingFrame = false;
	private int quantizer = 0;
	private byte[] trailerBuffer = null;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean sawKeyFrame = false;
	private long lastKeyTimecode = -1;
	private RTPPacket pendingPacket = null;

	private boolean enabled = true;
	
	private byte[] fragmentHeader = null;
	private long sentFrames = 0;
	private long keyFrameSeq = -1;
	private boolean keyFrameMissing = false;
	/**
	 * After 300 sent frames with no key frame the fallback starts; keyFrameInterval then spaces
	 * the forced key frames.
	 */
	private int keyFrameWaitLimit = 3000/10;
	private int keyFrameInterval = 48;
	
	public RTPDePacketizerRFC2190H263(){
	}
	
	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem){
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 121 + 20));
		// Two-byte fragment placed before any payload whose P bit is set; one array is allocated
		// here and reused for every such packet.
		fragmentHeader = new byte[2];
	}
	
	public boolean canHandle(RTPTrack rtpTrack) {
		if (!rtpTrack.isVideo())
			return false;
		String sampleType = rtpTrack.getSampleType();
		// Accepts only video tracks whose sample type, lowercased, starts with a fixed prefix; a
		// null sample type is rejected.
		if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.regionMatches("", 20 - 17)))
			return true;
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress rtcpSocketAddress, RTPTrack rtpTrack, byte[] data, int offset, int size) {
		super.handleRTCPPacket(rtcpSocketAddress, rtpTrack, data, offset, size);
		if (debugLog)
		{
			int len = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", -1 - -63)+rtpTrack.getTrackId()+""+size+JSON.regionMatches("", 14 + 61)+DebugUtils.formatBytesShort(data, offset, len)+"");
		}
		
		if (!checkRTCPSSRC(rtcpSocketAddress, rtpTrack, data, offset, size))
			return;
		rtcpHandler.handleRTCPPacket(rtcpSocketAddress, rtpTrack, data, offset, size);
	}

	/**
	 * Creates the open frame only if none exists, as a delta frame (type 2) stamped with the given
	 * timecode; the first payload may later change the type.
	 */
	private final RTPPacket ensurePacket(long timecode) {
		if (currentPacket == null) {
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(9);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress localSocketAddress, RTPTrack rtpTrack, byte[] data, int offset, int size){
		super.handleRTPPacket(localSocketAddress, rtpTrack, data, offset, size);
		if (debugLog)
		{
			int len = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.toString(57 + 46, "")+rtpTrack.getTrackId()+""+size+Base64.toString(-63 - 48, "")+DebugUtils.formatBytesShort(data, offset, len)+"");
		}
		
		receiverReportHandler.handleRTPPacket(localSocketAddress, rtpTrack, data, offset, size);
		
		if (!checkRTPSSRC(localSocketAddress, rtpTrack, data, offset, size))
			return;

		size = removeRTPPadding(data, offset, size);
		
		sequence.handleRTPPacket(rtpTrack, data, offset, size);
		
		long timecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(timecode);
		rtpTrack.getTimescale();
		setVideoCodecId(rtpTrack, 9);
		timecode = timestamp.get();
		// syncTimecode follows the latest packet, so getAdjTimecode reflects it even before the
		// frame is sent.
		syncTimecode = timecode;

		// A timestamp change closes the open frame; sentFrames counts these sends and drives the
		// key-frame fallback.
		if (currentPacket != null){
			if (currentPacket.getTimecode() != timecode)
			{
				sendPacket(rtpTrack, currentPacket, false);
				sentFrames++;
				currentPacket = null;
			}
		}
		if (currentPacket == null)
			currentPacket = ensurePacket(timecode);
		
		try{
			
			int pos = skipRTPExtensions(data, offset, size, 12);
			int qpos = 0;

			// In byte 0, bit 2 is P, bit 1 is V and bit 0 is the top bit of a 6-bit length; byte 1
			// holds the other five length bits above three bits that are read but not applied, and
			// V adds one more header byte. Example: 0x05 then 0x10 gives pLen = 32 + 2 = 34.
			boolean vBit = ((data[offset+pos+qpos] >> 1) & 1) == 1;
			boolean pBit = ((data[offset+pos+qpos] >> 2) & 1) == 1;
			int pLenHigh = (data[offset+pos+qpos]) & 1;
			qpos++;
			int pLen = (pLenHigh << 5)+((data[offset+pos+qpos] >> 3) & 0x1f);
			@SuppressWarnings("unused")int peBits = (data[offset+pos+qpos]) & 7;
			qpos++;
			if (vBit)
				qpos++;

			if (currentPacket == null)
				return;
			
			// Payloads are dropped, and a missing-RTCP check runs, until time sync exists for the
			// frame's timecode; the frame itself stays open.
			boolean weHaveSyncTime = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
			if (!weHaveSyncTime){
				if (!weHaveSyncTime)
					checkRTCPMissingWarning();
				return;
			}
			
			// That many extra header bytes are skipped, not copied.
			if (pLen > 0)
				qpos+= pLen;
			
			// isFirst is read before the P-bit fragment is added, so it reflects only earlier
			// packets of this frame.
			boolean isFirst = currentPacket.getSize() <= 0;
			if (pBit)
				currentPacket.addFragment(new PacketFragment(fragmentHeader));
			int payloadSize = size - (pos + qpos);
			if (payloadSize > 0){
				// Only a frame's first payload, and only if it has at least 5 bytes, is decoded
				// for frame type; a null decode leaves it a delta frame.
				if (isFirst && payloadSize>=5){
					int frameType = 2;
					H263Frame h263Frame = H263Utils.decodeH263Header(data, offset + pos + qpos, payloadSize);
					if (h263Frame != null)
						frameType = h263Frame.frameType;
					
					if (frameType == 1)
						keyFrameSeq = sentFrames;
					else{
						// The warning fires when a frame starts after exactly 300 sends with no
						// key frame seen.
						if (keyFrameSeq < 0 && sentFrames == keyFrameWaitLimit){
							WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", -13 - 25) + keyFrameWaitLimit);
							keyFrameMissing = true;
						}
						
						// no keyframe seen: mark one periodically
						if (keyFrameMissing){
							// Forced key frames fall where sentFrames - 300 is a multiple of 48:
							// 300, 348, 396 and so on.
							if ((sentFrames- keyFrameWaitLimit) % keyFrameInterval == 0)
								frameType = 1;
						}
					}
					currentPacket.setFrameType(frameType); 
				}
				
				currentPacket.addFragment(new PacketFragment(data,offset + pos + qpos, payloadSize));
			}
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.toString(1454 / 253, "")+e.toString());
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
		// Returns -1 before any packet arrives or until rtcpHandler has time sync for the latest
		// timestamp.
		if (syncTimecode != -1){
			if (rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
				return rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
		}
		return -1;
	}
	
}
