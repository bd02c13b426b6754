package com.lanteza.wms.http.streammanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HTTPStreamManagerTest
{
	@Test
	public void htmlEncodeEscapesMarkupInAStreamName()
	{
		assertEquals("&lt;b&gt;live", HTTPStreamManager.HTMLEncode("<b>live"));
	}
}
