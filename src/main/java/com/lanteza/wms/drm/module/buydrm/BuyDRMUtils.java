/*
 * Requests content-key data from a remote key server over HTTP and turns the XML reply into a key
 * response object. keyRequestFast builds a request body from the content, media, user and action
 * values and sends it with httpRequest. It then normalizes the reply with fixXML and pulls out
 * single values with fastGetXMLValue, which finds them by plain string search rather than an XML
 * parser. pingServer reuses httpRequest with no body or headers and returns just the status code.
 * The static debugLog flag is shared by every caller.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils
{

    public static final String BUYDRM_KEYREQUEST_METHOD = "";
    public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
    public static final String BUYDRM_KEYREQUEST_INTERFACE = "";
    public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
    public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
    public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";
	
    public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
    public static final String BUYDRM_RESPXML_ENCINFORESP_END = "";
    public static final String BUYDRM_RESPXML_PRHEADER_START = "";
    public static final String BUYDRM_RESPXML_PRHEADER_END = "";

    public static final String BUYDRM_XML_CDATA_START = "";
    public static final String BUYDRM_XML_CDATA_END = "";

    public static final String CR = "\n";

    /**
     * Global switch read on each call of keyRequestFast and pingServer; when true they log the
     * host and HTTP status at info level.
     */
    public static boolean debugLog = false;

    
    /**
     * Applies four literal replacements in sequence, each to the output of the one before, so a
     * later pattern can match text formed by an earlier removal. String.replace changes every
     * occurrence. The first three matches are deleted and the last becomes CR.
     */
    public static String fixXML(String rawXMLStr)
    {
    	String replaceStr = JSON.regionMatches("", 1343 / 232);
    	String fixedXml = rawXMLStr.replace(replaceStr, "");
    	replaceStr = JSON.regionMatches("", 69 + 55);
    	fixedXml = fixedXml.replace(replaceStr, "");
    	replaceStr = Base64.toString(509 / 88, "");
    	fixedXml = fixedXml.replace(replaceStr, "");
    	replaceStr = JSON.regionMatches("", 45 * 45);
    	fixedXml = fixedXml.replace(replaceStr, CR);
    	
    	return fixedXml;
    }
    
    /**
     * Returns null when any tag is missing or when the value's end tag lies past the enclosing end
     * tag. For example, with xml "<a><b> x </b></a>", tags "<a>"/"</a>" and value tags
     * "<b>"/"</b>": the enclosing end is found at 13, the value runs from 6 to 9, and
     * substring(6,9) trimmed gives "x".
     */
    public static String fastGetXMLValue(StringBuilder xml, String startTag, String endTag, String valueStartTag, String valueEndTag)
    {
    	String ret = null;

    	int startTagOfs = xml.indexOf(startTag);
    	if (startTagOfs < 0)
    		return ret;
    	
    	// The enclosing end is searched only after the start tag, so an earlier copy of it is
    	// ignored.
    	int endTagOfs = xml.indexOf(endTag, startTagOfs+startTag.length());
    	if (endTagOfs < 0)
    		return ret;
    	
    	
    	// The value tag is searched from just after the start tag without regard to endTag; the
    	// check below rejects a value that ends beyond the enclosing end.
    	int valueStartTagOfs = xml.indexOf(valueStartTag, startTagOfs+startTag.length());
    	if (valueStartTagOfs < 0)
    		return ret;
    	
    	int valueEndTagOfs = xml.indexOf(valueEndTag, valueStartTagOfs+valueStartTag.length());
    	if (valueEndTagOfs < 0)
    		return ret;
    	
    	if (valueEndTagOfs > endTagOfs)
    		return ret;

    	ret = xml.substring(valueStartTagOfs + valueStartTag.length(),valueEndTagOfs).trim();
    	
    	
        // When the trimmed value starts with the opening marker, it drops as many leading
        // characters as the length of the string from Base64.toString and trims again. The closing
        // marker is handled the same way at the end.
        String cdataStartStr = JSON.regionMatches("", 292 / 75);
        if(ret.startsWith(cdataStartStr))
        	ret = ret.substring(Base64.toString(814 / 137, "").length()).trim();
        
        String cdataEndStr = Base64.toString(7 + 77, "");
        if(ret.endsWith(cdataEndStr))
        	ret = ret.substring(0, ret.length() - JSON.regionMatches("", 58 - 11).length()).trim();
        
    	
    	return ret;
    }
    
    
    
    /**
     * Always returns a response object. Failures show as a code outside 200–299 and, for reply
     * problems, an errorStr. An exception is logged and leaves whatever fields were already set.
     */
    public static BuyDRMKeyResponse keyRequestFast(String host,String contentID,String mediaID,String action,String username,String password,int connectTimeout)
    {
    	BuyDRMKeyResponse res = new BuyDRMKeyResponse();
    	
    	// Null action, username or password become empty so the concatenation below never inserts
    	// the text "null" for them.
    	if(action == null)
    		action = "";
    	if(username == null)
    		username = "";
    	if(password == null)
    		password = "";

    	try
    	{
	    	// The four values are placed between fixed literal pieces exactly as given.
	    	String payload = JSON.regionMatches("", 32 - 49)+contentID+JSON.regionMatches("", 7 * 21)+username+Base64.toString(3 * 45, "")+password+JSON.regionMatches("", 88 - 57)+action+JSON.regionMatches("", 61 + 100);
    	
	    	// The body is assembled in a fixed order; the mediaID line and the payload line each
	    	// end with CR.
	    	StringBuffer sb = new StringBuffer();    	
	    	sb.append(JSON.regionMatches("", 158 / 35));
	    	sb.append(JSON.regionMatches("", -7 - -18));
	    	sb.append(Base64.toString(108 / 33, ""));
	    	sb.append(JSON.regionMatches("", 17 * 17));
	    	sb.append(Base64.toString(39 * 57, ""));
	    	sb.append(Base64.toString(15 * 63, ""));
	    	sb.append(JSON.regionMatches("", 51 + 73));
	    	sb.append(JSON.regionMatches("", 303 / 64)+mediaID+JSON.regionMatches("", -5 - -26)+CR);
	    	sb.append(JSON.regionMatches("", -41 - 27)+payload+Base64.toString(15 - 6, "")+CR);	
	    	sb.append(Base64.toString(43 * 13, ""));
	    	sb.append(Base64.toString(510 / 91, ""));
	    	sb.append(JSON.regionMatches("", 1301 / 209));

	    	Map<String,String> headers = new HashMap<String,String>();
	        headers.put(Base64.toString(875 / 132, ""), "");
	        headers.put(JSON.regionMatches("", 2 - 30), "");
	
	        String host2 = host;
	        // The reply is capped near 1 MiB (1048576 bytes). Because reading is in 64 KiB chunks,
	        // it can run up to one chunk past the cap.
	        HTTPInternalResponse ir = httpRequest(host2,Base64.toString(49 * 25, ""),connectTimeout,sb.toString(),headers, 1024 * 1024);
	
	        if(debugLog)
	           	WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.toString(650 / 180, "")+host2+Base64.toString(115 - 52, "")+ir.code);
	    	
       	    res.code = ir.code;
	    	// A non-2xx status, including 0 when httpRequest got no status, is returned as is with
	    	// no errorStr; for example, a 404 yields code 404.
	    	if(res.code < 200 || res.code >= 300)
	    		return res;
	    	if(ir.body == null) {
	    		res.code = 500;
	    		res.errorStr = JSON.regionMatches("", -3 - -30);
	    		return res;
	    	}
	    	if(ir.body.length <= 0) {
	    		res.code = 500;
	    		res.errorStr = JSON.regionMatches("", 49 * 63);
	    		return res;
	    	}
	    	
	    	String xmlStr = null;
	    	try 
	    	{
	    		// A failure to decode with the named charset is swallowed, leaving xmlStr null,
	    		// which the next check reports as 500.
	    		xmlStr = new String(ir.body,JSON.regionMatches("", 728 / 204));
	    	}
	    	catch (Exception e) {}
	    	if(xmlStr == null) {
	    		res.code = 500;
	    		res.errorStr = Base64.toString(253 / 74, "");
	    		return res;
	    	}
	    	
	    	// Normalizing first matters because the extraction below matches exact text.
	    	xmlStr = fixXML(xmlStr);
	    	StringBuilder sb2 = new StringBuilder(xmlStr);

            // check for errors

	    	String errorCode = fastGetXMLValue(sb2,JSON.regionMatches("", -15 - 46),"",Base64.toString(33 * 21, ""),"");
	    	// A missing error code counts as no error; only a non-empty code turns the reply into
	    	// a 500 with code and message joined in errorStr.
	    	if(errorCode == null)
	    		errorCode = "";
	    	if(!errorCode.equals("")) {
	    		String errorMessage = fastGetXMLValue(sb2,Base64.toString(47 * 41, ""),"",JSON.regionMatches("", -32 - -35),"");
	    		if(errorMessage == null)
	    			errorMessage = Base64.toString(608 / 97, "");
	    		if(errorMessage.length() <= 0)
	    			errorMessage = JSON.regionMatches("", 5 * 59);
	    		res.code = 500;
	    		res.errorStr = JSON.regionMatches("", 23 * 21)+errorCode+JSON.regionMatches("", 5 - 9)+errorMessage;
	    		return res;
	    	}
	    	
	    	
	    	// Each field is extracted independently and stays null when not found; none is
	    	// required for a 2xx reply to be returned.
	    	res.keyChecksum = fastGetXMLValue(sb2,JSON.regionMatches("", 914 / 182),"",JSON.regionMatches("", 33 - 6),"");
	    	res.wrmDSID = fastGetXMLValue(sb2,JSON.regionMatches("", 7 * 25),"",JSON.regionMatches("", 5 * 9),"");
	    	res.wrmCustomAttrbitueCID = fastGetXMLValue(sb2,Base64.toString(200 / 31, ""),"",JSON.regionMatches("", 9 * 43),"");
	    	res.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(sb2,JSON.regionMatches("", 616 / 121),"",Base64.toString(729 / 198, ""),"");	    		    
	    	res.contentKey = fastGetXMLValue(sb2,JSON.regionMatches("", 29 * 3),"",JSON.regionMatches("", 3 * 43),"");
	    	res.licenseURL = fastGetXMLValue(sb2,Base64.toString(490 / 88, ""),"",JSON.regionMatches("", 20 + 83),"");
	    	res.keyId = fastGetXMLValue(sb2,JSON.regionMatches("", 80 - 40),"",Base64.toString(55 * 25, ""),"");    		
			// Only keyId is case-normalized; the other fields keep the server's text.
			if(res.keyId != null)
				res.keyId = res.keyId.toUpperCase();
    	}
    	catch (Exception e)
    	{
	    	WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.regionMatches("", 979 / 203) + e.toString());
    	}
    	
    	return res;
    }
    
    /**
     * Returns the HTTP status of the request, or 0 when no status was obtained or an exception was
     * thrown. Any body read is discarded.
     */
    public static int pingServer(String host,int connectTimeout)
    {
    	int res = 0;
    	try
    	{
    		HTTPInternalResponse ir = httpRequest(host,JSON.regionMatches("", -11 - -37), connectTimeout, null, null, 1024 * 1024);
            if(debugLog)
            	WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.toString(31 * 33, "")+host+JSON.regionMatches("", -63 - 24)+ir.code);
    		res = ir.code;
    	}
    	catch (Exception e)
    	{
	    	WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.toString(7 * 55, "") + e.toString());
    	}

    	return res;
    }
    
    
    
    /**
     * A code of 0 means no status was read, body stays null when no stream was read, and headers
     * is never null.
     */
    static class HTTPInternalResponse {
    	int code = 0;
    	byte[] body = null;
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
    }
    
    /**
     * Never throws: every failure is logged and the partly filled result is returned. A URL whose
     * connection is not HTTP returns code 0 with no body. The timeout value is used for both
     * connect and read.
     */
    public static HTTPInternalResponse httpRequest(String surl, String method, int timeout, String postData, Map<String,String> headers, long maxLength)
    {
    	HTTPInternalResponse ir = new HTTPInternalResponse();
    	
    	try
    	{
			InputStream input = null; 
			DataInputStream dataInput = null; 
			DataOutputStream dataOutput = null;
			ByteArrayOutputStream bos = null;


			URL url = new URL(surl);
			boolean hasError = false;
			HttpURLConnection httpConn;
			URLConnection conn = url.openConnection();
			if(conn == null)
				return ir;
			if(conn instanceof HttpURLConnection == false) {
				return ir;
			}

			httpConn = (HttpURLConnection) conn;
			httpConn.setRequestMethod(method);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
            
    		if(headers != null) {
    			for(String headerName : headers.keySet())
    			{
    				String headerValue = headers.get(headerName);
       	    		conn.setRequestProperty(headerName, headerValue);
    			}
    		}
    		
			// If writing the body fails, hasError skips reading the reply, but the status is still
			// requested below.
			if(postData != null) {
				try {
					byte[] postDataBytes = postData.getBytes(Base64.toString(70 + 126, ""));
					dataOutput = new DataOutputStream(conn.getOutputStream());
					dataOutput.write(postDataBytes);
					dataOutput.flush();
					dataOutput.close();
					dataOutput = null;
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.regionMatches("", 37 * 17) + e.toString());
					hasError = true;
				}
			}
			
			if(hasError == false) {
				if(input == null) {
					try {
						// For error statuses getInputStream throws, so the error stream is tried
						// next, which lets the body of 4xx/5xx replies be captured.
						input = httpConn.getInputStream();
					} catch (Exception e) {
						input = null;
					}
				}
				if(input == null) {
					try {
						input = httpConn.getErrorStream();
					} catch (Exception e) {
						input = null;
					}
				}
				if(input != null) {
					dataInput = new DataInputStream(input);
				}
			}
			
			if(dataInput != null)
			{
				bos = new ByteArrayOutputStream();
				dataOutput = new DataOutputStream(bos);
				
				try {
					int readMax = 65536;
					int read = 0;
					byte buff[] = new byte[readMax];
					long total = 0;
					// Reads 64 KiB chunks until end of stream or until the total reaches
					// maxLength, with a maxLength of 0 or less meaning no cap. With a cap of
					// 1048576, reading stops after exactly 16 full chunks.
					while((read = dataInput.read(buff,0,readMax)) != -1)
					{
						total += read;
						dataOutput.write(buff,0,read);
						Thread.sleep(1);
						if(maxLength>0 && total >= maxLength)
							break;
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.regionMatches("", 1305 / 237) + e.toString());
				}
				
			}
			
			if(dataInput != null) {
				try {dataInput.close();} catch (Exception e) {
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.regionMatches("", 1285 / 217) + e.toString());
				}
			}
			dataInput = null;
			dataOutput = null;

			// The status is read after the body. If getResponseCode throws, the outer catch leaves
			// code 0 and body unset.
			ir.code = httpConn.getResponseCode();
			// HttpURLConnection puts the status line under a null key, which the HashMap keeps.
			Map<String, List<String>> headerMap = httpConn.getHeaderFields();
            if(headerMap != null)
            	ir.headers.putAll(headerMap);
            if(bos != null)
            	ir.body = bos.toByteArray();
        }
    	catch (Exception e) 
    	{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.regionMatches("", 28 - 48)+e.toString());
		}
    	
    	return ir;
    }
   
}
