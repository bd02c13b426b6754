/*
 * Connects MINA session events to one INetConnection. When a session is created, it gets an
 * RtmpSessionInfo and the connection as attributes and is registered with the vhost. When it
 * opens, the client IP is recorded and an initial null request is serviced. Received messages and
 * idle events each pass through serviceRequest, which calls NetConnectionAdapter.service and
 * writes, notifies or closes based on the response. messageReceived and sessionIdle share a
 * per-session inHandler count and message queue, guarded by this handler's monitor, so one thread
 * at a time services a session while the others enqueue.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	/**
	 * The connection every session of this handler belongs to; its app instance, vhost, protocol
	 * and idle handler are read again on each event.
	 */
	private INetConnection connection = null;
	/**
	 * Vhost name used for every RtmpResponseMessage, read once in the constructor, so the
	 * connection's app instance and vhost must be non-null when the handler is built.
	 */
	private String vhostName = "";
	
	public NetConnectionSessionHandler(INetConnection connection)
	{
		super();
		
		this.connection = connection;
		
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.regionMatches("", 47 * 29));
		
		vhostName = connection.getAppInstance().getVHost().getName();
	}

	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 101 + 79));
	}
	
	public void sessionCreated(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.toString(-18 - -49, ""));
		
		// Both attributes are attached before the vhost learns of the session, so later events can
		// read them back.
		session.setAttribute(JSON.regionMatches("", 8 + 102), new RtmpSessionInfo(false, JSON.regionMatches("", 72 + 106)));
		session.setAttribute(JSON.regionMatches("", 459 / 94), connection);
		((VHost)connection.getAppInstance().getVHost()).addSession(session);
	}
	
	public void sessionClosed(IoSession session)
	{
		((VHost)connection.getAppInstance().getVHost()).removeSession(session);
		
		// The idle handler is optional; when it is null, closing only unregisters the session.
		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onSessionClosed(connection, session);
	}
	
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.regionMatches("", 65 + 97));
		
		String ipaddress = Base64.toString(74 + 107, "");
		SocketAddress remoteAddress = session.getRemoteAddress();
		// Only socket addresses yield an IP; for any other address the default string set above is
		// kept.
		if(remoteAddress instanceof InetSocketAddress)
			ipaddress = ((InetSocketAddress)remoteAddress).getAddress().toString().replace("", "");
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 46 + 51));
		// Protocol 1 makes serviceRequest write the raw response body without waiting for the
		// write.
		sessionInfo.setProtocol(1);
		sessionInfo.setIpAddress(ipaddress);
		
		RtmpRequestMessage requestMessage = null;
		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
		// A null request stands for the opening exchange; the response may be written and the
		// vhost notified before the idle handler hears of the open.
		serviceRequest(session, sessionInfo, requestMessage, responseMessage);
		
		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onSessionOpened(connection, session);
	}
	
	private final void processMessage(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.toString(-10 - 1, ""));
		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
		RtmpRequestMessage requestMessage = (RtmpRequestMessage)message;
		serviceRequest(session, sessionInfo, requestMessage, responseMessage);
	}
	
	/**
	 * The idle handler is told first; then a type-3 request carrying the time since the last read
	 * is serviced like any other request.
	 */
	private final void handleIdle(IoSession session)
	{
		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onIdle(connection, session);
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.toString(7 * 21, ""));
		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
		RtmpRequestMessage requestMessage = new RtmpRequestMessage(sessionInfo, connection.getAppInstance().getVHost().getName(), connection.getProtocol(), false);
		requestMessage.setType(3);
		// This is an elapsed time, not a timestamp: a last read at 10,000 ms with the clock at
		// 12,500 ms gives 2,500.
		requestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
		
		serviceRequest(session, sessionInfo, requestMessage, responseMessage);
	}
	
	/**
	 * Uses the same queueing scheme as messageReceived, so idle events and messages for one
	 * session never run at the same time.
	 */
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		Object message = null;
		synchronized(this)
		{
			// Another thread is already servicing this session, so the idle event is queued as
			// null for that thread to run.
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(null);
				return;
			}
			sessionInfo.incInHandler();
		}

		// a null message stands for an idle event and is handled by handleIdle
		while (true)
		{
			if (message == null)
				handleIdle(session);
			else
				processMessage(session, message);
			
			synchronized(this)
			{
				// A queued null is an idle event; if the item just handled was also idle, a
				// following null is not run again and the loop ends.
				boolean canRemove = (message==null?true:false);
				if (!sessionInfo.isMessageQueueEmpty())
				{
					message = sessionInfo.getFirstMessageQueue();
					if (message != null || !canRemove)
						continue;
					sessionInfo.decInHandler();
				}
				else
					 sessionInfo.decInHandler();
			}
			return;
		}
	}

	/**
	 * Runs the message on the calling thread if no thread is handling this session; otherwise it
	 * queues the message and returns at once.
	 */
	public void messageReceived(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		
		synchronized(this)
		{
			if (sessionInfo.getInHandler() > 0)
			{
				// The check and the increment happen under one lock, so exactly one thread wins
				// ownership of the session's work.
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}

		while (true)
		{
			if (message == null)
				handleIdle(session);
			else
				processMessage(session, message);
			
			synchronized(this)
			{
				boolean canRemove = (message==null?true:false);
				if (!sessionInfo.isMessageQueueEmpty())
				{
					// Takes the next queued item; a real message always keeps the loop going, and
					// a null keeps it going only when the last item was a message.
					message = sessionInfo.getFirstMessageQueue();
					if (message != null || !canRemove)
						continue;
					// Ownership is released after a repeated idle event, or in the branch below
					// when the queue is found empty.
					sessionInfo.decInHandler();
				}
				else
					 sessionInfo.decInHandler();
			}
			return;
		}
		
	}
	
	/**
	 * Any exception marks the session closed with client id -1 and closes it, after logging the
	 * cause's toString.
	 */
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.toString(98 + 114, "")+cause.toString());
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 116 - 110));
		sessionInfo.setOpen(false);
		sessionInfo.setClosed(true);
		sessionInfo.setClientId(-1);
		session.close();
	}

	/**
	 * Services one request, then acts on the response: it writes the response if there is content,
	 * notifies the vhost of the open once, and closes the session if the response asks for it.
	 */
	private final void serviceRequest(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		// The session's own info attribute drives only the once-only open notice, while the passed
		// sessionInfo gives the protocol and takes the close state.
		RtmpSessionInfo netConnectionSessionInfo = getSessionInfo(session);
		
		NetConnectionAdapter.service(connection, requestMessage, responseMessage);

		int protocol = sessionInfo.getProtocol();
		
		if (responseMessage.getContentLength() > 0)
		{
			// protocols 1 and 4 get the raw body without waiting for the write
			if (protocol == 1 || protocol == 4)
			{
				session.write(responseMessage.getBody());
			}
			else
			{
				// Other protocols block until the write completes, and only then reach the notify
				// and close steps.
				WriteFuture future = session.write(responseMessage);	
				future.join();
			}
		}

		// The flag makes notifySessionOpen run once per session, on the first serviced request,
		// which is normally the null one from sessionOpened.
		if (!netConnectionSessionInfo.isDidNotifySessionOpen())
		{
			((VHost)connection.getAppInstance().getVHost()).notifySessionOpen(session, 17, null);
			netConnectionSessionInfo.setDidNotifySessionOpen(true);
		} 
		
		if (responseMessage.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			session.close();
		}	
	}

}
