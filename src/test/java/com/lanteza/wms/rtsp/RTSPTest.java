package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RTSPTest
{
	private static final String VHOST = "h2-rtsp";

	private static RtmpRequestMessage message(RtmpSessionInfo sessionInfo)
	{
		RtmpRequestMessage message = new RtmpRequestMessage(sessionInfo, VHOST, 34, false);
		message.setVHost(VHostSingleton.getInstance(VHOST, true));
		return message;
	}

	// the lengths of the interleaved packets that reach channel 0, as they arrive
	public static List<Integer> interleavedLengths(RtmpSessionInfo sessionInfo)
	{
		final List<Integer> lengths = new ArrayList<Integer>();
		sessionInfo.addRTPInterleaveHandler(0, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress sourceAddress, byte[] buffer, int offset, int length)
			{
				lengths.add(length);
			}
		});
		return lengths;
	}

	@Test
	public void describeOnRedirectSessionAnswersOnce()
	{
		IVHost vhost = VHostSingleton.getInstance(VHOST, true);
		byte[] data = "DESCRIBE rtsp://127.0.0.1/live/a RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes();
		RTSPRequestMessage request = new RTSPRequestMessage(message(new RtmpSessionInfo(false, "127.0.0.1")), data, 0, data.length);
		RTPSession session = new RTPSession("h2-redirect");
		session.addRTSPStream(new RTPStream(vhost.getRTPContext(), "a"));
		session.redirectSession("rtsp://127.0.0.2/live/a", 302);
		RTSPResponseMessages response = new RTSPResponseMessages(new RtmpResponseMessage(VHOST));

		RTSPCore.describe(session, request, response);

		assertEquals(1, response.getMessageCount());
	}

	@Test
	public void dataArrivingWhileARequestIsPendingIsDecodedOnce()
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		List<Integer> lengths = interleavedLengths(sessionInfo);
		RtmpRequestMessage pending = message(sessionInfo);
		pending.setBody(ByteBuffer.wrap("OPTIONS * RTSP/1.0\r\nCSeq: 1\r\n\r\n".getBytes()));
		sessionInfo.setPendingRequest(pending);
		// one interleaved RTP packet of 3 bytes on channel 0
		RtmpRequestMessage data = message(sessionInfo);
		data.setType(2);
		data.setBody(ByteBuffer.wrap(new byte[]{'$', 0, 0, 3, 1, 2, 3}));

		RTSPRequestAdapter.service(null, data, new RtmpResponseMessage(VHOST));

		assertEquals("[3]", lengths.toString());
	}
}
