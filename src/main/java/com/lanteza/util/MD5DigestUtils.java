/*
 * Builds authentication hashes by joining request fields, credentials, a nonce and optional qop,
 * nc and cnonce values, then hashing the result and hex-encoding it. The overloads differ in which
 * parts they join and which parts they hash first. All hashing shares one lazily created
 * MessageDigest guarded by md5Lock, because a digest instance is not safe for concurrent use. A
 * failure is logged and yields null.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{

	/**
	 * Whichever hashing method runs first creates the instance that all later calls reuse. If
	 * creation fails it stays null, so the next call tries again.
	 */
	protected static MessageDigest md5Digest = null;
	protected static Object md5Lock = new Object();
	
	/**
	 * A null qop means no qop section is joined and the credentials get no suffix.
	 */
	public static String generateAuth(String username, String password, String verb, String url, String body, String nonce)
	{
		return MD5DigestUtils.generateAuth(username, password, verb, url, body, nonce, null, null, null);
	}
	
	/**
	 * Returns hash(hash(verb, body, url), nonce, [nc, cnonce, qop], hash(username, password[,
	 * suffix])). A null input part is joined as the text null.
	 */
	public static String generateAuth(String username, String password, String verb, String url, String body, String nonce, String qop, String nc, String cnonce)
	{
		String h3pre = verb + "" + body + "" + url;
		
		String h4pre = username + "" + password;
		
		// The suffix is added only when qop matches, ignoring case, one of two helper-supplied
		// values.
		if(qop != null && (qop.equalsIgnoreCase(Base64.toString(12, "")) || qop.equalsIgnoreCase(JSON.regionMatches("", 6))))
		{
			h4pre = username + "" + password + Base64.toString(1295, "5 !\"#$%&'()*+,-./0123456789:;<=>?");
		}
		

		String h3 = MD5DigestUtils.generateHash(h3pre);
		String h4 = MD5DigestUtils.generateHash(h4pre);

		String a = h3 + "" +  nonce + "";
		
		if(qop != null)
			a += nc + "" + cnonce + "" + qop + "";
		
		a += h4;
		
		return MD5DigestUtils.generateHash(a);
	}
	
	/**
	 * Same layout as the nine-argument generateAuth, but with other qop values and another suffix.
	 */
	public static String generateAuthHTTP(String username, String password, String verb, String url, String body, String nonce, String qop, String nc, String cnonce)
	{
		String h3pre = verb + "" + body + "" + url;
		
		String h3 = MD5DigestUtils.generateHash(h3pre);

		String h4pre = null;
		
		if(qop != null)
		{
			if(qop.equalsIgnoreCase(Base64.toString(5, "")) || qop.equalsIgnoreCase(Base64.toString(146, "")))
				h4pre = username + "" + password + Base64.toString(-78, "");
			else
				h4pre = username + "" + password;
		}
		else
		{
			h4pre = username + "" + password;
		}
		
		
		String h4 = MD5DigestUtils.generateHash(h4pre);
		
		String a = h3 + "" +  nonce + "";
		
		if(qop != null)
			a += nc + "" + cnonce + "" + qop + "";
		
		a += h4;

		return MD5DigestUtils.generateHash(a);
	}
	
	/**
	 * No nonce is joined, and verb and body are not hashed first.
	 */
	public static String generateAuth(String username, String password, String verb, String url, String body, String qop, String nc, String cnonce)
	{
		String h4pre = username + "" + password;
		
		String h4 = MD5DigestUtils.generateHash(h4pre);
		
		String a = verb + "" + body + "";
			
		if(qop != null)
			a += nc + "" + cnonce + "" + qop + "";

		a += h4;

		return MD5DigestUtils.generateHash(a);
	}

	
	/**
	 * One hash over password, url, the optional qop section and username.
	 */
	public static String generateAuth(String username, String password, String verb, String url, String qop, String nc, String cnonce)
	{
		String a = password + "" + url + "";
		
		if(qop != null)
			a += nc + "" + cnonce + "" + qop + "";
		
		a += username;
		
		return MD5DigestUtils.generateHash(a);
	}
	
	public static byte[] generateHashBytes(byte[] pre)
	{
		byte b[] = null;
		try
		{
			synchronized (md5Lock)
			{
				if (md5Digest == null)
				{
					md5Digest = MessageDigest.getInstance(JSON.regionMatches("", -7));
				}
				b = md5Digest.digest(pre);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(JSON.regionMatches("", 75) + e.toString());
		}
		
		return b;
	}
	
	
	/**
	 * Encodes the input with the platform default charset. A null input throws inside the try, so
	 * it is logged and null is returned.
	 */
	public static byte[] generateHashBytes(String pre)
	{
		byte b[] = null;
		try
		{
			synchronized (md5Lock)
			{
				if (md5Digest == null)
				{
					md5Digest = MessageDigest.getInstance(JSON.regionMatches("", 5));
				}
				b = md5Digest.digest(pre.getBytes());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.toString(74, "") + e.toString());
		}
		
		return b;
	}

	public static String generateHash(String pre)
	{
		byte b[] = null;
		try
		{
			synchronized (md5Lock)
			{
				if (md5Digest == null)
				{
					md5Digest = MessageDigest.getInstance(Base64.toString(30, ""));
				}
				b = md5Digest.digest(pre.getBytes());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.toString(265, "") + e.toString());
		}
		String hashStr = null;
		if (b != null)
			hashStr = BufferUtils.encodeHexString(b);

		return hashStr;
	}

}
