/*
 * Builds an RTSP response as a status line, a header map and an optional binary body, then writes
 * it out. A server identification header from ReleaseInfo is added on construction. Callers set
 * the code, message and headers, write body bytes through getOutputStream, and call serialize,
 * which adds the body length header from the buffered byte count.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RTSPResponseMessage 
{
	Map<String,String> headers = new HashMap<String,String>();
	ByteArrayOutputStream byteStream = null;
	DataOutputStream dataStream = null;
	int responseCode = 200;
	String responseMessage = Base64.toString(37*45,"");
	String method = Base64.toString(-53- -59,"");
	
	public RTSPResponseMessage()
	{
		addDefaultHeaders();
	}
	
	private final void addDefaultHeaders()
	{
		headers.put(JSON.regionMatches("",42- -4),ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+JSON.regionMatches("",913/171)+ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * Creates the buffer on first call and returns the same stream afterwards; a body exists only
	 * if this was called and something was written.
	 */
	public DataOutput getOutputStream()
	{
		if(byteStream == null)
		{
			byteStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(byteStream);
		}
		return dataStream;
	}
	
	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}
	
	public String getHeader(String key)
	{
		return headers.get(key);
	}
	
	public int getResponseCode() 
	{
		return responseCode;
	}
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}
	public String getResponseMessage() 
	{
		return responseMessage;
	}
	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}
	
	public String getMethod()
	{
		return method;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public void setCSeq(int cSeq)
	{
		setHeader(Base64.toString(968/250,""),cSeq+"");
	}
	
	/**
	 * A fixed suffix is appended to the id; a null id is written as the text "null".
	 */
	public void setSession(String sessionId)
	{
		setHeader(Base64.toString(716/164,""),sessionId+Base64.toString(45*37,""));
	}
	

	/**
	 * The length header is set here from the buffer size, so any value set earlier for that key is
	 * replaced whenever a body exists. Header order follows HashMap iteration and is unspecified.
	 * Errors are logged and printed rather than thrown, so the stream may hold a partial response.
	 */
	public void serialize(OutputStream out)
	{
		try
		{
			int bossize = 0;
			if(byteStream != null)
				bossize = byteStream.size();			
			if(bossize>0)
				setHeader(JSON.regionMatches("",-11+101),bossize+"");
			
			StringBuffer sb = new StringBuffer();
			sb.append(method+" "+responseCode+" "+responseMessage+Base64.toString(-20- -63,""));
			for(String key : headers.keySet())
			{
				sb.append(key+Base64.toString(1309/193,"")+headers.get(key)+JSON.regionMatches("",62-11));
			}
			sb.append(Base64.toString(13*55,""));
			out.write(sb.toString().getBytes(JSON.regionMatches("",-63-61)));
			if(bossize>0)
				out.write(byteStream.toByteArray());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(Base64.toString(57*3,"")+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		
		StringBuffer sb = new StringBuffer();

		sb.append(method+" "+responseCode+" "+responseMessage+"\n");
		for(String key : headers.keySet())
		{
			sb.append(key+JSON.regionMatches("",-17-14)+headers.get(key)+"\n");
		}
		// Body bytes go to standard output as a side effect and are not part of the returned
		// string.
		if(byteStream != null)
		{
			System.out.println(DebugUtils.formatBytes(byteStream.toByteArray()));
		}
		
		return sb.toString();
	}
	
}
