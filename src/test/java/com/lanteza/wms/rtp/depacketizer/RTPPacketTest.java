package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPPacketTest
{
	@Test
	public void metadataPacketCarriesItsPayload() throws Exception
	{
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		RTPTestStream capture = new RTPTestStream()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// the stream's own metadata goes first, so keep only the last data packet
				if (method.getName().equals("startDataPacket"))
					data.reset();
				else if (method.getName().equals("addDataData"))
					data.write((byte[])args[0], ((Integer)args[1]).intValue(), ((Integer)args[2]).intValue());
				return super.invoke(proxy, method, args);
			}
		};
		RTPTrack track = capture.createTrack("data", 1000);

		byte[] payload = {2, 0, 3, 'a', 'b', 'c', 9, 8, 7};
		RTPPacket packet = new RTPPacket();
		packet.setType(18);
		packet.addFragment(new PacketFragment(payload, 0, 6));
		packet.addFragment(new PacketFragment(payload, 6, 3));
		packet.write(track, 1000);

		assertArrayEquals(payload, data.toByteArray());
	}
}
