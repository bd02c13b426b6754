/*
 * Handles each RTSP request method for a client connection, one static handler per method, using
 * the RTPSession's stream and a fresh RTPRequestStatus per call. Each handler first runs the
 * session's matching on-method hook, which can reject the request by marking the session invalid.
 * It then acts on the session's RTSP stream and builds one RTSPResponseMessage that echoes the
 * request CSeq and carries the session id. DESCRIBE and ANNOUNCE create the stream through
 * createRTSPStream; SETUP reuses it, takes a cached one or creates one itself; PLAY, RECORD and
 * PAUSE expect it to exist already. Exceptions are caught and logged in every handler, so a
 * failure before addMessage leaves the response without a message for that request.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds no instance state; every handler works only through its three arguments, so calls for
 * different sessions share nothing in this class except the loggers they fetch.
 */
public class RTSPCore
{
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";
	
	
	/**
	 * Builds an RTPStream for the request URL and registers it on the session, then resolves the
	 * play alias to set its name, extension and query string. Mode 1 comes from describe, mode 2
	 * from announce, and setup passes whatever parseSetupMode returns; bindings is false from
	 * describe and announce and true from setup. With a null sdp the stream starts bare, otherwise
	 * its tracks come from the SDP. The stream is returned even when alias resolution fails, and
	 * after an exception it can be null or only partly set up.
	 */
	private static RTPStream createRTSPStream(RTPRequestStatus reqStatus, RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response, int mode, String sdp, boolean bindings)
	{
		RTPStream rtpStream = null;
		try
		{
			// The URL id becomes the stream id, and setup later uses the same id to take an
			// announced stream out of the context cache.
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, bindings);
			String streamId = rtpUrl.getUrlId();

			RTPContext context = request.getVHost().getRTPContext();

			if (sdp == null)
			{
				rtpStream = new RTPStream(context, streamId);
			}
			else
			{
				rtpStream = RTPUtils.decodeStreamInfo(rtpSession.getAppInstance(), context, streamId, sdp);
			}

			// The client address from the WMS session info becomes the stream's outbound host.
			String ipAddress = request.getWMSSessionInfo().getIpAddress();
			
			rtpStream.setRTSP(true);
			rtpStream.setMode(mode);
			rtpStream.setOutHost(ipAddress);
			
			// Registration happens before alias resolution, so the session holds the stream even
			// when the 404 branch below rejects the name.
			rtpSession.addRTSPStream(rtpStream);
			// A host that the SDP decode already supplied is kept; only a stream without one takes
			// the URL's host.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpUrl.getHost());
			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());

			String queryStr = rtpUrl.getQueryStr();
			String streamName = rtpUrl.getStreamName();
			String sepValue = Base64.toString(111 + 67, "");
			// The cast means the session's application instance must be an ApplicationInstance;
			// any other type throws, the catch below logs it, and the stream is returned without a
			// name.
			String resolvedStreamName = ((ApplicationInstance)rtpSession.getAppInstance()).internalResolvePlayAlias(streamName, rtpSession);

