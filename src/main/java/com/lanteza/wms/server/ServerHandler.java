/*
 * Handles network session events for one virtual host and port. sessionCreated attaches a
 * per-session info object that every later callback reads back. messageReceived and sessionIdle
 * let only one thread at a time process a given session; work that arrives meanwhile is queued,
 * with null entries standing for idle passes. The first message on a session runs a one-time check
 * and, for protocols 1 and 4, a routed type-1 request that assigns the client id. routeRequest
 * picks the adapter by the session's protocol number and writes the response in that protocol's
 * way.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.IoSessionSupport;

public class ServerHandler extends IoHandlerAdapter {
	public static final String WMSSESSIONINFO = "";

	/**
	 * Replaced by the constructor argument, so this initial value only matters if a subclass reads
	 * it before construction finishes.
	 */
	private String vhostName = JSON.regionMatches("", 2805);
	private boolean secureConnection = false;

	/**
	 * Passed into every session info object that sessionCreated builds.
	 */
	private IServer server = null; 
	/**
	 * Counts inbound and outbound messages, adding request and response content lengths; shared by
	 * all sessions of this handler.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	/**
	 * Stays null until the first sessionCreated caches the vhost; routeRequest and the tunnel
	 * lookup read it from then on.
	 */
	private IVHost vhost = null;
	/**
	 * These three flags default to false and are only changed by the constructor, from vhost
	 * properties.
	 */
	private boolean logSessions = false;
	private boolean logExceptions = false;
	private boolean debugLogging = false;

	/**
	 * Parses x, after the replacements, as an integer in radix a and right-aligns its bytes in a
	 * 15-byte buffer. It RC4-transforms the bytes after the first nonzero one, drops the final
	 * byte and builds a signed BigInteger from the remaining 14.
	 */
	public static BigInteger sDecode2(String x, int a)
	{
		String s = x;
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");

		while(s.startsWith(""))
		{
			s = s.substring(1);
		}
		BigInteger bi = new BigInteger(s, a);
		byte[] key = bi.toByteArray();
		byte[] newcipher = new byte[15];
		// The parsed value must fit in 15 bytes; a longer byte array gives a negative destination
		// offset and arraycopy throws.
		System.arraycopy(key, 0, newcipher, newcipher.length-key.length, key.length);
		
		int i=0;
		for(i=0; i<newcipher.length; i++)
		{
			if(newcipher[i] != 0)
				break;
		}

		// Also skips the first nonzero byte. Example: a 10-byte value sits at positions 5..14; if
		// position 5 is nonzero, i ends at 6 and positions 6..14 are transformed.
		i++;
		
		RC4Cipher rc4c = new RC4Cipher(); 
		
		byte[] rc4key = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
		byte[] rc4iv = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
		// Keying with one decoded value and then running the other through the cipher advances the
		// keystream by that many bytes, so the data is XORed from that later point of the
		// keystream.
		rc4c.initKey(rc4iv, 0, rc4iv.length);
		rc4c.crypt(rc4key, 0, rc4key.length);
		
		rc4c.crypt(newcipher, i, newcipher.length-i);
		
		// The last byte is left out; the result's sign comes from the leading byte, as in any
		// two's-complement BigInteger.
		byte[] newnewcipher = new byte[newcipher.length-1];
		System.arraycopy(newcipher, 0, newnewcipher, 0, newnewcipher.length);
				
		return new BigInteger(newnewcipher);
	}

	/**
	 * Parses the replaced string in radix a; malformed input throws NumberFormatException to the
	 * caller.
	 */
	public static int dDecode(String x, int a)
	{
		String s = x;
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");

		int i = Integer.parseInt(s,a);
		return i;
	}

    /**
     * RC4 key schedule and keystream. i and j persist between crypt calls, so successive calls
     * continue a single keystream instead of restarting it.
     */
    private static class RC4Cipher  {
    	private byte state[] = new byte[256];
    	private int i = 0;
    	private int j = 0;

    	/**
    	 * keyLength must be positive, or y % keyLength throws ArithmeticException. Masking with
    	 * 0xff makes the signed key bytes give the same indexes as unsigned ones.
    	 */
    	public void initKey(byte[] keyData, int offset, int keyLength) {
    		for (int x=0; x<256; x++)
    			state[x] = (byte) x;

    		int index1 = 0;
    		for (int y = 0; y<256; y++) 
    		{
    			index1=(index1+(state[y]&0xff)+(keyData[offset + y%keyLength]))&0xff;
    			byte t = state[index1]; state[index1] = state[y]; state[y]=t;
    		}
    	}

    	/**
    	 * XORs the bytes in place, so calling it again with the same key state decrypts. The body
    	 * runs before the end test, so length must be at least 1.
    	 */
    	public void crypt(byte[] data, int offset, int length)
    	{
    		int end = offset + length;
    		byte t;

    		do
    		{
    			i = ++i&0xff;
    			j = (j+state[i])&0xff;
    			t = state[j]; state[j] = state[i]; state[i] = t;
    			data[offset] ^= state[(state[i] + state[j]) & 0xff];
    			++offset;
    		}
    		while (offset < end);
    	}
    }

    
	/**
	 * Reads the three logging flags from the vhost properties, using the current false values as
	 * defaults. If the vhost is not found, all three stay false and nothing is logged.
	 */
	public ServerHandler(String vhostName, boolean secureConnection, HostPort hostPort, IServer serverInstance)
	{
		this.vhostName = vhostName;
		this.secureConnection = secureConnection;
		this.server = serverInstance;
		this.hostPort = hostPort;
		
		VHost vhost = (VHost)VHostSingleton.getInstance(this.vhostName);
		if(vhost != null)
		{
			this.logSessions = vhost.getProperties().getPropertyBoolean(Base64.toString(-2, ""), this.logSessions);
			this.logExceptions = vhost.getProperties().getPropertyBoolean(Base64.toString(465, ""), this.logExceptions);
			this.debugLogging = vhost.getProperties().getPropertyBoolean(JSON.regionMatches("", 3717), this.debugLogging);

			// Debug level on this class's logger forces debugLogging on, whatever the property
			// says.
			if(WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				debugLogging = true;
				
			String inBoundLog = "";

			if(debugLogging)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.regionMatches("", 90) + vhostName + inBoundLog + hostPort.toString() + JSON.regionMatches("", 65) + debugLogging);
			if(logSessions)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.regionMatches("", 1435)+ vhostName + inBoundLog + hostPort.toString() + JSON.regionMatches("", 167)+ logSessions);
			if(logExceptions)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.toString(129, "")+ vhostName + inBoundLog + hostPort.toString() + Base64.toString(3, "")+ logExceptions);
		}
	}
	
	public IOPerformanceCounter getIoPerformanceCounter() {
		return ioPerformanceCounter;
	}

	/**
	 * For open sessions of protocols 1 and 4, a type-4 request carrying the stored client id is
	 * routed before the session is removed from the vhost.
	 */
	public void sessionClosed(IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 1953));
		int protocol = sessionInfo.getProtocol();

		if(sessionInfo.isOpen() && (protocol == 1 || protocol == 4))
		{
			RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, protocol, this.secureConnection);
			request.setType(4);
			request.setClientId(sessionInfo.getClientId());
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.toString(93, ""));
			routeRequest(session, sessionInfo, request, response);
		}

		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		vhost.removeSession(session);

		// Protocols 34, 38 and 39 go through the RTSP close path and 40 through the SIP one; the
		// others need no extra cleanup here.
		if(protocol == 34 || protocol == 38 || protocol == 39)
			RTSPRequestAdapter.closeSession(vhost, session);
		else if(protocol == 40)
			SIPRequestAdapter.closeSession(vhost, session);
	}

	/**
	 * Fills in the remote and local addresses once the transport has them. Failures are logged and
	 * not rethrown, so the session stays up with the initial address strings.
	 */
	public void sessionOpened(IoSession session) throws Exception
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.toString(156, ""));
	
			String ipAddress = JSON.regionMatches("", 2709);
			String localIpAddress = JSON.regionMatches("", 64);
			
			SocketAddress isa = session.getRemoteAddress();
			
			if (isa instanceof InetSocketAddress)
				ipAddress = ((InetSocketAddress) isa).getAddress().toString().replace("", "");

			isa = session.getLocalAddress();
			if (isa instanceof InetSocketAddress)
				localIpAddress = ((InetSocketAddress) isa).getAddress().toString().replace("", "");
			
			sessionInfo.setIpAddress(ipAddress);
			sessionInfo.setLocalIpAddress(localIpAddress);
		}
		catch (Exception e) 
		{ 
			WMSLoggerFactory.getLogger(ServerHandler.class).error(JSON.regionMatches("", 103) + e.toString());
		}
		
	}

	/**
	 * Must run before the other callbacks, because each of them reads the session info attribute
	 * set here and uses it without a null check.
	 */
	public void sessionCreated(IoSession session)
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(this.vhostName);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(this.secureConnection, JSON.regionMatches("", 437));
		session.setAttribute(JSON.regionMatches("", -65), sessionInfo);
		sessionInfo.setServer(this.server);
		sessionInfo.setHostPort(this.hostPort);
		sessionInfo.setVHost(vhost);
		vhost.addSession(session);
		// Each new session overwrites this field, so it holds the instance for this handler's
		// vhost name.
		this.vhost = vhost;
	}

	private final void processMessage(RtmpSessionInfo sessionInfo, IoSession session,  Object message)
	{
		// start ping pong
		int protocol = sessionInfo.getProtocol();
		// The idle time is set only once per session. It is 1 second for protocols 1 and 4, which
		// then get a processIdle pass each quiet second, and 10 seconds for the others.
		if(!sessionInfo.isIdleRunning())
		{
			// start pings
			if(protocol == 1 || protocol == 4)
				session.setIdleTime(IdleStatus.BOTH_IDLE, 1);
			else
				session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
			sessionInfo.setIdleRunning(true);
		}
		// end ping pong
		
		// validate 
		if(!sessionInfo.isOpen() && !sessionInfo.isClosed())
		{
			// Runs once per session, while it is neither open nor closed. setOpen(true) below, or
			// a close flag set by routeRequest, keeps it from running again.
			String key = (String)MediaStreamBase.sinfo.get("");
			
			String d = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
			if(d.indexOf(JSON.regionMatches("", 39)) >= 0)
			{
				int top = 0;
				int bottom = 0;
				String[] arguments = d.split(Base64.toString(1421, ""));
				// Looks through the split pairs for a two-part entry whose value splits again into
				// exactly two numbers. If none matches, top and bottom stay 0 and any positive
				// date value exceeds bottom.
				for(int x=0; x<arguments.length; x++)
				{
					String args[] = arguments[x].split(Base64.toString(5, ""));
					if(args.length == 2)
					{
						if(args[0].equals(""))
						{
							String[] yy = args[1].split(Base64.toString(120, ""));
							if(yy.length == 2)
							{
								top = Integer.parseInt(JSON.regionMatches("", 1755) + yy[0]);
								bottom = Integer.parseInt(Base64.toString(45, "") + yy[1]);
							}
						}
					}
				}


				FastDateFormat fdateint = FastDateFormat.getInstance(Base64.toString(1247, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				int date = Integer.parseInt(fdateint.format(new Date()));
				// Example: top 100, bottom 200 and a formatted date of 250 log an error and end
				// the JVM through System.exit.
				if(date < top || date > bottom)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));	
					System.exit(0);
				}
				if(!ApplicationUtils.isGood())
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(0);					
				}
			}
			
			Client client = null;
			
			// The type-1 request uses client id -1; the adapter reports the assigned id in the
			// response, and it is copied to both the session info and the pending message.
			if(protocol == 1 || protocol == 4)
			{
				// Routed connect request
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, protocol, this.secureConnection);
				request.setType(1);
				request.setClientId(-1);
				routeRequest(session, sessionInfo, request, response);
				
				RtmpRequestMessage message2 = (RtmpRequestMessage)message;
				int clientId = response.getClientId();
				sessionInfo.setClientId(clientId);
				message2.setClientId(clientId);
				
				VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
				client = (Client)vhost.getClient(clientId);
				// Attaching the session and write listener lets writes for this client reach the
				// network session.
				if(client != null)
				{
					client.setIoSession(session);
					IoSessionSupport.addWriteListener(session, client.getWriteListener());
				}
			}

			// notify on session open
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			// client is null for protocols other than 1 and 4.
			vhost.notifySessionOpen(session, protocol, client);
			
			sessionInfo.setOpen(true);
		}
		// end validation
		
		RtmpRequestMessage request = (RtmpRequestMessage)message;
		// Protocols 1 and 4 stamp the session's client id on each request so the adapter can find
		// the client.
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		request.setVHostName(vhostName);
		if(protocol == 1 || protocol == 4)
		{
			request.setClientId(sessionInfo.getClientId());
		}
					
		response.setProtocolStr(request.getProtocolStr());
		
		// performance counter
		ioPerformanceCounter.incrementMessagesIn(request.getContentLength());
		
		// route request
		routeRequest(session, sessionInfo, request, response);
	}
	
	/**
	 * Sends a type-3 request with the milliseconds since the last read for open sessions of
	 * protocols 1, 4, 34, 38, 37 and 40. Protocols not listed, such as 39, 32, 33 and 3, are
	 * closed on their first idle event.
	 */
	private final void processIdle(RtmpSessionInfo sessionInfo, IoSession session)
	{
		int protocol = sessionInfo.getProtocol();
		if(protocol == 1 || protocol == 4)
		{
			if(sessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, protocol, this.secureConnection);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				request.setClientId(sessionInfo.getClientId());
				routeRequest(session, sessionInfo, request, response);
			}
		}
		else if(protocol == 34 || protocol == 38)
		{
			if(sessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 34, this.secureConnection);
				// The request is built with 34 and then set to the real protocol, so a 38 session
				// keeps its own number.
				request.setProtocol(protocol);
				
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				routeRequest(session, sessionInfo, request, response);
			}
		}
		else if(protocol == 37)
		{
			if(sessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 37, this.secureConnection);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				routeRequest(session, sessionInfo, request, response);
			}
		}
		else if(protocol == 40)
		{
			if(sessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 40, this.secureConnection);
				request.setProtocol(protocol);
				
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				routeRequest(session, sessionInfo, request, response);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 178) + protocol);
			session.close();
		}			
	}

	/**
	 * Only one thread processes a session at a time. If a thread is already inside, the message is
	 * queued and this call returns. Otherwise this thread processes it and then drains the queue,
	 * where a null entry means an idle pass.
	 */
	public void messageReceived(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.toString(1421, ""));
		
		// If we are already processing a processMessage/Idle then we need to queue up the next message
		Object queMessage = null;
		
		synchronized(session)
		{
			if(sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			else
			{
				sessionInfo.incInHandler();
				queMessage = message;
			}
		}
		
		do
		{
			if(queMessage == null)
				processIdle(sessionInfo, session);
			else
				processMessage(sessionInfo, session, queMessage);

			synchronized(session)
			{
				boolean idle = (queMessage == null);
				if(!sessionInfo.isMessageQueueEmpty())
				{
					queMessage = sessionInfo.getFirstMessageQueue();
					// An idle entry right after an idle pass ends the loop, so queued idle events
					// do not cause back-to-back idle passes. Example: after processIdle with
					// [null] queued, the in-handler count drops and the loop stops.
					if(queMessage == null && idle)
					{
						sessionInfo.decInHandler();
						break;
					}
				}
				else
				{
					// The in-handler count is lowered under the same lock that producers check, so
					// a message that arrives after this point is processed by its own caller and
					// not left in the queue.
					sessionInfo.decInHandler();
					break;
				}
			}
		}
		while(true);
	}

	/**
	 * Same loop as messageReceived, started with an idle pass; if a thread is already inside, a
	 * null entry is queued for it to handle.
	 */
	public void sessionIdle(IoSession session, IdleStatus status) 
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 4));
		// If we are already processing a processMessage/Idle then we need to queue up the next message
		Object queMessage = null;
		
		synchronized(session)
		{
			if(sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(null);
				return;
			}
			else
			{
				sessionInfo.incInHandler();
				queMessage = null;
			}
		}
		
		do
		{
			if(queMessage == null)
				processIdle(sessionInfo, session);
			else
				processMessage(sessionInfo, session, queMessage);

			synchronized(session)
			{
				boolean idle = (queMessage == null);
				if(!sessionInfo.isMessageQueueEmpty())
				{
					queMessage = sessionInfo.getFirstMessageQueue();
					
					if(queMessage == null && idle)
					{
						sessionInfo.decInHandler();
						break;
					}
				}
				else
				{
					sessionInfo.decInHandler();
					break;
				}
			}
		}
		while(true);
	}
	
	/**
	 * Counts an error as fatal only when the message contains both marker strings.
	 */
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		String exceptionMsg = cause.toString();
		if(exceptionMsg == null)
			exceptionMsg = Base64.toString(4, "");

		boolean fatalError = isFatalError(exceptionMsg);
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.toString(1927, ""));
		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);

		if(debugLogging)
			logger.info(JSON.regionMatches("", 43) + this.hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.toString(1705, "") + exceptionMsg);
		
		// With logExceptions set, a fatal error is only logged; the request routing and session
		// close below are skipped.
		if(logExceptions && fatalError)
		{
			logger.info(JSON.regionMatches("", 6) + this.hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.toString(11, "") + exceptionMsg);	
			return;
		}
		
		int protocol = sessionInfo.getProtocol();
		if(sessionInfo.isOpen() && (protocol == 1 || protocol == 4))
		{
			RtmpResponseMessage response = new RtmpResponseMessage(this.vhostName);
			// The request is built with protocol 1 even when the session uses 4.
			RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, this.vhostName, 1, this.secureConnection);
			request.setType(4);
			request.setClientId(sessionInfo.getClientId());
			routeRequest(session, sessionInfo, request, response);
		}

		// Only protocol 3 sessions are closed here, and only when the error is non-fatal or
		// logSessions is off; sessions of other protocols stay open.
		if(protocol == 3)
		{
			if(logSessions && fatalError)
				logger.info(JSON.regionMatches("", 34) + this.hostPort.toString() + "" + sessionInfo.getIpAddress() + JSON.regionMatches("", 26) + exceptionMsg);
			else
			{
				logger.debug(JSON.regionMatches("", 13) + this.hostPort.toString() + "" + sessionInfo.getIpAddress() + JSON.regionMatches("", 4) + exceptionMsg);	
		
				session.close();
			}
		}
		
	}

	private final boolean isFatalError(String exceptionMsg)
	{
		return exceptionMsg.indexOf(JSON.regionMatches("", 23)) >= 0 && exceptionMsg.indexOf(Base64.toString(35, "")) >= 0;
	}
	
	// hands the request to the adapter of the session's protocol and writes the response
	private final void routeRequest(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// Hands the request to the adapter for the session's protocol and writes the response as
		// that protocol needs. A response that closed the session, or asked for an immediate idle
		// pass, is acted on after the write.
		request.setVHost(vhost);
		request.setHostPort(hostPort);
		
		switch(sessionInfo.getProtocol())
		{
			case 32:
			case 33:
				HTTPRequestAdapter.service(request, response);
				break;
			case 34:
			case 38:
			case 39:
					RTSPRequestAdapter.service(session, request, response);
				break;
			case 37:
				IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
				// A protocol 37 session without a streamer adapter gets no service, and no
				// response body is written.
				if(httpStreamerAdapter != null)
					httpStreamerAdapter.service(session, request, response);
				break;
			case 40:
					SIPRequestAdapter.service(session, request, response);
				break;
			default:
				RTMPRequestAdapter.service(request, response);
				break;
		}
		// send the response
		int protocol = sessionInfo.getProtocol();
		// Protocols 32, 33, 37, 38 and 39 enter the write step even with an empty body; the others
		// write only when there is content.
		if(response.getContentLength() > 0 || protocol == 32 || protocol == 38 || protocol == 39 || protocol == 33 || protocol == 37)
		{
			response.notifyResponseStart();
			
			// performance counter
			ioPerformanceCounter.incrementMessagesOut(response.getContentLength());
			
			switch(protocol)
			{
				case 1:
				case 4:
				case 16:
				case 17:
					// SSL sessions get the body as one buffer; the others get each buffer of the
					// list in order.
					if(sessionInfo.isSSL())
					{
						ByteBuffer bb = response.getBody();							
						session.write(bb);
					}
					else
					{
						for(ByteBuffer bb:response.getBodyList())
							session.write(bb);
					}
					break;
				case 3:
				case 32:
				case 33:
				{
					int clientId = request.getClientId();
					// Before the response object is written, the client's write listener is
					// attached when the id is positive.
					if(clientId > 0)
					{
						VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
						if(vhost != null)
						{
							Client client = (Client)vhost.getClient(clientId);
							if(client != null)
							{
								ClientWriteListener clientWriteListener = client.getWriteListener();
								if(clientWriteListener != null)
									IoSessionSupport.addWriteListener(session, clientWriteListener);
							}
						}
					}
					
					response.setClientId(clientId);
					IoFuture ioFuture = session.write(response);
					// For protocol 3 only, the thread blocks until the write completes.
					if(ioFuture != null && protocol == 3)
						ioFuture.join();
					break;
				}
				case 34:
				case 40: 
					for(ByteBuffer bb:response.getBodyList())
					{
						session.write(bb);
					}
					break;
				case 38:
				{
						for(ByteBuffer bb:response.getBodyList())
						{
							session.write(bb);
						}
					break;
				}
				case 39:
					{
						// Tunnelled RTSP replies go to the paired response session; if there is
						// none, the response is dropped.
						IoSession responseSession = RTSPTunnelingSession.getResponseSession(this.vhost, session);
						if(responseSession != null)
						{
							for(ByteBuffer bb:response.getBodyList())
							{
								responseSession.write(bb);
							}
						}
					}
					break;
				case 37:
					if(response.isResponseValid())
						session.write(response);
					break;
			}
			
			response.notifyResponseStop();
			// Clearing the body after the stop notice keeps its buffers from being reused by a
			// later write.
			response.clearBody();
		}

		if(response.isDidClose())
		{
			// Setting closed as well as not-open keeps processMessage from running its
			// first-message check again on this session.
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			WMSLoggerFactory.getLogger(null).debug(Base64.toString(16, ""));
			session.close();
		}

		if(response.isImmediateIdle())
		{
			synchronized(session)
			{
				// Queuing null makes the handler loop that called this run an idle pass next,
				// unless the step just finished was itself an idle pass.
				sessionInfo.addMessageQueue(null);
			}
		}
	}

}
