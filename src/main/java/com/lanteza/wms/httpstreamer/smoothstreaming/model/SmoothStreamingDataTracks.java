/*
 * Keeps the lock object supplied when it is constructed.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

public class SmoothStreamingDataTracks
{
	private Object lock = null;

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}
}
