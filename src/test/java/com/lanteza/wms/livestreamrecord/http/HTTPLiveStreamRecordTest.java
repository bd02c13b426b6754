package com.lanteza.wms.livestreamrecord.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HTTPLiveStreamRecordTest
{
	@Test
	public void htmlEncodeEscapesMarkupInAStreamName()
	{
		assertEquals("&lt;b&gt;live", HTTPLiveStreamRecord.HTMLEncode("<b>live"));
	}
}
