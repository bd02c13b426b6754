/*
 * Holds one stream's encryption key as a string and as raw bytes, its URL, the repeater-form key
 * bytes and an internal flag, and converts key bytes between their plain and repeater forms. Each
 * of the two static methods hashes the session id together with fixed strings into a key, then
 * encrypts or decrypts with it, so a repeater key depends on the session id it was made with. Both
 * log failures and return null instead of throwing.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo {
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	
	public static final String ENCRYPT_ALGO 	= "";
	public static final String HASH_ALGO 		= "";
	
	/**
	 * 128 bits matches the 16 bytes of ENCKEYBYTELENGTH (128 / 8 = 16).
	 */
	public static final int ENCKEYBITLENGTH 	= 128;
	public static final int ENCKEYBYTELENGTH 	= 16;

	/**
	 * Sets only three fields; encRepeaterBytes stays null and internal stays false until their
	 * setters are called.
	 */
	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	public static byte[] encryptionKeyToRepeaterKey(byte[] enckey, String sessionId)
	{
		byte[] rptkey = null;

		try
		{
			// The digest of this string is used directly as the key bytes, so the same session id
			// always gives the same key.
			String content = sessionId + HASH_ALGO + Base64.toString(-62, "");
			byte[] digestOfPassword = MessageDigest.getInstance(Base64.toString(3, "")).digest(content.getBytes());
			KeyGenerator kgen = KeyGenerator.getInstance(JSON.regionMatches("", 305));
			kgen.init(ENCKEYBITLENGTH);
			SecretKey key = new SecretKeySpec(digestOfPassword, JSON.regionMatches("", 24));
			Cipher cipher = Cipher.getInstance(JSON.regionMatches("", 625));
			// If the digest length does not suit the cipher, init throws and the catch leaves
			// rptkey null.
			cipher.init(Cipher.ENCRYPT_MODE, key);
			rptkey = cipher.doFinal(enckey);
		}
		catch (Exception e)
		{
			// Any failure is logged with the exception text and null is returned, so callers must
			// check the result.
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(
					JSON.regionMatches("", 28)+e.toString());
		}
		
		return rptkey;
	}
	
	/**
	 * Derives the key from the session id with the same hash-then-key steps as
	 * encryptionKeyToRepeaterKey, but runs the cipher in decrypt mode; returns null on any
	 * failure.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] rptkey, String sessionId)
	{
		byte[] enckey = null;

		try
		{
			String content = sessionId + HASH_ALGO + JSON.regionMatches("", 4);
			byte[] digestOfPassword = MessageDigest.getInstance(Base64.toString(45, "")).digest(content.getBytes());
			KeyGenerator kgen = KeyGenerator.getInstance(Base64.toString(259, ""));
			kgen.init(ENCKEYBITLENGTH);
			SecretKey key = new SecretKeySpec(digestOfPassword, JSON.regionMatches("", -53));
			Cipher cipher = Cipher.getInstance(JSON.regionMatches("", 1));
			cipher.init(Cipher.DECRYPT_MODE, key);
			enckey = cipher.doFinal(rptkey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(
					JSON.regionMatches("", 1075)+e.toString());
		}
		
		return enckey;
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
	
	/**
	 * Returns the stored array itself, so a caller's changes to it show up in this object.
	 */
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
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
}
