/*
 * Serves as the index for sources read through a playlist instead of a single file. init sets up a
 * disconnected stream for the request. When the extension's reader content type is 2, init also
 * parses the media list and adds one item per type 9 rendition that is not flagged audio-only.
 * Items are kept both in a map keyed by bitrate text and in a list in playlist order, and both are
 * guarded by the map's monitor. Readers take a snapshot of the list under that lock. The
 * file-oriented methods do nothing or return null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase {

	/**
	 * Keys are the bitrate as decimal text, for example 800000 becomes "800000". A later rendition
	 * with the same bitrate replaces the earlier one here, but both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String user, String ext, String name, long playStart, long playDuration, TimedTextRequest captionsRequest)
	{
		// super.init must run first, because the code below reads appInstance, which it sets.
		super.init(appContext, httpSession, user, ext, name, playStart, playDuration, captionsRequest);

		MediaStreamMap mediaStreamMap = appInstance.getStreams();
		// The disconnected stream is attached to the application's stream map with empty
		// properties and named after the request. It is tied to this session.
		stream = new MediaStreamDisconnected();
		stream.init(mediaStreamMap, 0, new WMSProperties());
		stream.setName(name, null, ext, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);

		int mediaReaderType = appInstance.getMediaReaderContentType(ext);

		if (mediaReaderType == 2)
			indexPlaylist();
	}

	/**
	 * Only the first segment of the media list is read. The method returns after a warning when
	 * the list, that segment or its renditions are missing. Other failures are logged, and items
	 * added before the failure stay.
	 */
	public void indexPlaylist()
	{
		// Used only as a label in the log messages below.
		String name = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(JSON.regionMatches("", 3 - 34) + name + Base64.toString(57 * 53, ""));
				return;
			}

			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(JSON.regionMatches("", -31 - 25) + name + JSON.regionMatches("", 771 / 143));
				return;
			}

			List<MediaListRendition> renditions = mediaListSegment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(JSON.regionMatches("", -44 - -25) + name + Base64.toString(865 / 207, ""));
				return;
			}

			for (MediaListRendition mediaListRendition : renditions)
			{
				int type = mediaListRendition.getType();
				if (type != 9 || mediaListRendition.isWowzaAudioOnly())
					continue;

				String playStreamName = mediaListRendition.getName();
				long bitrate = mediaListRendition.getBitrateTotal();

				HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
				item.setStreamName(playStreamName);
				item.setBitrate(bitrate);

				// The map and the list are updated under one lock, so copyOrder and
				// bitrateStrToStreamName never see one changed without the other.
				synchronized (items)
				{
					items.put(bitrate + "", item);
					order.add(item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.toString(-6 - -46, "") + name + Base64.toString(165 / 35, "") + e.toString());
		}
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> result = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> tmpOrder = copyOrder();
		for (HTTPStreamerSanJoseLiveIndexItem item : tmpOrder)
			result.add(item.getStreamName());
		return result;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> result = new ArrayList<String>();

		List<HTTPStreamerSanJoseLiveIndexItem> tmpOrder = copyOrder();
		for (HTTPStreamerSanJoseLiveIndexItem item : tmpOrder)
		{
			String uName = adjustStreamName(item.getStreamName());
			if (uName != null)
				result.add(uName);
		}
		return result;
	}

	/**
	 * Copies the list under the lock so callers can iterate it, and call adjustStreamName, without
	 * holding the lock.
	 */
	private final List<HTTPStreamerSanJoseLiveIndexItem> copyOrder()
	{
		List<HTTPStreamerSanJoseLiveIndexItem> tmpOrder = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		synchronized (items)
		{
			tmpOrder.addAll(order);
		}
		return tmpOrder;
	}

	public List<Long> getBitrates()
	{
		List<Long> result = new ArrayList<Long>();

		List<HTTPStreamerSanJoseLiveIndexItem> tmpOrder = copyOrder();
		for (HTTPStreamerSanJoseLiveIndexItem item : tmpOrder)
			result.add(new Long(item.getBitrate()));
		return result;
	}

	/**
	 * Only an exact text match is found: "800000" matches, but "800k" or "0800000" returns null. A
	 * match is returned after alias resolution, which can itself yield null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String result = null;
		HTTPStreamerSanJoseLiveIndexItem item = null;
		synchronized (items)
		{
			item = items.get(bitrateStr);
		}

		if (item != null)
			result = this.adjustStreamName(item.getStreamName());

		return result;
	}

	/**
	 * Nothing to index here; items come only from indexPlaylist.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{}

	public void close()
	{}

	public void open()
	{}

	/**
	 * No chunks come from this index, so it always returns null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int clientId, long chunkNumber)
	{
		return null;
	}

	public String getPlaylistStr()
	{
		return null;
	}

	public byte[] getABSTData(String paramStr)
	{
		return null;
	}
}
