/*
 * Contract for turning incoming RTP and RTCP packets of a track back into media. Each packet
 * arrives as a slice of a byte array, given by offset and length, with its source address.
 * Implementations also carry properties and a receiver report handler such as
 * RTPReceiverReportHandler.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.net.SocketAddress;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public interface IRTPDePacketizer
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);
	/**
	 * Lets a caller test whether this depacketizer fits a given track before using it.
	 */
	public boolean canHandle(RTPTrack rtpTrack);
	public void setProperties(WMSProperties properties);
	public WMSProperties getProperties();
	public RTPReceiverReportHandler getReceiverReportHandler();
	public void startup(RTPTrack rtpTrack);
	public void shutdown(RTPTrack rtpTrack);
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length);
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length);
}
