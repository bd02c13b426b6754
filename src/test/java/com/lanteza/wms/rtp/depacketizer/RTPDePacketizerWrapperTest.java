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
}
