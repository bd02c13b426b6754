/*
 * Serves DVR chunk requests for an HTTP repeater. service either replays a pending request or runs
 * idle and keep-alive checks on the socket, and serviceMsg cleans up the path, records
 * close-on-idle and routes matching paths to onDvrChunk. onDvrChunk decodes the full origin URL
 * from a request header, resolves the application context and HTTP session, and applies the
 * validation chain. It then finds the DVR stream manager, checks canRepeat, gathers chunks with
 * collectChunks and writes the serialized bytes, honouring byte ranges. sessionIdMap and the
 * inherited lastHTTPOriginLicenseCheck field are shared across all requests this adapter instance
 * handles.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Adapter that answers repeater chunk requests and acts as its own session factory, passing itself
 * to getOrCreateSession so sessions come from createHTTPSessionInstance.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> loggerClass = HTTPStreamerAdapterDvrChunkStreamer.class;
	
	/**
	 * Set to true in init only when the class logger has debug enabled; it gates every info-level
	 * trace below.
	 */
	protected boolean debugLog = false;
	/**
	 * Minimum gap in milliseconds between two runs of the HTTP-origin server-info check in
	 * onDvrChunk, compared against the request time that serviceMsg passes in.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
	
	protected int requestTimeout = 8000; // how long to wait for a chunk to become available until we give up
	protected int tcpTimeToLive = 500; // how long until we close the connection when the output buffer is empty
	protected int tcpKeepAliveTimeout = 5000; // how long to wait to see if the client is still connected
	
	/**
	 * Default content type for chunk responses; init may replace it from adapter properties.
	 */
	protected String chunkMimeType = JSON.regionMatches("", 115-58);
	
	/**
	 * Maps an application instance context string to the id of the HTTP session created for it, so
	 * later requests to the same instance reuse that session. It is filled only when
	 * getOrCreateSession reports a new session.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();
    
    @Override
    public void init()
	{
		// The base class must initialise first, because getProperties below reads the
		// configuration it sets up.
		super.init();
        
        setSessionProtocol(5);

		// Each property lookup falls back to the current field value, so the inline defaults
		// survive when a property is absent.
		chunkMimeType = getProperties().getPropertyStr(JSON.regionMatches("", 11+107),chunkMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.toString(46-27, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.toString(500/114, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.regionMatches("", 51-50), tcpKeepAliveTimeout);
				
		// Evaluated once at init, so a later change to the logger level does not switch debugLog
		// on or off.
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
		    debugLog = true;
	}

    @Override
    public boolean canHandle(String url)
    {
        int idx = url.indexOf("");
        if (idx >= 0)
        {
            url = url.substring(0, idx);
        }
        // Accepts the URL when the base adapter does; otherwise it falls back to a plain substring
        // test for a marker specific to this adapter.
        boolean ret = super.canHandle(url);
        
        if (!ret)
        {
            ret = url.indexOf(JSON.regionMatches("", 78+118)) >= 0;
        }
        
        if (debugLog)
        {
        	WMSLoggerFactory.getLogger(loggerClass).info(JSON.regionMatches("", 1527/251) + url + JSON.regionMatches("", 112+27) + ret);
        }
        return ret;
    }
    
	/**
	 * Entry point for each socket message. Messages of type 3 drive timeout and idle handling for
	 * the connection, and every other type is handled immediately by serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		long curTime = System.currentTimeMillis();

		if (requestMessage.getType() == 3)
		{
			// Per-connection state kept as a socket attribute; it holds the pending request, the
			// close-on-idle flag, write-drain tracking and the attached HTTP sessions.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.toString(14+98, ""));
			RtmpRequestMessage msg = rtmpSessionInfo.getAndClearPendingRequest();
			if (msg != null)
			{
				// The pending request is retried with the current time. If it is still pending and
				// older than requestTimeout, it is cleared and the response becomes 404. Example:
				// created at t=1000 with the default 8000 ms, a retry at t=9500 gives 8500 > 8000,
				// so it is dropped.
				serviceMsg(curTime, session, msg, responseMessage);
				if (rtmpSessionInfo.isPendingRequest() && (curTime - msg.getCreateTime()) > requestTimeout)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", -21-(-23)) + requestTimeout);
					msg = rtmpSessionInfo.getAndClearPendingRequest();
					responseMessage.setResponseCode(404);
				}
			}
			else
			{
				boolean isCloseSession = false;
				// Time since the last socket I/O, used for both idle limits below.
				long deltaTime = (curTime - session.getLastIoTime());
				
				long bytesToWrite = session.getScheduledWriteBytes();
				
				// With nothing queued to write, the drain marker is reset. Connections flagged
				// close-on-idle are closed after tcpTimeToLive ms of silence, and the rest after
				// tcpKeepAliveTimeout ms.
				if (bytesToWrite <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (deltaTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else if (deltaTime >= tcpKeepAliveTimeout)
					{
						isCloseSession = true;
						session.close();
					}
				}
				else
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();

					// A new or changed queued-byte count restarts the drain timer. Only a count
					// that stays unchanged for longer than tcpKeepAliveTimeout closes the socket.
					// Example: 4096 bytes queued at t=1000 and still 4096 at t=6500 gives 5500 >
					// 5000, so the connection is closed.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);									
						rtmpSessionInfo.setLastBytesToWriteTimecode(curTime);									
					}
					else
					{
						// output buffer has not drained since the last check
						if ((curTime - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							isCloseSession = true;
							session.close();
						}
					}
				}

				// While the connection stays open, every attached HTTP session is touched with the
				// current time.
				if (!isCloseSession)
				{
					for (IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
					{
						httpSession.touch(curTime);
					}
				}
			}
		}
		else
		{
			serviceMsg(curTime, session, requestMessage, responseMessage);
		}
	}
	
	/**
	 * Wraps the raw messages in HTTP request and response views, derives the close-on-idle flag
	 * from the connection header, and dispatches to onDvrChunk only for paths with the chunk
	 * suffix. Other paths get no response code here. Any exception is logged and not rethrown.
	 */
	public void serviceMsg(long curTime, IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.toString(27*5, ""));
			
			String path = requestMessage.getPath();
			// A single trailing character is trimmed when the path ends with it, so the suffix
			// test further down matches either form.
			if (path.endsWith(Base64.toString(45*51, "")))
			{
				path=path.substring(0,path.length()-1);
			}

			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.regionMatches("",-26-(-54)) + path);
			
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(requestMessage);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(responseMessage);
			
			IVHost vhost = requestMessage.getVHost();
			String connection = httpRequest.getHeader(Base64.toString(-65-53, ""));

			// Close-on-idle is reset on every request, so each new request decides the idle policy
			// that service applies afterwards.
			boolean closeOnIdle = false;
			if (connection != null)
			{
				if (connection.equalsIgnoreCase(JSON.regionMatches("",-26-37)))
					closeOnIdle = true;
			}
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			int idx = path.indexOf("");
			if (idx >= 0)
			{
				path = path.substring(0, idx);
			}

			if (path.endsWith(Base64.toString(96-47, "")))
			{
				this.onDvrChunk(curTime, session, vhost, httpRequest, httpResponse);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("",111+23) + e.toString());
		}
	
	}

	/**
	 * The first parameter is the request time handed in by serviceMsg. It feeds the check
	 * throttle, session creation and validation. Every early return and failure path leaves a
	 * response code set: 404 for missing input or context, 403 for refused or empty results, 206
	 * for ranges.
	 */
	public void onDvrChunk(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response) {

		boolean responseFound = false;
		boolean pendingRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("",327/51));
	    
	    int bytesWritten = 0;

	    try {
		    // The origin URL travels URL-encoded in a request header; without it nothing can be
		    // resolved, so the request fails with 404.
		    String encodedFullURL = request.getHeader(JSON.regionMatches("",42+31));
		    if (encodedFullURL == null) {
		        //can't repeat the stream
		        response.setResponseCode(404);
		        return;
		    }

		    String fullURL = HTTPStreamerUtils.urlDecode(encodedFullURL);
		    if (debugLog)
		    	WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("",-14-(-54)), JSON.regionMatches("",5*15), fullURL));
		    
		    DvrStreamingURL dvrUrl = new DvrStreamingURL(fullURL, 2);
		    
		    String appName = dvrUrl.getAppName();
		    String appInstanceName = dvrUrl.getAppInstanceName();
		    String streamName = dvrUrl.getStreamName();
		    // The base stream name drives the stream domain and name resolution, while the full
		    // streamName is still used to look up the DVR store.
		    String streamNameBase = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
		    String queryStr = dvrUrl.getQueryStr();
		    String httpStreamerAdapterName = getAdapterName();
		    
		    // Passing true for the last argument lets the context be obtained for the target
		    // application; a null result still ends in 404.
		    IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, httpStreamerAdapterName, true);
		    if (appCtx == null) {
		        WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("",43*19), Base64.toString(35-(-36),""), fullURL, httpStreamerAdapterName));
		        response.setResponseCode(404);
		        return;
		    }
		    IApplicationInstance appInstance = appCtx.getAppInstance();
		    
		    // Binds the application instance to the current thread before any session or stream
		    // work below.
		    setThreadContext(appInstance);
		    
		    String streamDomainStr = getStreamDomainStr(appInstance, streamNameBase);
		    
		    boolean dvrEnabled = true;
			boolean isRepeater = isRepeater(appInstance);
			// dvrEnabled is fixed to true here, so the DVR id depends only on whether the instance
			// is a repeater.
			String dvrIdStr = determineDvrId(dvrEnabled, isRepeater);

		    // Parses the chunk types and the inclusive start and end indices from the full URL;
		    // collectChunks uses them later.
		    DvrChunkFragmentId chunkIdsArray = DvrChunkFragmentId.parseURL(fullURL);

		    // May be null the first time an instance is seen, in which case getOrCreateSession is
		    // expected to create the session.
		    String sessionId = sessionIdMap.get(appInstance.getContextStr());
		    

		    boolean enableHttpRepeater = appCtx.isHTTPOriginOn();
		    // Only when HTTP origin mode is on, this check runs on the first request (stored time
		    // below zero) or once more than CROSSDOMAIN_READ_FREQUENCY ms have passed since the
		    // stored time. The stored time is updated before the check, so a failing check is not
		    // retried until the gap elapses again.
		    if (enableHttpRepeater && (this.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck-this.lastHTTPOriginLicenseCheck > HTTPStreamerAdapterDvrChunkStreamer.CROSSDOMAIN_READ_FREQUENCY)))
		    {
				this.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
		    	try
		    	{
		    		String serverInfoKey = (String)MediaStreamBase.sinfo.get("");
		    		String descrambledString = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), serverInfoKey);
		    		
					// A LicensingException is thrown when neither of the two expected markers
					// appears in the decoded server info. Any exception inside the check is turned
					// into the same LicensingException.
					if (descrambledString.indexOf(JSON.regionMatches("",55 * 57) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
							&& descrambledString.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.toString(644/205, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
		    	}
		    	catch(Exception e)
		    	{
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		    	}
		    }
		    
	        HTTPSessionGetResponse resp = getOrCreateSession(request, this, appCtx, sessionId, streamDomainStr, enableHttpRepeater, lastHTTPOriginLicenseCheck);
	        IHTTPStreamerSession httpSession = resp.httpStreamerSession;
	        // Only a freshly created session is recorded, so the map keeps the first session id
	        // per application instance context.
	        if (resp.didCreate) {
	            sessionIdMap.put(appInstance.getContextStr(), httpSession.getSessionId());
	        }

	        HTTPStreamerStreamNameParts streamParts = resolveStreamName(httpSession, appInstance, isRepeater, streamNameBase);
	        
	        boolean isValidSession = false;
	        boolean isAllowed = false;
			if (httpSession != null) {
			    // The returned flags split into two outcomes. isValidated false gives a logged
			    // 403; isActive false gives a silent 403. The session is attached to the
			    // connection either way, so service keeps touching it.
			    HTTPStreamerSessionValid validSession = markSessionValid(appInstance, streamParts.resolvedName, streamParts.streamExt, queryStr, Base64.toString(9*53, ""), httpSession, request.getRemoteAddr(), lastHTTPOriginLicenseCheck, dvrEnabled, false);
			    isValidSession = validSession.isValidated;
			    isAllowed = validSession.isActive;
			    
	        	rtmpSessionInfo.addHTTPSession(httpSession);
			}
			
			if (!isValidSession) 
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("",111+48));
				response.setResponseCode(403);
				responseFound = true;
			} 
			else if (!isAllowed || httpSession == null) {
	            response.setResponseCode(403);
	            responseFound = true;
			} else {
		        // Create notification fires at most once per session, because the flag is cleared
		        // as it is read.
		        if (httpSession.getAndClearNotifyCreate()) {
		            notifySessionCreate(httpSession, appInstance);
		        }
			    
		        // A domain mismatch is refused only while stream domain protection is active on
		        // the application context.
		        if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appCtx.isStreamDomainProtectionActive()) {
		            if (debugLog)
		            	WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("",-9-3), JSON.regionMatches("",37*39), fullURL, streamDomainStr));
		            
		            response.setResponseCode(403);
		            responseFound = true;
	                
		        } else if (isAllowed) {
		        	if (httpSession != null && !httpSession.isAcceptSession()) {
		        		if (debugLog) {
		        			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.toString(61*19,""), Base64.toString(61*27,""), fullURL));
		        		}
		        		
		                response.setResponseCode(403);
		                responseFound = true;
		        	}
		        	else if (httpSession.isRedirectSession()) {
		        		WMSLoggerFactory.getLogger(loggerClass).info(Base64.toString(587/101, "") + fullURL + Base64.toString(47-53, "") + httpSession.getSessionId() + JSON.regionMatches("",55+96) + httpSession.getRedirectSessionURL());

		                // send the redirect
		        		httpSession.doSessionRedirect(response);
		                responseFound = true;
		        		
					}
		            else {
						// A missing manager leads to the logged 403 at the end of this chain.
						IDvrStreamManager streamManager = findStreamManager(appInstance, dvrIdStr, streamName);
		                if (streamManager != null) {
		                 ArrayList<Integer> types = chunkIdsArray.getTypes();
                         int startIndex = chunkIdsArray.getStartIndex();
                         int endIndex = chunkIdsArray.getEndIndex();
                         
                         // canRepeat refuses a stream whose store is missing, or one that is
                         // encrypted when no repeater shared secret is set.
                         if (!canRepeat(streamManager, streamName, types, startIndex, endIndex)) {
                             WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("",62-(-10)), Base64.toString(13*49,""), fullURL, streamName));
                             response.setResponseCode(403);
                             responseFound = true;
                         } else {
                             DvrRawChunksHolder rawChunks = collectChunks(streamManager, streamName, types, startIndex, endIndex);
                             // A null holder or one holding no chunks gives a 403, so a client
                             // never receives an empty body with a success code.
                             if (rawChunks == null || rawChunks.getNumberChunks() <= 0) {
                                 WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.toString(-13+34,""), Base64.toString(-32-(-59),""), fullURL, streamName, startIndex, endIndex));
                                 response.setResponseCode(403);
                                 responseFound = true;
                             } else {
                                 // The play event is logged once per session, since the flag is
                                 // set on the first check.
                                 if (!httpSession.checkAndSetPlayLogged()) {
                                     WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), JSON.regionMatches("",482/91), "", 200, httpSession.getStreamName());
                                 }

                                 response.setHeader(Base64.toString(-57-58, ""), chunkMimeType);
                                 // This cast assumes the application context belongs to this
                                 // adapter type; the cache-control value comes from it.
                                 response.setHeader(Base64.toString(23*31, ""), ((HTTPStreamerApplicationContextDvrChunkStreamer)appCtx).getCacheControl());
                                 response.setHeader(Base64.toString(32+58, ""), getHTTPDate());
                                 
                                 OutputStream os = response.getOutputStream();
                                 
                                 IFasterByteArrayWriteReference fbw = null;
                                 // When the stream supports it, bytes go through
                                 // IFasterByteArrayWriteReference, with a plain OutputStream.write
                                 // as the fallback.
                                 if (os instanceof IFasterByteArrayWriteReference) {
                                     fbw = (IFasterByteArrayWriteReference)os;
                                 }

                                 byte[] buf = rawChunks.serialize();
                                 if (buf == null) {
                                     WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("",-53-49), JSON.regionMatches("",21-52), fullURL, streamName, startIndex, endIndex));
                                     response.setResponseCode(403);
                                     responseFound = true;
                                 } else {
                                     // For the method compared here, only headers go out: the body
                                     // is suppressed and the content length is forced to the
                                     // serialized size.
                                     if (Base64.toString(61*5, "").equalsIgnoreCase(request.getMethod())) {
                                         if (response instanceof HTTPStreamerResponse) {
                                             ((HTTPStreamerResponse)response).setSendBody(false);
                                             ((HTTPStreamerResponse)response).setForcedContentLength(buf.length);
                                         }
                                     } else {
                                         int offset = 0;
                                         int size = buf.length;
                                         if (request instanceof HTTPStreamerRequest) {
                                             HTTPStreamerByteRange byteRange = ((HTTPStreamerRequest)request).getByteRange();
                                             // A negative start asks for the last rangeLen bytes,
                                             // or the whole buffer when no length is given, and a
                                             // non-positive length means up to the end. The size
                                             // is then clipped to the buffer. Example: length 1000
                                             // with start -1 and length 200 gives offset 800 and
                                             // size 200. Start 100 with length 0 gives offset 100
                                             // and size 900.
                                             if (byteRange != null) {
                                                 int rangeStart = (int)byteRange.getRangeStart();
                                                 int rangeLen = (int)byteRange.getRangeLen();
                                                 if (rangeStart < 0) {
                                                     if (rangeLen > 0) {
                                                         rangeStart = buf.length - rangeLen;
                                                         if (rangeStart < 0)
                                                             rangeStart = 0;
                                                     } else {
                                                         rangeLen = Integer.MAX_VALUE;
                                                         rangeStart = 0;
                                                     }
                                                 } else if (rangeLen <= 0) {
                                                     rangeLen = Integer.MAX_VALUE;
                                                 }
                                                 if (rangeStart >= 0) {
                                                     if (rangeStart > size)
                                                         rangeStart = size;
                                                     size = rangeLen;
                                                     offset = rangeStart;
                                                     if (size > buf.length - offset)
                                                         size = buf.length - offset;
                                                 }
                                                 
                                                 response.setResponseCode(206);
                                                 // The header value is built from offset, the last
                                                 // byte offset+size-1 and the total length; for the
                                                 // first example above that is 800, 999 and 1000.
                                                 response.setHeader(JSON.regionMatches("",-36-34), JSON.regionMatches("",-66-34)+offset+"" + (offset + size - 1) + "" + buf.length);
                                             }
                                         }
                                         
                                         if (fbw != null) {
                                             fbw.write(buf, offset, size, true);
                                         } else {
                                             os.write(buf, offset, size);
                                         }
                                         
                                         bytesWritten += buf.length;
                                         if (httpSession != null) {
                                             IMediaStream stream = httpSession.getStream();
                                             if (stream != null) {
                                                 // Byte and message counts go both to the media
                                                 // stream, when there is one, and to the session
                                                 // counter; the session counter also includes the
                                                 // response header size.
                                                 stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1); // add the bytes out
                                             }
                                             httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten+response.getHeaderSize(), 1); // add the bytes out
                                         }
                                     }

                                     responseFound = true;
                                 }
                             }
                         }
		                } else {
		                    WMSLoggerFactory.getLogger(loggerClass).warn(
		                            String.format(
                                            Base64.toString(44-(-13),""),
		                                    Base64.toString(1364/242, ""),
		                                    fullURL,
		                                    streamName
		                            )
		                    );
		                    response.setResponseCode(403);
		                    responseFound = true;
		                }
					}
				}
			}
		} catch (Exception e) {
		    WMSLoggerFactory.getLogger(loggerClass).error(Base64.toString(9-(-38),"") + e.toString());
		    e.printStackTrace();
		}
		
		// When no branch produced a response, the request is either parked as pending on the
		// connection for service to retry, or answered with 404.
		if (!responseFound) {
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
			}
		}
		
    }

    @Override
    public String getStreamDomainStr(IApplicationInstance appInstance, String streamNameBase) {
        // The domain string is the virtual host name joined to the instance context, and
        // streamNameBase is ignored. Example: vhost "vh1" and context "app/inst" give
        // "vh1app/inst".
        return appInstance.getVHost().getName()+""+appInstance.getContextStr();
    }

    /**
     * Rejects a null manager, a missing store for the stream, and an encrypted store when the
     * manager's repeater shared secret is empty. Otherwise it returns true without checking that
     * the requested indices exist.
     */
    protected boolean canRepeat(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> types, int startIndex, int endIndex) {
        if (streamManager == null)
            return false;
        
        if (debugLog)
        	WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("",61*51), Base64.toString(34-(-55),""), streamManager.getContextStr()+""+streamName, startIndex, endIndex));

        IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
        if (streamStore == null) {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.toString(37-(-26),""), JSON.regionMatches("",47-(-17)), streamManager.getContextStr() + ""+ streamName));
            return false;
        }

        if (streamStore.hasEncryption() && StringUtils.isEmpty(streamManager.getEncryptionRepeaterSharedSecret())) {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("",1578/250), JSON.regionMatches("",27-(-61)), streamStore.getContextStr()));
            return false;
        }
        
        return true;
    }

	/**
	 * For each index from startIndex to endIndex inclusive, it looks up every requested type in
	 * order. Example: indices 3 to 5 with types [1, 2] query 3/1, 3/2, 4/1, 4/2, 5/1 and 5/2.
	 * Missing chunks are logged and skipped. An exception stops the loop but still returns
	 * whatever was gathered, so the caller can receive a partial holder.
	 */
	private final DvrRawChunksHolder collectChunks(IDvrStreamManager streamingManager, String streamName, ArrayList<Integer> types, int startIndex, int endIndex)
	{
        if (streamingManager == null)
            return null;

	    // lockObject is never read in this method.
	    Object lockObject = null;

	    if (debugLog)
	        WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.toString(1029/160, ""), Base64.toString(340/94, ""), streamingManager.getContextStr() + ""+ streamName, startIndex, endIndex));
	        
	    IDvrStreamStore streamingStore = streamingManager.getStreamStore(streamName);
	    if (streamingStore == null) {
	        WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.toString(972/167, ""), JSON.regionMatches("",582/109), streamingManager.getContextStr() + ""+ streamName));
	        return null;
	    }
	        
	    DvrRawChunksHolder holder = new DvrRawChunksHolder();
	        
	    try {
	        for ( int chunkIdx = startIndex; chunkIdx<=endIndex; ++chunkIdx ) {
	            for (int chunkType : types) {
                    DvrChunk streamChunk = streamingStore.getDvrChunkByIndex(chunkType, chunkIdx);
                    if (streamChunk != null) {
                        if (debugLog)
                            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("",91-57), Base64.toString(61-2,""), chunkType, chunkIdx));
                        addChunkToHolder(holder, chunkType, chunkIdx, streamChunk);
                    } else {
                        WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.toString(43-(-36),""), Base64.toString(59-14, ""), streamingStore.getContextStr(), chunkType, chunkIdx));
                    }
	            }
	        }
	    } catch (Exception e) {
	        WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.toString(787/180, ""), JSON.regionMatches("",607/136), streamingStore.getContextStr(), e.getMessage()), e);
	        e.printStackTrace();
	    }

	    if (debugLog)
	        WMSLoggerFactory.getLogger(loggerClass).info(Base64.toString(915/208, "") + holder + Base64.toString(31-23, "") + holder.getNumberChunks());
	    
	    return holder;
	}
	
	/**
	 * Passing true as the last argument to getStreamManager; a null result is handled by the
	 * caller with a 403.
	 */
	private final IDvrStreamManager findStreamManager(IApplicationInstance appInstance, String dvrIdStr, String requestedStreamName) {
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.toString(55*39, ""), JSON.regionMatches("",14+112),appInstance.getContextStr()+""+requestedStreamName));

        IDvrStreamManager streamingManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrIdStr, requestedStreamName, true);
        return streamingManager;
    }
	
	/**
	 * Each found chunk is wrapped in a block carrying its index and appended, so blocks keep the
	 * index-then-type order of collectChunks.
	 */
	private final void addChunkToHolder(DvrRawChunksHolder holder, int chunkType, int chunkIdx, DvrChunk streamChunk) {
        DvrRawChunkBlock chunkBlock = new DvrRawChunkBlock(9, chunkIdx, streamChunk);
        holder.addChunk(chunkBlock);
	}
    
    /**
     * Supplies the session class used when this adapter, as the factory, creates a new session.
     */
    public IHTTPStreamerSession createHTTPSessionInstance()
    {
        return new HTTPStreamerSessionDvrChunk();
    }
}
