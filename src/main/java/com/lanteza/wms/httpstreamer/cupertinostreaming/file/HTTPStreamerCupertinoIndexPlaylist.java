/*
 * Turns a parsed media list into playlist text that lists one entry per rendition. indexFile
 * parses the media list for the current stream and builds a PlaylistNode for each rendition of
 * type 9 in the first segment. Each node is kept in media-list order in playlistNodes and is also
 * keyed by its total bitrate in nodesByBitrate. The getters read these two collections by index or
 * by bitrate. getPlaylistStr walks the list and writes one info line and one URI line per node.
 * Until indexFile has added nodes, every getter returns empty lists, null or defaults, and the
 * playlist has only its header.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	
	/**
	 * Per-rendition data. Width and height stay 0 unless indexFile sees both as positive. A
	 * playDuration of -1 and a playStart of 0 both mean unset, because getPlaylistStr only uses
	 * values above 0.
	 */
	class PlaylistNode
	{
		String streamName = null;
		long bitrate = 0;
		boolean audioOnly = false;
		
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		
		long playStart = 0;
		long playDuration = -1;
		public long getBitrate()
		{
			return bitrate;
		}
		public PlaylistNode(String streamName, long bitrate, boolean audioOnly)
		{
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}
		public boolean isAudioOnly()
		{
			return audioOnly;
		}
		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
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
		/**
		 * Checks in order. A combined codec string wins. Otherwise video and audio are joined by a
		 * fixed separator, video first. Otherwise whichever single one is set is returned, and
		 * null if neither is set. For example, with codecsStr null and both audio and video set,
		 * the result is video, separator, audio.
		 */
		public String getCodecsStr(int coidecStringFormatId)
		{
			if (codecsStr != null)
				return codecsStr;
			
			if (audioCodecsStr != null && videoCodecsStr != null)
				return videoCodecsStr+Base64.toString(23 * 7, "")+audioCodecsStr;
			
			if (audioCodecsStr != null)
				return audioCodecsStr;
			
			if (videoCodecsStr != null)
				return videoCodecsStr;
			
			return null;
		}
		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}
		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}
		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}
		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}
		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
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
		/**
		 * Describes every field for logging, using getCodecsStr(1) for the combined codecs value.
		 */
		@Override
		public String toString()
		{
			StringBuffer sbOut = new StringBuffer();
			
			sbOut.append(Base64.toString(53 * 29, ""));
			sbOut.append(JSON.regionMatches("", 41 * 59)+streamName+JSON.regionMatches("", 59 - -25));
			sbOut.append(JSON.regionMatches("", 195 / 47)+bitrate+Base64.toString(-46 + 48, ""));
			sbOut.append(Base64.toString(-80 + 90, "")+audioOnly+Base64.toString(6 - -37, ""));
			sbOut.append(Base64.toString(29 + 126, "")+width+Base64.toString(969 / 189, ""));
			sbOut.append(JSON.regionMatches("", 73 - 64)+height+Base64.toString(16 - -53, ""));
			sbOut.append(JSON.regionMatches("", 45 * 21)+getCodecsStr(1)+JSON.regionMatches("", -66 - -36));
			sbOut.append(JSON.regionMatches("", 13 + 61)+audioCodecsStr+Base64.toString(1412 / 246, ""));
			sbOut.append(JSON.regionMatches("", 122 - 113)+videoCodecsStr+"");
			
			sbOut.append("");
			
			return sbOut.toString();
		}
	}
	
	/**
	 * Holds the nodes in the order indexFile adds them. Every index-based getter and
	 * getPlaylistStr follow this order.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	/**
	 * Keyed by total bitrate. When two renditions share a bitrate, the later one replaces the
	 * earlier here but both stay in playlistNodes.
	 */
	Map<Long, PlaylistNode> nodesByBitrate = new HashMap<Long, PlaylistNode>();
	/**
	 * 65*1024 = 66560.
	 */
	private long defaultBitrate = 65*1024;
	

	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean clearChunk)
	{
		// not used
	}

	public List<String> getStreamNamesRaw()
	{
		List<String> streamRawNames = new ArrayList<String>();
		
		for(PlaylistNode playlistNode : playlistNodes)
			streamRawNames.add(playlistNode.streamName);
		
		return streamRawNames;
	}

	/**
	 * Drops any name for which adjustStreamName returns null. This list can then be shorter than
	 * getStreamBitrates, so positions in the two lists may not match.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		
		for(PlaylistNode playlistNode : playlistNodes)
		{
			String streamName = playlistNode.streamName;
			streamName = adjustStreamName(streamName);
			if (streamName != null)
				streamNames.add(streamName);
		}
		
		return streamNames;
	}

	public List<Long> getStreamBitrates()
	{
		List<Long> streamBitrates = new ArrayList<Long>();
		
		for(PlaylistNode playlistNode : playlistNodes)
			streamBitrates.add(playlistNode.bitrate);
		
		return streamBitrates;
	}
	/**
	 * Exact-match lookup in nodesByBitrate. Returns null when no rendition has that bitrate, and
	 * the last-added rendition when several shared it.
	 */
	public String getStreamNameByBitrate(long bitrate) 
	{
		String streamName = null;
		
		Long key = new Long(bitrate);
		PlaylistNode playlistNode = nodesByBitrate.get(key);
		if (playlistNode != null)
			streamName = playlistNode.streamName;
		
		return streamName;
	}
	
	/**
	 * Returns 0 when streamIndex is at or past the end of the list. A negative index is not caught
	 * here and reaches playlistNodes.get, which throws IndexOutOfBoundsException.
	 */
	public int getItemWidth(int streamIndex)
	{
		int itemWidth = 0;
		if (streamIndex >= playlistNodes.size())
			return itemWidth;
		
		PlaylistNode playlistNode = playlistNodes.get(streamIndex);
		if (playlistNode == null)
			return itemWidth;
		
		itemWidth = playlistNode.getWidth();
			
		return itemWidth;
	}
	/**
	 * Same bounds handling as getItemWidth, defaulting to 0.
	 */
	public int getItemHeight(int streamIndex)
	{
		int itemHeight = 0;
		if (streamIndex >= playlistNodes.size())
			return itemHeight;
		
		PlaylistNode playlistNode = playlistNodes.get(streamIndex);
		if (playlistNode == null)
			return itemHeight;
		
		itemHeight = playlistNode.getHeight();
			
		return itemHeight;
	}
	
	/**
	 * Same bounds handling as getItemWidth, defaulting to false.
	 */
	public boolean isAudioOnlyItem(int streamIndex)
	{
		boolean isAudioOnlyItem = false;
		if (streamIndex >= playlistNodes.size())
			return isAudioOnlyItem;
		
		PlaylistNode playlistNode = playlistNodes.get(streamIndex);
		if (playlistNode == null)
			return isAudioOnlyItem;
		
		isAudioOnlyItem = playlistNode.isAudioOnly();
			
		return isAudioOnlyItem;
	}
	
	/**
	 * Appends to the existing collections rather than clearing them first, so a second call adds
	 * the nodes again. streamKey is only used in log messages. Each early exit logs a warning and
	 * leaves the collections as they were.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		String streamKey = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;

		try
		{
			MediaList mediaList = null;
			mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.toString(7 * 3, "")+streamKey+JSON.regionMatches("", 58 - -30));
				return;
			}
			
			MediaListSegment firstSegment = mediaList.getFirstSegment();
			if (firstSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.toString(-53 - -45, "")+streamKey+JSON.regionMatches("", 44 - 48));
				return;
			}
			
			// Only the first segment's renditions are read; later segments do not affect the
			// playlist.
			List<MediaListRendition> renditions = firstSegment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.toString(58 + 121, "")+streamKey+Base64.toString(1132 / 182, ""));
				return;
			}
			
			for(MediaListRendition mediaListRendition : renditions)
			{
				// Renditions whose type is not 9 are skipped, so they get no node and no playlist
				// entry.
				if (mediaListRendition.getType() != 9)
					continue;
				String streamName = mediaListRendition.getName();
				long bitrate = mediaListRendition.getBitrateTotal();
				boolean audioOnly = mediaListRendition.isWowzaAudioOnly();
				String audioCodecStr = mediaListRendition.getAudioCodecId();
				String videoCodecStr = mediaListRendition.getVideoCodecId();
				String mediaCodecStr = mediaListRendition.getCodecId();
				
				int width = mediaListRendition.getWidth();
				int height = mediaListRendition.getHeight();
				
				PlaylistNode playlistNode = new PlaylistNode(streamName, bitrate, audioOnly);
				// A rendition with a positive width but a height of 0 keeps 0 for both, so
				// getPlaylistStr writes no resolution part for it.
				if (width > 0 && height > 0)
				{
					playlistNode.setWidth(width);
					playlistNode.setHeight(height);
				}
				playlistNode.setCodecsStr(mediaCodecStr);
				playlistNode.setAudioCodecsStr(audioCodecStr);
				playlistNode.setVideoCodecsStr(videoCodecStr);
				playlistNode.setPlayStart(mediaListRendition.getPlayStart());
				playlistNode.setPlayDuration(mediaListRendition.getPlayDuration());
				
				playlistNodes.add(playlistNode);
				
				// A duplicate bitrate is only logged, not rejected. The map then points to this
				// newer node.
				Long key = new Long(bitrate);
				if (nodesByBitrate.containsKey(key))
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.regionMatches("", 369 / 58)+streamKey+Base64.toString(911 / 157, "")+key);
				nodesByBitrate.put(key, playlistNode);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(Base64.toString(958 / 140, "")+streamKey+Base64.toString(7 * 11, "")+e.toString());
		}	
	}
	/**
	 * Writes a header, then a version line only when extXVersion is above 0, then two lines per
	 * node in list order.
	 */
	public String getPlaylistStr(boolean refresh)
	{
		StringBuffer sbOut = new StringBuffer();
		
		HTTPStreamerApplicationContextCupertinoStreamer cupPacketizerConfig = null;
		// The settings object is set only when appContext is the Cupertino streamer context type.
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			cupPacketizerConfig = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
		 
		int extXVersion = cupPacketizerConfig.getExtXVersion();
		int codecStringFormatId = cupPacketizerConfig.getCodecStringFormatId();
		boolean floatDurations = cupPacketizerConfig.isFloatingPointDurations();
		
		// Starts from a fixed chunklist name and replaces it with the configured name when
		// settings are present.
		String chunklistExt = JSON.regionMatches("", 15 * 31);
		if (cupPacketizerConfig != null)
			chunklistExt = cupPacketizerConfig.getChunklistName();

		sbOut.append(Base64.toString(7 + 86, ""));
		if (extXVersion > 0)
			sbOut.append(Base64.toString(124 - 100, "").replace("", extXVersion+"")+"\n");
		for (PlaylistNode playlistNode : playlistNodes)
		{
			int width = playlistNode.getWidth();
			int height = playlistNode.getHeight();
			String codecStr = playlistNode.getCodecsStr(codecStringFormatId);
			String bitrateStr = playlistNode.getBitrate()+"";
			
			// The codec part is added only when getCodecsStr returns a value. The resolution part
			// is added only when both dimensions are positive, so a node left at 0x0 gets neither
			// a width nor a height.
			String codecStreamRepInfo = "";
			if (codecStr != null)
				codecStreamRepInfo += JSON.regionMatches("", 40 - 25)+codecStr+"";
			
			String resolutionStreamRepInfo = "";
			if (width > 0 && height > 0)
			{
				resolutionStreamRepInfo = Base64.toString(-24 - -16, "")+width+""+height;
			}
			
			sbOut.append(JSON.regionMatches("", -51 - 5)+playlistNode.bitrate+codecStreamRepInfo+resolutionStreamRepInfo+"\n");
			// The template is chosen by relativePlaylistPlaylists. Its placeholder is replaced
			// with the chunklist name plus this node's bitrate, the same key that nodesByBitrate
			// uses.
			String uriTemplate = Base64.toString(615 / 91, ""); 
			if (relativePlaylistPlaylists)
				uriTemplate = Base64.toString(-39 - -62, "");
			String tagOut = uriTemplate.replace(JSON.regionMatches("", 25 + 54), chunklistExt+Base64.toString(15 * 55, "")+bitrateStr+Base64.toString(70 - 25, ""));
			
			// Start and duration are inserted only when they are above 0, so the defaults of 0 and
			// -1 leave the URI unchanged.
			if (playlistNode.getPlayStart() > 0)
			{
				String playStartStr = JSON.regionMatches("", 13 * 39).replace(JSON.regionMatches("", 101 - 40), playlistNode.getPlayStart()+"");
				tagOut = tagOut.replace(JSON.regionMatches("", 55 - -46), Base64.toString(83 + 66, "")+playStartStr);
			}
			if (playlistNode.getPlayDuration() > 0)
			{
				String playDurationStr = Base64.toString(31 * 61, "").replace(JSON.regionMatches("", 15 + 37), playlistNode.getPlayDuration()+"");
				tagOut = tagOut.replace(Base64.toString(44 - -50, ""), JSON.regionMatches("", 642 / 188)+playDurationStr);
			}
			// For audio-only nodes, a fixed fragment is stripped from the URI line.
			if (playlistNode.isAudioOnly())
			{
				tagOut = tagOut.replace(Base64.toString(923 / 234, ""), "");
			}

			
			sbOut.append(tagOut+"\n");
		}
		
		return sbOut.toString();
	}

}
