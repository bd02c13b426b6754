/*
 * Gives encryptors default encrypt methods that all return null; init, close and the two
 * capability checks are left for subclasses to supply.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public abstract class CupertinoEncryptorBase implements ICupertinoEncryptor
{
	public byte[] encryptChunk(byte[] buffer, int offset, int len, boolean isFinalChunk)
	{
		return null;
	}

	public byte[] encryptVideoNALUnit(byte[] naluData, int offset, int len)
	{
		return null;
	}

	public byte[] encryptAudioFrame(int codecId, byte[] audioData, int offset, int len, int skip)
	{
		return null;
	}
}
