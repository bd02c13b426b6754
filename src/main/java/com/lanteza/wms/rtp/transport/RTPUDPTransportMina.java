/*
 * Binds RTP UDP endpoints through MINA: as a connector session toward a remote peer when direction
 * is 2, and otherwise as an acceptor on the local address. The shared acceptor or connector is
 * taken round-robin from the context's UDPTransportManager. Each bind first reserves the requested
 * address under the base class socket lock and gives the reservation back if no session results. A
 * successful bind is recorded in holders, and unbind and unbindAll use that record to release the
 * reservation, unbind the acceptor and close the handler's sessions; packet counts are read from
 * the same record.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the address built from the caller's arguments (mapAddress), not by the possibly
	 * widened address actually bound; writers synchronize on the map itself.
	 */
	Map<InetSocketAddress, AcceptorHolder> holders = new HashMap<InetSocketAddress, AcceptorHolder>();
	
	/**
	 * One record per binding; acceptor stays null for connector bindings, so teardown calls
	 * acceptor.unbind only for acceptor bindings.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction=0;
		public InetSocketAddress bindAddress = null;
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			super();
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	};
	
	public RTPUDPTransportMina()
	{
	}
	
	/**
	 * Probes an address by opening and at once closing a plain DatagramSocket; any failure to
	 * open, such as a port in use or a host that is not local, gives false.
	 */
	private final boolean isAddressAvailable(InetSocketAddress localAddress)
	{
		boolean isAvailable = false;
		DatagramSocket s = null;
		try
		{
			s = new DatagramSocket(localAddress);
			isAvailable = true;
		}
		catch(Exception e)
		{ 
		}
		try
		{
			if(s!=null)
				s.close();
			s = null;
		}
		catch(Exception se)
		{ 
		}
		return isAvailable;
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler msgHandler,
			String localIP, int localPort, String remoteIP, int remotePort, int direction)
	{
		InetSocketAddress bindAddress = (localIP == null) ? new InetSocketAddress(localPort) : new InetSocketAddress(localIP, localPort);
		InetSocketAddress mapAddress = bindAddress;
		boolean addressAcquired = false;
		// acquireSocketAddress records the requested address in shared base class state; if it
		// refuses, the address is already owned and bind returns null without touching MINA.
		synchronized(this.getSocketLock())
		{
			if(!acquireSocketAddress(bindAddress))
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.toString(11 * 41, "")+loggingContextStr+JSON.regionMatches("", 33 * 13)+bindAddress.toString());
			}
			else
			{
				if(localIP!=null)
				{
					// If the specific host cannot be opened, the bind falls back to the wildcard
					// address on the same port. mapAddress keeps the original, so the reservation
					// and the holder key still match the caller's arguments. Example: host H on
					// port 6970 is busy, so the bind uses the wildcard on 6970 but is tracked
					// under H:6970.
					if(!this.isAddressAvailable(bindAddress))
						bindAddress = new InetSocketAddress(localPort);
				}
				addressAcquired = true;
			}				
		}
		
		if(!addressAcquired)
			return null;

		
		Executor sessionExecutor = this.getExecutor();			
		
		boolean bindingCreated = false;
		try
		{
			// direction 2 binds an outgoing connector, anything else an acceptor
			if(direction == 2)
			{
				InetSocketAddress remoteAddress = null;
				
				// With remotePort 0 or below, remoteAddress stays null and the connector gets no
				// fixed peer.
				if(remotePort > 0)
					remoteAddress = (remoteIP == null) ? new InetSocketAddress(remotePort) : new InetSocketAddress(remoteIP, remotePort);
				
				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
				UDPTransportUnicastConnector transportConnector = this.rtpContext.getUDPTransportManager().getNextConnector();
				
				// The MANUAL thread model plus an ExecutorFilter runs session events on this
				// transport's executor.
				connectorConfig.setThreadModel(ThreadModel.MANUAL);
				((DatagramConnectorConfig)connectorConfig).getFilterChain().addLast(JSON.regionMatches("", 9 - 56), new ExecutorFilter(sessionExecutor));
				((DatagramConnectorConfig)connectorConfig).setSessionRecycler(transportConnector.getRecycler());
				
				IoSessionConfig sessionConfig = connectorConfig.getSessionConfig();
				// The optional datagram settings apply only when MINA's session config is a
				// DatagramSessionConfig.
				if(config!=null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)sessionConfig);
				
				RTPUDPHandler msgHandlerAdapter = new RTPUDPHandler(msgHandler, bindAddress, this.rtpContext);
				
				DatagramConnector connector = transportConnector.getConnector();

				boolean sessionCreated = false;
				String errStr = Base64.toString(23 + 57, "");
				try
				{
					// Connect errors are caught here so their text becomes the warning's reason,
					// and the reservation is released after the outer try.
					connector.connect(remoteAddress, bindAddress, msgHandlerAdapter, connectorConfig);
					sessionCreated = true;
				}
				catch(Exception e)
				{
					errStr = e.toString();
				}
				
				if(sessionCreated)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.toString(53 * 47, "")+loggingContextStr+Base64.toString(79 + 11, "")+bindAddress.toString()+JSON.regionMatches("", 22 - 10)+(remoteAddress == null ? JSON.regionMatches("", 9 * 5) : remoteAddress.toString()));
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.regionMatches("", 188 / 61)+loggingContextStr+Base64.toString(-47 - -8, "")+bindAddress.toString()+JSON.regionMatches("", 43 * 63)+errStr);
				}
				
				bindingCreated = sessionCreated;

				// Only a created session is recorded; on failure bindingCreated stays false and
				// the release step below runs.
				synchronized(holders)
				{
					if(sessionCreated)
						holders.put(mapAddress, new AcceptorHolder(msgHandlerAdapter, null, direction, bindAddress));
				}
			}
			else
			{
				// Acceptor path: the shared acceptor is set not to disconnect sessions on unbind,
				// so unbind and unbindAll close the handler's active sessions themselves.
				DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor transportAcceptor = this.rtpContext.getUDPTransportManager().getNextAcceptor();
				
				acceptorConfig.setThreadModel(ThreadModel.MANUAL);
				((DatagramAcceptorConfig)acceptorConfig).getFilterChain().addLast(JSON.regionMatches("", 51 * 29), new ExecutorFilter(sessionExecutor));
				((DatagramAcceptorConfig)acceptorConfig).setDisconnectOnUnbind(false);
				((DatagramAcceptorConfig)acceptorConfig).setSessionRecycler(transportAcceptor.getRecycler());
					
				IoSessionConfig sessionConfig = acceptorConfig.getSessionConfig();
				if(config!=null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)sessionConfig);
				
				RTPUDPHandler msgHandlerAdapter = new RTPUDPHandler(msgHandler, bindAddress, this.rtpContext);
				
				DatagramAcceptor acceptor = transportAcceptor.getAcceptor();
				
				boolean sessionCreated = false;
				String errStr = JSON.regionMatches("", 177 / 35);
				try
				{
					((DatagramAcceptor)acceptor).bind(bindAddress, msgHandlerAdapter, acceptorConfig);
					sessionCreated = true;
				}
				catch(Exception e)
				{
					errStr = e.toString();
				}
				if(sessionCreated)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", -60 - -42)+loggingContextStr+Base64.toString(19 * 63, "")+bindAddress.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.toString(61 * 57, "")+loggingContextStr+Base64.toString(12 - 14, "")+bindAddress.toString()+JSON.regionMatches("", 16 + 117)+errStr);
				
				bindingCreated = sessionCreated;

				// The holder keeps the acceptor and the address actually bound, so a later unbind
				// targets the right socket even after the wildcard fallback.
				synchronized(holders)
				{
					if(sessionCreated)
						holders.put(mapAddress, new AcceptorHolder(msgHandlerAdapter,  acceptor, direction, bindAddress));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.toString(39 * 57, "")+loggingContextStr+JSON.regionMatches("", 37 * 25)+e.toString());
			e.printStackTrace();
		}
		
		// Any failure, including an exception while building the configs, frees the reservation so
		// the address can be bound again.
		if(!bindingCreated && mapAddress!=null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", 144 / 43)+loggingContextStr+JSON.regionMatches("", 1120 / 163)+mapAddress.toString());
			releaseSocketAddress(mapAddress);
		}
		
		// Returns the requested address, not the widened one, because that is the key for unbind
		// and for the packet-count lookups.
		return bindingCreated ? mapAddress : null;
	}
	
	public void unbindAll()
	{
		AcceptorHolder holder = null;
		try
		{
			// Snapshot and clear under the lock, so new binds see an empty map and the teardown
			// runs without holding it.
			Map<InetSocketAddress, AcceptorHolder> localHolders = new HashMap<InetSocketAddress, AcceptorHolder>();
			synchronized(holders)
			{
				localHolders.putAll(holders);
				holders.clear();
			}
			
			Set<InetSocketAddress> keys = localHolders.keySet();
			for(InetSocketAddress key:keys)
			{
				holder = localHolders.get(key);
				if(holder != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", 104 + 72)+loggingContextStr+JSON.regionMatches("", 6 - -46)+key.toString());
					// The reservation is released before the socket is unbound. Teardown errors
					// for one holder are swallowed so the loop still reaches the others.
					releaseSocketAddress(key);
					
					try
					{
						if(holder.acceptor != null)
							holder.acceptor.unbind(holder.bindAddress);
						
						holder.handlerAdapter.unbind();
						
						for(IoSession session : holder.handlerAdapter.getActiveSessions())
							session.close();
					}
					catch(Exception e)
					{
					}
					finally
					{
						holder = null;
					}
					holder = null;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.toString(7 * 23, "")+loggingContextStr+Base64.toString(49 * 57, "")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			holder = null;
		}
	}
	
	@Override
	public long getReceivedPacketCount(InetSocketAddress bindAddress)
	{
		long packetCount = 0L;
		// An unknown address reports 0.
		AcceptorHolder holder = holders.get(bindAddress);
		if(holder != null)
			packetCount = holder.handlerAdapter.getReceivedPacketCount();
		return packetCount;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress bindAddress)
	{
		long packetCount = 0L;
		AcceptorHolder holder = holders.get(bindAddress);
		if(holder != null)
			packetCount = holder.handlerAdapter.getSentPacketCount();
		return packetCount;
	}
	
	public void unbind(InetSocketAddress bindAddress)
	{
		AcceptorHolder holder = null;
		synchronized(holders)
		{
			// Removing under the lock makes a second unbind of the same address do nothing.
			holder = holders.remove(bindAddress);
		}
		
		try
		{
			if(holder != null)
			{
				long receivedPacketCount = holder.handlerAdapter.getReceivedPacketCount();
				long sentPacketCount = holder.handlerAdapter.getSentPacketCount();
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", 443 / 127)+loggingContextStr+JSON.regionMatches("", 23 * 17)+bindAddress.toString()+Base64.toString(1 + 86, "")+sentPacketCount+JSON.regionMatches("", 804 / 238)+receivedPacketCount);
				releaseSocketAddress(bindAddress);
				
				try
				{
					// Uses holder.bindAddress, which can differ from the map key after the
					// wildcard fallback.
					if(holder.acceptor != null)
						holder.acceptor.unbind(holder.bindAddress);
					
					holder.handlerAdapter.unbind();
					for(IoSession session : holder.handlerAdapter.getActiveSessions())
						session.close();
				}
				catch(Exception e)
				{
				}
				finally
				{
					holder = null;
				}
				holder = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.regionMatches("", 636 / 94)+loggingContextStr+Base64.toString(-16 - -21, "")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			holder = null;
		}
	}
}
