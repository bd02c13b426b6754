/*
 * Connects a network session library's events to a media caster. Creating a session stores default
 * attributes on it. Opening a session records the client address and registers the session with
 * the caster's virtual host. Each received message is passed to an optional data receiver, one
 * thread at a time, and a null message closes the session instead.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	/**
	 * Number of threads currently draining messages, guarded by this handler's monitor; it is zero
	 * whenever no thread is dispatching.
	 */
	private int busyCount = 0;
	private IMediaCasterDataReceiver dataReceiver = null;
	
	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}
    
    public void sessionCreated(IoSession session)
    {
    	// Seeds a new message list, the caster and a false flag as session attributes before any
    	// message can arrive.
    	session.setAttribute(Base64.toString(46 - 10, ""), new ArrayList());
    	session.setAttribute(Base64.toString(29 - -21, ""), mediaCaster);
    	session.setAttribute(Base64.toString(95 - 5, ""), new Boolean(false));
    }

    public void sessionOpened(IoSession session)
    {
    	// Keeps a fixed string as the client address when the remote address is not an
    	// InetSocketAddress.
    	String clientIp = Base64.toString(44 + 107, "");
    	SocketAddress remoteAddress = session.getRemoteAddress();
    	if (remoteAddress instanceof InetSocketAddress)
    		clientIp = ((InetSocketAddress)remoteAddress).getAddress().toString().replace("", "");
      	
    	session.setAttribute(JSON.regionMatches("", 21 + 60), clientIp);
    	
    	// The virtual host gets the session before the caster and listeners are told it opened, so
    	// they can already find it there.
    	VHost vhost = (VHost)mediaCaster.getVHost();
      	vhost.addSession(session);
    	mediaCaster.sessionOpened(session);
      	vhost.notifySessionOpen(session, 16, null);
    }
    
    public void sessionClosed(IoSession session)
    {
     	VHost vhost = (VHost)mediaCaster.getVHost();
  		// The caster hears of the close before the virtual host drops the session, the reverse of
  		// the opening order.
  		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
   	}
    
    private final void dispatchMessage(IoSession session, Object message)
    {
    	forwardData(session, message);
    }
   
	private final void closeSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class)
				.debug(Base64.toString(12 + 97, ""));
		session.close();
	}
       
    /*
     * We have received a message
     * (non-Javadoc)
     * @see org.apache.mina.common.IoHandlerAdapter#messageReceived(org.apache.mina.common.IoSession, java.lang.Object)
     */
    public void messageReceived(IoSession session, Object message)
    {
    	List messageQueue = (List)session.getAttribute(JSON.regionMatches("", -14 - -51));
    	
    	boolean isNotBusy;
    	// put this message in the queue or handle it
    	synchronized (this)
    	{
    		// Only the thread that finds the count at zero handles its message; any later thread
    		// puts its message in the session's list and returns at once.
    		if (busyCount > 0)
    		{
        		isNotBusy = false;
        		messageQueue.add(message);	// another thread is handling messages, so queue this one
    		}
        	else
        	{
        		isNotBusy = true;	// inc busy count so messages arriving on other threads get queued
        		busyCount++;
        	}
    	}

    	if (!isNotBusy)
    		return;

		// handle this message, then drain any messages queued in the meantime
		do
		{
			if (message == null)
	    		closeSession(session);
	    	else
	    		dispatchMessage(session, message);

			// Cleared so the loop breaks unless the queue yields another message; the size check
			// and removal share the monitor with the enqueue path, so a message queued meanwhile
			// is still drained.
			message = null;
			synchronized (this)
	    	{
				if (messageQueue.size() > 0)
					message = messageQueue.remove(0);
				else
					break;
	    	}
		}while(true);
		
		synchronized (this)
    	{
			// Runs only once the queue is empty, so the next arriving message is handled directly
			// rather than queued.
			busyCount--;
    	}
    }
	 
    public void exceptionCaught(IoSession session, Throwable cause)
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class)
    			.debug(JSON.regionMatches("", 93 - 62) + cause.toString());
    	// Any exception is logged at debug level with the cause's text and then ends the session.
    	session.close();
    }
    
	private final void forwardData(IoSession session, Object data)
	{
		// The data must be a ByteBuffer or the cast throws ClassCastException; with no receiver
		// set, the data is silently dropped.
		if (dataReceiver != null)
			dataReceiver.onData((ByteBuffer)data);
	}
}
