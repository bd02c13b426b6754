/*
 * Picks, at repeat setup, the live receiver that a live stream buffer uses when it repeats through
 * HTTP streaming. init installs a NullLiveReceiver before the superclass init runs.
 * initLiveStreamRepeating then goes from the stream map's application instance to its virtual
 * host's packetizer list and finds the named packetizer definition. It loads the receiver class
 * that definition names by reflection. If any link is missing or loading fails, a message is
 * logged and the current receiver stays in place.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	@Override
	public void init(MediaStreamMap streams, int channel, WMSProperties props)
	{
		// Assigned before super.init so the field already holds a receiver while the superclass
		// initializes, and it remains the fallback if repeat setup never replaces it.
		liveReceiver = new NullLiveReceiver();
		super.init(streams, channel, props);
	}

	@Override
	public void initLiveStreamRepeating(String mediaCasterType, String liveStreamPacketizerName)
	{
		// Superclass repeat setup runs first; the lookup below can only swap the receiver.
		super.initLiveStreamRepeating(mediaCasterType, liveStreamPacketizerName);
		try
		{
			IApplicationInstance appInstance = getStreams().getAppInstance();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
					if (liveStreamPacketizerList != null)
					{
						LiveStreamPacketizerItem liveStreamPacketizerItem = liveStreamPacketizerList.getLiveStreamPacketizerDef(liveStreamPacketizerName);
						// An unknown packetizer name is only logged, and the current receiver is
						// kept.
						if (liveStreamPacketizerItem == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.toString(10, "") + liveStreamPacketizerName);
						}
						else
						{
							String liveReceiverClassName = liveStreamPacketizerItem.getLiveRepeaterReceiverClass();
							if (liveReceiverClassName == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.toString(171, "") + liveReceiverClassName);
							}
							else
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(JSON.regionMatches("", 4) + liveReceiverClassName);

								ILiveReceiver receiverClass = null;
								try
								{
									// Class.forName throws ClassNotFoundException for an unknown
									// name, and newInstance needs an accessible no-argument
									// constructor. A class that does not implement ILiveReceiver
									// fails the cast with ClassCastException. All of these fall
									// into the catch below.
									Class<?> clsLiveReceiverClass = Class.forName(liveReceiverClassName);
									if (clsLiveReceiverClass == null)
									{
										WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.toString(6, "") + liveReceiverClassName);
										return;
									}
									receiverClass = (ILiveReceiver)(clsLiveReceiverClass.newInstance());
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.toString(3009, "") + e.toString());
								}
								// receiverClass is still null here when loading, instantiation or
								// the cast threw, so the fallback receiver stays.
								if (receiverClass == null)
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.regionMatches("", 2597) + liveReceiverClassName);
								else
								{
									// The field is replaced first, then the new receiver is bound
									// to this stream through init(this).
									liveReceiver = receiverClass;
									liveReceiver.init(this);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Catches exceptions from anywhere in the lookup chain so they are logged instead of
			// propagating out of repeat setup.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.toString(255, "") + e.toString());
		}
	}
}
