/*
 * Reassembles MPEG audio frames from RTP packets whose payload begins with a four-byte header
 * carrying a fragment offset, then writes each completed frame to the track with an
 * RTCP-synchronised timecode. A packet with offset zero starts a new frame. Its first frame bytes
 * are parsed as an MP3 header to learn how many bytes the frame needs. Later packets with a
 * nonzero offset are appended only while sequence numbers stay contiguous. RTCP packets feed
 * rtcpHandler, whose sync state gates writing, and getAdjTimecode exposes the last processed
 * timecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * In startup this listener is given this object as its timecode provider and is then added to
	 * rtcpHandler's listeners.
	 */
	private RTCPEventHandlerGeneric timecodeListener = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Timecode of the most recent packet that got through the try block, or -1 before any; read by
	 * getAdjTimecode.
	 */
	private long lastTimecode = -1;
	private RolloverLong	timestampRollover = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	/**
	 * A continuation fragment is accepted only if the current sequence is exactly one more than
	 * this, so after 100 a packet at 102 stops the rest of that frame.
	 */
	private long	lastSequenceNumber = -1;
	/**
	 * Set until an offset-zero packet arrives, and set again after a sequence gap; while set,
	 * continuation fragments are discarded.
	 */
	private boolean waitingForStart = true;
	
	/**
	 * Byte count the current frame must reach before it is written; -1 means unknown, which
	 * disables the completion check.
	 */
	private int frameSize = -1;
	
    public RTPDePacketizerRFC2250MP3()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		
		if (debugLog)
	        WMSLoggerFactory.getLogger(null).debug(Base64.toString(1117/169, ""));
	}
	
	/**
	 * Accepts only audio tracks whose lower-cased sample type has the expected prefix and whose
	 * RTP map type is 14; a null sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase();
				if (sampleType.startsWith(Base64.toString(458/76, "")))
				{
					if (track.getRTPMapType() == 14)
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
	        WMSLoggerFactory.getLogger(null).debug(Base64.toString(27*63, "") + track.getTrackId() + "" + packetLen + Base64.toString(516/129, "") + DebugUtils.formatBytesShort(buf, off, printLen) + "");
		}		
		
		// Only RTCP from the expected SSRC reaches rtcpHandler, whose sync state later decides
		// whether frames are written and how their timecodes are converted.
		if (!checkRTCPSSRC(remoteAddress, track, buf, off, packetLen))
			return;
		rtcpHandler.handleRTCPPacket(remoteAddress, track, buf, off, packetLen);
	}

	/**
	 * Creates the frame lazily with its timecode fixed at creation; later calls return the same
	 * packet and ignore their argument until currentPacket is cleared.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket==null)
		{
			currentPacket = new RTPPacket();
			
			currentPacket.setType(8);
			currentPacket.setCodec(2);
			currentPacket.setFrameType(15);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buf, int off, int packetLen)
	{
		super.handleRTPPacket(remoteAddress, track, buf, off, packetLen);

		if (debugLog)
		{
			int printLen = Math.min(packetLen, 16);
	        WMSLoggerFactory.getLogger(null).info(Base64.toString(69-51, "") + track.getTrackId() + "" + packetLen + Base64.toString(37*63, "") + DebugUtils.formatBytesShort(buf, off, printLen) + "");
		}		

    	// Receiver-report statistics see every packet, before the SSRC filter below rejects other
    	// sources.
    	receiverReportHandler.handleRTPPacket(remoteAddress, track, buf, off, packetLen);

    	if (!checkRTPSSRC(remoteAddress, track, buf, off, packetLen))
			return;
		// Padding is stripped first, so the fragment lengths computed below cover payload bytes
		// only.
		packetLen = removeRTPPadding(buf, off, packetLen);
		
		sequence.handleRTPPacket(track, buf, off, packetLen);
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp; from here on,
		// timestampRollover's get() value serves as the timecode.
		long timestamp = BufferUtils.byteArrayToLong(buf, off+4, 4);
		timestampRollover.set(timestamp);
		int timescale = track.getTimescale();
		
		setAudioCodecId(track, 2);
		
		try
		{
			// extLen is the offset past the 12-byte fixed header and any extensions, where the
			// four-byte audio payload header starts.
			int extLen = skipRTPExtensions(buf, off, packetLen, 12);
			int adjOff=0;
			// the fragment offset follows the first two header bytes
			adjOff+=2;

			int packFrag = BufferUtils.byteArrayToInt(buf,off+extLen+adjOff,2);
			
			// After the fragment offset, adjOff points at the frame data itself, so fragments
			// exclude the payload header.
			adjOff+=2;
			RTPPacket drv = null;
			
			if (packFrag > 0)
			{
				if (!waitingForStart)
				{
					if (sequence.longValue() != lastSequenceNumber + 1)
					{
						waitingForStart = true;
					}
					else
					{
						drv = getOrCreatePacket(timestampRollover.get());					
						
						IPacketFragment fragment = new PacketFragment(buf, off+extLen+adjOff, packetLen - (extLen+adjOff));
						drv.addFragment(fragment);
					}				
				}			
			}
			else
			{
				// Offset zero starts a new frame and discards any partial one left over from
				// earlier packets.
				waitingForStart = false;
				frameSize = -1;
			
				currentPacket = null;

				byte[] headerBuffer = new byte[4];
				System.arraycopy(buf, off+extLen+adjOff, headerBuffer, 0, headerBuffer.length);
				
				MP3HeaderData header = new MP3HeaderData();
				// A zero result means the four bytes did not sync as a header; no packet is
				// created and frameSize stays -1.
				int headerBits = MP3BufferedDecoder.syncHeader((byte)0, headerBuffer, header);
				if (headerBits != 0)
				{
					MP3BufferedDecoder.decodeHeader(headerBits, 0, header);
					// If calculateFrameSize returns 413, the frame is written once 417 bytes have
					// accumulated across its fragments.
					frameSize = MP3BufferedDecoder.calculateFrameSize(header) + 4;

					drv = getOrCreatePacket(timestampRollover.get());					
					
					IPacketFragment fragment = new PacketFragment(buf, off+extLen+adjOff, packetLen - (extLen+adjOff));
					drv.addFragment(fragment);					
				}
			}
			
			if (drv != null && frameSize != -1)
			{
				// Without RTCP time sync the partial frame is dropped rather than held, and
				// frameSize is cleared, so nothing is written until a later offset-zero packet
				// sets it again.
				boolean isTimeSynced = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				if (!isTimeSynced)
				{
					currentPacket = null;
					frameSize = -1;
				}

				if (!isTimeSynced)
					checkRTCPMissingWarning();
				else if (drv.getSize() >= frameSize)
				{
					// The write timecode comes from the current packet's timestamp, converted with
					// the track's timescale.
					long refTimecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timescale);

					if (debugLog)
						drv.setDebugLog(true);
					drv.write(track, refTimecode); 
					
					currentPacket = null;
					frameSize = -1;
				}				
			}

			// Updated only when no exception occurred, so a parse failure also breaks contiguity
			// for the next continuation fragment.
			lastSequenceNumber = sequence.longValue();
			lastTimecode = timestampRollover.get();
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(null).error(Base64.toString(7*5, "") + e.toString());
		}
	}
	
	public void startup(RTPTrack track)
	{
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
		// Returns -1 before any packet has been processed, or while RTCP sync is not ready for
		// that timecode; otherwise it returns the last timecode converted with the track's
		// timescale.
		long rtpTimecode = this.lastTimecode;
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
