/*
 * Tracks one HTTP streaming session of this protocol. It caches opened VOD indexes per stream and
 * play range, turns served chunks into stream position updates and seek log events, and logs a
 * disconnect on shutdown. The index cache is guarded by the map's own lock, and position updates
 * run under the base class lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggerIDs;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Index cache keyed by extension, resolved name, play start and play duration. getIndex fills
	 * it and closeAllIndexes empties it.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * Chunk index of the last VOD chunk logged, -1 before the first one; it is used to spot
	 * non-consecutive requests.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super.connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		setSessionTimeout(25000);
	}

	private final void closeAllIndexes()
	{
		// Indexes are copied out and the map is cleared under the lock, then closed outside it, so
		// a slow close does not block getIndex on other threads.
		List<IHTTPStreamerCupertinoIndex> indexListClose = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized (indexes)
		{
			indexListClose.addAll(indexes.values());
			indexes.clear();
		}
		for (IHTTPStreamerCupertinoIndex index : indexListClose)
			index.close();
	}

	@Override
	public void shutdown()
	{
		closeAllIndexes();
		super.shutdown();

		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, WMSLoggerIDs.CAT_cupertino, WMSLoggerIDs.EVT_disconnect, 200, getSessionId());
			clearLoggingValues();
		}
	}

	public static boolean doesFileExist(IHTTPStreamerApplicationContext appCtx, String streamName, String streamExt, String resolvedName, IHTTPStreamerSession httpSession)
	{
		IApplicationInstance appInstance = appCtx.getAppInstance();
		// A disconnected stream is built only to resolve which file the name maps to. The resolved
		// name and extension decide the file, and the session is attached before the file is
		// resolved.
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName(resolvedName, null, streamExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpSession);
		File file = stream.getStreamFileForRead();
		return file != null && file.exists();
	}

	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName, long playStart, long playDuration, TimedTextRequest timedTextRequest)
	{
		IHTTPStreamerCupertinoIndex index = null;
		// Example: extension mp4, name a.mp4, start 0 and duration 5000 give the key
		// mp4:a.mp4:0:5000, so the same file with another range gets its own index.
		String key = streamExt + ":" + resolvedName + ":" + playStart + ":" + playDuration;
		synchronized (indexes)
		{
			index = indexes.get(key);
			if (index == null)
			{
				boolean success = false;
				try
				{
					// Content type 2 for the extension selects the playlist index; any other value
					// selects the file index.
					if (appCtx.getAppInstance().getMediaReaderContentType(streamExt) == 2)
						index = new HTTPStreamerCupertinoIndexPlaylist();
					else
						index = new HTTPStreamerCupertinoIndexFile();
					index.init(appCtx, httpSession, streamName, streamExt, resolvedName, playStart, playDuration, timedTextRequest);
					index.open();
					index.indexFile(httpSession);

					// The index is cached only after init, open and indexFile all succeed. On
					// failure the partly built index is closed, errors from close are ignored,
					// null is returned, and the next call tries again.
					indexes.put(key, index);
					success = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn(e.toString());
				}
				if (!success)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{
					}
					index = null;
				}
			}
		}
		return index;
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(WMSLoggerIDs.FD_c_proto, WMSLoggerIDs.PROTO_HTTPCUPERTINO);
	}

	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		synchronized (super.lock)
		{
			setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		synchronized (super.lock)
		{
			long chunkIndex = chunk.getChunkIndex();
			long chunkStart = chunk.getStartTimecode();

			// A chunk index other than the last one plus one means the client jumped, so the
			// position is first set to the chunk start and a seek is logged. Example: last 4 and
			// now 9 logs a seek at chunk 9's start, while now 5 does not. No seek is logged for
			// the first chunk or when there is no stream.
			if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1 && super.stream != null)
			{
				setStreamPosition(chunkStart);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, super.stream, WMSLoggerIDs.CAT_cupertino, WMSLoggerIDs.EVT_seek, 200, super.stream.getName());
			}

			lastChunkIndex = chunkIndex;
			// In every case the position ends at the chunk's end, which is start plus duration.
			setStreamPosition(chunkStart + chunk.getDuration());
		}
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
	}
}
