/*
 * Keeps the RTP sessions of one vhost in a map keyed by session id and notifies listeners when
 * sessions are created or destroyed. Session ids come from the server's shared client id generator
 * and go back to it when a session is removed, so an id must parse as a non-negative integer to be
 * released. The session map and the listener list each have their own lock, and notifications run
 * on a copy of the list outside that lock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vhost = null;
	private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();
	
	public RTPSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getNextSessionId()
	{
		// The numeric id becomes a string, for example 42 becomes "42", which releaseSessionId
		// later parses back.
		return Server.getInstance().getClientIdGenerator().getNextId()+"";
	}

	public List<String> getSessionIds()
	{
		// Returns a copy, so callers may iterate it while sessions are added or removed.
		List<String> streamNames = new ArrayList<String>();
		synchronized(sessions)
		{
			streamNames.addAll(sessions.keySet());
		}
		return streamNames;
	}

	public void releaseSessionId(String sessionId)
	{
		int id = -1;
		try
		{
			// A non-numeric or null id leaves id at -1, so nothing is released and the parse error
			// is swallowed.
			id = Integer.parseInt(sessionId);
		}
		catch (Exception e)
		{}
		
		if (id >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(id);
	}
	
	public RTPSession getSession(String sessionId)
	{
		RTPSession rtpSession = null;
		synchronized(sessions)
		{
			rtpSession = sessions.get(sessionId);
		}
		
		return rtpSession;
	}

	public RTPSession removeSession(String sessionId)
	{
		RTPSession rtpSession = null;
		synchronized(sessions)
		{
			rtpSession = sessions.remove(sessionId);
		}
		
		// The id is released even when no session was stored under it.
		releaseSessionId(sessionId);
		
		return rtpSession;
	}

	public RTPSession removeSession(RTPSession sessionObj)
	{
		RTPSession rtpSession = null;
		synchronized(sessions)
		{
			rtpSession = sessions.remove(sessionObj.getSessionId());
		}
		
		releaseSessionId(sessionObj.getSessionId());
		return rtpSession;
	}

	
	
	public RTPSession addSession(RTPSession sessionObj)
	{
		synchronized(sessions)
		{
			// Adding binds the session to this collection's vhost; an existing entry with the same
			// id is replaced.
			sessionObj.setVHost(vhost);
			sessions.put(sessionObj.getSessionId(), sessionObj);
		}
		return sessionObj;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public void addSessionListener(IRTPSessionNotify sessionListener)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.add(sessionListener);
		}
	}
	
	public void removeSessionListener(IRTPSessionNotify sessionListener)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.remove(sessionListener);
		}
	}

	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession session)
	{
		// The listener step and the module hook each sit in their own try, so a failure in one
		// still lets the other run; a listener that throws stops the listeners after it, and a
		// null appInstance is only logged.
		try
		{
			notifySessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.regionMatches("", -5-(-4)) + e.toString());
		}
		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.regionMatches("", -50 - 19) + e.toString());
		}
	}

	/**
	 * Mirrors the create path: listeners first, then the module hook, each failure logged on its
	 * own.
	 */
	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession session)
	{
		try
		{
			notifySessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.regionMatches("", 3*25) + e.toString());
		}
		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.toString(30 - 36, "") + e.toString());
		}
	}

	public void notifySessionCreate(RTPSession session)
	{
		List<IRTPSessionNotify> tempSessionListeners = null;
		synchronized(sessionListeners)
		{
			// Listeners are called on a copy taken under the lock, so a listener may add or remove
			// listeners during its callback without disturbing the loop, and the lock is not held
			// while listeners run.
			tempSessionListeners = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}
		for (IRTPSessionNotify sessionListener : tempSessionListeners)
		{
			sessionListener.onRTPSessionCreate(session);
		}
	}
	
	public void notifySessionDestroy(RTPSession sessionObj)
	{
		List<IRTPSessionNotify> tempSessionListeners = null;
		synchronized(sessionListeners)
		{
			tempSessionListeners = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}
		for (IRTPSessionNotify sessionListener : tempSessionListeners)
		{
			sessionListener.onRTPSessionDestroy(sessionObj);
		}
	}
	
}
