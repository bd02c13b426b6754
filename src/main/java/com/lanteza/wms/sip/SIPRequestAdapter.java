/*
 * Turns bytes arriving on a MINA IoSession into SIP request handling. service first retries any
 * deferred request and then decodes the current buffer. Binary frames that start with byte 36 go
 * to per-channel RTP handlers, and text messages become SIPRequestMessage objects that are
 * dispatched by method code to SIPCore. Bytes that don't yet form a whole unit are kept as a
 * leftover in the connection's RtmpSessionInfo and put in front of the next buffer. getSession
 * finds or builds the RTPSession, wiring in the application instance, authenticators and
 * connection-counter tokens. handleIdle closes backlogged or shut-down connections and sends
 * periodic keep-alives, and closeSession shuts a session down.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.IoSessionSupport;

/**
 * Has only static methods and keeps no state of its own; per-connection state lives in
 * RtmpSessionInfo, RTPSession and the vhost's RTPSessions registry.
 */
public class SIPRequestAdapter
{
	public SIPRequestAdapter()
	{
		
	}

	/**
	 * Follows the chain vhost, RTP context, session registry and looks the session up by the RTSP
	 * session id stored in the connection's session info. Returns null if any link in that chain
	 * is null or the id is not registered, and never creates a session.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage)
	{
		RTPSession session = null;
		
		IVHost vhost = requestMessage.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions sessions = rtpContext.getSessions();
				if (sessions != null)
				{
					String id = null;
					
					if (id == null)
					{
						// The id here comes only from the connection's session info, never from
						// request headers.
						RtmpSessionInfo rtspSessionInfo = requestMessage.getSessionInfo();
						if (rtspSessionInfo != null)
							id = rtspSessionInfo.getRTSPSessionId();
					}
					
					if (id != null)
						session = sessions.getSession(id);
				}
			}
		}
		
		return session;
	}




	/**
	 * Resolves the RTPSession for a parsed SIP request. The request's own session id is tried
	 * first, then a request header. An id with no registered session is dropped. When nothing
	 * matches and create is true, a new session is built, but only if the request URL names an
	 * existing application instance. Returns null if create is false and nothing matched, or if
	 * the app instance can't be resolved. Any returned session is touched.
	 */
	public static RTPSession getSession(IoSession ioSession, SIPRequestMessage invRequest, boolean create)
	{
		RTPSession session = null;
		
		RtmpSessionInfo sessionInfo = invRequest.getWMSSessionInfo();
		IVHost vhost = invRequest.getVHost();
		// Requires a vhost with an RTP context; a null here throws before any lookup.
		RTPSessions rtpSessions =  vhost.getRTPContext().getSessions();
			
		// Decides whether the resolved id is written back to the request at the end. It is cleared
		// once the request already carried an id. That stays true even when that id is unknown and
		// a new session is created, so in that case the new id is not written back.
		boolean updateSession = true;
		String id = null;
		
		if (id == null)
		{
			id = invRequest.getSessionId();
			if (id != null)
				updateSession = false;
		}
		
		if (id == null)
			id = invRequest.getHeader(JSON.regionMatches("", 53 * 9));
		
		if (id != null)
		{
			// An id that names no registered session counts as absent, which lets the create
			// branch run.
			session = rtpSessions.getSession(id);
			if (session == null)
				id = null;
		}
		
		if (id == null && create)
		{
			// is play or publish request
			
			SIPUrl invUrl = getSIPUrl(invRequest, false);
			
			// The application name and instance name both come from the parsed request URL.
			String requestAppName = invUrl.getAppName();
			String appInstanceName = invUrl.getAppInstanceName();
			
	        IAuthenticateSIP authenticatePlay = null;
	        IAuthenticateSIP authenticatePublish = null;

			IApplicationInstance appInstance = null;
			// The vhost's application lock is held for writing during the lookup and released in
			// finally, so a failed lookup never leaves it held. The token helpers below use the
			// same lock. An unknown application is only logged; appInstance stays null and no
			// session is created.
			WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();
			try
			{
				IApplication application = vhost.getApplication(requestAppName);
				if (application != null)
					appInstance = application.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.toString(28 + 124, "")+requestAppName+JSON.regionMatches("", 164 / 36));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.regionMatches("", 427 / 94)+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			if (appInstance != null)
			{
				// Overrides the connection's request timeout with an app-instance RTP property,
				// keeping the current value as the default. service compares a pending request's
				// age against this timeout.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.toString(27 * 53, ""), sessionInfo.getRTSPRequestTimeout()));
				String authenticatePublishMethod = appInstance.getRTPPublishAuthenticationMethod();
				String authenticatePlayMethod = appInstance.getRTPPlayAuthenticationMethod();
				
				// Authenticators are set only when both the publish and the play methods are
				// configured. If both name the same method, one instance serves both roles.
				// Otherwise each is created separately and kept only if it implements
				// IAuthenticateSIP.
				if (authenticatePublishMethod != null && authenticatePlayMethod != null)
				{
		            IAuthenticate authenticator = null;
		            if (authenticatePublishMethod.equals(authenticatePlayMethod))
		            {
		            	authenticator = AuthenticationFactory.createInstance(appInstance, authenticatePublishMethod);
		            	if (authenticator != null)
		            	{
		            		authenticatePlay = (IAuthenticateSIP)authenticator;
			            	authenticatePublish = (IAuthenticateSIP)authenticator;
		            	}
		            }
		            else
		            {
		            	authenticator = AuthenticationFactory.createInstance(appInstance, authenticatePublishMethod);
		            	if (authenticator != null && authenticator instanceof IAuthenticateSIP)
		            		authenticatePublish = (IAuthenticateSIP)authenticator;
		            	
		                authenticator = AuthenticationFactory.createInstance(appInstance, authenticatePlayMethod);
		            	if (authenticator != null && authenticator instanceof IAuthenticateSIP)
		            		authenticatePlay = (IAuthenticateSIP)authenticator;
		            }
				}
			}
			
			if (appInstance != null)
			{
				// The new session takes the registry's next id and the connection's tunneling
				// session id.
				id = rtpSessions.getNextSessionId();
				
				session = new RTPSession(id);	
				session.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(JSON.regionMatches("", 57 * 7), session.isDebugRTSPSession()));
				session.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				session.setAppInstance(appInstance);
				
	            // A non-null token means the app instance's connection counter accepted the
	            // connection. On rejection the session is marked invalid and not connected, and a
	            // reject token with code 0 is registered. On acceptance the token is first checked
	            // by verifyAcceptToken and then an accept token is registered. In both cases
	            // verifyTokenDetailed checks the final token, and both verify helpers end the
	            // process on a mismatch.
	            byte[] authToken=validateConnectionToken(appInstance, session);
	            if (authToken == null)
	            {
	            	session.setSessionValid(false);
	            	authToken=buildRejectToken(appInstance, session, 0);
	            	session.setConnected(false);
	            	
		            verifyTokenDetailed(authToken);
	            }
	            else
	            {
			    	verifyAcceptToken(authToken);
	            	authToken=buildAcceptToken(appInstance, session);
	            	session.setConnected(true);

	            	verifyTokenDetailed(authToken);
	            }
				
				session.setReferrer(invRequest.getHeader(Base64.toString(31 - 58, "")));
				// Defaults used unless the URI header supplies a value: no server address, port
				// 554, and no query string.
				String serverIpAddress = null;
				int serverPort = 554;
				String queryStr = null;
				String uriHeader = invRequest.getHeader(JSON.regionMatches("", -63 - 59));
				// the session URI is the header up to the first separator
				String uriStr = uriHeader;
				if (uriStr != null)
				{
					int p0 = uriStr.indexOf("");
					if (p0 >= 0)
						uriStr = uriStr.substring(0, p0);
				}
				URI uri = null;
				// The header is parsed as a java.net.URI only when it contains a certain marker
				// substring, and a parse failure is swallowed so uri stays null. From a parsed URI
				// the host, a positive port and the query are taken. Without a URI, the query is
				// everything after the first separator in the raw header.
				if (uriHeader != null && uriHeader.indexOf(JSON.regionMatches("", 61 * 43))>= 0)
				{
					try
					{
						uri = new URI(uriHeader);
					}
					catch(Exception e){}
				}
				if (uri != null)
				{
					if (uri.getHost() != null)
						serverIpAddress = uri.getHost();
					if (uri.getPort() > 0)
						serverPort = uri.getPort();
					if (uri.getQuery() != null)
						queryStr = uri.getQuery();
				}
				else if (uriHeader != null)
				{
					int p1 = uriHeader.indexOf("");
					if (p1 >= 0)
						queryStr = uriHeader.substring(p1+1);
				}
				session.setUri(uriStr);
				session.setServerIp(serverIpAddress);
				session.setServerPort(serverPort);
				session.setQueryStr(queryStr);
				session.setUserAgent(invRequest.getHeader(Base64.toString(1392 / 254, "")));
				session.setCookieStr(invRequest.getHeader(JSON.regionMatches("", 31 * 53)));
				session.setAuthenticatePublishHandler((IAuthenticateRTSP)authenticatePublish);
				session.setAuthenticatePlayHandler((IAuthenticateRTSP)authenticatePlay);
				
				if (appInstance == null)
					session.setSessionValid(false);
				
				
				session.setIp(invRequest.getIp());
				
				// Attaches the session's RTP write listener to this MINA connection. The session
				// is added to rtpSessions before notifySessionCreate runs, so it is already
				// registered when the notification fires.
				IoSessionSupport.addWriteListener(ioSession, session.getRTPWriteListener());
				
				rtpSessions.addSession(session);
	
				rtpSessions.notifySessionCreate(appInstance, session);
			}
			
		}
		
