package com.lanteza.wms.rtp.model;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.stream.live.LiveStreamTest;

import org.junit.Test;

public class RTPTrackTest
{
	public static class FailingDePacketizer extends RTPDePacketizerRFC3984H264
	{
		public void startup(RTPTrack rtpTrack)
		{
			throw new IllegalStateException("cannot start");
		}
	}

	@Test
	public void setupWhoseDePacketizerFailsToStartReportsTheFailure() throws Exception
	{
		IApplicationInstance appInstance = LiveStreamTest.startAppInstance("rtp-setup-fails");
		appInstance.getVHost().getRTPContext().getDePacketizerList().put("failing", new RTPDePacketizerItem("failing", FailingDePacketizer.class.getName()));
		RTPSession session = new RTPSession("1");
		session.setVHost(appInstance.getVHost());
		RTPStream rtpStream = new RTPStream(appInstance.getVHost().getRTPContext(), "cam");
		session.addRTSPStream(rtpStream);
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setRTPDePacketizerName("failing");

		RTPRequestStatus status = new RTPRequestStatus();
		track.setup(status, null);

		assertFalse(status.isGood());
	}
}
