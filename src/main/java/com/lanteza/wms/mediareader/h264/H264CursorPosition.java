/*
 * Holds per-track sample indices and end-of-track flags for video, audio and data.
 */
package com.lanteza.wms.mediareader.h264;

public class H264CursorPosition
{
	long videoSample = -1;
	long audioSample = -1;
	long dataSample = -1;
	boolean vAtEnd = true;
	boolean aAtEnd = true;
	boolean dAtEnd = true;
}
