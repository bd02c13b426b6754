/*
 * Declares the contract for one HTTP streaming playback session: its identity and host and
 * application binding, the client request details (address, user agent, URI, query, cookies,
 * headers), the stream being played and its position, accept, reject and redirect decisions, play
 * logging and I/O counters, and timeout bookkeeping driven by times the caller supplies. The
 * integer constants give the session type and the delivery protocol. HTTPStreamerUtils turns both
 * into display names, and any value it has no case for, including the two UNKNOWN ones, gets its
 * default name.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IHTTPStreamerSession
{
	// Session Type
	public static final int SESSIONTYPE_UNKNOWN = 0;
	/**
	 * Type values run from 0 to 3, with 0 meaning unknown; they are the ints passed through
	 * getSessionType and setSessionType.
	 */
	public static final int SESSIONTYPE_LIVE = 1;
	public static final int SESSIONTYPE_VOD = 2;
	public static final int SESSIONTYPE_LIVEDVR = 3;

	/**
	 * Protocol ids start at -1 for unknown, so the known protocols occupy 0 to 5 with no gap.
	 */
	public static final int SESSIONPROTOCOL_UNKNOWN = -1;
	public static final int SESSIONPROTOCOL_SMOOTHSTREAMING = 0;
	public static final int SESSIONPROTOCOL_CUPERTINOSTREAMING = 1;
	public static final int SESSIONPROTOCOL_SANJOSESTREAMING = 2;
	public static final int SESSIONPROTOCOL_WEBMSTREAMING = 3;
	public static final int SESSIONPROTOCOL_MPEGDASHSTREAMING = 4;
	public static final int SESSIONPROTOCOL_DVRCHUNKSTREAMING = 5;
	/**
	 * SESSIONPROTOCOL_COUNT is 6, one more than the highest known id 5, so it equals the number of
	 * known protocols; UNKNOWN at -1 lies outside 0 to COUNT-1 and has to be checked before an id
	 * is used as an index.
	 */
	public static final int SESSIONPROTOCOL_COUNT = 6;

	public String getSessionId();

	public void setSessionId(String id);

	public IVHost getVHost();

	public void setVHost(IVHost vhost);

	/**
	 * touch and isTimeout both take the current time from the caller instead of reading a clock,
	 * so both must be given values from the same time source and in the same unit for the timeout
	 * test to mean anything.
	 */
	public void touch(long now);

	public boolean isTimeout(long now);

	public Object getLock();

	public void shutdown();

	public boolean isActive();

	public void setActive(boolean isActive);

	public IMediaStream getStream();

	public void setStream(IMediaStream stream);

	public boolean isTimeoutSession();

	public void setTimeoutSession(boolean inTimeoutSession);

	public int getSessionTimeout();

	public void setSessionTimeout(int sessionTimeout);

	public boolean isValidated();

	public boolean checkAndSetPlayLogged();

	public boolean isPlayLogged();

	public void setPlayLogged(boolean isPlayLogged);

	/**
	 * Two separate methods accept an IOPerformanceCounter; which totals each one feeds is left to
	 * the implementation.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerf);

	public void addIOPerformance2(IOPerformanceCounter ioPerf);

	public ConnectionHolder getConnectionHolder();

	public IHTTPStreamerAdapter getHTTPStreamerAdapter();

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter);

	public IApplicationInstance getAppInstance();

	public void setAppInstance(IApplicationInstance appInstance);

	public int getSessionType();

	public void setSessionType(int sessionType);

	public String getLiveStreamingPacketizer();

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer);

	public String getIpAddress();

	public void setIpAddress(String ipAddress);

	public void updateLoggingValues();

	public void clearLoggingValues();

	public int getSessionProtocol();

	public void setSessionProtocol(int sessionProtocol);

	public String getServerIp();

	public void setServerIp(String serverIp);

	public int getServerPort();

	public void setServerPort(int serverPort);

	public String getUserAgent();

	public void setUserAgent(String userAgent);

	public String getUri();

	public void setUri(String uri);

	public String getReferrer();

	public void setReferrer(String referrer);

	public String getQueryStr();

	public void setQueryStr(String queryStr);

	/**
	 * Takes a list of repeater source application instances but only a single application name,
	 * stream name and one string of stream suffixes.
	 */
	public void lockRepeaterStreams(List<String> repeaterSourceAppInstances, String repeaterSourceAppName, String streamName, String streampostexts);

	public void rejectSession();

	public void acceptSession();

	public boolean isAcceptSession();

	public void setAcceptSession(boolean accept);

	public String getCookieStr();

	public void setCookieStr(String cookieStr);

	public String getStreamName();

	public void setStreamName(String streamName);

	public String getStreamExt();

	public void setStreamExt(String streamExt);

	/**
	 * Stream name parts and file info are both keyed by String, and each has get, put and a
	 * presence check, so callers can test for a key before reading it instead of relying on a null
	 * result.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String key);

	public boolean containsStreamNameParts(String key);

	public void putStreamNameParts(String streamParameterKey, HTTPStreamerStreamNameParts streamNameParts);

	public long getStreamPosition();

	public void setStreamPosition(long pos);

	public IOPerformanceCounter getIOPerformanceCounter();

	public HTTPStreamerFileInfo getFileInfo(String key);

	public void putFileInfo(String key, HTTPStreamerFileInfo fileInfo);

	public boolean isFileInfo(String key);

	/**
	 * Stream domain strings can be added one at a time or as a list, removed, tested by two
	 * different methods and rendered as a single string by validStreamDomainToString.
	 */
	public boolean isValidStreamDomainStr(String streamDomainName);

	public String validStreamDomainToString();

	public boolean containsStreamDomainStr(String streamDomainName);

	public void removeStreamDomainStr(String streamDomainName);

	public void addStreamDomainStr(String streamDomainName);

	public void addStreamDomainStrs(List<String> streamDomainList);

	public ElapsedTimer getElapsedTime();

	public String getTimeRunning();

	public double getTimeRunningSeconds();

	public WMSProperties getProperties();

	public String getUserQueryStr();

	public void setUserQueryStr(String userQueryStr);

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo);

	public DvrSessionInfo getDvrSessionInfo();

	/**
	 * Receives the whole request; the header map, single-header, int-header and header-name
	 * getters that follow are the read side for headers, while setUserHTTPHeader and
	 * addUserHTTPHeaders work with an IHTTPResponse.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req);

	public Map<String, String> getHTTPHeaderMap();

	public String getHTTPHeader(String key);

	public int getHTTPIntHeader(String key);

	public Set<String> getHTTPHeaderNames();

	public long getPlayStart();

	public void setPlayStart(long playStart);

	public long getPlayDuration();

	public void setPlayDuration(long playDuration);

	public void setUserHTTPHeader(String name, String value);

	public Map<String, String> getUserHTTPHeaders();

	public void addUserHTTPHeaders(IHTTPResponse resp);

	/**
	 * Redirect state is made up of a flag, a status code, a URL, a body and a content type;
	 * redirectSession has one overload taking only a URL and another that adds the code, and
	 * doSessionRedirect is handed the IHTTPResponse.
	 */
	public void doSessionRedirect(IHTTPResponse response);

	public boolean isRedirectSession();

	public void setRedirectSession(boolean redirectSession);

	public int getRedirectSessionCode();

	public void setRedirectSessionCode(int redirectSessionCode);

	public String getRedirectSessionURL();

	public void setRedirectSessionURL(String redirectSessionURL);

	public void redirectSession(String redirectSessionURL);

	public void redirectSession(String redirectSessionURL, int redirectSessionCode);

	public byte[] getRedirectSessionBody();

	public void setRedirectSessionBody(byte[] redirectSessionBody);

	public String getRedirectSessionContentType();

	public void setRedirectSessionContentType(String redirectSessionContentType);

	public long getLastRequest();

	public boolean isHTTPOrigin();

	public void setHTTPOrigin(boolean isHTTPOrigin);

	/**
	 * Reads and resets in one call, so a second call straight after the first cannot rely on
	 * returning the same answer.
	 */
	public boolean getAndClearNotifyCreate();
}
