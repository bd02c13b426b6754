package com.lanteza.wms.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WMSPropertiesTest
{
	// a property set to null is copied like the others, and the copy goes on past it
	@Test
	public void clonePropertiesCopiesANullValue()
	{
		WMSProperties src = new WMSProperties();
		for (int i = 0; i < 5; i++)
			src.setProperty("p" + i, i == 2 ? null : "v" + i);
		WMSProperties dst = new WMSProperties();
		WMSProperties.cloneProperties(src, dst);
		assertEquals(src, dst);
		assertTrue(dst.containsKey("p2"));
	}
}
