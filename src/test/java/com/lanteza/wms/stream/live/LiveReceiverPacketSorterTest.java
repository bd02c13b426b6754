/*
 * Checks that LiveReceiverPacketSorter holds packets added with arrival times. getPackets then
 * releases them in timecode order, once they have waited the delay it is given.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

import org.junit.Test;

public class LiveReceiverPacketSorterTest
{
	static AMFPacket packet(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 0);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void releasesHeldPacketsInTimecodeOrderOnlyAfterTheDelay()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		sorter.addPacket(packet(9, 40), 1000);
		sorter.addPacket(packet(9, 80), 1010);
		sorter.addPacket(packet(8, 20), 1020);
		sorter.addPacket(packet(8, 60), 1030);
		sorter.addPacket(packet(18, 50), 1040);

		// At 1200 with a delay of 250, even the earliest arrival (1000) has waited only 200 ms, so
		// nothing is released.
		assertEquals(0, sorter.getPackets(1200, 250).size());

		// the data packet at 50 is not due yet, so nothing behind it is released either
		List<AMFPacket> packets = sorter.getPackets(1275, 250);
		// At 1275, arrivals up to 1025 are due: timecodes 40, 80 and 20. Only 20 and 40 come out,
		// because 80 stays behind 50 and 60, which arrived later.
		assertEquals(2, packets.size());
		assertEquals(20, packets.get(0).getAbsTimecode());
		assertEquals(40, packets.get(1).getAbsTimecode());

		packets = sorter.getPackets(2000, 250);
		assertEquals(3, packets.size());
		assertEquals(50, packets.get(0).getAbsTimecode());
		assertEquals(60, packets.get(1).getAbsTimecode());
		assertEquals(80, packets.get(2).getAbsTimecode());
		// Released packets are removed from the sorter, so a later call returns none of them
		// again.
		assertEquals(0, sorter.getPackets(3000, 250).size());
	}
}
