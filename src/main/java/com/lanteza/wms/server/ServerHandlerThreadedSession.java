/*
 * Serialises the events of one session onto an Executor. addEvent appends to a queue and submits
 * this object only when no run is pending, and run drains the queue, calling the ServerHandler
 * method that matches each event type. One lock guards both the queue and the scheduled flag,
 * which keeps at most one run per session active and the events in arrival order. The protocol,
 * set from outside, decides through isThreaded whether callers use this queue at all.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	private boolean scheduled = false;
	private Object lock = new Object();
	private int protocol = 0;
		
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();

	/**
	 * Protocols 1, 4, 16 and 17 use queued delivery. Protocol 0, the initial value reported by
	 * isProtocolUnknown, and every other value do not.
	 */
	public boolean isThreaded()
	{
		if(	protocol==1
			|| protocol==4
			|| protocol==16
			|| protocol==17
		)
			return true;
		return false;
	}
	
	public boolean isProtocolUnknown()
	{
		return protocol==0;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		super();
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}

	public void addEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		synchronized(lock)
		{
			boolean done = false;

			// no need to spam ourselves with idle events
			if(type==5)
			{
				int count = events.size();
				if(count > 0)
				{
					// An idle event is dropped only when the last queued event is also idle. With
					// queue [4, 5], another 5 is dropped, but after a 4 arrives a new 5 is kept,
					// giving [4, 5, 4, 5].
					ServerHandlerEvent event = events.getLast();
					if(event.getType() == 5)
						done = true;
				}
			}
			
			if(!done)
			{
				events.add(new ServerHandlerEvent(type, message, status, cause));
				// Submitting only when not scheduled stops two runners from draining the same
				// queue. run clears the flag under the same lock once it finds the queue empty, so
				// an event added after that triggers a fresh submit.
				if(!scheduled)
				{
					scheduled = true;
					executor.execute(this);
				}
			}
		}
	}
	
	public void run()
	{
		while(true)
		{
			ServerHandlerEvent event = null;
			synchronized(lock)
			{
				// get next event or look if we're done.
	        	event = events.poll();

	        	if(event==null)
	        	{
	        		scheduled = false;
	        		break;
	        	}
			}
			// Handlers are called outside the lock, so new events can be queued in the meantime. A
			// failing handler is logged at debug level, and the loop moves on to the next event.
			try
			{
				switch(event.getType())
				{
				case 1:
					handler.sessionCreated(session);
					break;
				case 2:
					handler.sessionOpened(session);
					break;
				case 3:
					handler.sessionClosed(session);
					break;
				case 4:
					handler.messageReceived(session, event.getMessage());
					break;
				case 5:
					handler.sessionIdle(session, event.getStatus());
					break;
				case 6:
					handler.exceptionCaught(session, event.getCause());
					break;
				default:
					break;
				}
			}
	        catch(Exception ex)
	        {
	    		WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(Base64.toString(22-54,"")+ex.toString());
	        }
		}
	}
}
