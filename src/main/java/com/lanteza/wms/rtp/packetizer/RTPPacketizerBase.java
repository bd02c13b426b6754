/*
 * Shared RTP packet assembly for packetizers. Subclasses queue PendingBlock buffers whose first
 * twelve bytes are left free, then writePendingBlocks stamps an RTP header into each, sends it
 * through the track and counts packets and bytes in atomic counters. init must run before sending
 * so the RTCP sender is available to subclasses. The sequence counter belongs to the packetizer
 * and advances once per sent block.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;
	
	/**
	 * Holds a whole outgoing packet buffer, header space included, with its used length and RTP
	 * timestamp.
	 */
	protected class PendingBlock
	{
		byte[] data = null;
		int len = 0;
		long timecode = 0;
		
		public PendingBlock(byte[] data, int length, long timecode)
		{
			this.data = data;
			this.len = length;
			this.timecode = timecode;
		}
	}

	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	
	protected long sequence = 0;

	protected IRTPPacketizerRTCPSender rtcpSender = null;

	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	
	protected boolean isRTPWrapped = false;
	
	protected String baseType = JSON.regionMatches("",366/72);
	protected int sdpTypeId = 0;

	public RTPPacketizerBase()
	{
		super();
	}
	
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}
	
	protected void addPendingBlock(PendingBlock block)
	{
		pendingBlocks.add(block);
	}
	
	/**
	 * A first byte of 0x80 sets version 2 with no padding, extension or contributing sources;
	 * payloadType must stay below 128 or it would spill into the marker bit.
	 */
	protected void fillHeader(byte[] buf, boolean marker, long sequence, long timecode, long ssrc, int payloadType)
	{
		buf[0] = (byte)(0x80);
		buf[1] = (byte)((marker?0x80:0) + payloadType);
		BufferUtils.longToByteArray(sequence, buf, 2, 2);
		BufferUtils.longToByteArray(timecode, buf, 4, 4);
		BufferUtils.longToByteArray(ssrc, buf, 8, 4);
	}

	public long getPacketCount() { return packetCount.get(); }
	public long getByteCount() { return byteCount.get(); }
	/**
	 * Payload octets only: e.g. 3 packets totalling 1000 bytes give 1000 - 3*12 = 964.
	 */
	public long getRTCPOctetCount() { return byteCount.get()-packetCount.get()*RTPHEADERSIZE; }
	
	protected int writePendingBlocks(OutputStream outStream, RTPTrack track, int payloadType)
	{
		int bytesWritten = 0;
		int size = pendingBlocks.size();
		
		long ssrc = track.getSSRC();

		if (size > 0)
		{
			for(int i=0;i<size;i++)
			{
				PendingBlock block = pendingBlocks.get(i);
				// Sequence advances before use, so the first packet after resetSequence carries 1;
				// the marker is set only on the last block of each batch, such as the final
				// fragment of a split frame.
				sequence++;
				fillHeader(block.data, (i==size-1?true:false), sequence, block.timecode, ssrc, payloadType);
				track.sendRTPMessage(outStream, block.data, 0, block.len);
				bytesWritten += block.len;
				packetCount.incrementAndGet();
				byteCount.addAndGet(block.len);
			}

			// Clearing after sending leaves the queue empty for the next batch.
			pendingBlocks.clear();
		}
		
		return bytesWritten;
	}

	public boolean isRTPWrapped() { return isRTPWrapped; }
	public void setRTPWrapped(boolean isRTPWrapped) { this.isRTPWrapped = isRTPWrapped; }

	
	public void resetSequence() { sequence = 0; }
	/**
	 * Masks to the 16-bit header field, so a sequence of 65535 gives 0.
	 */
	public int getNextSequence() { return (int)((sequence+1)&0xFFFFL); }

	public void extractStreamInfo(RTPTrack track, AMFPacket videoPacket, AMFPacket videoCodecConfig) {}

	public int getSDPTypeId() { return sdpTypeId; }
	public void setSDPTypeId(int val) { this.sdpTypeId = val; }
}
