/*
 * Encrypts selected 16-byte blocks of single video NAL units and audio frames, working on copies
 * so the caller's buffer is left untouched. init must run first, because it builds the key, the IV
 * and the cipher. Each encrypt call re-initializes the cipher with that same key and IV, so every
 * sample starts from the same cipher state. Leading header bytes stay in the clear. Data that is
 * too short, or an unknown audio codec, yields null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorSampleAES extends CupertinoEncryptorBase
{
	public static final int BLOCKSIZE = 16;
	public static final int VIDEO_ENC_INTERVAL = 10;
	public static final int VIDEO_MIN_NALUNIT_SIZE = 48;
	public static final int VIDEO_SKIPHEADER_SIZE = 32;
	public static final int AUDIO_AAC_SKIPHEADER_SIZE = 23;
	public static final int AUDIO_AAC_MIN_FRAME_SIZE = 39;
	public static final int AUDIO_AC3_SKIPHEADER_SIZE = 16;
	public static final int AUDIO_AC3_MIN_FRAME_SIZE = 32;

	private CupertinoEncInfo encInfo = null;
	private SecretKeySpec secretKey = null;
	private Cipher cipher = null;
	private byte[] iv = new byte[BLOCKSIZE];
	private IvParameterSpec ivSpec = null;

	public void init(CupertinoEncInfo encInfo, int segment, int iframePos)
	{
		this.encInfo = encInfo;
		this.secretKey = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.toString(28 + 73, ""));
		if (encInfo.getEncIVBytes() != null)
			System.arraycopy(encInfo.getEncIVBytes(), 0, this.iv, 0, Math.min(encInfo.getEncIVBytes().length, this.iv.length));
		else
			BufferUtils.longToByteArray(segment, this.iv, 8, 8);

		this.ivSpec = new IvParameterSpec(this.iv);
		try {
			this.cipher = Cipher.getInstance(JSON.regionMatches("", 26 - 1), "");
			this.cipher.init(Cipher.ENCRYPT_MODE, this.secretKey, this.ivSpec);
		} catch (Exception e) {
			// A failure here is only logged, so cipher can stay null and later encrypt calls end
			// up in their own catch blocks.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 1550 / 240) + e.toString());
		}		
	}

	public void close()
	{
		this.secretKey = null;
		this.cipher = null;
	}
	
	public boolean isChunkEncryptor()
	{
		return false;
	}
	
	public boolean isSampleEncryptor()
	{
		return true;
	}

	@Override
	public byte[] encryptVideoNALUnit(byte[] naluData, int offset, int len)
	{
		byte [] vencData = null;
		if (len > VIDEO_MIN_NALUNIT_SIZE)
		{
			vencData = new byte[len];
			System.arraycopy(naluData, offset, vencData, 0, len);
			int pos = VIDEO_SKIPHEADER_SIZE;
			// Counts the blocks after the 32-byte header and drops the last one when the tail is
			// an exact multiple, so a trailing block always stays clear. Example: len 100 gives
			// 68/16 = 4 blocks at 32, 48, 64 and 80; only k=0 matches the interval, so bytes
			// 32..47 are encrypted.
			int j = (len-pos)/BLOCKSIZE;
			if ((len-pos)%BLOCKSIZE==0)
				j--;
			offset = pos;
			try {
				this.cipher.init(Cipher.ENCRYPT_MODE, this.secretKey, this.ivSpec);
				for(int k=0; k<j; k++)
				{
					if (k%VIDEO_ENC_INTERVAL == 0)
					{
						int cryptlen = BLOCKSIZE;
						this.cipher.update(vencData, offset, cryptlen, vencData, offset);						
					}
					offset += BLOCKSIZE;
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.toString(37 * 45, "") + e.toString());
			}						

			// apply nal escaping
        	if (H264Utils.needsNALEscape(vencData, 0, vencData.length))
        		vencData = H264Utils.nalEscape(vencData, 0, vencData.length);
        }
		return vencData;
	}
	
	@Override
	public byte[] encryptAudioFrame(int codecID, byte[] audioData, int offset, int len, int skip)
	{
		int j;
		int k;
		int pos;
		byte [] aencData = null;
		switch(codecID)
		{
			case 10:
				if ((len+skip) >= AUDIO_AAC_MIN_FRAME_SIZE)
				{
					aencData = new byte[len];
					System.arraycopy(audioData, offset, aencData, 0, len);					
					// skip counts header bytes that already lie outside the given range, so the
					// clear header ends skip bytes earlier in the copy. Example: len 40 and skip 7
					// pass 47 >= 39, pos = 16 and j = 1, so bytes 16..31 are encrypted and the
					// last 8 stay clear.
					pos = AUDIO_AAC_SKIPHEADER_SIZE-skip;
					j = (len-pos)/BLOCKSIZE;
					try {
						this.cipher.init(Cipher.ENCRYPT_MODE, this.secretKey, this.ivSpec);
						for(k=0; k<j; k++)
						{
							int cryptlen = BLOCKSIZE;
							if (k<j)
								this.cipher.update(aencData, pos, cryptlen, aencData, pos);
							pos += BLOCKSIZE;
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 294 / 61) + e.toString());
					}						
				}
				break;
			case 1:
				if ((len+skip) >= AUDIO_AC3_MIN_FRAME_SIZE)
				{
					aencData = new byte[len];
					System.arraycopy(audioData, offset, aencData, 0, len);
					pos = AUDIO_AC3_SKIPHEADER_SIZE-skip;
					// Unlike the video path, when the data after the header is an exact multiple
					// of 16, every block is encrypted, including the last.
					j = (len-pos)/BLOCKSIZE;
					try {
						this.cipher.init(Cipher.ENCRYPT_MODE, this.secretKey, this.ivSpec);
						for(k=0; k<j; k++)
						{
							int cryptlen = BLOCKSIZE;
							if (k<j)
								this.cipher.update(aencData, pos, cryptlen, aencData, pos);
							pos += BLOCKSIZE;
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 37 * 31) + e.toString());
					}						
				}
				break;
			// Codec ids other than 10 and 1 return null.
			default:
				break;
		}
		return aencData;		
	}
}
