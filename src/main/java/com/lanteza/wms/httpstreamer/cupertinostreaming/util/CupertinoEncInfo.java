/*
 * Holds one stream's encryption settings: a method code, the key as hex text and as raw bytes, the
 * key URL, key format fields, an optional IV, a repeater form of the key and optional PlayReady
 * key info. Static helpers classify method codes for playlist output and convert a key to and from
 * a repeater key by using a digest of the stream name as the cipher key. equals and hashCode cover
 * every field except the properties, while clone copies all of them into fresh arrays. serialize
 * writes the fields into a length-prefixed layout whose size getSerializeSize must match, and the
 * encryptors in this package read the key bytes, IV and PlayReady info from an instance in their
 * init.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX = "";
	public static final String KEYPARAMPREFIX_PLAYREADY = "";
	
	public static final int METHOD_NONE = 0;
	public static final int METHOD_AES_128 = 1;
	public static final int METHOD_SAMPLE_AES = 2;
	public static final int METHOD_ENVELOPE_PLAYREADY = 100;
	public static final int METHOD_CHUNK_PLAYREADY = 101;
	
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16 bytes, which is also the length generateRandomIV gives the IV.
	 */
	public static final int ENCKEYBYTELENGTH = (ENCKEYBITLENGTH/Byte.SIZE);
	
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	
	
	public static final String APPLE_KEYFORMAT_IDENTITY = "";
	
	/**
	 * Stays METHOD_NONE until a constructor or setter sets it; setEncMethodIfNotSet can promote it
	 * to METHOD_AES_128.
	 */
	private int encMethod = METHOD_NONE;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private boolean encIVRandom = false;
	/**
	 * Only setEncKeyBytes keeps this in step with encKeyBytes; setEncKey alone leaves the byte
	 * form unchanged.
	 */
	private String encKey = null; 		// hex 
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encIVBytes = null;
	/**
	 * Takes part in equals, hashCode and clone, but serialize does not write it and
	 * getSerializeSize does not count it.
	 */
	private byte[] encRepeaterBytes = null;
	/**
	 * Compared and hashed like the other fields, but never serialized.
	 */
	private boolean internal = false;
	private WMSProperties properties = null;
	
	/**
	 * This check is exactly the union of the key-header and PlayReady-header checks below, so each
	 * method reported in a playlist matches exactly one header kind; envelope PlayReady and none
	 * are never reported.
	 */
	public static boolean isMethodReportedInPlaylist(int method)
	{
		return method == CupertinoEncInfo.METHOD_AES_128 || method == CupertinoEncInfo.METHOD_SAMPLE_AES || method == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY; 
	}
	
	public static boolean isMethodReportedWithKeyHeader(int method)
	{
		return method == CupertinoEncInfo.METHOD_AES_128 || method == CupertinoEncInfo.METHOD_SAMPLE_AES;
	}
	
	public static boolean isMethodReportedWithPlayReadyHeader(int method)
	{
		return method == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY;
	}
	
	public static String encMethodToString(int method)
	{
		// This default is returned for any code the switch does not list.
		String methodStr = Base64.toString(-23 - 51, ""); 
		switch(method)
		{
			case METHOD_NONE:
				methodStr = Base64.toString(20 - -45, "");
				break;
			case METHOD_AES_128:
				methodStr = JSON.regionMatches("", 728 / 116);
				break;
			case METHOD_SAMPLE_AES:
				methodStr = JSON.regionMatches("", 830 / 176);
				break;
        	case METHOD_ENVELOPE_PLAYREADY:
        		methodStr = Base64.toString(969 / 151, "");
        		break;
	        case METHOD_CHUNK_PLAYREADY:
	    		methodStr = Base64.toString(15 * 33, "");
	    		break;
		}
		
		return methodStr;
	}
	
	public WMSProperties getProperties()
	{
		// Created lazily, so a caller can add entries to the returned object; clone copies the
		// entries only if this object exists.
		if (properties == null)
			properties = new WMSProperties();
		
		return properties;
	}
	
	public CupertinoEncInfo()
	{
		encKey = null;
		encUrl = null;
		encKeyBytes = null;
	}
	
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encMethod = METHOD_AES_128;
	}
	
	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl, String encKeyFormat, String encKeyFormatVersion, boolean encIVRandom)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encIVRandom = encIVRandom;
		// The IV starts out null, so with the flag set the instance always leaves the constructor
		// holding a 16-byte random IV.
		if (this.encIVRandom)
			generateRandomIV();
	}

	private void generateRandomIV()
	{
		// Replaces any existing IV with a new 16-byte array of random bytes.
		Random random = new Random(System.currentTimeMillis());
		encIVBytes = new byte[ENCKEYBYTELENGTH];
		random.nextBytes(encIVBytes);
	}
	
	/**
	 * Null-tolerant comparison: two nulls are equal, one null is unequal, otherwise the first
	 * object's equals decides.
	 */
	public static boolean equals(Object obj1, Object obj2)
	{
		if (obj1 == null && obj2 == null)
			return true;
		if (obj1 == null || obj2 == null)
			return false;
		return obj1.equals(obj2);
	}
	
	/**
	 * Compares by value: strings through StringUtils.equals, arrays by content and the PlayReady
	 * info through its own static comparison; properties are ignored.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof CupertinoEncInfo))
			return false;
		
		CupertinoEncInfo srcEncInfo = (CupertinoEncInfo)obj;
		return encMethod == srcEncInfo.encMethod 
				&& internal == srcEncInfo.internal
        		&& StringUtils.equals(encKey, srcEncInfo.encKey)
        		&& StringUtils.equals(encUrl, srcEncInfo.encUrl)
        		&& StringUtils.equals(encKeyFormat, srcEncInfo.encKeyFormat)
        		&& StringUtils.equals(encKeyFormatVersion, srcEncInfo.encKeyFormatVersion)
        		&& encIVRandom  == srcEncInfo.encIVRandom
				&& Arrays.equals(encKeyBytes, srcEncInfo.encKeyBytes) 
				&& Arrays.equals(encRepeaterBytes, srcEncInfo.encRepeaterBytes)
				&& Arrays.equals(encIVBytes, srcEncInfo.encIVBytes)
				&& PlayReadyKeyInfo.equals(playReadyKeyInfo, srcEncInfo.playReadyKeyInfo);
	}

	@Override
	public int hashCode()
	{
		// Combines the same fields that equals compares, hashing arrays by content, so instances
		// that compare equal also hash equal.
		final int prime = 31;
		int result = 0;
		result = prime * result + encMethod;
		result = prime * result + (internal ? 1 : 0);
		result = prime * result + ((encKey == null) ? 0 : encKey.hashCode());
		result = prime * result + ((encUrl == null) ? 0 : encUrl.hashCode());
		result = prime * result + ((encKeyFormat == null) ? 0 : encKeyFormat.hashCode());
		result = prime * result + ((encKeyFormatVersion == null) ? 0 : encKeyFormatVersion.hashCode());
		result = prime * result + (encIVRandom ? 1 : 0);
		result = prime * result + ((encKeyBytes == null) ? 0 : Arrays.hashCode(encKeyBytes));
		result = prime * result + ((encRepeaterBytes == null) ? 0 : Arrays.hashCode(encRepeaterBytes));
		result = prime * result + ((encIVBytes == null) ? 0 : Arrays.hashCode(encIVBytes));
		result = prime * result + ((playReadyKeyInfo == null) ? 0 : playReadyKeyInfo.hashCode());
		return result;
	}

	@Override
	public CupertinoEncInfo clone()
	{
		// Copies every field and gives the copy its own arrays and properties, so changing one
		// instance's bytes does not affect the other.
		CupertinoEncInfo cloned = new CupertinoEncInfo();
		
		cloned.encMethod = encMethod;
		cloned.encKeyFormat = encKeyFormat;
		cloned.encKeyFormatVersion = encKeyFormatVersion;
		cloned.encIVRandom = encIVRandom;
		cloned.encKey = encKey;
		cloned.encUrl = encUrl;
		cloned.internal = internal;
		try
		{
			// If cloning the key info throws, the copy keeps null PlayReady info while its other
			// fields are still copied.
			cloned.playReadyKeyInfo = playReadyKeyInfo != null ? (PlayReadyKeyInfo)playReadyKeyInfo.clone() : null;
		}
		catch (Exception e)
		{
		}
		
		if (encKeyBytes != null)
		{
			cloned.encKeyBytes = new byte[encKeyBytes.length];
			System.arraycopy(encKeyBytes, 0, cloned.encKeyBytes, 0, cloned.encKeyBytes.length);
		}
		
		if (encRepeaterBytes != null)
		{
			cloned.encRepeaterBytes = new byte[encRepeaterBytes.length];
			System.arraycopy(encRepeaterBytes, 0, cloned.encRepeaterBytes, 0, cloned.encRepeaterBytes.length);
		}

		if (encIVBytes != null)
		{
			cloned.encIVBytes = new byte[encIVBytes.length];
			System.arraycopy(encIVBytes, 0, cloned.encIVBytes, 0, cloned.encIVBytes.length);
		}

		// When the properties were never created, the clone creates its own empty set lazily on
		// first use.
		if (properties != null)
		{
			cloned.properties = new WMSProperties();
			cloned.properties.putAll(properties);
		}
		
		return cloned;
	}
	
	/**
	 * Non-PlayReady methods, including METHOD_NONE, need both key bytes and a URL; the two
	 * PlayReady methods need key info that reports itself complete, and without any key info they
	 * are invalid.
	 */
	public boolean isValid()
	{
		if (encMethod != METHOD_ENVELOPE_PLAYREADY && encMethod != METHOD_CHUNK_PLAYREADY)
			return (encKeyBytes != null && encUrl != null);
		
		if (playReadyKeyInfo != null)
			return playReadyKeyInfo.isComplete();
			
		return false;
	}
	
	/**
	 * Acts only on METHOD_NONE. For example, a default-constructed instance given key bytes and a
	 * URL becomes METHOD_AES_128, while one with key bytes but no URL stays METHOD_NONE.
	 */
	public void setEncMethodIfNotSet()
	{
		if (encMethod == METHOD_NONE)
		{
			if (encKeyBytes != null && encUrl != null)
				encMethod = METHOD_AES_128;
		}
	}
	
	/**
	 * Builds the cipher key from a digest of the stream name plus a fixed suffix and encrypts the
	 * key with it; the same key and stream name always give the same result.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encryptionKey, String streamName)
	{
		byte[] rptKey = null;
		
		try
		{
			String seedStr = streamName+""+JSON.regionMatches("", -1 - 38);
			MessageDigest md = MessageDigest.getInstance(Base64.toString(13 - -63, ""));
    		// getBytes uses the platform default charset, so the derived key depends on that
    		// charset for non-ASCII stream names.
    		byte[] digest = md.digest(seedStr.getBytes());
    		KeyGenerator kgen = KeyGenerator.getInstance(JSON.regionMatches("", 33 * 49));
			kgen.init(ENCKEYBITLENGTH);
			// The raw digest is the cipher key, so its length must be one the cipher accepts;
			// otherwise init throws and the method returns null.
			SecretKeySpec skeySpec = new SecretKeySpec(digest, JSON.regionMatches("", 41 * 23));
    		Cipher cipher = Cipher.getInstance(JSON.regionMatches("", 177 / 43));
    		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
    		rptKey = cipher.doFinal(encryptionKey);				
		}
		catch(Exception e)
		{
			// Any failure is logged and null is returned, so callers must check the result.
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(Base64.toString(80 - 11, "")+e.toString());
		}
		
		return rptKey;
	}
	
	/**
	 * Derives a key from a digest of the stream name and a fixed suffix, then decrypts the
	 * repeater key with it; it returns null and logs on any failure.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKey, String streamName)
	{
		byte[] encKey = null;
		
		try
		{
			String seedStr = streamName+""+JSON.regionMatches("", 44 + 49);
			MessageDigest md = MessageDigest.getInstance(JSON.regionMatches("", -51 - 19));
    		byte[] digest = md.digest(seedStr.getBytes());
    		KeyGenerator kgen = KeyGenerator.getInstance(JSON.regionMatches("", 836 / 155));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec skeySpec = new SecretKeySpec(digest, Base64.toString(1488 / 231, ""));
    		Cipher cipher = Cipher.getInstance(Base64.toString(-7 - -3, ""));
    		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
    		encKey = cipher.doFinal(repeaterKey);				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(Base64.toString(568 / 114, "")+e.toString());
		}
		
		return encKey;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;    		
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	/**
	 * Also sets the hex encKey from the bytes, or clears it when the bytes are null, so the two
	 * forms stay in step.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		
		if (this.encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(this.encKeyBytes);
		else
			this.encKey = null;
	}
	
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}	

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	/**
	 * A fixed type code for every instance of this class.
	 */
	public int getEncryptionType()
	{
		return 1;
	}

	/**
	 * Written as the first byte of the serialized layout.
	 */
	private static final int SERIAL_VERSION = 2;
	
	/**
	 * The 20 fixed bytes are one version byte, one byte holding 1 and nine two-byte fields: the IV
	 * flag, the method and seven lengths. A 32-character key, a 20-character URL and 16 key bytes
	 * with nothing else set give 20+32+20+16 = 88. String lengths are counted in characters, so
	 * the size fits only when each character encodes to one byte.
	 */
	public int getSerializeSize()
	{
		return 20 + StringUtils.length(encKey) + StringUtils.length(encUrl) + ArrayUtils.length(encKeyBytes) + StringUtils.length(encKeyFormat) + StringUtils.length(encKeyFormatVersion) + ArrayUtils.length(encIVBytes) + (playReadyKeyInfo == null?0:playReadyKeyInfo.getSerializeSize());
	}
	
	/**
	 * Allocates exactly getSerializeSize bytes and fills them from offset 0.
	 */
	public byte[] serialize()
	{
		int serializeSize = getSerializeSize();
		byte[] serializedBytes = new byte[serializeSize]; 
		serialize(serializedBytes, 0);
		return serializedBytes;
	}

	/**
	 * Writes into the caller's buffer from initialOffset and returns the offset just past the last
	 * byte. The buffer needs getSerializeSize bytes from that point, and each length prefix holds
	 * only two bytes.
	 */
	public int serialize(byte[] bufferBytes, int initialOffset)
	{
		int offset = initialOffset;
		
		bufferBytes[offset++] = (byte)SERIAL_VERSION;
		bufferBytes[offset++] = 1;

		// The IV-random flag takes two bytes, 1 or 0, directly after the version and marker bytes.
		BufferUtils.intToByteArray(encIVRandom?0x01:0x00, bufferBytes, offset, 2); offset += 2;

		// key hex: 2 bytes (length)
		int len = StringUtils.length(encKey);
		BufferUtils.intToByteArray(len, bufferBytes, offset, 2); offset += 2;
		if (encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, bufferBytes, offset, len); offset+=len;
		}
		
		// url: 2 bytes (length) 
		len = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(len, bufferBytes, offset, 2); offset += 2;
		if (encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, bufferBytes, offset, len); offset+=len;
		}

		// 2 bytes (length) 
		len = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(len, bufferBytes, offset, 2); offset += 2;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, bufferBytes, offset, len); offset+=len;
		}

		// The method code is written as a plain two-byte value with no length prefix, between the
		// key bytes and the key format.
		BufferUtils.intToByteArray(encMethod, bufferBytes, offset, 2); offset += 2;

		// 2 bytes (length) 
		len = StringUtils.length(encKeyFormat);
		BufferUtils.intToByteArray(len, bufferBytes, offset, 2); offset += 2;
		if (encKeyFormat != null)
		{
			System.arraycopy(encKeyFormat.getBytes(), 0, bufferBytes, offset, len); offset+=len;
		}

		// 2 bytes (length) 
		len = StringUtils.length(encKeyFormatVersion);
		BufferUtils.intToByteArray(len, bufferBytes, offset, 2); offset += 2;
		if (encKeyFormatVersion != null)
		{
			System.arraycopy(encKeyFormatVersion.getBytes(), 0, bufferBytes, offset, len); offset+=len;
		}

		// 2 bytes (length) 
		len = ArrayUtils.length(encIVBytes);
		BufferUtils.intToByteArray(len, bufferBytes, offset, 2); offset += 2;
		if (encIVBytes != null)
		{
			System.arraycopy(encIVBytes, 0, bufferBytes, offset, len); offset+=len;
		}
		
		// 2 bytes (length) 
		byte[] playReadyBytes = null;
		len = 0;
		// The key info is serialized here, and its byte count must equal what its getSerializeSize
		// reported for the buffer to be large enough.
		if (playReadyKeyInfo != null)
		{
			playReadyBytes = playReadyKeyInfo.serialize();
			len = playReadyBytes.length;
		}
		BufferUtils.intToByteArray(len, bufferBytes, offset, 2); offset += 2;
		if (playReadyBytes != null)
		{
			System.arraycopy(playReadyBytes, 0, bufferBytes, offset, len); offset+=len;
		}
		
		return offset;
	}
	
	public boolean isEncIVRandom()
	{
		return encIVRandom;
	}

	/**
	 * Setting true makes a fresh random IV on every call; setting false keeps whatever IV is
	 * already stored.
	 */
	public void setEncIVRandom(boolean encIVRandom)
	{
		this.encIVRandom = encIVRandom;
		
		if (this.encIVRandom)
			generateRandomIV();
	}
	
	/**
	 * Each call adds the two custom attributes to the shared PlayReadyKeyInfo before building its
	 * protection header. It returns null when there is no key info or no header, otherwise the
	 * header encoded with Base64.
	 */
	public String getEncPlayReadyHeader()
	{
		String encPlayReadyHeader = null;
		if (playReadyKeyInfo != null)
		{
			playReadyKeyInfo.addWRMCustomAttribute(Base64.toString(-2 + 66, ""), ""+KEYPARAMPREFIX+"");
			playReadyKeyInfo.addWRMCustomAttribute(Base64.toString(-50 - -19, ""), ""+KEYPARAMPREFIX+"");
			byte[] protHeader = playReadyKeyInfo.getProtectionHeaderBytes(1, 1, 0);
			if (protHeader != null)
			{
				encPlayReadyHeader = com.lanteza.util.Base64.encodeBytes(protHeader, 8);
			}
		}
		
		return encPlayReadyHeader;
	}
	
	@Override
	public String toString()
	{
		// Null fields are shown as fixed placeholder text and arrays as hex, so the output always
		// has the same number of arguments.
		return String.format(Base64.toString(880 / 206, "")
        				,encMethod, encMethodToString(encMethod)
        				,encKey == null?JSON.regionMatches("", 41 * 25):encKey
        				,encKeyBytes == null?Base64.toString(3 + 25, ""):BufferUtils.encodeHexString(encKeyBytes)
        				,encUrl == null?JSON.regionMatches("", 699 / 185):encUrl
        				,encRepeaterBytes == null?Base64.toString(-46 - 24, ""):BufferUtils.encodeHexString(encRepeaterBytes)
        				,encKeyFormat == null?Base64.toString(1010 / 185, ""):encKeyFormat
        				,encKeyFormatVersion == null?JSON.regionMatches("", 41 - 10):encKeyFormatVersion
        				,encIVRandom
        				,encIVBytes == null?JSON.regionMatches("", 9 * 25):BufferUtils.encodeHexString(encIVBytes)
        				,playReadyKeyInfo == null?JSON.regionMatches("", 56 + 18):playReadyKeyInfo
        				);
	}

}
