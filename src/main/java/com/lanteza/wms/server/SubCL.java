/*
 * Runs a periodic license check against remote hosts. It gathers host details, then takes each
 * host in turn through four HTTP steps (authorization, key exchange, serial validation, report
 * upload) on one SubSes, and logs or ends the JVM depending on the outcome. cs is the synchronous
 * entry point and must succeed once before pg will start background checks on a CheckThread,
 * spaced by checkIntervalMs. runCheck picks the host, checkHost chains the steps, and each step
 * goes through sendRequest and returns one of the CONNECT_RESPONSE codes. Reports that cannot be
 * sent are kept hex-encoded in a file under the server home, transformed with a key derived from
 * the admin GUID, and resent after the next validation that passes.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{
	/**
	 * Result codes returned by each check step, by checkHost and by runCheck. 0 is success. 1 is
	 * the generic error, also returned when an unexpected exception is swallowed. 2 is a malformed
	 * or unaccepted response. 3 is a serial validation mismatch. 4 means the request could not be
	 * sent or read. 5 is a wrong response content type. 6 means no usable encryption key. 7 is a
	 * mismatch in the optional second validation header.
	 */
	private static final int CONNECT_RESPONSE_SUCCESS = 0;
	private static final int CONNECT_RESPONSE_ERROR = 1;
	private static final int CONNECT_RESPONSE_INVALIDRESPONSE = 2;
	private static final int CONNECT_RESPONSE_INVALIDSERIALNUM = 3;
	private static final int CONNECT_RESPONSE_NOTLOGGED = 4;
	private static final int CONNECT_RESPONSE_ERRRESPONSE = 5;
	private static final int CONNECT_RESPONSE_ENCRYPTIONKEY = 6;
	private static final int CONNECT_RESPONSE_MULTIPLEACCOUNT = 7;

	/**
	 * Despite its name, this value is used only as the HTTP connect timeout in milliseconds. gct
	 * returns it and sendRequest passes it to setConnectTimeout, so by default a connection
	 * attempt waits 8000 ms; sct replaces it.
	 */
	private int port = 8000;
	
    /**
     * Host details filled in by collectSystemInfo. They stay null until cs has run. The first
     * three are copied into a fresh SubSes for every host attempt, and the two GUIDs go straight
     * into the report text.
     */
    private String wowzaProVersion = null;
    private String macAddress = null;
    private String serialNumber = null;
	private String serverGUID = null;
	private String sessionGUID = null;
	
	/**
	 * Time of the last successful cs or of the last background check start. -1 means cs has not
	 * yet succeeded, and pg refuses to schedule anything while it is -1. It is read and written
	 * under this object's monitor, together with running.
	 */
	private long lastRunTime = -1;
	private boolean running = false;
	
	/**
	 * Counter written into each report and incremented at the end of buildLicenseReport, so the
	 * first report carries 0, the next 1, and so on. It is never reset between hosts or runs.
	 */
	private int statusCode = 0;
	
	/**
	 * Minimum gap between background checks started by pg. It defaults to one hour (3,600,000 ms),
	 * and cs may replace it with a whole number of hours taken from the feature text.
	 */
	private int checkIntervalMs  = 60*60*1000;
	
	/**
	 * Optional proxy and proxy credentials, read once in the constructor. sendRequest routes
	 * through the proxy when it is set, and adds the credentials header only when both user and
	 * password are non-null.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;

	/**
	 * Background thread while a check is in progress; CheckThread sets this back to null when it
	 * finishes.
	 */
	private CheckThread checkThread = null;
	
	/**
	 * Reads proxy settings from the server properties when a server instance exists; a configured
	 * host gets a port that defaults to 8080. User and password are read whether or not a host is
	 * set. Any exception leaves whatever was assigned so far, so a failure before the host lookup
	 * means no proxy.
	 */
	public SubCL()
	{
		try
		{
	    	IServer serverObj = Server.getInstance();
	    	if (serverObj != null)
	    	{
		        String proxyHost = serverObj.getProperties().getPropertyStr(JSON.regionMatches("", 501 / 139), null);
		        if (proxyHost != null)
		        {
			        int proxyPort = serverObj.getProperties().getPropertyInt(JSON.regionMatches("", 92 + 88), 8080);
			        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
		        }
		        
		        proxyUser = serverObj.getProperties().getPropertyStr(Base64.toString(221 / 67, ""), proxyUser);
		        proxyPassword = serverObj.getProperties().getPropertyStr(Base64.toString(7 - 36, ""), proxyPassword);
	    	}
		}
        catch (Exception e)
        {
        }
	}

	/**
	 * Returns the connect timeout in milliseconds used for every request.
	 */
	public int gct()
	{
		return port;
	}
	/**
	 * Sets the connect timeout; the parameter name reflects how the value is actually used.
	 */
	public void sct(int timeoutMs)
	{
		port = timeoutMs;
	}

    /**
     * Joins the map into one string of key, separator and value, with a second separator between
     * pairs. Pairs follow the map's iteration order, which is unspecified for the HashMaps passed
     * here. Values are appended without encoding, so a null value becomes the text null. An empty
     * map yields an empty string.
     */
    private final String buildQuery(Map<String,String> urlParams)
    {
    	Iterator<String> itForm = urlParams.keySet().iterator();
        StringBuffer sbForm = new StringBuffer();
        while (itForm.hasNext())
        {
     	   String key = itForm.next();
     	   String value = urlParams.get(key);
     	   // The pair separator goes only before the second and later pairs, so the result never
     	   // starts with it.
     	   if (sbForm.length() > 0)
     		   sbForm.append(JSON.regionMatches("", 799 / 118));
     	   sbForm.append(key+JSON.regionMatches("", 665 / 108)+value+"");
        }
        
        return sbForm.toString();
    }

    /**
     * Performs one HTTP exchange and returns the whole response body. Exceptions from connecting,
     * writing or reading are not caught here; each caller turns them into
     * CONNECT_RESPONSE_NOTLOGGED. Response headers are copied into respHeaders only after the body
     * has been fully read, so a failed read leaves the caller's map empty.
     */
    private final byte[] sendRequest(String urlString, String method, byte[] data, Map<String,String> headers, Map<String,List<String>> respHeaders) throws Exception
    {
		HttpURLConnection connection = null;
		DataInputStream input = null;
		ByteArrayOutputStream bos = null;
		DataOutputStream output = null;

        URL url = new URL(urlString);
        // With a configured proxy the connection goes through it, and the credentials header is
        // added only when both proxy fields are non-null.
        if (proxy != null)
        {
        	connection = (HttpURLConnection)url.openConnection(proxy);
        	if (proxyUser != null & proxyPassword != null)
        		connection.setRequestProperty(Base64.toString(705 / 163, ""), JSON.regionMatches("", 61 * 9)+Base64.encodeBytes(new String(proxyUser+""+proxyPassword).getBytes()));
        }
        else
        {
        	connection = (HttpURLConnection)url.openConnection();
        }
        // Only the connect timeout comes from gct; the read timeout is left at the connection's
        // default.
        connection.setConnectTimeout(gct());
        // A null method keeps the connection's default request method. The three check steps pass
        // null and no body; sendReport passes both a method and a body.
        if (method != null)
        	connection.setRequestMethod(method);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty(Base64.toString(-24 - -42, ""), "");
		// The length header is set only when there is a body to write.
		if (data != null)
	        connection.setRequestProperty(Base64.toString(118 - 36, ""), data.length+"");
		// Caller headers are applied after the fixed ones, so a caller key equal to a fixed header
		// name replaces that value.
		if (headers != null)
		{
			Iterator<String> itKeys = headers.keySet().iterator();
			while(itKeys.hasNext())
			{
				String key = itKeys.next();
				connection.setRequestProperty(key, headers.get(key));
			}
		}

		// The body is written before getInputStream is called, so the full request is out before
		// the response is read.
		if (data != null)
		{
			OutputStream os = connection.getOutputStream();
			os.write(data);
			os.flush();
		}

		input = new DataInputStream(connection.getInputStream());

		bos = new ByteArrayOutputStream();
		output = new DataOutputStream(bos);
		// Reads in 64 KiB chunks until end of stream and collects them in memory, so the whole
		// response is held at once before it is returned.
		int bufferSize = 65536;
		byte buffer[] = new byte[bufferSize];

		while (true)
		{
			int length = input.read(buffer, 0, bufferSize);
			if (length == -1)
				break;

			output.write(buffer, 0, length);

			// Pauses one millisecond per chunk. A 200 KiB response takes at least four reads
			// (three full chunks and a remainder), which adds at least about 4 ms.
			Thread.sleep(1);
		}
		
		if (respHeaders != null)
			respHeaders.putAll(connection.getHeaderFields());
		
		input.close();
		
		return bos.toByteArray();
    }
    
    /**
     * First step with a host. It sends a fresh client nonce from subSes and requires a signature
     * header that subSes.authorize accepts. On success it has stored the server nonce and realm in
     * subSes, and checkEncryptionKey reads both, so this step must run first on the same SubSes.
     */
    private final int checkAuthorization(String urlString, SubSes subSes)
    {
    	int res = CONNECT_RESPONSE_ERROR;
    	try
    	{
			Map<String,List<String>> responseHeaders = new HashMap<String,List<String>>();
			Map<String,String> postHeaders = new HashMap<String,String>();
			Map<String,String> requestFormData = new HashMap<String,String>();
			requestFormData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			requestFormData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			requestFormData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), subSes.generateNonce());
			requestFormData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
			// The form fields travel as the value of a single request header, not as a body,
			// alongside the session's cookie values; sendRequest is called without data.
			postHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(requestFormData));
			postHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
			
			try
			{
				sendRequest(urlString, null, null, postHeaders, responseHeaders);
			}
			catch (Exception e)
			{
				// Any failure to connect, send or read maps to NOTLOGGED, which is distinct from
				// the generic ERROR returned when a later line throws.
				return CONNECT_RESPONSE_NOTLOGGED;
			}
			
			// processHeaders turns the raw header lists into single values. The content type must
			// match exactly; a missing content type throws inside equals and ends in the outer
			// catch with ERROR.
			Map<String,String> headerValues = subSes.processHeaders(responseHeaders);
			String contentType = headerValues.get(JSON.regionMatches("", 408 / 85));
			if (!contentType.equals(JSON.regionMatches("", 51 * 15)))
				return CONNECT_RESPONSE_ERRRESPONSE;

			String userSig = headerValues.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
			if (userSig == null)
				return CONNECT_RESPONSE_INVALIDRESPONSE;

			// A missing signature, or one that subSes.authorize rejects, counts as
			// INVALIDRESPONSE.
			if (!subSes.authorize(userSig, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
				return CONNECT_RESPONSE_INVALIDRESPONSE;
			
			String nsonce = headerValues.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
			// The nonce and realm are stored before their null checks, so a missing value still
			// overwrites what subSes held. checkEncryptionKey sends its answer field only when
			// both are non-null.
			subSes.setServerNonce(nsonce);
			if (nsonce == null)
				return CONNECT_RESPONSE_INVALIDRESPONSE;
			
			String realm = headerValues.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
			subSes.setServerRealm(realm);
			if (realm == null)
				return CONNECT_RESPONSE_INVALIDRESPONSE;
			
			return CONNECT_RESPONSE_SUCCESS;
    	}
    	catch (Exception e)
    	{
    	}
    	
    	return res;
    }

    /**
     * Second step. It sends the value from subSes.getDHKey and, when the nonce and realm from
     * checkAuthorization are both known, the answer computed from them. The server's credentials
     * header feeds subSes.calculateEncryptionKey. The step succeeds only if subSes then returns a
     * non-null key; a missing header or a null key yields ENCRYPTIONKEY.
     */
    private final int checkEncryptionKey(String urlString, SubSes subSes)
    {
    	int res = CONNECT_RESPONSE_ERROR;
    	try
    	{
			Map<String,List<String>> responseHeaders = new HashMap<String,List<String>>();
			Map<String,String> postHeaders = new HashMap<String,String>();
			Map<String,String> requestFormData = new HashMap<String,String>();
			requestFormData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			requestFormData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
			String serverNonce = subSes.getServerNonce();
			if (serverNonce != null)
			{
				// Both values come from checkAuthorization; if either is missing, the answer field
				// is left out of the form.
				String realm = subSes.getServerRealm();
				if (realm != null)
					requestFormData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), subSes.getAuhtorizeResponse(serverNonce, realm));
			}
			requestFormData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), subSes.getDHKey());
			postHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(requestFormData));
			postHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
			
			try
			{
				sendRequest(urlString, null, null, postHeaders, responseHeaders);
			}
			catch (Exception e)
			{
				return CONNECT_RESPONSE_NOTLOGGED;
			}
			
			Map<String,String> headerValues = subSes.processHeaders(responseHeaders);
			String contentType = headerValues.get(JSON.regionMatches("", 53 * 59));
			if (!contentType.equals(Base64.toString(-11 - 45, "")))
				return CONNECT_RESPONSE_ERRRESPONSE;
			
			String credentials = headerValues.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
			if (credentials == null)
				return CONNECT_RESPONSE_ENCRYPTIONKEY;
			
			subSes.calculateEncryptionKey(credentials);
			byte encKey[] = subSes.getEncKey();
			if (encKey == null)
				return CONNECT_RESPONSE_ENCRYPTIONKEY;

			return CONNECT_RESPONSE_SUCCESS;
    	}
    	catch (Exception e)
    	{
    	}
    	
    	return res;
    }
    
    /**
     * Third step. It sends the serial number encoded by subSes.encodeToStr, plus one extra field
     * whose value depends on the feature text. The reply must carry a validation header equal to
     * subSes.getValidateResponse for the serial, or the step returns INVALIDSERIALNUM.
     */
    private final int checkValidation(String urlString, SubSes subSes)
    {
    	int res = CONNECT_RESPONSE_ERROR;
    	try
    	{
			Map<String,List<String>> responseHeaders = new HashMap<String,List<String>>();
			Map<String,String> postHeaders = new HashMap<String,String>();
			Map<String,String> requestFormData = new HashMap<String,String>();
			requestFormData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			requestFormData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			
			// A null serial number throws here, and the step then ends with ERROR rather than
			// INVALIDSERIALNUM.
			byte[] serial = subSes.getSerialNumber().getBytes();
			requestFormData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), subSes.encodeToStr(serial, 0, serial.length));
			
			// Default value for the extra field. The block below swaps in another value when the
			// text built from MediaStreamBase.sinfo contains a given marker; any exception there
			// keeps the default.
			requestFormData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
			try
			{
				String sl = (String)MediaStreamBase.sinfo.get("");
				byte buffer[] = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				String msg = RTMPRequestAdapter.fS(buffer, sl);
				if (msg.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
				{
					requestFormData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
				}
			}
			catch (Exception e)
			{
			}
			postHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(requestFormData));
			postHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
			
			try
			{
				sendRequest(urlString, null, null, postHeaders, responseHeaders);
			}
			catch (Exception e)
			{
				return CONNECT_RESPONSE_NOTLOGGED;
			}
			
			Map<String,String> headerValues = subSes.processHeaders(responseHeaders);
			String contentType = headerValues.get(Base64.toString(20 + 28, ""));
			if (!contentType.equals(JSON.regionMatches("", -5 - 3)))
				return CONNECT_RESPONSE_ERRRESPONSE;
			
			String validation = headerValues.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
			if (validation == null)
				return CONNECT_RESPONSE_INVALIDSERIALNUM;
			
			if (!validation.equals(subSes.getValidateResponse(subSes.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
				return CONNECT_RESPONSE_INVALIDSERIALNUM;

			// The second header is optional and its absence passes. A value that is present but
			// differs from the expected answer returns MULTIPLEACCOUNT, which CheckThread treats
			// as fatal.
			String validation2 = headerValues.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
			if (validation2 != null)
			{
				if (!validation2.equals(subSes.getValidateResponse(subSes.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
					return CONNECT_RESPONSE_MULTIPLEACCOUNT;
			}
			
			return CONNECT_RESPONSE_SUCCESS;
    	}
    	catch (Exception e)
    	{
    	}
    	
    	return res;
    }

    /**
     * Builds the plain-text report as one labelled line per value, each ended by a newline:
     * version, MAC address, serial, status counter, both GUIDs, several system properties, the
     * processor count, the address list from sinfo and, when non-empty, the license summary. Each
     * system property read has its own fallback text if reading it throws. Any other exception
     * stops the report where it is and returns the partial buffer without incrementing statusCode.
     */
    private final StringBuffer buildLicenseReport(SubSes subSes)
    {
    	StringBuffer sbReport = new StringBuffer();
    	try
    	{
	    	sbReport.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27))+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(35))+"\n");
	    	sbReport.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28))+""+subSes.getWowzaProVersion()+"\n");
	    	sbReport.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29))+""+subSes.getMacAddress()+"\n");
	    	sbReport.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30))+""+subSes.getSerialNumber()+"\n");
	    	// statusCode is written before it is incremented at the end, so this line shows how
	    	// many reports this instance had completed before this one.
	    	sbReport.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70))+""+statusCode+"\n");
	    	sbReport.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87))+""+serverGUID+"\n");
	    	sbReport.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94))+""+sessionGUID+"\n");
			
	    	Base64.toString(63 * 19, "");
			String osName = null;
			try
			{
				osName = System.getProperty(Base64.toString(11 * 31, ""));
			}
			catch (Exception e)
			{
				osName = JSON.regionMatches("", 18 - -64);
			}
	    	sbReport.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79))+""+osName+"\n");

	    	Base64.toString(1076 / 252, "");
			String osArch = null;
			try
			{
				osArch = System.getProperty(JSON.regionMatches("", 45 - 17));
			}
			catch (Exception e)
			{
				osArch = JSON.regionMatches("", 7 * 25);
			}
	    	sbReport.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80))+""+osArch+"\n");
		
	    	Base64.toString(25 + 121, "");
			String osVersion = null;
			try
			{
				osVersion = System.getProperty(Base64.toString(16 + 12, ""));
			}
			catch (Exception e)
			{
				osVersion = JSON.regionMatches("", 35 * 25);
			}
	    	sbReport.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81))+""+osVersion+"\n");
		
	    	JSON.regionMatches("", 41 * 39);
			String procCount = null;
			try
			{
				procCount = Runtime.getRuntime().availableProcessors()+"";
			}
			catch (Exception e)
			{
				procCount = JSON.regionMatches("", 36 - -3);
			}
	    	sbReport.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82))+""+procCount+"\n");
		
	    	Base64.toString(24 - 57, "");
			String javaName = null;
			try
			{
				javaName = System.getProperty(JSON.regionMatches("", 163 / 31));
			}
			catch (Exception e)
			{
				javaName = Base64.toString(21 * 9, "");
			}
	    	sbReport.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83))+""+javaName+"\n");
	    	
	    	Base64.toString(719 / 207, "");
			String javaVersion = null;
			try
			{
				javaVersion = System.getProperty(JSON.regionMatches("", 16 - 36));
			}
			catch (Exception e)
			{
				javaVersion = Base64.toString(401 / 65, "");
			}
	    	sbReport.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84))+""+javaVersion+"\n");
	    	
	    	Base64.toString(930 / 237, "");
			String javaArch = null;
			try
			{
				javaArch = System.getProperty(Base64.toString(33 - 57, ""));
			}
			catch (Exception e)
			{
				javaArch = Base64.toString(122 + 121, "");
			}
	    	sbReport.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85))+""+javaArch+"\n");

	    	JSON.regionMatches("", 3 + 7);
			String javaProperty = null;
			try
			{
				javaProperty = System.getProperty(Base64.toString(-31 - 50, ""));
			}
			catch (Exception e)
			{
				javaProperty = Base64.toString(37 * 49, "");
			}
	    	sbReport.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86))+""+javaProperty+"\n");

			// Only the first part of each split entry in the sinfo list is kept. A null list
			// throws here and ends the report early, skipping the license summary and the
			// statusCode increment.
			String macAddresses = "";
			@SuppressWarnings("unchecked")
			List<String> laMacAddresses = (List<String>)MediaStreamBase.sinfo.get(Base64.toString(40 - 16, ""));
			Iterator<String> itMacAddresses = laMacAddresses.iterator();
			while(itMacAddresses.hasNext())
			{
				String macAddress = itMacAddresses.next();
				String parts[] = macAddress.split(JSON.regionMatches("", -19 - 13));
				if (parts.length >= 1)
				{
					if (macAddresses.length() > 0)
						macAddresses += "";
					macAddresses += parts[0];
				}
			}
	    	sbReport.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157))+""+macAddresses+"\n");
			
			// The summary is empty when the feature text lacks its marker or when building it
			// throws; in that case no summary line is added.
			String licenseInfo = buildLicenseInfo();
			if (licenseInfo.length() > 0)
				sbReport.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158))+""+licenseInfo+"\n");
				
			// Reached only when every step above finished without throwing.
			statusCode++;
    	}
    	catch (Exception e)
    	{
    	}
    	return sbReport;
    }

    /**
     * Builds the usage summary only when the feature text contains a given marker; otherwise it
     * returns an empty string. It counts feature markers, reads the value for
     * li_TranscoderConnectCount from key/value lines, then reads one protocol tracker and many
     * license trackers. It joins four sections: connection values, cloud flags, direct flags and
     * protocol usage. Each tracker read is followed by a byte-for-byte check that ends the JVM on
     * a mismatch.
     */
    private final String buildLicenseInfo()
    {
    	String licenseInfo = "";
    	
    	try
    	{
			String buffer = null;
			
			String sl = (String)MediaStreamBase.sinfo.get("");
			byte buff[] = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			buffer = RTMPRequestAdapter.fS(buff, sl);
			if (buffer.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
		    	int li_MedServerDirectLicenseCount = 0;
		    	int li_MedServerCloudLicenseCount = 0;
		    	int li_MedCoreLicenseCount = 0;
		    	int li_MedMobileLicenseCount = 0;
		    	int li_TranscoderConnectCount = 0;

		    	// Each counter gains one for each of its markers found. indexOf must be above 0,
		    	// so a marker at the very start of the text does not count. A counter reaches 2
		    	// only when both of its markers are present, which is what the >= 2 tests below
		    	// require.
		    	if (buffer.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
		    		li_MedServerDirectLicenseCount++;
		    	if (buffer.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
		    		li_MedServerDirectLicenseCount++;
		    	
		    	if (buffer.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
		    		li_MedServerCloudLicenseCount++;
		    	if (buffer.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
		    		li_MedServerCloudLicenseCount++;

		    	if (buffer.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
		    		li_MedCoreLicenseCount++;
		    	if (buffer.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
		    		li_MedCoreLicenseCount++;

		    	if (buffer.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
		    		li_MedMobileLicenseCount++;
		    	
				// Each line is split into key and value, and only lines with exactly two parts are
				// examined. A matching key whose value is not numeric makes parseInt throw, which
				// abandons the whole summary and returns an empty string. If several lines match,
				// the last one wins.
				String lines[] = buffer.split(Base64.toString(49 * 55, ""));
				for (int i = 0; i < lines.length; i++)
				{
					String parts[] = lines[i].split(Base64.toString(119 + 55, ""));
					if (parts.length == 2)
					{
						if (parts[0].equals(""))
						{
							li_TranscoderConnectCount = Integer.parseInt(parts[1]);
						}
					}
				}

				Server applicationObj = Server.getInstance();

				// Both seeds come from BigInteger entries in sinfo. toByteArray gives big-endian
				// two's-complement bytes, so a value with its top bit set gains a leading zero
				// byte and therefore a different length.
				byte seed1[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.toString(21 * 25, ""))).toByteArray();
				byte seed2[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.toString(1382 / 203, ""))).toByteArray();

				// expected key: both seeds applied; each tracker buffer below must end up equal to it
				byte[] checkBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, checkBuff, 0, ModuleConnect.lc.length);
				for(int i=0; i<ModuleConnect.lc.length; i++)
				{
					// The indexes wrap with each seed's length. For a 16-byte seed1 and a 20-byte
					// seed2, byte 0 mixes seed1[11] and seed2[6], and byte 10 mixes seed1[5] and
					// seed2[16].
					checkBuff[i] ^= seed1[(i+11)%seed1.length];
					checkBuff[i] ^= seed2[(i+6)%seed2.length];
				}

				Server.ProtocolUsageSessionTracker protocolUsageTracker = applicationObj.getProtocolUsageTracker();
				byte[] vectorBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vectorBuff, 0, ModuleConnect.lc.length);
				// Each tracker receives a fresh copy that carries only seed1. The loop after the
				// call requires the copy to equal checkBuff, which also carries seed2.
				for(int i=0; i<vectorBuff.length; i++)
					vectorBuff[i] ^= seed1[(i+11)%seed1.length];
				// Returns a table of flags. The protocol section reads only row 1, columns 0 to
				// 18, and skips everything when the table is null.
				boolean protocolUsageValues[][] = protocolUsageTracker.getAndClear(vectorBuff);

				// A mismatch at any index logs the two differing bytes and ends the JVM with
				// status 1. The same check follows every tracker below, each with its own log
				// text.
				for(int i=0; i<vectorBuff.length; i++)
					if (vectorBuff[i] != checkBuff[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.toString(210 / 47, "")+vectorBuff[i]+""+checkBuff[i]);
						System.exit(1);
					}

				// License trackers are read in the order 11, 12, 14 to 19, 13, 1 and 2 for the
				// connection section, then 3, then 4, 9, 5, 10, 6 and 7. Each result may be null;
				// a non-null result is read at indexes 0 to 2 or at index 1 only.
				Server.LicenseSessionTracker licenseTracker = applicationObj.getLicenseTracker(11);
				vectorBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vectorBuff, 0, ModuleConnect.lc.length);
				for(int i=0; i<vectorBuff.length; i++)
					vectorBuff[i] ^= seed1[(i+11)%seed1.length];
				long licenseValues11[] = licenseTracker.getAndClear(vectorBuff);

				for(int i=0; i<vectorBuff.length; i++)
					if (vectorBuff[i] != checkBuff[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.toString(112 + 103, "")+vectorBuff[i]+""+checkBuff[i]);
						System.exit(1);
					}

				licenseTracker = applicationObj.getLicenseTracker(12);
				vectorBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vectorBuff, 0, ModuleConnect.lc.length);
				for(int i=0; i<vectorBuff.length; i++)
					vectorBuff[i] ^= seed1[(i+11)%seed1.length];
				long licenseValues12[] = licenseTracker.getAndClear(vectorBuff);

				for(int i=0; i<vectorBuff.length; i++)
					if (vectorBuff[i] != checkBuff[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 78 + 6)+vectorBuff[i]+""+checkBuff[i]);
						System.exit(1);
					}

				licenseTracker = applicationObj.getLicenseTracker(14);
				vectorBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vectorBuff, 0, ModuleConnect.lc.length);
				for(int i=0; i<vectorBuff.length; i++)
					vectorBuff[i] ^= seed1[(i+11)%seed1.length];
				long licenseValues14[] = licenseTracker.getAndClear(vectorBuff);

				for(int i=0; i<vectorBuff.length; i++)
					if (vectorBuff[i] != checkBuff[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.toString(86 - 41, "")+vectorBuff[i]+""+checkBuff[i]);
						System.exit(1);
					}

				licenseTracker = applicationObj.getLicenseTracker(15);
				vectorBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vectorBuff, 0, ModuleConnect.lc.length);
				for(int i=0; i<vectorBuff.length; i++)
					vectorBuff[i] ^= seed1[(i+11)%seed1.length];
				long licenseValues15[] = licenseTracker.getAndClear(vectorBuff);

				for(int i=0; i<vectorBuff.length; i++)
					if (vectorBuff[i] != checkBuff[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.toString(54 - 42, "")+vectorBuff[i]+""+checkBuff[i]);
						System.exit(1);
					}

				licenseTracker = applicationObj.getLicenseTracker(16);
				vectorBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vectorBuff, 0, ModuleConnect.lc.length);
				for(int i=0; i<vectorBuff.length; i++)
					vectorBuff[i] ^= seed1[(i+11)%seed1.length];
				long licenseValues16[] = licenseTracker.getAndClear(vectorBuff);

				for(int i=0; i<vectorBuff.length; i++)
					if (vectorBuff[i] != checkBuff[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.toString(22 - 3, "")+vectorBuff[i]+""+checkBuff[i]);
						System.exit(1);
					}

				licenseTracker = applicationObj.getLicenseTracker(17);
				vectorBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vectorBuff, 0, ModuleConnect.lc.length);
				for(int i=0; i<vectorBuff.length; i++)
					vectorBuff[i] ^= seed1[(i+11)%seed1.length];
				long licenseValues17[] = licenseTracker.getAndClear(vectorBuff);

				for(int i=0; i<vectorBuff.length; i++)
					if (vectorBuff[i] != checkBuff[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 47 + 117)+vectorBuff[i]+""+checkBuff[i]);
						System.exit(1);
					}

				licenseTracker = applicationObj.getLicenseTracker(18);
				vectorBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vectorBuff, 0, ModuleConnect.lc.length);
				for(int i=0; i<vectorBuff.length; i++)
					vectorBuff[i] ^= seed1[(i+11)%seed1.length];
				long licenseValues18[] = licenseTracker.getAndClear(vectorBuff);

				for(int i=0; i<vectorBuff.length; i++)
					if (vectorBuff[i] != checkBuff[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.toString(1008 / 223, "")+vectorBuff[i]+""+checkBuff[i]);
						System.exit(1);
					}

				licenseTracker = applicationObj.getLicenseTracker(19);
				vectorBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vectorBuff, 0, ModuleConnect.lc.length);
				for(int i=0; i<vectorBuff.length; i++)
					vectorBuff[i] ^= seed1[(i+11)%seed1.length];
				long licenseValues19[] = licenseTracker.getAndClear(vectorBuff);

				for(int i=0; i<vectorBuff.length; i++)
					if (vectorBuff[i] != checkBuff[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 15 * 11)+vectorBuff[i]+""+checkBuff[i]);
						System.exit(1);
					}

				licenseTracker = applicationObj.getLicenseTracker(13);
				vectorBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vectorBuff, 0, ModuleConnect.lc.length);
				for(int i=0; i<vectorBuff.length; i++)
					vectorBuff[i] ^= seed1[(i+11)%seed1.length];
				long licenseValues13[] = licenseTracker.getAndClear(vectorBuff);

				for(int i=0; i<vectorBuff.length; i++)
					if (vectorBuff[i] != checkBuff[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 623 / 94)+vectorBuff[i]+""+checkBuff[i]);
						System.exit(1);
					}

				licenseTracker = applicationObj.getLicenseTracker(1);
				vectorBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vectorBuff, 0, ModuleConnect.lc.length);
				for(int i=0; i<vectorBuff.length; i++)
					vectorBuff[i] ^= seed1[(i+11)%seed1.length];
				long licenseValues1[] = licenseTracker.getAndClear(vectorBuff);

				for(int i=0; i<vectorBuff.length; i++)
					if (vectorBuff[i] != checkBuff[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -30 - 11)+vectorBuff[i]+""+checkBuff[i]);
						System.exit(1);
					}

				licenseTracker = applicationObj.getLicenseTracker(2);
				vectorBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vectorBuff, 0, ModuleConnect.lc.length);
				for(int i=0; i<vectorBuff.length; i++)
					vectorBuff[i] ^= seed1[(i+11)%seed1.length];
				long licenseValues2[] = licenseTracker.getAndClear(vectorBuff);

				for(int i=0; i<vectorBuff.length; i++)
					if (vectorBuff[i] != checkBuff[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.toString(3 * 13, "")+vectorBuff[i]+""+checkBuff[i]);
						System.exit(1);
					}

				// Connection section: a core flag that needs li_MedCoreLicenseCount >= 2, the
				// transcoder value, and a mobile flag when li_MedMobileLicenseCount is above 0.
				// Then come three values from each non-null tracker result, in tracker order 1, 2,
				// 11, 12, 13 through 19.
				StringBuffer connectInfo = new StringBuffer();
				connectInfo.append("");
				connectInfo.append(Base64.toString(93 - 91, ""));
				connectInfo.append(Base64.toString(33 - -35, "")+(li_MedCoreLicenseCount >= 2 ? JSON.regionMatches("", 32 + 46) : Base64.toString(92 + 79, ""))+"");
				connectInfo.append(JSON.regionMatches("", 34 - 9)+li_TranscoderConnectCount+"");
				connectInfo.append(Base64.toString(114 + 51, "")+(li_MedMobileLicenseCount > 0 ? Base64.toString(53 * 33, "") : Base64.toString(-84 + 126, ""))+"");

				if (licenseValues1 != null)
				{
					connectInfo.append(JSON.regionMatches("", 690 / 130)+licenseValues1[0]+"");
					connectInfo.append(Base64.toString(800 / 139, "")+licenseValues1[1]+"");
					connectInfo.append(Base64.toString(9 * 15, "")+licenseValues1[2]+"");
				}
				
				if (licenseValues2 != null)
				{
					connectInfo.append(Base64.toString(9 * 33, "")+licenseValues2[0]+"");
					connectInfo.append(JSON.regionMatches("", 42 + 51)+licenseValues2[1]+"");
					connectInfo.append(JSON.regionMatches("", 59 * 53)+licenseValues2[2]+"");
				}
				
				if (licenseValues11 != null)
				{
					connectInfo.append(JSON.regionMatches("", -62 - 28)+licenseValues11[0]+"");
					connectInfo.append(Base64.toString(51 * 41, "")+licenseValues11[1]+"");
					connectInfo.append(Base64.toString(801 / 131, "")+licenseValues11[2]+"");
				}
				
				if (licenseValues12 != null)
				{
					connectInfo.append(JSON.regionMatches("", 57 * 25)+licenseValues12[0]+"");
					connectInfo.append(Base64.toString(33 * 47, "")+licenseValues12[1]+"");
					connectInfo.append(JSON.regionMatches("", 51 * 51)+licenseValues12[2]+"");
				}
				
				if (licenseValues13 != null)
				{
					connectInfo.append(JSON.regionMatches("", 1119 / 244)+licenseValues13[0]+"");
					connectInfo.append(Base64.toString(50 - 15, "")+licenseValues13[1]+"");
					connectInfo.append(Base64.toString(52 - 2, "")+licenseValues13[2]+"");
				}
				
				if (licenseValues14 != null)
				{
					connectInfo.append(JSON.regionMatches("", 51 + 73)+licenseValues14[0]+"");
					connectInfo.append(JSON.regionMatches("", 48 - 27)+licenseValues14[1]+"");
					connectInfo.append(JSON.regionMatches("", 10 - 26)+licenseValues14[2]+"");
				}

				if (licenseValues15 != null)
				{
					connectInfo.append(Base64.toString(63 * 63, "")+licenseValues15[0]+"");
					connectInfo.append(JSON.regionMatches("", 23 * 15)+licenseValues15[1]+"");
					connectInfo.append(Base64.toString(29 + 68, "")+licenseValues15[2]+"");
				}

				if (licenseValues16 != null)
				{
					connectInfo.append(Base64.toString(542 / 78, "")+licenseValues16[0]+"");
					connectInfo.append(JSON.regionMatches("", -41 - -24)+licenseValues16[1]+"");
					connectInfo.append(JSON.regionMatches("", 37 - 29)+licenseValues16[2]+"");
				}

				if (licenseValues17 != null)
				{
					connectInfo.append(JSON.regionMatches("", 3 * 23)+licenseValues17[0]+"");
					connectInfo.append(JSON.regionMatches("", 101 - 11)+licenseValues17[1]+"");
					connectInfo.append(JSON.regionMatches("", 557 / 143)+licenseValues17[2]+"");
				}

				if (licenseValues18 != null)
				{
					connectInfo.append(Base64.toString(118 - 35, "")+licenseValues18[0]+"");
					connectInfo.append(JSON.regionMatches("", 118 - 65)+licenseValues18[1]+"");
					connectInfo.append(JSON.regionMatches("", 19 * 41)+licenseValues18[2]+"");
				}

				if (licenseValues19 != null)
				{
					connectInfo.append(Base64.toString(-51 - 33, "")+licenseValues19[0]+"");
					connectInfo.append(JSON.regionMatches("", 1402 / 201)+licenseValues19[1]+"");
					connectInfo.append(JSON.regionMatches("", 9 * 35)+licenseValues19[2]+"");
				}
				
				// Removes the final character of the buffer, whichever piece appended it, and then
				// closes the section.
				connectInfo.setLength(connectInfo.length()-1);
				connectInfo.append("");

				licenseTracker = applicationObj.getLicenseTracker(3);
				vectorBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vectorBuff, 0, ModuleConnect.lc.length);
				for(int i=0; i<vectorBuff.length; i++)
					vectorBuff[i] ^= seed1[(i+11)%seed1.length];
				long licenseValues3[] = licenseTracker.getAndClear(vectorBuff);

				for(int i=0; i<vectorBuff.length; i++)
					if (vectorBuff[i] != checkBuff[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 283 / 46)+vectorBuff[i]+""+checkBuff[i]);
						System.exit(1);
					}

				// Cloud section: a flag that needs both cloud markers and, when tracker 3 returned
				// values, a flag chosen by whether its element 1 is positive.
				StringBuffer cloudLicenseInfo = new StringBuffer();
				cloudLicenseInfo.append("");
				cloudLicenseInfo.append(JSON.regionMatches("", 253 / 37));
				cloudLicenseInfo.append(JSON.regionMatches("", 39 + 47)+(li_MedServerCloudLicenseCount >= 2 ? JSON.regionMatches("", 21 * 47) : JSON.regionMatches("", 53 * 17))+"");
				if (licenseValues3 != null)
				{
					cloudLicenseInfo.append(JSON.regionMatches("", 23 - -55)+(licenseValues3[1] > 0 ? JSON.regionMatches("", -17 + 36) : JSON.regionMatches("", 43 + 50))+"");
				}
				cloudLicenseInfo.setLength(cloudLicenseInfo.length()-1);
				cloudLicenseInfo.append("");

				licenseTracker = applicationObj.getLicenseTracker(4);
				vectorBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vectorBuff, 0, ModuleConnect.lc.length);
				for(int i=0; i<vectorBuff.length; i++)
					vectorBuff[i] ^= seed1[(i+11)%seed1.length];
				long licenseValues4[] = licenseTracker.getAndClear(vectorBuff);

				for(int i=0; i<vectorBuff.length; i++)
					if (vectorBuff[i] != checkBuff[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 53 - -7)+vectorBuff[i]+""+checkBuff[i]);
						System.exit(1);
					}

				licenseTracker = applicationObj.getLicenseTracker(9);
				vectorBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vectorBuff, 0, ModuleConnect.lc.length);
				for(int i=0; i<vectorBuff.length; i++)
					vectorBuff[i] ^= seed1[(i+11)%seed1.length];
				long licenseValues9[] = licenseTracker.getAndClear(vectorBuff);

				for(int i=0; i<vectorBuff.length; i++)
					if (vectorBuff[i] != checkBuff[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.toString(113 - 60, "")+vectorBuff[i]+""+checkBuff[i]);
						System.exit(1);
					}

				licenseTracker = applicationObj.getLicenseTracker(5);
				vectorBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vectorBuff, 0, ModuleConnect.lc.length);
				for(int i=0; i<vectorBuff.length; i++)
					vectorBuff[i] ^= seed1[(i+11)%seed1.length];
				long licenseValues5[] = licenseTracker.getAndClear(vectorBuff);

				for(int i=0; i<vectorBuff.length; i++)
					if (vectorBuff[i] != checkBuff[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.toString(41 - 24, "")+vectorBuff[i]+""+checkBuff[i]);
						System.exit(1);
					}

				licenseTracker = applicationObj.getLicenseTracker(10);
				vectorBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vectorBuff, 0, ModuleConnect.lc.length);
				for(int i=0; i<vectorBuff.length; i++)
					vectorBuff[i] ^= seed1[(i+11)%seed1.length];
				long licenseValues10[] = licenseTracker.getAndClear(vectorBuff);

				for(int i=0; i<vectorBuff.length; i++)
					if (vectorBuff[i] != checkBuff[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 25 * 63)+vectorBuff[i]+""+checkBuff[i]);
						System.exit(1);
					}

				licenseTracker = applicationObj.getLicenseTracker(6);
				vectorBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vectorBuff, 0, ModuleConnect.lc.length);
				for(int i=0; i<vectorBuff.length; i++)
					vectorBuff[i] ^= seed1[(i+11)%seed1.length];
				long licenseValues6[] = licenseTracker.getAndClear(vectorBuff);

				for(int i=0; i<vectorBuff.length; i++)
					if (vectorBuff[i] != checkBuff[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 35 * 5)+vectorBuff[i]+""+checkBuff[i]);
						System.exit(1);
					}

				licenseTracker = applicationObj.getLicenseTracker(7);
				vectorBuff = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, vectorBuff, 0, ModuleConnect.lc.length);
				for(int i=0; i<vectorBuff.length; i++)
					vectorBuff[i] ^= seed1[(i+11)%seed1.length];
				long licenseValues7[] = licenseTracker.getAndClear(vectorBuff);

				for(int i=0; i<vectorBuff.length; i++)
					if (vectorBuff[i] != checkBuff[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 89 + 44)+vectorBuff[i]+""+checkBuff[i]);
						System.exit(1);
					}

				// Direct section: a flag that needs both direct markers, then one flag per
				// non-null tracker result in the order 4, 5, 6, 7, 9, 10, each chosen by whether
				// element 1 is above zero.
				StringBuffer directLicenseInfo = new StringBuffer();
				directLicenseInfo.append("");
				directLicenseInfo.append(JSON.regionMatches("", 81 + 49));
				directLicenseInfo.append(Base64.toString(41 - -16, "")+(li_MedServerDirectLicenseCount >= 2 ? JSON.regionMatches("", 452 / 77) : Base64.toString(55 * 63, ""))+"");
				if (licenseValues4 != null)
				{
					directLicenseInfo.append(Base64.toString(649 / 176, "")+(licenseValues4[1] > 0 ? JSON.regionMatches("", 61 * 23) : Base64.toString(1 + 46, ""))+"");
				}
				if (licenseValues5 != null)
				{
					directLicenseInfo.append(JSON.regionMatches("", 85 + 81)+(licenseValues5[1] > 0 ? Base64.toString(15 - 52, "") : Base64.toString(47 * 61, ""))+"");
				}
				if (licenseValues6 != null)
				{
					directLicenseInfo.append(Base64.toString(77 - 18, "")+(licenseValues6[1] > 0 ? Base64.toString(46 + 56, "") : JSON.regionMatches("", 23 * 15))+"");
				}
				if (licenseValues7 != null)
				{
					directLicenseInfo.append(Base64.toString(28 - -44, "")+(licenseValues7[1] > 0 ? Base64.toString(1 + 91, "") : JSON.regionMatches("", 26 - -42))+"");
				}
				if (licenseValues9 != null)
				{
					directLicenseInfo.append(JSON.regionMatches("", 61 * 11)+(licenseValues9[1] > 0 ? JSON.regionMatches("", 5 + 16) : Base64.toString(819 / 131, ""))+"");
				}
				if (licenseValues10 != null)
				{
					directLicenseInfo.append(JSON.regionMatches("", 6 - -23)+(licenseValues10[1] > 0 ? Base64.toString(23 * 7, "") : JSON.regionMatches("", 534 / 77))+"");
				}
				directLicenseInfo.setLength(directLicenseInfo.length()-1);
				directLicenseInfo.append("");

				// Protocol section: 19 values from row 1 of the flag table, appended in index
				// order except that 11 comes before 10. The final-character trim happens only when
				// the table was non-null.
				StringBuffer protocolUsageInfo = new StringBuffer();
				protocolUsageInfo.append("");
				protocolUsageInfo.append(Base64.toString(1611 / 251, ""));
				if (protocolUsageValues != null)
				{
					protocolUsageInfo.append(Base64.toString(45 - -49, "")+protocolUsageValues[1][0]+"");
					protocolUsageInfo.append(JSON.regionMatches("", 22 + 111)+protocolUsageValues[1][1]+"");
					protocolUsageInfo.append(JSON.regionMatches("", 33 * 37)+protocolUsageValues[1][2]+"");
					protocolUsageInfo.append(Base64.toString(89 + 88, "")+protocolUsageValues[1][3]+"");
					protocolUsageInfo.append(Base64.toString(1170 / 197, "")+protocolUsageValues[1][4]+"");
					protocolUsageInfo.append(JSON.regionMatches("", 25 * 19)+protocolUsageValues[1][5]+"");
					protocolUsageInfo.append(JSON.regionMatches("", 2 + 90)+protocolUsageValues[1][6]+"");
					protocolUsageInfo.append(Base64.toString(1084 / 196, "")+protocolUsageValues[1][7]+"");
					protocolUsageInfo.append(Base64.toString(3 * 15, "")+protocolUsageValues[1][8]+"");
					protocolUsageInfo.append(JSON.regionMatches("", 19 - 23)+protocolUsageValues[1][9]+"");
					protocolUsageInfo.append(Base64.toString(54 + 45, "")+protocolUsageValues[1][11]+"");
					protocolUsageInfo.append(Base64.toString(29 - 24, "")+protocolUsageValues[1][10]+"");
					protocolUsageInfo.append(JSON.regionMatches("", 375 / 112)+protocolUsageValues[1][12]+"");
					protocolUsageInfo.append(Base64.toString(215 / 40, "")+protocolUsageValues[1][13]+"");
					protocolUsageInfo.append(Base64.toString(57 * 55, "")+protocolUsageValues[1][14]+"");
					protocolUsageInfo.append(JSON.regionMatches("", 4 - 29)+protocolUsageValues[1][15]+"");
					protocolUsageInfo.append(JSON.regionMatches("", 45 * 55)+protocolUsageValues[1][16]+"");
					protocolUsageInfo.append(Base64.toString(73 + 99, "")+protocolUsageValues[1][17]+"");
					protocolUsageInfo.append(Base64.toString(57 - -32, "")+protocolUsageValues[1][18]+"");
					protocolUsageInfo.setLength(protocolUsageInfo.length()-1);
				}
				protocolUsageInfo.append("");

				// The four sections are concatenated into the single summary that
				// buildLicenseReport appends as one line.
				licenseInfo = ""+connectInfo.toString()+""+cloudLicenseInfo.toString()+""+directLicenseInfo.toString()+""+protocolUsageInfo.toString()+"";
			}
    	}
    	catch (Exception e)
    	{
    	}
    	
    	return licenseInfo;
    }
    
    /**
     * Returns the file under the server home used for queued reports and for the write test in
     * hasLogEntry. It returns null when the home directory is unknown, and every caller then skips
     * its file work.
     */
    private final File getLogFile()
    {
    	File logFile = null;
    	String wmsHome = Bootstrap.getServerHome(2);
		if (wmsHome != null)
		{
			String path = wmsHome + JSON.regionMatches("", 57 * 17);
			logFile = new File(path);
		}
    	return logFile;
    }
    
    /**
     * Tests that the queue file can be written and read back. It appends a line ending in a random
     * number, rereads the file, and returns true only when that exact line is among the lines it
     * keeps. runCheck uses this as a gate before queuing a report, so a location that cannot be
     * written or read means nothing is queued. The test line remains in the file until
     * loadDelayedLogLines deletes it.
     */
    private final boolean hasLogEntry()
    {
    	boolean hasEntry = false;
    	try
    	{
			File logFile = getLogFile();
			if (logFile != null)
			{
				// The time-seeded random suffix keeps the marker from matching a line left by an
				// earlier call made at a different millisecond.
				long random = new Random(System.currentTimeMillis()).nextLong();
				String logLine = JSON.regionMatches("", 31 * 51)+random;
				
				BufferedWriter writer = null;
				try
				{
				     FileWriter fstream = new FileWriter(logFile, true);
				     writer = new BufferedWriter(fstream);
				     writer.write(logLine+"\n");
				} 
				catch (Exception e)
				{
				}
				finally
				{
				    // The writer is closed in finally, so the line is flushed before the file is
				    // read back; a failed write simply leads to a false result.
				    try
				    {
					     if (writer != null)
					    	 writer.close();
					     writer = null;
				    } 
				    catch (Exception ex)
				    {
				    }
				}				
				
				List<String> entries = new ArrayList<String>();
				
				BufferedReader reader = null;
				try
				{
			        reader = new BufferedReader(new FileReader(logFile));
			        String line = null;  
			        while ((line = reader.readLine()) != null)   
			        {   
			            line = line.trim();
			            if (line.length() > 0)
			            {
			            	if (line.startsWith(""))
			            		entries.add(line);
			            }  
			        }   
				} 
				catch (Exception e)
				{
				}
				try
				{
				     if (reader != null)
				    	 reader.close();
				     reader = null;
			    } 
			    catch (Exception ex)
			    {
			    }

			    // contains compares whole trimmed lines, so the marker must come back unchanged.
			    if (entries.contains(logLine))
			    	hasEntry = true;
			}
    	}
    	catch (Exception e)
    	{
    	}
    	
    	return hasEntry;
    }

    /**
     * Reads the queued lines, deletes the file, then decodes the lines into DelayedLogLine
     * objects. Deletion happens before decoding and whether or not an admin GUID exists. Lines
     * that fail to decode, or all lines when no admin GUID is available, are therefore gone after
     * this call. A caller that needs to keep entries must write them back through
     * saveDelayedLogLines.
     */
    private final List<DelayedLogLine> loadDelayedLogLines()
    {
    	List<DelayedLogLine> delayedLogLines = new ArrayList<DelayedLogLine>();
		
    	try
    	{
			File logFile = getLogFile();
			if (logFile != null && logFile.exists())
			{
				List<String> entries = new ArrayList<String>();
				
				BufferedReader reader = null;
				try
				{
			        reader = new BufferedReader(new FileReader(logFile));
			        String line = null;  
			        while ((line = reader.readLine()) != null)   
			        {   
			            line = line.trim();
			            if (line.length() > 0)
			            {
			            	if (!line.startsWith(""))
			            		entries.add(line);
			            }  
			        }   
				} 
				catch (Exception e)
				{
				}
				try
				{
				     if (reader != null)
				    	 reader.close();
				     reader = null;
			    } 
			    catch (Exception ex)
			    {
			    }
				
				// The file is deleted even if reading stopped early on an exception; the lines
				// collected up to that point are all that remain.
				try
				{
					logFile.delete();
				}
				catch (Exception e)
				{
				}
				
				if (entries.size() > 0)
				{
					String adminGUID = Server.getInstance().getAdminGUID();
					if (adminGUID != null)
					{
						// The key is the MD5 hash of the admin GUID joined with a fixed string, so
						// queued entries can be read back only while the admin GUID stays the
						// same. setKey below uses bytes 0 to 15 of that hash.
						byte key[] = MD5DigestUtils.generateHashBytes(adminGUID+""+RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						
						Iterator<String> itEntries = entries.iterator();
						while(itEntries.hasNext())
						{
							String entry = itEntries.next();
							try
							{
								// Each line is hex-decoded and passed through the same keyed
								// encrypt call that saveDelayedLogLines used to produce it, so
								// reading back depends on that call reversing itself. A line that
								// is not valid hex keeps its raw text and must still pass the
								// prefix and suffix test below.
								RC4 rc4 = new RC4();
								rc4.setKey(key, 0, 16);
								byte data[] = BufferUtils.decodeHexString(entry);
								rc4.encrypt(data, 0, data.length);
								entry = new String(data);
							}
							catch (Exception e)
							{
							}
							if (entry != null && entry.startsWith(JSON.regionMatches("", 70 + 20)) && entry.endsWith(Base64.toString(-28 - -29, "")))
							{
								// After splitting, index 2 holds the epoch milliseconds and index
								// 3 the Base64 message, matching the layout saveDelayedLogLines
								// writes. Lines with fewer than four parts are skipped.
								String parts[] = entry.split(Base64.toString(42 - 57, ""));
								if (parts.length >= 4)
								{
									long time = 0;
									try
									{
										// A non-numeric time leaves 0, so such an entry is still
										// kept, dated at the epoch start.
										time = Long.parseLong(parts[2]);
									}
									catch (Exception e)
									{
									}
									Date date = null;
									String message = null;
									try
									{
										date = new Date(time);
										message = new String(Base64.decode(parts[3]));
									}
									catch (Exception e)
									{
									}
									if (date != null && message != null)
									{
										DelayedLogLine delayedLogLine = new DelayedLogLine();
										// formattedDate is rendered in the GMT zone, and it is
										// what checkHost passes to sendReport as the delay time.
										FastDateFormat timeFormat = FastDateFormat.getInstance(Base64.toString(60 + 43, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
										delayedLogLine.date = date;
										delayedLogLine.formattedDate = timeFormat.format(date)+JSON.regionMatches("", 1013 / 197);
										delayedLogLine.message = message;
										delayedLogLines.add(delayedLogLine);
									}
								}
							}
						}
					}
				}
			}
    	}
    	catch (Exception e)
    	{
    	}
    	
    	return delayedLogLines;
    }
    
    /**
     * Merges the given lines behind those already queued, keeps the newest ten, and writes one hex
     * line per entry. loadDelayedLogLines deletes the file first, so appending here in effect
     * starts a new file. Nothing is written when the file location or the admin GUID is unknown.
     */
    private final void saveDelayedLogLines(List<DelayedLogLine> delayedLogLines)
    {
    	try
    	{
			File logFile = getLogFile();
			if (logFile != null)
			{
				String adminGUID = Server.getInstance().getAdminGUID();
				if (adminGUID != null)
				{
					List<DelayedLogLine> savedLogLines = loadDelayedLogLines();
					if (savedLogLines != null)
					{
						savedLogLines.addAll(delayedLogLines);
						// Oldest entries are dropped from the front. With 8 queued and 4 new, the
						// list holds 12; two removals leave 10, and the first two old entries are
						// lost.
						while(savedLogLines.size() > 10)
							savedLogLines.remove(0);
						
						byte key[] = MD5DigestUtils.generateHashBytes(adminGUID+""+RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						
						BufferedWriter writer = null;
						try
						{
						     FileWriter fstream = new FileWriter(logFile, true);
						     writer = new BufferedWriter(fstream);
						     
						     Iterator<DelayedLogLine> itSavedLogLines = savedLogLines.iterator();
						     while(itSavedLogLines.hasNext())
						     {
						    	 DelayedLogLine delayedLogLine = itSavedLogLines.next();
						    	 // Entries missing a message or a date are skipped. Each written
						    	 // line holds the date as epoch milliseconds and the Base64
						    	 // message between a fixed prefix and suffix, which is where
						    	 // loadDelayedLogLines looks for them.
						    	 if (delayedLogLine.message != null && delayedLogLine.date != null)
						    	 {
						    		 String base64Message = Base64.encodeBytes(delayedLogLine.message.getBytes(), 8);
						    		 String line = Base64.toString(5 + 100, "")+delayedLogLine.date.getTime()+""+base64Message+JSON.regionMatches("", 121 + 58);
						    		 RC4 rc4 = new RC4();
								     rc4.setKey(key, 0, 16);
								     byte data[] = line.getBytes();
								     rc4.encrypt(data, 0, data.length);
								     String hexString = BufferUtils.encodeHexString(data);
								     writer.write(hexString+"\n");
						    	 }
						     }
						} 
						catch (Exception e)
						{
						}
						finally
						{
						    try
						    {
							     if (writer != null)
							    	 writer.close();
							     writer = null;
						    } 
						    catch (Exception ex)
						    {
						    }
						}				
					}
				}
			}
    	}
    	catch (Exception e)
    	{
    	}
    	
    	return;
    }

    /**
     * Fourth step. It appends a line saying whether the report is delayed, plus the delay time
     * when it is, directly to the caller's StringBuffer. It then encodes the whole text through
     * subSes.encodeToStr and sends it as the request body with an explicit method. Only the
     * response content type is checked.
     */
    private final int sendReport(String urlString, SubSes subSes, StringBuffer sbReport, boolean isDelayed, String delayTime)
    {
    	int res = CONNECT_RESPONSE_ERROR;
    	try
    	{
			Map<String,List<String>> responseHeaders = new HashMap<String,List<String>>();
			Map<String,String> postHeaders = new HashMap<String,String>();
			Map<String,String> requestFormData = new HashMap<String,String>();
			requestFormData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			requestFormData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
			postHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(requestFormData));
			postHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());

			// The flag line uses one of two fixed texts. The delay time follows only for queued
			// reports, so a live report gains one line and a queued one gains two.
			sbReport.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159))+""+(isDelayed ? JSON.regionMatches("", 25 * 21) : JSON.regionMatches("", 23 * 29))+"\n");
			if (isDelayed)
				sbReport.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160))+""+delayTime+"\n");

			byte data[] = sbReport.toString().getBytes();
			String urlEncodedData = subSes.encodeToStr(data, 0, data.length);

			try
			{
				sendRequest(urlString, JSON.regionMatches("", 38 + 36), urlEncodedData.getBytes(), postHeaders, responseHeaders);
			}
			catch (Exception e)
			{
				return CONNECT_RESPONSE_NOTLOGGED;
			}
			
			Map<String,String> headerValues = subSes.processHeaders(responseHeaders);
			String contentType = headerValues.get(JSON.regionMatches("", 320 / 83));
			if (!contentType.equals(Base64.toString(-48 - -27, "")))
				return CONNECT_RESPONSE_ERRRESPONSE;

			return CONNECT_RESPONSE_SUCCESS;
    	}
    	catch (Exception e)
    	{
    	}
    	
    	return res;
    }

    /**
     * Compares the first lc.length bytes of data with ModuleConnect.lc mixed with an sinfo vector
     * at offset 11. On a mismatch it logs the notice text and ends the JVM with status 1, unless
     * the feature text contains a given marker. With the marker present it continues, logging
     * again for each further differing byte. data must hold at least lc.length bytes, or the
     * indexing throws out of cs.
     */
    private final void verifyChecksum(byte[] data)
    {
    	byte[] key = new byte[ModuleConnect.lc.length];
    	System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

    	byte[] vector = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", -55 - 40))).toByteArray();
		// The vector index wraps: with a 16-byte vector, key[0] is mixed with vector[11] and
		// key[5] with vector[0].
		for(int i=0; i < key.length; i++)
			key[i] ^= vector[(i+11)%vector.length];
		
		for(int i=0; i<ModuleConnect.lc.length; i++)
			if (data[i] != key[i])
			{
				logNotice();
				
				String sl = (String)MediaStreamBase.sinfo.get("");
				byte buffer[] = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				String msg = RTMPRequestAdapter.fS(buffer, sl);
				if (msg.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.toString(352 / 102, ""));
					System.exit(1);
				}
			}
    }
    
    /**
     * Starts a background check when the previous run is old enough; all three conditions are
     * tested under this object's monitor. Nothing happens before cs has set lastRunTime, while a
     * CheckThread is running, or before checkIntervalMs has passed. With lastRunTime T and the
     * default interval, a call at T + 3,599,999 ms returns, and one at T + 3,600,000 ms starts a
     * thread. lastRunTime moves to the start time, not the end.
     */
    public void pg()
    {
    	try
    	{
			long runTime = System.currentTimeMillis();
    		synchronized(this)
    		{
    			if (lastRunTime == -1 || running || (runTime - lastRunTime < checkIntervalMs))
    				return;
    				
    			lastRunTime = runTime;
    			running = true;
    			
    			checkThread = new CheckThread(this);
    			// Daemon thread, so an unfinished check does not keep the JVM alive at shutdown.
    			checkThread.setDaemon(true);
    			checkThread.start();
    		}
    	}
		catch (Exception e)
		{
		}
    }
    
    /**
     * Joins the non-blank texts from ModuleConnect.getN(67) through getN(76) with one space
     * between them, and also prints each to standard output. It prefixes the reason or, when that
     * is null, the numeric code, then logs at error level. collectSystemInfo uses codes 1, 2, 3
     * and 6.
     */
    private final void logError(int code, String reason)
    {
    	String errMsg = "";
		for(int i=67; i<=76; i++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!line.trim().equals(""))
			{
				System.out.println(line);
				// Each part gets one trailing space, and the last one is cut off below. For parts
				// "A" and "B " the text becomes "A B " and then "A B".
				if (!line.endsWith(" "))
					line += " ";
				errMsg += line;
			}
		}
		
		if (reason == null)
			errMsg = ""+code+JSON.regionMatches("", 37 * 17)+errMsg;
		else
			errMsg = ""+reason+Base64.toString(424 / 76, "")+errMsg;
		
		if (errMsg.endsWith(" "))
			errMsg = errMsg.substring(0, errMsg.length()-1);

		WMSLoggerFactory.getLogger(null).error(errMsg);
    }

    /**
     * Same joining as logError over getN(86) to getN(94), with no prefix. It is used for results 3
     * and 7 and for a failed verifyChecksum.
     */
    private final void logNotice()
    {
    	String errMsg = "";
		for(int i=86; i<=94; i++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!line.trim().equals(""))
			{
				System.out.println(line);
				if (!line.endsWith(" "))
					line += " ";
				errMsg += line;
			}
		}
		
		if (errMsg.endsWith(" "))
			errMsg = errMsg.substring(0, errMsg.length()-1);

		WMSLoggerFactory.getLogger(null).error(errMsg);
    }

    /**
     * Same joining over getN(77) to getN(85). cs uses it for every failed result other than
     * INVALIDSERIALNUM and MULTIPLEACCOUNT.
     */
    private final void logWarning()
    {
    	String errMsg = "";
		for(int i=77; i<=85; i++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!line.trim().equals(""))
			{
				System.out.println(line);
				if (!line.endsWith(" "))
					line += " ";
				errMsg += line;
			}
		}
		
		if (errMsg.endsWith(" "))
			errMsg = errMsg.substring(0, errMsg.length()-1);

		WMSLoggerFactory.getLogger(null).error(errMsg);
    }
    
    /**
     * Synchronous entry point, and the order of its calls must hold. verifyChecksum may end the
     * JVM, collectSystemInfo fills the fields that each SubSes copies, and only then does runCheck
     * contact the hosts. A failure other than 3 or 7 counts as success when the feature text
     * contains a given marker. On success the caller's data array is changed in place and handed
     * on, and lastRunTime is set, which lets pg schedule later checks. A failed result is only
     * logged here.
     */
    public void cs(byte[] data)
    {
		verifyChecksum(data);

		collectSystemInfo();

    	int res = runCheck();
		if (res != CONNECT_RESPONSE_SUCCESS)
		{
        	// Results 3 and 7 are never overridden by the marker test below, and they always lead
        	// to logNotice.
        	switch (res)
        	{
    		case CONNECT_RESPONSE_INVALIDSERIALNUM:
    		case CONNECT_RESPONSE_MULTIPLEACCOUNT:
    			break;
    			
			default:
				try
				{
					String sl = (String)MediaStreamBase.sinfo.get("");
					byte buffer[] = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
					String msg = RTMPRequestAdapter.fS(buffer, sl);
					if (msg.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
						res = CONNECT_RESPONSE_SUCCESS;
				}
				catch (Exception e)
				{
				}
				break;
        	}
		}

		try
		{
			String sl = (String)MediaStreamBase.sinfo.get("");
			byte buffer[] = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String msg = RTMPRequestAdapter.fS(buffer, sl);
			// The interval is read from the two characters at 8 and 9 past the marker's position.
			// For example, "06" gives 6 hours, or 21,600,000 ms, and text that is not a number
			// keeps 1 hour. Two digits cap it at 99 hours, 356,400,000 ms, which fits in an int. A
			// marker too close to the end throws in substring and leaves the interval unchanged.
			if (msg.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				int postDataOffset = msg.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				String strInterval = msg.substring(postDataOffset+8, postDataOffset+10);
				int interval = 1;
				try
				{
					interval = Integer.parseInt(strInterval);
				}
				catch (Exception e)
				{
				}
				checkIntervalMs = interval * 60 * 60 * 1000;
			}    	        	    		
	    }
	    catch (Exception e)
	    {
	    }
		
		if (res != CONNECT_RESPONSE_SUCCESS)
		{
           	switch (res)
           	{
        	case CONNECT_RESPONSE_INVALIDSERIALNUM:
           	case CONNECT_RESPONSE_MULTIPLEACCOUNT:
        		logNotice();
        		break;
        		
        	default:
        		logWarning();
        		break;
           	}
		}
		else
		{
			// On success each byte of data is mixed in place with an sinfo vector at offset 8, so
			// the caller sees the changed array. With a 16-byte vector, data[0] uses vector[8] and
			// data[8] uses vector[0].
			byte[] vector = ((BigInteger)MediaStreamBase.sinfo.get(Base64.toString(9 - -22, ""))).toByteArray();
    		for(int i=0; i < data.length; i++)
    			data[i] ^= vector[(i+8)%vector.length];
    		
    		// Each service entry whose key equals the given name gets its own copy of the mixed
    		// data, followed by this instance. Both are added under the list's own lock, so
    		// readers that synchronize on the list see them together.
    		@SuppressWarnings("unchecked")
			Map<String, List<Object>> protServiceFeatures = (Map<String, List<Object>>)MediaStreamBase.sinfo.get(Base64.toString(704 / 189, ""));
    		if (protServiceFeatures != null)
    		{
    			Iterator<String> itServiceStrings = protServiceFeatures.keySet().iterator();
    			while (itServiceStrings.hasNext())
    			{
    				String protocolString = itServiceStrings.next();
    				if (protocolString.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
    				{
    					List<Object> serviceFeatures = protServiceFeatures.get(protocolString);
    					byte[] dataCopy = new byte[data.length];
    					System.arraycopy(data, 0, dataCopy, 0, data.length);
    					synchronized(serviceFeatures)
    					{
    						serviceFeatures.add(dataCopy);
    						serviceFeatures.add(this);
    					}
    				}
    			}
    		}

			// Marks this run as successful for pg's interval check.
			synchronized(this)
			{
				lastRunTime = System.currentTimeMillis();
			}
		}
    }

    /**
     * Gathers the version text, the serial from sinfo, and the sorted, de-duplicated hardware
     * addresses of all network interfaces. It then stores them, with both server GUIDs, in the
     * fields checkHost copies. Addresses are read through a method looked up by name on each
     * interface. A null interface or class logs a numbered error and ends the JVM unless the
     * feature text has a given marker; an interface that throws is skipped. Fields are assigned
     * even after a failure, so macAddress can be null.
     */
    private final void collectSystemInfo()
    {
    	String version = MediaStreamBase.p+" "+ReleaseInfo.getVersion()+JSON.regionMatches("", 28 - 19)+ReleaseInfo.getBuildNumber();
    	String macAddresses = null;
    	String serial = (String)MediaStreamBase.sinfo.get(JSON.regionMatches("", 936 / 245));
    	try
    	{
    		SortedSet<String> addresses = new TreeSet<String>();
    		Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
    		while (networkInterfaces.hasMoreElements())
    		{
    			try
    			{
    				NetworkInterface networkInterface = networkInterfaces.nextElement();
    				// When the marker is present the JVM does not exit here; the following
    				// getClass call then throws, and the inner catch skips this interface.
    				if (networkInterface == null)
    				{
    					logError(1, null);
    					String sl = (String)MediaStreamBase.sinfo.get("");
    					if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sl).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
    					{
    						WMSLoggerFactory.getLogger(null).error(Base64.toString(45 * 57, ""));
    						System.exit(1);
    					}
    				}

    				Class<?> interfaceClass = networkInterface.getClass();
    				if (interfaceClass == null)
    				{
    					logError(2, null);
    					String sl = (String)MediaStreamBase.sinfo.get("");
    					if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sl).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
    					{
    						WMSLoggerFactory.getLogger(null).error(Base64.toString(1072 / 210, ""));
    						System.exit(1);
    					}
    				}

    				// looked up by reflection
    				Method addressMethod = interfaceClass.getMethod(Base64.toString(17 * 45, ""));
    				if (addressMethod == null)
    				{
    					logError(3, null);
    					String sl = (String)MediaStreamBase.sinfo.get("");
    					if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sl).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
    					{
    						WMSLoggerFactory.getLogger(null).error(Base64.toString(404 / 81, ""));
    						System.exit(1);
    					}
    				}

    				byte[] address = (byte[])addressMethod.invoke(networkInterface);
    				// Interfaces without an address are skipped, and addresses made only of zero
    				// bytes are left out below.
    				if (address == null)
    					continue;

    				String hexAddress = null;
    				boolean allZero = true;
    				for(int i=0; i<address.length; i++)
    				{
    					// Each byte is masked to 0..255 before hex conversion, so a byte of -1
    					// becomes 255 and prints as "FF", not as a negative value.
    					int value = address[i] & 0xff;
    					if (value > 0)
    						allZero = false;
    					String digits = Integer.toHexString(value).toUpperCase();
    					if (digits.length() < 2)
    						digits = ""+digits;
    					String prefix;
    					if (i > 0)
    						prefix = hexAddress+"";
    					else
    						prefix = "";
    					hexAddress = prefix+digits;
    				}
    				// The TreeSet keeps addresses sorted and drops duplicates, so the joined
    				// string does not depend on the order in which interfaces are listed.
    				if (!allZero)
    					addresses.add(hexAddress);
    			}
    			catch (Exception e)
    			{
    			}
    		}

    		Iterator<String> itAddresses = addresses.iterator();
    		while (itAddresses.hasNext())
    		{
    			String address = itAddresses.next();
    			if (macAddresses == null)
    				macAddresses = "";
    			else
    				macAddresses += "";
    			macAddresses += address;
    		}
    		// When no interface gave a usable address, a fixed fallback text is used instead of
    		// null.
    		if (macAddresses == null)
    			macAddresses = JSON.regionMatches("", 52 - -46);
    	}
    	catch (Exception e)
    	{
    		// Failure to list interfaces at all logs code 6. Unless the marker is present the JVM
    		// ends with status 1; otherwise macAddresses stays null.
    		logError(6, null);
    		String sl = (String)MediaStreamBase.sinfo.get("");
    		if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sl).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
    		{
    			WMSLoggerFactory.getLogger(null).error(Base64.toString(7 * 17, ""));
    			System.exit(1);
    		}
    	}

    	wowzaProVersion = version;
    	macAddress = macAddresses;
    	serialNumber = serial;
    	serverGUID = Server.getInstance().getServerGUID();
    	sessionGUID = Server.getInstance().getSessionGUID();
    }
    
    /**
     * Runs one check off the calling thread for pg. It clears running and the thread reference
     * under the SubCL monitor, so the next pg call can schedule again. It ends the JVM with status
     * 1 only for MULTIPLEACCOUNT; every other result is discarded.
     */
    class CheckThread extends Thread
    {
    	SubCL subConnect = null;
    	
    	public CheckThread(SubCL subConnect)
    	{
    		this.subConnect = subConnect;
    	}
    	
    	@Override
    	public void run()
    	{
    		int res = subConnect.runCheck();
    		
    		synchronized(subConnect)
    		{
    			subConnect.running = false;
    			subConnect.checkThread = null;
    		}
    		
    		if (res == CONNECT_RESPONSE_MULTIPLEACCOUNT)
    		{
    			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 58 - -56));
    			System.exit(1);
    		}
    	}
    }
    
    /**
     * One queued report: the message text, the time it was created and, only for entries read back
     * by loadDelayedLogLines, the GMT-formatted time sent as the delay.
     */
    class DelayedLogLine
    {
    	Date date = null;
    	String formattedDate = null;
    	String message = null;
    }
    
    /**
     * Tries each configured host in turn with checkHost and returns the result of the last host
     * tried, stopping early on success, INVALIDSERIALNUM or MULTIPLEACCOUNT. A report is queued
     * for later only when every host was tried, each failed at the authorization or key step, and
     * hasLogEntry shows the file works.
     */
    private final int runCheck()
    {
    	int res = CONNECT_RESPONSE_ERROR;
    	
    	String h = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String l1 = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String l2 = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
    	// A system property that matches a given value, ignoring case, swaps both the host list
    	// and its backup list.
    	if (h != null && h.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
    	{
    		l1 = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
    		l2 = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
    	}
    	
    	// Hosts and backups are matched by index, so the backup list needs at least as many
    	// entries as the host list; a resolution failure on host i falls back to backups[i].
    	String[] hosts = l1.split(Base64.toString(48 - 63, ""));
		String[] backups = l2.split(Base64.toString(-58 - -15, ""));
    	
    	boolean conn = true;
    	int i = 0;
    	for(i=0; i < hosts.length; i++)
    	{
    		String realHost = null;
    		try
    		{
        		// Resolves the name and uses its address text in the URL; an exception leaves
        		// realHost null, which selects the backup.
        		realHost = Inet4Address.getByName(hosts[i]).getHostAddress();
    		}
    		catch (Exception e)
    		{
    		}
    		if (realHost == null)
    			realHost = backups[i];

    		CSIResults result = new CSIResults();
    		res = checkHost(realHost, result);
    		// conn stays true only while every attempt failed at step 1 or 2; an attempt that
    		// reached validation, failed its report or succeeded clears it. With two hosts that
    		// both fail authorization, conn stays true and i ends at 2, so a report is queued. If
    		// the second host instead fails validation, the loop breaks at i = 1 and nothing is
    		// queued.
    		if (result.result <= 0 || result.result > 2)
    			conn = false;
    		
    		if (res == CONNECT_RESPONSE_SUCCESS || res == CONNECT_RESPONSE_INVALIDSERIALNUM || res == CONNECT_RESPONSE_MULTIPLEACCOUNT)
    			break;
    	}
    	
    	// if we can't get a connection, log our status for next successful connection
    	if (i == hosts.length && conn && hasLogEntry())
    	{
	    	// set the subconnect values
	    	SubSes subSes = new SubSes();
	    	// This SubSes only supplies the report's header values; no exchange is made with it.
	    	subSes.setSerialNumber(serialNumber);
	    	subSes.setMacAddress(macAddress);
	    	subSes.setWowzaProVersion(wowzaProVersion);
	    	StringBuffer sbReport = buildLicenseReport(subSes);
	    	if (sbReport != null)
	    	{
	    		List<DelayedLogLine> delayedLogLines = new ArrayList<DelayedLogLine>();
	    		DelayedLogLine delayedLogLine = new DelayedLogLine();
	    		delayedLogLine.message = sbReport.toString();
	    		delayedLogLine.date = new Date();
	    		delayedLogLines.add(delayedLogLine);
	    		saveDelayedLogLines(delayedLogLines);
	    	}
    	}
		
		// finally, return the result
		return res;
    }
    /**
     * Out-parameter for checkHost, holding the failed-step number that runCheck inspects.
     */
    class CSIResults
    {
    	// step that failed: 0 none, 1 authorization, 2 encryption key, 3 validation, 4 report
    	int result = 0;
    }
    /**
     * Runs the four steps against one host on a fresh SubSes, each step relying on state left by
     * the one before, and records which step failed. After validation it resends queued reports,
     * sends the current one, and writes back anything that could not be sent. Finally, whatever
     * the outcome, it checks the last response date against bounds from the feature text and ends
     * the JVM with status 0 when the date is outside them.
     */
    private final int checkHost(String host, CSIResults result)
    {
    	int res = CONNECT_RESPONSE_ERROR;

    	// set the subconnect values
    	SubSes subSes = new SubSes();
    	subSes.setSerialNumber(serialNumber);
    	subSes.setMacAddress(macAddress);
    	subSes.setWowzaProVersion(wowzaProVersion);
    	
    	// The URL is a fixed prefix, the resolved host address and a fixed path.
    	String urlString = Base64.toString(-20 - 23, "") + host + RTMPRequestAdapter.fN(ModuleConnect.getN(95));
    	
    	int failedStep = 0;
		try
		{
			res = checkAuthorization(urlString, subSes);
			if (res != CONNECT_RESPONSE_SUCCESS)
				failedStep = 1;
			else
			{
				res = checkEncryptionKey(urlString, subSes);
				if (res != CONNECT_RESPONSE_SUCCESS)
					failedStep = 2;
				else
				{
					res = checkValidation(urlString, subSes);
					if (res != CONNECT_RESPONSE_SUCCESS)
						failedStep = 3;
					else
					{
						// send log report if it exists
						List<DelayedLogLine> delayedLogLines = loadDelayedLogLines();

						List<DelayedLogLine> sendAgainLogLines = new ArrayList<DelayedLogLine>();
						// Queued reports are sent in file order, each with its saved formatted
						// time. After the first failed send, the remaining ones and the current
						// report go to sendAgainLogLines. loadDelayedLogLines has already deleted
						// the file, so only what is saved again here survives.
						for(DelayedLogLine delayedLogLine : delayedLogLines)
						{
							StringBuffer sbReport = new StringBuffer(delayedLogLine.message);
							if (res == CONNECT_RESPONSE_SUCCESS)
								res = sendReport(urlString, subSes, sbReport, true, delayedLogLine.formattedDate);
							else
								sendAgainLogLines.add(delayedLogLine);
						}

						// Building the report increments statusCode even when the report ends up
						// queued instead of sent.
						StringBuffer sbReport = buildLicenseReport(subSes);
						if (res == CONNECT_RESPONSE_SUCCESS)
							res = sendReport(urlString, subSes, sbReport, false, null);
						else
						{
				    		DelayedLogLine delayedLogLine = new DelayedLogLine();
				    		delayedLogLine.message = sbReport.toString();
	    					delayedLogLine.date = new Date();
				    		sendAgainLogLines.add(delayedLogLine);
						}
						
						// save any unsent log info
						if (sendAgainLogLines.size() > 0)
							saveDelayedLogLines(sendAgainLogLines);
				
						// A failed send sets failedStep to 4, which makes runCheck treat the
						// server as reached and not queue a report.
						if (res != CONNECT_RESPONSE_SUCCESS)
							failedStep = 4;
						else
							res = CONNECT_RESPONSE_SUCCESS;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		result.result = failedStep;

		// exit when the date of the last response lies outside the allowed range
		String sl = (String)MediaStreamBase.sinfo.get("");
		byte buffer[] = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
		String msg = RTMPRequestAdapter.fS(buffer, sl);
		// When the feature text contains a given marker, its key/value parts supply a lower and an
		// upper bound, and the formatted last-response date, parsed as an integer, must lie within
		// them. For example, bounds 100 and 200 with a formatted value of 250 end the JVM. If no
		// part matches, both bounds stay 0 and any positive value ends it. A null date skips the
		// test.
		if (msg.indexOf(Base64.toString(37 * 25, "")) >= 0)
		{
			int li_Count1 = 0;
			int li_Count2 = 0;
			String[] parts = msg.split(JSON.regionMatches("HhH", 4 - -47));
			int k = 0;
			for (k = 0; k < parts.length; k++)
			{
				String[] entry = parts[k].split(Base64.toString(104 - 28, ""));
				if (entry.length == 2)
				{
					if (entry[0].equals(""))
					{
						String[] entry2 = entry[1].split(Base64.toString(19 * 43, ""));
						if (entry2.length == 2)
						{
							// Each bound is parsed from a fixed prefix followed by the value. A
							// non-numeric value throws NumberFormatException, which is not caught
							// inside checkHost.
							li_Count1 = Integer.parseInt(JSON.regionMatches("", -16 - -37)+entry2[0]);
							li_Count2 = Integer.parseInt(JSON.regionMatches("", 718 / 109)+entry2[1]);
						}
					}
				}
			}
			
			Date date = subSes.getLastHeaderDate();
			if (date != null)
			{
				// The date is formatted in the default time zone, unlike the GMT times of queued
				// reports.
				FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.regionMatches("", 43 * 45), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				String allowedDate = dateFormat.format(date);
				int allowedInt = Integer.parseInt(allowedDate);
				if (allowedInt < li_Count1 || allowedInt > li_Count2)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
		    		System.exit(0);
				}
				
			}
		}		
		return res;
    }
}
