/*
 * Routes MINA session events for each connection to a ServerHandler, either straight away on the
 * calling thread or through a per-session ServerHandlerThreadedSession that replays them on the
 * shared Executor. sessionCreated builds that session object and stores it as a session attribute,
 * so that the other callbacks can look it up. Each received message copies the protocol from the
 * session's RtmpSessionInfo attribute. The threaded session's isThreaded answer then decides,
 * event by event, which path is taken. Creation and open events always go straight to the handler.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreaded extends IoHandlerAdapter
{
	public static final String MESSAGEQUEUE = "";
	private ServerHandler handler = null;
	private Executor executor = null;

	public ServerHandlerThreaded(ServerHandler handler, Executor executor)
	{
		super();
    	this.handler = handler;
    	this.executor = executor;
	}
	
	/**
	 * The callers call isThreaded on this result without a null check, so they depend on the
	 * attribute having been set. A value of another type makes the cast throw ClassCastException.
	 */
	private final ServerHandlerThreadedSession getThreadedSession(IoSession session)
	{
		return (ServerHandlerThreadedSession)session.getAttribute(JSON.regionMatches("",-54 - -20));		
	}	

	private final void dispatchEvent(ServerHandlerThreadedSession threadedSession, IoSession session, int type, Object message, IdleStatus status, Throwable cause)
	{
		// Queueing also submits the session's runner to the executor when no run is pending, so
		// queued events keep their arrival order.
		threadedSession.addEvent(type, message, status, cause);
	}	
	
	@Override
	public void sessionCreated(IoSession session)
	{
		// Built before the handler sees the session, so that the later callbacks find it.
		ServerHandlerThreadedSession threadedSession = new ServerHandlerThreadedSession(session, handler, executor);
		
		session.setAttribute(Base64.toString(-61 - -42,""), threadedSession);

		handler.sessionCreated(session);
	}
	
	@Override
	public void sessionOpened(IoSession session) throws Exception 
	{
		handler.sessionOpened(session);
	}
	
	@Override
	public void sessionClosed(IoSession session)
	{
		ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
		// Event codes 3 to 6 match the cases in ServerHandlerThreadedSession.run: 3 is closed, 4
		// is message, 5 is idle and 6 is exception.
		if(threadedSession.isThreaded())
			dispatchEvent(threadedSession, session, 3, null, null, null);
		else
			handler.sessionClosed(session);
	}
	
	@Override
	public void messageReceived(IoSession session, Object message)
	{
		ServerHandlerThreadedSession threadedSession = getThreadedSession(session);

		// The protocol is refreshed on every message, and it starts at 0, which isThreaded treats
		// as direct. Events before the first message that carries session info therefore go
		// straight to the handler.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("",104 - 5));
		if(rtmpSessionInfo!=null)
			threadedSession.setProtocol(rtmpSessionInfo.getProtocol());

		if(threadedSession.isThreaded())
			dispatchEvent(threadedSession, session, 4, message, null, null);
		else
			handler.messageReceived(session, message);
	}
	
	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
		if(threadedSession.isThreaded())
			dispatchEvent(threadedSession, session, 5, null, status, null);
		else
			handler.sessionIdle(session, status);
	}
	
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
		if(threadedSession.isThreaded())
			dispatchEvent(threadedSession, session, 6, null, null, cause);
		else
			handler.exceptionCaught(session, cause);
	}
	
	public ServerHandler getServerHandler()
	{
		return handler;
	}
}
