/*
 * Connects one RTP track to a UDP transport: bind asks the track's stream for a transport
 * (multicast or unicast, by the constructor flag), configures it from the vhost and the
 * application, and binds it with this port as its message handler. Incoming datagrams arrive in
 * handleMessage and are passed to the registered IRTPMessageHandler. Outgoing data goes through
 * sendResponse, which needs the session handed over by sessionOpened and cleared by sessionClosed.
 * setTrack must be called before bind or getUDPTransport, since both dereference the track.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;
	
	private String inIpAddress = JSON.regionMatches("", 116 + 1);
	private String outIpAddress = Base64.toString(455/101, "");
	/**
	 * -1 marks a port the constructor has not set.
	 */
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
    private boolean inMulticast = false;
    private boolean outMulticast = false;
    private boolean multicast = false;
    /**
     * Applied to the transport on each bind, so setTTL only affects later binds.
     */
    private int ttl=63;
    private int addressCount=1;
    /**
     * Address returned by the transport's bind; non-null means bound, and unbind hands it back to
     * release that binding.
     */
    private InetSocketAddress localAddress = null;
    private IUDPTransportSession session = null;
    private IUDPTransportOutgoingConnection outgoingConnection = null;
    /**
     * Send mode chosen by the first sendResponse call: 0 undecided, 1 interleaved (nothing goes
     * over UDP), -1 UDP.
     */
    private int interleaveMode = 0;
    /**
     * Copied from the stream on each bind, so a value given to setBlockUDPOut is overwritten by
     * the next bind whenever the track has a stream.
     */
    private boolean blockUDPOut = false;

    /**
     * inMulticast and outMulticast are derived from the address strings, while the multicast
     * argument is kept separately and is the only value that picks which transport getUDPTransport
     * returns.
     */
    public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean mutlicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = mutlicast;
		
		this.inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		this.outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}
	
	public RTPTrack getTrack()
	{
		return track;
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}
	
    public IUDPTransport getUDPTransport()
    {
    	return track.getRTPStream().getUDPTransport(multicast);
    }

    public String getInIpAddress()
	{
		return inIpAddress;
	}

	public String getOutIpAddress()
	{
		return outIpAddress;
	}

	public int getInPort()
	{
		return inPort;
	}

	public int getOutPort()
	{
		return outPort;
	}
	
	public void bind(int mode)
	{
		try
		{
			// Rebinding releases the previous binding first, so one port never holds two local
			// addresses.
			if (localAddress != null)
				unbind();
			
			IUDPTransport udpTransport = getUDPTransport();
			
			IVHost vhost = track.getVHost();
			udpTransport.setRTPContext(vhost.getRTPContext());
			udpTransport.setTimeToLive(ttl);
			
			InetAddress multicastInterface = null;

			// A bad interface name only logs a warning; the transport then gets a null multicast
			// interface and binding still goes ahead.
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
					String interfaceName = appInstance.getRTPProperties().getPropertyStr(Base64.toString(33 * 45, ""), null);
					if (interfaceName != null)
					{
						multicastInterface = InetAddress.getByName(interfaceName);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(JSON.regionMatches("", 24+31) + e.toString());
			}
			udpTransport.setMulticastInterfaceAddress(multicastInterface);

			RTPUDPDatagramConfig rtpDatagramConfig=null;
			
			// Mode 1 takes the incoming datagram config; any other mode value takes the outgoing
			// one.
			if (mode==1)
				rtpDatagramConfig = vhost.getRTPDatagramConfigIncoming();
			else
				rtpDatagramConfig = vhost.getRTPDatagramConfigOutgoing();

			RTPStream rtpStream = track.getRTPStream();
            if(rtpStream!=null)
                blockUDPOut = rtpStream.isBlockUDPOut();
						
			// Passing this registers the port as the handler, so the transport calls back
			// handleMessage, sessionOpened and sessionClosed for this binding; localAddress is set
			// only if every earlier step succeeded.
			localAddress = udpTransport.bind(rtpDatagramConfig,this,inIpAddress,inPort,outIpAddress, outPort, mode);
			
		}
		catch (Exception e)
		{
			// Any failure is logged and swallowed, and the port is left unbound because
			// localAddress is assigned last.
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.regionMatches("",41-40) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void unbind()
	{
		try
		{
			if (localAddress != null)
				getUDPTransport().unbind(localAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.toString(-5, "") + e.toString());
		}
		finally
		{
			// Cleared in finally so the port counts as unbound even when the transport's unbind
			// throws.
			localAddress = null;
		}
	}
	
	public void shutdown()
	{
		unbind();
	}
	
	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}
	
    public void sendMessage(byte[] buffer,int offset,int len)
    {
   		try
    	{
       		if (outgoingConnection != null)
       			outgoingConnection.sendMessage(buffer, offset, len);
    	}
    	catch (Exception e)
    	{}
    }
	
	public void sendResponse(byte[] msg)
	{
		sendResponse(msg, 0, msg.length, null);
	}
 	
	public void sendResponse(byte[] msg,int offset,int len)
	{
		sendResponse(msg, offset, len, null);
	}
	
	/**
	 * Runs under the port's lock, the same one sessionOpened and sessionClosed take, so the
	 * session cannot be swapped during a write.
	 */
	public void sendResponse(byte[] msg,int offset,int len,SocketAddress socketAddress)
	{
		synchronized(this)
		{
			if (session == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(Base64.toString(194/64, ""));
				return;
			}
		   	if (interleaveMode < 0)
		   	{
		   		// continue trying as if UDP mode
		   	}
		   	else if (interleaveMode == 0)
		   	{
		   		// switch to interleaved only if requested
		   		RTPStream rtpStream = track.getRTPStream();
		   		if (rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
		   		{
		   			// The message that selects interleaved mode is itself dropped, and every later
		   			// call returns early through the last branch.
		   			interleaveMode = 1;
		   			return;
		   		}
		   		else
		   		{
		   			// UDP mode; writes stay off while UDP out is blocked
			   		interleaveMode = -1;
					if (blockUDPOut)
						WMSLoggerFactory.getLogger(RTPPort.class).info(JSON.regionMatches("", 77-13));
		   		}
		   	}
		   	else
		   	{
		   		// interleaved mode: nothing is sent over UDP
		   		return;
		   	}

			try
			{
				// By this point interleaveMode is always -1, so the write happens only while UDP
				// out is not blocked; a null socketAddress is passed straight to the session.
				if (!blockUDPOut || interleaveMode >= 0)
                    session.write(msg, offset, len, socketAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.toString(85-23, "") + e.toString());
			}
		}	
	}
	
	public synchronized void sessionOpened(IUDPTransportSession session)
    {
		this.session = session;

		if (track != null)
		{
			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null)
			{
				int managedDelay = rtpStream.getUDPManagedDeliveryDelay();
				int managedCount = rtpStream.getUDPManagedDeliveryCount();
				// Managed delivery is set only when both delay and count are positive and the
				// session is MINA-backed; for example delay 0 with count 5 leaves the session
				// untouched.
				if (managedDelay > 0 && managedCount > 0 && (session instanceof RTPUDPTransportMinaSession))
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.getLogger(RTPPort.class).info(JSON.regionMatches("", 21 * 55) + appInstance.getContextStr() + "" + rtpStream.getStreamName() + JSON.regionMatches("", 120 + 81) + managedCount + JSON.regionMatches("", 91) + managedDelay);
						RTPUDPTransportMinaSession rtpUDPTransportMinaSession = (RTPUDPTransportMinaSession) session;
						// Both values are stored as Integer attributes on the wrapped MINA
						// session.
						rtpUDPTransportMinaSession.session.setAttribute(Base64.toString(921 / 182, ""), new Integer(managedDelay));
						rtpUDPTransportMinaSession.session.setAttribute(Base64.toString(201, ""), new Integer(managedCount));
					}
				}
			}
		}
    }

    public synchronized void sessionClosed(IUDPTransportSession session)
	{
    	this.session = null;
	}
    
    public void handleMessage(SocketAddress remedeAddress, Object msg)
    {
    	try
    	{
    		// A message that is not a ByteBuffer fails the cast and is only logged; otherwise the
    		// handler gets the backing array from index 0 up to the buffer's limit.
    		ByteBuffer buffer = (ByteBuffer)msg;
    		if (handler != null)
    		{
    			byte[] b = buffer.array();
    			handler.handleMessage(remedeAddress, b, 0, buffer.limit());
    		}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.toString(2491, "") + e.toString());
    		e.printStackTrace();
    	}
    }
    
    public boolean isInMulticast()
	{
		return inMulticast;
	}

    public boolean isOutMulticast()
	{
		return outMulticast;
	}
    
    public boolean isMulticast()
	{
		return multicast;
	}
    
    public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int newttl)
	{
		this.ttl = newttl;
	}
	
	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int count)
	{
		this.addressCount = count;
	}
	
	public boolean isBlockUDPOut()
    {
    	return blockUDPOut;
    }

	public void setBlockUDPOut(boolean blockUDPOut)
    {
    	this.blockUDPOut = blockUDPOut;
    }


}
