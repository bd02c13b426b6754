/*
 * Feeds RTP packets that cross the sequence-number wrap to the receiver-report handler. It then
 * decodes the 24-byte report block that fillInRTCP writes and checks it.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPReceiverReportHandlerTest
{
	@Test
	public void reportBlockCountsLostPacketsAcrossRollover() throws Exception
	{
		RTPTrack track = new RTPTestStream().createTrack("report", 90000);
		RTPReceiverReportHandler handler = new RTPReceiverReportHandler();
		byte[] block = new byte[24];
		// With no packet received yet, fillInRTCP returns false.
		assertFalse(handler.fillInRTCP(block, 0, -1));

		// 65530 .. 3 with 65533 and 1 missing: 10 expected, 8 received
		int[] sequences = {65530, 65531, 65532, 65534, 65535, 0, 2, 3};
		for (int seq : sequences)
		{
			byte[] packet = RTPDePacketizerRFC3984H264Test.rtp(seq, 90000, true, 0x41, 0x01);
			handler.handleRTPPacket(null, track, packet, 0, packet.length);
		}

		// The last argument is written into bytes 16 to 19, the last-SR field of an RFC 3550
		// report block. Bytes 12 to 15 (jitter) and 20 to 23 are not checked.
		assertTrue(handler.fillInRTCP(block, 0, 0x12345678L));
		assertEquals(0x11223344L, ((block[0] & 0xffL) << 24) | ((block[1] & 0xff) << 16) | ((block[2] & 0xff) << 8) | (block[3] & 0xff));
		// The fraction lost is 8-bit fixed point: lost / expected * 256 = 2 * 256 / 10 = 51.
		assertEquals(2 * 256 / 10, block[4] & 0xff);
		// The cumulative lost count is the 24-bit field in bytes 5 to 7: 10 expected minus 8
		// received.
		assertEquals(2, ((block[5] & 0xff) << 16) | ((block[6] & 0xff) << 8) | (block[7] & 0xff));
		// The extended highest sequence number counts one wrap in its upper 16 bits: 65536 + 3 =
		// 65539.
		assertEquals(65536 + 3, ((block[8] & 0xffL) << 24) | ((block[9] & 0xff) << 16) | ((block[10] & 0xff) << 8) | (block[11] & 0xff));
		assertEquals(0x12345678L, ((block[16] & 0xffL) << 24) | ((block[17] & 0xff) << 16) | ((block[18] & 0xff) << 8) | (block[19] & 0xff));
	}
}
