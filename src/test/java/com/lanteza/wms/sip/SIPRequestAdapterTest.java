package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtsp.RTSPTest;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class SIPRequestAdapterTest
{
	private static final String VHOST = "h2-sip";

	private static RtmpRequestMessage message(RtmpSessionInfo sessionInfo, byte[] body)
	{
		RtmpRequestMessage message = new RtmpRequestMessage(sessionInfo, VHOST, 40, false);
		message.setVHost(VHostSingleton.getInstance(VHOST, true));
		message.setBody(ByteBuffer.wrap(body));
		return message;
	}

	@Test
	public void dataArrivingWhileARequestIsPendingIsDecodedOnce()
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		List<Integer> lengths = RTSPTest.interleavedLengths(sessionInfo);
		sessionInfo.setPendingRequest(message(sessionInfo, "OPTIONS sip:a@127.0.0.1 SIP/2.0\r\nCSeq: 1 OPTIONS\r\n\r\n".getBytes()));
		// one interleaved RTP packet of 3 bytes on channel 0
		RtmpRequestMessage data = message(sessionInfo, new byte[]{'$', 0, 0, 3, 1, 2, 3});
		data.setType(2);

		SIPRequestAdapter.service(null, data, new RtmpResponseMessage(VHOST));

		assertEquals("[3]", lengths.toString());
	}
}
