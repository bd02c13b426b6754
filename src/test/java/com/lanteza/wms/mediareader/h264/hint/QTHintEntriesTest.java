package com.lanteza.wms.mediareader.h264.hint;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QTHintEntriesTest
{
	// an RTP hint sample read into a buffer after 4 other bytes: one packet, sequence number 42, no data entries
	@Test
	public void entryIsParsedFromItsOffsetInTheBuffer()
	{
		byte[] buf = {9, 9, 9, 9, 0, 1, 0, 0, 0, 0, 0, 7, (byte)0x80, 96, 0, 42, 0, 0, 0, 0};
		QTHintEntries entries = new QTHintEntries();
		entries.parseEntry(buf, 4, buf.length - 4);
		assertEquals(1, entries.entryCount);
		assertEquals(7, entries.hintEntries[0].relativeTransmissionTime);
		assertEquals(42, entries.hintEntries[0].seqNum);
	}
}
