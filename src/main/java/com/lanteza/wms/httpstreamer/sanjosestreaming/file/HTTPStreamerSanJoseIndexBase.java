/*
 * Keeps the per-request state that index implementations share: the application context and
 * instance, the requested stream name and extension, the streamer session, the play window and the
 * caption request. The eight-argument init captures that state, and the no-argument init later
 * reads the chunk duration target from properties once. adjustStreamName maps a requested name
 * through the instance's play alias resolution and strips its extension. Subclasses supply the
 * stream and the indexing, playlist and chunk methods declared by IHTTPStreamerSanJoseIndex.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex {
	
	/**
	 * Stays true until the no-argument init() has run, so the property lookups there happen only
	 * on the first call.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Starts at 10000 and is replaced in init() only by property values that are set.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * 0x10400 is 66560; this class only exposes it through getMaxSMILFileSize and
	 * setMaxSMILFileSize.
	 */
	protected long maxFileSize = 0x10400;
	protected long playStart = 0;
	protected long playDuration = -1;
	/**
	 * Replaced by the captionsRequest argument in init, so it holds whatever the caller passes,
	 * including null.
	 */
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected TranscoderVODSession transcoderSession = null;
	
	/**
	 * appContext must be non-null because its app instance is read at once. The play window and
	 * the caption request from the call replace the defaults. The user argument is not stored.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String user, String ext, String name, long playStart, long playDuration, TimedTextRequest captionsRequest)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = ext;
		this.streamName = name;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.timedTextRequest  = captionsRequest;
	}
	
	/**
	 * Pairs an int position with a string; nothing in this class creates one.
	 */
	class ABSTCacheItem {
		int index = 0;
		String data = null;
		
		public ABSTCacheItem(int i, String d)
		{
			this.index = i;
			this.data = d;
		}
	}
		
	/**
	 * Returns null when alias resolution returns null. Otherwise decodeStreamExtension splits the
	 * resolved name into the name (args[0]) and its extension (args[1]), and the name part is
	 * returned. appInstance must be an ApplicationInstance, or the cast throws ClassCastException.
	 */
	protected String adjustStreamName(String uName) 
	{
		String streamNameReal = ""; 
		String streamNameReal2 = Base64.toString(676 / 184, "");
		String urlPlayName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(uName, httpStreamerSession);
		if (urlPlayName != null)
		{
			String[] args = ModuleUtils.decodeStreamExtension(urlPlayName,streamNameReal2);
			urlPlayName = args[0];
			streamNameReal = args[1];

			int pos1 = urlPlayName.indexOf(Base64.toString(1005 / 254, ""));
			int pos2 = urlPlayName.indexOf("");
			if (pos1 < 0 && pos2 >= 0)
			{
				String startTimeStr = urlPlayName.substring(pos2+1);
				urlPlayName = urlPlayName.substring(0, pos2);
			}
		}
		return urlPlayName;
	}
	
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	/**
	 * Each getPropertyInt call falls back to the current value, so the four lookups chain. An
	 * unset key keeps the previous result, and a set key overrides it. When nothing is set, the
	 * default 10000 survives. The last key that is set wins, in this order: application, then
	 * virtual host, for the first key and then the second.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties appProperties = appContext.getProperties();
			WMSProperties vhostProperties = appContext.getAppInstance().getHTTPStreamerProperties();

			chunkDurationTarget = appProperties.getPropertyInt(Base64.toString(0x23, ""), chunkDurationTarget);
			chunkDurationTarget = vhostProperties.getPropertyInt(Base64.toString(-62 - -30, ""), chunkDurationTarget);

			chunkDurationTarget = appProperties.getPropertyInt(JSON.regionMatches("", 31 * 47), chunkDurationTarget);
			chunkDurationTarget = vhostProperties.getPropertyInt(Base64.toString(0x8c, ""), chunkDurationTarget);
			
			init = false;
		}
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName() 
	{
		return streamName;
	}


	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Returns its argument unchanged.
	 */
	public String xmlCleanStr(String origStr)
	{
		return origStr;
	}
	
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}
	
	/**
	 * Nothing in this class assigns transcoderSession, so this returns null unless a subclass sets
	 * it.
	 */
	public TranscoderVODSession getTranscoderSession()
	{
		return transcoderSession;
	}
}
