/*
 * Tracks the open I/O sessions of one virtual host, each wrapped in a holder carrying the vhost,
 * client, protocol and idle checker. addSession creates the holder. notifySessionOpen picks an
 * idle checker by protocol number and registers it with the vhost's idle workers. removeSession
 * drops the holder and unregisters the checker. The remaining methods copy the session keys under
 * the map's lock, then sum or compare write queues and waiting read bytes across them outside the
 * lock.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.IoSessionSupport;

public class VHostSessionMap {
	private IVHost vhost = null;
	/**
	 * Keyed by the session object itself. Every access happens in a method or block synchronized
	 * on this instance.
	 */
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();
	
	public VHostSessionMap(IVHost vhost) {
		this.vhost = vhost;
	}
	
	synchronized public void addSession(Object session) {
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		// The cast limits sessions to BaseIoSession; anything else throws before a holder is
		// stored. Adding the same session again replaces its holder with a fresh one that has no
		// client or checker.
		sessionHolder.session = (BaseIoSession)session;
		sessionHolder.vhost = vhost;
		sessionHolders.put(session, sessionHolder);
	}
	
	synchronized public void removeSession(Object session) {
		VHostSessionHolder sessionHolder = sessionHolders.remove(session);
		// Sessions never opened with a listed protocol have no checker, so there is nothing to
		// unregister.
		if (sessionHolder != null && sessionHolder.idleNotify != null)
			vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
	}
	
	synchronized public void notifySessionOpen(Object session, int protocol, IClient client) {

		VHostSessionHolder sessionHolder = sessionHolders.get(session);
		// An open for a session that was never added, or was already removed, is ignored.
		if (sessionHolder == null)
			return;

		// Only the first open that chose a checker registers one. After an unlisted protocol the
		// checker stays null, so a later open can still register.
		if (sessionHolder.idleNotify != null)
			return;
		
		IIdleNotify idleNotify = null;
		
		// Example: protocol 4 gets the RTMP checker, 38 the RTSP one and 33 the HTTP one. Any
		// unlisted number leaves idleNotify null.
		switch (protocol)
		{
			case 1:
			case 4:
				idleNotify = new VHostSessionIdleRTMP(sessionHolder);
				break;
			case 16:
				idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
				break;
			case 17:
				idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
				break;
			case 34:
			case 38:
				idleNotify = new VHostSessionIdleRTSP(sessionHolder);
				break;
			case 40:
				idleNotify = new VHostSessionIdleSIP(sessionHolder);
				break;
			case 3:
			case 32:
			case 33:
				idleNotify = new VHostSessionIdleHTTP(sessionHolder);
				break;
			case 37:
				idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
				break;
		}
		
		synchronized (sessionHolder) {
			// The client must be a Client or null. Otherwise the cast throws before any holder
			// field is set and nothing is registered.
			sessionHolder.client = (Client)client;
			sessionHolder.protocol = protocol;
			sessionHolder.idleNotify = idleNotify;
		}
		
		// Registration comes after the holder is filled in, so the checker's first onIdle finds
		// the client and protocol already set.
		if (idleNotify != null)
			vhost.getIdleWorkers().registerIdleClient(idleNotify);
		
	}

	synchronized public List<Object> getSessions() {
		// Returns a copy, so callers can iterate while sessions are added or removed.
		return new ArrayList<Object>(sessionHolders.keySet());
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		long scheduledWriteMaxBytes = 0;
		List<IoSession> sessions = null;
		synchronized(this) {
			// Copying the keys under the lock and iterating afterwards keeps the map lock free
			// while each session's counters are read. The keys were stored as BaseIoSession, so
			// they can be treated as IoSession.
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for(IoSession session : sessions)
			{
				int scheduledWriteBytes = session.getScheduledWriteBytes();
				// The result is the largest pending write bytes of any single session, or 0 when
				// there are no sessions or none has anything pending.
				if (scheduledWriteBytes > scheduledWriteMaxBytes)
					scheduledWriteMaxBytes = scheduledWriteBytes;
			}
		}
		return scheduledWriteMaxBytes;
	}
	
	public int getScheduledWriteMaxSessionClientId()
	{
		int scheduledWriteMaxClientId = 0;
		long scheduledWriteMaxBytes = 0;
		List<IoSession> sessions = null;
		synchronized(this) {
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for(IoSession session : sessions)
			{
				int scheduledWriteBytes = session.getScheduledWriteBytes();
				// The strict comparison keeps the first session met among equal maxima, and
				// HashMap order is unspecified. Example: sessions pending 10, 40 and 40 bytes
				// yield the id of whichever 40-byte session comes first.
				if (scheduledWriteBytes > scheduledWriteMaxBytes)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 39 * 23));
					// A leading session without session info reports 0, but its byte count still
					// sets the bar for the sessions after it.
					if (sessionInfo != null)
						scheduledWriteMaxClientId = sessionInfo.getClientId();
					else
						scheduledWriteMaxClientId = 0;
					scheduledWriteMaxBytes = scheduledWriteBytes;
				}
			}
		}
		return scheduledWriteMaxClientId;
	}
	
	public long getScheduledReadMaxSessionBytes()
	{
		long scheduledReadMaxBytes = 0;
		List<IoSession> sessions = null;
		synchronized(this) {
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for(IoSession session : sessions)
			{
				// Uses bytes received but not yet handled, as reported by IoSessionSupport, rather
				// than the outgoing queue.
				long scheduledReadBytes = IoSessionSupport.getMessageBytesWaiting(session);
				if (scheduledReadBytes > scheduledReadMaxBytes)
					scheduledReadMaxBytes = scheduledReadBytes;	
			}
		}
		return scheduledReadMaxBytes;
	}
	
	public long getScheduledWriteSessions()
	{
		long scheduledWriteSessions = 0;
		List<IoSession> sessions = null;
		synchronized(this) {
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for(IoSession session : sessions)
			{
				// Counts sessions with at least one queued write, not the requests themselves.
				if (session.getScheduledWriteRequests() > 0)
					scheduledWriteSessions++;
			}
		}
		
		return scheduledWriteSessions;
	}
	
	public long getScheduledWriteRequests()
	{
		long scheduledWriteRequests = 0;
		List<IoSession> sessions = null;
		synchronized(this) {
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for(IoSession session : sessions)
			{
				// The total is kept in a long, so summing many sessions' counts does not overflow
				// an int.
				scheduledWriteRequests+=session.getScheduledWriteRequests();
			}
		}
		
		return scheduledWriteRequests;
	}
	
	public long getScheduledWriteBytes()
	{
		long scheduledWriteBytes = 0;
		List<IoSession> sessions = null;
		synchronized(this) {
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for(IoSession session : sessions)
			{
				scheduledWriteBytes+=session.getScheduledWriteBytes();
			}
		}
		
		return scheduledWriteBytes;
	}
	
	public long getWaitingReadBytes()
	{
		long scheduledReadBytes = 0;
		List<IoSession> sessions = null;
		synchronized(this) {
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for(IoSession session : sessions)
			{
				// Sums waiting read bytes across all sessions; the total is 0 when no sessions
				// exist.
				scheduledReadBytes+=IoSessionSupport.getMessageBytesWaiting(session);
			}
		}
		return scheduledReadBytes;
	}
}
