/*
 * Builds a transcoder for a stream from a definition item. The item's base class name is loaded
 * and instantiated by reflection, which needs a public no-argument constructor. The application is
 * then notified of the create, the transcoder is initialized with the stream's name and
 * application, and the application is notified of the init. Any exception in these steps is logged
 * and yields null, even if the create notification was already sent.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		ILiveStreamTranscoder transcoder = null;
		try
		{
			String streamName = stream.getName();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			transcoder = (ILiveStreamTranscoder)Class.forName(liveStreamTranscoderItem.getBaseClass()).newInstance();
			appInstance.notifyLiveStreamTranscoderCreate(transcoder, stream);
			transcoder.init(streamName, stream, liveStreamTranscoderItem.getName(), appInstance, liveStreamTranscoderItem);
			appInstance.notifyLiveStreamTranscoderInit(transcoder, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error(e.toString());
			transcoder = null;
		}
		return transcoder;
	}
}
