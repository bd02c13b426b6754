/*
 * Parses RTSP URLs into application, instance, stream name and query. A SETUP URL with a trailing
 * trackID segment must give the same urlId as the DESCRIBE URL it belongs to.
 */
package com.lanteza.wms.rtp.model;

import static org.junit.Assert.*;

import org.junit.Test;

public class RTPUrlTest
{
	@Test
	public void setupUrlOfATrackNamesTheDescribedStream()
	{
		RTPUrl describe = new RTPUrl("rtsp://192.168.1.20:1935/live/cam1", false);
		// The second argument is true for the track-level SETUP form, whose last path segment
		// names a track.
		RTPUrl setup = new RTPUrl("rtsp://192.168.1.20:1935/live/cam1/trackID=1", true);

		assertEquals("live", setup.getAppName());
		// With no instance segment, the instance name comes back empty.
		assertEquals("", setup.getAppInstanceName());
		assertEquals("cam1", setup.getStreamName());
		assertEquals(describe.getUrlId(), setup.getUrlId());
		assertEquals("192.168.1.20", setup.getHost());
	}

	@Test
	public void instanceAndQueryAreSeparatedFromTheStreamName()
	{
		RTPUrl describe = new RTPUrl("rtsp://host/vod/inst2/sub/clip.mp4?token=abc", false);
		// The trackID segment comes after the query, yet the query and urlId still match the
		// DESCRIBE URL.
		RTPUrl setup = new RTPUrl("rtsp://host/vod/inst2/sub/clip.mp4?token=abc/trackID=2", true);

		assertEquals("vod", describe.getAppName());
		assertEquals("inst2", describe.getAppInstanceName());
		// The stream name keeps the remaining path, slash included, and drops the query.
		assertEquals("sub/clip.mp4", describe.getStreamName());
		assertEquals("token=abc", describe.getQueryStr());
		assertEquals("token=abc", setup.getQueryStr());
		assertEquals(describe.getUrlId(), setup.getUrlId());
	}
}
