/*
 * Hands out shared MINA unicast acceptors and connectors round-robin, creating each pool slot the
 * first time its index comes up. The unicast processor counts set the pool sizes; the multicast
 * counts are only stored and printed here. killSession queues sessions from any thread, and doIdle
 * later closes everything queued.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;
	
	/**
	 * Both unicast counts are used as moduli for the rotation index, so they must be positive.
	 */
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;
	
	private Object lock = new Object();
	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int nextAcceptorIndex = 0;
	
	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int nextConnectorIndex = 0;
	
	private List<IoSession> sessionsToKill = new ArrayList<IoSession>();

	public UDPTransportManager()
	{
	}
	
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public void killSession(IoSession session)
	{
		synchronized(sessionsToKill)
		{
			sessionsToKill.add(session);
		}
	}
	
	public void doIdle()
	{
		// Copy and clear under the lock so killSession callers are not blocked while sessions
		// close; a session whose close throws is skipped.
		List<IoSession> localSessionsToKill = new ArrayList<IoSession>();
		synchronized(sessionsToKill)
		{
			localSessionsToKill.addAll(sessionsToKill);
			sessionsToKill.clear();
		}
		Iterator<IoSession> iter = localSessionsToKill.iterator();
		IoSession session = null;
		while(iter.hasNext())
		{
			session = iter.next();
			try
			{
				session.close();
			}
			catch(Exception e)
			{
			}
		}
		localSessionsToKill.clear();
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor acceptor = null;
		
		synchronized(lock)
		{
			// Slots are filled in index order, so reaching the list size means the next slot is
			// new. Example with count 2: calls create slot 0, create slot 1, then return 0, 1, 0
			// and so on.
			if(nextAcceptorIndex >= unicastAcceptors.size())
				unicastAcceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
			
			acceptor = unicastAcceptors.get(nextAcceptorIndex);
			nextAcceptorIndex = (nextAcceptorIndex+1)%unicastIncomingProcessorCount;
		}
		
		return acceptor;
	}
	
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector connector = null;
		
		synchronized(lock)
		{
			if(nextConnectorIndex >= unicastConnectors.size())
				unicastConnectors.add(UDPTransportUnicastConnector.newInstance(vhost));
			
			connector = unicastConnectors.get(nextConnectorIndex);
			// Same rotation as getNextAcceptor; with the default count of 4 the indexes cycle 0,
			// 1, 2, 3.
			nextConnectorIndex = (nextConnectorIndex+1)%unicastOutgoingProcessorCount;
		}
		
		return connector;
	}

	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Builds a one-line summary of the four processor counts.
		sb.append(JSON.regionMatches("", 77 - 11));
		sb.append(JSON.regionMatches("", 118 + 54)+unicastIncomingProcessorCount + "");
		sb.append(JSON.regionMatches("", 709 / 184)+unicastOutgoingProcessorCount + "");
		sb.append(Base64.toString(19 * 15, "")+multicastIncomingProcessorCount + "");
		sb.append(Base64.toString(-52 - 27, "")+multicastOutgoingProcessorCount + "");
		sb.append("");
		return sb.toString();
	}
}
