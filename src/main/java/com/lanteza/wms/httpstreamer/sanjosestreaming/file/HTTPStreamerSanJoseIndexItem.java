/*
 * Describes one rendition of a file index: its properties (size, bitrate, duration, codec level
 * and profile, mime type), an ordered list of child index items, and the media reader that
 * produces chunk data. open() resolves the stream name and asks MediaReaderFactory for a reader by
 * extension. It keeps the reader only if the reader implements IMediaReaderSanJose. indexFile()
 * then lets that reader fill the child list, and getChunk() maps a 1-based chunk number onto a
 * child and has the reader fill it. Every read or write of the reader goes through
 * mediaReaderLock, and close() releases it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	/**
	 * The -1 sizes and duration mean the value has not been set yet.
	 */
	protected String metaData = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;

	protected long duration = -1;
	protected long bitrate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = Base64.toString(0x33, "");
	
	/**
	 * A child's position in this list is the number addIndexItem returns, and chunk number minus
	 * one in getChunk.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose mediaReader = null;
	/**
	 * Guards mediaReader, so a reader that is being opened, closed or replaced is never used by
	 * indexFile or getChunk at the same moment.
	 */
	protected Object mediaReaderLock = new Object();
	protected HTTPStreamerSanJoseIndex index = null;
	/**
	 * When true, open() passes streamName through the instance's play alias resolution before
	 * decoding it.
	 */
	protected boolean resolvePlayAlias = false;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}
	
	/**
	 * Returns the new item's zero-based position; the first add returns 0.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Returns null when index is at or past the end. A negative index makes ArrayList throw
	 * IndexOutOfBoundsException.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		return null;
	}
	
	public String getMetaData()
	{
		return metaData;
	}
	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}
	public int getWidth()
	{
		return width;
	}
	public void setWidth(int width)
	{
		this.width = width;
	}
	public int getHeight()
	{
		return height;
	}
	public void setHeight(int height)
	{
		this.height = height;
	}
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public long getBitrate()
	{
		return bitrate;
	}
	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * With children, the result is the span from the first child's start to the last child's stop,
	 * for example 62000 - 2000 = 60000. Without children, it falls back to the stored duration,
	 * which is -1 if never set.
	 */
	public long getTrimmedDuration()
	{
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem firstItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem lastItem = items.get(items.size()-1);
			return lastItem.getStopTimecode()-firstItem.getStartTimecode();
		}
		return duration;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * Does nothing when no reader is open; the httpSession argument is not used.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
		return;
	}
	
	/**
	 * Exceptions from the reader's close are logged and not rethrown. When close throws, the
	 * assignment below is skipped, so the reference is cleared only if close returns normally.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.regionMatches("", 0x1d - -14) + e.toString());
		}
		
	}
	
	/**
	 * Any earlier reader is closed first. Calling close() while holding mediaReaderLock works
	 * because Java monitors are reentrant.
	 */
	public void open()
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				close();
			mediaReader = null;
		}
		
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String streamNameReal = ""; 
			String streamNameReal2 = Base64.toString(413 / 76, "");
			String urlPlayName = streamName;
			if (resolvePlayAlias)
				urlPlayName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(urlPlayName, index.getHttpStreamerSession());
			// When alias resolution returns null, no reader is opened and the item stays without
			// one.
			if (urlPlayName != null)
			{
				String[] args = ModuleUtils.decodeStreamExtension(urlPlayName,streamNameReal2);
				urlPlayName = args[0];
				streamNameReal = args[1];

				int pos1 = urlPlayName.indexOf(Base64.toString(7 - -24, ""));
				int pos2 = urlPlayName.indexOf("");
				if (pos1 < 0 && pos2 >= 0)
				{
					String startTimeStr = urlPlayName.substring(pos2+1);
					urlPlayName = urlPlayName.substring(0, pos2);
				}
				
				// Joins the extension split off by decodeStreamExtension with a fixed suffix.
				// MediaReaderFactory chooses the reader by this value.
				String readerExt = streamNameReal + JSON.regionMatches("", 23 - -37);
		
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), readerExt);
				if (mediaReader != null)
				{
					String streamStoragePath = appInstance.getStreamStoragePath();
					// The reader is initialised before it is opened, with the index's stream, the
					// storage path and the decoded name.
					mediaReader.init(appInstance, index.getStream(), readerExt, streamStoragePath, urlPlayName);
					mediaReader.open(streamStoragePath, urlPlayName);
					// The reader is stored only after it has opened, and it is stored under the
					// lock, so other threads see either no reader or a fully opened one. A reader
					// of any other kind is closed and the mismatch is logged.
					if (mediaReader instanceof IMediaReaderSanJose)
					{
						synchronized(mediaReaderLock)
						{
							this.mediaReader = (IMediaReaderSanJose)mediaReader;
						}
					}
					else
					{
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.regionMatches("", 51 * 61) + index.getStreamExt() + "" + streamName);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.regionMatches("", 339 / 81) + e.toString());
		}
	}
	
	/**
	 * Chunk numbers are 1-based: chunk 1 reads items.get(0). The result is null past the end of
	 * the list or when no reader is open. Chunk 0 gives items.get(-1), which throws, and the
	 * exception is logged and null returned. Exceptions are logged, not rethrown.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long requestedChunk)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			// The cast keeps only the low 32 bits of the long.
			int req = (int)(requestedChunk-1);
			if (req < items.size())
			{
				IHTTPStreamerSanJoseIndexItem indexItem = items.get(req);
				// The chunk is numbered with the zero-based position, not the requested number.
				chunk  = new LiveStreamPacketizerSanJoseChunk(req);
				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, indexItem, chunk);
					else
						chunk = null;
				}
				// The MDAT header is added after the reader has filled the chunk, outside the
				// lock.
				if (chunk != null)
					chunk.addMDATHeader();
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.regionMatches("", 9 * 11)+e.toString());
		}
		return chunk;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}
}
