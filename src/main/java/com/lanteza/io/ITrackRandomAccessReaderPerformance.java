/*
 * Contract for attaching stream and client I/O performance counters to a reader.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

public interface ITrackRandomAccessReaderPerformance
{
	public void setStreamIOTracker(IOPerformanceCounter streamIOTracker);

	public void setClientIOTracker(IOPerformanceCounter clientIOTracker);
}
