/*
 * Models one Smooth Streaming HTTP session. It caches index objects by key and can hold a live
 * playlist. getIndex creates an index on first request while holding the map's lock: it chooses a
 * playlist-backed or file-backed implementation from the media reader content type, then
 * initializes, opens and indexes it. The index is stored only if all of those steps succeed;
 * otherwise it is closed and null is returned. shutdown closes every cached index before the base
 * shutdown, then logs a disconnect for validated sessions. Session create and destroy
 * notifications are passed on to the application's module functions.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Every read and write of this map synchronizes on the map itself.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;

	public HTTPStreamerSessionSmoothStreamer()
	{
		// Fixed connection type, protocol and timeout codes are set once here for the base class
		// to use.
		super.connectionHolder.setConnectionType(3);

		this.setSessionProtocol(0);
		this.setSessionTimeout(50000);
	}

	private final void closeIndexes()
	{
		// The values are copied and the map is cleared inside the lock, but close is called
		// outside it, so slow closes do not block getIndex or containsIndex.
		List<IHTTPStreamerSmoothStreamerIndex> allIndexes = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized (indexes)
		{
			allIndexes.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerSmoothStreamerIndex tindex : allIndexes)
			tindex.close();
	}

	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeIndexes();
		super.shutdown();

		// Only validated sessions log the disconnect. The log values are set just for that entry
		// and cleared right after.
		if (this.isValidated())
		{
			this.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, Base64.toString(930 / 187, ""), "disconnect", 200, this.getSessionId());
			this.clearLoggingValues();
		}
	}

	/**
	 * The answer may already be out of date once the lock is released, because another thread can
	 * add or clear entries.
	 */
	public boolean containsIndex(String indexKey)
	{
		boolean bExists = false;
		synchronized (indexes)
		{
			bExists = indexes.containsKey(indexKey);
		}
		return bExists;
	}

	/**
	 * The lock is held for the whole creation, including open and indexFile. Concurrent requests
	 * for the same key therefore wait and then reuse the stored index, but requests for other keys
	 * also wait. A failed creation is not cached, so the next call for that key tries again.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String aliasName, String indexKey, long indexType, long contentType)
	{
		IApplicationInstance appInstance = appContext.getAppInstance();
		IHTTPStreamerSmoothStreamerIndex index = null;
		boolean bCreated = false;
		synchronized (indexes)
		{
			index = indexes.get(indexKey);
			if (index == null)
			{
				try
				{
					int rc = appInstance.getMediaReaderContentType(aliasName);
					// Content type 2 selects the playlist-backed index; any other value selects
					// the file-backed one.
					if (rc == 2)
						index = new HTTPStreamerSmoothStreamerIndexPlaylist();
					else
						index = new HTTPStreamerSmoothStreamerIndexFile();

					index.init(httpSession, appContext, aliasName, indexKey, indexType, contentType);
					index.open();
					index.indexFile();

					// The index is stored only after init, open and indexFile have all returned
					// without throwing.
					indexes.put(indexKey, index);

					bCreated = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.toString(49 - -64, "") + e.toString());
					e.printStackTrace();
				}

				// If an exception came after the index was constructed, that partly set-up index
				// is closed. Any exception from close is ignored, and the caller gets null.
				if (!bCreated)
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

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// A protocol label is added to the global log values on top of the base class's values.
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(18 - 63, ""), "http (smooth)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	public void logLiveFragment(SmoothStreamerFragmentId streamerFragmentId, PacketFragmentList fragmentList)
	{

	}

	public void logVODFragment(SmoothStreamerFragmentId streamerFragmentId, PacketFragmentList fragmentList)
	{

	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The session passed in must be a HTTPStreamerSessionSmoothStreamer, or the cast throws
		// ClassCastException; the same holds for the destroy notification.
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer) httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer) httpSession);
	}
}
