/*
 * Turns FLV audio packets carrying Speex into RTP payload blocks and builds the SDP description
 * for the track. handleAMFPacket first lets the RTCP sender emit reports. It then strips the
 * one-byte FLV audio header and cuts the rest into chunks of at most maxPacketSize bytes. Each
 * chunk is padded to a 4-byte boundary and queued with addPendingBlock, and writePendingBlocks
 * sends the queue. getDescribeInfo sets the timescale and channels fields that the description
 * reports.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Largest payload per RTP packet, not counting the 12 bytes reserved ahead of it in each
	 * block.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;
		
	public RTPPacketizerSpeex()
	{
		this.sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode) 
	{
		int resultCount = 0;

		resultCount += rtcpSender.sendRTCP(os, this, stream, track, packet, timecode);		
		
		try
		{
			if (packet.getSize() >= 2)
			{
				int format = FLVUtils.getAudioCodec(packet.getFirstByte());
				// 11 is the FLV sound format id for Speex; for any other codec only the RTCP count
				// is returned.
				if (format == 11)
				{
					byte[] packetBytes = packet.getData();

					// skip codec id
					int offset = 1;
					int packetSize = packet.getSize()-offset;
					int packetTimecodeOffset = 0;
								
					int samplerate = track.getTimescale();			

					do
					{			
						// set the packet size, limit by the max size
						int packetSendSize = maxPacketSize;
						if (packetSendSize > (packetSize-packetTimecodeOffset))
							packetSendSize = (packetSize-packetTimecodeOffset);
	
						// round up to a multiple of 4 bytes
						int addBytes = 0;
						// Example: a 3000-byte payload yields chunks of 1438, 1438 and 124 bytes;
						// 1438 % 4 is 2, so two pad bytes give a 1452-byte block, while 124 needs
						// none.
						if ((packetSendSize%4) > 0)
							addBytes = 4-(packetSendSize%4);
						
						int sendBufferSize = 12+packetSendSize+addBytes;
							
						byte[] sendBuffer = new byte[sendBufferSize];
	
						// Every chunk of one packet gets the same timestamp, the millisecond
						// timecode scaled to the track clock: 1000 ms at 16000 Hz gives 16000.
						PendingBlock pendingBlock = new PendingBlock(sendBuffer, sendBufferSize, (timecode*samplerate)/1000);
						addPendingBlock(pendingBlock);
						
						// The first 12 bytes are left free for the RTP header, and the chunk is
						// copied in after them.
						int bufferOffset = 12;
							
						// copy the next chunk of bytes
						System.arraycopy(packetBytes, offset, sendBuffer, bufferOffset, packetSendSize);
						offset += packetSendSize;
						
						// pad the extra bytes with 0x7F followed by 0xFF
						for(int i=0;i<addBytes;i++)
						{
							sendBuffer[bufferOffset + packetSendSize + i] = (byte)((i==0)?0x7F:0xFF);
						}
							
						packetTimecodeOffset += packetSendSize;
					} while(packetTimecodeOffset < packetSize);
					
					resultCount += writePendingBlocks(os, track, sdpTypeId);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.toString(61*25, "")+e.toString());
			e.printStackTrace();
		}
		
		return resultCount;
	}

	/**
	 * Each handleAMFPacket call writes its own blocks before returning, so nothing is left here to
	 * flush.
	 */
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioVideoData, AMFPacket videoConfigData, int videoWidth, int videoHeight)
	{
        StringBuffer sb = new StringBuffer();
		
		channels = 1;
		// The videoHeight argument carries the audio sample rate; 16000 replaces it only when
		// config data is present and the value is not positive.
		timescale = videoHeight;
     
		try
		{
			if(audioVideoData != null)
			{
				byte[] bytes = audioVideoData.getData();
				int len = audioVideoData.getSize()-1;
				if(timescale <= 0)
				{
					timescale = 16000;
				}
				// Bit 0 of the FLV audio header marks stereo.
				if((bytes[0]&1)==1)
					channels = 2;
			}
			
			
			sb.append(JSON.regionMatches("", 603/191)+sdpTypeId+Base64.toString(-59-(-6), "")+timescale+"/"+channels+JSON.regionMatches("", 498/104));
		}
		catch(Exception e)
        {
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(JSON.regionMatches("", 184/33)+e.toString());
        }
        
        
        RTPDescribeInfo describeInfo = new RTPDescribeInfo();
        describeInfo.setSDPStr(sb.toString());
        describeInfo.setTimescale(timescale);
        describeInfo.setChannels(channels);
        describeInfo.setSDPTypeId(sdpTypeId);
        
        return describeInfo;
	}
}
