/*
 * Rebuilds a DVR encryption descriptor from its serialized bytes, read big-endian through
 * ByteBuffer. A version byte and a type byte come first, and version 2 or later adds a 16-bit
 * flags field. Type 2 yields PlayReady key info. Type 1 yields Cupertino encryption info, which
 * from version 2 may embed a PlayReady blob decoded by calling deserialize again. Any other type
 * returns null, as does any exception, which is logged.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	/**
	 * Used only to name the logger in the error path.
	 */
	private static final Class<DvrEncryptionInfoFactory> ownClass = DvrEncryptionInfoFactory.class;	
	
	public static IDvrEncryptionInfo deserialize(byte bytes[])
	{
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		return deserialize(buf);
	}
	
	/**
	 * Reads from the buffer's current position and advances it. Each variable field is a signed
	 * 16-bit length followed by that many bytes; a length of zero or less leaves the field null
	 * and reads nothing more. Strings are decoded with the platform default charset.
	 */
	public static IDvrEncryptionInfo deserialize(ByteBuffer buf)
	{
		try
		{		
			byte version = buf.get();
			byte type = buf.get();
			short flags = 0;
			if (version >= 2)
				flags = buf.getShort();
			
			switch (type)
			{
				case 2: // PlayReady
					// PlayReady layout: a 4-byte algorithm id and a 4-byte IV length, then key id,
					// seed, content key, checksum and license URL, each with its own length
					// prefix.
					int algorithmId = buf.getInt();
					int ivLen = buf.getInt();
					
					byte[] keyId = null;
					byte[] seed = null;
					byte[] contentKey = null;
					byte[] checksum = null;
					String licenseUrl = null;
					
					short keyIdLen = buf.getShort();
					if (keyIdLen > 0)
					{
						keyId = new byte[keyIdLen];
						buf.get(keyId, 0, keyIdLen);
					}
					
					short seedLen = buf.getShort();
					if (seedLen > 0)
					{
						seed = new byte[seedLen];
						buf.get(seed, 0, seedLen);
					}
	
					short contentKeyLen= buf.getShort();
					if (contentKeyLen > 0)
					{
						contentKey = new byte[contentKeyLen];
						buf.get(contentKey, 0, contentKeyLen);
					}
					
					short checksumLen= buf.getShort();
					if (checksumLen > 0)
					{
						checksum = new byte[checksumLen];
						buf.get(checksum, 0, checksumLen);
					}				
					
					short licenseUrlLen= buf.getShort();
					if (licenseUrlLen > 0)
					{
						byte[] bytes = new byte[licenseUrlLen];
						buf.get(bytes, 0, licenseUrlLen);
						licenseUrl = new String(bytes);
					}		
					
					PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();;
					playReadyKeyInfo.setAlgorithmId(algorithmId);
					playReadyKeyInfo.setIvLen(ivLen);
					playReadyKeyInfo.setKeyId(keyId);
					playReadyKeyInfo.setSeed(seed);
					playReadyKeyInfo.setContentKey(contentKey);
					playReadyKeyInfo.setChecksum(checksum);
					playReadyKeyInfo.setLicenseURL(licenseUrl);

					return playReadyKeyInfo;
					
				case 1: // Cupertino
					
					// Cupertino layout: method, IV string and AES key, each with a length prefix.
					// Version 1 data stops after these three.
					int methodLen = buf.getShort();
					
					String method = null;
					byte[] aesKeyBytes = null;
					String iv = null;
					String keyFormat = null;
					String keyFormatVersion = null;
					byte[] ivBytes = null;
					PlayReadyKeyInfo playReadyKeyInfo2 = null;
					
					if (methodLen > 0)
					{
						byte[] bytes = new byte[methodLen];
						buf.get(bytes, 0, methodLen);
						method = new String(bytes);
					}
					
					int ivLen2= buf.getShort();
					if (ivLen2 > 0)
					{
						byte[] bytes = new byte[ivLen2];
						buf.get(bytes, 0, ivLen2);
						iv = new String(bytes);
					}				

					int aesKeyBytesLen = buf.getShort();
					if (aesKeyBytesLen > 0)
					{
						aesKeyBytes = new byte[aesKeyBytesLen];
						buf.get(aesKeyBytes, 0, aesKeyBytesLen);
					}				

					// version 1 data ends here
					if (version < 2)
						return new CupertinoEncInfo(method, aesKeyBytes, iv);

					// Only the lowest flags bit is passed on, and flags stay 0 for version 1.
					boolean flagBit = (flags & 1) == 1;
					short encInfoType = buf.getShort();

					int keyFormatLen= buf.getShort();
					if (keyFormatLen > 0)
					{
						byte[] bytes = new byte[keyFormatLen];
						buf.get(bytes, 0, keyFormatLen);
						keyFormat = new String(bytes);
					}					
					
					int keyFormatVersionLen= buf.getShort();
					if (keyFormatVersionLen > 0)
					{
						byte[] bytes = new byte[keyFormatVersionLen];
						buf.get(bytes, 0, keyFormatVersionLen);
						keyFormatVersion = new String(bytes);
					}					
					
					int encIVBytesLen = buf.getShort();
					if (encIVBytesLen > 0)
					{
						ivBytes = new byte[encIVBytesLen];
						buf.get(ivBytes, 0, encIVBytesLen);
					}											

					// read playreadyKeyInfo
					int cupKeyInfoLen = buf.getShort();
					// The nested blob is parsed by a recursive call; a null result or one that is
					// not PlayReady key info is ignored.
					if (cupKeyInfoLen > 0)
					{
						byte[] bytes = new byte[cupKeyInfoLen];
						buf.get(bytes, 0, cupKeyInfoLen);
						IDvrEncryptionInfo keyInfo = deserialize(bytes);
						if (keyInfo != null && keyInfo instanceof PlayReadyKeyInfo)
							playReadyKeyInfo2 = (PlayReadyKeyInfo)keyInfo;
					}
					
					// Unlike the version 1 path, this constructor also takes the enc info type,
					// key format, key format version and flag bit.
					CupertinoEncInfo cupertinoEncInfo2 = new CupertinoEncInfo(encInfoType, method, aesKeyBytes, iv, keyFormat, keyFormatVersion, flagBit);
					
					if (playReadyKeyInfo2 != null)
						cupertinoEncInfo2.setPlayReadyKeyInfo(playReadyKeyInfo2);
					
					if (ivBytes != null)
						cupertinoEncInfo2.setEncIVBytes(ivBytes);
					
					return cupertinoEncInfo2;

				default:
					return null;
			}
		}
		catch (Exception e)
		{
			// Errors such as a truncated buffer (BufferUnderflowException) are caught and printed
			// here, so callers get null rather than an exception.
			WMSLoggerFactory.getLogger(ownClass).error(Base64.toString(83 + 61, "") + e.toString());
			e.printStackTrace();
		}
		
		return null;
	}
}
