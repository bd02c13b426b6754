/*
 * Sends an RTCP sender report for a track at most once every SENDINTERVAL milliseconds. The report
 * uses the packetizer's packet and octet counts.
 */
package com.lanteza.wms.rtp.packetizer;

import java.io.OutputStream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTCPUtils;

public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final long SENDINTERVAL = 5000;

	private long lastSendTime = -1;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
	}

	/**
	 * Returns 0 when the track has no RTCP, when the interval has not yet passed, or when no
	 * report is built. Otherwise it returns the result of sendRCTPMessage.
	 */
	public int sendRTCP(OutputStream output, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long rtpTimecode)
	{
		if (!track.isRTCP())
			return 0;

		long now = System.currentTimeMillis();
		// lastSendTime starts at -1, so the first call always sends.
		if (lastSendTime >= 0 && now - lastSendTime < SENDINTERVAL)
			return 0;
		// Stamped before the report is built, so a failed build still waits a full interval before
		// the next try.
		lastSendTime = now;

		// Converts milliseconds to timescale ticks, keeping the low 32 bits. For example, 2000 ms
		// at 90000 gives 180000.
		long rtpClock = (rtpTimecode * track.getTimescale() / 1000L) & 0xFFFFFFFFL;
		byte[] report = RTCPUtils.createSenderReport(track, RTCPUtils.toNtpTime(now), rtpClock, packetizer.getPacketCount(), packetizer.getRTCPOctetCount());
		if (report == null || report.length == 0)
			return 0;
		return track.sendRCTPMessage(output, report, 0, report.length);
	}
}
