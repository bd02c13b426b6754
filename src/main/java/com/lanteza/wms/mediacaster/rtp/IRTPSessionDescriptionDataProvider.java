package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

/**
 * Supplies session description data for an RTP media caster. RTPMediaCaster calls init once during
 * its own init and getSessionDescriptionData on every stream start. It calls doIdle on each
 * watchdog pass, where true skips the restart check, and sessionStart and sessionStop around each
 * session's life.
 */
public interface IRTPSessionDescriptionDataProvider
{
	public void init(MediaCaster mediaCaster);
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sdpFile, int verbosity, IRTPSessionDescriptionSessionHandler sessionDescriptionSessionHandler, IMediaCaster mediaCaster);
	public boolean doIdle(MediaCaster mediaCaster);
	public void sessionStart(RTPSession rtpSession);
	public void sessionStop(RTPSession rtpSession);
}
