package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lanteza.wms.rtp.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerWrapperTest
{
	// the RTP packets that a wrapper passes on, in the order it passes them
	static final List<byte[]> passed = new ArrayList<byte[]>();

	static IRTPDePacketizer recorder()
	{
		passed.clear();
		return (IRTPDePacketizer)Proxy.newProxyInstance(IRTPDePacketizer.class.getClassLoader(), new Class[]{IRTPDePacketizer.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("handleRTPPacket"))
				{
					int offset = ((Integer)args[3]).intValue();
					synchronized(passed)
					{
						passed.add(Arrays.copyOfRange((byte[])args[2], offset, offset + ((Integer)args[4]).intValue()));
					}
				}
				return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
	}

	static int passedSequence(int i)
	{
		synchronized(passed)
		{
			return ((passed.get(i)[2] & 0xff) << 8) | (passed.get(i)[3] & 0xff);
		}
	}

	@Test
	public void sorterStillReordersAfterADuplicatePacket() throws Exception
	{
		RTPTrack track = new RTPTestStream().createTrack("sorted", 90000);
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(recorder());
		sorter.init(null, null);

		byte[] packet = RTPDePacketizerRFC3984H264Test.rtp(100, 0, true, 0x41);
		sorter.handleRTPPacket(null, track, packet, 0, packet.length);
		sorter.handleRTPPacket(null, track, packet, 0, packet.length);
		Thread.sleep(700);

		// 102 arrives well within the sorting delay before 101
		packet = RTPDePacketizerRFC3984H264Test.rtp(102, 6000, true, 0x41);
		sorter.handleRTPPacket(null, track, packet, 0, packet.length);
		Thread.sleep(150);
		packet = RTPDePacketizerRFC3984H264Test.rtp(101, 3000, true, 0x41);
		sorter.handleRTPPacket(null, track, packet, 0, packet.length);
		Thread.sleep(700);
		sorter.shutdown(track);

		synchronized(passed)
		{
			assertEquals(3, passed.size());
		}
		assertEquals(100, passedSequence(0));
		assertEquals(101, passedSequence(1));
		assertEquals(102, passedSequence(2));
	}

	// len bytes of MPEG-TS packets with continuity counters from cc on, each 0x47 and a header, the rest filler
	static byte[] tsPackets(int cc, int len)
	{
		byte[] data = new byte[len];
		Arrays.fill(data, (byte)0xff);
		for (int i = 0; i < len; i += 188, cc++)
		{
			data[i] = 0x47;
			if (i + 3 < len)
			{
				data[i+1] = 0;
				data[i+2] = 0x11;
				data[i+3] = (byte)(0x10 | (cc & 0xf));
			}
		}
		return data;
	}

	@Test
	public void reChunkDropsThePendingChunkWhenContinuityIsLost() throws Exception
	{
		RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption reChunk = new RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption();
		reChunk.setDePacketizer(recorder());

		// a whole TS packet and 100 bytes of the next, then packets that never continue it (counters jump ahead)
		byte[] first = tsPackets(0, 288);
		reChunk.handleRTPPacket(null, null, first, 0, first.length);
		byte[] start = tsPackets(5, 376);
		for (int i = 0; i < 41; i++)
			reChunk.handleRTPPacket(null, null, start, 0, start.length);

		assertEquals(2, passed.size());
		assertArrayEquals(Arrays.copyOf(first, 188), passed.get(0));
		assertArrayEquals(start, passed.get(1));
	}
}
