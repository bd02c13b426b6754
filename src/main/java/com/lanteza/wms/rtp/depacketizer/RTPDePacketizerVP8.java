/*
 * Reassembles VP8 video frames from RTP packets and writes each completed frame through
 * sendPacket. Packets pass the SSRC check, padding removal and sequence tracking. The one-byte
 * payload descriptor is consumed, and the rest of each payload is added as a fragment to the frame
 * under construction until a packet with the RTP marker bit ends the frame. Sequence gaps either
 * drop a late packet or switch to waitForKeyframe, which discards packets until a frame end is
 * seen. keyframeTimecode records the timestamp of the latest accepted packet and backs
 * getAdjTimecode once RTCP sync is ready.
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
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame under construction; startPacket creates it lazily and it is cleared after a frame end
	 * or a discard.
	 */
	private RTPPacket packet = null;

	private byte[] pendingBytes = null;
	private byte[] scratchBytes = null;
	private Object lock = new Object();
	private long keyframeTimecode = -1;
	/**
	 * Sequence value of the last accepted packet, -1 before any; a packet is in order only if it
	 * equals this value plus one.
	 */
	private long lastSequence = -1;
	/**
	 * Set at startup from the track and whenever a sequence gap makes the current frame unusable.
	 */
	private boolean waitForKeyframe = false;

	/**
	 * Counts packets discarded while waiting; it is reset to 0 when a wait begins and appears only
	 * in debug logs.
	 */
	private int frameCount = 0;
	private boolean discardFrames = false;
	private int packetCount = 0;
	private byte[] spareBytes = null;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean initialized = false;

	private long lastTimecode = -1;
	private long lastKeyTimecode = -1;

	private RTPPacket pendingPacket = null;

	/**
	 * Consecutive out-of-order packets; it is reset to 0 whenever an in-order packet is accepted.
	 */
	private int outOfOrderCount = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	@Override
	public void init(RTPContext context, RTPDePacketizerItem rtpDePacketizerConfigItem)
	{
		super.init(context, rtpDePacketizerConfigItem);

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 123 + 59));
		}
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();

			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.toString(296 / 80, "")))
				return true;
		}

		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack track, byte[] buf, int offset, int length)
	{
		super.handleRTCPPacket(sockAddr, track, buf, offset, length);

		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 59 * 15) + track.getTrackId() + "" + length + Base64.toString(54 + 122, "")
					+ DebugUtils.formatBytesShort(buf, offset, len) + "");
		}

		if (!checkRTCPSSRC(sockAddr, track, buf, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(sockAddr, track, buf, offset, length);
	}

	/**
	 * Creates a packet only if none is in progress, so every later fragment of the frame keeps the
	 * first packet's timecode; frame type defaults to 2.
	 */
	private final void startPacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(8);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a log prefix from the stream name (fixed text when track is null) and the current
	 * time in the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String timeContext = "";
		// show stream and time
		Date timeContextDate = new Date();
		FastDateFormat df = FastDateFormat.getInstance(Base64.toString(52 + 112, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		timeContext = (track==null ? (JSON.regionMatches("", 13 * 55)) : track.getStream().getStreamName()) + JSON.regionMatches("", 31 * 39) + df.format(timeContextDate) + JSON.regionMatches("", 52 - -56);	
		return timeContext;
	}

	@Override
	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack track, byte[] buf, int offset, int length)
	{
		super.handleRTPPacket(sockAddr, track, buf, offset, length);

		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 141 / 34) + track.getTrackId() + "" + length + Base64.toString(32 - -3, "") + DebugUtils.formatBytesShort(buf, offset, len) + "");
		}

		receiverReportHandler.handleRTPPacket(sockAddr, track, buf, offset, length);

		if (!checkRTPSSRC(sockAddr, track, buf, offset, length))
			return;

		length = removeRTPPadding(buf, offset, length);

		sequence.handleRTPPacket(track, buf, offset, length);

		// Read the timestamp
		long timestamp = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		this.timestamp.set(timestamp);

		setVideoCodecId(track, 8);

		try
		{
			int payloadOffset = skipRTPExtensions(buf, offset, length, 12);

			// RTP marker bit
			boolean isLastPacket = (buf[offset + 1] >> 7 & 0x1) == 1;
			
			// the payload descriptor is taken to be a single byte

			if (waitForKeyframe)
			{
				// The wait ends at a frame end, but this packet is still discarded, so the next
				// packet starts a fresh frame.
				if (isLastPacket)
				{
					// Search for first end bit and after that point we're ready
					// to start.
					keyframeTimecode = this.timestamp.get();
					lastSequence = sequence.longValue();
					waitForKeyframe = false;
				}

				frameCount++;
				packet = null;

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.regionMatches("", 5 * 11) + frameCount);
				}
			}
			else
			{
				long tmpSeq = sequence.longValue();
				
				// For example, with lastSequence 100, packet 101 is in order, while 100 or 102 is
				// treated as out of order.
				if (lastSequence != -1 && lastSequence + 1 != tmpSeq)
				{
					// If this packet is out of sequence, we wait until we get a
					// keyframe to start again.

					outOfOrderCount++;
					
					
					// Late packets are dropped one by one; on the 31st consecutive out-of-order
					// packet the frame is abandoned instead.
					if(outOfOrderCount > 30)
					{
						waitForKeyframe = true;
						
						frameCount = 0;

						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(
									logTimeContext(track) + Base64.toString(-9 - -44, "") + tmpSeq + Base64.toString(866 / 226, "") + lastSequence + Base64.toString(26 + 83, "") + outOfOrderCount);
						}					
					}
					else if(tmpSeq <= lastSequence)
					{
						// if the sequence is behind, ignore this packet
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(
									logTimeContext(track) + Base64.toString(15 * 3, "") + tmpSeq + JSON.regionMatches("", 60 - 33) + lastSequence + Base64.toString(622 / 102, "") + outOfOrderCount);
						}
						return;
					}
					else
					{
						// A forward jump means packets were lost, so the current frame cannot be
						// completed.
						waitForKeyframe = true;
						
						frameCount = 0;

						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(
									logTimeContext(track) + JSON.regionMatches("", 19 * 49) + tmpSeq + Base64.toString(59 * 49, "") + lastSequence + Base64.toString(3 * 53, "") + outOfOrderCount);
						}					
					}
					
					// Drops the partial frame and resyncs lastSequence so that the next packet is
					// judged relative to this one.
					if(waitForKeyframe)
					{
						packet = null;
						// all tracking to most recent
						lastSequence = sequence.longValue();
						return;						
					}					
				}

				keyframeTimecode = this.timestamp.get();

				lastSequence = sequence.longValue();

				outOfOrderCount = 0;

				// A packet with no payload is still accepted for sequence tracking but adds no
				// fragment.
				if (payloadOffset < length)
				{
					// Get the descriptor byte
					byte descriptor = buf[offset + payloadOffset++];

					// a frame starts (S set, partition index 0) with the VP8 payload header, whose lowest bit is clear on a key frame
					boolean isKeyFrame = (descriptor & 0x17) == 0x10 && payloadOffset < length && (buf[offset + payloadOffset] & 0x1) == 0;

					if (payloadOffset < length)
					{
						// Create a new packet
						startPacket(this.timestamp.get());
						if (isKeyFrame)
						{
							// Frame type 1 marks a key frame; it overrides the default 2 set by
							// startPacket.
							packet.setFrameType(1);
						}

						// Make a fragment so we are a good citizen
						PacketFragment packetFragment = new PacketFragment(buf, offset + payloadOffset, length - payloadOffset);
						packet.addFragment(packetFragment);

						if (isLastPacket)
						{
							// We got end of frame. Write what we got and keep
							// going in case we can keep up.
							if (packet != null)
							{
								// Writes without interleaving; sendPacket drops the frame if RTCP
								// sync is not yet ready.
								sendPacket(track, packet, false);
							}
							packet = null;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Exceptions are logged with a stack trace; any partial frame stays in place for the
			// next packet.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(
					JSON.regionMatches("", 49 * 45) + ex.toString());
			ex.printStackTrace();
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// A track flagged to wait for the first frame end starts in discard mode.
		waitForKeyframe = rtpTrack.isWaitForFirstEnd();

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been accepted and RTCP sync covers its timestamp.
		if (keyframeTimecode != -1 && rtcpHandler.isTimeSyncReady(track, keyframeTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(keyframeTimecode, track.getTimescale());
		}

		return -1;
	}
}
