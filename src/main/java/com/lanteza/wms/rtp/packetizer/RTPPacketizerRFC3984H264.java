/*
 * Turns H.264 video packets from the media stream into RTP payloads, and builds the SDP text for
 * the track. handleAMFPacket picks one of two paths once per instance from a stream property. Both
 * paths send RTCP through rtcpSender first and store each codec config packet in
 * h264CodecConfigPart and h264CodecConfigInfo. For other frames they walk the length-prefixed NAL
 * units from byte 5, queue RTP buffers with the first 12 bytes left for the header, and send them
 * with writePendingBlocks. The prefix width comes from the last config seen, so config must come
 * before frames whose prefixes are not 4 bytes.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// H.264 RTP packetizer: single NAL units, STAP-A aggregation and FU-A fragmentation
public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Payload limit in bytes, not counting the 12-byte RTP header, for single and aggregate
	 * packets; FU-A packets carry up to maxPacketSize-2 NAL bytes after their 2 FU bytes.
	 */
	protected int maxPacketSize = 1360;

	/**
	 * NAL units waiting for the next aggregate packet in the multi path; each frame ends with a
	 * flush, so one packet never mixes units of two frames.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * When true, the FU-A fragments of one unit are evened out in size instead of filling each to
	 * maxPacketSize-2.
	 */
	protected boolean isBalanced = true;

	/**
	 * Count and total payload bytes of pendingFragments, used to predict the aggregate size before
	 * adding a unit; both are reset to 0 after every flush.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;

	/**
	 * Last frame timecode in track timescale units, -1 until a frame is handled.
	 */
	protected long lastTimecode = -1;
    
    /**
     * Chooses the single path when true and the multi path when false; it can be overridden once
     * from stream properties.
     */
    protected boolean singleOptimization = true;
    
    protected boolean inited = false;
    
	/**
	 * Replaced each time a config packet arrives; null until then, which leaves the NAL length
	 * prefix at 4 bytes.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	
	/**
	 * Payload type 97 is used in the SDP lines and passed to writePendingBlocks.
	 */
	public RTPPacketizerRFC3984H264()
	{
		sdpTypeId = 97;
	}

	public int handleAMFPacket(OutputStream output, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long baseTimecode)
	{
		// The property is read only on the first packet; inited is set even with a null stream or
		// properties, so the default is kept and never read again.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					singleOptimization = props.getPropertyBoolean(JSON.regionMatches("", 11 - 31), singleOptimization);
				}
			}

			inited = true;
		}		

		if (singleOptimization)
			return handleAMFPacketSingleOptimization(output, stream, track, amfPacket, baseTimecode);	
		return handleAMFPacketMultiOptimization(output, stream, track, amfPacket, baseTimecode);
	}

	/**
	 * Multi path: groups small units into aggregate packets, splitting them whenever the next unit
	 * would overflow, and breaks oversized units into FU-A fragments.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream output, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long baseTimecode)
	{
		int bytesWritten = 0;

		bytesWritten += rtcpSender.sendRTCP(output, this, stream, track, amfPacket, baseTimecode);

		try
		{
			// A frame needs 5 header bytes plus at least a 4-byte length prefix; RTCP bytes
			// already sent are still returned.
			if (amfPacket.getSize() < 9)
				return bytesWritten;

			byte buf[] = amfPacket.getData();
			int packetSize = amfPacket.getSize();

			int firstByte = amfPacket.getFirstByte();
			int packetCodec = FLVUtils.getVideoCodec(firstByte);

			int secondByte = amfPacket.getSecondByte();

			// AVCC
			if (packetCodec == 7 && secondByte != 1)
			{
				// Codec 7 with second byte 0 is a config packet: its data after the 5-byte header
				// is split into parts and decoded; other non-1 second bytes are dropped.
				if (secondByte == 0)
				{
					h264CodecConfigPart = H264Utils.breakApartAVCC(buf, 5, packetSize - 5);
					h264CodecConfigInfo = H264Utils.decodeAVCC(buf, 5);
				}
			}
			else if (!FLVUtils.isVideoCodecConfig(amfPacket))
			{
				int timescale = track.getTimescale();

				// Milliseconds are converted to track units, e.g. base 1000 plus offset 40 at
				// timescale 90000 gives 1040*90000/1000 = 93600.
				long timecode = (baseTimecode + FLVUtils.getVideoTimecodeOffset(buf)) * timescale / 1000L;
				lastTimecode = timecode;

				// walk NAL units in this frame

				int pos = 5;
				int nalUnitLen = 4;
				if (h264CodecConfigInfo != null)
					nalUnitLen = h264CodecConfigInfo.nalUnitLen;

				// The loop stops when no full prefix fits, when a length is zero, negative or runs
				// past the data, or when the end is reached.
				while (pos + nalUnitLen <= packetSize)
				{
					int len = BufferUtils.byteArrayToInt(buf, pos, nalUnitLen);
					pos += nalUnitLen;

					// error condition
					if (len <= 0 || pos + len > packetSize)
						break;

					// collect for aggregation
					if (len <= maxPacketSize)
					{
						// Aggregate size is 1 header byte plus 2 size bytes per unit plus payload;
						// with 2 pending units of 1300 bytes and a new 60-byte unit, 1+6+1360 =
						// 1367 > 1360, so the pending units go out first.
						if ((1 + 2 * (pendingCount + 1) + (pendingSize + len)) > maxPacketSize)
						{
							flushPendingFragments(output, pendingCount, pendingSize, timecode);
							pendingCount = 0;
							pendingSize = 0;
						}

						// A unit of exactly maxPacketSize always forces a flush before it and
						// later goes out alone as a plain packet, because a flush of one unit adds
						// no aggregation bytes.
						pendingFragments.add(new PacketFragment(buf, pos, len));
						pendingCount++;
						pendingSize += len;
					}
					// fragmented
					else
					{
						// Pending units are flushed before fragments are queued so the units keep
						// their order in the output.
						if (pendingCount > 0)
						{
							flushPendingFragments(output, pendingCount, pendingSize, timecode);
							pendingCount = 0;
							pendingSize = 0;
						}

						// The NAL header byte is not copied into the fragments (offset starts at
						// 1); its top three bits go to the FU indicator and its type to the FU
						// header.
						byte NAL = buf[pos];

						int fragmentSize = maxPacketSize - 2;
						if (isBalanced)
						{
							// spread the payload evenly over the fewest fragments
							int fragmentCount = (len - 1) / (maxPacketSize - 2) + ((len - 1) % (maxPacketSize - 2) > 0 ? 1 : 0);
							// Example: len 3001 with max 1360 gives 3000 bytes to send; 3000/1358
							// is 2 with remainder 284, so 3 fragments of 3000/3 = 1000 bytes each
							// instead of 1358, 1358 and 284.
							fragmentSize = (len - 1) / fragmentCount + ((len - 1) % fragmentCount > 0 ? 1 : 0);
						}

						int offset = 1;
						int count = 0;

						do
						{
							int copyLen = fragmentSize;
							if (offset + copyLen > len)
								copyLen = len - offset;

							// 12 bytes of RTP header plus FU indicator and FU header plus the
							// data.
							int packetSize2 = 14 + copyLen;

							byte[] rtpPacketBuf = new byte[packetSize2];
							addPendingBlock(new RTPPacketizerBase.PendingBlock(rtpPacketBuf, packetSize2, timecode));

							// Type 28 marks an FU-A packet; the original F and NRI bits are kept.
							rtpPacketBuf[12] = (byte)(0x1c + (NAL & 0xe0));
							// Start bit on the first fragment, end bit on the last, then the
							// original type; the bits never overlap, so adding them gives the same
							// byte as OR.
							rtpPacketBuf[13] = (byte)((count == 0 ? 0x80 : 0x0) + (offset + copyLen == len ? 0x40 : 0x0) + (NAL & 0x1f));

							System.arraycopy(buf, pos + offset, rtpPacketBuf, 14, copyLen);

							count++;
							offset += copyLen;
						}
						while (offset < len);
					}
					pos = pos + len;

					if (pos >= packetSize)
						break;
				}

				// Flushes what remains so nothing carries over into the next frame.
				if (pendingCount > 0)
				{
					flushPendingFragments(output, pendingCount, pendingSize, timecode);
					pendingCount = 0;
					pendingSize = 0;
				}

				// Sends every buffer queued for this frame and adds its byte count.
				bytesWritten += writePendingBlocks(output, track, sdpTypeId);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed; bytes already written are still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(new StringBuilder().append(JSON.regionMatches("", 11 * 5)).append(e.toString()).toString());
			e.printStackTrace();
		}

		return (bytesWritten);
	}

	/**
	 * Precondition: len and total must equal the list size and the sum of its lengths, since they
	 * size the buffer while the loop drains the list itself.
	 */
	private final void flushPendingFragments(OutputStream output, int len, int total, long timecode)
	{
		int count = pendingFragments.size();
		if (count > 0)
		{
			// A lone unit goes out as a plain single-NAL packet with no aggregation header.
			if (count == 1)
			{
				PacketFragment fragment = pendingFragments.remove(0);
				int rtpPacketSize = 12 + fragment.getLen();
				byte[] rtpPacketBuf = new byte[rtpPacketSize];
				addPendingBlock(new RTPPacketizerBase.PendingBlock(rtpPacketBuf, rtpPacketSize, timecode));
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), rtpPacketBuf, 12, fragment.getLen());
			}
			else
			{
				// STAP-A: 12 byte RTP header, 1 byte aggregation header, 2 byte size per NAL unit
				int rtpPacketSize = 12 + 1 + 2 * len + total;
				byte[] rtpPacketBuf = new byte[rtpPacketSize];
				addPendingBlock(new RTPPacketizerBase.PendingBlock(rtpPacketBuf, rtpPacketSize, timecode));
				int pos = 1;
				// Aggregation header type 24 marks an aggregate packet (STAP-A); its F and NRI
				// bits stay 0.
				rtpPacketBuf[12] = 24;

				while (count > 0)
				{
					PacketFragment fragment = pendingFragments.remove(0);
					// Each unit is preceded by a 2-byte size field.
					BufferUtils.intToByteArray(fragment.getLen(), rtpPacketBuf, 12 + pos, 2);
					pos += 2;
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), rtpPacketBuf, 12 + pos, fragment.getLen());
					pos += fragment.getLen();
					count--;
				}
			}
		}
	}

	/**
	 * Nothing is held between calls, because each frame's queue is flushed before its handler
	 * returns.
	 */
	public int flushPackets(OutputStream output, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	/**
	 * Builds the SDP text, taking profile, parameter sets, frame rate and size from the config
	 * packet passed as audioCodecConfigAMFPacket and falling back to the stream's video track for
	 * missing sizes.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoCodecConfigAMFPacket, AMFPacket audioCodecConfigAMFPacket, int payLoadType, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();

		// A timescale of zero or less is replaced by 90000.
		if (timescale <= 0)
			timescale = 90000;
		try
		{
			String fmtpParams = JSON.regionMatches("", 41 - 22);
			String sizeStr = null;
			String resolutionStr = null;
			double frameRate = 0;

			boolean getDisplayResolution = false;
			if (track != null)
			{
				RTPStream rtpStream = track.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
					{
						// The RTP property chooses display dimensions over coded frame dimensions.
						getDisplayResolution = appInstance.getRTPProperties().getPropertyBoolean(Base64.toString(41 * 3, ""), getDisplayResolution);
					}
				}
			}

			long currentTime = 0;
			if (videoCodecConfigAMFPacket != null)
			{
				currentTime = videoCodecConfigAMFPacket.getAbsTimecode();
			}

			if (audioCodecConfigAMFPacket != null)
			{
				// At least 7 bytes are required before the config is parsed from offset 5.
				if (audioCodecConfigAMFPacket.getSize() >= 7)
				{
					H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(audioCodecConfigAMFPacket.getData(), 5, audioCodecConfigAMFPacket.getSize() - 5);
					if (h264CodecConfigParts != null)
					{

						try
						{
							// A decode failure is ignored so the profile and parameter sets are
							// still added.
							H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(audioCodecConfigAMFPacket.getData(), 5);
							if (h264CodecConfigInfo != null)
							{
								frameRate = h264CodecConfigInfo.frameRate;
								if (getDisplayResolution)
								{
									resolutionStr = new StringBuilder().append(h264CodecConfigInfo.displayWidth).append("").append(h264CodecConfigInfo.displayHeight).toString();

									sizeStr = new StringBuilder().append(JSON.regionMatches("", 45 * 9)).append(h264CodecConfigInfo.displayHeight).append("").append(h264CodecConfigInfo.displayWidth).toString();
								}
								else
								{
									resolutionStr = new StringBuilder().append(h264CodecConfigInfo.width).append("").append(h264CodecConfigInfo.height).toString();

									sizeStr = new StringBuilder().append(Base64.toString(57 * 49, "")).append(h264CodecConfigInfo.height).append("").append(h264CodecConfigInfo.width).toString();
								}
							}
						}
						catch (Exception e)
						{

						}

						// Profile level id, uppercased, and parameter sets are added after fixed
						// separators only when non-empty.
						String sdpProfileLevelId = h264CodecConfigParts.getProfileLevelIdStr();
						if (sdpProfileLevelId.length() > 0)
							fmtpParams = fmtpParams + Base64.toString(8 - -62, "") + sdpProfileLevelId.toUpperCase();
						String spropParameterSets = h264CodecConfigParts.getSpropParameterSetsStr();
						if (spropParameterSets.length() > 0)
							fmtpParams = fmtpParams + Base64.toString(24 - 23, "") + spropParameterSets;
					}
				}
			}

			// Each missing value falls back to the track: the size from track info, the resolution
			// only when both dimensions are positive.
			if (sizeStr == null || resolutionStr == null)
			{
				if (stream != null)
				{
					RTPStream rtpStream = stream.getRTPStream();
					if (rtpStream != null)
					{
						RTPTrack videoTrack = rtpStream.getVideoTrack();
						if (videoTrack != null)
						{
							if (sizeStr == null)
							{
								String sizeStr2 = videoTrack.getTrackInfo(Base64.toString(33 * 35, ""));
								if (sizeStr2 != null)
									sizeStr = sizeStr2;
							}
							if (resolutionStr == null)
							{
								int w = videoTrack.getFrameWidth();
								int h = videoTrack.getFrameHeight();

								if (getDisplayResolution)
								{
									w = videoTrack.getDisplayWidth();
									h = videoTrack.getDisplayHeight();
								}

								if (w > 0 && h > 0)
									resolutionStr = new StringBuilder().append(w).append("").append(h).toString();
							}
						}
					}
				}

			}

			// Output order is fixed: a line with payload type and timescale, a line with payload
			// type and fmtp parameters, then the optional size, resolution and frame rate lines.
			sdpStr.append(JSON.regionMatches("", 9 * 47)).append(sdpTypeId).append(JSON.regionMatches("", 1067 / 173)).append(timescale).append(JSON.regionMatches("", -37 - 14));
			sdpStr.append(Base64.toString(21 * 51, "")).append(sdpTypeId).append(" ").append(fmtpParams).append(Base64.toString(52 - 43, ""));

			if (sizeStr != null)
				sdpStr.append(Base64.toString(68 - 36, "")).append(sizeStr).append(Base64.toString(1205 / 200, ""));

			if (resolutionStr != null)
				sdpStr.append(Base64.toString(56 + 61, "")).append(sdpTypeId).append(" ").append(resolutionStr).append(Base64.toString(22 + 41, ""));

			if (frameRate > 0)
				sdpStr.append(Base64.toString(-53 - 56, "")).append(frameRate).append(Base64.toString(318 / 85, ""));

		}
		catch (Exception e)
		{
			// On error the text built so far is still returned with the timescale and payload
			// type.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(new StringBuilder().append(Base64.toString(365 / 60, "")).append(e.toString()).toString());
		}
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStr.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}
    
    
	/**
	 * Two passes: the first scans unit lengths to decide; the second sends all units as one
	 * aggregate packet or each unit on its own.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream output, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long baseTimecode) 
	{
		int bytesWritten = 0;
		
		bytesWritten += rtcpSender.sendRTCP(output, this, stream, track, amfPacket, baseTimecode);
		
		try
		{		
			if (amfPacket.getSize() < 9)
				return bytesWritten;
			
			byte buf[] = amfPacket.getData();
			int packetSize = amfPacket.getSize();
			
			int firstByte = amfPacket.getFirstByte();
			int packetCodec = FLVUtils.getVideoCodec(firstByte);

			int secondByte = amfPacket.getSecondByte();

			// AVCC
			if (packetCodec == 7 && secondByte != 1)
			{
				if (secondByte == 0)
				{
					h264CodecConfigPart = H264Utils.breakApartAVCC(buf,5,packetSize-5);
					h264CodecConfigInfo = H264Utils.decodeAVCC(buf, 5);
				}
			}
			else if (!FLVUtils.isVideoCodecConfig(amfPacket))
			{

				int timescale = track.getTimescale();		
				
				long timecode = (baseTimecode+FLVUtils.getVideoTimecodeOffset(buf))*timescale/1000L;
				lastTimecode = timecode;
	
				int pos = 5;
				int len = 0;
				int fragments = 0;
				int totalLen = 0;
				boolean aggregated = true;
				
				// setup payload lengths unit
				int nalUnitLen = 4;
				if (h264CodecConfigInfo != null)
					nalUnitLen = h264CodecConfigInfo.nalUnitLen;
				
				// iterate through each nal unit
				while (pos+nalUnitLen<=packetSize)
				{
					// get next payload length
					len = BufferUtils.byteArrayToInt(buf, pos, nalUnitLen);	
					pos+=nalUnitLen;
					
					// error condition
					if (len <= 0 || pos+len > packetSize)
						break;
					
					// Each unit adds its payload plus 2 size bytes.
					fragments++;
					totalLen += (len+2); // length + payload size
					
					// fragmentation needed for larger frames
					if (len > maxPacketSize)
					{
						aggregated = false;
					}
					
					// update payload position for next loop
					pos=pos+len;
					
					// avoid buffer over run condition
					if (pos>=packetSize)
						break;
				}
				// Example: units of 500, 300 and 200 give 502+302+202+1 = 1007 <= 1360, so one
				// aggregate of 12+1007 bytes; a single unit, any unit over maxPacketSize or a
				// total over the limit takes the else branch.
				totalLen +=1; // header
				
				// aggregate payloads
				if (aggregated && (fragments>1) && (totalLen <= maxPacketSize))
				{	
					// now write to buffer
					
					int packetSize2 = 12 + totalLen;
					
					byte[] rtpPacketBuf = new byte[packetSize2];
					addPendingBlock(new RTPPacketizerBase.PendingBlock(rtpPacketBuf, packetSize2, timecode));					
					
					int outPos = 0;
					rtpPacketBuf[12+outPos] = 24;
					outPos+=1;
	
					// The second pass uses the same stop rules, so it writes exactly the units
					// counted in the first.
					pos = 5;
					
					// iterate through each nal unit
					while (pos+nalUnitLen<=packetSize)
					{
						// get next payload length
						len = BufferUtils.byteArrayToInt(buf, pos, nalUnitLen);	
						pos+=nalUnitLen;
						
						// error condition
						if (len <= 0 || pos+len > packetSize)
							break;
		
						// write to RTP payload buffer
						BufferUtils.intToByteArray(len, rtpPacketBuf, 12+outPos, 2);
						outPos+=2;
						 	
						// copy data
						System.arraycopy(buf, pos, rtpPacketBuf, 12+outPos, len);
						outPos+=len;
						pos+=len;
						
						// avoid buffer over run condition
						if (pos>=packetSize)
							break;						
					}
				}
				// send each nal unit on its own, fragmenting large ones
				else
				{
					pos = 5;
					byte NAL;
					
					// iterate through each nal unit
					while (pos+nalUnitLen<=packetSize)
					{
						// get next payload length
						len = BufferUtils.byteArrayToInt(buf, pos, nalUnitLen);	
						pos+=nalUnitLen;
						
						// error condition
						if (len <= 0 || pos+len > packetSize)
							break;
						
						// single
						if (len <= maxPacketSize)								
						{
							// The unit goes out as it is, header byte included.
							int rtpPacketSize = 12 + len;									
		
							byte[] rtpPacketBuf = new byte[rtpPacketSize];
							addPendingBlock(new RTPPacketizerBase.PendingBlock(rtpPacketBuf, rtpPacketSize, timecode));

							System.arraycopy(buf, pos, rtpPacketBuf, 12, len);
						}
						else
						{
							// fragment byte
							NAL = buf[pos];
							
							// offset of the next byte to copy, after the nal header
							int offset = 1;
							// Fragments here are not balanced: len 3001 gives 1358, 1358 and 284
							// bytes.
							int count = 0;
							
							// fragmentation for each nal unit
							do
							{
								// max size of fragment (-2 for FU indicator and FU header)
								int actualSizeToCopy = maxPacketSize-2;
								
								// check for final fragment which may be smaller than max
								if (offset + actualSizeToCopy > len)
									actualSizeToCopy = len - offset;
								
								// total data len for this entire fragment
								int packetSize2 = 14 + actualSizeToCopy;		
		
								byte[] rtpPacketBuf = new byte[packetSize2];				
								addPendingBlock(new RTPPacketizerBase.PendingBlock(rtpPacketBuf, packetSize2, timecode));
		
								// header (FU Indicator)
								rtpPacketBuf[12] = (byte)(NAL & 0xe0 | 0x1c);									
								
								// header (FU Header)
								rtpPacketBuf[13] = (byte)
										((count == 0 ? 0x80 : 0x0) | 		// start of frame
										(offset + actualSizeToCopy >= len ? 0x40 : 0x0) | // end of frame
										NAL & 0x1f);						// original nal unit
								
								// add payload data									
								System.arraycopy(buf, pos + offset, rtpPacketBuf, 14, actualSizeToCopy);
								
								// update variables
								count++;
								offset += actualSizeToCopy;
							}
							while (offset < len);
						}
						// update payload position for next loop
						pos=pos+len;		
						if (pos>=packetSize)
							break;							
					}
				}
				
				// Sends all packets queued for this frame.
				bytesWritten += writePendingBlocks(output, track, sdpTypeId);									
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(new StringBuilder().append(JSON.regionMatches("", 1215 / 174)).append(e.toString()).toString());
			e.printStackTrace();
		}

		return bytesWritten;
	}	    

}
