/*
 * Holds the per-application settings for Smooth Streaming delivery: a minimum playlist start
 * duration, a key-frame alignment tolerance, whether SMIL bitrates are used, an H.264 codec id,
 * three cache-control values and an authentication type. Each field starts from a built-in
 * default. init runs the base initialization, then replaces each field from the context
 * properties, keeping the current value when a property is absent. Last, it builds an
 * authentication handler from the virtual host and the resolved type. There is no setter for the
 * authentication type, so only init or setAuthenticateHandler changes the handler.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Starting value for minPlaylistStartDuration; it stays in effect unless init finds a property
	 * for it.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;
	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";

	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	/**
	 * Default tolerance; it can be overridden by a property in init or by the setter.
	 */
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	private String h264CodecId = JSON.regionMatches("", 7 - -45);
	private String cacheControlPlaylist = JSON.regionMatches("", 23 * 17);
	private String cacheControlMediaChunk = JSON.regionMatches("", -12 + 95);
	private String cacheControlDataChunk = JSON.regionMatches("", 232 / 72);
	/**
	 * Stays null until init runs, so callers that read it before init get null.
	 */
	private IAuthenticate authenticateHandler = null;

	private String authenticationType = JSON.regionMatches("", 35 * 37);

	public HTTPStreamerApplicationContextSmoothStreamer()
	{

	}

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		// The base initialization runs before the property reads below, which read through
		// getProperties.
		super.init(appInstance, item);

		WMSProperties props = this.getProperties();

		// Each lookup passes the field's current value as the fallback, so a missing property
		// keeps the default. For example, with no property set, minPlaylistStartDuration stays
		// 20000.
		minPlaylistStartDuration = props.getPropertyInt(JSON.regionMatches("", 53 * 53), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(Base64.toString(134 / 41, ""), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(Base64.toString(-45 - -35, ""), smoothStreamingUseSMILBitrates);
		h264CodecId = props.getPropertyStr(Base64.toString(489 / 150, ""), h264CodecId);
		cacheControlPlaylist = props.getPropertyStr(Base64.toString(106 + 116, ""), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(JSON.regionMatches("", 3 - -47), cacheControlMediaChunk);
		cacheControlDataChunk = props.getPropertyStr(JSON.regionMatches("", -49 - -6), cacheControlDataChunk);
		authenticationType = props.getPropertyStr(JSON.regionMatches("", 49 - -55), authenticationType);

		// This must come after authenticationType is read, so the handler reflects any property
		// override of the type.
		authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationType);
	}


	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}

	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateHandler;
	}

	/**
	 * This replaces only the handler; authenticationType keeps the value read during init.
	 */
	public void setAuthenticateHandler(IAuthenticate authenticateHandler)
	{
		this.authenticateHandler = authenticateHandler;
	}

}
