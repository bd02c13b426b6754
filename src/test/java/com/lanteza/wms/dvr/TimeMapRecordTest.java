package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import org.junit.Test;

public class TimeMapRecordTest
{
	@Test
	public void deserializeReturnsThePositionPastTheName()
	{
		TimeMapRecord first = new TimeMapRecord(1000, 51000, 0, "cam1");
		TimeMapRecord second = new TimeMapRecord(3000, 53000, 0);
		byte[] buffer = new byte[first.getSerializeSize() + second.getSerializeSize()];
		second.serialize(buffer, first.serialize(buffer, 0));

		TimeMapRecord read = new TimeMapRecord();
		int pos = read.deserialize(buffer, 0, buffer.length);
		assertEquals(first.getSerializeSize(), pos);
		assertEquals("cam1", read.getName());
		read.deserialize(buffer, pos, buffer.length - pos);
		assertEquals(3000, read.getDvrTime());
		assertEquals(53000, read.getPacketTimecode());
	}
}
