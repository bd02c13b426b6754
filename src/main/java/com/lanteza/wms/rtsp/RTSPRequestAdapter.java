/*
 * Turns raw RTSP connection input into protocol actions. service receives data and idle events,
 * decodeMessage splits the buffered bytes into interleaved RTP frames and RTSP requests, and
 * handleMessage binds each request to an RTPSession, authenticates it and dispatches it to
 * RTSPCore. Partial input is carried between calls as a leftover in the connection's
 * RtmpSessionInfo. A request that defers is stored there as pending and replayed before the next
 * message. getSession creates sessions through application lookup, authenticator choice and
 * connection-counter admission. Connections with protocol 38 or 39 are the GET and POST sides of a
 * tunnel and are routed to RTSPTunnelingSession instead.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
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
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.IoSessionSupport;

/**
 * All members are static and keep no state of their own. Per-connection state lives in each
 * message's RtmpSessionInfo, and sessions and tunnels live in the vhost's RTPContext.
 */
public class RTSPRequestAdapter
{
	/*
	 * getSession No Create
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage reqMsg)
	{
		// Walks from the vhost to its RTP context to the session registry and returns null as soon
		// as any link is missing. It never creates or registers a session, so idle handling can
		// run for connections that have no RTSP session yet.
		RTPSession rtpSession = null;

		IVHost vhost = reqMsg.getVHost();
		if (vhost == null)
			return rtpSession;

		RTPContext rtpContext = vhost.getRTPContext();
		if (rtpContext == null)
			return rtpSession;

		RTPSessions rtpSessions = rtpContext.getSessions();
		if (rtpSessions == null)
			return rtpSession;

		String sessionId = null;

		// The id comes only from the connection's session info, so a session is found only after
		// one has been bound to this connection.
		if (sessionId == null ){
			RtmpSessionInfo sessionInfo = reqMsg.getSessionInfo();
			if (sessionInfo != null){
				sessionId = sessionInfo.getRTSPSessionId();
			}
		}

		if (sessionId != null)
		{
			rtpSession = rtpSessions.getSession(sessionId);
		}

		return rtpSession;
	}

	/*
	 * Get Session
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage rtspReqMessage, boolean doCreate, boolean isSetup)
	{
		// Looks up the session by the id parsed from the request, then by a header. When neither
		// names a registered session and doCreate is set, it builds, admits and registers a new
		// one. Unlike getSessionNoCreate, it expects the vhost and its RTP context to exist.
		RTPSession session = null;
		RtmpSessionInfo sessionInfo = rtspReqMessage.getWMSSessionInfo();
		IVHost vhost = rtspReqMessage.getVHost();
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();
		IApplicationInstance appInstance = null;
		String sessionId = null;
		IAuthenticateRTSP rtspPublishAuthenticator = null;
		IAuthenticateRTSP rtspPlayAuthenticator = null;
		// Stays true unless the request already carried its id, so a found or new id is written
		// back to the request only when it was missing.
		boolean needsSetSessionId = true;

		if (sessionId == null){
			sessionId = rtspReqMessage.getSessionId();
			if (sessionId != null){
				needsSetSessionId = false;
			}
		}

		if (sessionId == null) {
			sessionId = rtspReqMessage.getHeader(Base64.toString(-26 - -52, ""));
		}

		if (sessionId != null){
			session = rtpSessions.getSession(sessionId);
			// An id that names no registered session is dropped. A stale id then leads to a fresh
			// session when doCreate is set, or to a null result otherwise.
			if (session == null)
				sessionId = null;
		}

		if (sessionId == null && doCreate)
		{
			// The application and instance names come from the request URL as parsed by getRTPUrl.
			RTPUrl rtpUrl = getRTPUrl(rtspReqMessage, isSetup);
			String appName = rtpUrl.getAppName();
			String appInstanceName = rtpUrl.getAppInstanceName();
			IApplication appObj = null;
			
			WMSReadWriteLock applicationLock = vhost.getApplicationLock(); 
			// The application lookup runs under the vhost's application write lock, which is
			// released in finally so a failed lookup cannot leave it held. A missing application
			// only logs a warning and leaves appInstance null.
			applicationLock.writeLock().lock();
			try
			{
				appObj = vhost.getApplication(appName);
				if(appObj != null)
					appInstance = appObj.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.regionMatches("", 757 / 242)+appName+JSON.regionMatches("", 55 * 15));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.regionMatches("", 43 * 15)+e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}

			if (appInstance != null){
				// An RTP property of the instance overrides the request timeout, with the
				// connection's current value as the default. The result is stored back so service
				// uses it when judging pending requests.
				int rtspRequestTimeout = appInstance.getRTPProperties().getPropertyInt(Base64.toString(66 - 22, ""), sessionInfo.getRTSPRequestTimeout());
				sessionInfo.setRTSPRequestTimeout(rtspRequestTimeout);

				String publishAuthentication = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthentication = appInstance.getRTPPlayAuthenticationMethod();

				// Authenticators are set only when both methods are named. Equal names share one
				// instance for play and publish. Different names create two, each kept only when
				// it implements IAuthenticateRTSP, so a session may end up with one or none; a
				// request whose handler is missing then gets 403.
				if (publishAuthentication != null && playAuthentication != null){
					IAuthenticate iAuth = null;
					if (publishAuthentication.equals(playAuthentication)){
						iAuth = AuthenticationFactory.createInstance(appInstance, publishAuthentication);
						if (iAuth != null){
							rtspPublishAuthenticator = (IAuthenticateRTSP) iAuth;
							rtspPlayAuthenticator = (IAuthenticateRTSP) iAuth;
						}
					}
					else {
						iAuth = AuthenticationFactory.createInstance(appInstance, publishAuthentication);
						if (iAuth != null){
							if (iAuth instanceof IAuthenticateRTSP)
								rtspPublishAuthenticator = (IAuthenticateRTSP) iAuth;
						}
						
						iAuth = AuthenticationFactory.createInstance(appInstance, playAuthentication);
						if (iAuth != null){
							if (iAuth instanceof IAuthenticateRTSP)
								rtspPlayAuthenticator = (IAuthenticateRTSP) iAuth;
						}
					}
				}
			}

			if (appInstance != null){
				// A session is created only when the application instance was found. Otherwise
				// session stays null and the authentication step in handleMessage answers with
				// 403.
				sessionId = rtpSessions.getNextSessionId();
				session = new RTPSession(sessionId);
				session.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.toString(-31 - -64, ""), session.isDebugRTSPSession()));
				session.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				session.setAppInstance(appInstance);
				session.setIoSession((BaseIoSession) ioSession);

				// The connection counter decides whether the session is admitted. A null from
				// validateConnection marks the session invalid and records a rejection with reason
				// 0; otherwise an acceptance is recorded. Either path then checks the returned
				// code with the handshake methods, which end the process on a mismatch.
				byte[] validationCode = validateConnection(appInstance, session);
				if (validationCode == null){
					// Reject the connection
					session.setSessionValid(false);
					byte[] rejectCode = rejectConnection2(appInstance, session, 0);
					session.setConnected(false);
					reportHandshakeMismatch(rejectCode);
				}
				else
				{
					// Verify the connection
					verifyHandshake(validationCode);
					// Accept the connection
				    byte[] acceptCode = acceptConnection2(appInstance, session);
					session.setConnected(true);
					reportHandshakeMismatch(acceptCode);
				}
				
				// The header value is stored as the referrer and may be null.
				String referrerStr = rtspReqMessage.getHeader(Base64.toString(117 + 33, ""));
				session.setReferrer(referrerStr);

				
				String uri = null;
				String queryStr = null;
				String serverIp = null;
				// 554 is the standard RTSP port. It stays in place when the URL gives no port or
				// cannot be parsed.
				int serverPort = 554;

				String urlStr = rtspReqMessage.getHeader(Base64.toString(-58 - 22, ""));
				uri = urlStr;
				if (uri != null){
					int hashIndex = uri.indexOf("");
					if (hashIndex >= 0)
						uri = uri.substring(0,hashIndex);
				}
				URI urlObj = null;
				// The URL is parsed with java.net.URI only when it contains the marker checked
				// here. A parse failure is swallowed, which sends the code to the string-based
				// query fallback below and leaves the server IP null.
				if (urlStr != null && urlStr.indexOf(Base64.toString(5 + 83, "")) >= 0){
					try{
						urlObj = new URI(urlStr);
					}catch(Exception e)
					{
					}
				}
				if (urlObj != null){
					if (urlObj.getHost() != null)
						serverIp = urlObj.getHost();
					if (urlObj.getPort() > 0)
						serverPort = urlObj.getPort();
					if (urlObj.getQuery() != null)
						queryStr = urlObj.getQuery();
				}
				else {
					if (urlStr != null) {
						int queryIndex = urlStr.indexOf("");
						if (queryIndex >= 0)
							queryStr = urlStr.substring(queryIndex+1);
					}
				}
				session.setUri(uri);
				session.setServerIp(serverIp);
				session.setServerPort(serverPort);
				session.setQueryStr(queryStr);
				session.setUserAgent(rtspReqMessage.getHeader(JSON.regionMatches("", 66 - 11)));
				session.setCookieStr(rtspReqMessage.getHeader(JSON.regionMatches("", 1061 / 200)));

				session.setAuthenticatePublishHandler(rtspPublishAuthenticator);
				session.setAuthenticatePlayHandler(rtspPlayAuthenticator);
				
				if (appInstance == null)
					session.setSessionValid(false);

				session.setIp(rtspReqMessage.getIp());
				IoSessionSupport.addWriteListener(ioSession, session.getRTPWriteListener()); // get write responses from ioSession

				// The session becomes visible to lookups by id only here, after all its fields are
				// set. Listeners are then told of it together with its application instance.
				rtpSessions.addSession(session);
				rtpSessions.notifySessionCreate(appInstance, session);
			}
		}

		if (sessionId != null && needsSetSessionId){
			rtspReqMessage.setSessionId(sessionId);
		}

		if (session != null){
			// Every successful lookup or creation refreshes the session's activity time.
			session.touch();
		}

		return session;
	}

	/*
	 * url Decode
	 */
	public static String urlDecode(String str)
	{
		String origStr = str;
		
		// On a decode failure the error is logged and the input comes back unchanged, because str
		// is reassigned only when decode returns. On success both the original and the decoded
		// strings are printed to standard output.
		try {
			str = URLDecoder.decode( str, JSON.regionMatches("", 53 * 31) );
			System.out.println(Base64.toString(-23 - 19, "")+origStr+""+str);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.regionMatches("", 53 * 9)+origStr+Base64.toString(14 - 45, "")+e.toString());
		}
		return str;
	}

	/*
	 * url Encode
	 */
	public static String urlEncode(String str)
	{
		String origStr = str;
		
		// As with urlDecode, a failure returns the input unchanged. On success the encoded text is
		// further rewritten by the four replace calls before it is returned.
		try {
			str = URLEncoder.encode( str, Base64.toString(-14 - 26, "") );

			str = str.replace(JSON.regionMatches("", -7 - -26), "").replace(Base64.toString(-23 - 47, ""), "");
			str = str.replace(Base64.toString(1218 / 185, ""), "").replace(JSON.regionMatches("", 498 / 138), "");
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.toString(-11 + 72, "")+origStr+JSON.regionMatches("", 21 * 55)+e.toString());
		}
		return str;
	}


	/*
	 * Builds the RTP url from the request
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage rtspReqMessage, boolean isSetup) 
	{
		// Returns null when the URL header is missing or when RTPUrl construction throws. Both
		// cases are only logged, so callers receive null rather than an exception.
		RTPUrl rtpUrl = null;
		try
		{
			String urlStr = rtspReqMessage.getHeader(Base64.toString(19 * 27, ""));
			if(urlStr == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.toString(1155 / 252, ""));
			}
			else
			{
				rtpUrl = new RTPUrl(urlStr, isSetup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.toString(43 * 23, "")+e.toString());
			e.printStackTrace();
		}	
		
		return rtpUrl;
	}

	/*
	 * RTSP Service
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage rtspMessage, RtmpResponseMessage rtspResponse)
	{
		// doNext turns false when a replayed pending request defers again. In that case the new
		// message is not dispatched now; its data waits in the leftover.
		boolean doNext = true;

		RtmpSessionInfo sessionInfo = rtspMessage.getSessionInfo();
		int defaultTimeout = sessionInfo.getRTSPRequestTimeout();
		// Fetching the pending request also clears it. If it defers again, handleMessage stores a
		// fresh clone.
		RtmpRequestMessage pendingMessage = sessionInfo.getAndClearPendingRequest();
		if (pendingMessage != null){
			// data message
			if (rtspMessage.getType() == 2){
				RtmpLeftover leftover = null;

				int leftoverlen = 0;
				// Only the first leftover is used, after which all leftovers are cleared, and the
				// new body is appended after it. Example: 10 leftover bytes and a 50-byte body
				// give a 60-byte leftover whose first 10 bytes are the old ones.
				if (sessionInfo.isLeftover()){
					leftover = sessionInfo.getLeftovers().get(0);
					leftoverlen = leftover.len;
					sessionInfo.clearLeftover();
				}

				// The body is read from index 0 of its backing array up to its limit, so this code
				// relies on the buffer's data starting at array index 0.
				byte [] curBuf = rtspMessage.getBody().array();
				int offset = 0;
				int len = rtspMessage.getBody().limit();
				
				byte [] newArray = new byte[leftoverlen+len];
				if (leftover != null){
					System.arraycopy(leftover.buffer,leftover.offset,newArray,offset,leftover.len);
					offset += leftover.len;
				}
				System.arraycopy(curBuf,0,newArray,offset,len);
				RtmpLeftover newLeftover = new RtmpLeftover();
				newLeftover.buffer = newArray;
				newLeftover.offset = 0;
				newLeftover.len = newArray.length;
				sessionInfo.addLeftover(newLeftover);
				// the body now waits in the leftover, where decodeMessage reads it
				rtspMessage.getBody().limit(0);
			}

			// Elapsed milliseconds since the pending message was created are compared with the
			// connection's request timeout. The result is passed into the replayed request as
			// isLastDefer.
			long pendingTime = System.currentTimeMillis()-pendingMessage.getCreateTime();
			boolean isTimeout = pendingTime > defaultTimeout;
			
			// The pending request is replayed from its own stored bytes, starting at its buffer's
			// current position.
			doNext = !handleMessage(ioSession,pendingMessage, rtspResponse, true, isTimeout, pendingMessage.getBody().array(), pendingMessage.getBody().arrayOffset()+pendingMessage.getBody().position(), pendingMessage.getBody().remaining());
		}

		if (doNext)
		{
			// 38: tunneling GET, 39: tunneling POST
			int mode = rtspMessage.getProtocol();
			// Message types other than 2 and 3 are ignored.
			switch (rtspMessage.getType())
			{
			case 2: // data
				if (mode == 38){
					handleTunellingGET(ioSession, rtspMessage, rtspResponse);
				}
				else if (mode == 39){
					handleTunellingPOST(ioSession, rtspMessage, rtspResponse);
				}
				else 
					decodeMessage(ioSession, rtspMessage, rtspResponse);
				break;
			case 3: // idle
				if (mode == 38 || mode == 39)
					handleTunnelingIdle(ioSession, rtspMessage, rtspResponse);
				else
					handleIdle(ioSession, rtspMessage, rtspResponse);
				break;
			}
		}
	}

	/*
	 * decode Message
	 * Get RTSP Request Message and decode
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage rtspMessage, RtmpResponseMessage rtspResponse)
	{
		// Joins any leftover with the new body, then consumes as many complete units as the buffer
		// holds. Interleaved RTP frames go to their channel's handler and RTSP text messages go to
		// handleMessage. Anything incomplete or unparseable, and anything after a deferred
		// request, is kept as the new leftover.
		RtmpSessionInfo sessionInfo = rtspMessage.getSessionInfo();

		byte [] curBuf = rtspMessage.getBody().array();
		int offset = 0;
		int len = rtspMessage.getBody().limit();

		// Leftover bytes come first, so a message split over two reads is rebuilt in order.
		if (sessionInfo.isLeftover()){
			RtmpLeftover leftover = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			byte [] newArray = new byte[leftover.len + len];
			System.arraycopy(leftover.buffer,leftover.offset,newArray,0,leftover.len);
			System.arraycopy(curBuf,0,newArray,leftover.len,len);
			curBuf = newArray;
			len = curBuf.length;
		}

		do
		{
			// wait for full message
			if (curBuf[offset] == '$'){
				// rtp interleaved
				if ((len-offset) < 4)
					break;
				// The interleaved header is a '$', a channel byte and a 16-bit big-endian length.
				// Example: bytes 0x24 0x02 0x01 0x2C give channel 2 and length 0x012C = 300, so
				// 304 bytes must be present before the frame is consumed.
				int dataLength = (0xff&curBuf[offset+2]) << 8;
				dataLength += (0xff&curBuf[offset+3]);
				if ((len-offset) < (4 + dataLength))
					break;

				int channelNumber = (0xff&curBuf[offset+1]);
				// Frames on channels without a registered handler are dropped but still consumed.
				IRTPMessageHandler handler = sessionInfo.getRTPInterleaveHandler(channelNumber);
				if (handler != null){
					handler.handleMessage(null, curBuf, offset+4, dataLength);
				}

				offset += dataLength + 4;
			}
			else {
				// The two values from quickParseHeader are summed as the size of the whole
				// message. A null result counts as a parse error, which stops decoding and keeps
				// the rest as leftover.
				int headLen[] = RTSPRequestMessage.quickParseHeader(curBuf, offset, len-offset);
				if (headLen == null){
					break; // parse error
				}
				if ((len-offset) < (headLen[0]+headLen[1])){
					break; // need more data
				}

				// The offset advances past the message even when it defers, because handleMessage
				// has already stored its bytes as the pending request.
				boolean stopProcessing = handleMessage(ioSession,rtspMessage, rtspResponse, false, false, curBuf, offset, headLen[0]+headLen[1]);

				offset += headLen[0]+headLen[1];

				if (stopProcessing)
					break;
			}

		} while (offset < len);

		// stash the unused portion of the buffer in leftover
		if (offset < len)
		{
			// A fresh array is copied out, so the leftover does not share the buffer being
			// decoded.
			byte[] outBuf = new byte[len-offset];
			System.arraycopy(curBuf, offset, outBuf, 0, len-offset);
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = outBuf;
			leftover.offset = 0;
			leftover.len = outBuf.length;
			sessionInfo.addLeftover(leftover);
		}
	}

	/*
	 * Picks the play (1) or publish (2) authenticator for the request method
	 */
	private static IAuthenticateRTSP selectAuthenticator(RTPSession session, int method)
	{
		// Maps the method to play (1) or publish (2) and remembers the choice on the session, so
		// methods that map to neither reuse the last one. Example: ANNOUNCE sets 2, so a following
		// SETUP or PAUSE also uses the publish handler, while a SETUP with nothing remembered
		// defaults to 1. A null session, or a remembered value that is neither 1 nor 2, yields
		// null.
		IAuthenticateRTSP iAuth = null;

		if(session == null)
			return null;

		int authenticationMethod = session.getLastAuthenticateMethod();

		switch (method)
		{
			case 0:
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.toString(830 / 228, "")+method);
				break;

			case 1: // DESCRIBE
				authenticationMethod = 1;
				break;
	
			case 2: // ANNOUNCE
				authenticationMethod = 2;
				break;

			case 6: // PLAY
				authenticationMethod = 1;
				break;
	
			case 7: // RECORD
				authenticationMethod = 2;
				break;
	
			case 9: // SETUP
				if(authenticationMethod == 0)
					authenticationMethod = 1;
				break;
	
			default:
				break;
		}

		session.setLastAuthenticateMethod(authenticationMethod);

		switch (authenticationMethod)
		{
			case 1:
				iAuth = session.getAuthenticatePlayHandler();
				break;
	
			case 2:
				iAuth = session.getAuthenticatePublishHandler();
				break;
		}

		return iAuth;
	}

	/*
	 * Handle Message
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage rtspMessage, RtmpResponseMessage rtspResponse, boolean isPending, boolean isLastDefer, byte [] curBuf, int offset, int len)
	{
		// Parses one RTSP request from curBuf[offset, offset+len), finds or creates its session,
		// authenticates it and dispatches it to RTSPCore by method number. Returns true only when
		// the request deferred, which callers use to stop processing further input. Any exception
		// is logged and the current defer value is returned.
		boolean defer = false;

		RTSPRequestMessage rtspReqMessage = new RTSPRequestMessage(rtspMessage, curBuf, offset, len);
		RTSPResponseMessages rtspResMessages = new RTSPResponseMessages(rtspResponse);

		rtspReqMessage.setLastDefer(isLastDefer);
			
		try
		{
			int method = rtspReqMessage.getMethod();
			// no session is created for OPTIONS (4); SETUP is 9
			RTPSession session = getSession(ioSession, rtspReqMessage, method != 4, method == 9);
			if (session != null && session.isDebugRTSPSession()){
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.regionMatches("", 21 * 15)+rtspReqMessage.toString());
			}
			
			
			boolean authenticated = true;

			// OPTIONS (4) and GET_PARAMETER (3) skip authentication
			if (method != 4 && method != 3){
				// A missing authenticator, which includes the null-session case, answers with 403
				// and skips dispatch. Because the handler comes from the session, the session is
				// non-null inside the authenticated branch.
				IAuthenticateRTSP authHandler = selectAuthenticator(session, method);

				if(authHandler != null)
					authenticated = authHandler.authenticateRTSP(session, rtspReqMessage, rtspResMessages);
				else
				{
					authenticated = false;
					RTPRequestStatus srvStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(srvStatus, 403);

					RTSPResponseMessage rtspResMsg = new RTSPResponseMessage();
					rtspResMsg.setResponseCode(srvStatus.getResponseCode());
					rtspResMsg.setResponseMessage(srvStatus.getResponseMessage());
					rtspResMsg.setCSeq(rtspReqMessage.getCSeq());

					rtspResMessages.addMessage(rtspResMsg);
				}

				// if rtsp is authenticated, log the connection once
				if (authenticated){
					// The flag makes the connect line log only once per session. The logging
					// values are filled in only around that single call.
					if (!session.isLoggedConnect()){
						session.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, JSON.regionMatches("", 27 + 13), "", 200, session.getSessionId());
						session.clearLoggingValues();
						session.setLoggedConnect(true);
					}

					// Keep ThreadContext in appInstance of session
					setThreadContext(session.getAppInstance());
					
					if (session != null)
					{
						RTPStream rtpStream = session.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();
					}
					

					// Method 0 is an unrecognized method and is only logged. Numbers above 11 do
					// nothing and add no response here.
					switch (method)
					{
						case 0:
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.toString(36 + 18, "")+rtspReqMessage.getMethodString());
							break;

						case 1:
							RTSPCore.describe(session, rtspReqMessage, rtspResMessages);
							break; 
							
						case 2:
							RTSPCore.announce(session, rtspReqMessage, rtspResMessages);
							break;
					
						case 3:
							RTSPCore.getParameter(session, rtspReqMessage, rtspResMessages);
							break;

						case 4:
							RTSPCore.options(session, rtspReqMessage, rtspResMessages);
							break;

						case 5:
							RTSPCore.pause(session, rtspReqMessage, rtspResMessages);
							break;

						case 6:
							RTSPCore.play(session, rtspReqMessage, rtspResMessages);
							break;

						case 7:
							RTSPCore.record(session, rtspReqMessage, rtspResMessages);
							break;

						case 8:
							RTSPCore.redirect(session, rtspReqMessage, rtspResMessages);
							break;

						case 9:
							RTSPCore.setup(session, rtspReqMessage, rtspResMessages);
							break;
		
						case 10:
							RTSPCore.setParameter(session, rtspReqMessage, rtspResMessages);
							break;

						case 11:
							RTSPCore.teardown(session, rtspReqMessage, rtspResMessages);
							break;

						default:
							break;
					}
				}
			}
			else{
				// OPTIONS and GET_PARAMETER are both answered by RTSPCore.options here. For
				// OPTIONS the session may be null, because none is created for it.
				if (session != null) {
					RTPStream rtpStream = session.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}
				RTSPCore.options(session, rtspReqMessage, rtspResMessages);
			}

			// a deferred request is stored as pending and processed again later
			if (rtspReqMessage.isDefer()){
				// The clone keeps this request's bytes so service can replay them later. The
				// responses gathered so far are not sent.
				rtspMessage.getSessionInfo().setPendingRequest(rtspMessage.clone(curBuf, offset, len));
				defer = true;
				if (session != null && session.isDebugRTSPSession()){
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.toString(938 / 142, ""));
				}
			}
			else {
				// if not deferred serialize responses
				if(rtspResMessages.getMessageCount() > 0)
				{
					if (session != null && session.isDebugRTSPSession()){
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.toString(70 + 22, "")+rtspResMessages.toString());
					}
					// Responses are written only when at least one was added.
					rtspResMessages.serialize();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.regionMatches("", 362 / 59)+e.toString());
			e.printStackTrace();
		}
		
		return defer;
	}

	public static void setThreadContext(IApplicationInstance appInstance)
	{
		// Only vhost worker threads carry an application context. On any other thread this method
		// does nothing.
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread wt = (VHostWorkerThread) Thread.currentThread();
			wt.setAppInstance(appInstance);
		}
	}


	/*
	 * Handle Idle
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage rtspMessage, RtmpResponseMessage rtspResponse)
	{
		// Handles idle events for non-tunneled connections. It closes a client that is flagged for
		// shutdown or has too much unsent data. Otherwise it lets the stream push its pending
		// output and, when a stream property enables it, sends a periodic message.
		RTPSession session = getSessionNoCreate(rtspMessage);

		if (session != null && session.isSessionValid())
		{
			RTPStream rtspStream = session.getRTSPStream();
			if (rtspStream != null)
			{
				IMediaStream stream = rtspStream.getStream();
				if(stream != null)
				{
					boolean shutdownClient = session.isShutdownClient();
					// A maximum of 0 or less disables the backlog check, leaving only the shutdown
					// flag. Example: a maximum of 500000 with 600000 bytes scheduled closes the
					// connection.
					int maxWrite = rtspStream.getRTSPMaximumPendingWriteBytes();
					
					if(shutdownClient || maxWrite > 0)
					{
						int pend = ioSession.getScheduledWriteBytes();
						if(shutdownClient || pend > maxWrite)
						{
							String payloadName = "";
							// Client is stale, shutdown connection	
							IApplicationInstance appInst = rtspStream.getAppInstance();
							if(appInst != null)
								payloadName += appInst.getContextStr()+"";
							payloadName += stream.getName();
							
							if(shutdownClient)
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.toString(57 * 39, "")+rtspStream.getSession().getSessionId()+""+payloadName+JSON.regionMatches("", 49 * 55));
								
							if(pend > maxWrite)
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.toString(41 * 35, "")+rtspStream.getSession().getSessionId()+""+payloadName+JSON.regionMatches("", -54 - -34)+pend+""+maxWrite);
								
							try{
								ioSession.close();
							}catch(Exception e){
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.regionMatches("", 1347 / 227)+e.toString());
							}
							
							// A session that belongs to a tunnel also has that tunnel's POST
							// connections closed.
							String tunnelingSessionId = session.getRTSPTunnelingSessionId();
							if (tunnelingSessionId != null){
								RTSPTunnelingSession tunnelingSession = session.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
								if (tunnelingSession != null){
									// Close the tunneling POST sessions
									tunnelingSession.closeAllPOSTSessions();
								}
							}
							
							// Returning here skips the idle write for a connection that was just
							// closed.
							return;
						}
					}
					// The write listener lets the session see the responses written during idle.
					rtspResponse.addResponseListener(session.getRTPWriteListener());
					rtspStream.idle(ioSession, rtspResponse);
					
					WMSProperties props = stream.getProperties();
					// The first idle only stores the current time; after that a message is sent at
					// most once every 10000 ms. Example: with t stored, idles at t+4000 and t+9000
					// send nothing, and one at t+10500 sends and stores t+10500.
					if (props.getPropertyBoolean(Base64.toString(117 + 47,""), false)){
						long ctime = System.currentTimeMillis();
						Long lastTime = props.getPropertyLong(Base64.toString(-32 - 40, ""), -1L);
						if (lastTime.longValue() == -1L)
							props.setProperty(JSON.regionMatches("", -22 + 75), new Long(ctime));
						else if (ctime-lastTime >= 10000L){
							props.setProperty(Base64.toString(-48 - 27, ""), new Long(ctime));

							try
							{
								RTSPResponseMessage msg = new RTSPResponseMessage();
								// CSeq -1 marks a message that answers no request. It carries only
								// the session id.
								msg.setCSeq(-1);
								if (session != null)
									msg.setSession(session.getSessionId());
								RTSPResponseMessages msgs = new RTSPResponseMessages(rtspResponse);
								msgs.addMessage(msg);
								if (msgs.getMessageCount() > 0)
									msgs.serialize();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.toString(27 * 51, "")+e.toString());
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	/*
	 * Close Session
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		// Session info is read from an attribute of the connection. Without it, nothing is closed.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.toString(57 * 23, ""));

		if (sessionInfo != null)
		{
			int protocol = sessionInfo.getProtocol();

			// Tunneling connections close only their own side of the tunnel. Plain connections
			// shut down their whole RTP session if it is still registered.
			if (protocol == 38){
				closeTunellingGET(vhost, ioSession);
			}
			else if (protocol == 39){
				closeTunellingPOST(vhost, ioSession);
			}
			else {
				// first try to find rtpSession, then close it
				String rtspSessionId = sessionInfo.getRTSPSessionId();
				if (rtspSessionId != null)
				{
					RTPContext rtpContext = vhost.getRTPContext();
					RTPSession rtpSession = rtpContext.getSessions().getSession(rtspSessionId);
					if (rtpSession != null)
						rtpContext.shutdownRTPSession(rtpSession);
				}
			}
		}
	}
	
	private static byte[] acceptConnection2(IApplicationInstance appInstance, RTPSession rtpSession){
		// Copies ModuleConnect.lc and XORs each byte with a byte of a BigInteger from
		// MediaStreamBase.sinfo, cycling from index 11. It then records the acceptance with the
		// connection counter under the vhost's application write lock. The XORed copy is returned
		// even if the counter call throws.
		final byte[] getNum = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, getNum, 0, ModuleConnect.lc.length);
		final byte[] s_num = ((BigInteger) MediaStreamBase.sinfo.get(Base64.toString(329 / 63, ""))).toByteArray();
		for (int loop = 0; loop < getNum.length; loop++) {
			getNum[loop] ^= s_num[(loop + 11) % s_num.length];
		}
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock(); 
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), getNum);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.toString(41 * 57, "")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return getNum;
	}
	
	private static byte[] rejectConnection2(IApplicationInstance appInstance, RTPSession rtpSession, int reason){
		// Uses the same derivation as acceptConnection2 but records a rejection with the given
		// reason instead.
		final byte[] getNum = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, getNum, 0, ModuleConnect.lc.length);
		final byte[] s_num = ((BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 55 * 5))).toByteArray();
		for (int loop = 0; loop < getNum.length; loop++) {
			getNum[loop] ^= s_num[(loop + 11) % s_num.length];
		}
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock(); 
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), reason, getNum);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.regionMatches("", 26 + 109)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return getNum;
	}
	
	private static byte[] validateConnection(IApplicationInstance appInstance, RTPSession rtpSession){
		// Returns the copy of ModuleConnect.lc passed to validateNewConnection when that call
		// returns true. It returns null when the call returns false or throws, and the lock is
		// released in both cases.
		final byte[] getNum = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, getNum, 0, ModuleConnect.lc.length);
		boolean ret = false;
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock(); 
		applicationLock.writeLock().lock();
		try
		{
			ret = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), getNum);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.regionMatches("", 7 * 29)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		if(ret)
			return getNum;
		else
			return null;
	}
	
	
	private static void verifyHandshake(byte[] getNum){
		// Rebuilds an expected code from ModuleConnect.lc by XORing each byte with four cycled
		// bytes of two BigIntegers from MediaStreamBase.sinfo. At the first byte that differs from
		// getNum it logs both values and ends the JVM with status 1. It returns normally only when
		// every byte matches.
		final byte[] md5 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, md5, 0, ModuleConnect.lc.length);
		final BigInteger p_num = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 5 - 7));
		final BigInteger s_num = (BigInteger) MediaStreamBase.sinfo.get(Base64.toString(88 + 78, ""));
		final byte[] p_tmp = p_num.toByteArray();
		final byte[] s_tmp = s_num.toByteArray();
		for (int loop = 0; loop < ModuleConnect.lc.length; loop++) {
			md5[loop] ^= s_tmp[(loop + 3) % s_tmp.length];
			md5[loop] ^= p_tmp[(loop + 8) % p_tmp.length];
			md5[loop] ^= s_tmp[(loop + 2) % s_tmp.length];
			md5[loop] ^= p_tmp[(loop + 1) % p_tmp.length];
			if (md5[loop] != getNum[loop]) {
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 11 * 7)+getNum[loop]+""+md5[loop]);
				System.exit(1);
			}
		}
	}
	
	
	// Checks the code byte by byte, logs the first mismatch with its intermediate values and exits
	private static void reportHandshakeMismatch(byte[] getNum){
		final byte[] md5 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, md5, 0, ModuleConnect.lc.length);
		final BigInteger p_num = (BigInteger) MediaStreamBase.sinfo.get(Base64.toString(49 - -37, ""));
		final BigInteger s_num = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 25 * 33));
		final byte[] p_tmp = p_num.toByteArray();
		final byte[] s_tmp = s_num.toByteArray();
		for (int loop = 0; loop < ModuleConnect.lc.length; loop++) {
			byte initial = md5[loop];
			// Each step's value is kept so the log line can show the byte before and after each
			// XOR.
			byte firstPass = (md5[loop] ^= p_tmp[(loop + 11) % p_tmp.length]);
			byte secondPass = (md5[loop] ^= s_tmp[(loop + 8) % s_tmp.length]);
			if (getNum[loop] != md5[loop]) {
				WMSLoggerFactory.getLogger(null).error(Base64.toString(7 * 29, "")+loop+Base64.toString(741 / 191, "")+getNum[loop]+Base64.toString(-16 - 54, "")+md5[loop]+Base64.toString(981 / 187, "")+initial+""+firstPass+""+secondPass+""+JSON.regionMatches("", 81 - 30)+p_tmp.length+""+s_tmp.length+Base64.toString(-57 - -61, "")+getNum.length+""+ModuleConnect.lc.length+""+md5.length+"");
				System.exit(1);
			}
		}
	}
	
	
	
	// Tunneling, closes the POST session of the tunneling session
	public static void closeTunellingPOST(IVHost vhost, IoSession ioSession)
	{
		// Expects the connection's session info attribute to be set, which closeSession checks
		// before calling. Without a tunnel id or a registered tunnel, it returns quietly.
		RTPContext rtpContext = vhost.getRTPContext();
			
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.regionMatches("", 71 + 94));
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null) {
			return;
		}
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (tunnelingSession == null){
			return;
		}
		
		tunnelingSession.closeSessionPOST(vhost, ioSession);
	}
	
	// Tunneling, closes the GET session of the tunneling session
	public static void closeTunellingGET(IVHost vhost, IoSession ioSession)
	{
		// Mirrors closeTunellingPOST for the GET side of the tunnel.
		RTPContext rtpContext = vhost.getRTPContext();
			
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.regionMatches("", 650 / 103));
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null) {
			return;
		}
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (tunnelingSession == null){
			return;
		}
		tunnelingSession.closeSessionGET(vhost, ioSession);
	}
	

	
	// Tunneling, GET request, called from service
   public static void handleTunellingGET(IoSession ioSession, RtmpRequestMessage rtspMessage, RtmpResponseMessage rtspResponse)
   {
      // The reply header block is built up front. It includes the server project, version and
      // build number, and the current date in the default time zone and locale.
      String today = FastDateFormat.getInstance(Base64.toString(31 + 91, ""),SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date());
      StringBuffer headers = new StringBuffer();
      headers.append(JSON.regionMatches("", -54 - -45));
      headers.append(JSON.regionMatches("", 40 + 22) + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.regionMatches("", 23 * 43) + ReleaseInfo.getBuildNumber() + JSON.regionMatches("", 9 * 61));
      headers.append(JSON.regionMatches("", 38 - -3));
      headers.append(JSON.regionMatches("", 26 - 56) + today + JSON.regionMatches("", 63 * 49));
      headers.append(JSON.regionMatches("", 9 * 41));
      headers.append(JSON.regionMatches("", 91 - 53));
      headers.append(JSON.regionMatches("", 43 - -19));

      final RTPContext rtpContext = rtspMessage.getVHost().getRTPContext();
      RtmpSessionInfo sessionInfo = rtspMessage.getSessionInfo();
      String sessionId = sessionInfo.getRTSPTunnelingSessionId();
      // The tunnel id is derived from the request the first time and then kept on the connection.
      // A request that yields no id closes the connection.
      if (sessionId == null) {
    	  sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, rtspMessage);
    	  if (sessionId == null){
    		  ioSession.close();
    		  return;
    	  }
    	  else {
    		  sessionInfo.setRTSPTunnelingSessionId(sessionId);
    	  }
      }
      
      // Each GET registers a new tunnel object under the id and makes this connection its response
      // session.
      RTSPTunnelingSession tunnelingSession = new RTSPTunnelingSession(rtpContext, sessionId);
      rtpContext.putRTSPTunnelingSession(sessionId, tunnelingSession);
      tunnelingSession.setResponseSession(ioSession);

      try {
    	  // A write failure is only logged, and the tunnel stays registered.
    	  rtspResponse.getOutputStream().write(headers.toString().getBytes());
      }
      catch(Exception e) {
		  WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 447/138)+e.toString());
      }

   }


   
	// Tunneling, POST request, called from service
	public static void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage rtspMessage, RtmpResponseMessage rtspResponse)
	{
		final RTPContext rtpContext = rtspMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = rtspMessage.getSessionInfo();
		boolean isNewPOST = false;
		
		// isNewPOST is true only for the first POST data on a connection, when its tunnel id is
		// derived from the request.
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null){
			sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, rtspMessage);
			if (sessionId == null){
				ioSession.close();
		        WMSLoggerFactory.getLogger(null).warn(Base64.toString(545/153, ""));
				return;
			}
			else
			{
				sessionInfo.setRTSPTunnelingSessionId(sessionId);
				isNewPOST = true;
			}
		}
		
		// A POST must find a tunnel already registered by a GET with the same id; otherwise the
		// connection is closed.
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (tunnelingSession == null){
			ioSession.close();
	        WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 37 + 99)+sessionId);
			return;
		}
		
		tunnelingSession.handleMessage(ioSession, rtspMessage, rtspResponse, isNewPOST);	
	}
	
	
	// Tunneling, idle message, called from service
	public static void handleTunnelingIdle(IoSession ioSession, RtmpRequestMessage rtspMessage, RtmpResponseMessage rtspResponse)
	{
		// Idle events for tunneled connections are passed to the tunnel. A connection without a
		// tunnel id or a registered tunnel is ignored.
		final RTPContext rtpContext = rtspMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = rtspMessage.getSessionInfo();
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null) {
			return;
		}
		
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (tunnelingSession == null){
			return;
		}
		
		tunnelingSession.handleIdle(ioSession, rtspMessage, rtspResponse);
	}



}
