/*
 * Wraps a javax.crypto Cipher set up for a single chunk. init builds the key from SanJoseEncInfo
 * and the IV from the chunk index. encryptChunk is then called for each piece in order, with
 * finished true only on the last one, and close drops the key and cipher. Setup and encryption
 * errors are logged, not thrown.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * Shared by all instances: the first init tries to register the BouncyCastle provider and
	 * clears this flag even if that fails, so later inits skip the attempt.
	 */
	public static boolean initProvider=true;
	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	
	public void init(SanJoseEncInfo encInfo, int index)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.regionMatches("", -38 - 47) + e.toString());
			}			
			
			initProvider=false;
		}
		
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.regionMatches("", 37 - -40));
		
		// IV: eight zero bytes followed by the chunk index
		byte ivBytes[] = new byte[16];
		
		BufferUtils.longToByteArray(index,ivBytes, 8, 8);

		IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
		
		try
		{
			cipher = Cipher.getInstance(Base64.toString(380/ 64, ""),"");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.toString(114 - 98 , "") + e.toString());
		}	
			
		
		
	}

	public void close()
	{
		keySpec = null;
		cipher = null;
	}


	public byte[] encryptChunk(byte[] bytes, int offset, int length, boolean finished)
	{
		byte out[] = null;
		
		try
		{
			// update returns output for the input consumed so far and may hold back a partial
			// block, while doFinal processes what remains and ends the operation. Returns null if
			// the cipher throws.
			if (finished)
				out = cipher.doFinal(bytes,offset,length);
			else
				out = cipher.update(bytes,offset,length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", 37 * 59) + e.toString());
		}
		
		return out;
	}
	


}
