/*
 * Holds one HTTP-style response while it is built: protocol string, status code, a lazily created
 * header map and a body byte stream. Callers write the body through getOutputStream. The stream
 * comes from the named virtual host when one is found, otherwise it is a local 10240-byte stream.
 * The encoder later reads the result through getHeaders, getBodyList, getBodyLength and the
 * sendHeader, sendBody and forcedContentLength flags. Registered IResponseListener objects are
 * told when writing starts and stops. Whichever header initializer runs first decides the default
 * header set, since each acts only while the map is null.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";
	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;

	/**
	 * Null until first use. Each initializer fills it only when null, so later initializer calls
	 * change nothing.
	 */
	private Map<String, String> headers = null;
	/**
	 * Null until getOutputStream is called. While null, the body length is 0 and the body list is
	 * empty.
	 */
	private IFasterByteArrayOutputStream buffer = null;
	private int responseCode = HTTP_STATUS_SUCCESS;
	/**
	 * Set by setResponseCode so isResponseValid can tell a chosen code from the default 200.
	 */
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle=false;
	private String vhostName = "";

	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	
	private boolean sendBody = true;
	private String protocolStr = JSON.regionMatches("",20 + 24);
    private boolean addCRLF = false;
    /**
     * -1 means not forced. The encoder uses any value >= 0 in place of the body size.
     */
    private long forcedContentLength = -1;
    private boolean sendHeader = true;
	
	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}

	/**
	 * Sums the status line as protocol + space + code digits + space + status text + CRLF. Each
	 * non-null key adds its length + 2, and each non-null value adds its length + 2. A length line
	 * is added only when the body is on and a buffer exists, and a fixed 4 is added at the end.
	 * Example: an 8-char protocol, code 200 and a 2-char status text give 8+1+3+1+2+2 = 17 for the
	 * status line.
	 */
	public int getHeaderSize()
	{
		int headerSize = 0;
		headerSize += protocolStr.length() + 1 + (String.valueOf(responseCode)).length() + 1 + (HTTPUtils.statusCodeToStr(responseCode)).length() + 2;
		if (headers != null)
		{
			Set keyset = headers.keySet();
			Iterator list = keyset.iterator();
			while (list.hasNext())
			{
				String key = (String) list.next(); 
				// Null keys are skipped entirely, and a null value skips only its own part.
				if (key == null)
					continue;
				headerSize += key.length() + 2;
				String value = headers.get(key);
				if (value == null)
					continue;
				headerSize += value.length() + 2;
			}
		}

		if (sendBody)
		{
			if (buffer != null)
			{
				headerSize += JSON.regionMatches("",46 + - 15).length() + (String.valueOf(buffer.size())).length() + 2;
			}
		}

		headerSize += 4;

		return headerSize;
	}

	public void addResponseListener(IResponseListener responseListener)
	{
		synchronized(responseListeners)
		{
			responseListeners.add(responseListener);
		}
	}
	
	public void removeResponseListener(IResponseListener responseListener)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(responseListener);
		}
	}
	
	/**
	 * The listener list is copied under the lock and iterated outside it. A listener can therefore
	 * add or remove listeners during its callback without a ConcurrentModificationException, and
	 * others are not blocked meanwhile.
	 */
	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> tmp = null;
		synchronized(responseListeners)
		{
			tmp = new ArrayList<IResponseListener>(responseListeners);
		}	
		
		Iterator<IResponseListener> i = tmp.iterator();
		while(i.hasNext())
		{
			i.next().onResponseWriteStart(this);
		}
	}
	
	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> tmp = null;
		synchronized(responseListeners)
		{
			tmp = new ArrayList<IResponseListener>(responseListeners);
		}	
		
		Iterator<IResponseListener> i = tmp.iterator();
		while(i.hasNext())
		{
			i.next().onResponseWriteStop(this);
		}
	}
	
	/**
	 * Runs from setHeader, removeHeader, getHeaders and setContentType. To get the HTTP or minimal
	 * defaults instead, call initHeadersHTTP or initHeadersMinimal before any of these.
	 */
	private final void initDefaultHeaders()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(JSON.regionMatches("",1146 / 239), "no-cache");
			headers.put(JSON.regionMatches("",113 + 71), "Keep-Alive");
			headers.put(Base64.toString(59 - -2,""), "FlashCom/3.5.7");
			headers.put(Base64.toString(1270 / 203,""), "application/x-fcs");
		}
	}

	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.toString(6 + 116,""), "no-cache");
			headers.put(JSON.regionMatches("",156 - 139), "Keep-Alive");
			headers.put(JSON.regionMatches("",55 * 43), "FlashCom/3.5.7");
			headers.put(Base64.toString(41 * 11,""), "text/html");
		}
	}

	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(JSON.regionMatches("",682 / 113), "FlashCom/3.5.7");
		}
	}

	/**
	 * Creates the body stream only once. Later calls return the same stream until clearBody drops
	 * it.
	 */
	private final IFasterByteArrayOutputStream getOrCreateBuffer()
	{
		if (buffer == null)
		{
			// The vhost is looked up by the name given to the constructor. A null result falls
			// back to a private 10240-byte stream.
			VHost vhost = (VHost)VHostSingleton.getInstance(this.vhostName);
			if(vhost != null)
			{
				buffer = vhost.getOutputStream();
			}
			else
			{
				buffer = new FasterByteArrayOutputStream(10240);
			}
		}
		return buffer;
	}

	public void setHeader(String name, String value)
	{
		initDefaultHeaders();
		headers.put(name, value);
	}
	
	public void removeHeader(String name)
	{
		initDefaultHeaders();
		headers.remove(name);
	}
	
	public Map<String, String> getHeaders()
	{
		initDefaultHeaders();
		return headers;
	}

	public void setContentType(String contentType)
	{
		initDefaultHeaders();
		headers.put(JSON.regionMatches("",400 / 132), contentType);
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		responseCodeSet = true;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public OutputStream getOutputStream()
	{
		return getOrCreateBuffer();
	}

	public ByteBuffer getBody()
	{
		if (buffer == null)
			return null;
		return buffer.toByteBuffer();
	}
	
	/**
	 * With no body, a new empty list is returned instead of null.
	 */
	public List<ByteBuffer> getBodyList()
	{
		if (buffer == null)
			return new ArrayList<ByteBuffer>();
		return buffer.getBuffers();
	}

	/**
	 * Resets the stream, then drops the reference so the next getOutputStream obtains a new one.
	 */
	public void clearBody()
	{
		if (buffer != null)
		{
			buffer.reset();
		}
		buffer = null;
	}

	public int getBodyLength()
	{
		if (buffer == null)
			return 0;
		return buffer.size();
	}
	
	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getContentLength()
	{
		if (buffer == null)
			return 0;
		return buffer.size();
	}

	/**
	 * True once a body stream exists or a response code has been set explicitly.
	 */
	public boolean isResponseValid()
	{
		return buffer != null || responseCodeSet;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	/**
	 * On a mismatch, logs both lengths as an error and, if a buffer exists, logs its bytes
	 * formatted by DebugUtils at info level.
	 */
	public void checkContentLength()
	{
		if (getContentLength() != getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(
					JSON.regionMatches("",27 * 7) + getContentLength() + ":" + getBodyLength());
			if (buffer != null)
			{
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(
						JSON.regionMatches("",43 - -57) + DebugUtils.formatBytes(buffer.toByteArray()));
			}
		}
	}

	public boolean isImmediateIdle() {
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle) {
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10()
	{
		// A null protocol counts as not matching. Otherwise the protocol is compared with a fixed
		// string.
		if(protocolStr == null)
			return false;
		return protocolStr.equals(Base64.toString(84 - 34,""));
	}
	
    public boolean isAddCRLF()
    {
        return addCRLF;
    }
    
    public void setAddCRLF(boolean addCRLF)
    {
        this.addCRLF = addCRLF;
    }
    
    public long getForcedContentLength()
    {
        return forcedContentLength;
    }
    
    public void setForcedContentLength(long forcedContentLength)
    {
        this.forcedContentLength = forcedContentLength;
    }
    
    public boolean isSendHeader()
    {
    	return sendHeader;
    }
    
    public void setSendHeader(boolean sendHeader)
    {
    	this.sendHeader = sendHeader;
    }
}
