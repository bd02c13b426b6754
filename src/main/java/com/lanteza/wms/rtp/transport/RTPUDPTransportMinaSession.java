/*
 * Wraps a MINA IoSession so RTP code can send a slice of a byte array and have the send counted on
 * the owning RTPUDPHandler; init must run first, since write does nothing while the session is
 * null.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoAcceptor;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public RTPUDPTransportMinaSession()
	{
	}
	
	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}
	
	public void write(byte[] pktbuf, int offset, int pktbuflen, SocketAddress address)
	{
		try
		{
			if(session != null)
			{
				// For an acceptor-side session, a given target address makes the acceptor supply a
				// session from this session's local address to that peer, so one bound port can
				// reply to many peers; otherwise the packet goes to this session's own peer.
				if(address != null && session.getService() instanceof IoAcceptor)
					((IoAcceptor)session.getService()).newSession(address, session.getLocalAddress()).write(ByteBuffer.wrap(pktbuf, offset, pktbuflen));
				else
					session.write(ByteBuffer.wrap(pktbuf, offset, pktbuflen));
				
				// The sent count goes up only when the write call returned without throwing.
				if(udpHandler != null)
					udpHandler.incSentPacketCount();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(JSON.regionMatches("", 12 - -20)+e.toString());
		}
	}
}
