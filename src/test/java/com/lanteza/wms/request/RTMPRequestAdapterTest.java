package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RTMPRequestAdapterTest
{
	private static final String VHOST = "h3-handshake";
	private static final byte[] KEY_TAIL = {(byte)0xF0, (byte)0xEE, (byte)0xC2, (byte)0x4A, (byte)0x80, (byte)0x68, (byte)0xBE, (byte)0xE8, (byte)0x2E, (byte)0x00, (byte)0xD0, (byte)0xD1, (byte)0x02, (byte)0x9E, (byte)0x7E, (byte)0x57, (byte)0x6E, (byte)0xEC, (byte)0x5D, (byte)0x2D, (byte)0x29, (byte)0x80, (byte)0x6F, (byte)0xAB, (byte)0x93, (byte)0xB8, (byte)0xE6, (byte)0x36, (byte)0xCF, (byte)0xEB, (byte)0x31, (byte)0xAE};

	private static byte[] hmac(byte[] key, int keyLen, byte[] data, int off, int len) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
		mac.update(data, off, len);
		return mac.doFinal();
	}

	private static byte[] key(String text)
	{
		byte[] t = text.getBytes();
		byte[] k = Arrays.copyOf(t, t.length + KEY_TAIL.length);
		System.arraycopy(KEY_TAIL, 0, k, t.length, KEY_TAIL.length);
		return k;
	}

	private static int digestOffset(byte[] b, int off)
	{
		return ((b[off + 8] & 0xff) + (b[off + 9] & 0xff) + (b[off + 10] & 0xff) + (b[off + 11] & 0xff)) % 728 + 12;
	}

	private static byte[] digestOver(byte[] b, int off, int digestOff, byte[] key, int keyLen) throws Exception
	{
		byte[] msg = new byte[1536 - 32];
		System.arraycopy(b, off, msg, 0, digestOff);
		System.arraycopy(b, off + digestOff + 32, msg, digestOff, 1536 - digestOff - 32);
		return hmac(key, keyLen, msg, 0, msg.length);
	}

	// as ServerHandler does once its licence check has passed: an open request creates the client
	private static int open(RtmpSessionInfo sessionInfo)
	{
		RtmpRequestMessage open = new RtmpRequestMessage(sessionInfo, VHOST, 1, false);
		open.setType(1);
		open.setClientId(-1);
		RtmpResponseMessage response = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(open, response);
		return response.getClientId();
	}

	private static byte[] send(RtmpSessionInfo sessionInfo, int clientId, byte[] data)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, VHOST, 1, false);
		request.setType(2);
		request.setClientId(clientId);
		request.setBody(ByteBuffer.wrap(data));
		request.setHeaderLength(0);
		request.setContentLength(data.length);
		RtmpResponseMessage response = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(request, response);
		ByteBuffer body = response.getBody();
		if (body == null)
			return new byte[0];
		byte[] out = new byte[body.remaining()];
		body.get(out);
		return out;
	}

	@Test
	public void digestHandshakeGetsSignedS1AndS2() throws Exception
	{
		VHostSingleton.getInstance(VHOST, true);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		int clientId = open(sessionInfo);
		assertTrue(clientId >= 0);

		byte[] c0c1 = new byte[1537];
		new Random(7).nextBytes(c0c1);
		c0c1[0] = 3;
		byte[] version = {10, 0, 45, 2};
		System.arraycopy(new byte[4], 0, c0c1, 1, 4);
		System.arraycopy(version, 0, c0c1, 5, 4);
		int c1Digest = digestOffset(c0c1, 1);
		System.arraycopy(digestOver(c0c1, 1, c1Digest, key("Genuine Adobe Flash Player 001"), 30), 0, c0c1, 1 + c1Digest, 32);

		byte[] answer = send(sessionInfo, clientId, c0c1);
		assertEquals(1 + 1536 + 1536, answer.length);
		assertEquals(3, answer[0]);

		int s1Digest = digestOffset(answer, 1);
		byte[] expectedS1 = digestOver(answer, 1, s1Digest, key("Genuine Adobe Flash Media Server 001"), 36);
		assertArrayEquals(expectedS1, Arrays.copyOfRange(answer, 1 + s1Digest, 1 + s1Digest + 32));

		byte[] fmsKey = key("Genuine Adobe Flash Media Server 001");
		byte[] tempKey = hmac(fmsKey, fmsKey.length, c0c1, 1 + c1Digest, 32);
		byte[] expectedS2 = hmac(tempKey, 32, answer, 1537, 1536 - 32);
		assertArrayEquals(expectedS2, Arrays.copyOfRange(answer, 1537 + 1536 - 32, 1537 + 1536));
	}

	@Test
	public void plainHandshakeSplitOverTwoReadsEchoesC1() throws Exception
	{
		VHostSingleton.getInstance(VHOST, true);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		int clientId = open(sessionInfo);

		byte[] c0c1 = new byte[1537];
		new Random(11).nextBytes(c0c1);
		c0c1[0] = 3;
		Arrays.fill(c0c1, 1, 9, (byte)0);

		assertEquals(0, send(sessionInfo, clientId, Arrays.copyOfRange(c0c1, 0, 700)).length);
		byte[] answer = send(sessionInfo, clientId, Arrays.copyOfRange(c0c1, 700, 1537));
		assertEquals(1 + 1536 + 1536, answer.length);
		assertEquals(3, answer[0]);
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(answer, 1537, 1537 + 1536));
	}

	@Test
	public void pingRequestGetsPingResponseWithItsTimestamp() throws Exception
	{
		VHostSingleton.getInstance(VHOST, true);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		int clientId = open(sessionInfo);
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		send(sessionInfo, clientId, c0c1);

		// C2, then a user control message on chunk stream 2: ping request (event 6) with timestamp 0x01020304
		byte[] ping = {2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 6, 1, 2, 3, 4};
		byte[] data = Arrays.copyOf(new byte[1536], 1536 + ping.length);
		System.arraycopy(ping, 0, data, 1536, ping.length);

		byte[] pong = {2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, 1, 2, 3, 4};
		assertArrayEquals(pong, send(sessionInfo, clientId, data));
	}
}
