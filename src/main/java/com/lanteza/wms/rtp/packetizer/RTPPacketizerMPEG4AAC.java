/*
 * Turns FLV-style AAC audio packets into RTP packets that carry 16-bit AU headers. Each frame,
 * after its two-byte tag header, is either grouped with earlier small frames up to
 * maxAudioGroupSize frames and maxPacketSize bytes, or, when too large for one packet, split into
 * near-equal fragments that each repeat the full frame size. Grouped frames wait in
 * pendingFragments until a limit is hit, a large frame arrives or flushPackets is called;
 * addFragmentBlock then builds one block and the base class writes it. Sample rate, channels and
 * samples per frame come from the stream's codec config or from getDescribeInfo.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Limits the AU header section plus audio bytes; the 12-byte RTP header is not counted, so
	 * packets can reach 1372 bytes.
	 */
	protected int maxPacketSize = 1360;
	
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Maximum frames per grouped packet; a stream property can override it once, on the first
	 * handleAMFPacket call.
	 */
	protected int maxAudioGroupSize = 4;
	/**
	 * Running totals for the frames in pendingFragments; pendingTimecode is the first frame's
	 * timestamp and -1 while the group is empty.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long pendingTimecode = -1;

	/**
	 * Sample rate used as the RTP clock; -1 until known, which makes handleAMFPacket look up the
	 * codec config.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;

	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	protected boolean inited = false;
	
	public RTPPacketizerMPEG4AAC()
	{
        sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket videoPacket, long rtpTimecode)
	{
		int bytesWritten = 0;
		
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					maxAudioGroupSize = props.getPropertyInt(JSON.regionMatches("",43+55), maxAudioGroupSize);
			}
			
			inited = true;
		}
		
		// RTCP is sent before media on every call, which needs rtcpSender from init.
		bytesWritten += rtcpSender.sendRTCP(outStream, this, stream, track, videoPacket, rtpTimecode);
		
		try
		{
			// Packets under four bytes and codec config packets produce no RTP output.
			if (videoPacket.getSize() >= 4)
			{ 
				int firstByte = videoPacket.getFirstByte();
				videoPacket.getSecondByte();
				FLVUtils.getAudioCodec(firstByte);
				
				// skip codec config packets
				if (!FLVUtils.isAudioCodecConfig(videoPacket))
				{
					if (timescale < 0)
					{
						AMFPacket configPacket = stream.getAudioCodecConfigPacket(rtpTimecode);
						if (configPacket != null && configPacket.getSize() >= 4)
						{ 
							// Offset 2 skips the two tag header bytes before the AAC config.
							AACFrame codecConfig = AACUtils.decodeAACCodecConfig(configPacket.getData(), 2);
							if (codecConfig != null)
							{
								timescale = codecConfig.getSampleRate();
								channels = codecConfig.getChannels();
								sampleCount = codecConfig.getSampleCount();
							}
						}
					}

					if (timescale > 0)
					{
						// Converts milliseconds to sample-clock units, e.g. 1000 ms at 44100 Hz
						// gives 44100.
						long timecode = Math.round(rtpTimecode*timescale/1000.0);

						if (lastAACSampleRate == -1 || lastAACSampleRate != timescale)
						{
							lastAACSampleRate = timescale;
							lastAACTimecode = Math.round(rtpTimecode*lastAACSampleRate/1000.0);
						}
						else
						{
							// Normally steps one frame of samples past the last timestamp. Example
							// at 44100 Hz with 1024 samples: a last value of 44100 gives 45124,
							// which maps back to 1023 ms; if rtpTimecode is 1023 it is kept, but
							// at 1100 the gap exceeds 1 ms and it resets to 48510.
							timecode = lastAACTimecode+sampleCount;
							
							// if timecode changed by more than 1 millisecond then correct timecode
							if ((int)Math.abs(Math.round((double)timecode*1000.0/lastAACSampleRate) - rtpTimecode) > 1)
							{
								timecode = Math.round(rtpTimecode*lastAACSampleRate/1000.0);
							}
							
							lastAACTimecode = timecode;
						}

						byte[] byteBuf = videoPacket.getData();
						int offset = 2;
						int length = videoPacket.getSize()-offset;
						// Frame size in bits, written as the AU size in every fragment's header.
						int len = length << 3;
						
						// A frame that does not fit with a single 4-byte AU section is split; the
						// pending group is flushed first so packets stay in frame order.
						if (4+length > maxPacketSize)
						{
							addFragmentBlock(outStream, pendingCount, pendingSize, pendingTimecode);
							bytesWritten += writePendingBlocks(outStream, track, sdpTypeId);
							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;

							int audioFragementSize = maxPacketSize - 2 - 2;
							// The fragment count rounds up and the sizes are then evened out:
							// length 3000 with 1356 bytes of room gives 3 fragments of 1000, and
							// 3001 gives 1001, 1001 and 999.
							int nfrags = length/audioFragementSize + (length%audioFragementSize > 0?1:0);
							int afs = length/nfrags + (length%nfrags > 0?1:0);

							int pos = 0;
							int fi = 0;
							do
							{
								int afsA = afs;
								if (pos+afs > length)
									afsA = length-pos;
								
								int auheaderLen = 2+2;
								int pb2Len = RTPHEADERSIZE+auheaderLen+afsA;
								byte[] pb2Buf = new byte[pb2Len];
								// All fragments share one timestamp computed with integer division
								// from rtpTimecode, not the adjusted timecode above.
								addPendingBlock(new PendingBlock(pb2Buf, pb2Len, (rtpTimecode*timescale)/1000L));
								// AU-headers-length in bits
								BufferUtils.intToByteArray(16, pb2Buf, RTPHEADERSIZE, 2);
								BufferUtils.intToByteArray(len, pb2Buf, RTPHEADERSIZE+2, 2);
								System.arraycopy(byteBuf, offset+pos, pb2Buf, RTPHEADERSIZE+auheaderLen, afsA);
								pos += afsA;
								fi++;
							}
							while(pos < length);
							
							// Written at once; the base class sets the marker only on the last
							// fragment.
							bytesWritten += writePendingBlocks(outStream, track, sdpTypeId);
						}
						else
						{
							// Size the group would reach with this frame: a 2-byte length field, 2
							// bytes per AU header, and the audio. E.g. two pending 400-byte frames
							// plus a third give 2+6+1200 = 1208, which fits; a fourth gives
							// 2+8+1600 = 1610, so the three are flushed first.
							int pfLen = 2+2*(pendingCount+1)+(pendingSize+length);

							if (pendingCount >= maxAudioGroupSize || pfLen > maxPacketSize)
							{
								addFragmentBlock(outStream, pendingCount, pendingSize, pendingTimecode);
								bytesWritten += writePendingBlocks(outStream, track, sdpTypeId);
								pendingCount = 0;
								pendingSize = 0;
								pendingTimecode = -1;
							}
							
							pendingFragments.add(new PacketFragment(byteBuf, offset, length));
							pendingCount++;
							pendingSize += length;
							if (pendingTimecode < 0)
								pendingTimecode = timecode;
						}
						
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.toString(70+74,"")+e.toString());
			e.printStackTrace();
		}

		return bytesWritten;
	}

	/**
	 * Builds one packet from all pending frames: RTP header space, a 16-bit field giving 16 bits
	 * per AU header, one header per frame holding its size shifted left three bits, then the
	 * frames back to back. ngroup and fraglen must match the list's count and total length,
	 * because the buffer is sized from them.
	 */
	private final void addFragmentBlock(OutputStream outStream, int ngroup, int fraglen, long timecode)
	{
		int size = pendingFragments.size();
		if (size > 0)
		{
			int auheaderLen = 2+2*ngroup;
			int pb2Len = RTPHEADERSIZE+auheaderLen+fraglen;
			
			byte[] pb2Buf = new byte[pb2Len];
			addPendingBlock(new PendingBlock(pb2Buf, pb2Len, timecode));
			int pos = 0;
			BufferUtils.intToByteArray(2*ngroup*8, pb2Buf, RTPHEADERSIZE+pos, 2);
			pos += 2;
			for(int i=0;i<size;i++)
			{
				PacketFragment pf = pendingFragments.get(i);
				BufferUtils.intToByteArray(pf.getLen()*8, pb2Buf, RTPHEADERSIZE+pos, 2);
				pos += 2;
			}
			for(int i=0;i<size;i++)
			{
				PacketFragment pf = pendingFragments.get(i);
				System.arraycopy(pf.getBuffer(), pf.getOffset(), pb2Buf, RTPHEADERSIZE+pos, pf.getLen());
				pos += pf.getLen();
			}
			pendingFragments.clear();
		}
	}

	/**
	 * Sends any grouped frames still waiting; without this call up to maxAudioGroupSize frames
	 * stay unsent.
	 */
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack track)
	{
		int bytesWritten = 0;

		if (pendingCount > 0)
		{
			addFragmentBlock(outStream, pendingCount, pendingSize, pendingTimecode);
			bytesWritten += writePendingBlocks(outStream, track, sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}
		
		return bytesWritten;
	}
	
	/**
	 * Also sets this.timescale and channels, so a positive timescale here stops handleAMFPacket
	 * from looking up the codec config. A timescale of zero or less falls back to the config's
	 * sample rate; without a usable config the hex string covers one zero byte and channels stays
	 * 0.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoPacket, AMFPacket videoCodecConfig, int trackId, int timescale)
	{
		StringBuffer sdpString = new StringBuffer();
		channels = 0;
        this.timescale = timescale;

		try
		{
			long timecode = 0;
			if (videoPacket != null)
				timecode = videoPacket.getAbsTimecode();

			byte[] byteBuf = new byte[1];
			if (videoCodecConfig != null && videoCodecConfig.getSize() >= 4)
			{
				// Config bytes after the two tag header bytes, used both to read rate and channels
				// and as the hex value in the SDP text.
				byteBuf = new byte[videoCodecConfig.getSize()-2];
				System.arraycopy(videoCodecConfig.getData(), 2, byteBuf, 0, byteBuf.length);
				AACFrame audioCodecConfig = AACUtils.decodeAACCodecConfig(byteBuf, 0);
				if (audioCodecConfig != null)						
				{
					if (this.timescale <= 0)
						this.timescale = audioCodecConfig.getSampleRate();
					channels = audioCodecConfig.getChannels();
				}
			}
			
			sdpString.append(JSON.regionMatches("",49-5)+sdpTypeId+JSON.regionMatches("",279/76)+this.timescale+"/"+channels+Base64.toString(883/138,""));
			sdpString.append(Base64.toString(33*19,"")+sdpTypeId+Base64.toString(59-52,"")+BufferUtils.encodeHexString(byteBuf)+Base64.toString(17+74,""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.regionMatches("",727/153)+e.toString());
		}
		
		
		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sdpString.toString());
		info.setTimescale(this.timescale);
		info.setChannels(channels);
		info.setSDPTypeId(sdpTypeId);

		return info;
	}

	public int getMaxAudioGroupSize() { return maxAudioGroupSize; }
	public void setMaxAudioGroupSize(int maxAudioGroupSize) { this.maxAudioGroupSize = maxAudioGroupSize; }

}
