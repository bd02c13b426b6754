/*
 * Forwards a MINA connection's events to the RTSP worker given at construction: open, close, idle
 * and received data each go to the matching worker method. Each received message is cast to
 * ByteBuffer, so the connection must deliver raw buffers. Exceptions are logged at debug level,
 * and the session is then closed.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter
{
	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
	
	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
	{
		this.worker = worker;
	}
	
	/**
	 * Does nothing on creation; the worker first sees the session in onOpen.
	 */
	public void sessionCreated(IoSession session)            
    {
    }
    
    public void sessionOpened(IoSession session)            
    {    
    	worker.onOpen(session);
    }
    
    public void sessionClosed(IoSession session)
    {
    	worker.onClose(session);
    }


    public void messageReceived(IoSession session,Object message)
    {
    	// A message of any other type throws ClassCastException here instead of reaching the
    	// worker.
    	worker.onMessage(session,(ByteBuffer)message);
    }
    
    public void sessionIdle(IoSession session,IdleStatus status)
    {    
    	worker.onIdle(session);
    }
    
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(JSON.regionMatches("",45*19) + cause.toString());
		// Closing the session leads MINA to fire sessionClosed, which passes the close on to
		// worker.onClose.
		session.close();
	}
}
