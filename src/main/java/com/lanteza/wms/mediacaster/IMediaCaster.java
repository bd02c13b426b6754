package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

/**
 * Lifecycle contract for a media caster. init binds it to a stream item, definition, application
 * instance, id and stream extension, and accessors expose its context, vhost, definition and
 * stream. Players and network sessions are reported to it, and reset, watchdog and shutdown drive
 * it afterwards. In RTPMediaCaster, init also starts the stream, and doWatchdog restarts it once
 * it has stopped.
 */
public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	public String getContextStr();
	public IVHost getVHost();
	public String getMediaCasterId();
	public int getMediaCasterType();
	public MediaCasterItem getMediaCasterDef();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public IMediaStream getStream();
	public int getIdleTimeout();
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	public void resetStream();
	public void resetStreamTimecodes();
	public void forceReset();
	public boolean doWatchdog();
	public void shutdown(boolean isTimeout);
}
