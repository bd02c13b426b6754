/*
 * Checks which video frames PlaylistWriteControl passes at each video filter level. Lower levels
 * drop more frame kinds, and reset brings back the state where all three kinds pass.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlaylistWriteControlTest
{
	/**
	 * Tests the three frame header bytes in a fixed order and builds a three-letter pattern, with
	 * "-" wherever a frame is refused.
	 */
	static String passed(PlaylistWriteControl writeControl)
	{
		String ret = "";
		ret += writeControl.testVideoFrame(0x17) ? "K" : "-";
		ret += writeControl.testVideoFrame(0x27) ? "P" : "-";
		ret += writeControl.testVideoFrame(0x37) ? "D" : "-";
		return ret;
	}

	@Test
	public void videoFilterDropsFramesFromDisposableToKeyFrames()
	{
		PlaylistWriteControl writeControl = new PlaylistWriteControl();
		assertEquals("KPD", passed(writeControl));
		writeControl.setVideoFilter(3);
		assertEquals("KP-", passed(writeControl));
		writeControl.setVideoFilter(1);
		assertEquals("K--", passed(writeControl));
		writeControl.setVideoFilter(0);
		assertEquals("---", passed(writeControl));
		writeControl.reset();
		assertEquals("KPD", passed(writeControl));
	}
}
