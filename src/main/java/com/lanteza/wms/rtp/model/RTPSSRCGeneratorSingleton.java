/*
 * Process-wide source of random 32-bit SSRC values, created eagerly when the class loads.
 */
package com.lanteza.wms.rtp.model;

import java.util.Random;

public class RTPSSRCGeneratorSingleton
{
	private static RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private Random random = new Random();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	/**
	 * Masking nextInt with 0xFFFFFFFFL yields an unsigned value from 1 to 4294967295. The loop
	 * rejects 0, and the lock keeps concurrent callers from sharing the Random.
	 */
	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		while(ssrc == 0)
			ssrc = random.nextInt() & 0xFFFFFFFFL;
		return ssrc;
	}
}
