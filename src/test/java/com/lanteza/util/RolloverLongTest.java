package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RolloverLongTest
{
	// RTP timestamps are 32 bits: a wrap continues the timeline, a late packet from before the wrap stays behind it
	@Test
	public void continuesAcrossA32BitWrap()
	{
		RolloverLong timestamp = new RolloverLong(32);
		timestamp.set(0xFFFFFF00L);
		assertEquals(0xFFFFFF00L, timestamp.get());
		timestamp.set(0x00000100L);
		assertEquals(0x100000100L, timestamp.get());
		timestamp.set(0xFFFFFFF0L);
		assertEquals(0xFFFFFFF0L, timestamp.get());
		timestamp.set(0x00000200L);
		assertEquals(0x100000200L, timestamp.get());
	}
}
