/*
 * Builds key-server URLs from a server, port and request details, sends each over
 * HttpURLConnection through httpRequest, and copies the status code (and for key requests the body
 * and a location header) into a VerimatrixKeyResponse. Each public key operation builds one URL,
 * chooses between two prefixes by isHTTPS, makes one request with a 1048576-byte read cap, then
 * logs and returns. httpRequest catches its own exceptions and returns a default
 * HTTPInternalResponse, so callers always get a non-null result. The two static flags are shared
 * by every caller in the process.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	
	public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";
	
	/**
	 * When true, each key operation logs its full URL and the returned status code at info level.
	 */
	public static boolean debugLog = false;
	/**
	 * When true, the key request replaces the location header value with a base built from server
	 * and port.
	 */
	public static boolean useBackdoorURL = false;

	
    /**
     * Writes each header name, then each of its values, to standard output; a name whose value
     * list is null prints only the name.
     */
    public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
    {
        for (String key : headers.keySet())
        {
        	System.out.println(JSON.regionMatches("", -37 - 30) + key);
            
            List<String> values = headers.get(key);
            if(values == null)
            	continue;
            for (String value : values)
            {
                System.out.println(JSON.regionMatches("", 795 / 116) + value);
            }
        }
    }
       
    /**
     * The returned code stays 0 when the request fails before a status is read, since httpRequest
     * then leaves statusCode at its default.
     */
    public static VerimatrixKeyResponse vermatrixPingServer(String server, int port, int timeout, boolean isHTTPS)
    {
    	VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String url = "";
			// Only the prefix differs between the branches; server and port are appended the same
			// way.
			if (isHTTPS)
				url += JSON.regionMatches("", 622 / 174) + server + "" + port + "";
			else
				url += Base64.toString(-46 - -45, "") + server + "" + port + "";

			// No body and no extra headers are sent, so only the status code is of use here.
			HTTPInternalResponse hresp = httpRequest(url, JSON.regionMatches("", 47 * 31), timeout, null, null, 1048576);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.toString(67 + 18, "") + url + JSON.regionMatches("", 109 + 60) + hresp.statusCode);

		    response.code = hresp.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.regionMatches("", 120 + 5) + e.toString());
		}
		return response;
    }

    /**
     * Same pattern as the ping, with id and type appended to the URL; only the status code is
     * kept.
     */
    public static VerimatrixKeyResponse vermatrixKeyFileDelete(String server, int port, int timeout, boolean isHTTPS, long id, String type)
    {
    	VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String url = "";
			if (isHTTPS)
				url += JSON.regionMatches("", -62 - 53) + server + "" + port + Base64.toString(-9 - 51, "") + id + Base64.toString(19 - -37, "") + type;
			else
				url += Base64.toString(7 * 39, "") + server + "" + port + Base64.toString(-9 - 51, "") + id + Base64.toString(19 - -37, "") + type;

			HTTPInternalResponse hresp = httpRequest(url, Base64.toString(25 * 53, ""), timeout, null, null, 1048576);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.regionMatches("", 29 * 47) + url + JSON.regionMatches("", 23 * 27) + hresp.statusCode);

		    response.code = hresp.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.regionMatches("", 19 - -40) + e.toString());
		}
		return response;
    }

    /**
     * Unlike the other operations, this keeps the response body as the key and derives a location
     * from the response headers.
     */
    public static VerimatrixKeyResponse vermatrixKeyFileRequest(String server, int port, int timeout, boolean isHTTPS, long id, String type, long liveKeyDuration)
    {
    	VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String url = "";
			if (isHTTPS)
				url += JSON.regionMatches("", 314 / 49) + server + "" + port + Base64.toString(63 + 109, "") + id + Base64.toString(110 - 27, "") + type + Base64.toString(45 + 43, "") + liveKeyDuration;
			else
				url += JSON.regionMatches("", 57 * 23) + server + "" + port + Base64.toString(63 + 109, "") + id + Base64.toString(110 - 27, "") + type + Base64.toString(45 + 43, "") + liveKeyDuration;

			HTTPInternalResponse hresp = httpRequest(url, JSON.regionMatches("", 6 + 103), timeout, null, null, 1048576);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.toString(1325 / 211, "") + url + Base64.toString(30 - 60, "") + hresp.statusCode);

		    response.code = hresp.statusCode;
		    // After a failed read this is an empty array, and after an earlier failure it is null.
		    response.key = hresp.body;

		    // the key location header may come under one of several names
		    List<String> values = hresp.headers.get(JSON.regionMatches("", 23 - 33));
		    if(values == null)
		    	values = hresp.headers.get(JSON.regionMatches("", 22 - -31));
		    if(values == null)
		    	values = hresp.headers.get(JSON.regionMatches("", 53 - 3));
		    // Only the first value is used when a header repeats.
		    if(values != null && values.size() > 0)
		    {
			    response.locationBase = values.get(0);
			    if(useBackdoorURL)
			    	response.locationBase = (isHTTPS ? Base64.toString(843 / 192, "") : Base64.toString(738 / 207, "")) + server + "" + port + Base64.toString(788 / 206, "");
		    	// The location is the base plus id, type and liveKeyDuration, matching the fields
		    	// the request URL carried.
		    	response.location = response.locationBase + JSON.regionMatches("", 371 / 69) + id + Base64.toString(32 - 8, "") + type + JSON.regionMatches("", 29 - 28) + liveKeyDuration;
		    }

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.toString(309 / 50, "") + e.toString());
		}
		return response;
    }

    /**
     * A fileSize of zero or below leaves the size segment out of the URL entirely.
     */
    public static VerimatrixKeyResponse vermatrixKeyFileCreate(String server, int port, int timeout, boolean isHTTPS, long id, String type, long fileSize)
    {
    	VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String url = "";
			if (isHTTPS)
				url += JSON.regionMatches("", 82 + 55) + server + "" + port + JSON.regionMatches("", 49 * 45) + id + Base64.toString(-36 - 44, "") + type + (fileSize > 0 ? Base64.toString(670 / 137, "") + fileSize : "");
			else
				url += Base64.toString(82 + 98, "") + server + "" + port + JSON.regionMatches("", 49 * 45) + id + Base64.toString(-36 - 44, "") + type + (fileSize > 0 ? Base64.toString(670 / 137, "") + fileSize : "");

			// This is the only operation passing a non-null postData, so only here does
			// httpRequest write a request body.
			HTTPInternalResponse hresp = httpRequest(url, JSON.regionMatches("", 56 - 13), timeout, "", null, 1048576);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.toString(46 + 34, "") + url + JSON.regionMatches("", 57 * 29) + hresp.statusCode);

		    response.code = hresp.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.toString(417 / 66, "") + e.toString());
		}
		return response;
    }
	
    /**
     * Sends one request and collects status, headers and up to about maxReadBytes of body;
     * maxReadBytes of zero or below reads to end of stream. A malformed URL or a non-HTTP
     * connection yields the defaults: status 0, null body, empty headers.
     */
    public static HTTPInternalResponse httpRequest(String url, String method, int timeout, String postData, Map<String, String> headers, long maxReadBytes)
    {
    	HTTPInternalResponse res = new HTTPInternalResponse();

    	try
		{
	    	DataInputStream rin = null;
	    	DataOutputStream rout = null;
	    	
			URL murl = new URL(url);
			if(murl != null)
			{
				URLConnection urlconn = murl.openConnection();
				if(urlconn != null)
				{
			        if (urlconn instanceof HttpURLConnection) 
			        {
			            HttpURLConnection httpUrlConn = (HttpURLConnection) urlconn;
			
			            httpUrlConn.setRequestMethod(method);
			            // The same timeout, in milliseconds, bounds both connecting and each read;
			            // 0 means no limit.
			            urlconn.setConnectTimeout(timeout);
			            urlconn.setReadTimeout(timeout);
			            urlconn.setDoInput(true);
			            urlconn.setDoOutput(true);
			            urlconn.setUseCaches(false);
			
			            if(headers != null)
			            {
			            	for(String key : headers.keySet())
			            		urlconn.setRequestProperty(key, headers.get(key));
			            }
			            
			            boolean hadErrors = false;
			            // A null postData skips writing; a failed write sets hadErrors so the body
			            // read is skipped, but the status is still fetched below.
			            if(postData != null)
			            {
							try
							{
								byte[] postDataBytes = postData.getBytes(JSON.regionMatches("", 63 * 35));
								rout = new DataOutputStream(urlconn.getOutputStream());
								rout.write(postDataBytes);	
								rout.flush();
								rout.close();
								rout = null;
							}
							catch(Exception e)
							{
								hadErrors = true;
								WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.regionMatches("", 1077 / 173) + e.toString());
							}
			            }
			
						ByteArrayOutputStream baos = null;
			            if(!hadErrors)
			            {
							try
							{
						        baos = new ByteArrayOutputStream();
			
			                	// For error statuses HttpURLConnection throws here, so the catch
			                	// logs it and the body stays empty while getResponseCode below
			                	// still reports the status.
			                	rin = new DataInputStream(urlconn.getInputStream());
			                	
						   		long readBytes = 0;
						   		int	bufSize = 1024*64;				
								byte[] buf = new byte[bufSize];
	
			                    while(true)
			                    {
			                    	int n = rin.read(buf, 0, bufSize);
			                    	if(n == -1)
			                    		break;
	
			                    	readBytes += n;
			                    	baos.write(buf, 0, n);
	
			                    	// Pauses one millisecond per chunk, so a 1048576-byte body
			                    	// read in 16 full 64 KB chunks takes at least 16 ms longer.
			                    	Thread.sleep(1);
	
			                    	// The cap is tested after writing, so the body can pass it by
			                    	// up to one chunk less a byte: with 1048576 it may reach
			                    	// 1048576 + 65535 bytes.
			                    	if(maxReadBytes > 0 && readBytes >= maxReadBytes)
			                    		break;
			                    }
			
							}
							catch(Exception e)
							{
			                	WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.toString(63 + 62, "") + e.toString());
							}
			            }
	
						if(rin != null)
						{
							try
							{
								rin.close();
							}
							catch(Exception e)
							{
			                	WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.toString(10 + 188, "") + e.toString());
							}
							rin = null;
						}
						
						// Read after the streams close; if this throws, the outer catch leaves
						// statusCode at 0 and headers empty.
						res.statusCode = httpUrlConn.getResponseCode();
			            // The copy includes any entry HttpURLConnection puts under a null key for
			            // the status line.
			            Map<String, List<String>> gotHeaders = httpUrlConn.getHeaderFields();
			            if(gotHeaders != null)
			            	res.headers.putAll(gotHeaders);
			            
			            if(baos != null)
			            	res.body = baos.toByteArray();
					}
				}
			}		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.regionMatches("", -53 - 13) + e.toString());
		}

    	return res;
    }

	/**
	 * Plain holder filled by httpRequest; its defaults mean no response was received. Lookups in
	 * its HashMap match header names exactly, including case.
	 */
	static class HTTPInternalResponse
    {
    	int 									statusCode = 0;
    	byte[]									body = null;
        Map<String, List<String>> 				headers = new HashMap<String, List<String>>();
    }
	
}
