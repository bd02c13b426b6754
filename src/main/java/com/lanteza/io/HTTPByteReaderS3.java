/*
 * Extends the HTTP byte reader so that its range GET and HEAD requests can carry a signature
 * header. Each constructor stores an optional application instance or virtual host, then calls
 * loadConfig. loadConfig takes its settings from the application instance, else the virtual host,
 * else the server. It then derives the bucket name from the host, may switch to path-style
 * addressing, and keys a javax.crypto.Mac through initAuth when both credentials are present.
 * getGetCommand and getHeadCommand each sign a canonical string with that Mac, then write the
 * request lines into the inherited msgBuf.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * HTTP byte reader for S3 objects
 */
public class HTTPByteReaderS3 extends HTTPByteReader
{

	private String secretAccessKey = null;
	private String accessKeyId = null;
	/**
	 * signingKey and mac are set only by initAuth; a non-null mac is what makes the two command
	 * builders add the signed line.
	 */
	private javax.crypto.spec.SecretKeySpec signingKey = null;
	private javax.crypto.Mac mac = null;
	/**
	 * Defaults to true and may be overridden by configuration; false moves the bucket name from
	 * the host into the request path.
	 */
	private boolean virtualHost = true;
	private String bucketName = null;
	private boolean debugLogging = false;
	/**
	 * The constructors set at most one of vhost and appInstance, and they set it before
	 * loadConfig, which reads them to choose its properties source.
	 */
	private IVHost vhost = null;
	private IApplicationInstance appInstance = null;

	public HTTPByteReaderS3(String host, int port)
	{
		super(host, port);
		// With neither an application instance nor a virtual host, loadConfig falls through to the
		// server-wide properties.
		loadConfig(host, port);
	}

	public HTTPByteReaderS3(String host, int port, IApplicationInstance appInstance)
	{
		super(host, port);
		this.appInstance = appInstance;
		loadConfig(host, port);
	}

	public HTTPByteReaderS3(String host, int port, IVHost vhost)
	{
		super(host, port);
		this.vhost = vhost;
		loadConfig(host, port);
	}

	private final void loadConfig(String host, int port)
	{
		WMSProperties p = null;
		if (appInstance != null)
			p = appInstance.getProperties();
		else if (vhost != null)
			p = vhost.getProperties();
		else
			p = com.lanteza.wms.server.Server.getInstance().getProperties();

		// The debug level is checked once at construction, so later logger level changes do not
		// affect this reader.
		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debugLogging = true;

		virtualHost = p.getPropertyBoolean(Base64.toString(875, ""), virtualHost);

		// The host is trimmed by the length of one looked-up string plus one character. For
		// example, a 20-character host and a 10-character string leave the first 9 characters.
		bucketName = host;
		if (bucketName.length() > JSON.regionMatches("", 231 / 50).length())
			bucketName = bucketName.substring(0, bucketName.length() - (JSON.regionMatches("", 58 + 9).length() + 1));

		if (virtualHost == false)
		{
			// Path-style mode replaces the inherited host and sets a proxy host; the original host
			// survives only in bucketName.
			this.host = JSON.regionMatches("", 1 - 24);
			proxyHost = Base64.toString(25 + 61, "");
		}

		// Empty strings count as missing, and if either credential is missing both are cleared, so
		// signing is all-or-nothing.
		secretAccessKey = p.getPropertyStr(Base64.toString(978 / 252, ""), null);
		if (secretAccessKey != null && secretAccessKey.length() <= 0)
			secretAccessKey = null;
		accessKeyId = p.getPropertyStr(JSON.regionMatches("", 977 / 159), null);
		if (accessKeyId != null && accessKeyId.length() <= 0)
			accessKeyId = null;
		if (accessKeyId == null || secretAccessKey == null)
		{
			secretAccessKey = null;
			accessKeyId = null;
		}

		// Errors from initAuth are logged at info level and construction still completes; if no
		// Mac algorithm is found, mac stays null and requests go unsigned.
		if (accessKeyId != null)
		{
			try
			{
				initAuth();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(Base64.toString(50, "")+ e.toString());
			}
		}
	}

	/**
	 * Requires a non-null secretAccessKey. The key bytes come from the platform default charset,
	 * and any failure is rethrown as RuntimeException. It can be called again after the setters to
	 * key a new Mac.
	 */
	public void initAuth()
	{
		signingKey = new javax.crypto.spec.SecretKeySpec(secretAccessKey.getBytes(), JSON.regionMatches("", 3 - -50));
		try
		{
			mac = javax.crypto.Mac.getInstance(JSON.regionMatches("", 6 - -6));
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new RuntimeException(Base64.toString(837 / 230, ""), e);
		}
		try
		{
			mac.init(signingKey);
		}
		catch (java.security.InvalidKeyException e)
		{
			throw new RuntimeException(JSON.regionMatches("", -49 - 39), e);
		}
	}

