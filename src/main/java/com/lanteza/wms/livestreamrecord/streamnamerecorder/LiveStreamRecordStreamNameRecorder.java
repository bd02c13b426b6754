/*
 * Tracks stream names that callers register per application instance, and calls an action-notify
 * callback as streams under those names are published and unpublished. The first registration for
 * an application adds this object as a media-stream listener there and as a client listener on
 * every stream, so onPublish and onUnPublish arrive for each stream. Those handlers compare the
 * stream with the per-name recording map to choose start, switch or stop. The maps and the watched
 * set share the monitor of opaques, and action callbacks always run after leaving it.
 */
package com.lanteza.wms.livestreamrecord.streamnamerecorder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LiveStreamRecordStreamNameRecorder implements IMediaStreamNotify, IMediaStreamActionNotify
{
	private IVHost vhost = null;
	private ILiveStreamRecordStreamNameRecorderActionNotify actionNotify = null;
	/**
	 * Per application: registered name to caller value. An application key here means listeners
	 * are already installed, and recording gets its map in the same step, so recording.get never
	 * returns null for an application present here.
	 */
	private Map<IApplicationInstance, Map<String, Object>> opaques = new HashMap<IApplicationInstance, Map<String, Object>>();
	private Map<IApplicationInstance, Map<String, IMediaStream>> recording = new HashMap<IApplicationInstance, Map<String, IMediaStream>>();
	/**
	 * Streams that already have this object as a client listener; the result of Set.add keeps each
	 * one from being added twice.
	 */
	private Set<IMediaStream> watchedStreams = new HashSet<IMediaStream>();

	/**
	 * actionNotify is used without a null check, so this must run before any registration or
	 * publish event.
	 */
	public void init(IVHost vhost, ILiveStreamRecordStreamNameRecorderActionNotify actionNotify)
	{
		this.vhost = vhost;
		this.actionNotify = actionNotify;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void registerStreamName(IApplicationInstance appInstance, String streamName, Object opaque)
	{
		IMediaStream stream = null;
		synchronized (opaques)
		{
			// Streams created before the listener was added produce no create event, so they are
			// replayed through onMediaStreamCreate; its nested synchronized block re-enters the
			// monitor already held here.
			if (!opaques.containsKey(appInstance))
			{
				opaques.put(appInstance, new HashMap<String, Object>());
				recording.put(appInstance, new HashMap<String, IMediaStream>());
				appInstance.addMediaStreamListener(this);
				List<IMediaStream> streams = appInstance.getStreams().getStreams();
				for (IMediaStream existing : streams)
					onMediaStreamCreate(existing);
			}
			// Registering a name again replaces its opaque, and if a stream with that name exists,
			// onStartRecord fires again for it.
			opaques.get(appInstance).put(streamName, opaque);
			stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
				recording.get(appInstance).put(streamName, stream);
		}
		// Runs after the synchronized block so the shared monitor is not held while the callback
		// executes.
		if (stream != null)
			actionNotify.onStartRecord(appInstance, stream, streamName, opaque);
	}

	public void unregisterStreamName(IApplicationInstance appInstance, String streamName)
	{
		Object opaque = null;
		IMediaStream stream = null;
		synchronized (opaques)
		{
			Map<String, Object> appOpaques = opaques.get(appInstance);
			// An unknown application or name returns without a callback; onStopRecord fires only
			// if a stream was recording under the name.
			if (appOpaques == null || !appOpaques.containsKey(streamName))
				return;
			opaque = appOpaques.remove(streamName);
			stream = recording.get(appInstance).remove(streamName);
		}
		if (stream != null)
			actionNotify.onStopRecord(appInstance, stream, streamName, opaque);
	}

	public Object getStreamOpaque(IApplicationInstance appInstance, String streamName)
	{
		synchronized (opaques)
		{
			Map<String, Object> appOpaques = opaques.get(appInstance);
			return appOpaques == null ? null : appOpaques.get(streamName);
		}
	}

	public Map<String, Object> getStreamOpaques(IApplicationInstance appInstance)
	{
		synchronized (opaques)
		{
			Map<String, Object> appOpaques = opaques.get(appInstance);
			// Returns a copy the caller can iterate without the lock; an unknown application
			// yields an empty map rather than null.
			return appOpaques == null ? new HashMap<String, Object>() : new HashMap<String, Object>(appOpaques);
		}
	}

	public void onMediaStreamCreate(IMediaStream stream)
	{
		synchronized (opaques)
		{
			if (!watchedStreams.add(stream))
				return;
		}
		stream.addClientListener(this);
	}

	public void onMediaStreamDestroy(IMediaStream stream)
	{
		synchronized (opaques)
		{
			// Only removes the stream from the watched set; its client listener and any recording
			// entry stay as they are.
			watchedStreams.remove(stream);
		}
	}

	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		Object opaque = null;
		IMediaStream oldStream = null;
		synchronized (opaques)
		{
			Map<String, Object> appOpaques = opaques.get(appInstance);
			// Names not registered for the stream's application are ignored.
			if (appOpaques == null || !appOpaques.containsKey(streamName))
				return;
			opaque = appOpaques.get(streamName);
			// put returns the previous stream: null leads to onStartRecord, a different stream to
			// onSwitchRecord, and the same stream publishing again to no callback.
			oldStream = recording.get(appInstance).put(streamName, stream);
		}
		if (oldStream != null && oldStream != stream)
			actionNotify.onSwitchRecord(appInstance, oldStream, stream, streamName, opaque);
		else if (oldStream == null)
			actionNotify.onStartRecord(appInstance, stream, streamName, opaque);
	}

	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		Object opaque = null;
		synchronized (opaques)
		{
			Map<String, Object> appOpaques = opaques.get(appInstance);
			Map<String, IMediaStream> appRecording = recording.get(appInstance);
			// Stops only when the unpublishing stream is the recorded one, so an old stream
			// unpublishing after a switch leaves the new one recording. A null appOpaques
			// short-circuits before the recording map is used.
			if (appOpaques == null || appRecording.get(streamName) != stream)
				return;
			appRecording.remove(streamName);
			opaque = appOpaques.get(streamName);
		}
		actionNotify.onStopRecord(appInstance, stream, streamName, opaque);
	}

	/**
	 * Playback events need no handling; the empty bodies only satisfy IMediaStreamActionNotify.
	 */
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
	{
	}

	public void onPause(IMediaStream stream, boolean isPause, long timecode)
	{
	}

	public void onSeek(IMediaStream stream, double location)
	{
	}

	public void onStop(IMediaStream stream)
	{
	}
}
