/*
 * Sends RTCP for a packetizer's track. sendRTCP is given the current AMF packet and an RTP
 * timecode, and returns an int count from the send.
 */
package com.lanteza.wms.rtp.packetizer;

import java.io.OutputStream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

public interface IRTPPacketizerRTCPSender
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer);
	public int sendRTCP(OutputStream output, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long rtpTimecode);
}
