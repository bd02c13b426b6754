/*
 * Builds and serves a per-stream index of renditions for one HTTP fragmented-streaming session.
 * init either expands a media list into one index item per qualifying rendition, keyed by total
 * bitrate, or creates a single item for a plain file. The items map and order list share the items
 * monitor. Readers copy order under that lock through snapshotOrder and then work on the copy.
 * Lifecycle calls (indexFile, open, close) fan out to every item, logging and continuing past
 * per-item failures. getPlaylistStr builds the XML manifest with encoded bootstrap data from
 * getABSTData, and getChunk picks an item by bitrate for fragment requests.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keys are the decimal string of a rendition's total bitrate, built as bitrate+"". Only
	 * indexPlaylist fills this map, so the single-file path leaves it empty. This object is also
	 * the lock for both collections.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();  	// key = bitrate; value = IndexItem
	/**
	 * Items in insertion order. For a media list this is rendition order, which sets the 1-based
	 * stream index in the manifest. Unlike items, this list keeps every entry even when bitrates
	 * collide.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	/**
	 * Stream setup must finish before indexing, because the index items are built against this
	 * object.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appContext,IHTTPStreamerSession httpStreamerSession, String originUrl, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest ttRequest)
	{
		// Runs first; the lines below read appInstance and the play range from the base class.
		super.init(appContext,httpStreamerSession, originUrl, streamExt, streamName, playStart, playDuration, ttRequest);
		MediaStreamMap streams = appInstance.getStreams();
		this.stream = new MediaStreamDisconnected();
		this.stream.init(streams, 0, new WMSProperties());
		this.stream.setName(streamName, null, streamExt, null, 0, -1.0, 1);
		this.stream.setHTTPStreamerSession(httpStreamerSession);
		
		// A content type of 2 sends the name through media-list parsing. Any other value indexes
		// exactly one item for the file itself.
		int contentType = appInstance.getMediaReaderContentType(streamExt);
		if (contentType == 2)
		{
			indexPlaylist();
		}
		else
		{
			// The single item gets no bitrate and is not put in items. Bitrate lookups therefore
			// reach it only through the order.size()==1 branches in getABSTData(String) and
			// getChunk.
			HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
			indexItem.setStreamName(streamExt +""+streamName);
			indexItem.setPlayStart(this.getPlayStart());
			indexItem.setPlayDuration(this.getPlayDuration());
			// order is guarded by the items monitor, matching snapshotOrder.
			synchronized(items)
			{
				order.add(indexItem);
			}
		}
	}

	/**
	 * Returns names exactly as stored, one per item, so the list length always equals the item
	 * count.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> names = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> tmp = snapshotOrder();
		Iterator<HTTPStreamerSanJoseIndexItem> itr = tmp.iterator();
		while(itr.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = itr.next();
			names.add(item.getStreamName());
		}
		return names;
	}

	/**
	 * Each name passes through adjustStreamName, and null results are dropped. This list can
	 * therefore be shorter than getStreamNamesRaw.
	 */
	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> tmp = snapshotOrder();
		Iterator<HTTPStreamerSanJoseIndexItem> itr = tmp.iterator();
		while(itr.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = itr.next();
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				names.add(streamName);
		}
		return names;
	}
	
	/**
	 * One entry per item in order. The single-file item never has setBitrate called here, so its
	 * value is whatever the item defaults to.
	 */
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		List<HTTPStreamerSanJoseIndexItem> tmp = snapshotOrder();
		Iterator<HTTPStreamerSanJoseIndexItem> itr = tmp.iterator();
		while(itr.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = itr.next();
			bitrates.add(new Long(item.getBitrate()));
		}
		
		return bitrates;
	}
	
	/**
	 * The key must match the stored string exactly; for example "800000" works but "800 000" does
	 * not. Returns null for an unknown key and on the single-file path, where items is empty.
	 */
	public String bitrateStrToStreamName(String keyStr) 
	{
		String streamName = null;

		HTTPStreamerSanJoseIndexItem indexItem = null;		
		
		synchronized(items)
		{
			indexItem = items.get(keyStr);
		}
		
		if (indexItem != null)
			streamName = adjustStreamName(indexItem.getStreamName());

		return streamName;
	}

	/**
	 * Each early exit (null list, no first segment, no renditions) logs a warning and leaves both
	 * collections empty. Any exception is caught and logged, so init never fails from here.
	 * streamContext is used only in log text.
	 */
	public void indexPlaylist()
	{
		String streamContext = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
	
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.toString(19 * 59, "")+streamContext+Base64.toString(-34 - -57, "")); 
			}
			else
			{
				// Assigned before the segment checks, so it is set even when no items are added.
				transcoderSession = TranscoderVODSession.getTranscoderSession(mediaList, streamContext);
				// Only the first segment's renditions are indexed.
				MediaListSegment mediaSegment = mediaList.getFirstSegment();
				if (mediaSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.toString(29 - 11, "")+streamContext+Base64.toString(57 * 3, "")); 
				}
				else
				{
					List<MediaListRendition> renditions = mediaSegment.getRenditions();
					if (renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.regionMatches("", 116 + 3)+streamContext+Base64.toString(31 * 45, "")); 
					}
					else
					{
						for(Iterator<MediaListRendition> i = renditions.iterator(); i.hasNext(); )
						{
							MediaListRendition rendition = i.next();
							
							// Only renditions of type 9 that are not flagged audio-only become
							// items.
							if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
								continue;
							String partialStreamName = rendition.getName();
							long bitrate = rendition.getBitrateTotal();
							HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
							indexItem.setStreamName(partialStreamName);
							indexItem.setBitrate(bitrate);
							indexItem.setResolvePlayAlias(true);
							indexItem.setPlayStart(rendition.getPlayStart());
							indexItem.setPlayDuration(rendition.getPlayDuration());

							synchronized(items)
							{							
								// A duplicate bitrate overwrites the map entry but still appends
								// to order. For example, two 800000 renditions give order size 2
								// and items size 1, and the first one can then be reached only
								// through order.
								items.put(bitrate+"", indexItem);
								order.add(indexItem);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.toString(48 + 24, "")+streamContext+Base64.toString(374 / 64, "")+e.toString());
		}
	}

	/**
	 * Per-item exceptions are logged and the loop moves on, so one bad rendition does not stop the
	 * others. Items added after the snapshot are not indexed in this pass.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		List<HTTPStreamerSanJoseIndexItem> tmp = snapshotOrder();
		Iterator<HTTPStreamerSanJoseIndexItem> itr = tmp.iterator();
		while(itr.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = itr.next();
			String streamContext = appInstance.getContextStr()+""+item.getStreamName();
			
			try
			{
				item.indexFile(httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.toString(53 * 13, "")+streamContext+Base64.toString(55 - 46, "")+e.toString());
			}
		}
	}

	/**
	 * The copy is made under the lock so callers can iterate and call slow item methods without
	 * holding it. This also means a concurrent add cannot break their iteration.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> snapshotOrder()
	{
		List<HTTPStreamerSanJoseIndexItem> tmp = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		synchronized(items)
		{
			tmp.addAll(order);
		}
		
		return tmp;
	}
	
	/**
	 * Closes every item in turn. A failure is logged with that item's stream context and does not
	 * stop the rest.
	 */
	public void close()
	{
		List<HTTPStreamerSanJoseIndexItem> tmp = snapshotOrder();
		Iterator<HTTPStreamerSanJoseIndexItem> itr = tmp.iterator();
		while(itr.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = itr.next();
			String streamContext = appInstance.getContextStr()+""+item.getStreamName();
			
			try
			{
				item.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.regionMatches("", 363 / 87)+streamContext+JSON.regionMatches("", 44 + 87)+e.toString());
			}
		}		
	}
	
	/**
	 * Opens every item in turn, with the same log-and-continue handling as close.
	 */
	public void open()
	{
		List<HTTPStreamerSanJoseIndexItem> tmp = snapshotOrder();
		Iterator<HTTPStreamerSanJoseIndexItem> itr = tmp.iterator();
		while(itr.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = itr.next();
			String streamContext = appInstance.getContextStr()+""+item.getStreamName();
			
			try
			{
				item.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.toString(32 + 19, "")+streamContext+JSON.regionMatches("", 47 * 45)+e.toString());
			}
		}		
	}
		

	/**
	 * Exactly one item is used whatever bitrateStr says. With several items a non-null key is
	 * required and must match a map key. With zero items, or no match, the result is null.
	 */
	public byte[] getABSTData(String bitrateStr)
	{
		init();
		byte[] abstData = null;

		HTTPStreamerSanJoseIndexItem currentIndexItem = null;
		synchronized(items)
		{
			if (order.size() == 1)
			{
				currentIndexItem = order.get(0);
			}
			else if (bitrateStr != null && order.size() > 1)
			{
				currentIndexItem = items.get(bitrateStr);
			}
		}
		
		if (currentIndexItem != null)
			abstData = getABSTData(currentIndexItem);
		
		return abstData;		
	}
	
	/**
	 * Returns null for a null item, an empty index, or any exception during writing. Otherwise it
	 * holds one bootstrap box: a single segment run entry covering all fragments, then one
	 * fragment run entry per index entry.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem indexItem)
	{
		init();
		
		byte[] abstData = null;
		
		if (indexItem != null)
		{
			SanJoseRandomAccessBuffer abstBuffer = null;

			try
			{
				int itemCount = indexItem.getIndexCount();
				if (itemCount > 0)
				{
					int fragCount = 1;
					int fragDurCount = itemCount;
					int profile = 0;
					int trackId = 1;
					int time_scale = 1000;
					long duration = 0;
					String movieIdentifier = "";
					String profileVersion = "";
					String extraProfiles = "";
					String profiles = "";
					String drm = "";
					String fragIdentifier = "";
					
					// Counts only the fixed-size fields and the per-segment entries. Fragment
					// entries are added at allocation as fragDurCount<<4, that is 16 bytes each (4
					// number, 8 time, 4 duration); for example, 10 entries add 160 bytes.
					int abstLength = 0;
					// abst
					abstLength += 8;	// header
					abstLength += 4;	// version, flags
					abstLength += 4;	// track id
					abstLength += 1;	// profile, live flag, update flag
					abstLength += 4;	// time_scale
					abstLength += 8;	// current_time
					abstLength += 8;	// duration
					abstLength += SanJoseUtilities.getABSTStringLength(movieIdentifier); // string
					abstLength += 1;
					abstLength += 1;
					abstLength += 1;
					abstLength += SanJoseUtilities.getABSTStringLength(profileVersion);
					abstLength += SanJoseUtilities.getABSTStringLength(extraProfiles);
					abstLength += SanJoseUtilities.getABSTStringLength(profiles);
					abstLength += 1;	// segment run table count
				
					// asrt
					abstLength += 8;	// header
					abstLength += 4;	// version, flags
					abstLength += 1; 	// quality entry count
					abstLength += SanJoseUtilities.getABSTStringLength(drm);
					abstLength += 4;	// segment run entry count
					// Each segment run entry is 8 bytes: a 4-byte first segment plus a 4-byte
					// fragment count. With fragCount 1 that adds 8.
					abstLength += fragCount<<3;
					abstLength += 1;	// fragment run table count

					// afrt
					abstLength += 8;	// header
					abstLength += 4;	// version, flags
					abstLength += 4;	// time_scale
					abstLength += 1; 	// quality entry count
					abstLength += SanJoseUtilities.getABSTStringLength(fragIdentifier);
					abstLength += 4;	// fragment run entry count

					abstBuffer = new SanJoseRandomAccessBuffer(abstLength+(fragDurCount<<4));
					
					byte[] value4 = new byte[4];
					byte[] value8 = new byte[8];
					
					// abst atom
					long abstAtomSizePos = abstBuffer.getFilePointer(); // jump back to set the atom size
					abstBuffer.write(value4);
					abstBuffer.write(Base64.toString(57 * 3, "").getBytes());
					
					
					int version = 1;
					int flags = 0;					
					
					BufferUtils.longToByteArray(version, value4, 0, 1);
					abstBuffer.write(value4, 0, 1);
					BufferUtils.longToByteArray(flags, value4, 0, 3);
					abstBuffer.write(value4, 0, 3);

					BufferUtils.intToByteArray(trackId, value4, 0, 4);
					abstBuffer.write(value4);
					
					int updateProfile = 0;
					int updateLive = 0;
					
					// Profile goes in the top two bits and the update flags in lower bits. With
					// profile 0 and both flags 0, the byte written is 0.
					int value1 = profile<<6;
					value1 += updateProfile!=0 ? (1<<5) : 0;
					value1 += updateLive!=0 ? 1 : 0;
					BufferUtils.intToByteArray(value1, value4, 0, 1);
					abstBuffer.write(value4, 0, 1);
					
					
					BufferUtils.longToByteArray(time_scale, value8, 0, 4);
					abstBuffer.write(value8, 0, 4);
					// The current-time field is the stop timecode of the last index entry, while
					// the duration field stays 0. For example, a last entry stopping at 60000 with
					// time_scale 1000 reports 60 seconds.
					IHTTPStreamerSanJoseIndexItem lastKey = indexItem.getIndexItem(itemCount-1);
					long dur = lastKey.getStopTimecode();
					BufferUtils.longToByteArray(dur, value8, 0, 8);
					abstBuffer.write(value8);
					BufferUtils.longToByteArray(duration, value8, 0, 8);
					abstBuffer.write(value8);
					abstBuffer.write(movieIdentifier.getBytes());
					abstBuffer.write(0);
					abstBuffer.write(1);
					abstBuffer.write(0);
					abstBuffer.write(1);
					abstBuffer.write(profileVersion.getBytes());
					abstBuffer.write(0);
					abstBuffer.write(extraProfiles.getBytes());
					abstBuffer.write(0);
					abstBuffer.write(profiles.getBytes());
					abstBuffer.write(0);
					abstBuffer.write(1); // segment run table entry count

					// asrt atom
					long asrtStartPos = abstBuffer.getFilePointer(); // jump back to set the atom size
					abstBuffer.write(value4);
					abstBuffer.write(JSON.regionMatches("", 801 / 142).getBytes());
					version = 1;
					flags = 0;	
					BufferUtils.longToByteArray(version, value4, 0, 1);
					abstBuffer.write(value4, 0, 1);
					BufferUtils.longToByteArray(flags, value4, 0, 3);
					abstBuffer.write(value4, 0, 3);
					
					abstBuffer.write(1); // quality entry count
					
					abstBuffer.write(drm.getBytes());
					abstBuffer.write(0);
					
					BufferUtils.longToByteArray(fragCount, value4, 0, 4);
					abstBuffer.write(value4);
					
					// With fragCount 1 this writes one entry: segment 1 holding all fragDurCount
					// fragments.
					int ordinal = 1;
					for (int i=0;i<fragCount;i++)
					{
						BufferUtils.longToByteArray(ordinal, value4, 0, 4);
						abstBuffer.write(value4);						
						BufferUtils.longToByteArray(fragDurCount, value4, 0, 4);
						abstBuffer.write(value4);
						ordinal++;
					}
					
					// Inner boxes are sized before the outer one, so each size covers everything
					// written since its start position.
					abstBuffer.writeAtomSize(asrtStartPos);
					abstBuffer.write(1); // fragment run table count

					// afrt atom
					long afrtStartPos = abstBuffer.getFilePointer(); // jump back to set the atom size
					abstBuffer.write(value4);
					abstBuffer.write(JSON.regionMatches("", -61 - 49).getBytes());
					version = 1;
					flags = 0;	
					BufferUtils.longToByteArray(version, value4, 0, 1);
					abstBuffer.write(value4, 0, 1);
					BufferUtils.longToByteArray(flags, value4, 0, 3);
					abstBuffer.write(value4, 0, 3);					

					BufferUtils.longToByteArray(time_scale, value4, 0, 4);
					abstBuffer.write(value4, 0, 4);
					
					abstBuffer.write(1);
					abstBuffer.write(fragIdentifier.getBytes());
					abstBuffer.write(0);
					
					BufferUtils.longToByteArray(fragDurCount, value4, 0, 4);
					abstBuffer.write(value4);
					
					// For example, entry i=1 with start 4000 and stop 8000 writes fragment number
					// 2, time 4000 and duration 4000.
					for (int i=0;i<fragDurCount;i++)
					{
						ordinal = i+1;
						IHTTPStreamerSanJoseIndexItem item = indexItem.getIndexItem(i);
						long fragTime = item.getStartTimecode();
						long fragDuration = item.getStopTimecode()-item.getStartTimecode();
						
						// fragment number
						BufferUtils.longToByteArray(ordinal, value4, 0, 4);
						abstBuffer.write(value4);
						
						// fragment time
						BufferUtils.longToByteArray(fragTime, value8, 0, 8);
						abstBuffer.write(value8);
						
						// fragment duration
						BufferUtils.longToByteArray(fragDuration, value4, 0, 4);
						abstBuffer.write(value4);
					}
					
					abstBuffer.writeAtomSize(afrtStartPos);
					// Written last because the outer size must include both inner boxes.
					abstBuffer.writeAtomSize(abstAtomSizePos);
				
					abstBuffer.close();

					// The buffer is closed before its bytes are read out.
					abstData = abstBuffer.toArray();					
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.toString(-7 - -48, "")+e.toString());
				e.printStackTrace();
			}
		}
		
		return abstData;
	}
	
	/**
	 * Makes two passes over one snapshot. The first picks header values and the second writes one
	 * entry per item. An exception is logged and whatever was appended so far is returned.
	 */
	public String getPlaylistStr()
	{
		init();
		
		StringBuffer documentXML = new StringBuffer();
		
		int playlistWidth = -1;
		int playlistHeight = -1;

		long playlistDuration = -1;
		String playlistMimeType = null;
		
		List<HTTPStreamerSanJoseIndexItem> tmp = snapshotOrder();
		Iterator<HTTPStreamerSanJoseIndexItem> itr = tmp.iterator();
		while(itr.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = itr.next();
			
			int w = item.getWidth();
			int h = item.getHeight();
			
			// An item replaces the chosen size only if both dimensions are strictly larger. For
			// example, 640x360 then 1280x720 gives 1280x720, and a later 1920x700 does not replace
			// it because its height is smaller.
			if (h > 0 && w > 0)
			{
				if (w > playlistWidth && h > playlistHeight)
				{
					playlistWidth = w;
					playlistHeight = h;						
				}
			}
			
			// Duration and MIME type come from the first item that supplies a non-negative or
			// non-null value.
			if (playlistDuration < 0)
				playlistDuration = item.getTrimmedDuration();
				
			if (playlistMimeType == null)
				playlistMimeType = item.getMimeType();
		}
		
		try
		{
			documentXML.append(Base64.toString(-23 + 36, ""));
			documentXML.append(JSON.regionMatches("", 61 * 53));
			
			if (this.streamName != null)
				documentXML.append(Base64.toString(56 + 2, "") + xmlCleanStr(this.streamName) + Base64.toString(830 / 139, "") + "\n");
			
			if (playlistWidth > 0 && playlistHeight > 0)
			{
				documentXML.append(JSON.regionMatches("", -62 - 34) + playlistWidth + Base64.toString(648 / 173, "") + "\n");
				documentXML.append(Base64.toString(-53 - -59, "") + playlistHeight + Base64.toString(47 * 51, "") + "\n");
			}
			
			if (playlistDuration > 0)
			{
				// Duration is in milliseconds and is written in seconds; for example, 95500
				// becomes 95.5.
				documentXML.append(Base64.toString(1279 / 191, "") + ((double) playlistDuration/(double) 1000) + JSON.regionMatches("", 51 + 48) + "\n");
			}
			
			if (playlistMimeType != null)
			{
				documentXML.append(Base64.toString(107 - 55, "") + playlistMimeType + JSON.regionMatches("", 573 / 169) + "\n");
			}
			
			documentXML.append(JSON.regionMatches("", 39 * 17));
			documentXML.append(JSON.regionMatches("", 34 + 102));

			itr = tmp.iterator();	
			int streamIndex = 1;
			String abstId = "";
			HashMap<String, ABSTCacheItem> abstMap = new HashMap<String, ABSTCacheItem>();
			int abstIndex = 1;	// next index handed out to a new cached bootstrap entry
			while(itr.hasNext())
			{
				HTTPStreamerSanJoseIndexItem item = itr.next();
				// The bitrate falls back from declared, to calculated, to 125000.
				long playlistBitrate = -1;
				if (item.getBitrate() > 0)
					playlistBitrate = item.getBitrate();
				else if (item.getCalculatedBitrate() > 0)
					playlistBitrate = item.getCalculatedBitrate();
				else
					playlistBitrate = 1000 * 125;
				
				// Divided by 1024 and floored at 1. For example, 800000 gives 781, and 500 gives
				// 0, which becomes 1.
				long playlistBitrateKBytes = playlistBitrate/(long) 1024;
				playlistBitrateKBytes = playlistBitrateKBytes > 0 ? playlistBitrateKBytes : 1;
				
				String playlistBitrateStr1 = playlistBitrate+"";
				String playlistBitrateStr2 = playlistBitrateKBytes+"";

				// Each call re-runs init and rebuilds the bootstrap from the item's current index.
				byte[] abstData = getABSTData(item);
				
				String bitrateKey = Base64.toString(63 + 111, "");
				// Stays 0 when the item has no bootstrap data, and the stream entry then carries
				// index 0.
				int itemAbstIndex = 0;
				
				if (abstData != null)
				{
					// With several items, identical bootstrap bytes are detected by CRC32 and
					// written once. Each later item with the same CRC reuses that entry's index.
					// For example, three renditions with identical fragment timing share one entry
					// with index 1.
					if (order.size() > 1)
					{
						CRC32 crc = new CRC32();
						crc.update(abstData, 0, abstData.length);
						long crc32 = crc.getValue();
	
						abstId = bitrateKey+""+crc32;
						ABSTCacheItem cachedABST = abstMap.get(abstId);
						if (cachedABST == null)
						{
							String abstIdEncoded = bitrateKey;	
							String tmpBoostrapInfoData = Base64.encodeBytes(abstData,8);

							cachedABST = new ABSTCacheItem(abstIndex, tmpBoostrapInfoData);
							abstIndex++;
							abstMap.put(abstId, cachedABST);
							
							documentXML.append(Base64.toString(35 * 61, "")+abstIdEncoded+JSON.regionMatches("", 5 * 27) +cachedABST.index+Base64.toString(677 / 112, "")+cachedABST.data+Base64.toString(45 - -61, "")+"\n");
						}
						
						itemAbstIndex = cachedABST.index;
					}
					else
					{
						// A lone item always gets bootstrap index 1, written without the CRC
						// check.
						itemAbstIndex = 1;
						documentXML.append(JSON.regionMatches("", -60 - 53)+bitrateKey+JSON.regionMatches("", -40 - -57)+itemAbstIndex+JSON.regionMatches("", 266 / 59)+Base64.encodeBytes(abstData, 8)+JSON.regionMatches("", 1143 / 220)+"\n");
					}
				}
				
				String streamId = "";
				int itemWidth = item.getWidth();
				int itemHeight = item.getHeight();
				// The size attribute is added only when both dimensions are positive.
				if (itemWidth > 0 && itemHeight > 0)
				{
					streamId += Base64.toString(37 * 57, "") + itemWidth+JSON.regionMatches("", 4 + 56)+itemHeight+Base64.toString(18 - -34, "");
				}
				
				// The fixed template's markers are replaced with the start and duration when
				// positive, or removed otherwise. The bitrate marker always gets the full bitrate
				// string.
				String baseURL = Base64.toString(861 / 135, "");
				if (playStart > 0)
					baseURL = baseURL.replace(JSON.regionMatches("", -3 - 22), Base64.toString(47 + 103, "") + playStart);
				else
					baseURL = baseURL.replace(Base64.toString(25 * 7, ""), "");
				
				if (playDuration > 0)
					baseURL = baseURL.replace(JSON.regionMatches("", 33 * 3), JSON.regionMatches("", 63 * 35) + playDuration);
				else
					baseURL = baseURL.replace(Base64.toString(5 * 53, ""), "");

				baseURL = baseURL.replace(JSON.regionMatches("", 26 - 22), playlistBitrateStr1);

				// streamIndex counts from 1 in order, and the bitrate written here is the value
				// divided by 1024.
				documentXML.append(JSON.regionMatches("", 165 / 34) + streamIndex+Base64.toString(5 * 41, "") + itemAbstIndex +Base64.toString(22 + 70, "") +streamId+Base64.toString(953 / 214, "") +playlistBitrateStr2+JSON.regionMatches("", 182 / 34)+baseURL+JSON.regionMatches("", 11 + 89)+"\n");
				
				String mediaMetaData = item.getMetaData();
				if (mediaMetaData != null)
					documentXML.append(Base64.toString(523 / 156, "") + mediaMetaData + Base64.toString(43 - -8, "") + "\n");
				
				documentXML.append(JSON.regionMatches("", 1099 / 203));
				streamIndex++;				
			}

			documentXML.append(JSON.regionMatches("", -62 - -6));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.regionMatches("", -65 + 93)+e.toString());
		}
		
		return documentXML.toString();
	}
	
	/**
	 * Uses the same selection rule as getABSTData(String). A playlistBitrate of 0 or below yields
	 * a null key, so with several items the result is null. For example, 800000 becomes key
	 * "800000".
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int playlistBitrate, long current_time)
	{
		LiveStreamPacketizerSanJoseChunk fragData = null;
		String keyStr = playlistBitrate>0 ? playlistBitrate+"" : null;
		HTTPStreamerSanJoseIndexItem currentIndexItem = null;
		synchronized(items)
		{
			if (order.size() == 1)
			{
				currentIndexItem = order.get(0);
			}
			else if (keyStr != null && order.size() > 1)
			{
				currentIndexItem = items.get(keyStr);
			}
		}
		
		if (currentIndexItem != null)
			fragData = currentIndexItem.getChunk(current_time);
		
		return fragData;		
	}
}
