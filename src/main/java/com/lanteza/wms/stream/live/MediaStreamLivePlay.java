/*
 * Sets the player to a LivePlayer built with this object before the parent init runs, because that
 * init calls player.init.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		player = new LivePlayer(this);
		super.init(stream, streams);
	}
}
