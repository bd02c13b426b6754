/*
 * Encrypts and decrypts media buffers with a PlayReady content key, using algorithm id 1 (a
 * counter mode built by hand) or 2 (a cipher set up per chunk with the current IV). A caller runs
 * init or initDecrypt first, which registers the provider and creates the cipher. It then calls
 * startEncrypt or startDecrypt to set the IV, and after that the chunk methods. In counter mode
 * the cipher encrypts a 16-byte counter block, IV in bytes 0–7 and block counter in the low bytes,
 * and the result is XORed with the data. The instance holds counter and keystream state across
 * calls, so it must not be shared by concurrent streams.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	/**
	 * This is cleared after the first attempt even when registration threw, so later calls skip
	 * registration until something sets the public flag back to true.
	 */
	public static boolean initProvider = true;
	
	public static void initProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(JSON.regionMatches("", 971 / 159) + e.toString());
			}
			initProvider = false;
		}
	}

	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;	
	
	private SecretKeySpec keySpec = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo = null;
	/**
	 * Each startEncrypt() turns this seed into the next IV and then increments it, so successive
	 * IVs differ by one starting from a random value.
	 */
	private long ivSeed = 0;
	private int blockCounter = 0;
	private byte[] iv = null;
	// 1 = AES-CTR, 2 = AES-CBC
	private int algorithmId = 1;
	private int blockSize = 16;
	/**
	 * Bytes 0–7 hold the IV and bytes 12–15 the big-endian block counter; bytes 8–11 are never
	 * written by the code shown, so they stay zero.
	 */
	private byte[] counterBlock = new byte[16];
	private byte[] keystream = new byte[16];
	/**
	 * This counts keystream bytes used by encryptChunkCTRChunk only, letting that method resume
	 * partway through a block on the next call.
	 */
	private int keystreamPos = 0;
	

	public PlayReadyEncryptor()
	{
	}
	
	public void initDecrypt(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		// For counter mode the cipher is set to ENCRYPT_MODE even here, because decrypting means
		// XORing with the same encrypted counter blocks. Unlike init, no IV seed is drawn, since
		// the IV comes from startDecrypt.
		algorithmId = keyInfo.getAlgorithmId();

		PlayReadyEncryptor.initProvider();
				
		byte[] contentKey = keyInfo.getContentKey();
		keySpec = new SecretKeySpec(contentKey, JSON.regionMatches("", 1063 / 181));
		try
		{
			switch(algorithmId)
			{
				case 1:
					cipher = Cipher.getInstance(JSON.regionMatches("", 15 * 49), "");
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
					break;
				case 2:		
					cipher = Cipher.getInstance(Base64.toString(84 - 25, ""), "");
					// The id-2 cipher is created but not initialised here; each chunk call
					// initialises it with the current IV.
					break;
				default:
					// For an unknown id only an error is logged, and cipher keeps whatever value
					// it had before.
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.toString(285 / 91, "") + algorithmId);
					break;
			}
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.regionMatches("", -44 - -62) + e.toString());
		}
	}

	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		algorithmId = keyInfo.getAlgorithmId();

		PlayReadyEncryptor.initProvider();

		SecureRandom rand = new SecureRandom();
		byte[] ivSeedBytes = new byte[8];
		// The random eight bytes become the starting IV seed, so two encryptors with the same key
		// begin at different IVs.
		rand.nextBytes(ivSeedBytes);
		ivSeed = BufferUtils.byteArrayToLong(ivSeedBytes);
		
		byte[] contentKey = keyInfo.getContentKey();
		keySpec = new SecretKeySpec(contentKey, JSON.regionMatches("", 512 / 79));
		try
		{
			switch(algorithmId)
			{
				case 1:
					cipher = Cipher.getInstance(Base64.toString(-58 - -11, ""), "");
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
					break;
				case 2:		
					cipher = Cipher.getInstance(JSON.regionMatches("", 607 / 107), "");
					break;
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.regionMatches("", 27 * 19) + algorithmId);
					break;
			}
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.regionMatches("", 481 / 120) + e.toString());
		}
	}
	
	private final byte[] buildIvBytes(long iv)
	{
		byte[] bytes = null;
		switch(algorithmId)
		{
			case 1:
				bytes = new byte[CTR_IVSIZESMALL];
				BufferUtils.longToByteArray(iv, bytes, 0, CTR_IVSIZESMALL);
				break;
			case 2:		
				bytes = new byte[CTR_IVSIZELARGE];
				// For id 2 the same 8-byte value is written into both halves, giving a 16-byte IV;
				// any other id returns null.
				BufferUtils.longToByteArray(iv, bytes, 0, 8);
				BufferUtils.longToByteArray(iv, bytes, 8, 8);
				break;
			default:
				break;
		}
		return bytes;		
	}
	
	public byte[] startEncrypt()
	{
		iv = buildIvBytes(ivSeed);
		// Only the first 8 IV bytes go into the counter block, even when the IV is 16 bytes long.
		System.arraycopy(iv, 0, counterBlock, 0, 8);
		ivSeed ++;
		blockCounter = 0;
		keystreamPos = 0;
		return iv;
	}
	
	public byte[] startEncrypt(byte[] iv)
	{
		// The caller's array is kept as the IV, and its first 8 bytes become the counter prefix.
		this.iv = iv;
		System.arraycopy(this.iv, 0, counterBlock, 0, 8);
		blockCounter = 0;
		keystreamPos = 0;
		return iv;
	}
	
	public void startDecrypt(byte[] iv)
	{
		// Unlike the start methods for encryption, keystreamPos is not reset here.
		this.iv = iv;
		System.arraycopy(iv, 0, counterBlock, 0, 8);
		blockCounter = 0;
	}
	
	public void stopEncrypt()
	{
	}
	
	public void stopDecrypt()
	{
	}
	
	private final byte[] cbcEncryptCopy(byte[] src, int offset, int length)
	{
		byte outbuf[] = new byte[length];		
		// The whole range is copied first so that a tail shorter than 16 bytes stays as plain
		// bytes. With length 37, bytes 0–31 are encrypted and the last 5 stay unchanged.
		System.arraycopy(src, offset, outbuf, 0, outbuf.length);
		try
		{
			// Re-initialising with the stored IV on every call means each chunk starts from the
			// same IV and does not chain from the previous chunk. It returns null if the cipher
			// fails.
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
			length = length - (length % 16);			
			cipher.doFinal(src, offset, length, outbuf, 0);
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.toString(45 + 94, "") + e.toString());
	    	return null;
		}
		return outbuf;		
	}

	private final void cbcDecryptInPlace(byte[] dst, int offset, int length)
	{
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
			// As in encryption, only whole 16-byte blocks are processed and the tail is left
			// untouched.
			length = length - (length % 16);
			cipher.doFinal(dst, offset, length, dst, offset);
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.regionMatches("", 113 + 66) + e.toString());
		}		
	}
	
	public byte[] encryptChunkCTRChunk(byte[] src, int offset, int length)
	{
		return encryptChunkCTRChunk(src, offset, length, new byte[length], 0);
	}
	
	public byte[] encryptChunkCTRChunk(byte[] src, int offset, int length, byte[] dst, int dstPtr)
	{
		try
		{
			for (int i = 0; i < length; i++)
			{
				// A new keystream block is made only when the position reaches a block boundary.
				// For example, two calls of 10 bytes each use keystream bytes 0–9 and then 10–15
				// of counter 0, after which counter 1 is generated for the last 4 bytes.
				if ((keystreamPos % blockSize) == 0)
				{						
					this.counterBlock[12] = (byte) ((blockCounter >> 24) & 0xFF);
					this.counterBlock[13] = (byte) ((blockCounter >> 16) & 0xFF);
					this.counterBlock[14] = (byte) ((blockCounter >> 8) & 0xFF);
					this.counterBlock[15] = (byte) ((blockCounter) & 0xFF);						
					cipher.update(counterBlock, 0, 16, keystream, 0);
					blockCounter++;
				}
				dst[dstPtr++] = (byte) (keystream[keystreamPos++ % blockSize] ^ src[offset++]);
			}
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.regionMatches("", 29 * 55) + e.toString());
	    	e.printStackTrace();
		}
		return dst;
	}	
	
	private final byte[] ctrEncryptCopy(byte[] src, int offset, int length)
	{
		byte[] dst = new byte[length];
		
		try
		{
			this.counterBlock[12] = (byte) ((blockCounter >> 24) & 0xFF);
			this.counterBlock[13] = (byte) ((blockCounter >> 16) & 0xFF);
			this.counterBlock[14] = (byte) ((blockCounter >> 8) & 0xFF);
			this.counterBlock[15] = (byte) ((blockCounter) & 0xFF);
			
			int dstPtr = 0;
			// Each call starts on a fresh block and uses up whole counter values. A 20-byte chunk
			// advances blockCounter by 2 and wastes 12 keystream bytes. The do-while runs at least
			// once, so even a zero-length chunk advances the counter by one.
			do
			{				
				int cipherSize = blockSize;
				if (dstPtr + cipherSize > length)
					cipherSize = length - dstPtr;
				
				cipher.update(counterBlock, 0, 16, keystream, 0);
				
				for (int i = 0; i < cipherSize; i++)
					dst[dstPtr + i] = (byte) (keystream[i] ^ src[offset + i]);

				blockCounter++;

				this.counterBlock[12] = (byte) ((blockCounter >> 24) & 0xFF);
				this.counterBlock[13] = (byte) ((blockCounter >> 16) & 0xFF);
				this.counterBlock[14] = (byte) ((blockCounter >> 8) & 0xFF);
				this.counterBlock[15] = (byte) ((blockCounter) & 0xFF);
				
				dstPtr += cipherSize;
				offset += cipherSize;
			}
			while (dstPtr < length);
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.regionMatches("", 11 * 7) + e.toString());
	    	e.printStackTrace();
		}
		return dst;
	}
	
	private final void ctrEncryptInPlace(byte[] buf, int offset, int length)
	{
		try
		{
			this.counterBlock[12] = (byte) ((blockCounter >> 24) & 0xFF);
			this.counterBlock[13] = (byte) ((blockCounter >> 16) & 0xFF);
			this.counterBlock[14] = (byte) ((blockCounter >> 8) & 0xFF);
			this.counterBlock[15] = (byte) ((blockCounter) & 0xFF);
			
			int dstPtr = 0;
			do
			{				
				int cipherSize = blockSize;
				if (dstPtr + cipherSize > length)
					cipherSize = length - dstPtr;
				
				cipher.update(counterBlock, 0, 16, keystream, 0);
				
				for (int i = 0; i < cipherSize; i++)
					buf[offset + i] = (byte) (keystream[i] ^ buf[offset + i]);

				blockCounter++;

				this.counterBlock[12] = (byte) ((blockCounter >> 24) & 0xFF);
				this.counterBlock[13] = (byte) ((blockCounter >> 16) & 0xFF);
				this.counterBlock[14] = (byte) ((blockCounter >> 8) & 0xFF);
				this.counterBlock[15] = (byte) ((blockCounter) & 0xFF);
				
				dstPtr += cipherSize;
				offset += cipherSize;
			}
			while (dstPtr < length);
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.regionMatches("", 58 - 53) + e.toString());
	    	e.printStackTrace();
		}
	}

	private final void ctrTransformSubSamples(byte[] buf, int offset, int length, PlayReadySubSampleInfo[] subSamples)
	{
		try
		{			
			// Only counter bytes 13–15 are refreshed here, so byte 12 keeps whatever value was
			// last written. subSamples must have at least one entry, because index 0 is read
			// unconditionally.
			this.counterBlock[13] = (byte) ((blockCounter >> 16) & 0xFF);
			this.counterBlock[14] = (byte) ((blockCounter >> 8) & 0xFF);
			this.counterBlock[15] = (byte) ((blockCounter) & 0xFF);
			
			int subSampleIndex = 0;
			int samplePos = subSamples[subSampleIndex].bytesClear;
			int crypPos = 0;
			
			do
			{
				int cipherSize = blockSize;
				if (samplePos + cipherSize > length)
					cipherSize = length - samplePos;
				
				cipher.update(counterBlock, 0, 16, keystream, 0);
				
				for (int i = 0; i < cipherSize; i++)
				{
					buf[offset + samplePos + i] = (byte) (keystream[i] ^ buf[offset + samplePos + i]);
					crypPos++;
					// The keystream runs on across subsamples. With subsamples (4 clear, 20 enc)
					// and (3 clear, 10 enc) and length 37, block 0 covers bytes 4–19. Block 1
					// covers 20–23, skips 24–26, and continues at 27–36, after which the loop
					// ends.
					if (crypPos >= subSamples[subSampleIndex].bytesEncrypted)
					{
						subSampleIndex++;
						if (subSampleIndex >= subSamples.length)
							break;
						crypPos = 0;						
						samplePos += subSamples[subSampleIndex].bytesClear;
					}
				}
				
				blockCounter++;
				
				this.counterBlock[13] = (byte) ((blockCounter >> 16) & 0xFF);
				this.counterBlock[14] = (byte) ((blockCounter >> 8) & 0xFF);
				this.counterBlock[15] = (byte) ((blockCounter) & 0xFF);

				samplePos += cipherSize;
				
			}
			while (subSampleIndex < subSamples.length && samplePos < length);
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.regionMatches("", 520 / 101) + e.toString());
	    	e.printStackTrace();
		}
	}

	private final void ctrDecryptInPlace(byte[] buf, int offset, int length)
	{
		try
		{
			// Unlike ctrEncryptInPlace, offset stays fixed and positions are offset plus dstPtr;
			// again only counter bytes 13–15 are refreshed.
			this.counterBlock[13] = (byte) ((blockCounter >> 16) & 0xFF);
			this.counterBlock[14] = (byte) ((blockCounter >> 8) & 0xFF);
			this.counterBlock[15] = (byte) ((blockCounter) & 0xFF);
			
			int dstPtr = 0;
			do
			{				
				int cipherSize = blockSize;
				if (dstPtr + cipherSize > length)
					cipherSize = length - dstPtr;
				
				cipher.update(counterBlock, 0, 16, keystream, 0);
				
				for (int i = 0; i < cipherSize; i++)
					buf[offset + dstPtr + i] = (byte) (keystream[i] ^ buf[offset + dstPtr + i]);

				blockCounter++;

				this.counterBlock[13] = (byte) ((blockCounter >> 16) & 0xFF);
				this.counterBlock[14] = (byte) ((blockCounter >> 8) & 0xFF);
				this.counterBlock[15] = (byte) ((blockCounter) & 0xFF);
				
				dstPtr += cipherSize;
			}
			while (dstPtr < length);
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.regionMatches("", 692 / 159) + e.toString());
	    	e.printStackTrace();
		}
	}
	
	public byte[] encryptChunk(byte[] src, int offset, int length)
	{
		switch(algorithmId)
		{
			case 1:
				// Id 1 returns a new array with every byte transformed, id 2 returns a copy whose
				// partial last block is left plain, and any other id returns null.
				return ctrEncryptCopy(src, offset, length);
			case 2:
				return cbcEncryptCopy(src, offset, length);
			default:		
				break;
		}
		return null;
	}

	public void encryptChunkInPlace(byte[] buf, int offset, int length)
	{
		switch(algorithmId)
		{
			case 1:
				ctrEncryptInPlace(buf, offset, length);
				break;
			case 2:
				// For id 2 the encrypted copy is written back over the source range; if the cipher
				// failed (null), buf stays unchanged.
				byte[] b = cbcEncryptCopy(buf, offset, length);
				if (b != null)
					System.arraycopy(b, 0, buf, offset, b.length);
				break;
			default:
				break;
		}
	}
	
	public void decryptChunk(byte[] buf, int offset, int length)
	{
		switch(algorithmId)
		{
			case 1:
				ctrDecryptInPlace(buf, offset, length);
				break;
			case 2:
				cbcDecryptInPlace(buf, offset, length);
				break;
			default:		
				break;
		}
	}
	
	public void decryptChunk(byte[] buf, int offset, int length, PlayReadySubSampleInfo[] subSamples)
	{
		switch(algorithmId)
		{
			case 1:
				// A null subsample list means the whole range is encrypted; id 2 ignores
				// subsamples completely.
				if (subSamples == null)
					ctrDecryptInPlace(buf, offset, length);
				else
					ctrTransformSubSamples(buf, offset, length, subSamples);					
				break;
			case 2:
				cbcDecryptInPlace(buf, offset, length);
				break;
			default:		
				break;
		}
	}
	
	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		// Changing this after init does not rebuild the cipher; it only changes which branch the
		// chunk methods take.
		this.algorithmId = algorithmId;
	}

	public boolean isBlockAligned()
	{
		return true;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	public void setBlockSize(int blockSize)
	{
		// Keystream and counterBlock are fixed at 16 bytes, so the counter-mode methods need a
		// block size from 1 to 16.
		this.blockSize = blockSize;
	}	
}
