/*
 * Edge-side play handler for HTTP-streamer repeating that registers itself with the application's
 * media caster streams while it plays. init resolves the media caster type, which a parent
 * property can override, and looks up its definition on the virtual host. startPlay and switchPlay
 * register before delegating to the superclass, and close unregisters after it. Each of these
 * steps runs only when the parent stream is a media caster play.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	/**
	 * Default type, kept when the parent has no properties or the property is absent.
	 */
	protected String mediaCasterType = JSON.regionMatches("", 63);

	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);

		WMSProperties props = getParent().getProperties();
		if (props != null)
			mediaCasterType = props.getPropertyStr(JSON.regionMatches("", 3), mediaCasterType);

		IApplicationInstance appInstance = streams.getAppInstance();

		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// A missing definition is only logged; mediaCasterDef stays null and is still passed to
		// registerPlayer and unregisterPlayer later.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.regionMatches("", -54) + mediaCasterType);
		}
	}

	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.toString(-14, ""));

		if (parent.isMediaCasterPlay())
		{
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}

		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.regionMatches("", 45));

		if (parent.isMediaCasterPlay())
		{
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}

		super.switchPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.toString(255, ""));

		// Superclass close runs before unregistering, which reverses the order used by start and
		// switch, where registration comes first.
		super.close();

		if (parent.isMediaCasterPlay())
		{
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
		}
	}
}
