/*
 * Tracks one tunneled RTSP conversation in which a single response IoSession (the GET side) is
 * paired with any number of request IoSessions (the POST side), each keeping its own carry-over of
 * undecoded Base64 text. handleMessage joins new body bytes to that carry-over and decodes whole
 * four-character groups. When the result holds a complete header plus content, it is forwarded
 * through RTSPRequestAdapter on the response session. All mutable fields are guarded by lock; the
 * close methods read state under the lock and do their slower work outside it. Static helpers find
 * the response session for an RTMP connection and build a tunneling key from the remote address
 * plus a header value.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * Single monitor for every field below; it is exposed through getLock so outside code can hold
	 * it across several reads.
	 */
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String tunnelingSessionId = null;
	private String rtspSessionId = null;
	/**
	 * Null until setResponseSession is called and again after closeSessionGET or shutdown; while
	 * null, handleMessage and handleIdle drop their input.
	 */
	private IoSession responseSession = null;
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Wall-clock milliseconds of the last closeSessionGET that matched; -1 means it has not
	 * happened.
	 */
	private long closeTime = -1;
	
	/**
	 * Every step may come up empty (no session info, no tunneling id, no registered tunnel), and
	 * each of those cases returns null.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession rtmpSession)
	{
		IoSession responseSession = null;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)rtmpSession.getAttribute(Base64.toString(221/57, ""));
		if (rtmpSessionInfo != null)
		{
			String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
			if (rtspTunnelingSessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				
				RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
				if (rtspTunnelingSession != null)
				{
					synchronized(rtspTunnelingSession.getLock())
					{
						responseSession = rtspTunnelingSession.getResponseSession();
					}
				}
			}
		}
		
		return responseSession;
	}
	
	public static String requestToSessionId(RTPContext rtpContext, IoSession rtmpSession, RtmpRequestMessage request)
	{
		// Fallback id part used when the remote address is not an InetSocketAddress.
		String rtspTunnelingSessionId = Base64.toString(15*41, "");
		SocketAddress socketAddress = rtmpSession.getRemoteAddress();
		if (socketAddress instanceof InetSocketAddress)
		{
			rtspTunnelingSessionId = ((InetSocketAddress)socketAddress).getAddress().toString().replace("", "");
		}
		
		String rtspSessionId = null;	
		
		byte mcmdRequest[] = request.getBody().array();
		if (mcmdRequest != null)
		{
			int requestHeader[] = RTSPRequestMessage.quickParseHeader(mcmdRequest, 0, mcmdRequest.length);
			// Index 0 of the quick parse is used as the header length, and a full header parse is
			// only tried when it is positive.
			if (requestHeader != null && requestHeader[0] > 0)
			{
				// full parse
				Map requestHeaders = RTSPRequestMessage.fullParseHeader(mcmdRequest, 0, requestHeader[0]);
				if (requestHeaders != null)
				{
					String sessionId = (String)requestHeaders.get(JSON.regionMatches("", -28-45));
					
					if (sessionId != null)
					{
						rtspSessionId = sessionId;
					}
					
				}
			}
		}

		// Without the header value there is no key, and the caller gets null rather than an
		// address-only id.
		if (rtspSessionId == null)
			return null;

		return rtspTunnelingSessionId + "" + rtspSessionId;
		
	}
	
	public RTSPTunnelingSession(RTPContext rtpContext, String rtspTunnelingSessionId)
	{
		this.rtpContext = rtpContext;
		this.tunnelingSessionId = rtspTunnelingSessionId;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public IoSession getResponseSession()
	{
		synchronized(lock)
		{
			return responseSession;
		}
	}

	public void setResponseSession(IoSession responseSession)
	{
		WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", -8 - -5) + tunnelingSessionId + "");
		
		synchronized(lock)
		{
			this.responseSession = responseSession;
		}
	}

	public RTPContext getRTPContext()
	{
		synchronized(lock)
		{
			return rtpContext;
		}
	}
	
	public String getRTSPTunnelingSessionId()
	{
		synchronized(lock)
		{
			return tunnelingSessionId;
		}
	}
	
	public void handleMessage(IoSession requestSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean validateContentLength)
	{
		synchronized(lock)
		{
			// A request connection is registered on its first message, even if no response session
			// exists yet.
			RequestSession rs = requestSessions.get(requestSession);
			if (rs == null)
			{
				rs = new RequestSession(requestSession);
				requestSessions.put(requestSession, rs);
				WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 55*31) + tunnelingSessionId + "");
			}		
			
			if (responseSession == null)
			{
				return;
			}
			
			byte mcmdRequest[] = request.getBody().array();
			
			int bodyOffset = 0;
			// Starts from the declared content length; when validating, the header length found in
			// the raw bytes is both the body offset and subtracted from the size.
			int bodySize = request.getContentLength();
			if (validateContentLength) 
			{
				int requestHeader[] = RTSPRequestMessage.quickParseHeader(mcmdRequest, 0, mcmdRequest.length);
				if (requestHeader != null)
				{
					bodyOffset = requestHeader[0];
					bodySize -= requestHeader[0];
				}
			}
			
			// Clamp the body to the bytes actually present; a negative result after the
			// subtraction means nothing usable arrived.
			if (bodyOffset < 0 || bodyOffset > mcmdRequest.length)
				return;
			
			if (bodySize > mcmdRequest.length - bodyOffset)
				bodySize = mcmdRequest.length - bodyOffset;
			
			if (bodySize < 0)
				return;
			
			// Text left over from an earlier call is placed ahead of the new bytes so a Base64
			// group split across messages decodes intact.
			if (rs.pendingBody != null)
			{
				byte bodyBuffer[] = new byte[bodySize+rs.pendingBody.length];
				
				int boff = 0;
				System.arraycopy(rs.pendingBody, 0, bodyBuffer, boff, rs.pendingBody.length);
				boff += rs.pendingBody.length;
				
				System.arraycopy(mcmdRequest, bodyOffset, bodyBuffer, boff, bodySize);
				boff += bodySize;
	
				bodyOffset = 0;
				bodySize = boff;
				
				mcmdRequest = bodyBuffer;
				rs.pendingBody = null;	
			}
			
			if (bodySize <= 0)
			{
				return;
			}
			
			// Only whole four-character groups are decoded; with bodySize 10, eoff is 2 and the
			// first 8 characters are decoded.
			int eoff = bodySize % 4;
			
			if ((bodySize-eoff) <= 0)
			{
				return;
			}
			
			byte[] decodedRequest = null;
			try
			{
				decodedRequest = Base64.decode(new String(mcmdRequest, bodyOffset, (bodySize-eoff)));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 18-58) + tunnelingSessionId + Base64.toString(971/148, "") + e.toString());
			}			
			
			if (decodedRequest != null)
			{
				int decodedBodySize = decodedRequest.length;
				int requestHeader[] = RTSPRequestMessage.quickParseHeader(decodedRequest, 0, decodedBodySize);
				boolean decodedOK = false;
				if (requestHeader != null)
				{
					if (decodedBodySize >= (requestHeader[0]+requestHeader[1]))
					{
						decodedBodySize = requestHeader[0] + requestHeader[1];
						decodedOK = true;
					}
				}
				
				// The decoded bytes do not yet hold a complete request, so the entire joined text,
				// including the eoff tail, is kept for the next call.
				if (!decodedOK)
				{
					System.out.println(JSON.regionMatches("", 95+42) + bodySize);
					rs.pendingBody = new byte[bodySize];
					System.arraycopy(mcmdRequest, bodyOffset, rs.pendingBody, 0, rs.pendingBody.length);							
					return;
				}
				else
				{				
					// Converts the decoded length back to the number of Base64 characters it used:
					// 100 decoded bytes gives 33*4 = 132, plus 4 for the partial group = 136
					// characters.
					int decodeOffset = (decodedBodySize/3)*4;
					if ((decodedBodySize % 3) > 0)
					{
						decodeOffset += 4;
					}
					
					// keep data beyond the decoded request for the next message
					if (decodeOffset < bodySize)
					{
						// Only one request is forwarded per call; any complete request left in
						// pendingBody waits until the next message on this connection.
						rs.pendingBody = new byte[bodySize-decodeOffset];
						System.arraycopy(mcmdRequest, bodyOffset+(decodeOffset), rs.pendingBody, 0, rs.pendingBody.length);
					}

					
					// send request
					try
					{
						IVHost responseVHost = rtpContext.getVHost();
						RtmpSessionInfo responseSessionInfo = (RtmpSessionInfo)responseSession.getAttribute(JSON.regionMatches("", 67-31));
						// The decoded request is sent under the response session's own session
						// info, so RTSPRequestAdapter answers on the GET side.
						RtmpRequestMessage responseRequest = new RtmpRequestMessage(responseSessionInfo, responseVHost.getName(), 34, false);
						responseRequest.setVHost(responseVHost);
						responseRequest.setBody(ByteBuffer.wrap(decodedRequest, 0, decodedBodySize));							
						
						RTSPRequestAdapter.decodeMessage(responseSession, responseRequest, response);
						
						String responseSessionId = responseSessionInfo.getRTSPSessionId();
						
						// The first RTSP session id seen on the response side is kept;
						// closeSessionGET needs it to find the RTP session.
						if (rtspSessionId == null && responseSessionId != null)
						{
							rtspSessionId = responseSessionId;
						}
						
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 755/146) + tunnelingSessionId + JSON.regionMatches("", 114+16) + e.toString());
					}
				}			
			}
		}
	}
	
	public void handleIdle(IoSession requestSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		synchronized(lock)
		{
			if (responseSession == null)
				return;

			// Idle handling is only relayed while a response session exists.
			RTSPRequestAdapter.handleIdle(responseSession, request, response);
		}
	}
	
	public long getCloseTime()
	{
		synchronized(lock)
		{
			return closeTime;
		}
	}
	
	public void closeSessionGET(IVHost vhost, IoSession requestSession)
	{
		boolean removed = false;
		RTPSessions rtpSessions = null;
		RTPSession rtpSession = null;
		synchronized(lock)
		{
			// Acts only if the closing connection is the current response session; closing any
			// other connection changes nothing here.
			if (responseSession == requestSession)
			{
				if (rtspSessionId != null)
				{
					rtpSessions = rtpContext.getSessions();
					rtpSession = rtpSessions.getSession(rtspSessionId);
				}
				responseSession = null;
				closeTime = System.currentTimeMillis();
				removed = true;
			}
		}
		try
		{
			// The RTP session is shut down outside the lock, and only if it is still connected.
			if (rtpSessions != null && rtpSession != null &&rtpSession.isConnected())
			{
				rtpContext.shutdownRTPSession(rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.toString(32+94, "") + tunnelingSessionId + JSON.regionMatches("", -34-1) + e.toString());
		}
		
		WMSLoggerFactory.getLogger(null).info(Base64.toString(-28-62, "") + tunnelingSessionId + JSON.regionMatches("", -13 - -18) + removed);
	}
	
	public void closeSessionPOST(IVHost vhost, IoSession requestSession)
	{
		RequestSession rs = null;
		synchronized(lock)
		{
			// Removing the entry also discards any carry-over text for that connection.
			rs = requestSessions.remove(requestSession);
		}
		
		WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 39*9) + tunnelingSessionId + Base64.toString(3*55, "") + (rs != null));
	}

	public void closeAllPOSTSessions()
	{
		List<RequestSession> requestSessionList = new ArrayList<RequestSession>();
		synchronized(lock)
		{
			// Closing works on a copy, so entries leaving requestSessions while their sessions
			// close cannot disturb the loop.
			requestSessionList.addAll(requestSessions.values());
		}
		
		for(RequestSession rs : requestSessionList)
		{
			try
			{
				rs.session.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 11*25) + tunnelingSessionId + Base64.toString(52-29, "") + e.toString());
			}
		}
	}
	
	/**
	 * Forgets all connections without closing any of them; closeTime is left as it was.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			requestSessions.clear();
			responseSession = null;
		}

		WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 1122/229) + tunnelingSessionId + "");
	}
	
	/**
	 * Per-connection state for one request session; a null pendingBody means no Base64 text is
	 * being carried over.
	 */
	class RequestSession
	{
		IoSession session = null;
		byte pendingBody[] = null;
		
		public RequestSession(IoSession session)
		{
			this.session = session;
		}
	}
	
}
