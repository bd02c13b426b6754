package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

public class RTPSessionDescriptionDataProviderBasicRTSPSingletonTest
{
	@Test
	public void removingTheLastSessionOrAnUnknownIdLeavesNoEntry() throws Exception
	{
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession("rtsp://127.0.0.1/a", null);
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession("rtsp://127.0.0.1/a", null);
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession("rtsp://127.0.0.1/b", null);

		Field field = RTPSessionDescriptionDataProviderBasicRTSPSingleton.class.getDeclaredField("sessions");
		field.setAccessible(true);
		Map<?, ?> sessions = (Map<?, ?>)field.get(RTPSessionDescriptionDataProviderBasicRTSPSingleton.instance);
		assertFalse(sessions.containsKey("rtsp://127.0.0.1/a"));
		assertFalse(sessions.containsKey("rtsp://127.0.0.1/b"));
	}
}
