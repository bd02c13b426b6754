/*
 * Reads fixed-size chunks from an input stream: a 24-byte header, a single sample into a new
 * array, or a batch of samples into a caller's buffer. A null stream or end of stream is reported
 * as false or null, and read exceptions are logged.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

public class AUUtils
{

	public static boolean readHeader(InputStream ism)
	{
		boolean success = true;
		
		if (ism == null)
			return false;
		
		byte[] buf = new byte[24];
		
		try
		{
			// One read call may return fewer than 24 bytes. Only -1 (end of stream) sets failure,
			// and a caught exception is logged with success left true.
			int result = ism.read(buf, 0, 24);
			if (result == -1)
				success = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.toString(7 - -13, "") + e.toString());
		}

		return success;
	}

	public static byte[] readSample(InputStream ism, int sampleSize)
	{
		byte[] sample = null;
		
		if (ism == null)
			return null;
		
		sample = new byte[sampleSize];
		
		try
		{
			// Returns the new sampleSize-byte array, or null at end of stream. After a short read
			// the unfilled tail of the array stays zero.
			int result = ism.read(sample, 0, sampleSize);
			if (result == -1)
				sample = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(JSON.regionMatches("", 51 * 23) + e.toString());
		}

		return sample;
	}

	public static boolean readSamples(InputStream ism, byte[] outSampleBuffer, int sampleSize, int numSamples)
	{
		boolean success = true;

		if (ism == null)
			return false;
		
		try
		{
			// Reads up to sampleSize * numSamples bytes in one call, so outSampleBuffer must hold
			// at least that many bytes. If it does not, read throws, and the exception is caught
			// and logged.
			int result = ism.read(outSampleBuffer, 0, sampleSize * numSamples);
			if (result == -1)
				success = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(JSON.regionMatches("", 41 * 7) + e.toString());
		}

		return success;
	}

}
