/*
 * Pulls an RTP stream, described by session description data, into the server as a published
 * stream. init reads settings and starts the stream at once. startStream asks the provider for the
 * description, builds and registers an RTP session and stream, and records every track, while
 * stopStream tears that session down. The rtpSession field, guarded by lock, serves as the running
 * flag. The watchdog restarts the stream when the field is null, the reconnect delay has passed
 * and validation succeeds. stopStream takes and clears the field first, so only one caller shuts
 * down a given session.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.RTPUtils;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster implements IRTPSessionDescriptionSessionHandler
{
	private IRTPSessionDescriptionDataProvider sessionDescriptionDataProvider = new RTPSessionDescriptionDataProviderBasic();
	private RTPSession rtpSession = null;
	private int rtpRequestTransportMode = 2;

	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterId, streamExt);

		RTPSessionDescriptionDataProviderBasicRTSPContext ctx = new RTPSessionDescriptionDataProviderBasicRTSPContext();
		ctx.loadSettings(getProperties());
		// The default of 2 is passed as the fallback when reading the setting from the caster's
		// properties.
		rtpRequestTransportMode = ctx.rtpRequestTransportMode.get(rtpRequestTransportMode);

		// The provider must be initialised before startStream, which uses it right away.
		sessionDescriptionDataProvider.init(this);
		startStream();
	}

	public int getRTPRequestTransportMode()
	{
		return rtpRequestTransportMode;
	}

	private final void startStream()
	{
		ApplicationInstance applicationInstance = (ApplicationInstance)appInstance;
		// The attempt time is recorded before any work, so it is set even when the start fails.
		connectLastAttempt = System.currentTimeMillis();
		applicationInstance.notifyMediaCasterConnectStart(this);

		String streamName = mediaCasterDef.idStringToName(mediaCasterId);
		RTPSessionDescriptionData data = sessionDescriptionDataProvider.getSessionDescriptionData(appInstance, streamName, 0, this, this);
		String sdp = data == null ? null : data.getSessionDescriptionData();
		// A null result or a null description ends the attempt with a connect-failure notice, and
		// a later watchdog pass may retry.
		if (sdp == null)
		{
			applicationInstance.notifyMediaCasterConnectFailure(this);
			return;
		}

		RTPContext rtpContext = getVHost().getRTPContext();
		RTPSessions rtpSessions = rtpContext.getSessions();
		RTPSession session = new RTPSession(rtpSessions.getNextSessionId());
		session.setVHost(getVHost());
		session.setAppInstance(appInstance);

		RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, data.getRTPStreamContext(), rtpContext, mediaCasterId, sdp);
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		rtpStream.setRTSPPull(data.isPortsNegotiated());
		rtpStream.setAppName(appInstance.getApplication().getName());
		rtpStream.setAppInstanceName(appInstance.getName());
		rtpStream.setStreamName(mediaCasterId);
		rtpStream.setStreamNameLogging(streamName);
		rtpStream.setStreamExt(streamExt);
		session.addRTSPStream(rtpStream);
		rtpSessions.addSession(session);
		rtpSessions.notifySessionCreate(appInstance, session);

		RTPRequestStatus status = new RTPRequestStatus();
		// Creates the stream, records each track and then the stream itself, with all steps
		// sharing one status object.
		rtpStream.createStream(status);
		for (String trackName : rtpStream.getTrackNames())
		{
			RTPTrack track = rtpStream.getTrack(trackName);
			track.record(status, false);
		}
		rtpStream.record(status);

		// Publishing the session and stream together under the lock means the watchdog and
		// stopStream never see one without the other.
		synchronized(lock)
		{
			rtpSession = session;
			setStream(rtpStream.getStream());
		}
		sessionDescriptionDataProvider.sessionStart(session);

		connectLastSuccess = System.currentTimeMillis();
		applicationInstance.notifyMediaCasterConnectSuccess(this);
		applicationInstance.notifyMediaCasterSetSourceStream(this, getStream());
		setStreamRunning(true);
	}

	private final void stopStream()
	{
		RTPSession session = null;
		// Takes and clears the session in one step, so a repeated or concurrent stop returns
		// early.
		synchronized(lock)
		{
			session = rtpSession;
			rtpSession = null;
		}
		if (session == null)
			return;

		// The provider is told first; then the session is unregistered, announced as destroyed and
		// shut down.
		sessionDescriptionDataProvider.sessionStop(session);
		RTPSessions rtpSessions = getVHost().getRTPContext().getSessions();
		rtpSessions.removeSession(session);
		rtpSessions.notifySessionDestroy(appInstance, session);
		session.shutdown();
		setStreamRunning(false);
	}

	public void forceReset()
	{
		connectLastForceReset = System.currentTimeMillis();
		// Stops and resets only when resetMediaCaster allows it, after which a later watchdog pass
		// can start the stream again.
		if (resetMediaCaster())
		{
			stopStream();
			resetStream();
		}
	}

	public boolean doWatchdog()
	{
		// When the provider's idle work returns true, the restart check is skipped for this pass;
		// the method always returns false.
		if (sessionDescriptionDataProvider.doIdle(this))
			return false;

		boolean running = false;
		synchronized(lock)
		{
			running = rtpSession != null;
		}
		if (!running && getReconnectDelay(System.currentTimeMillis()) <= 0 && validateMediaCaster())
			startStream();
		return false;
	}

	public void resetStream()
	{
		// Resets the gap-tracking values to -1 and leaves any running session alone.
		streamMissingTime = -1;
		streamLastSeq = -1;
	}

	public void resetStreamTimecodes()
	{
		if (getStream() instanceof IMediaStreamTimecodeControl)
			((IMediaStreamTimecodeControl)getStream()).resetTimecodes();
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void sessionOpened(IoSession session)
	{
	}

	public void sessionClosed(IoSession session)
	{
	}

	public void shutdown(boolean isTimeout)
	{
		// Shutdown stops the stream the same way for timeouts and for explicit calls.
		stopStream();
	}
}
