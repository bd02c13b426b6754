package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitReaderTest
{
	// the start of an H.264 slice header as the RTP depacketizers read it: first_mb_in_slice ue(v), slice_type ue(v)
	@Test
	public void readsExpGolombSliceHeader()
	{
		// first_mb_in_slice = 0 ("1"), slice_type = 7 ("0001000"), then first_mb_in_slice = 3 ("00100"), slice_type = 0 ("1")
		byte[] nb = new byte[20];
		nb[0] = (byte)0x88;
		nb[1] = (byte)0x24;
		BitReader br = new BitReader(nb, 2);
		assertEquals(0, br.readExpGolomb());
		assertEquals(7, br.readExpGolomb());
		assertEquals(3, br.readExpGolomb());
		assertEquals(0, br.readExpGolomb());
		assertEquals(14, br.count());
		assertEquals(2, br.remaining());
	}

	// RFC 3640 AU headers: 16 bit headers length, then 13 bit size and 3 bit index per access unit
	@Test
	public void readsAACAccessUnitHeaders()
	{
		byte[] packet = {0x00, 0x20, (byte)0xFF, (byte)0xF9, 0x00, 0x12};
		BitReader br = new BitReader(packet, 0, packet.length);
		int headersLength = br.getInt(16);
		assertEquals(32, headersLength);
		assertEquals(8191, br.getInt(13));
		assertEquals(1, br.getInt(3));
		assertEquals(2, br.getInt(13));
		assertEquals(2, br.getInt(3));
		assertEquals(0, br.remaining());

		IBitReader fast = new BitReaderFast(packet, 2, 4);
		assertEquals(8191, fast.peekInt(13));
		assertEquals(8191, fast.getInt(13));
		assertEquals(1, fast.getInt(3));
		fast.skip(13);
		assertEquals(2, fast.getInt(3));
	}
}
