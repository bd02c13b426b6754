/*
 * Per-connection state for the server: protocol kind, SSL flag, addresses, progress through the
 * current request (header and content lengths, path, user agent), queued messages, leftovers, RTP
 * interleave handlers, HTTP streamer sessions, a pending request and chunked-message state. The
 * response encoder reads isSSL from it to pick its write path. Between requests resetHeader clears
 * the parsing fields. The HTTP session set and handler map are guarded by their own locks and the
 * pending request is atomic. The other fields carry no synchronization here.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class RtmpSessionInfo
{
	/**
	 * Codes stored in protocol through setProtocol. gotHeader treats the two tunneling codes
	 * specially.
	 */
	public static final byte PROTOCOL_UNKNOWN = 0;
	public static final byte PROTOCOL_RTMP = 1;
	public static final byte PROTOCOL_RTMPT = 3;
	public static final byte PROTOCOL_WOWZ = 4;
	public static final byte PROTOCOL_MEDIACASTER = 16;

	public static final byte PROTOCOL_NETCONNECTION = 17;

	public static final byte PROTOCOL_UNKNOWNHTTP = 32;
	public static final byte PROTOCOL_HTTP = 33;
	public static final byte PROTOCOL_RTSP = 34;
	public static final byte PROTOCOL_RTSPHTTP = 35;
	public static final byte PROTOCOL_MMSH = 36;
	public static final byte PROTOCOL_HTTPSTREAMER = 37;
	public static final byte PROTOCOL_RTSPTUNNELINGGET=38;
	public static final byte PROTOCOL_RTSPTUNNELINGPOST=39;
	public static final byte PROTOCOL_SIP = 40;
	
	private boolean open = false;
	private boolean closed = false;
	/**
	 * Advanced by incReqIndex, which pre-increments, so the first call from 0 returns 1.
	 */
	private int reqIndex = 0;
	private int clientId = -1;
	private int protocol = 0;
	/**
	 * Header and content lengths of the request being parsed. getReqSize sums them and resetHeader
	 * zeroes both.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private boolean idleRunning = false;
	private boolean ssl = false;
	private String ipAddress = "";
	private String localIpAddress = "";
	/**
	 * Counter moved by incInHandler and decInHandler, which return the new value.
	 */
	private int inHandler = 0;
	/**
	 * FIFO of pending messages. addMessageQueue never appends a null right after another null.
	 */
	private List messageQueue = new ArrayList();
	private String path = "";
	private String userAgent = null;
	private String protocolStr = Base64.toString(59 - -15, "");
	private IServer server = null;
	private HostPort hostPort = null;
	private boolean didNotifySessionOpen = false;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private boolean rtspPacket = false;

	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();

	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();
	
	private IVHost vHost = null;

	private IHTTPStreamerAdapter httpStreamerAdapter = null;

	private boolean closeOnIdle = false;
	/**
	 * Held atomically so getAndClearPendingRequest hands a given request to only one caller.
	 */
	private AtomicReference<RtmpRequestMessage> pendingRequest = new AtomicReference<RtmpRequestMessage>(null);
	
	
	/**
	 * These three start at -1 until a value is set.
	 */
	private long lastBytesWrittenBytes = -1;
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;
	/**
	 * Guarded by its own lock. getHTTPSession hands out a copy rather than this set.
	 */
	private Set<IHTTPStreamerSession> httpSessions=new HashSet<IHTTPStreamerSession>();

	private int rtspRequestTimeout=10000;

	private int lowLevelIsSending= 0;
	
	/**
	 * Non-null while inside a chunked message. resetHeader drops it only once chunkedMsgDone is
	 * set.
	 */
	private RtmpChunkedInfo chunkedInfo = null;
	private boolean chunkedMsgDone = false;
	
	public RtmpSessionInfo(boolean ssl, String ipAddress)
	{
		this.ssl = ssl;
		this.ipAddress = ipAddress;
	}

	public void addHTTPSession(IHTTPStreamerSession session)
	{
		synchronized(httpSessions)
		{
			httpSessions.add(session);
		}
	}
	
	/**
	 * Returns a snapshot taken under the lock, so callers can iterate it while others add
	 * sessions.
	 */
	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		Set<IHTTPStreamerSession> ret = new HashSet<IHTTPStreamerSession>();
		synchronized(httpSessions)
		{
			ret.addAll(httpSessions);
		}
		return ret;
	}
	
	/**
	 * Returns the request and leaves null in one atomic step.
	 */
	public RtmpRequestMessage getAndClearPendingRequest()
	{
		return pendingRequest.getAndSet(null);
	}
	public RtmpRequestMessage getPendingRequest()
	{
		return pendingRequest.get();
	}
	public void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest.set(pendingRequest);
	}
	
	public boolean isPendingRequest()
	{
		return pendingRequest.get()!=null;
	}
	
	/**
	 * Clears per-request parse state. Example: if the chunked message is unfinished
	 * (chunkedMsgDone false), chunkedInfo is kept so the next parse continues it. If it is
	 * finished, chunkedInfo is cleared. In both cases chunkedMsgDone ends false.
	 */
	public void resetHeader()
	{
		headerLength = 0;
		contentLength = 0;
		path = "";
		userAgent = null;
		
		if (chunkedMsgDone)
			chunkedInfo = null;
		chunkedMsgDone = false;
	}
	
	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public int getReqIndex()
	{
		return reqIndex;
	}

	public void setReqIndex(int reqIndex)
	{
		this.reqIndex = reqIndex;
	}

	public int incReqIndex()
	{
		return ++reqIndex;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	/**
	 * For the two RTSP tunneling protocols this is true even when headerLength is 0.
	 */
	public boolean gotHeader()
	{
		return headerLength > 0 || protocol==PROTOCOL_RTSPTUNNELINGGET || protocol==PROTOCOL_RTSPTUNNELINGPOST;
	}

	/**
	 * Example: a 300-byte header and 1200-byte content give 1500.
	 */
	public int getReqSize()
	{
		return headerLength + contentLength;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public int getInHandler()
	{
		return inHandler;
	}
	
	public int incInHandler()
	{
		return ++inHandler;
	}
	
	public int decInHandler()
	{
		return --inHandler;
	}

	/**
	 * Removes and returns the head. ArrayList.remove(0) throws on an empty list, so check
	 * isMessageQueueEmpty first.
	 */
	public Object getFirstMessageQueue()
	{
		return messageQueue.remove(0);
	}

	public boolean isMessageQueueEmpty()
	{
		return (messageQueue.size() == 0);
	}

	/**
	 * Non-null messages are always appended. A null is appended unless the last queued entry is
	 * already null. Examples: [a] plus null gives [a, null], a second null leaves it unchanged,
	 * and an empty queue plus null gives [null].
	 */
	public void addMessageQueue(Object message)
	{
		boolean addMessage = true;

		if (message == null && messageQueue.size() > 0)
		{
			if (messageQueue.get(messageQueue.size() - 1) != null)
				addMessage = true;
			else
				addMessage = false;
		}

		if (addMessage)
		{
			messageQueue.add(message);
		}
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public IServer getServer()
	{
		return this.server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}
	
	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public boolean isRTSPPacket()
	{
		return rtspPacket;
	}

	public void setRTSPPacket(boolean rtspPacket)
	{
		this.rtspPacket = rtspPacket;
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public boolean isLeftover()
	{
		return leftovers.size() > 0;
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}

	/**
	 * Returns the live list, so changes by the caller affect this session.
	 */
	public List<RtmpLeftover> getLeftovers()
	{
		return leftovers;
	}

	/**
	 * Keys are boxed stream indexes. An unregistered index returns null.
	 */
	public IRTPMessageHandler getRTPInterleaveHandler(int streamIndex)
	{
		IRTPMessageHandler rtpInterleaveHandler = null;
		synchronized (rtpInterleaveHandlers)
		{
			rtpInterleaveHandler = rtpInterleaveHandlers.get(new Integer(streamIndex));
		}
		return rtpInterleaveHandler;
	}
	
	public void addRTPInterleaveHandler(int streamIndex, IRTPMessageHandler rtpInterleaveHandler)
	{
		synchronized (rtpInterleaveHandlers)
		{
			// A second handler for the same index replaces the first.
			rtpInterleaveHandlers.put(new Integer(streamIndex), rtpInterleaveHandler);
		}		
	}
	
	public void clearRTPInterleaveHandler()
	{
		synchronized (rtpInterleaveHandlers)
		{
			rtpInterleaveHandlers.clear();
		}
	}
	
	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}
	
	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}
	
	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}
	
	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}
	
	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}
	
	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}
	
	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public int getLowLevelIsSending()
	{
		return lowLevelIsSending;
	}
	
	public void setLowLevelIsSending(int lowLevelIsSending)
	{
		this.lowLevelIsSending = lowLevelIsSending;
	}
	
	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public String getLocalIpAddress()
	{
		return localIpAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}
	
	public long getLastBytesWrittenBytes()
	{
		return lastBytesWrittenBytes;
	}

	public void setLastBytesWrittenBytes(long lastBytesWrittenBytes)
	{
		this.lastBytesWrittenBytes = lastBytesWrittenBytes;
	}
	
	public RtmpChunkedInfo getChunkedInfo()
	{
		return chunkedInfo;
	}
	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		this.chunkedInfo = chunkedInfo;
	}
	/**
	 * True whenever chunkedInfo is set, whether or not chunkedMsgDone is.
	 */
	public boolean inChunkedMessage()
	{
		return this.chunkedInfo != null;
	}

	public boolean isChunkedMsgDone()
	{
		return this.chunkedMsgDone;
	}
	
	public void setChunkedMsgDone(boolean chunkedMsgDone)
	{
		this.chunkedMsgDone = chunkedMsgDone;
	}
}