		// Only an id found in the header or freshly created is stored back on the request.
		if (id != null && updateSession)
			invRequest.setSessionId(id);
		
		if (session != null)
			session.touch();

		return session;
	}

	/**
	 * Decodes with a charset taken from a string lookup. On any failure, including a null input,
	 * it logs and returns the input unchanged.
	 */
	public static String urlDecode(String s)
	{
		String ret = s;
		
		try
		{
			ret = URLDecoder.decode(ret, JSON.regionMatches("", 5 + 77));
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.regionMatches("", 41 + 5)+s+JSON.regionMatches("", 917 / 172)+e.toString());
		}
		
		return ret;
	}

	/**
	 * URL-encodes with a charset taken from a string lookup and then applies four literal
	 * substitutions to the encoded text. If encoding throws, it logs and returns the input
	 * unchanged.
	 */
	public static String urlEncode(String s)
	{
		String ret = s;
		
		try
		{
			ret = URLEncoder.encode(ret, JSON.regionMatches("", 3 * 23));
			ret = ret.replace(JSON.regionMatches("", 845 / 145), "");
			ret = ret.replace(JSON.regionMatches("", 516 / 76), "");
			ret = ret.replace(Base64.toString(99 + 93, ""), "");
			ret = ret.replace(Base64.toString(-44 - 51, ""), "");
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.toString(57 * 55, "")+s+JSON.regionMatches("", 449 / 85)+e.toString());
		}
		
		return ret;
	}

	/**
	 * Builds a SIPUrl from one request header and passes the contact flag through. Returns null
	 * when the header is missing (a warning is logged) or when construction throws (a warning plus
	 * a stack trace).
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage invRequest, boolean contact)
	{
		SIPUrl sipUrl = null;
		try
		{
			String header = null;
			header = invRequest.getHeader(Base64.toString(61 + 17, ""));
			if(header == null)
			{
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(Base64.toString(-50 - 10, ""));
				return null;
			}
			
			
			sipUrl = new SIPUrl(header, contact);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(Base64.toString(124 + 104, "") + e.toString());
			e.printStackTrace();
		}

		return sipUrl;
	}
	
	/**
	 * Called for each incoming message. A request deferred earlier is taken and cleared from the
	 * session info and retried first. If that retry defers again, the current message is not
	 * processed on this call. Type 2 carries data and type 3 is an idle tick; other types are
	 * ignored.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponseMessage)
	{
		RtmpSessionInfo rtspSessionInfo = rtmpRequest.getSessionInfo();
		int requestTimeoutInMS = rtspSessionInfo.getRTSPRequestTimeout();
		boolean processcurrentMessage = true;
		
		RtmpRequestMessage pendingRequest = rtspSessionInfo.getAndClearPendingRequest();
		
		// The pending request is retried with lastDefer set once its age exceeds the request
		// timeout. For example, a 5000 ms timeout and a request created 6000 ms ago give lastDefer
		// true.
		if (pendingRequest != null)
		{
			// The incoming body is merged into the leftover, old bytes first, so it survives even
			// if this call skips the current message. For example, a 10-byte leftover plus a
			// 30-byte body makes a single 40-byte leftover.
			if (rtmpRequest.getType() == 2) // if data complete current header 
			{
				RtmpLeftover rtmpLeftover = null;
				int base = 0;
				if (rtspSessionInfo.isLeftover()) // grab any leftovers
				{
					// Only the first leftover entry is read, and the list is cleared before the
					// merged copy is added.
					rtmpLeftover = (RtmpLeftover)rtspSessionInfo.getLeftovers().get(0);	
					base = rtmpLeftover.len;
					
					rtspSessionInfo.clearLeftover();
				}
				
				byte[] bb = rtmpRequest.getBody().array();
				int blen = rtmpRequest.getBody().limit();
				
				byte[] dataWithHeader = new byte[base + blen];
				
				int dest = 0;
				if (rtmpLeftover != null) 
				{
					System.arraycopy(rtmpLeftover.buffer, rtmpLeftover.offset, dataWithHeader, dest, rtmpLeftover.len); // append leftover bytes for data passed in with previous header message
					dest += rtmpLeftover.len; 
				}
				System.arraycopy(bb, 0, dataWithHeader, dest, blen); // append data passed in with current header message
		
				RtmpLeftover leftover = new RtmpLeftover();
				leftover.buffer = dataWithHeader;
				leftover.offset = 0;
				leftover.len = dataWithHeader.length;
				
				rtspSessionInfo.addLeftover(leftover);
				rtmpRequest.getBody().limit(0); // the body now waits in the leftover, where decodeMessage reads it
			}
			
			// process previous message using leftover
			processcurrentMessage = !handleMessage(ioSession, pendingRequest, rtmpResponseMessage, true, System.currentTimeMillis() - pendingRequest.getCreateTime() > requestTimeoutInMS, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset() + pendingRequest.getBody().position(), pendingRequest.getBody().remaining());
		}
		
		if (processcurrentMessage)
		{
			rtmpRequest.getProtocol();
			switch(rtmpRequest.getType())
			{
				case 2:
					decodeMessage(ioSession, rtmpRequest, rtmpResponseMessage);
					break;
				case 3:
					handleIdle(ioSession, rtmpRequest, rtmpResponseMessage);
					break;
			}
		}
	}
	
	/**
	 * Puts any leftover in front of the body, then walks the combined buffer from offset 0. It
	 * consumes whole units until the data runs out, a unit is incomplete, a header won't parse, or
	 * a handled message defers. Bytes from the stop offset onward are copied into a fresh leftover
	 * for the next call.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponseMessage)
	{
		RtmpSessionInfo rtspSessionInfo = rtmpRequest.getSessionInfo();
		
		byte[] bb = rtmpRequest.getBody().array();
		// Bytes are read from array index 0 up to the limit, so the body's content must start at
		// the beginning of its backing array.
		int blen = rtmpRequest.getBody().limit();

		int offset = 0;
		if (rtspSessionInfo.isLeftover()) // grab any leftovers
		{
			RtmpLeftover rtmpLeftover = (RtmpLeftover)rtspSessionInfo.getLeftovers().get(0);	

			rtspSessionInfo.clearLeftover();
			
			byte[] newbb = new byte[blen + rtmpLeftover.len];
			
			System.arraycopy(rtmpLeftover.buffer, rtmpLeftover.offset, newbb, 0, rtmpLeftover.len); // append leftover bytes for data passed in with previous header message
			System.arraycopy(bb, 0, newbb, rtmpLeftover.len, blen); // append data passed in with current header message
			
			bb = newbb;
			blen = bb.length;
		}
		
		do
		{
			// An interleaved frame is byte 36, a channel byte and a 16-bit big-endian payload
			// length, followed by the payload. For example, bytes 36, 0, 1, 44 mean channel 0 and
			// length 1*256+44=300, so the frame consumes 304 bytes. A partial frame stops the loop
			// and is kept as leftover.
			if (bb[offset] == (byte)36)
			{
				if (blen - offset < 4)
					break;
				
				int length = ((bb[offset + 2] & 0xff) << 8) + (bb[offset + 3] & 0xff);
				
				if (blen - offset < length + 4)
					break;

				// A frame whose channel has no handler is still consumed, just not delivered.
				IRTPMessageHandler handler = rtspSessionInfo.getRTPInterleaveHandler(bb[offset + 1] & 0xff);
				if (handler != null)
					handler.handleMessage(null, bb, offset + 4, length);
				offset += length + 4;
			}
			else
			{
				// Returns two lengths whose sum is the full message size. A null result stops
				// decoding, and the unparsed bytes stay in the leftover.
				int[] headerLengthWithMarker = SIPRequestMessage.quickParseHeader(bb, offset, blen - offset);
				if (headerLengthWithMarker != null)
				{
					if (blen - offset < headerLengthWithMarker[0] + headerLengthWithMarker[1])
						break;
	
					boolean _break = handleMessage(ioSession, rtmpRequest, rtmpResponseMessage, false, false, bb, offset, headerLengthWithMarker[0]+headerLengthWithMarker[1]);
	
					// Offset moves past the message before a deferral break, so a deferred
					// message, which handleMessage already saved as the pending request, is not
					// also copied into the leftover.
					offset += headerLengthWithMarker[0]+headerLengthWithMarker[1];
	
					if (_break)
						break;
				}
				else
				{
					// invalid header
					break;
				}
			}
		}
		while(offset < blen);
		
		// repackage leftover bytes for next decode
		if (offset < blen)
		{
			byte[] leftoverbb = new byte[blen-offset];
			System.arraycopy(bb, offset, leftoverbb, 0, blen-offset);
		
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = leftoverbb;
			leftover.offset = 0;
			leftover.len = leftoverbb.length;
			
			rtspSessionInfo.addLeftover(leftover);
		}
		
	}
	
	/**
	 * Parses one message from bb between offset and offset+len and resolves its session, creating
	 * one for every method except code 4. It then authenticates and dispatches by method code to
	 * SIPCore. If the handler deferred the message, a clone of its raw bytes is stored as the
	 * pending request; otherwise queued responses are serialized. Returns true only when deferred.
	 * Exceptions are logged and give false.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponseMessage, boolean isPendingRequest, boolean lastDefer, byte[] bb, int offset, int len)
	{
		boolean pendingRequest = false;
		
		SIPRequestMessage invRequest = new SIPRequestMessage(rtmpRequest, bb, offset, len);
		SIPResponseMessages invResponse = new SIPResponseMessages(rtmpResponseMessage);
		invRequest.setLastDefer(lastDefer);
		
		try
		{
			int method = invRequest.getMethod();
			
			RTPSession session = getSession(ioSession, invRequest, method != 4);
			
			if (session != null && session.isDebugRTSPSession())
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.regionMatches("", 48 - 54)+invRequest.toString());
			}

			// Code 4, which also maps to SIPCore.options in the switch below, is answered without
			// authentication and even with no session.
			if (method == 4)
			{
				if (session != null)
				{
					RTPStream rtspStream = session.getRTSPStream();
					if (rtspStream != null)
						rtspStream.touch();
				}
				SIPCore.options(session, invRequest, invResponse);
			}
			else
			{
				boolean proceedAfterAuthenticate = true;

				// With no authenticator, which includes having no session, a 403 response echoing
				// the request's CSeq is queued and dispatch is skipped.
				IAuthenticateSIP authenticate = getAuthenticatorForSession(session, method);					
				
				if (authenticate != null)
				{
					proceedAfterAuthenticate = authenticate.authenticateSIP(session, invRequest, invResponse);
				}
				else
				{
					// handle session not found
		    		RTPRequestStatus requestStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(requestStatus, 403);
					
					SIPResponseMessage invResponseMessage = new SIPResponseMessage();
					invResponseMessage.setResponseCode(requestStatus.getResponseCode());
					invResponseMessage.setResponseMessage(requestStatus.getResponseMessage());
					invResponseMessage.setCSeq(invRequest.getCSeq(), invRequest.getMethodString());

					invResponse.addMessage(invResponseMessage);

					proceedAfterAuthenticate = false;
				}
				
				if (proceedAfterAuthenticate)
				{
					// Reaching here means a session exists, because getAuthenticatorForSession
					// returns null without one. The connect line is logged once per session,
					// guarded by the logged-connect flag; logging values are set only for that
					// call and cleared afterwards.
					if (!session.isLoggedConnect()) // only send connect
					{
						session.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, JSON.regionMatches("", 71 + 30), "", 200, session.getSessionId());
						session.clearLoggingValues();
						session.setLoggedConnect(true);
					}
					// Binds the session's app instance to the worker thread before any SIPCore
					// handler runs.
					setThreadContext(session.getAppInstance());
					
					if (session != null)
					{
						RTPStream rtspStream = session.getRTSPStream();
						if (rtspStream != null)
							rtspStream.touch();
					}
					// Each listed method code maps to one SIPCore handler. Code 0 only logs a
					// warning, and any code not listed does nothing.
					switch (method)
					{
						case 2:
							SIPCore.ack(session, invRequest, invResponse);
							break;
						case 5:
							SIPCore.bye(session, invRequest, invResponse);
							break;
						case 3:
							SIPCore.cancel(session, invRequest, invResponse);
							break;
						case 10:
							SIPCore.info(session, invRequest, invResponse);
							break;
						case 1:
							SIPCore.invite(session, invRequest, invResponse);
							break;
						case 8:
							SIPCore.message(session, invRequest, invResponse);
							break;
						case 7:
							SIPCore.notify(session, invRequest, invResponse);
							break;
						case 4:
							SIPCore.options(session, invRequest, invResponse);
							break;
						case 6:
							SIPCore.refer(session, invRequest, invResponse);
							break;
						case 11:
							SIPCore.register(session, invRequest, invResponse);
							break;
						case 9:
							SIPCore.subscribe(session, invRequest, invResponse);
							break;
						case 0:
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.regionMatches("", -2 - -4) + invRequest.getMethodString());
							break;
					}
				}
			}
			
			// On deferral only this message's bytes are cloned into the session info's pending
			// slot, where service retries them on the next call. Queued responses are not
			// serialized in this case.
			if (invRequest.isDefer())
			{
				rtmpRequest.getSessionInfo().setPendingRequest(rtmpRequest.clone(bb, offset, len));
				pendingRequest = true;
				if (session != null && session.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.regionMatches("", 15 - -56));
				}
			}
			else
			{
				// Responses are serialized only when at least one message was queued.
				int messageCount=invResponse.getMessageCount();
				if (messageCount>0)
				{
					if (session != null && session.isDebugRTSPSession())
					{
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.regionMatches("", 97 - 88)+invResponse.toString());
					}
					invResponse.serialize();
				}
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.regionMatches("", 936 / 235) + e.toString());
            e.printStackTrace();
		}
		
		return pendingRequest;
	}

	/**
	 * Has effect only on a VHostWorkerThread; on any other thread it does nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if(Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread workerThread = (VHostWorkerThread)Thread.currentThread();
			workerThread.setAppInstance(appInstance);
		}
	}

	/**
	 * Acts only for a valid existing session whose RTP stream has a media stream. It closes the
	 * connection when the client is flagged for shutdown or too many write bytes are pending.
	 * Otherwise it lets the stream do its idle work and may send a keep-alive.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponseMessage)
	{
		RTPSession session = getSessionNoCreate(rtmpRequest);

		if (session != null && session.isSessionValid())
		{
			RTPStream rtspStream = session.getRTSPStream();
			if (rtspStream != null)
			{
				IMediaStream stream = rtspStream.getStream();

				if (stream != null)
				{
					boolean sessionExpired = session.isShutdownClient();

					int maximumPendingBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
					
					// A maximum of zero or less turns off the backlog check, leaving only shutdown
					// to close the connection. For example, with a maximum of 100000 and 150000
					// bytes scheduled, the connection is closed.
					if (sessionExpired || maximumPendingBytes > 0)
					{
						int written = ioSession.getScheduledWriteBytes();
						if (sessionExpired || written > maximumPendingBytes)
						{
							String contextStr = "";
							IApplicationInstance appInstance = rtspStream.getAppInstance();
							if (appInstance != null)
								contextStr += appInstance.getContextStr()+"";
							contextStr += stream.getName();
							
							if (sessionExpired)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.regionMatches("", 31 + 90) + rtspStream.getSession().getSessionId() + "" + contextStr + JSON.regionMatches("", 37 * 13));
							if (written > maximumPendingBytes)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.toString(544 / 91, "") + rtspStream.getSession().getSessionId() + "" + contextStr + Base64.toString(57 + 32, "") + written + "" + maximumPendingBytes);
							
							try
							{
								ioSession.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.toString(454 / 86, "") + e.toString());
							}
							
							// After closing, POST sessions of any linked tunneling session are
							// closed too, and the return skips all idle work.
							String tunnelingId = session.getRTSPTunnelingSessionId();
							if (tunnelingId != null)
							{
								RTSPTunnelingSession rtspTunnelingSessionid = session.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelingId);
								if (rtspTunnelingSessionid != null)
									rtspTunnelingSessionid.closeAllPOSTSessions();
							}
							
							return;
						}
					}
						
					
					// The session's write listener is added to this response before
					// rtspStream.idle writes into it.
					rtmpResponseMessage.addResponseListener(session.getRTPWriteListener());
					
					rtspStream.idle(ioSession, rtmpResponseMessage);
								
					WMSProperties streamProperties = stream.getProperties();
					// Keep-alives are off unless the stream property is set. The first idle call
					// only stores the current time. Later calls send one once at least 10000 ms
					// have passed, storing the new time first. For example, a last time of 1000
					// and now of 11500 sends a keep-alive.
					boolean sendKeepAlive = streamProperties.getPropertyBoolean(Base64.toString(79 + 12, ""), false);
					if (sendKeepAlive)
					{
						long now = System.currentTimeMillis();
						
						Long lastKeepAlive = streamProperties.getPropertyLong(Base64.toString(47 * 51, ""), -1L);
						
						if (lastKeepAlive == -1)
						{
							streamProperties.setProperty(JSON.regionMatches("", 59 * 59), new Long(now));
						}
						else if (now - lastKeepAlive >= 10000)
						{
							streamProperties.setProperty(Base64.toString(-64 - 14, ""), new Long(now));
							
							try
							{
								// The keep-alive is a SIPResponseMessage with CSeq -1, tagged with
								// the session id, and sent through the normal serialize path.
								SIPResponseMessage invResponse = new SIPResponseMessage();
								invResponse.setCSeq(-1,Base64.toString(29 - -19, ""));
								
								if (session != null)
									invResponse.setSession(session.getSessionId());
								
	           	           		SIPResponseMessages invResponses = new SIPResponseMessages(rtmpResponseMessage);
								invResponses.addMessage(invResponse);
								int messageCount=invResponses.getMessageCount();
				           		if (messageCount>0)
				           		{
									invResponses.serialize();
				           		}
							}
							catch (Exception e)
							{
					            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.regionMatches("", 228 / 34) + e.toString());
					            e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the session info attribute from the IoSession, finds the RTPSession by its RTSP id and
	 * has the RTP context shut it down. Does nothing when the attribute, the id or the session is
	 * missing.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.toString(402 / 63, ""));
		if (sessionInfo != null)
		{
			sessionInfo.getProtocol();

			String rtspSessionId = sessionInfo.getRTSPSessionId();
			
			if (rtspSessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSession rtspSession = rtpContext.getSessions().getSession(rtspSessionId);
				if (rtspSession != null)
				{
					rtpContext.shutdownRTPSession(rtspSession);
				}
			}
		}
	}
	
	/**
	 * Copies ModuleConnect.lc and XORs each byte i with byte (i+11) mod n of a BigInteger from
	 * MediaStreamBase.sinfo, where n is that key's byte length. For example, with a 4-byte key,
	 * i=0 uses index 3 and i=1 uses index 0. The result is registered as accepted with the
	 * connection counter under the application write lock. The token is returned even if
	 * registration throws.
	 */
	private static byte[] buildAcceptToken(IApplicationInstance appInstance, RTPSession sess)
	{
        byte[] authToken = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, authToken, 0, ModuleConnect.lc.length);
        byte[] ba = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 35 * 27))).toByteArray();
        for(int i=0;i<authToken.length;i++)
        	authToken[i]=(byte)(authToken[i]^ba[(i+11)%ba.length]);
        
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try 
		{
	        appInstance.getConnectionCounter().acceptConnection(sess.getConnectionHolder(), authToken);
        } 
        catch(Exception e) 
        {
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.regionMatches("", 53 + 50) + e.toString());
        } 
        finally 
        {
        	lock.writeLock().unlock();
        }
        
		return authToken;
	}

	/**
	 * Builds the token the same way as buildAcceptToken but registers it as rejected with code rc.
	 */
	private static byte[] buildRejectToken(IApplicationInstance appInstance, RTPSession sess, int rc)
	{
        byte[] authToken = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, authToken, 0, ModuleConnect.lc.length);
        byte[] ba = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 748 / 170))).toByteArray();
        for(int i=0;i<authToken.length;i++)
        	authToken[i]=(byte)(authToken[i]^ba[(i+11)%ba.length]);
        
        WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
        lock.writeLock().lock();
		try 
		{
	        appInstance.getConnectionCounter().rejectConnection(sess.getConnectionHolder(), rc, authToken);
        } 
        catch(Exception e) 
        {
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.toString(1258 / 183, "") + e.toString());
        } 
        finally 
        {
        	lock.writeLock().unlock();
        }
        
		return authToken;
	}
	
	/**
	 * Passes an unmodified copy of ModuleConnect.lc to validateNewConnection under the application
	 * write lock. Returns that copy only when validation returns true; a false result or an
	 * exception gives null.
	 */
	private static byte[] validateConnectionToken(IApplicationInstance appInstance, RTPSession sess) 
	{
		boolean result=false;
		
		byte[] bb=null;
		
        byte[] authToken = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, authToken, 0, ModuleConnect.lc.length);
        
        WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
        lock.writeLock().lock();
		try 
		{
	        result=appInstance.getConnectionCounter().validateNewConnection(sess.getConnectionHolder(), authToken);
        } 
        catch(Exception e) 
        {
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.regionMatches("", -60 - -1) + e.toString());
        } 
        finally 
        {
        	lock.writeLock().unlock();
        }
        
		if(result==true)
			bb=authToken;
		else
			bb=null;
		
		return bb;
	}	
	
	/**
	 * Rebuilds the expected bytes from ModuleConnect.lc by XORing each byte i with bytes from two
	 * BigInteger keys at offsets i+3, i+8, i+2 and i+1, each modulo its key's length. At the first
	 * byte that differs from authToken, it logs the pair and exits the JVM with status 1.
	 */
	private static void verifyAcceptToken(byte[] authToken)
	{
        byte[] vt = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, vt, 0, ModuleConnect.lc.length);
        BigInteger ba1=(BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 1173 / 171));
        BigInteger ba2=(BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 1051 / 169));
        byte[] bal = ba1.toByteArray();
        byte[] bal2 = ba2.toByteArray();
        
        for(int i=0;i<ModuleConnect.lc.length;i++)
        {
        	vt[i]=(byte)(vt[i]^bal2[(i+3)%bal2.length]);
        	vt[i]=(byte)(vt[i]^bal[(i+8)%bal.length]);
        	vt[i]=(byte)(vt[i]^bal2[(i+2)%bal2.length]);
        	vt[i]=(byte)(vt[i]^bal[(i+1)%bal.length]);
        	
        	
        	if(vt[i]!=authToken[i])
        	{
				WMSLoggerFactory.getLogger(null).error(Base64.toString(45 * 49, "")+authToken[i]+""+vt[i]);
				System.exit(1);
        	}
        }
	}
	
	/**
	 * Expects each byte of lc XORed with the first key at (i+11) mod its length and then the
	 * second key at (i+8) mod its length. On a mismatch it logs the index, both values, the
	 * intermediate steps and all array lengths, then exits the JVM with status 1.
	 */
	private static void verifyTokenDetailed(byte[] authToken)
	{
        byte[] vt = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, vt, 0, ModuleConnect.lc.length);
        BigInteger ba1=(BigInteger)MediaStreamBase.sinfo.get(Base64.toString(96 + 74, ""));
        BigInteger ba2=(BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 218 / 66));
        byte[] bal = ba1.toByteArray();
        byte[] bal2 = ba2.toByteArray();
        
        for(int i=0;i<ModuleConnect.lc.length;i++)
        {
        	byte orig=vt[i];
        	vt[i]=(byte)(vt[i]^bal[(i+11)%bal.length]);
        	byte step1=vt[i];
        	vt[i]=(byte)(vt[i]^bal2[(i+8)%bal2.length]);
        	byte step2=vt[i];
        	if(authToken[i]!=vt[i])
        	{
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 7 * 47)+i+Base64.toString(665 / 164, "")+authToken[i]+JSON.regionMatches("", 57 * 63)+vt[i]+Base64.toString(63 * 41, "")+orig+""+step1+""+step2+""+JSON.regionMatches("", 15 + 71)+bal.length+""+bal2.length+JSON.regionMatches("", 7 * 59)+authToken.length+""+ModuleConnect.lc.length+""+vt.length+"");
				System.exit(1);
        	}
        }
	}	
	
	/**
	 * Returns null without a session. Otherwise it records method code 1 on the session and
	 * returns the session's play handler, whatever the method argument is.
	 */
	private static IAuthenticateSIP getAuthenticatorForSession(RTPSession session, int method) 
	{
		IAuthenticateSIP valHandle = null;
        
	    if(session==null)
	        return null;

	    session.getLastAuthenticateMethod();
	    int ac=1;
	    
	    session.setLastAuthenticateMethod(ac);
	    
	    switch(ac)
	        {
	            case 1:
	                valHandle = (IAuthenticateSIP)session.getAuthenticatePlayHandler();
	                break;
	            case 2:
	                valHandle = (IAuthenticateSIP)session.getAuthenticatePublishHandler();
	                break;
	            default:
	                
	                break;
	        }
	    return valHandle;
	}

	
}
