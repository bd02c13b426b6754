/*
 * Contract for turning AMF packets of a media stream into output for one RTP track. It also builds
 * track description info from a packet and its codec config packet. It keeps the packet count and
 * the RTCP octet count that RTPPacketizerRTCPSender reads when it builds sender reports.
 */
package com.lanteza.wms.rtp.packetizer;

import java.io.OutputStream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
	public int handleAMFPacket(OutputStream output, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long baseTimecode);
	/**
	 * Writes any packets still held for the track to the output.
	 */
	public int flushPackets(OutputStream output, IMediaStream stream, RTPTrack track);
	public void extractStreamInfo(RTPTrack track, AMFPacket packet, AMFPacket codecConfigPacket);
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket packet, AMFPacket codecConfigPacket, int trackId, int timescale);
	public long getPacketCount();
	public long getRTCPOctetCount();
	public void setRTPWrapped(boolean isRTPWrapped);
	public void setSDPTypeId(int sdpTypeId);
}
