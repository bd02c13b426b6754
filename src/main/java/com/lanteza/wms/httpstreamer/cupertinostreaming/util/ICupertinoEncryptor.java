/*
 * Encryptor contract with an init and close lifecycle, and encrypt calls that each take an array
 * region (offset, len) and return a byte array.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public interface ICupertinoEncryptor
{
	public void init(CupertinoEncInfo encInfo, int segmentCount, int segmentParam);
	public void close();
	public boolean isChunkEncryptor();
	public boolean isSampleEncryptor();
	public byte[] encryptChunk(byte[] buffer, int offset, int len, boolean isFinalChunk);
	public byte[] encryptVideoNALUnit(byte[] naluData, int offset, int len);
	public byte[] encryptAudioFrame(int codecId, byte[] audioData, int offset, int len, int skip);
}
