/*
 * Tests that DvrTimeMapper turns packet times into DVR times by a fixed offset, and that after
 * resetNextDvrTime the next packet time seen maps to the given DVR time, with later ones offset
 * from it.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import org.junit.Test;

public class DvrTimeMapperTest
{
	@Test
	public void packetTimesAfterAResetContinueFromTheNextDvrTime()
	{
		DvrTimeMapper mapper = new DvrTimeMapper(0);
		mapper.setMapping(0, 50000);
		// 54000 − 50000 = 4000.
		assertEquals(4000, mapper.getDvrTime(54000));

		// recording paused at DVR time 6000, resumed with packet times from an unrelated clock
		mapper.resetNextDvrTime(6000);
		// The first packet time after the reset takes DVR time 6000, so 902000 maps to 6000 + 2000
		// = 8000, and getPacketTime now gives the new base, 900000.
		assertEquals(6000, mapper.getDvrTime(900000));
		assertEquals(8000, mapper.getDvrTime(902000));
		assertEquals(900000, mapper.getPacketTime());
	}
}
