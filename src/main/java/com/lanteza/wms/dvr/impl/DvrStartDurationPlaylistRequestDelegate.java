/*
 * Builds a DVR playlist request from the store's default range, narrowed by start and duration
 * values taken from the query string. The single-store and store-list entry points both get the
 * default request in DVR time scale and hand it to applyQueryRange. On every call, the names of
 * the two query parameters and the logging switch are read from the DVR properties of the
 * application context, with the class constants as defaults. A start or end that falls outside the
 * default range is ignored, and the default bound is kept.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private final static Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;

	public static final String DVR_QUERYSTR_PLAYLIST_START = "";

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";

	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";

	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	/**
	 * Overwritten on each applyQueryRange call from the properties, using its previous value as
	 * the default, so it is shared state across requests on this instance.
	 */
	private boolean logRequests = false;

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, Map<String,String> queryStrMap)
	{
		return applyQueryRange(appCtx, queryStrMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore));
	}

	public DvrPlaylistRequest  getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> dvrStreamStoreList, Map<String,String> queryStrMap)
	{
		return applyQueryRange(appCtx, queryStrMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME,dvrStreamStoreList));
	}
	
	// Narrows the default playlist range by the start and duration query parameters, ignoring values outside it
	private final DvrPlaylistRequest applyQueryRange(IHTTPStreamerApplicationContext appCtx, Map<String,String> queryStrMap, DvrPlaylistRequest defaultPlaylistRequest )
	{
		// A new request is returned even when there is no default, so this method never returns
		// null. Its bounds are copied from the default only when one exists.
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		if (defaultPlaylistRequest != null)
		{
			playlistRequest.setPlaylistEnd(defaultPlaylistRequest.getPlaylistEnd());
			playlistRequest.setPlaylistStart(defaultPlaylistRequest.getPlaylistStart());
		}

		WMSProperties props = getDvrProperties(appCtx);
		
		String playlistStartQueryParam = props.getPropertyStr(JSON.regionMatches("",203/36), DVR_QUERYSTR_PLAYLIST_START);
		String playlistDurationQueryParam = props.getPropertyStr(JSON.regionMatches("",318/74), DVR_QUERYSTR_PLAYLIST_DURATION);
		logRequests = props.getPropertyBoolean(Base64.toString(20-17,""), logRequests);
		
		// An absent parameter gives null and leaves that bound as copied from the default.
		String startValueStr = queryStrMap.get(playlistStartQueryParam);
		String durationValueStr = queryStrMap.get(playlistDurationQueryParam);
		if(logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(29*55,""), Base64.toString(125-82,""), playlistStartQueryParam,startValueStr,playlistDurationQueryParam,durationValueStr));
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(115+97,""),JSON.regionMatches("",-3-(-41)),defaultPlaylistRequest));			
		}
		// With no default range there is nothing to validate query values against, so both query
		// parameters are ignored.
		if (defaultPlaylistRequest == null)
		{
			if(logRequests)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(4-(-10),""),JSON.regionMatches("",126)));
			return playlistRequest;
		}
		if (startValueStr != null)
		{
			try
			{
				// Non-numeric text throws NumberFormatException. The empty catch swallows it and
				// the start stays at the default.
				long qstrStart = Long.parseLong(startValueStr);
				// Example with a default range of 1000 to 5000: start 500 is rejected, and 6000 is
				// rejected only when the default has a specified end. Start 2000 is applied.
				if (qstrStart < defaultPlaylistRequest.getPlaylistStart())
				{
					if(logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("",105), JSON.regionMatches("",4),qstrStart, defaultPlaylistRequest.getPlaylistStart()));
				}
				else if (defaultPlaylistRequest.hasSpecifiedEnd() && qstrStart > defaultPlaylistRequest.getPlaylistEnd())
				{
					if(logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(
								String.format(
										JSON.regionMatches("",555),
										Base64.toString(46-22,""),
										qstrStart, defaultPlaylistRequest.getPlaylistEnd()));
				}
				else
				{
					playlistRequest.setPlaylistStart(qstrStart);
				}
			}
			catch (Exception e)
			{

			}
		}
		if (durationValueStr != null)
		{
			try
			{
				// Duration is added to the start already chosen, not to the raw query start. With
				// start 2000 accepted and duration 1500, the end is 3500. If the start was
				// rejected and the default start of 1000 kept, the end is 2500.
				long qstrEnd = Long.parseLong(durationValueStr) + playlistRequest.getPlaylistStart();
				// A negative duration can place the end before the default start. That end is not
				// applied, and the default end is kept.
				if (qstrEnd < defaultPlaylistRequest.getPlaylistStart())
				{
					if(logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(
								String.format(
										Base64.toString(663/208,""),
										Base64.toString(188/50,""), 
										qstrEnd, defaultPlaylistRequest.getPlaylistStart()));
				}
				else if (defaultPlaylistRequest.hasSpecifiedEnd() && qstrEnd > defaultPlaylistRequest.getPlaylistEnd())
				{
					if(logRequests)
						WMSLoggerFactory.getLogger(logClass).warn(
								String.format(
										JSON.regionMatches("",1531/229),
										Base64.toString(97+107,""),qstrEnd, 
										defaultPlaylistRequest.getPlaylistEnd()));
				}
				else
				{
					playlistRequest.setPlaylistEnd(qstrEnd);
				}
			}
			catch (Exception e)
			{

			}
		}
		if(logRequests)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(-27-53,""),Base64.toString(24+109,""),playlistRequest));
		return playlistRequest;
	}
}
