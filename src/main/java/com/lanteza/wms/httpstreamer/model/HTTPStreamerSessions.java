/*
 * Keeps a per-virtual-host registry of HTTP streamer sessions keyed by session id, guarded by one
 * lock that callers can also take through getLock. Session ids come from the server's client id
 * generator and are released when a session is removed. HTTP origin sessions differ: an origin id
 * maps to a stable session id that outlives the session and is released only by
 * checkHTTPOriginTimeout. That happens after the id has been marked removed for
 * HTTPORIGINMAP_TIMEOUT and has no live session. checkTimeout shuts down idle sessions under the
 * lock and runs the destroy callbacks after releasing it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
    /**
     * One hour in milliseconds (60*60*1000 = 3600000); an origin mapping removed longer ago than
     * this is dropped.
     */
    public static final int HTTPORIGINMAP_TIMEOUT = 60*60*1000;
    
	/**
	 * Guards sessionsById and both origin maps; sessionListeners is synchronized on itself
	 * instead.
	 */
	private Object lock = new Object();;

	private Map<String, IHTTPStreamerSession> sessionsById = new HashMap<String, IHTTPStreamerSession>();
	/**
	 * originSessions and originSessionsBySessionId index the same HTTPOriginSession objects by
	 * origin id and by session id. Both are changed together under lock.
	 */
	private Map<String, HTTPOriginSession> originSessions = new HashMap<String, HTTPOriginSession>();
	private Map<String, HTTPOriginSession> originSessionsBySessionId = new HashMap<String, HTTPOriginSession>();
	private IVHost vhost = null;
	private List<IHTTPStreamerSessionNotify> sessionListeners = new ArrayList<IHTTPStreamerSessionNotify>();
	
	
	class HTTPOriginSession
	{
	    public String sessionId = null;
	    public String httpOriginId = null;
	    /**
	     * Time of the last removeHTTPOriginSession call. The value -1 means the session was never
	     * removed, and such an entry never expires.
	     */
	    public long lastRemoveTC = -1;
	}

    @NoMBean
	public void doWatchdog()
	{
		try
		{
		    checkHTTPOriginTimeout();	    
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.regionMatches("", -60-34)+e.toString());
		}
	}

	public HTTPStreamerSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Snapshots the origin entries under the lock, then rechecks each one under the lock. It skips
	 * entries never removed, entries whose session id is registered again and entries removed less
	 * than an hour ago. An entry that passes is dropped from both maps and its id is released
	 * after the lock is left.
	 */
	public void checkHTTPOriginTimeout()
	{
        List<HTTPOriginSession> originSessionList = null;
        synchronized(lock)
        {
            if (originSessions.size() > 0)
            {
                originSessionList = new ArrayList<HTTPOriginSession>();
                originSessionList.addAll(originSessions.values());
            }
        }
	    
	    if (originSessionList != null)
	    {
	        long now = System.currentTimeMillis();
	        for(HTTPOriginSession originSession : originSessionList)
	        {
	            boolean remove = false;
	            synchronized(lock)
	            {
	                if (originSession.lastRemoveTC < 0)
	                    continue;
                    if (sessionsById.containsKey(originSession.sessionId))
                        continue;
	                if ((now-originSession.lastRemoveTC) < HTTPORIGINMAP_TIMEOUT)
	                    continue;
	                // remove the origin map
	                originSessions.remove(originSession.httpOriginId);
	                originSessionsBySessionId.remove(originSession.sessionId);
	                remove = true;
	            }
	            WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(JSON.regionMatches("", 13*29)+originSession.httpOriginId+"" + originSession.sessionId + Base64.toString(51*3, ""));
                if (remove)
                    releaseSessionId(originSession.sessionId);
	        }
	        
	    }	    
	}

    /**
     * Returns the existing session id for a known origin id. Otherwise it takes a new id from the
     * generator and records the mapping in both maps. The same origin id keeps getting the same
     * session id until the watchdog drops the mapping.
     */
    public String httpOriginIdToSessionId(String HttpOriginId)
    {
        HTTPOriginSession originSession = null;
        String sessionId = null;
        boolean isnew = false;
        synchronized(lock)
        {
            originSession = originSessions.get(HttpOriginId);
            if (originSession == null)
            {
                originSession = new HTTPOriginSession();
                originSession.sessionId = getNextSessionId();;
                originSession.httpOriginId = HttpOriginId;
                originSessions.put(HttpOriginId, originSession);
                originSessionsBySessionId.put(originSession.sessionId, originSession);
                isnew = true;
            }
            sessionId = originSession.sessionId;
        }
        if (isnew)
            WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.toString(7*11, "")+originSession.httpOriginId+""+originSession.sessionId+JSON.regionMatches("", 35*7));
        
        return sessionId;
    }
    
    /**
     * Only stamps the removal time: the mapping and its id stay, so a returning origin gets the
     * same id until the timeout passes. Unknown ids are ignored.
     */
    public void removeHTTPOriginSession(String sessionId)
    {
        HTTPOriginSession originSession = null;
        
        synchronized(lock)
        {
            originSession = originSessionsBySessionId.get(sessionId);
            if (originSession != null)
            {
                originSession.lastRemoveTC = System.currentTimeMillis();
            }
                
        }
        
        if (originSession != null)
            WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(JSON.regionMatches("", 1044/151)+originSession.httpOriginId+""+originSession.sessionId+Base64.toString(22-3, ""));
    }


	
	/**
	 * Works on a snapshot of ids and skips any session already gone when reached. The registry
	 * lock is taken before the session's own lock. shutdownLocked and removeSession run while the
	 * registry lock is held. A session that isn't a HTTPStreamerSessionBase makes the cast throw,
	 * which is logged, and the session is still removed. shutdown and each destroy callback run
	 * after the locks are released, each in its own try, so one failure doesn't skip the rest.
	 */
	public void checkTimeout(long timeoutMillis)
	{
		for(String sessionId : getSessionIds())
		{
			if (sessionId == null)
				continue;
			
			boolean shutdownSession = false;
			IApplicationInstance appInstance = null;
			IHTTPStreamerSession httpSession = null;
			synchronized(lock)
			{
				httpSession = sessionsById.get(sessionId);
				if (httpSession == null)
					continue;
				
				synchronized(httpSession.getLock())
				{
					if (httpSession.isTimeout(timeoutMillis))
					{
						shutdownSession = true;
						appInstance = httpSession.getAppInstance();
						try
						{
							((HTTPStreamerSessionBase) httpSession).shutdownLocked();
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.toString(-18-37, "")+e.toString());
						}
					}
				}
				
				if (shutdownSession)
				{
					removeSession(sessionId);
				}
			}
			
			if (shutdownSession)
			{
				try
				{
					httpSession.shutdown();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.toString(-6-39, "")+e.toString());
				}

				try
				{
					notifySessionDestroy(httpSession);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.toString(90-83, "")+e.toString());
				}

				// The app instance was captured before shutdown. Without one, only the listeners
				// are told.
				if (appInstance != null)
				{
					try
					{
						appInstance.getModFunctions().onHTTPSessionDestroy(httpSession);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.regionMatches("", 6+69)+e.toString());
					}

					if (httpSession instanceof IHTTPSessionNotify)
					{
						try
						{
							((IHTTPSessionNotify)httpSession).notifyHTTPSessionDestroy(appInstance, httpSession);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.regionMatches("", 55+50)+e.toString());
						}
					}
				}
			}
		}
	}
	
	public String getNextSessionId()
	{
        return getNextSessionId( null);
	}
    
    /**
     * A numeric id above 0 is requested from the generator first. If that returns 0 or less, or
     * the id is absent or not a number, the next free id is used instead; for example, "42" yields
     * "42" only when tryToGetId returns 42.
     */
    public String getNextSessionId(String sessionId)
    {
        int id = -1;
        if(  sessionId != null){
            try
            {
             id =Integer.parseInt(sessionId);
            }catch (Exception e){      
            }
        }
        RandomIdGenerator clientIdGenerator = Server.getInstance().getClientIdGenerator();
        int retval = -1;
        if ( id > 0){
            retval = clientIdGenerator.tryToGetId(id);
        }        
        if (retval <= 0)
        retval = clientIdGenerator.getNextId();
        return retval +"";
    }


	
	/**
	 * Non-numeric ids are ignored, and any parsed id of 0 or more goes back to the generator.
	 */
	public void releaseSessionId(String sessionId)
	{
		int id = -1;
		try
		{
			id = Integer.parseInt(sessionId);
		}
		catch(Exception e)
		{
			
		}
		
		if (id >= 0)
		{
			Server.getInstance().getClientIdGenerator().releaseId(id);
		}
	}
	
	public List<String> getSessionIds()
	{
		List<String> sessionIds = new ArrayList<String>();
		synchronized(lock)
		{
			sessionIds.addAll(sessionsById.keySet());
		}
		return sessionIds;
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		IHTTPStreamerSession httpSession = null;
		synchronized(lock)
		{
			if (sessionId != null)
				httpSession = sessionsById.get(sessionId);
		}
		return httpSession;
	}

	/**
	 * Origin sessions keep their id for reuse and only get their removal time stamped. Every other
	 * id is released, including one with no registered session.
	 */
	public IHTTPStreamerSession removeSession(String sessionId)
	{
        boolean releaseSessionId = true;
		IHTTPStreamerSession httpSession = null;
		synchronized(lock)
		{
			httpSession = sessionsById.remove(sessionId);
			if (httpSession != null) {
			    if (httpSession.isHTTPOrigin()) {
			        removeHTTPOriginSession(sessionId);
	                releaseSessionId = false;
			        
			    }
			}

		}
		if (releaseSessionId)
			releaseSessionId(sessionId);
		return httpSession;
	}

	/**
	 * Sets the vhost before registering the session. A session with an id already present replaces
	 * the earlier one.
	 */
	public IHTTPStreamerSession addSession(IHTTPStreamerSession httpSession)
	{
		synchronized(lock)
		{
			httpSession.setVHost(vhost);
			sessionsById.put(httpSession.getSessionId(), httpSession);
		}
		return httpSession;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void addSessionListener(IHTTPStreamerSessionNotify notifyListener)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.add(notifyListener);
		}
	}
	
	public void removeSessionListener(IHTTPStreamerSessionNotify notifyListener)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.remove(notifyListener);
		}
	}
	
	/**
	 * Listeners are called on a copy taken under the list's lock, so they may add or remove
	 * listeners. An exception from one listener stops the rest and reaches the caller.
	 */
	public void notifySessionCreate(IHTTPStreamerSession httpSession) 
	{
		ArrayList<IHTTPStreamerSessionNotify> listeners = null;
		synchronized(sessionListeners)
		{
			listeners = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}
		
		for(IHTTPStreamerSessionNotify sessionNotify: listeners)
		{
			sessionNotify.onHTTPStreamerSessionCreate(httpSession);
		}
	}
	
	public void notifySessionDestroy(IHTTPStreamerSession httpSession) 
	{
		ArrayList<IHTTPStreamerSessionNotify> listeners = null;
		synchronized(sessionListeners)
		{
			listeners = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}
		
		for(IHTTPStreamerSessionNotify sessionNotify: listeners)
		{
			sessionNotify.onHTTPStreamerSessionDestroy(httpSession);
		}
	}	
}
