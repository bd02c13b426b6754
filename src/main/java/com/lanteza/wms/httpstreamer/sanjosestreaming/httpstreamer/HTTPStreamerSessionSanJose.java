/*
 * Tracks one client's HTTP streaming session. It caches one index per key, builds the index on
 * first request (live or file-based), and closes them all at shutdown. logLiveChunk and
 * logVODChunk advance the session's stream position as chunks are served, and a set of request ids
 * records which fragment requests were already seen. The index map is guarded by synchronizing on
 * the map itself, and chunk logging uses the base-class lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify {
	/**
	 * An entry is added only after its index has been opened and indexed without error, so a
	 * failed build is never cached.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * -1 means no VOD chunk has been logged yet, so the first chunk is never treated as a seek.
	 */
	private long lastChunkIndex = -1;
	/**
	 * Guarded by synchronizing on the set itself.
	 */
	private Set<String> abstRequestIds = new HashSet<String>();

	public HTTPStreamerSessionSanJose() {
		super.connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}

	private final void closeAllIndexes() {
		// Indexes are copied out and the map cleared under the lock, but closed outside it, so a
		// slow close does not block other map users. A later lookup after this builds a fresh
		// index.
		List<IHTTPStreamerSanJoseIndex> indexListClose = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized (indexes) {
			indexListClose.addAll(indexes.values());
			indexes.clear();
		}
		for (IHTTPStreamerSanJoseIndex index : indexListClose)
			index.close();
	}

	@Override
	public void shutdown() {
		closeAllIndexes();
		super.shutdown();

		// The disconnect entry is written only for validated sessions. Logging values are filled
		// in just before it and cleared right after.
		if (isValidated()) {
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.toString(78 - 76, ""), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String key) {
		synchronized (indexes) {
			return indexes.containsKey(key);
		}
	}

	/**
	 * Builds a live index with segment timecode 0, duration -1 and no timed-text request. On any
	 * exception it closes whatever was partly built, ignores errors from that close, and returns
	 * null.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String mediaName, String key) {
		boolean success = false;
		IHTTPStreamerSanJoseIndex indexLive = null;
		try {
			indexLive = new HTTPStreamerSanJoseLiveIndex();
			indexLive.init(appCtx, httpSession, streamName, mediaName, key, 0, -1L, null);
			indexLive.open();

			indexLive.indexFile(httpSession);

			success = true;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.toString(592 / 142, "") + e.toString());
		}
		if (!success) {
			try {
				if (indexLive != null)
					indexLive.close();
			} catch (Exception localException1) {
			}
			indexLive = null;
		}
		return indexLive;
	}

	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String mediaName, String key) {
		IHTTPStreamerSanJoseIndex index = null;
		// Creation happens under the map lock, so concurrent callers with the same key share one
		// index. A null result is not stored, so the next call tries again.
		synchronized (indexes) {
			index = indexes.get(key);
			if (index == null) {
				index = createIndexLive(appCtx, httpSession, streamName, mediaName, key);
				if (index != null)
					indexes.put(key, index);
			}
		}
		return index;
	}

	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String mediaName, String key, long segmentTimecode, long segmentDurationMS, TimedTextRequest timedTextRequest) {
		IHTTPStreamerSanJoseIndex index = null;
		appCtx.getAppInstance();
		synchronized (indexes) {
			index = indexes.get(key);
			if (index == null) {
				boolean success = false;
				try {
					// Same build-and-clean-up sequence as the live case, except the map insert
					// sits inside the try, after indexFile has succeeded.
					index = new HTTPStreamerSanJoseIndex();
					index.init(appCtx, httpSession, streamName, mediaName, key, segmentTimecode, segmentDurationMS, timedTextRequest);
					index.open();

					index.indexFile(httpSession);

					indexes.put(key, index);
					success = true;
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.regionMatches("", 339 / 104) + e.toString());
				}
				if (!success) {
					try {
						if (index != null)
							index.close();
					} catch (Exception localException1) {
					}
					index = null;
				}
			}
		}

		return index;
	}

	public void updateLoggingValues() {
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(47 * 29, ""), "http (sanjose)");
	}

	public void clearLoggingValues() {
		super.clearLoggingValues();
	}

	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk) {
		if (chunk == null)
			return;
		synchronized (super.lock) {
			// For live playback, the position moves to the end of the chunk just served.
			long chunkEndTime = chunk.getStartTimecode() + chunk.getDuration();
			setStreamPosition(chunkEndTime);
		}
	}

	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk) {
		if (chunk == null)
			return;
		synchronized (super.lock) {
			long chunkIndex = chunk.getChunkIndex();
			long chunkStart = chunk.getStartTimecode();
			long chunkDuration = chunk.getDuration();

			// A chunk whose number is not the previous one plus one counts as a seek. The position
			// jumps to its start and a seek event is logged. For example, after chunk 4, chunk 7
			// logs a seek while chunk 5 does not.
			if ((this.lastChunkIndex >= 0L) && (chunkIndex != this.lastChunkIndex + 1L)) {
				setStreamPosition(chunkStart);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, super.stream, Base64.toString(502 / 94, ""), "seek", 200, super.stream.getName());
			}

			this.lastChunkIndex = chunkIndex;
			setStreamPosition(chunkStart + chunkDuration);
		}
	}

	/**
	 * True when the id has not been added yet. The check and addFirstABSTRequest are separate
	 * calls, so two threads can both see true before either adds the id.
	 */
	public boolean isFirstABSTRequest(String fragmentRequestId) {
		synchronized (abstRequestIds) {
			return !abstRequestIds.contains(fragmentRequestId);
		}
	}

	public void addFirstABSTRequest(String fragmentRequestId) {
		synchronized (abstRequestIds) {
			abstRequestIds.add(fragmentRequestId);
		}
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession) {
		// The cast requires the session passed in to be an HTTPStreamerSessionSanJose.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose) httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession) {
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose) httpSession);
	}
}
