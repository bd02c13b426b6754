/*
 * Turns a server-side media list for a live stream into a Smooth Streaming live playlist, and
 * loads PlayReady key information for a named stream. parseLivePlaylist walks the renditions of
 * the media list's first segment twice: first the audio ones, to record a single audio stream name
 * and bitrate, then the video ones, each becoming an entry keyed by its total bitrate. The
 * playlist object is created lazily by whichever rendition first qualifies, and that rendition's
 * bitrates and type are copied onto the playlist. The string constants are XML fragments and
 * brace-delimited placeholder tokens for manifest text built elsewhere.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	public final static String PROTECTIONHEADER_SYSTEMID = "";
	/**
	 * A manifest with an empty root element, for cases where there is no stream content to
	 * describe.
	 */
	public final static String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + "<SmoothStreamingMedia></SmoothStreamingMedia>";
	public final static String CRLF_STR = "\n";

	public final static String PLAYSTARTNAME = "{playStartName}";
	public final static String PLAYDURATIONNAME = "{playDurationName}";
	public final static String QUERYSTRPLACHOLDER = "{query}";
	public final static String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public final static String SESSIONIDPLACHOLDER = "{sessionid}";
	public final static String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public final static String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public final static String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
	
	public final static String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + CRLF_STR;
	public final static String STREAMINDEXEND = "</StreamIndex>" + CRLF_STR;
	public final static String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>" + CRLF_STR;
	
	/**
	 * This is the literal attribute text as it appears in a quality level, so a search or replace
	 * on it matches only an index of zero.
	 */
	public final static String QUALITYINDEXPLACHOLDER = "Index=\"0\"";

	/**
	 * Returns null when the key file is missing, when parseKeyFile yields null, or when the parsed
	 * key is incomplete, so callers only ever get a usable key or null.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance,String keyName)
	{
		PlayReadyKeyInfo keyInfo = null;
		
		String streamKeyPath = appInstance.getStreamKeyPath();
		// The path is the application's stream key directory, then the key name, then a fixed
		// suffix, joined with a forward slash.
		File keyFile = new File(streamKeyPath + "/" + keyName + JSON.regionMatches("~:7*",-16));
		if (keyFile.exists())
			keyInfo = PlayReadyUtils.parseKeyFile(keyFile, JSON.regionMatches("",6));

		// A partially filled key is discarded rather than returned.
		if (keyInfo != null && !keyInfo.isComplete())
			keyInfo = null;
			
		return keyInfo;
	}	

	/**
	 * Returns null if the media list, its first segment or its renditions are missing, and also if
	 * no rendition passes either loop. If an exception occurs partway through, the playlist built
	 * so far is returned.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appContext,String streamName,String serverName, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist streamingPlaylist = null;
		IApplicationInstance appInstance = appContext.getAppInstance();
		// The application/instance/server:stream label is prefixed to every warning and error
		// logged below.
		String errStr = appInstance.getApplication().getName() + "/";
		errStr += appInstance.getName() + "/";
		errStr += serverName + ":";
		errStr += streamName;
				
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, serverName, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.toString(-1,"") + errStr + JSON.regionMatches("",46));
				return null;
			}

			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.toString(1911,"") + errStr + JSON.regionMatches("",3));
				return null;
			}
			
			List<MediaListRendition> renditionList = mediaListSegment.getRenditions();
			int renditionCnt = renditionList.size();
			if (renditionCnt <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.regionMatches("",999) + errStr + Base64.toString(3,""));
				return null;
			}

			// parse audio
			for(MediaListRendition renditionItem: renditionList)
			{
				// Only type 8 renditions are treated as audio, and those whose audio-only check
				// returns true are skipped.
				if (renditionItem.getType() != 8 || renditionItem.isWowzaAudioOnly())
					continue;

				String streamNameFull = renditionItem.getName();
				String bitratePart = renditionItem.getBitrateTotal() + "";
	
				// ignore audio entries that don't resolve
				streamNameFull = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameFull);
				if (streamNameFull == null)
					continue;

				String groups[] = ModuleUtils.decodeStreamExtension(streamNameFull,Base64.toString(1767,"*8}"));
				String streamName2 = groups[0];
				String streamExt = groups[1];
				
				boolean doYouHaveMasterPlaylist = false;
				
				// When the name contains the master-playlist marker, its query string is kept,
				// since it belongs to that reference.
				if (streamName2.indexOf(Base64.toString(-26,"")) >= 0)
					doYouHaveMasterPlaylist = true;
	
				// strip the query string unless the name refers to a master playlist
				int qPos = streamName2.indexOf("?");
				if (!doYouHaveMasterPlaylist)
				{
					if (qPos >= 0)
					{
						streamName2 = streamName2.substring(0, qPos);
					}
				}
				
				boolean newPlaylist = false;
				if (streamingPlaylist == null)
				{
					streamingPlaylist = new SmoothStreamingLivePlaylist();
					newPlaylist = true;
				}

				// Each audio rendition that passes overwrites these values, so the last one wins:
				// audio at 128000 followed by audio at 96000 leaves "96000".
				streamingPlaylist.setAudioStreamName(streamName2);
				streamingPlaylist.setAudioBitrate(bitratePart);

				// The playlist-level entry bitrates come only from the rendition that created the
				// playlist, whether audio or video.
				if (newPlaylist)
				{
					streamingPlaylist.setEntryBitrateTotal(renditionItem.getBitrateTotal());
					streamingPlaylist.setEntryBitrateAudio(renditionItem.getBitrateAudio());
					streamingPlaylist.setEntryBitrateVideo(renditionItem.getBitrateVideo());
					streamingPlaylist.setEntryType(renditionItem.getType());
				}
			}
			
			// parse video
			for(MediaListRendition renditionItem: renditionList)
			{
				// Only type 9 renditions become video entries.
				if (renditionItem.getType() != 9)
					continue;

				String streamNameFull = renditionItem.getName();
				String bitratePart = renditionItem.getBitrateTotal() + "";
				int bitrateNum = 0;
				// The string comes from a number, so parsing normally succeeds; if it fails,
				// bitrateNum stays 0.
				try { bitrateNum = Integer.parseInt(bitratePart); } catch (Exception e) {}
	
				// verify that it's a valid stream with all the right parts then add it to the list
				String streamExt = null;
				String streamName2 = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameFull);
				if (streamName2 == null)
					continue;

				streamExt = "";

				String groups[] = ModuleUtils.decodeStreamExtension(streamName2,JSON.regionMatches("",63));
				streamName2 = groups[0];
				streamExt = groups[1];
				
				boolean doYouHaveMasterPlaylist = false;
	
				if (streamName2.indexOf(Base64.toString(-113,"5?>")) >= 0)
				{
					doYouHaveMasterPlaylist = true;
				}
	
				// strip the query string unless the name refers to a master playlist
				int qPos = streamName2.indexOf("?");
				if (!doYouHaveMasterPlaylist && qPos >= 0)
				{
					streamName2 = streamName2.substring(0, qPos);
				}
				
				boolean newPlaylist = false;
				if (streamingPlaylist == null)
				{
					streamingPlaylist = new SmoothStreamingLivePlaylist();
					newPlaylist = true;
				}

				// Entries are keyed by the total-bitrate string, so a second rendition with the
				// same total (two at 800000, say) is logged and dropped, and the first one is
				// kept.
				if (streamingPlaylist.contains(bitratePart))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(JSON.regionMatches("",129) + errStr + Base64.toString(95,"") + bitratePart);
					continue;
				}

				SmoothStreamingLivePlaylistEntry streamingEntry = new SmoothStreamingLivePlaylistEntry();

				streamingEntry.setBitrate(bitratePart);
				streamingEntry.setPlaylistBitrate(bitratePart);
				streamingEntry.setStreamName(streamName2);
				streamingEntry.setStreamExt(streamExt);
				streamingEntry.setBitrateNum(bitrateNum);
				
				streamingEntry.setEntryBitrateTotal(renditionItem.getBitrateTotal());
				streamingEntry.setEntryBitrateAudio(renditionItem.getBitrateAudio());
				streamingEntry.setEntryBitrateVideo(renditionItem.getBitrateVideo());
				streamingEntry.setEntryType(renditionItem.getType());

				// This only applies when no audio rendition qualified, so the first video
				// rendition supplies the playlist-level values.
				if (newPlaylist)
				{
					streamingPlaylist.setEntryBitrateTotal(renditionItem.getBitrateTotal());
					streamingPlaylist.setEntryBitrateAudio(renditionItem.getBitrateAudio());
					streamingPlaylist.setEntryBitrateVideo(renditionItem.getBitrateVideo());
					streamingPlaylist.setEntryType(renditionItem.getType());
				}

				streamingPlaylist.put(bitratePart, streamingEntry);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged with the stream label and swallowed, leaving the return value
			// as null or partly filled.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(JSON.regionMatches("",4) + errStr + Base64.toString(112,"") + e.toString());
		}
		
		return streamingPlaylist;
	}
}