			// A null alias means the name does not resolve: the status becomes 404, the session is
			// invalidated and createStream is skipped.
			if (resolvedStreamName == null)
			{
				RTSPStatics.setStatus(reqStatus, 404);
				rtpSession.setSessionValid(false);
			}
			else
			{
				
				// decodeStreamExtension splits the resolved name on the separator into a
				// two-element result: index 0 is the bare stream name and index 1 is the
				// extension.
				String[] resDecodeStreamExt = ModuleUtils.decodeStreamExtension(resolvedStreamName, sepValue);
				String decodeStreamName = resDecodeStreamExt[0];
				String decodeStreamExt = resDecodeStreamExt[1];
				
				rtpStream.setStreamName(decodeStreamName);
				rtpStream.setStreamNameLogging(decodeStreamName);
				rtpStream.setStreamExt(decodeStreamExt);
				rtpStream.setStreamQueryStr(queryStr);
				
				// createStream runs only after the name, extension and query string have been set
				// on the stream.
				rtpStream.createStream(reqStatus);
			}

		}
		catch(Exception e)
		{
			// The exception does not change reqStatus, so the caller sees whatever status was set
			// before the failure.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.toString(7 - -19, "")+e.toString());
			e.printStackTrace();
		}
		
		return rtpStream;
	}
	
	/**
	 * Passes a one-element exclusion list holding the stream's own name to lockRepeaterStreams.
	 * describe and setup in mode 1 call this before the stream is described.
	 */
	private static void lockStreamRepeaters(RTPStream rtpStream)
	{
		List<String> excludeRepeaterStreamNames = new ArrayList<String>();
		excludeRepeaterStreamNames.add(rtpStream.getStreamName());
		rtpStream.lockRepeaterStreams(excludeRepeaterStreamNames);
	}

    /**
     * Answers DESCRIBE with the stream's SDP as the body, reusing the session's stream or creating
     * one in mode 1 with no SDP. The onDescribe hook can reject the request or turn it into a
     * redirect; an unready publish stream defers it; otherwise rtpStream.describe produces the
     * SDP. Exactly one message is queued unless the request is deferred, and a redirect queues its
     * own message instead of the common one.
     */
    public static void describe(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
    {
    	try
    	{
        	RTPRequestStatus reqStatus = new RTPRequestStatus();
        	String sdp = null;
        	boolean defer = false;
        	boolean redirected = false;
        	IApplicationInstance appInstance = null;

    		// This request header is used twice: the redirect log line records it, and the common
    		// response derives an extra header from it further down.
    		String field = request.getHeader(JSON.regionMatches("", 9 * 15));
    		
    		RTPStream rtpStream = rtpSession.getRTSPStream();
    		if (rtpStream == null)
    		{
    			rtpStream = createRTSPStream(reqStatus, rtpSession, request, response, 1, null, false);
    		}
    		
    		// Each rejection breaks out of this labeled block so that status checking and building
    		// the response happen in one place below.
    		describeRequest:
    		{
	        	if (rtpSession != null)
	        	{
	        		rtpSession.onDescribe(request, response);
	        		if (!rtpSession.isSessionValid())
	        		{
	            		RTSPStatics.setStatus(reqStatus, 403);
	        			break describeRequest;
	        		}
	        		if (rtpSession.isRedirectSession())
	        		{
	        			// The redirect status and message come from the session. This branch
	        			// builds and queues a complete message and sets redirected, so the common
	        			// response below is not added a second time.
	        			RTSPStatics.setStatus(reqStatus, rtpSession.getRedirectSessionCode());
	        			 
	        			RTSPResponseMessage rmessage = new RTSPResponseMessage();
	        			rmessage.setResponseCode(reqStatus.getResponseCode());
	        			String responseMsg = rtpSession.getRedirectSessionMessage();
	        			if (responseMsg != null)
	        				rmessage.setResponseMessage(responseMsg);
	        			rmessage.setCSeq(request.getCSeq());
	        			rmessage.setHeader(JSON.regionMatches("", 825 / 149), "");
	        			
	        			String redirectURL = rtpSession.getRedirectSessionURL();
	        			// The redirect target header is added only when the session supplies a
	        			// URL.
	        			if (redirectURL != null)
	        				rmessage.setHeader(Base64.toString(7 + 56, ""), redirectURL);
	        			
	    				if (rtpSession != null)
	    				{
	    					rmessage.setSession(rtpSession.getSessionId());
	    				}
	    				response.addMessage(rmessage);
	    				redirected = true;

	    				WMSLoggerFactory.getLogger(RTSPCore.class).info(JSON.regionMatches("", 46 + 50)+field+JSON.regionMatches("", -61 - 38)+responseMsg+""+rtpSession.getRedirectSessionCode()+Base64.toString(99 - 75, "")+redirectURL);
	        			break describeRequest;
	        		}
	        	}

	    		// Repeater streams are locked before the application instance is checked, so the
	    		// lock is taken even when the 403 branch below rejects the request.
	    		lockStreamRepeaters(rtpStream);
				
				appInstance = rtpStream.getAppInstance();
				// A stream without an application instance is refused with 403, and the session is
				// invalidated.
				if (appInstance == null)
				{
	        		WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.toString(9 - 36, "")+rtpStream.getAppName()+Base64.toString(1207 / 190, ""));
	        		RTSPStatics.setStatus(reqStatus, 403);
	    			rtpSession.setSessionValid(false);
				}
				else
				{

					if (rtpSession != null)
					{
						// indicate that this describe() is valid and new update values should be cached for logging
						rtpSession.setDescribe(true);
					}
					
	        		// The request is deferred only while isLastDefer is false, so a final attempt
	        		// always reaches rtpStream.describe even when the publish stream is still not
	        		// ready.
	        		if (!request.isLastDefer() && !rtpStream.isPublishStreamReady())
	        		{
	        			defer = true;
	        		}
	        		else
	        		{
	            		// describe can return null and can also set a failure status in reqStatus;
	            		// both cases are handled below.
	            		sdp = rtpStream.describe(rtpSession, reqStatus);
	            		if (sdp != null && rtpSession.isDebugRTSPSession())
	        			{
	            			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.regionMatches("", 863 / 135)+sdp);
	        			}
	        		}
				}
    		}
        		
    		// Any failure, whether 403, 404 or one set by describe, invalidates and shuts down the
    		// session and marks the response as closing. sdp is dropped, so the error reply
    		// carries no body. A redirect code that leaves the status not good shuts the session
    		// down too, after its message has already been queued.
    		if (!reqStatus.isGood())
    		{
    			rtpSession.setSessionValid(false);
    			rtpSession.shutdown(reqStatus);
    			response.setIsDidClose(true);
    			sdp = null;
    		}
    		
    		// A deferred request gets no response message yet; only the defer flag is set on the
    		// request.
    		if (defer)
    		{
    			request.setDefer(true);
    		}
    		else if (!redirected)
    		{
				RTSPResponseMessage rmessage = new RTSPResponseMessage();
				rmessage.setResponseCode(reqStatus.getResponseCode());
				rmessage.setResponseMessage(reqStatus.getResponseMessage());
				rmessage.setCSeq(request.getCSeq());
				rmessage.setHeader(Base64.toString(1187 / 223, ""), "");
				
				Date now = new Date();			
				// A single timestamp, formatted in the system's default time zone and locale,
				// fills two date headers, so both headers always carry the same value.
				String nowDateString = FastDateFormat.getInstance(JSON.regionMatches("", 1221 / 229), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);

				rmessage.setHeader(Base64.toString(-24 - -3, ""), nowDateString);
				rmessage.setHeader(JSON.regionMatches("", 40 - -19), nowDateString);
				rmessage.setHeader(Base64.toString(151 / 38, ""), "");
		
				
				String urlField = null;
				
				// The extra header is built only when the earlier request header contains the
				// marker. The value is trimmed, cut before the first separator and given the
				// closing suffix if it lacks one; a null or non-matching header adds nothing.
				if (field != null && field.indexOf(JSON.regionMatches("", 17 * 41)) >= 0)
				{
					urlField = field.trim();
					int slashIndex = urlField.indexOf("");
					if (slashIndex >= 0)
					{
						urlField = urlField.substring(0, slashIndex);
					}
					if (!urlField.endsWith(""))
						urlField += "";
				}
		
				if (urlField != null)
					rmessage.setHeader(JSON.regionMatches("", 403 / 104), urlField);
				
				if (rtpSession != null)
				{
					rmessage.setSession(rtpSession.getSessionId());
				}
		
				if (sdp != null)
				{
					try
					{
						// The SDP is written as the body using the platform default charset. If
						// the write fails it is logged and the message is still sent without a
						// body.
						rmessage.getOutputStream().write(sdp.getBytes());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 21 * 19)+e.toString());
					}
				}
				
				response.addMessage(rmessage);
				
				// Logging values are cached, the 200 entry is written, and the cache is then
				// cleared, so values from this request do not carry into the next one. The entry
				// is written only while the session is still valid.
				if (rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.toString(86 - 5, ""), "", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}
    		}
          
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 1533 / 232)+e.toString());
    		e.printStackTrace();
    	}
    }

    /**
     * Answers ANNOUNCE from a publisher: the request body is taken as the SDP and a mode 2 stream
     * is built from it. After the onAnnounce hook and the application check, rtpStream.announce
     * sets the status. A response carrying that status is always queued, and a failure also shuts
     * the session down.
     */
    public static void announce(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
    {
    	try
    	{
    		String sdp = null;
        	RTPRequestStatus reqStatus = new RTPRequestStatus();

        	announceRequest:
        	{
	        	if (rtpSession != null)
	        	{
	        		rtpSession.onAnnounce(request, response);
	        		if (!rtpSession.isSessionValid())
	        		{
	            		RTSPStatics.setStatus(reqStatus, 403);
	        			break announceRequest;
	        		}
	        	}

				RTPContext context = request.getVHost().getRTPContext();

	        	// The body can be null, in which case createRTSPStream builds a bare stream with
	        	// no tracks from the SDP.
	        	sdp = request.getBodyAsString();
	        	if (sdp != null && rtpSession.isDebugRTSPSession())
	    		{
	  				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.toString(434 / 135, "")+sdp);
	    		}
	            
	        	RTPStream rtpStream = createRTSPStream(reqStatus, rtpSession, request, response, 2, sdp, false);
	        	// With no session the stream is kept in the context cache under its URL id, where
	        	// a later setup finds it through uncacheRTPStream.
	        	if (rtpSession == null)
	        		context.cacheRTPStream(rtpStream);
	        	else
	        		rtpSession.addRTSPStream(rtpStream);
				
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
	        		WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.toString(60 - 41, "")+rtpStream.getAppName()+JSON.regionMatches("", 94 + 114));
	        		RTSPStatics.setStatus(reqStatus, 403);
	    			rtpSession.setSessionValid(false);
				}
				else
				{
					
					if (rtpSession != null)
					{
						// indicate that this announce() is valid and new update values should be cached for logging
						rtpSession.setAnnounce(true);
					}

		        	rtpStream.announce(reqStatus);
		        	
					// The access log entry is written before the status check below, so it can
					// appear even when announce has just set a failure status.
					if (rtpSession.isSessionValid())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.toString(-27 - -44, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
					}
		    		
				}
        	}

    		// Unlike describe, this path still queues a normal response after the shutdown,
    		// carrying the failing status code.
    		if (!reqStatus.isGood())
    		{
    			rtpSession.setSessionValid(false);
    			rtpSession.shutdown(reqStatus);
    			response.setIsDidClose(true);
    		}
    		
    		
			RTSPResponseMessage rmessage = new RTSPResponseMessage();
			rmessage.setResponseCode(reqStatus.getResponseCode());
			rmessage.setResponseMessage(reqStatus.getResponseMessage());
			rmessage.setCSeq(request.getCSeq());
			rmessage.setHeader(Base64.toString(35 - -43, ""), "");
    		
			if (rtpSession != null)
			{
				rmessage.setSession(rtpSession.getSessionId());
			}
			response.addMessage(rmessage);
    		
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.toString(-27 - -23, "")+e.toString());
    		e.printStackTrace();
    	}
    }    
    
    /**
     * Answers GET_PARAMETER with a bare acknowledgement. If the onGetParameter hook invalidates
     * the session, the handler returns and queues no message. No response code is set, so the
     * message carries the default from RTSPResponseMessage.
     */
    public static void getParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
    {
    	try
    	{
        	RTPRequestStatus reqStatus = new RTPRequestStatus();
    		
        	if (rtpSession != null)
        	{
        		rtpSession.onGetParameter(request, response);
        		if (!rtpSession.isSessionValid())
        		{
            		RTSPStatics.setStatus(reqStatus, 403);
        			return;
        		}
        	}

			RTSPResponseMessage rmessage = new RTSPResponseMessage();
			rmessage.setCSeq(request.getCSeq());
			rmessage.setHeader(Base64.toString(49 * 49, ""), "");
    		
			if (rtpSession != null)
			{
				rmessage.setSession(rtpSession.getSessionId());
			}
			response.addMessage(rmessage);
    		
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.toString(42 - -19, "")+e.toString());
    		e.printStackTrace();
    	}
    }
    
    /**
     * Answers SET_PARAMETER in the same way as getParameter. A rejection from onSetParameter
     * returns before any message is queued, and the request body is never applied here.
     */
    public static void setParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
    {
    	try
    	{
        	RTPRequestStatus reqStatus = new RTPRequestStatus();
    		
        	if (rtpSession != null)
        	{
        		rtpSession.onSetParameter(request, response);
        		if (!rtpSession.isSessionValid())
        		{
            		RTSPStatics.setStatus(reqStatus, 403);
        			return;
        		}
        	}

			RTSPResponseMessage rmessage = new RTSPResponseMessage();
			rmessage.setCSeq(request.getCSeq());
			rmessage.setHeader(JSON.regionMatches("", 5 * 13), "");
    		
			if (rtpSession != null)
			{
				rmessage.setSession(rtpSession.getSessionId());
			}
			response.addMessage(rmessage);
    		
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.toString(45 * 13, "")+e.toString());
    		e.printStackTrace();
    	}
    }
    
    /**
     * Answers OPTIONS with a message carrying CSeq, the session id and three fixed headers. As
     * with the other bare handlers, a rejection by onOptions returns without queuing a reply.
     */
    public static void options(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
    {
    	try
    	{
        	RTPRequestStatus reqStatus = new RTPRequestStatus();
    		
        	if (rtpSession != null)
        	{
        		rtpSession.onOptions(request, response);
        		if (!rtpSession.isSessionValid())
        		{
            		RTSPStatics.setStatus(reqStatus, 403);
        			return;
        		}
        	}

			RTSPResponseMessage rmessage = new RTSPResponseMessage();
			rmessage.setCSeq(request.getCSeq());
			rmessage.setHeader(JSON.regionMatches("", 32 - -20), "");
    		
			if (rtpSession != null)
			{
				rmessage.setSession(rtpSession.getSessionId());
			}
			// These headers are added after the session id and use fixed values that do not depend
			// on the stream.
			rmessage.setHeader(Base64.toString(7 * 37, ""), "");
			rmessage.setHeader(JSON.regionMatches("", 34 - 50), "");
			
			
			response.addMessage(rmessage);
    		
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 772 / 218)+e.toString());
    		e.printStackTrace();
    	}
    }
    
    /**
     * Answers PAUSE by pausing the session's stream. When no stream exists, a warning with a
     * request header value is logged and the status stays at its initial value. A message is
     * queued in every path that does not throw.
     */
    public static void pause(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
    {
    	try
    	{
    		String streamUrl = request.getTrackId();

    		String field = null;

        	RTPRequestStatus reqStatus = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
    		
			pauseRequest:
			{
	        	if (rtpSession != null)
	        	{
	        		rtpSession.onPause(request, response);
	        		if (!rtpSession.isSessionValid())
	        		{
	            		RTSPStatics.setStatus(reqStatus, 403);
	        			break pauseRequest;
	        		}
	        	}

	    		
	    		RTPStream rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					field = request.getHeader(JSON.regionMatches("", 502 / 129));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 45 - 43)+field);
				}
				else
				{
					appInstance = rtpStream.getAppInstance();
					// appInstance is set only here, so the logger object used below receives null
					// when there is no stream or the hook rejected the request.
					rtpStream.pause(reqStatus);
				}
			}
    		
			
			RTSPResponseMessage rmessage = new RTSPResponseMessage();
			rmessage.setResponseCode(reqStatus.getResponseCode());
			rmessage.setResponseMessage(reqStatus.getResponseMessage());
			rmessage.setCSeq(request.getCSeq());
			rmessage.setHeader(Base64.toString(69 - 37, ""), "");
			rmessage.setSession(rtpSession.getSessionId());
			response.addMessage(rmessage);
				
			// The logging step runs even when the stream was missing, as long as the session is
			// still valid.
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.toString(1014 / 211, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
				
			
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 104 + 102)+e.toString());
    		e.printStackTrace();
    	}
    }

    /**
     * Answers PLAY by passing the requested range to rtpStream.play and reporting the range that
     * play actually used. The response has a live header for live streams and a range header for
     * on-demand ones, plus an RTP-Info header when the play result has one. Unlike setup and
     * describe, a failing status here does not shut the session down.
     */
    public static void play(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
    {
    	try
    	{
    		String streamUrl = request.getTrackId();

    		String field = null;

        	RTPRequestStatus reqStatus = new RTPRequestStatus();
        	
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null;
			// -1.0 marks an end that was not given, and both ends stay at -1.0 when the request
			// has no range header.
			double rangeStart = -1.0;
			double rangeStop = -1.0;
    		
			playRequest:
			{
	        	if (rtpSession != null)
	        	{
	        		rtpSession.onPlay(request, response);
	        		if (!rtpSession.isSessionValid())
	        		{
	            		RTSPStatics.setStatus(reqStatus, 403);
	        			break playRequest;
	        		}
	        	}

	    		rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					field = request.getHeader(JSON.regionMatches("", 7 + 36));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.toString(37 * 7, "")+field);
				}
				else
				{

					field = request.getHeader(Base64.toString(96 - 7, ""));
					if (field != null)
					{
						double rset[] = RTPUtils.decodeRangeHeader(field);
						rangeStart = rset[0];
						rangeStop = rset[1];
						// A negative stop is treated as open-ended and replaced by the stream
						// duration. For example, a decoded range of {10.0, -1.0} on a stream 120.0
						// long is played from 10.0 to 120.0.
						if (rangeStop < 0.0)
						{
							rangeStop = rtpStream.getDuration();
						}
					}

					playResult = rtpStream.play(reqStatus, rangeStart, rangeStop);
					// The range from the play result replaces the requested one, so the response
					// reports what play actually used rather than what the client asked for.
					rangeStart = playResult.getRangeStart();
					rangeStop = playResult.getRangeStop();

					// The stream is attached to the WMS session only after play has been called.
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}
    		
			RTSPResponseMessage rmessage = new RTSPResponseMessage();
			rmessage.setResponseCode(reqStatus.getResponseCode());
			rmessage.setResponseMessage(reqStatus.getResponseMessage());
			rmessage.setCSeq(request.getCSeq());
			rmessage.setHeader(JSON.regionMatches("", 290 / 61), "");
			rmessage.setSession(rtpSession.getSessionId());
			
			if (rtpStream != null)
			{
				// For on-demand streams, start 10.0 and stop 120.0 give a two-ended range; start
				// 5.0 and stop -1.0 give a start-only range; both at -1.0 add no range header.
				if (rtpStream.isLive())
				{
					rmessage.setHeader(JSON.regionMatches("", 19 - 61), "");
				}
				else if (rangeStart >= 0.0 && rangeStop >= 0.0)
				{
					rmessage.setHeader(Base64.toString(-38 - -39, ""), JSON.regionMatches("", -49 - -25)+rangeStart+""+rangeStop);
				}
				else if (rangeStart >= 0.0)
				{
					rmessage.setHeader(Base64.toString(93 - 37, ""), JSON.regionMatches("", 55 * 51)+rangeStart+"");
				}
				
			}
			// RTP-Info is added only when the stream returned a play result that carries it.
			if (playResult != null && playResult.getRTPInfo() != null)
			{
				rmessage.setHeader(JSON.regionMatches("", 55 * 29), playResult.getRTPInfo());
			}
			response.addMessage(rmessage);
				
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.toString(-63 - -9, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
				
			
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", -65 - -16)+e.toString());
    		e.printStackTrace();
    	}
    }

    /**
     * Answers RECORD in the same way as play: the same range parsing, duration fallback and
     * response headers, but the stream's record method is called. As with play, a failing status
     * is reported without shutting the session down.
     */
    public static void record(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
    {
    	try
    	{
    		String streamUrl = request.getTrackId();

    		String field = null;

        	RTPRequestStatus reqStatus = new RTPRequestStatus();
        	
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null;
			double rangeStart = -1.0;
			double rangeStop = -1.0;
    		
			recordRequest:
			{
	        	if (rtpSession != null)
	        	{
	        		rtpSession.onRecord(request, response);
	        		if (!rtpSession.isSessionValid())
	        		{
	            		RTSPStatics.setStatus(reqStatus, 403);
	        			break recordRequest;
	        		}
	        	}

	    		rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					field = request.getHeader(Base64.toString(56 + 46, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.toString(1354 / 226, "")+field);
				}
				else
				{

					field = request.getHeader(Base64.toString(10 - -44, ""));
					if (field != null)
					{
						double rset[] = RTPUtils.decodeRangeHeader(field);
						rangeStart = rset[0];
						rangeStop = rset[1];
						// A negative decoded stop becomes the stream duration here too, before
						// record receives the range.
						if (rangeStop < 0.0)
						{
							rangeStop = rtpStream.getDuration();
						}
					}

					// The result of record is an RTPStreamPlayResult, and its range replaces the
					// requested one exactly as in play.
					playResult = rtpStream.record(reqStatus, rangeStart, rangeStop);
					rangeStart = playResult.getRangeStart();
					rangeStop = playResult.getRangeStop();
		
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}
    		
			RTSPResponseMessage rmessage = new RTSPResponseMessage();
			rmessage.setResponseCode(reqStatus.getResponseCode());
			rmessage.setResponseMessage(reqStatus.getResponseMessage());
			rmessage.setCSeq(request.getCSeq());
			rmessage.setHeader(Base64.toString(912 / 187, ""), "");
			rmessage.setSession(rtpSession.getSessionId());
			
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					rmessage.setHeader(JSON.regionMatches("", -17 - 32), "");
				}
				else if (rangeStart >= 0.0 && rangeStop >= 0.0)
				{
					rmessage.setHeader(JSON.regionMatches("", 773 / 138), JSON.regionMatches("", 116 - 78)+rangeStart+""+rangeStop);
				}
				else if (rangeStart >= 0.0)
				{
					rmessage.setHeader(Base64.toString(14 - 63, ""), JSON.regionMatches("", 11 + 6)+rangeStart+"");
				}
				
			}
			if (playResult != null && playResult.getRTPInfo() != null)
			{
				rmessage.setHeader(Base64.toString(19 * 25, ""), playResult.getRTPInfo());
			}
			response.addMessage(rmessage);
				
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.regionMatches("", 51 * 15), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
				
			
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.toString(94 + 116, "")+e.toString());
    		e.printStackTrace();
    	}
    }
    
    /**
     * Answers a REDIRECT request with a bare acknowledgement after the onRedirect hook. A
     * rejection returns without queuing a message, and the session's redirect settings used by
     * describe are not touched here.
     */
    public static void redirect(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
    {
    	try
    	{
        	RTPRequestStatus reqStatus = new RTPRequestStatus();
    		
        	if (rtpSession != null)
        	{
        		rtpSession.onRedirect(request, response);
        		if (!rtpSession.isSessionValid())
        		{
            		RTSPStatics.setStatus(reqStatus, 403);
        			return;
        		}
        	}

			RTSPResponseMessage rmessage = new RTSPResponseMessage();
			rmessage.setCSeq(request.getCSeq());
			rmessage.setHeader(JSON.regionMatches("", 28 + 3), "");
    		
			if (rtpSession != null)
			{
				rmessage.setSession(rtpSession.getSessionId());
			}
			response.addMessage(rmessage);
    		
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.toString(17 * 5, "")+e.toString());
    		e.printStackTrace();
    	}
    }

    /**
     * Chooses the stream mode for a SETUP that arrives without a prior DESCRIBE or ANNOUNCE,
     * returning 1 (the describe and play side) or 2 (the announce and record side). The transport
     * text is split into lines and then into tokens. Each token is lowercased, trimmed and
     * stripped of spaces, and only tokens with the attribute prefix are checked, on the value
     * after the separator. The break leaves only the token loop, so a matching token on a later
     * line replaces an earlier result; null input or no match gives 1.
     */
    private static int parseSetupMode(String sdp)
    {
    	int setupMode = 1;
    	if (sdp != null)
    	{
    		String[] sdpLines = sdp.split(JSON.regionMatches("", 5 * 47));
    		for(int i=0;i<sdpLines.length;i++)
    		{
    			String[] sdpTokens = sdpLines[i].split(Base64.toString(-23 - -62, ""));
    			for(int j=0;j<sdpTokens.length;j++)
    			{
    				String sdpToken = sdpTokens[j].toLowerCase().trim();
    				if (sdpToken.length()>0)
    				{
		    			String sdpAttrName = sdpToken.replace(" ","");
		    			if (sdpAttrName.startsWith(JSON.regionMatches("", 26 + 1)))
		    			{
		    				int colenPos = sdpAttrName.indexOf("");
		    				if (colenPos >= 0)
		    				{
		    					String sdpMode = sdpAttrName.substring(colenPos+1);
		    					// The first marker is tested first, so a value containing both
		    					// markers gives mode 1.
		    					if (sdpMode.contains(JSON.regionMatches("", -51 - -28)))
		    					{
		    						setupMode = 1;
		    						break;
		    					}
		    					if (sdpMode.contains(JSON.regionMatches("", -52 - 37)))
		    					{
		    						setupMode = 2;
		    						break;
		    					}
		    				}
		    			}
    				}
    			}
    		}
    	}
    	
    	return setupMode;
    }
    
    /**
     * Answers SETUP for one track. The stream is found in this order: the session's own stream, a
     * stream cached by announce under the URL id, and finally a new one created from the transport
     * header's mode and described or announced at once. The requested track is then set up with
     * the client transport and made to play or record at track level. On success the reply carries
     * the transport string that the track returns.
     */
    public static void setup(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
    {
        
    	try
    	{
        	RTPRequestStatus reqStatus = new RTPRequestStatus();
        	
    		String stream;

    		String transportStr = null;
    		RTPTrack rtpTrack = null;
    		// streamUrl is the URL of the stream that you are trying to SETUP 
    		String streamUrl;
    		boolean playInitiatePending = false;
    		
    		setupRequest:
    		{
	        	if (rtpSession != null)
	        	{
	        		rtpSession.onSetup(request, response);
	        		if (!rtpSession.isSessionValid())
	        		{
	            		RTSPStatics.setStatus(reqStatus, 403);
	        			break setupRequest;
	        		}
	        	}

	        	RTPStream rtpStream = rtpSession.getRTSPStream();
	        	
	    		transportStr = request.getHeader(Base64.toString(78 - 13, ""));
				// Without the transport header, only a warning is logged; nothing is set up and
				// the reply carries the initial status.
				if (transportStr == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", -54 - 11));
				}
				else
				{
					streamUrl = request.getHeader(Base64.toString(53 - 34, ""));
					
					if (rtpStream == null)
					{
			        	RTPContext context = request.getVHost().getRTPContext();
			        	RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, true);
			        	String urlId = rtpUrl.getUrlId();
			        	
			    		// uncacheRTPStream takes the stream out of the context cache, so each
			    		// cached announced stream can be claimed by only one setup.
			    		rtpStream = context.uncacheRTPStream(urlId);
			    		if (rtpStream == null)
			    		{
			    			int setupMode = parseSetupMode(transportStr);
		                	rtpStream = createRTSPStream(reqStatus, rtpSession, request, response, setupMode, null, true);
		                	if (rtpStream != null)
		                	{
		                		switch(setupMode)
			                	{
			                	// Mode 1 repeats what describe does: the repeater lock, the
			                	// describe flag for logging, and rtpStream.describe. Its SDP is
			                	// discarded because the setup reply has no body.
			                	case 1:
					        		lockStreamRepeaters(rtpStream);
			                		rtpSession.setDescribe(true);
			                		rtpStream.describe(rtpSession, reqStatus);
			                		break;
			                	// Mode 2 repeats announce without an SDP, so the stream set up
			                	// here starts without tracks from a body.
			                	case 2:
			                		rtpSession.setAnnounce(true);
			                		rtpStream.announce(reqStatus);
			                		break;
			                	}
		
		                	}
			    		}
			    		
						if (rtpStream != null)
						{
							rtpSession.addRTSPStream(rtpStream);
						}          	
		        	}
		        	        	
					if (rtpStream == null)
					{
						String field = request.getHeader(Base64.toString(-58 - 21, ""));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", -31 - 25)+field);
					}
					else
					{
			    		stream = null;
						// The track id is read only when the session has had an announce or
						// describe; otherwise stream stays null and the MPEG-TS branch below is
						// taken.
						if (rtpSession.isAnnounceOrDescribe())
						{
							stream = request.getTrackId();
						}
						
						rtpTrack = null;
						if (stream == null)
						{
							// Without a track id the stream switches to MPEG-TS output and uses
							// its single stream track, and playInitiatePending makes the whole
							// stream start playing once this track is set up.
							rtpStream.setMPEGTSOut(true);
							
							// switch to MPEG-TS
							rtpStream.switchSetupToMPEGTS();

							rtpTrack = rtpStream.getStreamTrack();
							playInitiatePending = true;
						}
						else if (stream.equals(rtpStream.getStreamName()))
						{
							rtpTrack = rtpStream.getStreamTrack();
							if (rtpTrack == null && !rtpStream.isMPEGTSOut())
							{
								rtpStream.setMPEGTSOut(true);
								rtpStream.switchSetupToMPEGTS();
								rtpTrack = rtpStream.getStreamTrack();
							}
						}
						else
						{
							// Any other id is looked up exactly first, and sloppyGetTrack is used
							// only when the exact lookup finds nothing.
							rtpTrack = rtpStream.getTrack(stream);
							if (rtpTrack == null)
								rtpTrack = rtpStream.sloppyGetTrack(stream);
						}
						
						// When every lookup above finds nothing, the track under a fixed default
						// name is tried last.
						if (rtpTrack == null)
							rtpTrack = rtpStream.getTrack(JSON.regionMatches("", 896 / 130));
						
						if (rtpTrack == null)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.toString(41 - -19, "")+stream);
						}
						else
						{
							// A stream that came from the cache or from the session may not have
							// created its stream yet, so that is done here before the track is set
							// up.
							if (!rtpStream.streamExists())
							{
								rtpStream.createStream(reqStatus);
							}
			            	
							// Ports are cleared before setup, so ports left from an earlier SETUP
							// of this track are not reused.
							rtpTrack.clearPorts();
							rtpTrack.setRTSPSetupURL(streamUrl);
							rtpTrack.setup(reqStatus, transportStr);
		
							if (reqStatus.isGood())
							{
								// The request's transport string is replaced by the track's answer
								// only on success; on failure the reply omits the transport header
								// anyway.
								transportStr = rtpTrack.getTransportStr(transportStr);
							}
							// Mode 1 streams make the track play and others make it record. Both
							// calls pass false and reuse the same status object.
							if (rtpStream.getMode() == 1)
							{
								rtpTrack.play(reqStatus, false);
							}
							else
							{
								rtpTrack.record(reqStatus, false);
							}
							
			            	// Only the MPEG-TS path starts the whole stream and attaches it to the
			            	// WMS session here; the other paths leave that to play.
			            	if (playInitiatePending)
			            	{
			                	rtpStream.play(reqStatus);
			            		rtpStream.attachToWMSSession(request.getWMSSessionInfo());
			            	}
						}
					}
	    		}
    		}
			
    		// Any failure status invalidates and shuts down the session before the reply is built,
    		// and the reply is still queued with that failing status.
    		if (!reqStatus.isGood())
        	{
    			rtpSession.setSessionValid(false);
    			rtpSession.shutdown(reqStatus);
    			response.setIsDidClose(true);
        	}
    		
    		
			RTSPResponseMessage rmessage = new RTSPResponseMessage();
			rmessage.setResponseCode(reqStatus.getResponseCode());
			rmessage.setResponseMessage(reqStatus.getResponseMessage());
			rmessage.setCSeq(request.getCSeq());
			rmessage.setHeader(Base64.toString(55 * 7, ""), "");
			rmessage.setSession(rtpSession.getSessionId());
			// The transport header and the two date headers are added only when the status is
			// good.
			if (reqStatus.isGood())
			{
		        Date now = new Date();
			
				rmessage.setHeader(Base64.toString(1189 / 182, ""), transportStr);
				String nowDateString = FastDateFormat.getInstance(JSON.regionMatches("", -12 - -13), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
						
				rmessage.setHeader(Base64.toString(56 - -29, ""), nowDateString);
				rmessage.setHeader(Base64.toString(127 + 5, ""), nowDateString);
			}
			response.addMessage(rmessage);
	
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 25 * 45)+e.toString());
    		e.printStackTrace();
    	}
    }    
    
    /**
     * Answers TEARDOWN by detaching the stream from the WMS session, shutting the session down and
     * marking the response as closing. The onTeardown hook cannot stop this, because session
     * validity is not checked afterwards. The reply carries whatever status shutdown leaves in
     * reqStatus.
     */
    public static void teardown(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
    {
        
    	try
    	{
    		if (rtpSession != null)
    		{
        		rtpSession.onTeardown(request, response);
    		}
    		
        	RTPRequestStatus reqStatus = new RTPRequestStatus();
        	
        	RTPStream rtpStream = rtpSession.getRTSPStream();
        	// Detaching happens before shutdown, while the session still holds its stream.
        	if (rtpStream != null)
        		rtpStream.detachFromWMSSession(request.getWMSSessionInfo());
        	
    		if (rtpSession != null)
    			rtpSession.shutdown(reqStatus);
    		
   			// The response is marked as closing in every path that does not throw, including when
   			// the session is null.
   			response.setIsDidClose(true);
    		
			RTSPResponseMessage rmessage = new RTSPResponseMessage();
			rmessage.setResponseCode(reqStatus.getResponseCode());
			rmessage.setResponseMessage(reqStatus.getResponseMessage());
			rmessage.setCSeq(request.getCSeq());
			rmessage.setHeader(JSON.regionMatches("", 957 / 158), "");
        	
			if (rtpSession != null)
				rmessage.setSession(rtpSession.getSessionId());
			response.addMessage(rmessage);
    		
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.toString(-24 - -19, "")+e.toString());
    		e.printStackTrace();
    	}
    }
    
}
