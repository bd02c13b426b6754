/*
 * Picks, at repeat setup, the live player that an origin-side play handler uses for HTTP-streamer
 * repeating. init installs a NullLivePlayer before the superclass init. initLiveStreamRepeating
 * then follows the parent stream's application instance, virtual host and packetizer list to the
 * named packetizer definition. It loads the player class that definition names through reflection.
 * Any missing link or load failure is logged and leaves the current player unchanged.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		// Assigned before super.init so a player already exists while the superclass initializes,
		// and it remains the fallback when no repeater player class is configured.
		player = new NullLivePlayer();
		super.init(stream, streams);
	}

	@Override
	public void initLiveStreamRepeating(String mediaCasterType, String liveStreamPacketizerName)
	{
		super.initLiveStreamRepeating(mediaCasterType, liveStreamPacketizerName);

		try
		{
			// The application instance is reached through the parent stream's map, not through the
			// map passed to init.
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
					if (liveStreamPacketizerList != null)
					{
						LiveStreamPacketizerItem liveStreamPacketizerItem = liveStreamPacketizerList.getLiveStreamPacketizerDef(liveStreamPacketizerName);
						if (liveStreamPacketizerItem == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.toString(297, "") + liveStreamPacketizerName);
						}
						else
						{
							String livePlayerClassName = liveStreamPacketizerItem.getLiveRepeaterPlayerClass();
							// A packetizer entry with no player class keeps the current player;
							// the name appended to the log is null in this branch.
							if (livePlayerClassName == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.regionMatches("", 4) + livePlayerClassName);
							}
							else
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(JSON.regionMatches("", 21) + livePlayerClassName);

								ILivePlayer playerClass = null;
								try
								{
									// Class.forName throws ClassNotFoundException for an unknown
									// name, and the cast throws ClassCastException if the class is
									// not an ILivePlayer. Both land in the catch below and leave
									// playerClass null. newInstance also requires an accessible
									// no-argument constructor.
									Class<?> clsLivePlayerClass = Class.forName(livePlayerClassName);
									if (clsLivePlayerClass == null)
									{
										WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.toString(5, "") + livePlayerClassName);
										return;
									}
									playerClass = (ILivePlayer)(clsLivePlayerClass.newInstance());
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.toString(-15, "") + e.toString());
								}
								if (playerClass == null)
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.toString(6, "") + livePlayerClassName);
								else
								{
									// The field is replaced before init, and init receives the
									// parent stream and the stream map held by this handler.
									player = playerClass;
									player.init(parent, streams);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Logs any exception from the lookup chain so that repeat setup does not propagate it
			// to the caller.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(JSON.regionMatches("", 5) + e.toString());
		}
	}
}