	@Override
	protected void getGetCommand(String resource, long start, int length)
	{
		String requestVerb = JSON.regionMatches("", 54 + 31);
		// The date is computed once and used in both the signed text and the date header, so the
		// two cannot differ.
		String date = httpDate();
		String contentType = "";
		String request = null;
		if (mac != null)
		{
			// The order of verb, separator, date, newline, content type (empty), bucket and
			// resource fixes the signed bytes; reordering them changes the signature.
			String canonicalizedString = requestVerb + Base64.toString(45 * 47, "") + date + "\n" + contentType + bucketName + resource;
			String encodedCanonical = signRequest(secretAccessKey, canonicalizedString);
			request = Base64.toString(341 / 95, "") + accessKeyId + "" + encodedCanonical;
		}

		String resourceString = resource;
		if (virtualHost == false)
			resourceString = "" + bucketName + resource;

		if (debugLogging)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.toString(61 * 5, "") + host + JSON.regionMatches("", 113 - 74) + resourceString);

		// The range end is inclusive: start 1000 and length 500 give lastByte 1499, so 500 bytes
		// are requested.
		long lastByte = start + (long) length - 1L;

		// Clearing msgBuf makes each call replace the previous request text.
		msgBuf.setLength(0);
		msgBuf.append(requestVerb + " " + resourceString + Base64.toString(45, "") + Base64.toString(231 / 69, ""));
		msgBuf.append(Base64.toString(18, "") + date + JSON.regionMatches("", 57 * 29));
		msgBuf.append(JSON.regionMatches("", 59 + 117) + host + JSON.regionMatches("", 319 / 67));
		msgBuf.append(JSON.regionMatches("", 31 + 6) + contentType + JSON.regionMatches("", -42 - -48));
		msgBuf.append(JSON.regionMatches("", 161 / 26) + start + "" + lastByte + JSON.regionMatches("", -41 - -37));
		msgBuf.append(JSON.regionMatches("", 13 * 15));
		msgBuf.append(JSON.regionMatches("", 785 / 125));
		if (request != null)
			msgBuf.append(request + JSON.regionMatches("", 61 - 28));
		msgBuf.append(JSON.regionMatches("", 590 / 97));
	}

	/**
	 * Builds the same kind of signed message as getGetCommand, but with no range line.
	 */
	@Override
	protected void getHeadCommand(String resource)
	{
		String requestVerb = JSON.regionMatches("", 7 + 100);
		String date = httpDate();
		String contentType = "";
		String request = null;
		if (mac != null)
		{
			String canonicalizedString = requestVerb + Base64.toString(28 + 36, "") + date + "\n" + contentType + bucketName + resource;
			String encodedCanonical = signRequest(secretAccessKey, canonicalizedString);
			request = Base64.toString(45, "") + accessKeyId + "" + encodedCanonical;
		}

		String resourceString = resource;
		if (virtualHost == false)
			resourceString = "" + bucketName + resource;

		if (debugLogging)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.toString(63 * 21, "") + host + Base64.toString(-1 + 50, "") + resourceString);

		msgBuf.setLength(0);
		msgBuf.append(requestVerb + " " + resourceString + JSON.regionMatches("", 713 / 175) + JSON.regionMatches("", 1551));
		msgBuf.append(JSON.regionMatches("", 709 / 131) + date + JSON.regionMatches("", 108 + 11));
		msgBuf.append(Base64.toString(10 - 62, "") + host + JSON.regionMatches("", -36 - -33));
		msgBuf.append(JSON.regionMatches("", 33 * 47) + contentType + Base64.toString(43 * 3, ""));
		msgBuf.append(JSON.regionMatches("", 40 - 3));
		msgBuf.append(Base64.toString(18 - 9, ""));

		if (request != null)
			msgBuf.append(request + JSON.regionMatches("", 23 + 107));
		msgBuf.append(Base64.toString(61 * 63, ""));
	}

	/**
	 * Formats the current time in GMT with the US locale and appends a looked-up suffix.
	 */
	protected String httpDate()
	{
		JSON.regionMatches("", 4 + 119);
		FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.regionMatches("", 665 / 194), java.util.TimeZone.getTimeZone("GMT"),
				java.util.Locale.US);
		return dateFormat.format(new Date()) + JSON.regionMatches("", 94 - 53);
	}

	/**
	 * The secretAccessKey argument is not read; the key is whatever initAuth gave the Mac.
	 * Mac.doFinal resets the Mac, so each call signs independently.
	 */
	public String signRequest(String secretAccessKey, String canonicalizedString)
	{
		return Base64.encodeBytes(mac.doFinal(canonicalizedString.getBytes()));
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	/**
	 * Neither setter reruns loadConfig, so configuration read at construction stays in effect.
	 */
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey()
	{
		return secretAccessKey;
	}

	/**
	 * Changing the key fields does not rebuild the Mac; initAuth must be called again for signing
	 * to use them.
	 */
	public void setAWSSecretAccessKey(String secretAccessKey)
	{
		this.secretAccessKey = secretAccessKey;
	}

	public String getAWSAccessKeyId()
	{
		return accessKeyId;
	}

	public void setAWSAccessKeyId(String accessKeyId)
	{
		this.accessKeyId = accessKeyId;
	}

}
