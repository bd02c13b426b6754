/*
 * Assembles MPEG-2 video frames from RTP packets by grouping the payloads that share an RTP
 * timestamp, and writes each frame when a packet with a new timestamp arrives. Before writing,
 * codec configuration bytes are pulled once from frame data, logged, and sent ahead of the first
 * written frame. Frames are written only once that configuration exists and formatting reports a
 * sequence header. Each packet's video payload header is walked to find where frame data begins
 * and to set the frame type from the picture type. RTCP packets feed rtcpHandler, whose sync state
 * gates fragment collection and converts timecodes.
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
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled; it carries the timecode of the packet that created it, and a packet
	 * with a different timecode closes it.
	 */
	private RTPPacket drv = null;
	private boolean waitForFirstEnd = false;
	/**
	 * Timecode of the latest packet, set before any header parsing; read by getAdjTimecode.
	 */
	private long adjTimecode = -1;
	private RTCPEventHandlerGeneric timecodeListener = new RTCPEventHandlerGeneric();
	private RolloverLong	timestampRollover = new RolloverLong(32);

    /**
     * The first assembled frame never reaches the write path; only frames after it can be written.
     */
    private boolean		firstFrame = true;
    /**
     * Once found in a finished frame, it is reused for every later frame.
     */
    private byte[]		codecConfigBytes = null;
    /**
     * Cleared after the configuration has been written to the track once.
     */
    private boolean 	codecConfigPending = true;
    
    private String 		dumpFilePath = JSON.regionMatches("",9*11);
    /**
     * Frame bytes are appended to dumpFilePath only while this flag is set.
     */
    private boolean 	dumpEnabled = false;
    
    public RTPDePacketizerRFC2250MPEG2()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
	        WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("",-18- -24));
		
		// Deletes any earlier dump so the appends in handleRTPPacket start from an empty file.
		if (dumpEnabled)
		{
			try
			{
				File outputFile = new File(dumpFilePath);
				if (outputFile.exists())
					outputFile.delete();
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * Accepts only video tracks whose lower-cased sample type has the expected prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase();
				if (sampleType.startsWith(JSON.regionMatches("",37*63)))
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
	        WMSLoggerFactory.getLogger(null).debug(Base64.toString(3*19, "") + track.getTrackId() + "" + packetLen + JSON.regionMatches("",832/210) + DebugUtils.formatBytesShort(buf, off, printLen) + "");
		}		
		
		// Only RTCP from the expected SSRC reaches rtcpHandler, whose sync state gates fragment
		// collection and timecode conversion.
		if (!checkRTCPSSRC(remoteAddress, track, buf, off, packetLen))
			return;
		rtcpHandler.handleRTCPPacket(remoteAddress, track, buf, off, packetLen);
	}

	/**
	 * Creates the frame lazily; the timecode is fixed at creation and the argument is ignored
	 * while drv is set.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (drv==null)
		{
			drv = new RTPPacket();
			drv.setType(9);
			drv.setCodec(11);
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
	        WMSLoggerFactory.getLogger(null).debug(Base64.toString(447/145, "") + track.getTrackId() + "" + packetLen + JSON.regionMatches("",308/57) + DebugUtils.formatBytesShort(buf, off, printLen) + "");
		}		
		
    	receiverReportHandler.handleRTPPacket(remoteAddress, track, buf, off, packetLen);
    	
		if (!checkRTPSSRC(remoteAddress, track, buf, off, packetLen))
			return;
		packetLen = removeRTPPadding(buf, off, packetLen);
		
		sequence.handleRTPPacket(track, buf, off, packetLen);
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp; timestampRollover's get()
		// value is the timecode.
		long timestamp = BufferUtils.byteArrayToLong(buf, off+4, 4);
    	timestampRollover.set(timestamp);

		int timescale = track.getTimescale();
		
 		setVideoCodecId(track, 11);

		long timecode = timestampRollover.get();
		adjTimecode = timecode;
		// A timestamp change closes the previous frame before this packet's data is added to a new
		// one. For example, packets at 3000, 3000 and 6000 yield one frame from the first two when
		// the third arrives.
		if (drv != null && drv.getTimecode() != timecode)
		{
			if (!firstFrame)
			{
				// Converted from the closing frame's own timecode, not from the current packet's.
				long refTimecode = rtcpHandler.convertTimeSyncTimecode(drv.getTimecode(), timescale);
				if (codecConfigBytes == null)
				{
					// Searched for in each finished frame until found; until then no frame is
					// written.
					codecConfigBytes = MPEG2Utils.extractCodecBytes(drv);
					if (codecConfigBytes != null)
					{
						MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(codecConfigBytes, 0, codecConfigBytes.length);
						if (info != null)
							WMSLoggerFactory.getLogger(null).info(Base64.toString(-37-8,"") + info.toString());
					}
				}
				
				if (codecConfigBytes != null && codecConfigPending)
				{
					// The configuration is stored on the track, the stream's sent-metadata flag is
					// reset, and the bytes are written at the frame's timecode ahead of the frame
					// itself.
					track.setCodecConfig(codecConfigBytes);
			    	track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 11, refTimecode, codecConfigBytes);
					codecConfigPending = false;
				}
				
				// formatPacket may receive null configuration here; the frame is written only if
				// configuration is known and formatPacket reports a sequence header.
				boolean hasSequenceHeader = MPEG2Utils.formatPacket(drv, codecConfigBytes);
	
				if (codecConfigBytes != null && hasSequenceHeader)
				{
					drv.write(track, refTimecode); 

					if (dumpEnabled)
					{
						try
						{
							File outputFile = new File(dumpFilePath);
							// Each append reopens the file, seeks to its end and writes the
							// frame's fragments in order; any failure is ignored.
							RandomAccessFile outputRaf = new RandomAccessFile(outputFile, JSON.regionMatches("",8- -43));
							outputRaf.seek(outputRaf.length());
							for(IPacketFragment fragment : drv.getFragments())
							{
								outputRaf.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							}
							outputRaf.close();
						}
						catch(Exception e)
						{
						}
					}
				}
			}
			// Written or not, the closed frame is released here, so a fresh one starts with this
			// packet's timecode.
			firstFrame = false;
			drv = null;
		}
		
		if (drv == null)
			drv = getOrCreatePacket(timecode);
			
		try
		{
			int extLen = skipRTPExtensions(buf, off, packetLen, 12);

			int currentPos = 0;
			
			// Bit 2 of the first payload-header byte says whether a four-byte extension header
			// follows the basic four-byte header.
			boolean continuationHeader = ((buf[off+extLen+currentPos]	>> 2) & 0x01) == 0x01;
			currentPos+=1;
			currentPos+=1;
			
			// Each length check returns when no bytes remain after the part just consumed; the
			// packet then adds nothing, but the frame created above stays open.
			if ((extLen + currentPos) >= packetLen)
				return;
			boolean start__sequence   = ((buf[off+extLen+currentPos]	>> 7) & 0x01) == 0x01;
			boolean start__slice      = ((buf[off+extLen+currentPos]	>> 6) & 0x01) == 0x01;
			boolean end__slice        = ((buf[off+extLen+currentPos]	>> 5) & 0x01) == 0x01;
			boolean start__packet     = ((buf[off+extLen+currentPos]	>> 4) & 0x01) == 0x01;
			boolean start__picture    = ((buf[off+extLen+currentPos]	>> 3) & 0x01) == 0x01;
		    // picture_type is the low three bits of the third header byte and drives the frame
		    // type below.
		    int picture_type = buf[off+extLen+currentPos] & 0x07;
	    
			currentPos++;
			if ((extLen + currentPos) >= packetLen)
				return;
		    
			boolean backwardVectorFlag = ((buf[off+extLen+currentPos]	>> 7) & 0x01) == 0x01;
			int	AN_FEC = (buf[off+extLen+currentPos]	>> 4) & 0x07;
			int	AN_FBC = ((buf[off+extLen+currentPos]	>> 3) & 0x01) == 0x01 ? 1 : 0;
			int	FBV_ = buf[off+extLen+currentPos] & 0x07;
	    
			// currentPos now points past the basic four-byte header.
			currentPos++;
			if ((extLen + currentPos) >= packetLen)
				return;
				
		    // skip the optional extension header and its extension data
		    if (continuationHeader)
		    {
		    	// Bit 6 of the extension's first byte flags extension data, and bit 6 of its
		    	// fourth byte flags one more four-byte header.
		    	boolean extensionDataFlag = ((buf[off+extLen+currentPos+0] >> 6) & 0x01) == 0x01;
		    	boolean additionalHeaderFlag = ((buf[off+extLen+currentPos+3] >> 6) & 0x01) == 0x01;
		    	currentPos += 4;
				if ((extLen + currentPos) >= packetLen)
					return;
				
		    	if (additionalHeaderFlag)
		    	{
		    		currentPos += 4;
					if ((extLen + currentPos) >= packetLen)
						return;
		    	}

			    if (extensionDataFlag)
			    {
		    		// The length byte counts four-byte words, so a value of 3 skips 12 bytes.
		    		currentPos += ((int)(buf[off+extLen+currentPos] & 0xFF)) << 2;
					if ((extLen + currentPos) >= packetLen)
						return;
			    }
		    }
	
			if (drv != null)
			{
				// map the picture coding type to the packet frame type
				int frameType = 2;
				// Picture type 1 gives frame type 1, types 3 and 4 give 3, and all others stay 2.
				// Each packet overwrites it, so the frame keeps the value from its last packet.
				if (picture_type == 1)
					frameType = 1;
				else if (picture_type == 3 || picture_type == 4)
					frameType = 3;
				drv.setFrameType(frameType);
				
				// Fragments are collected only once RTCP sync is ready for the frame's timecode;
				// before that, payloads are dropped and the missing-RTCP warning is checked.
				boolean isTimeSynced = rtcpHandler.isTimeSyncReady(track, drv.getTimecode());
				
				if (!isTimeSynced)
					checkRTCPMissingWarning();
				else
				{
					int fragLen = packetLen - (extLen+currentPos);
					if (fragLen > 0)
					{
						IPacketFragment fragment = new PacketFragment(buf, off+extLen+currentPos, fragLen);
						drv.addFragment(fragment);
					}
				}
			}
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(null).error(Base64.toString(3*43, "") + e.toString());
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
