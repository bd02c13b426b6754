/*
 * Packetizes MP3 audio from FLV-style packets into RTP and describes it in SDP. handleAMFPacket
 * sends RTCP, accepts only codec 2, skips one header byte and cuts the data into fragments. Each
 * fragment sits behind a 4-byte header carrying its byte offset in the frame, and all fragments
 * are queued with one timestamp and then written. getDescribeInfo decodes the MP3 frame header at
 * the start of the packet passed as priorityVideoAMFPacket, using the javazoom buffered decoder,
 * to find the sample rate and channel count. The timescale and channels fields are set only by
 * getDescribeInfo; handleAMFPacket uses the track's timescale instead.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
    /**
     * Covers the 4-byte audio header plus data; with the RTP header, packets reach 1376 bytes.
     */
    protected int maxPacketSize = 1360;
    protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;

    public RTPPacketizerRFC2250MP3()
    {
    	// Fixed payload type rather than a dynamic one.
    	sdpTypeId = 14;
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

				if (FLVUtils.getAudioCodec(packetType) != 2)
					return ret;
				
				
				byte[] data = packet.getData();
				int offset = 1;
				
				int len = packet.getSize()-offset;
				int timescale = track.getTimescale();

				int dataOffset = 0;
				// Example: 3000 data bytes become fragments of 1356, 1356 and 288 at offsets 0,
				// 1356 and 2712.
				do
				{
					// 4 byte MPEG audio header follows the 12 byte RTP header
					int fragmentLen = maxPacketSize-4;
					if (fragmentLen > len-dataOffset)
						fragmentLen = len-dataOffset;
					
					int pLen = 16+fragmentLen;
					byte[] pData = new byte[pLen];
					// Every fragment carries the frame's timestamp in track units.
					addPendingBlock(new PendingBlock(pData, pLen, ts*timescale/1000L));
					
					// fragment offset in the MPEG audio header
					BufferUtils.intToByteArray(dataOffset, pData, 12+2, 2);
					
					System.arraycopy(data, offset+dataOffset, pData, 16, fragmentLen);
					dataOffset += fragmentLen;
				}
				while(dataOffset < len);
				
				ret += writePendingBlocks(outStream, track, sdpTypeId);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.regionMatches("", 615 / 98) + e.toString());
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
		channels = 0;
		timescale = rtpStreamTimescale;

		MP3HeaderData mp3HeaderData = null;
		
		try
		{
			if (priorityVideoAMFPacket!=null)
			{
				byte[] data = priorityVideoAMFPacket.getData();
				int offset = 1;
				
				int len = priorityVideoAMFPacket.getSize()-offset;
				byte[] headerData = new byte[4];
				// Needs at least five bytes, otherwise the copy throws and the catch leaves the
				// SDP text empty.
				System.arraycopy(data, offset, headerData, 0, headerData.length);
				mp3HeaderData = new MP3HeaderData();
				// A zero result means no frame header was found, so timescale and channels keep
				// their reset values.
				int headerWord = MP3BufferedDecoder.syncHeader((byte)0, headerData, mp3HeaderData);
				
				if (headerWord != 0)
				{
		    		int iSeek = 0;
		            MP3BufferedDecoder.decodeHeader(headerWord, iSeek, mp3HeaderData);
		            
		            // The decoded frequency is used only when the stream gave no positive
		            // timescale.
		            if (timescale <= 0)
		            	timescale = MP3BufferedDecoder.frequency(mp3HeaderData);

					channels = 0;
		            // Modes 0-2 give two channels and mode 3 gives one; any other value leaves
		            // channels at 0.
		            switch(mp3HeaderData.h_mode)
            		{
			              /** Stereo flag */
			              case 0:
				              channels = 2;
				              break;
			              /** Joint stereo flag */
			              case 1:
				              channels = 2;
				              break;
			              /** Dual-channel flag */
			              case 2:
				              channels = 2;
				              break;
			              /** Single-channel flag */
			              case 3:
			        	      channels = 1;
			        	      break;
            		}
				}
			}
			// Single SDP line with payload type and timescale/channels, appended even when no
			// header was decoded.
			sdpStr.append(JSON.regionMatches("", -34 - -59) + sdpTypeId + Base64.toString(-6 - -13, "")+timescale+"/"+channels+JSON.regionMatches("", 42 - 7));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(JSON.regionMatches("", -19 - 21)+e.toString());
		}
		
		RTPDescribeInfo rdi = new RTPDescribeInfo();
		rdi.setSDPStr(sdpStr.toString());
		rdi.setTimescale(timescale);
		rdi.setChannels(channels);
		rdi.setSDPTypeId(sdpTypeId);
		
		return rdi;
	}

}
