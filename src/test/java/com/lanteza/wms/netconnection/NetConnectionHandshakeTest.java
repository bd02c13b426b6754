package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.live.LiveStreamTest;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class NetConnectionHandshakeTest
{
	private static byte[] bodyOf(RtmpResponseMessage response)
	{
		ByteBuffer body = response.getBody();
		byte[] out = new byte[body.remaining()];
		body.get(out);
		return out;
	}

	private static RtmpRequestMessage request(RtmpSessionInfo sessionInfo, String vhostName, int type, int clientId, byte[] data)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 1, false);
		request.setType(type);
		request.setClientId(clientId);
		if (data != null)
		{
			request.setBody(ByteBuffer.wrap(data));
			request.setHeaderLength(0);
			request.setContentLength(data.length);
		}
		return request;
	}

	@Test
	public void outboundHandshakeWithServerCompletesAndFiresResult()
	{
		IVHost vhost = VHostSingleton.getInstance("h3-netconnection", true);
		vhost.startApplicationInstance("h3app", "h3inst");
		IApplicationInstance appInstance = vhost.getApplication("h3app").getAppInstance("h3inst");
		NetConnection netConnection = new NetConnection(appInstance, 1);
		final List<INetConnection> results = new ArrayList<INetConnection>();
		netConnection.setHandshakeResult(new INetConnectionCallResult()
		{
			public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
			{
				results.add(conn);
			}
		});

		// the outbound side opens with C0/C1
		RtmpResponseMessage c0c1 = new RtmpResponseMessage(vhost.getName());
		NetConnectionAdapter.service(netConnection, null, c0c1);
		byte[] c0c1Bytes = bodyOf(c0c1);
		assertEquals(1537, c0c1Bytes.length);

		// the server side answers with S0/S1/S2
		RtmpSessionInfo serverSession = new RtmpSessionInfo(false, "127.0.0.1");
		RtmpResponseMessage opened = new RtmpResponseMessage(vhost.getName());
		RTMPRequestAdapter.service(request(serverSession, vhost.getName(), 1, -1, null), opened);
		RtmpResponseMessage s0s1s2 = new RtmpResponseMessage(vhost.getName());
		RTMPRequestAdapter.service(request(serverSession, vhost.getName(), 2, opened.getClientId(), c0c1Bytes), s0s1s2);
		byte[] s0s1s2Bytes = bodyOf(s0s1s2);
		assertEquals(3073, s0s1s2Bytes.length);

		// the outbound side answers with C2 and reports the finished handshake
		RtmpResponseMessage c2 = new RtmpResponseMessage(vhost.getName());
		NetConnectionAdapter.service(netConnection, request(new RtmpSessionInfo(false, "127.0.0.1"), vhost.getName(), 2, 0, s0s1s2Bytes), c2);
		assertEquals(1536, bodyOf(c2).length);
		assertEquals(2, netConnection.getHandshake());
		assertEquals(1, results.size());
		assertSame(netConnection, results.get(0));
	}

	@Test
	public void pingRequestFromServerGetsPingResponseWithItsTimestamp() throws Exception
	{
		IApplicationInstance appInstance = LiveStreamTest.startAppInstance("h2-netconnection");
		IVHost vhost = appInstance.getVHost();
		NetConnection netConnection = new NetConnection(appInstance, 1);
		netConnection.setHandshake(2);

		// a user control message on chunk stream 2: ping request (event 6) with timestamp 0x01020304
		byte[] ping = {2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 6, 1, 2, 3, 4};
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		NetConnectionAdapter.service(netConnection, request(new RtmpSessionInfo(false, "127.0.0.1"), vhost.getName(), 2, 0, ping), response);

		// the response comes first; the connection's own idle ping follows it
		byte[] pong = {2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, 1, 2, 3, 4};
		assertArrayEquals(pong, Arrays.copyOf(bodyOf(response), pong.length));
	}
}
