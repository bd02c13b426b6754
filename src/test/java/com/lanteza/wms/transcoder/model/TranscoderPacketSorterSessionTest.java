package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TranscoderPacketSorterSessionTest
{
	static class Receiver implements ITranscoderWorkerSorterSender
	{
		List<Long> timecodes = new ArrayList<Long>();

		public void addSorterPacket(TranscoderPacketSorterHolder holder)
		{
			timecodes.add(holder.packetTimecode);
		}

		public void runIfNeeded()
		{
		}
	}

	@Test
	public void outOfOrderPacketsLeaveInTimecodeOrder()
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(1000, 0);
		Receiver receiver = new Receiver();
		long[] video = {0, 400, 800, 1200, 3000};
		long[] audio = {200, 600, 1000};
		sorter.addVideoPacket("360p", new TranscoderPacketSorterHolder(receiver, 9, video[0]));
		sorter.addVideoPacket("360p", new TranscoderPacketSorterHolder(receiver, 9, video[1]));
		sorter.addAudioPacket("360p", new TranscoderPacketSorterHolder(receiver, 8, audio[0]));
		sorter.addVideoPacket("360p", new TranscoderPacketSorterHolder(receiver, 9, video[2]));
		sorter.addAudioPacket("360p", new TranscoderPacketSorterHolder(receiver, 8, audio[1]));
		sorter.addVideoPacket("360p", new TranscoderPacketSorterHolder(receiver, 9, video[3]));
		sorter.addAudioPacket("360p", new TranscoderPacketSorterHolder(receiver, 8, audio[2]));

		// only what lies a full sort window behind the newest packet has left
		assertEquals(Arrays.asList(0L, 200L), receiver.timecodes);

		sorter.addVideoPacket("360p", new TranscoderPacketSorterHolder(receiver, 9, video[4]));
		assertEquals(Arrays.asList(0L, 200L, 400L, 600L, 800L, 1000L, 1200L), receiver.timecodes);

		sorter.flush(true);
		assertEquals(Arrays.asList(0L, 200L, 400L, 600L, 800L, 1000L, 1200L, 3000L), receiver.timecodes);
		sorter.shutdown();
	}
}
