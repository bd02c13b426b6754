/*
 * Holds the RTP state of one virtual host and hands it out to the rest of the RTP code. It keeps
 * the session registry, cached streams by id, the depacketizer list and per-codec packetizer
 * tables, which the constructor fills with defaults. It also tracks RTSP tunneling sessions, which
 * doWatchdog retires some time after they close. UDP port and socket-address calls are passed to
 * the server-wide port manager. The stream and tunneling maps are guarded by synchronizing on the
 * maps themselves.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vHost = null;
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>();

	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();

	private UDPPortManager udpPortManager = null;
	
	/**
	 * Built-in packetizer items keyed by codec id, consulted only when the application's RTP
	 * properties hold no override; unlike streams and the tunneling map, these maps are not
	 * synchronized.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	
	/**
	 * Every access synchronizes on this map, and getRTSPTunnelingLock hands out the same object so
	 * callers can group several calls under one lock.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	
	public RTPContext(IVHost vhost)
	{
		vHost = vhost;
		sessions = new RTPSessions(vHost);

		// Needs the Server singleton to exist already; all port and socket-address methods below
		// dereference this manager.
		udpPortManager = Server.getInstance().getUDPPortManager();
		
		// The first argument is 8 for audio, 9 for video and 0 for stream entries, the same values
		// the getters use when they build an item from a property.
		putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, JSON.regionMatches("", 773 / 183)));
		putAudioPacketizerItem(2, new RTPPacketizerItem(8, 2, Base64.toString(-35 - -46, "")));
		putAudioPacketizerItem(11, new RTPPacketizerItem(8, 11, JSON.regionMatches("", 45 - 17)));

		putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, Base64.toString(-39 - -14, "")));
		putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9, JSON.regionMatches("", -11 - 50)));

		putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, JSON.regionMatches("", 40 - -54)));
	}
	
	/**
	 * Shuts down tunneling sessions whose close time lies more than 10000 ms in the past, e.g.
	 * closeTime 1000 at now 11001; a negative close time keeps the session. The map is copied
	 * under its lock and each shutdown runs outside it, so a slow shutdown does not hold up other
	 * users of the map.
	 */
	public void doWatchdog()
	{
		List<RTSPTunnelingSession> rtspTunnelingSessionList = null; 
		synchronized(rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size() > 0)
			{
				rtspTunnelingSessionList = new ArrayList<RTSPTunnelingSession>();
				rtspTunnelingSessionList.addAll(rtspTunnelingSessions.values());
			}
		}
		
		if (rtspTunnelingSessionList != null)
		{
			long now = System.currentTimeMillis();
			for(int i = 0; i < rtspTunnelingSessionList.size(); i++)
			{
				RTSPTunnelingSession session = rtspTunnelingSessionList.get(i);
				long closeTime = session.getCloseTime();
				if (closeTime >= 0 && now - closeTime > 10000)
				{
					String id = session.getRTSPTunnelingSessionId();
					session.shutdown();
					synchronized(rtspTunnelingSessions)
					{
						// Removal goes by the id the session reports, not by the key it was stored
						// under.
						rtspTunnelingSessions.remove(id);
					}
				}
			}
		}
	}
	
	public void init()
	{
		// noop
	}
	
	public void shutdown()
	{
		// noop
	}
	
	/**
	 * A property named from a fixed prefix plus the codec's name wins over the table and yields a
	 * new item on each call; null comes back when neither source has an entry.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int audioCodecId)
	{
		// get property packetizer item
		String propName = Base64.toString(73 - 63, "") + FLVUtils.audioCodecToString(audioCodecId);
		String audioPacketizerItemStr = appInstance.getRTPProperties().getPropertyStr(propName, null);
		
		if (audioPacketizerItemStr != null)
		{
			return new RTPPacketizerItem(8, audioCodecId, audioPacketizerItemStr);
		}

		// hard coded packetizer item
		return audioPacketizerItems.get(new Integer(audioCodecId));
	}
	
	public void putAudioPacketizerItem(int audioCodecId, RTPPacketizerItem rtpPacketizerItem)
	{
		audioPacketizerItems.put(new Integer(audioCodecId), rtpPacketizerItem);
	}

	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int videoCodecId)
	{
		// get property packetizer item
		String propName = Base64.toString(978 / 140, "") + FLVUtils.videoCodecToString(videoCodecId);
		String videoPacketizerItemStr = appInstance.getRTPProperties().getPropertyStr(propName, null);
		
		if (videoPacketizerItemStr != null)
		{
			return new RTPPacketizerItem(9, videoCodecId, videoPacketizerItemStr);
		}
		
		// hard coded packetizer item
		return videoPacketizerItems.get(new Integer(videoCodecId));
	}
	
	public void putVideoPacketizerItem(int videoCodecId, RTPPacketizerItem rtpPacketizerItem)
	{
		videoPacketizerItems.put(new Integer(videoCodecId), rtpPacketizerItem);
	}

	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int streamCodecId)
	{
		// get property packetizer item
		String propName = Base64.toString(23 * 37, "") + FLVUtils.streamCodecToString(streamCodecId);
		String streamPacketizerItemStr = appInstance.getRTPProperties().getPropertyStr(propName, null);
		
		if (streamPacketizerItemStr != null)
		{
			return new RTPPacketizerItem(0, streamCodecId, streamPacketizerItemStr);
		}

		// hard coded packetizer item
		return streamPacketizerItems.get(new Integer(streamCodecId));
	}

	public void putStreamPacketizerItem(int streamCodecId, RTPPacketizerItem rtpPacketizerItem)
	{
		streamPacketizerItems.put(new Integer(streamCodecId), rtpPacketizerItem);
	}

	public RTPSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vHost;
	}
	
	public UDPTransportManager getUDPTransportManager()
	{
		return vHost.getUDPTransportManager();
	}
	
	/**
	 * Returns the port manager's lock object, not one owned by this context.
	 */
	public Object getLock()
	{
		return udpPortManager.getLock();
	}
	
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.acquireSocketAddress(socketAddress);
	}
	
	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.releaseSocketAddress(socketAddress);
	}

	public int acquireUDPPortPair(int port)
	{
		return udpPortManager.acquireUDPPortPair(port);
	}

	public int[] expandToPortPair(int port)
	{
		return udpPortManager.expandToPortPair(port);
	}

	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}

	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releaseUDPPortPair(port);
	}
	
	/**
	 * Keyed by the stream's own id, so a second stream with the same id replaces the first.
	 */
	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized(streams)
		{
			streams.put(rtpStream.getStreamId(), rtpStream);
		}
	}

	public RTPStream uncacheRTPStream(String streamId)
	{
		synchronized(streams)
		{
			return streams.remove(streamId);
		}
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}
	
	/**
	 * Takes the first name, in the order getDePacketizerItemNames returns them, whose instance
	 * exists and accepts the track, so that order sets priority; null when none accepts.
	 */
	public String getDePacketizerName(RTPTrack rtpTrack)
	{
		List<String> dePktList = dePacketizerList.getDePacketizerItemNames();
		
		String useDePkt = null;

		for(int i = 0; i < dePktList.size(); i++)
		{
			String key = dePktList.get(i);
			IRTPDePacketizer dePkt = dePacketizerList.getDePacketizerItem(key).getInstance();
			if (dePkt != null && dePkt.canHandle(rtpTrack))
			{
				useDePkt = key;
				break;
			}
		}
		return useDePkt;
	}
	
	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String rtspSessionId)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.get(rtspSessionId);
		}
	}

	public RTSPTunnelingSession removeRTSPTunnelingSession(String rtspSessionId)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.remove(rtspSessionId);
		}
	}
	
	public boolean existsRTSPTunnelingSession(String rtspSessionId)
	{
		synchronized (rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.containsKey(rtspSessionId);
		}
	}
	
	public void putRTSPTunnelingSession(String rtspSessionId, RTSPTunnelingSession tunnelSession)
	{
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(rtspSessionId, tunnelSession);
		}
	}

	/**
	 * Listeners are told before the session shuts down, then it leaves the registry, and the
	 * disconnect is logged only once because the flag is reset. An exception from any step skips
	 * the remaining steps and is logged with the session id.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String cid = rtpSession.getSessionId();
		
		try
		{
			RTPSessions rtpSessions = getSessions();
			rtpSessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
	
			rtpSession.shutdown();
	
			rtpSessions.removeSession(rtpSession);
	
			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, 
						Base64.toString(29 * 51, ""), 
						"", 200, cid);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("",104 - 11)+cid+Base64.toString(61 - 34,"")+e.toString());
		}
	}
}
