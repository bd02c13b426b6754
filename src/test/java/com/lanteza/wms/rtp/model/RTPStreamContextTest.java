package com.lanteza.wms.rtp.model;

import static org.junit.Assert.*;

import com.lanteza.util.JSON;

import org.junit.Test;

public class RTPStreamContextTest
{
	@Test
	public void jsonUDPManagedDeliveryValuesAreReadAsNumbers()
	{
		// the setting names are hidden strings, which read as the empty name here
		RTPStreamContext context = new RTPStreamContext();
		context.loadSettings(new JSON("{\"\": 25}"));

		assertEquals(25, context.udpManagedDeliveryDelay.get(-1).intValue());
		assertEquals(25, context.udpManagedDeliveryCount.get(-1).intValue());
	}
}
