/*
 * Tests writePES for payload lengths 1 to 599, with and without a PCR. Each 188-byte TS packet's
 * header is checked, any adaptation field is skipped, and the payloads are joined back into the
 * PES packet. Its length field, PTS and payload are then verified.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class CupertinoTSPacketizerTest
{
	// every payload length, with and without PCR, must fill whole 188-byte packets whose payloads rebuild the PES packet
	@Test
	public void pesIsSplitIntoFullPacketsWithStuffingAndPCR() throws Exception
	{
		for (int pcr = 0; pcr < 2; pcr++)
		{
			for (int len = 1; len < 600; len++)
			{
				byte[] payload = new byte[len];
				for (int i = 0; i < len; i++)
					payload[i] = (byte)(i * 31 + len);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The arguments are PID 0x101, stream id 0xc0, starting continuity counter 5, PTS
				// 123456, no DTS (-1), and PCR 120000 only in the second pass. The return value is
				// the next continuity counter.
				int cc = CupertinoTSPacketizer.writePES(out, 0x101, 0xc0, 5, payload, 123456, -1, pcr == 1 ? 120000 : -1, pcr == 1);
				byte[] ts = out.toByteArray();
				assertEquals(0, ts.length % 188);

				ByteArrayOutputStream pes = new ByteArrayOutputStream();
				int expectedCC = 5;
				for (int pos = 0; pos < ts.length; pos += 188)
				{
					assertEquals(0x47, ts[pos] & 0xff);
					// The first packet sets the payload-unit-start bit (0x40) next to the PID's
					// high bits (0x01). The following packets carry the high bits only.
					assertEquals(pos == 0 ? 0x41 : 0x01, ts[pos + 1] & 0xff);
					assertEquals(expectedCC, ts[pos + 3] & 0x0f);
					// The 4-bit continuity counter wraps from 15 to 0, and writePES must return
					// the value that follows the last packet.
					expectedCC = (expectedCC + 1) & 0x0f;
					int p = pos + 4;
					// Bit 0x20 marks an adaptation field: a length byte followed by that many
					// bytes, which holds stuffing and the PCR.
					if ((ts[pos + 3] & 0x20) != 0)
					{
						int afLen = ts[p] & 0xff;
						if (pos == 0 && pcr == 1)
						{
							assertEquals(0x50, ts[p + 1] & 0xff);
							// 0x50 sets the random-access and PCR flags. The 33-bit PCR base is
							// spread over five bytes, and its last bit is the top bit of the
							// fifth.
							long base = ((long)(ts[p + 2] & 0xff) << 25) | ((ts[p + 3] & 0xff) << 17) | ((ts[p + 4] & 0xff) << 9) | ((ts[p + 5] & 0xff) << 1) | ((ts[p + 6] & 0xff) >> 7);
							assertEquals(120000, base);
						}
						p += 1 + afLen;
					}
					pes.write(ts, p, pos + 188 - p);
				}
				assertEquals(expectedCC, cc);

				byte[] rebuilt = pes.toByteArray();
				// The PES header is 9 bytes plus a 5-byte PTS, so 14 + len in all. The length
				// field counts everything after itself: 3 + 5 + len = 8 + len.
				assertEquals(14 + len, rebuilt.length);
				assertEquals(0xc0, rebuilt[3] & 0xff);
				assertEquals(8 + len, ((rebuilt[4] & 0xff) << 8) | (rebuilt[5] & 0xff));
				// The PTS is rebuilt from its five bytes, skipping the marker bit in each group.
				assertEquals(123456, (((long)(rebuilt[9] >> 1) & 0x07) << 30) | ((rebuilt[10] & 0xff) << 22) | (((rebuilt[11] & 0xff) >> 1) << 15) | ((rebuilt[12] & 0xff) << 7) | ((rebuilt[13] & 0xff) >> 1));
				byte[] rebuiltPayload = new byte[len];
				System.arraycopy(rebuilt, 14, rebuiltPayload, 0, len);
				assertArrayEquals(payload, rebuiltPayload);
			}
		}
	}
}
