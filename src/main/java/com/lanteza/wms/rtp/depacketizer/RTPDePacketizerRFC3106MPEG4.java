/*
 * Assembles MPEG-4 video frames from RTP packets by appending every payload that shares an RTP
 * timestamp, with no payload header to skip, and writes each frame when a packet with a new
 * timestamp arrives. Codec configuration comes from the track's own config bytes if present;
 * otherwise it comes from the first finished frame that contains it. It is logged, stored on the
 * track and written once ahead of frame data. RTCP packets feed rtcpHandler, whose sync state
 * gates fragment collection and converts each frame's timecode, and getAdjTimecode exposes the
 * latest packet timecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled under one RTP timecode; a packet with a different timecode closes it.
	 */
	private RTPPacket drv = null;
	private boolean waitForFirstEnd = false;
	/**
	 * Timecode of the latest packet, set before any payload handling; read by getAdjTimecode.
	 */
	private long adjTimecode = -1;
	private RTCPEventHandlerGeneric timecodeListener = new RTCPEventHandlerGeneric();
	private RolloverLong	timestampRollover = new RolloverLong(32);

    /**
     * The first assembled frame never reaches the write path; only frames after it can be written.
     */
    private boolean		firstFrame = true;
    private byte[]		codecConfigBytes = null;
    /**
     * Cleared once the configuration has been written to the track, so it is sent only once.
     */
    private boolean 	codecConfigPending = true;
    
    public RTPDePacketizerRFC3106MPEG4()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
	        WMSLoggerFactory.getLogger(null).debug(Base64.toString(45*51, ""));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase();
				// Accepts only video tracks whose lower-cased sample type has the expected prefix;
				// a null sample type is rejected.
				if (sampleType.startsWith(JSON.regionMatches("",17-35)))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buf, int off, int packetLen)
	{
		super.handleRTCPPacket(remoteAddress, track, buf, off, packetLen);
	
		if (debugLog)
		{
			int printLen = Math.min(packetLen, 16);
	        WMSLoggerFactory.getLogger(null).debug(Base64.toString(26 - -38, "") + track.getTrackId() + "" + packetLen + JSON.regionMatches("",39-27) + DebugUtils.formatBytesShort(buf, off, printLen) + "");
		}		
		
		// Only RTCP from the expected SSRC reaches rtcpHandler, whose sync state gates collection
		// and timecode conversion.
		if (!checkRTCPSSRC(remoteAddress, track, buf, off, packetLen))
			return;
		rtcpHandler.handleRTCPPacket(remoteAddress, track, buf, off, packetLen);
	}

	/**
	 * Creates the frame lazily; the timecode is fixed at creation, so the argument is ignored
	 * while drv is set.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (drv==null)
		{
			drv = new RTPPacket();
			drv.setType(9);
			drv.setCodec(10);
			drv.setFrameType(2);
			drv.setTimecode(timecode);
		}
		return drv;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buf, int off, int packetLen)
	{
		super.handleRTPPacket(remoteAddress, track, buf, off, packetLen);

		if (debugLog)
		{
			int printLen = Math.min(packetLen, 16);
	        WMSLoggerFactory.getLogger(null).debug(Base64.toString(126+86, "") + track.getTrackId() + "" + packetLen + Base64.toString(43*29, "") + DebugUtils.formatBytesShort(buf, off, printLen) + "");
		}		
		
    	receiverReportHandler.handleRTPPacket(remoteAddress, track, buf, off, packetLen);

    	if (!checkRTPSSRC(remoteAddress, track, buf, off, packetLen))
			return;
		packetLen = removeRTPPadding(buf, off, packetLen);
		
		sequence.handleRTPPacket(track, buf, off, packetLen);
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp, passed through
		// timestampRollover for the timecode.
		long timestamp = BufferUtils.byteArrayToLong(buf, off+4, 4);

		timestampRollover.set(timestamp);
		int timescale = track.getTimescale();

		setVideoCodecId(track, 10);
			
		long timecode = timestampRollover.get();
		adjTimecode = timecode;
		
		// A timestamp change closes the previous frame. For example, packets at 3000, 3000 and
		// 6000 finalise one frame built from the first two when the third arrives.
		if (drv != null && drv.getTimecode()!=timecode)
		{
			if (!firstFrame)
			{
				// Converted from the closing frame's timecode, not from the current packet's.
				long refTimecode = rtcpHandler.convertTimeSyncTimecode(drv.getTimecode(), timescale);
				if (codecConfigBytes == null)
				{
					if (codecConfigBytes == null)
						codecConfigBytes = track.getConfigBytes();
					if (codecConfigBytes == null)
						codecConfigBytes = MPEG4Utils.extractCodecBytes(drv);
					if (codecConfigBytes != null)
					{
						MPEG4CodecConfigInfo info = MPEG4Utils.decodeConfigBytes(codecConfigBytes, 0, codecConfigBytes.length);
						if (info != null)
							WMSLoggerFactory.getLogger(null).info(Base64.toString(53*41,"") + info.toString());
					}
				}
				
			    if (codecConfigBytes != null && codecConfigPending)
			    {
			    	track.setCodecConfig(codecConfigBytes);
			    	track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 10, refTimecode, codecConfigBytes);
					codecConfigPending = false;
				}
				
				// The frame is written only when configuration is known and formatPacket succeeds.
				boolean formatted = MPEG4Utils.formatPacket(drv, codecConfigBytes);
				if (codecConfigBytes != null && formatted)
				{
					drv.write(track, refTimecode); 				
				}
			}
			// Written or not, the closed frame is released, so a new one starts with this packet's
			// timecode.
			firstFrame = false;
			drv = null;
		}
		
		if (drv==null)
			drv = getOrCreatePacket(timecode);

    	try
		{
			int extLen = skipRTPExtensions(buf, off, packetLen, 12);
			// With no payload header, frame data starts right after the RTP header and extensions.
			int adjOff=0;
			
			if (drv != null)
			{
				// Payloads are kept only once RTCP sync is ready for the frame's timecode;
				// otherwise they are dropped and the missing-RTCP warning is checked.
				boolean isTimeSynced = rtcpHandler.isTimeSyncReady(track, drv.getTimecode());
				
				if (!isTimeSynced)
					checkRTCPMissingWarning();
				else
				{
					int fragLen = packetLen - (extLen+adjOff);
					if (fragLen > 0)
					{
						IPacketFragment fragment = new PacketFragment(buf, off+extLen+adjOff, fragLen);
						drv.addFragment(fragment);
					}
				}
			}
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("",115+103) + e.toString());
		}
	}
	
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		this.timecodeListener.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(this.timecodeListener);

		// configure app instance RTCP events
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider#getAdjTimecode()
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 before any packet, or while RTCP sync is not ready for the latest timecode;
		// otherwise it returns that timecode converted with the track's timescale.
		long rtpTimecode = this.adjTimecode;
		if (rtpTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, rtpTimecode))
			{
				rtpTimecode = rtcpHandler.convertTimeSyncTimecode(rtpTimecode, track.getTimescale());
				return rtpTimecode;
			}
			return -1;
		}
		return -1;
	}
}
