/*
 * Wraps a PlayReadyEncryptor so that a segment's chunks are encrypted and the first encrypted
 * chunk is prefixed with a protection envelope header. init builds a key id from the segment
 * count, creates the encryptor from the PlayReady key info and starts it with a random 8-byte
 * seed. encryptChunk uses that same seed and key id to build the header, and close releases the
 * encryptor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.util.Random;

public class CupertinoEncryptorEnvelopePlayReady extends CupertinoEncryptorBase
{
	private CupertinoEncInfo encInfo = null;
	private String envelopeKeyId = JSON.regionMatches("", 56 + 89);
	/**
	 * The seed that starts the encryptor; the same bytes go into the envelope header, so the two
	 * must never diverge.
	 */
	private byte[] encryptSeed = new byte[8];
	private PlayReadyEncryptor encryptor = null;
	/**
	 * Starts true for each new instance, and init does not reset it.
	 */
	private boolean headerPending = true;
	
	private PlayReadyKeyInfo playReadyKeyInfo = null;

	public CupertinoEncryptorEnvelopePlayReady()
	{	
	}
	
	/**
	 * Without PlayReady key info no encryptor is created, and encryptChunk then returns null for
	 * every chunk.
	 */
	public void init(CupertinoEncInfo encInfo, int segmentCount, int segmentDuration)
	{
		this.encInfo = encInfo;
		
		// The key id embeds the segment number, so each segment's envelope names its own id.
		envelopeKeyId = JSON.regionMatches("", 1036 / 179)+segmentCount+Base64.toString(5 - -29, "");		
		
		playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();

		if (playReadyKeyInfo != null)
		{
			encryptor = new PlayReadyEncryptor();
			encryptor.init(playReadyKeyInfo);
			
			// A fresh time-seeded seed is drawn for each init before startEncrypt, and later used
			// again for the envelope header.
			Random random = new Random(System.currentTimeMillis());
			encryptSeed = new byte[8];
			random.nextBytes(encryptSeed);

			encryptor.startEncrypt(encryptSeed);
			
		}
	}

	/**
	 * Drops the encryptor, after which encryptChunk returns null until init runs again.
	 */
	public void close()
	{
		if (encryptor != null)
			encryptor.stopDecrypt();
		encryptor = null;
	}
	
	@Override
	public byte[] encryptChunk(byte[] bufferBytes, int chunkIdx, int chunkLength, boolean isFinalChunk)
	{
		byte[] encChunkBytes = null;
		
		if (encryptor != null)
		{
			byte[] protHeaderBytes = null;
			
			// the envelope header only precedes the first chunk
			if (headerPending )
			{
				// The header flag is cleared before the chunk is encrypted, so the header is built
				// only once per instance.
				protHeaderBytes = playReadyKeyInfo.getProtectionEnvelopeBytes(envelopeKeyId, encryptSeed);

				headerPending = false;
			}
				
			encChunkBytes = encryptor.encryptChunkCTRChunk(bufferBytes, chunkIdx, chunkLength);
				
			if (encChunkBytes != null)
			{
				// Only the chunk that took the header gets it prepended: header bytes first, then
				// the encrypted bytes, in one new array.
				if (protHeaderBytes != null)
				{
					byte[] chunkWithEnvelopeHeaderBytes = new byte[protHeaderBytes.length+encChunkBytes.length];
					int idx = 0;
					System.arraycopy(protHeaderBytes, 0, chunkWithEnvelopeHeaderBytes, idx, protHeaderBytes.length); idx += protHeaderBytes.length;
					System.arraycopy(encChunkBytes, 0,chunkWithEnvelopeHeaderBytes, idx, encChunkBytes.length); idx += encChunkBytes.length;
					encChunkBytes = chunkWithEnvelopeHeaderBytes;
				}
			}			
		}		
			
		return encChunkBytes;
	}

	public boolean isChunkEncryptor()
	{
		return true;
	}
	
	public boolean isSampleEncryptor()
	{
		return false;
	}
	
}
