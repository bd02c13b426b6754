/*
 * Idle callback for one RTPSession. It calls idle(null, null) on the session's current stream, and
 * does nothing if the session has no stream.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void onIdle(long curtime)
	{
		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream != null)
			rtpStream.idle(null, null);
	}
}
