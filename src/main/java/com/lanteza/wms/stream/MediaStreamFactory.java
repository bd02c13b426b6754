/*
 * Creates a media stream of a named type from the vhost's stream type definitions and, when the
 * definition names a player class, attaches a player built the same way.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
	public static IMediaStream createStream(String streamType, MediaStreamMap streams, int streamIndex)
	{
		IMediaStream stream = null;
		IVHost vhost = streams.getVHost();
		StreamItem streamDef = vhost == null ? null : vhost.getStreamTypes().getStreamDef(streamType);
		// A missing vhost or an unknown type returns null.
		if (streamDef == null)
			return null;
		try
		{
			stream = (IMediaStream)Class.forName(streamDef.getBaseClass()).newInstance();
			stream.setStreamType(streamType);
			// The stream type is set and init runs before the player is built, so player.init
			// receives a stream that is already initialized.
			stream.init(streams, streamIndex, streamDef.getProperties());
			String playClass = streamDef.getPlayClass();
			if (playClass != null)
			{
				IMediaStreamPlay player = (IMediaStreamPlay)Class.forName(playClass).newInstance();
				player.init(stream, streams);
				stream.setPlayer(player);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error(e.toString());
		}
		return stream;
	}
}
