package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.lanteza.wms.amf.AMFObj;

public class DvrLiveRepeaterPlayerTest
{
	@Test
	public void timecodePast24BitsGoesIntoTheExtendedTimestamp()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DvrLiveRepeaterPlayer().packetOutput(out, new byte[] {7, 8, 9}, 0, 3, null, 0, 0, 0x1000000L, 9, new AMFObj(5, 0), new byte[64], 128);
		byte[] sent = out.toByteArray();
		assertArrayEquals(new byte[] {5, -1, -1, -1, 0, 0, 3, 9, 1, 0, 0, 0, 1, 0, 0, 0, 7, 8, 9}, sent);
	}
}
