/*
 * Packetizes H.263 video from FLV-style packets into RTP and produces a one-line SDP description.
 * handleAMFPacket sends RTCP, ignores codecs other than 9, and splits the frame data after three
 * header bytes into fragments that fit maxPacketSize with a 2-byte payload header. Each fragment
 * is queued with the same timestamp in track units before the whole batch is written.
 * getDescribeInfo uses the stream timescale, or 90000 when none is given.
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

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
    /**
     * Limit for the payload header plus fragment data; the 12-byte RTP header comes on top, so
     * each packet is at most 1450 bytes.
     */
    protected int maxPacketSize = 1438;
    protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
    protected boolean isBalanced = true;
    
	public RTPPacketizerRFC2190H263()
	{
    	sdpTypeId = 96;
    }

	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long ts)
	{
		int ret = 0;
		ret += rtcpSender.sendRTCP(outStream, this, stream, track, packet, ts);
		
		try
		{
			if (packet.getSize() >= 2)
			{
				int packetType = packet.getFirstByte();
				packet.getSecondByte();

				if (FLVUtils.getVideoCodec(packetType) != 9)
					return ret;
						
				byte[] data = packet.getData();
				int offset = 3;
				
				int len = packet.getSize()-offset;
				int timescale = track.getTimescale();
				
				// payload header length
				int headerLen = 2;
				int dataOffset = 0;
				// The do-while always emits at least one packet. Example: 3000 data bytes become
				// fragments of 1436, 1436 and 128.
				do
				{
					int fragmentLen = maxPacketSize-headerLen;
					if (fragmentLen > len-dataOffset)
						fragmentLen = len-dataOffset;

					// 12 byte RTP header, then the payload header
					int pLen = 12+headerLen+fragmentLen;
					byte[] pData = new byte[pLen];
					// Integer conversion to track units, e.g. ts=1000 at 90000 gives 90000; every
					// fragment of a frame shares it.
					addPendingBlock(new PendingBlock(pData, pLen, ts*timescale/1000L));

					// The first payload header byte is 0x04 only on the first fragment and 0 on
					// continuations; the second byte stays zero.
					pData[12] = (byte)(dataOffset==0?0x04:0x00);

					System.arraycopy(data, offset+dataOffset, pData, 12+headerLen, fragmentLen);
					dataOffset += fragmentLen;
				}
				while(dataOffset < len);

				ret += writePendingBlocks(outStream, track, sdpTypeId);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.regionMatches("", 861 / 181)+e.toString());
			e.printStackTrace();
    	}
    	
    	return ret;
	}

	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket priorityVideoAMFPacket, AMFPacket priorityAudioAMFPacket, int lastTimecodeMS, int rtpStreamTimescale)
	{
		StringBuffer sdpStr = new StringBuffer();
		int timescale = rtpStreamTimescale;
		// Falls back to 90000 when the stream provides no positive timescale.
		if (timescale <= 0)
			timescale = 90000;
		
		try
		{
			int p = sdpTypeId;
			sdpStr.append(Base64.toString(47 * 47, "") + p + JSON.regionMatches("", 1154 / 238)+timescale+Base64.toString(49 * 45, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.regionMatches("", 45 - -20)+e.toString());
		}
		
		// Channels are not set for video.
		RTPDescribeInfo rdi = new RTPDescribeInfo();
		rdi.setSDPStr(sdpStr.toString());
		rdi.setTimescale(timescale);
		rdi.setSDPTypeId(sdpTypeId);
		
		return rdi;
	}
}
