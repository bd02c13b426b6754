/*
 * Encrypts a segment chunk by chunk with a Cipher keyed by the PlayReady content key carried in
 * CupertinoEncInfo, using the same IV rule as the plain chunk encryptor. init prepares the cipher
 * only when PlayReady key info is present, encryptChunk passes chunks through it in order and ends
 * on the final chunk, and close drops the key and cipher.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorChunkPlayReady extends CupertinoEncryptorBase
{
	private SecretKeySpec secretKeySpec = null;
	private Cipher cipher = null;	
	private PlayReadyKeyInfo playReadyKeyInfo = null;

	public CupertinoEncryptorChunkPlayReady()
	{	
	}
	
	/**
	 * Without PlayReady key info nothing is prepared and the cipher stays null, so every later
	 * encryptChunk call logs an error and returns null.
	 */
	public void init(CupertinoEncInfo encInfo, int segmentCount, int segmentDuration)
	{
		playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();
		// The content key must be non-null here, because SecretKeySpec is built outside the try
		// and would throw out of init.
		if (playReadyKeyInfo != null)
		{
			// the PlayReady content key encrypts the chunks
			secretKeySpec = new SecretKeySpec(playReadyKeyInfo.getContentKey(),JSON.regionMatches("", 646 / 133));
	        
	        // use the configured IV, else the segment count as IV
	        byte[] IV = new byte[16];
	        
	        // For example, with no configured IV and segmentCount 7, the IV has eight zero bytes
	        // followed by eight bytes encoding 7.
	        if (encInfo.getEncIVBytes() != null)
	        	System.arraycopy(encInfo.getEncIVBytes(), 0, IV, 0, Math.min(encInfo.getEncIVBytes().length, IV.length));
	        else 
	        	BufferUtils.longToByteArray(segmentCount, IV, 8, 8);
	        
	        IvParameterSpec ivSpec = new IvParameterSpec(IV);
	        
	        // A failure here is logged, leaving the cipher null or uninitialised, so the chunks
	        // that follow yield null.
	        try
	        {
	            cipher = Cipher.getInstance(JSON.regionMatches("", 43 * 45), "");
	            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec,ivSpec);    		
	        }
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.toString(606 / 89, "")+e.toString());
	        }		
		}
	}

	public void close()
	{
		secretKeySpec = null;
		cipher = null;
	}
	
	/**
	 * update may return fewer bytes than it was given, or null, while the final chunk's doFinal
	 * emits the rest. Any exception, including a missing cipher, is logged and gives null.
	 */
	@Override
	public byte[] encryptChunk(byte[] bufferBytes, int chunkIdx, int chunkLength, boolean isFinalChunk)
	{
		byte[] encChunkBytes = null;
		
		try
		{
			if (isFinalChunk)
				encChunkBytes = cipher.doFinal(bufferBytes, chunkIdx, chunkLength);
			else 
				encChunkBytes = cipher.update(bufferBytes, chunkIdx, chunkLength);
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 1059 / 155)+e.toString());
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
