/*
 * Builds and serves the index of one requested stream over several bitrate renditions. Video and
 * audio entries are registered through addVideoEntry and addAudioEntry; indexFile opens them and
 * re-keys them by bitrate text, getPlaylistStr renders a text playlist from the primary entries'
 * media info and fragment maps, and getFragment hands out packet fragments by type and key. init
 * must run first, because it sets the session, application context, protocol versions and optional
 * PlayReady key info that later calls read. The entry maps and primary keys are shared state that
 * indexFile replaces; only getFragment reads them under fragLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";
	
	protected String titleStr = "";
	
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
    protected IMediaStream stream = null;
    
	/**
	 * Both maps are keyed by registration name until indexFile replaces them with maps keyed by
	 * bitrate text; HashMap iteration order is not insertion order, which is why videoOrder
	 * exists.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Registration order of video names, used by indexFile to pick the primary video and rebuild
	 * the map; after indexFile it still holds the registration names, not the bitrate keys.
	 */
	protected List<String> videoOrder = new ArrayList<String>();	
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	protected String contextStr = "";
	
    /**
     * Defaults of 2 and 1 that init may override from properties; a major version of 2 or more
     * selects the alternative line layouts in getPlaylistStr.
     */
    protected int smoothStreamingMediaMajorVersion = 2;
    protected int smoothStreamingMediaMinorVersion = 1;

    protected IHTTPStreamerSession httpStreamerSession = null;
    
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Stored by init only; the playlist reads each entry's own play start and duration instead of
	 * these.
	 */
	protected long playStart = 0;
	protected long playDuration= -1;

	/**
	 * Stays -1 unless setIndexVideoStartTimecode is called; nothing in this class reads it.
	 */
	protected long indexVideoStartTimecode = -1;
	
	/**
	 * Held only by getFragment; indexFile swaps the maps without taking it.
	 */
	protected Object fragLock = new Object();
	
	/**
	 * Always a one-element list holding streamName, which is still null before init.
	 */
	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		names.add(streamName);
		return names;
	}

	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration)
	{	
	   	this.appContext = appContext;
	   	this.appInstance = appContext.getAppInstance();
	   	this.streamExt = streamExt;
	   	this.streamName = streamName;

    	this.httpStreamerSession = httpStreamerSession;
    	this.playStart = playStart;
    	this.playDuration = playDuration;
    	
    	WMSProperties contextProperties= appContext.getProperties();
    	WMSProperties appInstanceProperties = this.appInstance.getProperties();
      	
		// Each version is read first from the context properties and then from the application
		// instance properties, with the context result as the default, so an instance setting
		// wins; with neither set, the field initialisers 2 and 1 remain.
		smoothStreamingMediaMajorVersion = contextProperties.getPropertyInt(JSON.regionMatches("", 171 / 45),smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = contextProperties.getPropertyInt(Base64.toString(128 / 36, ""),smoothStreamingMediaMinorVersion);

		smoothStreamingMediaMajorVersion = appInstanceProperties.getPropertyInt(Base64.toString(-31 - 54, ""),smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appInstanceProperties.getPropertyInt(Base64.toString(-50 - -20, ""),smoothStreamingMediaMinorVersion);

		// Used only to label the log line written by setPlayReadyKeyInfo.
		contextStr = this.appInstance.getApplication().getName()+ "" + this.appInstance.getName() + ""+streamName;
		
		// When no key info is found for the stream, an empty one is created so the module hook
		// below can fill it; if the hook leaves it incomplete, it becomes null, and no encryptors
		// are built.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();

		// The cast requires the session passed to init to be a HTTPStreamerSessionSmoothStreamer,
		// otherwise a ClassCastException ends init before the key info is set.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, keyInfo);
		
		if (!keyInfo.isComplete())
			keyInfo = null;

		setPlayReadyKeyInfo(keyInfo);
	}
	
	/**
	 * With non-null key info, builds two separate encryptors, one for audio and one for video,
	 * each initialised from the same key info, and logs the algorithm and key id. With null, only
	 * the key info field is cleared, and encryptors from an earlier call stay in place.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		if (playReadyKeyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo);
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo);
			
	        WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).info(Base64.toString(61 - 48,"") + contextStr+ Base64.toString(60 + 56,"") + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + JSON.regionMatches("", 640 / 212) + playReadyKeyInfo.getKeyIdAsString());
      }
		
	}
	
	/**
	 * Registering the same name twice replaces the map value but appends the name to videoOrder
	 * again; only the first name ever registered becomes the primary video.
	 */
	protected void addVideoEntry(String name, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		videoEntries.put(name, entry);
		entry.setStreamerIndex(this);
		entry.setVideo(true);
		videoOrder.add(name);
		
		if (this.primaryVideo == null)
			this.primaryVideo = name;
	}

	/**
	 * Audio keeps no order list; primaryAudio is the first name registered, and indexFile later
	 * opens and keeps only that one audio entry.
	 */
	protected void addAudioEntry(String name, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		audioEntries.put(name, entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);
		if (this.primaryAudio == null)
			this.primaryAudio = name;
	}

	/**
	 * Opens the entries and rebuilds both maps keyed by bitrate text, then numbers them. The
	 * primary audio entry is fetched before anything is opened, because the audio map is replaced
	 * later.
	 */
	public void indexFile()
	{
		int lastAudioEntryCount = audioEntries.size();
		int lastVideoEntryCount = videoEntries.size();
		
		// With no entries at all, nothing is opened and the maps keep their registration keys.
		if (lastAudioEntryCount == 0 && lastVideoEntryCount == 0)
			return;
			
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;

		if (primaryAudio != null)
			audioEntry = audioEntries.get(primaryAudio);

		List<String> removeVids = new ArrayList<String>();
		
		// Every video entry is opened through indexEntry; one that no longer reports isVideo after
		// opening is collected and removed afterwards, so the map is not changed while it is being
		// iterated.
		for(String key : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(key);
			indexEntry(videoEntry);
			if (!videoEntry.isVideo())
				removeVids.add(key);
		}

		if (removeVids.size() > 0)
		{
			for(String key : removeVids)
				videoEntries.remove(key);
			
			// The primary becomes the first name in videoOrder that survived, or null if none did;
			// the rebuild below resets it again from the same order.
			primaryVideo = null;
			for(String key : videoOrder)
				if (videoEntries.containsKey(key))
				{
					primaryVideo = key;
					break;
				}
		}

		// The cast requires appContext to be a HTTPStreamerApplicationContextSmoothStreamer.
		boolean isSmoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
		
		// Only the primary audio entry is opened and kept; every other registered audio entry
		// leaves audioEntries here without being opened or closed.
		if (audioEntry != null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> rawEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry> ();
			primaryAudio = null;

			indexEntry(audioEntry);

			if (audioEntry.isAudio())
			{
				// The key is the measured bitrate, replaced by the configured one when SMIL
				// bitrates are enabled and one exists; an entry bitrate above 0 takes precedence
				// over the playlist bitrate. Example: measured 128000, entry bitrate 0, playlist
				// "96000" gives key "96000" with the flag on and "128000" with it off.
				int ab = audioEntry.getMediaInfoAudio().getAudioBitrate();
				// An entry whose measured bitrate is 0 or less is left out, leaving audioEntries
				// empty and primaryAudio null.
				if (ab > 0)
				{
					String bitrateStr = ab + "";
					String smilBitrateStr = null;
					int entryAudioBitrate = audioEntry.getEntryBitrateAudio();
					if (entryAudioBitrate > 0)
						smilBitrateStr = entryAudioBitrate + "";
					else if (audioEntry.getPlaylistBitrate() != null)
						smilBitrateStr = audioEntry.getPlaylistBitrate();
						
					if (isSmoothStreamingUseSMILBitrates && smilBitrateStr != null)
						bitrateStr = smilBitrateStr;
					
					rawEntries.put(bitrateStr, audioEntry);
					
					if (primaryAudio == null)
						primaryAudio = bitrateStr;
				}
			}

			// Replaces the map even when it is empty, so rejected audio disappears from every
			// later lookup.
			audioEntries = rawEntries;
		}
		
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> rawVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry> ();
		 
		primaryVideo = null;
		// Walks registration order so the first usable rendition becomes primary; names removed
		// above return null and are skipped.
		for(String bitrateStr : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(bitrateStr);
	
			if (videoEntry == null)
				continue;
		
			// Uses the same key rule as audio; two renditions that resolve to the same bitrate
			// text collide, the later one in videoOrder overwrites the earlier in the map, and
			// primaryVideo keeps the first key.
			int vb = videoEntry.getMediaInfoVideo().getVideoBitrate();
			// Renditions with a video bitrate of 0 or less are dropped from the rebuilt map.
			if (vb > 0)
			{
				String bitrateStr2 = vb + "";
				String smilBitrateStr = null;
				int entryVideoBitrate = videoEntry.getEntryBitrateVideo();
				if (entryVideoBitrate > 0)
					smilBitrateStr = entryVideoBitrate + "";
				else if (videoEntry.getPlaylistBitrate() != null)
						smilBitrateStr = videoEntry.getPlaylistBitrate();

				if (isSmoothStreamingUseSMILBitrates && smilBitrateStr != null) 
					bitrateStr2 = smilBitrateStr;
				
				rawVideoEntries.put(bitrateStr2, videoEntry);
				
				if (primaryVideo == null)
					primaryVideo = bitrateStr2;				
			}
		}

		videoEntries = rawVideoEntries;
		
		assignEntryIndices();
	}
	
	/**
	 * Numbers the entries of each map separately from 0 in HashMap iteration order, so audio and
	 * video both start at 0 and the numbers follow neither bitrate nor registration order.
	 */
	private final void assignEntryIndices()
	{
		int index = 0;

		index = 0;
		for(String key : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
			entry.setIndex(index++);
		}

		index = 0;
		for(String key : audioEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = audioEntries.get(key);
			entry.setIndex(index++);	
		}
	}
	
	/**
	 * Opens the entry with this index's session, instance and protocol versions; callers here
	 * ignore the result and check isVideo or isAudio instead.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(this.httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return entry.isOpen();
	}

	/**
	 * The HashSet collapses an entry present in both maps into one element, so close closes it
	 * once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		entries.addAll(videoEntries.values());
		entries.addAll(audioEntries.values());
		return entries;
	}

	/**
	 * An exception from any entry's close is swallowed so the remaining entries still close;
	 * clearing the set leaves the maps holding the closed entries.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();
		for(HTTPStreamerSmoothStreamerIndexEntry entry : entries)
		{
			try {
				entry.close();
			} 
			catch (Exception e) {}
		}
		entries.clear();
	}
	
	public void open()
	{
		
	}
	
	/**
	 * Renders the playlist text from the primary video and audio entries: a header with the
	 * versions and overall duration, then an audio section, a video section and an optional
	 * protection section. When videoEntries or audioEntries is non-empty, its primary key must map
	 * to an entry, which indexFile ensures; otherwise the lookups below yield null.
	 */
	public String getPlaylistStr()
	{
		StringBuffer content = new StringBuffer();
	    	    
		content.append(Base64.toString(71 + 119,""));

		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;

		SmoothStreamingMediaInfoVideo videoInfo = null;
		SmoothStreamingMediaInfoAudio audioInfo = null;
		// Protection media info is taken from the primary video entry, then overwritten from the
		// primary audio entry when it has some; an entry that decrypts sets it back to null, so
		// the audio entry decides whenever it carries media info.
		PlayReadyMediaInfo prMediaInfo = null;

		// Ends as the larger of the video and audio durations, or 0 when neither section exists.
		long duration = 0;

		// compute video duration
		if (videoEntries.size() > 0)
		{
			videoEntry = videoEntries.get(primaryVideo);
			
			if (videoEntry.getPlayReadyMediaInfo() != null)
			{
				prMediaInfo  = videoEntry.getPlayReadyMediaInfo();
				if (videoEntry.isPlayReadyDecrypt())
					prMediaInfo = null;
			}
			videoInfo = videoEntry.getMediaInfoVideo();
			long videoDuration = videoInfo.getVideoTrackDuration();
			
			// Under a play window, the duration runs from the first fragment's timecode to the
			// last fragment's end timecode, or to the track duration when that end is negative.
			// Example: first timecode 20000000, end -1, track 100000000 gives 80000000.
			if (videoEntry.getPlayStart() > 0 || videoEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFragMap = videoEntry.getVideoFrags();
				if (videoFragMap.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = videoFragMap.get(videoFragMap.firstKey());
					SmoothStreamerIndexBaseFrag lastFrag = videoFragMap.get(videoFragMap.lastKey());
					long lastTimecode = lastFrag.endTimecode < 0 ? videoDuration : lastFrag.endTimecode;
					videoDuration = lastTimecode - firstFrag.timecode;
				}
			}
			
			if (videoDuration > duration)
				duration = videoDuration;
		}		
		
		// compute audio duration

		if (audioEntries.size() > 0)
		{
			audioEntry = audioEntries.get(primaryAudio);
			
			if (audioEntry.getPlayReadyMediaInfo() != null)
			{
				prMediaInfo = audioEntry.getPlayReadyMediaInfo();
				if (audioEntry.isPlayReadyDecrypt())
					prMediaInfo = null;
			}
			audioInfo = audioEntry.getMediaInfoAudio();
			long audioDuration = audioInfo.getAudioTrackDuration();
			
			if (audioEntry.getPlayStart() > 0 || audioEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFragMap = audioEntry.getAudioFrags();
				if (audioFragMap.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = audioFragMap.get(audioFragMap.firstKey());
					SmoothStreamerIndexBaseFrag lastFrag = audioFragMap.get(audioFragMap.lastKey());
					long lastTimecode = lastFrag.endTimecode < 0 ? audioDuration : lastFrag.endTimecode;
					audioDuration = lastTimecode - firstFrag.timecode;					
				}
			}
			
			if (audioDuration > duration)
				duration = audioDuration;
		}
				
		content.append(JSON.regionMatches("", 19 * 5) + smoothStreamingMediaMajorVersion+ Base64.toString(73 + 102,"") + smoothStreamingMediaMinorVersion+ Base64.toString(13 + 106,"") + duration + Base64.toString(26 + 98,"") + "\n");

		if (audioEntry != null)
		{
			String audioParams = "";
			
			// The start is added when positive and the duration when positive, with a separator
			// only when both are present; a non-empty result gets a prefix, and an empty one is
			// replaced by a fixed text.
			long startParam = audioEntry.getPlayStart();
			long durationParam = audioEntry.getPlayDuration();

			if (startParam > 0)
			{
				if (audioParams.length() > 0)
					audioParams = audioParams + JSON.regionMatches("", 13 - -4);

				audioParams = audioParams + Base64.toString(-6 - -5,"") + startParam;
			}
			if (durationParam > 0)
			{
				if (audioParams.length() > 0)
					audioParams = audioParams + JSON.regionMatches("", -47 - -35);
				
				audioParams = audioParams + Base64.toString(63 * 41,"") + durationParam;
			}
			if (audioParams.length() > 0)
				audioParams = (JSON.regionMatches("", 127 - 64) +  audioParams);
			else
				audioParams = JSON.regionMatches("", 37 * 5);
			
			// The layout for major version 2 or more also writes the number of audio renditions;
			// both layouts write the fragment count of the primary audio entry.
			if (smoothStreamingMediaMajorVersion >= 2)
				content.append(Base64.toString(1007 / 246,"")+ audioEntry.getAudioFrags().size()+ Base64.toString(146 / 32,"") + audioEntries.size()+ Base64.toString(76 - 11,"") + JSON.regionMatches("", 115 + 26) + Base64.toString(19 - -20,"")+audioParams + JSON.regionMatches("", 59 * 13)+ "" + "\n");
			else
			{
				content.append(Base64.toString(448 / 81,"")+ audioEntry.getAudioFrags().size()+ Base64.toString(100 + 18,"") + Base64.toString(-21 - 13,"") + Base64.toString(45 * 63,"") + audioParams + Base64.toString(41 * 51,"") + "\n");
			}

			// One line per audio rendition, with the map key written as its bitrate; wave format
			// data is added as hex only when present, under an attribute name that depends on the
			// version.
			for(String key : audioEntries.keySet())
			{
				SmoothStreamingMediaInfoAudio mediaInfoAudio = audioEntries.get(key).getMediaInfoAudio();

				String bitrate = key;

				String waveFormatExStr = "";
				if (mediaInfoAudio.getAudioWaveFormatEx() != null)
				{
					String waveFormatExStrAttr = smoothStreamingMediaMajorVersion >= 2 ?  Base64.toString(18 + 67,"") : Base64.toString(36 + 118,"");
					waveFormatExStr = " " + waveFormatExStrAttr + Base64.toString(58 + 37,"") + BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()) + "";
				}
				
				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String audioFourCC = mediaInfoAudio.getAudioFourCC();
					content.append(Base64.toString(105 + 115,"") + bitrate + Base64.toString(605 / 113,"")+audioFourCC+ Base64.toString(57 * 35,"") + mediaInfoAudio.getAudioSamplingRate() + JSON.regionMatches("", 35 * 19)+mediaInfoAudio.getAudioChannels() + JSON.regionMatches("", -65 - -7)+mediaInfoAudio.getAudioBitsPerSample() + JSON.regionMatches("", 1016 / 222)+mediaInfoAudio.getAudioPacketSize() + Base64.toString(-51 - 35,"") + mediaInfoAudio.getAudioTag() + ""+waveFormatExStr + Base64.toString(11 * 7,"") + "\n");
				}
				else
					content.append(JSON.regionMatches("", 66 + 37)+bitrate + ""+waveFormatExStr + JSON.regionMatches("", 5 * 45)+"\n");
			}
			
			// Chunk durations: each fragment after the first writes the gap since the previous
			// timecode, and the last also writes its own length, from its end timecode when
			// positive, else from the track duration, clamped at 0. Example: timecodes 0, 20, 40
			// with track 55 write 20, 20, 15; a single fragment writes only the final length.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFragMap = audioEntry.getAudioFrags();
			if (audioFragMap.size() > 0)
			{
				long lastTimecode = -1;
				
				for(Long timecode : audioFragMap.keySet())
				{
					SmoothStreamerIndexBaseFrag frag = audioFragMap.get(timecode);
					
					long d = 0;
					if (timecode.equals(audioFragMap.firstKey()))
					{
						lastTimecode = frag.timecode;
					}
					else
					{
						d = frag.timecode - lastTimecode;
						lastTimecode = frag.timecode;

						// output previous duration
						content.append(Base64.toString(-61 - 61,"") + d + JSON.regionMatches("", 29 * 63)+"\n");					
					}
					
					// output last duration in fragment list
					if (timecode.equals(audioFragMap.lastKey()))
					{
						if (frag.endTimecode > 0)
							d = frag.endTimecode - lastTimecode;
						else	
							d = audioInfo.getAudioTrackDuration() - lastTimecode;
						if (d < 0)
							d = 0;
						
						content.append(JSON.regionMatches("", 63 * 41) + d + Base64.toString(5 * 33,"") + "\n");
					}
				}
			}
			
			content.append(JSON.regionMatches("", 105 - 10));
		}
		
		if (videoEntry != null)
		{
			int videoWidth = 0;
			int videoHeight = 0;
			int displayWidth = 0;
			int displayHeight = 0;
			
			// The header dimensions come from the rendition with the largest width times height;
			// on equal areas, the first in HashMap order is kept, and if every area is 0, all four
			// stay 0.
			int maxArea = 0;
			for(String key : videoEntries.keySet())
			{
				SmoothStreamingMediaInfoVideo tmpMediaInfoVideo = videoEntries.get(key).getMediaInfoVideo();
				
				int area = tmpMediaInfoVideo.getVideoWidth() * tmpMediaInfoVideo.getVideoHeight();
				
				if (area > maxArea)
				{
					maxArea = area;
					videoWidth = tmpMediaInfoVideo.getVideoWidth();
					videoHeight = tmpMediaInfoVideo.getVideoHeight();
					displayWidth = tmpMediaInfoVideo.getDisplayWidth();
					displayHeight = tmpMediaInfoVideo.getDisplayHeight();
				}
			}
			
			String videoParams = "";
			
			long startParam = videoEntry.getPlayStart();
			long durationParam = videoEntry.getPlayDuration();

			if (startParam > 0)
			{
				if (videoParams.length() > 0)
					videoParams = videoParams + Base64.toString(114 + 37,"");

				videoParams = videoParams + Base64.toString(-23 - -4,"") + startParam;
			}
			if (durationParam > 0)
			{
				if (videoParams.length() > 0)
					videoParams = videoParams + Base64.toString(521 / 121,"");
				
				videoParams = videoParams + JSON.regionMatches("", 335 / 64) + durationParam;
			}
			if (videoParams.length() > 0)
				videoParams = (Base64.toString(8 - -14,"") +  videoParams);
			else
				videoParams = Base64.toString(49 - -54,"");
			
			// The layout for major version 2 or more writes the rendition count and the largest
			// coded and display sizes; the older one writes the primary rendition's fourCC
			// instead.
			if (smoothStreamingMediaMajorVersion >= 2)
				content.append(JSON.regionMatches("", 44 + 3)+ videoEntry.getVideoFrags().size()+ JSON.regionMatches("", 63 - -20) + videoEntries.size() +  Base64.toString(7 * 17,"")+ videoWidth+ Base64.toString(28 - 12,"") + videoHeight+ Base64.toString(32 - -28,"") + displayWidth + Base64.toString(43 - 12,"")+ displayHeight + Base64.toString(590 / 91,"") + Base64.toString(59 * 9,"") + Base64.toString(610 / 191,"")  +videoParams + Base64.toString(607 / 167,"")+ "" + "\n");			
			else
				content.append(JSON.regionMatches("", 23 * 43)+videoInfo.getVideoFourCC() + JSON.regionMatches("", 972 / 170)+videoEntry.getVideoFrags().size()+ Base64.toString(-51 - -14,"") + JSON.regionMatches("", 1 - -16) + JSON.regionMatches("", -4 - 10) +videoParams + Base64.toString(31 * 51,"")+ "\n");

			// Counts video lines in map iteration order; only the version 2 layout writes the
			// counter into each line, while the older one just increments it.
			int ii = 0;
			for(String key : videoEntries.keySet())
			{
				SmoothStreamingMediaInfoVideo mediaInfoVideo = videoEntries.get(key).getMediaInfoVideo();
				
				String bitrate = key;
				
				String videoCodecStr = "";
				if (mediaInfoVideo.getVideoCodecPrivateData() != null)
					videoCodecStr = JSON.regionMatches("", -38 - 60)+BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";

				String videoFourCC2 = mediaInfoVideo.getVideoFourCC();
				// One particular fourCC value is replaced by the context's H264 codec id; the cast
				// requires the context type used in indexFile.
				if (appContext != null && Base64.toString(37 * 53,"").equals(videoFourCC2))
					videoFourCC2 = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();

				if (smoothStreamingMediaMajorVersion >= 2)
					content.append(JSON.regionMatches("", 53 * 11) + ii++ + Base64.toString(102 - 50,"") + bitrate + JSON.regionMatches("", 31 * 17)+videoFourCC2 + JSON.regionMatches("", 917 / 146)+mediaInfoVideo.getVideoWidth() + Base64.toString(-24 - -64,"") + mediaInfoVideo.getVideoHeight() + ""+videoCodecStr + JSON.regionMatches("", -63 - 17)+"\n");
				else
				{
					content.append(Base64.toString(31 * 25,"") + bitrate + JSON.regionMatches("", 49 - 19)+videoFourCC2 + Base64.toString(5 + 108,"") + mediaInfoVideo.getVideoWidth() + JSON.regionMatches("", 13 * 21)+mediaInfoVideo.getVideoHeight() + ""+videoCodecStr + JSON.regionMatches("", -15 - 31)+"\n");
					ii++;
				}
			}
			
			// Same chunk duration rule as for audio, falling back to the primary video track
			// duration for the last fragment.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFragMap = videoEntry.getVideoFrags();
			if (videoFragMap.size() > 0)
			{
				long lastTimecode = -1;
				
				for(Long timecode : videoFragMap.keySet())
				{
					SmoothStreamerIndexBaseFrag frag = videoFragMap.get(timecode);
					
					long d = 0;
					if (timecode.equals(videoFragMap.firstKey()))
					{
						lastTimecode = frag.timecode;
					}
					else
					{
						d = frag.timecode - lastTimecode;
						lastTimecode = frag.timecode;

						// output previous duration
						content.append(JSON.regionMatches("", 647 / 202) + d + Base64.toString(35 - 59,"")+ "\n");					
					}
					
					// output last duration in fragment list
					if (timecode.equals(videoFragMap.lastKey()))
					{
						if (frag.endTimecode > 0)
							d = frag.endTimecode - lastTimecode;
						else	
							d = videoInfo.getVideoTrackDuration() - lastTimecode;
						if (d < 0)
							d = 0;
						
						content.append(Base64.toString(481 / 119,"") + d + JSON.regionMatches("", 1199 / 184)+ "\n");
					}
				}
			}
			
			content.append(JSON.regionMatches("", 12 + 34));
		}

		// Media info from an entry takes precedence over this index's key info; the system id
		// attribute is written only when its text exists, and the header bytes are Base64 encoded
		// in both branches.
		if (prMediaInfo != null)
		{
			String systemId = "";
			String systemIdStr = prMediaInfo.getSystemIdAsString();
			if (systemIdStr != null)
				systemId = JSON.regionMatches("", 27 * 9) + systemIdStr + "";
			
			String protectionHeaderFieldDataStr = "";
			byte[] protectionHeaderFieldData = prMediaInfo.getExtraData();
			if (protectionHeaderFieldData != null)
				protectionHeaderFieldDataStr = Base64.encodeBytes(protectionHeaderFieldData, 8);
			
			content.append(Base64.toString(30 - 35,""));
			
			content.append(Base64.toString(31 + 89,"") + systemId + ""+ protectionHeaderFieldDataStr +
			   		   Base64.toString(-22 - -18,"") +"\n");

			content.append(JSON.regionMatches("", -57 - -36));
		}
		else if (this.playReadyKeyInfo != null)
		{
			String protectionHeaderFieldDataStr = "";
			byte[] protectionHeaderFieldData = this.playReadyKeyInfo.getProtectionHeaderBytes();
			if (protectionHeaderFieldData != null)
				protectionHeaderFieldDataStr = Base64.encodeBytes(protectionHeaderFieldData, 8);
			
			content.append(Base64.toString(1153 / 216,""));
			
			content.append(Base64.toString(51 - -12,"")+protectionHeaderFieldDataStr+Base64.toString(66 + 3,"")+"\n");
			
			content.append(JSON.regionMatches("", 3 * 29));
		}
		
		content.append(Base64.toString(38 + 86,""));

		String playListStr = content.toString();
		return playListStr;
	}

	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Returns null for any type other than 8 or 9 and for a missing key; the key is the decimal
	 * text of index, so it matches only map keys in that exact form. The lookup and the fragment
	 * fetch both run under fragLock, so concurrent callers are serialised.
	 */
	public PacketFragmentList getFragment(int type, int index, long clientID, boolean isPreparing)
	{
		PacketFragmentList packetFragmentList = null;
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;

		synchronized(fragLock)
		{
			// 8 = audio, 9 = video
			if (type == 8)
			{
				indexEntry = audioEntries.get(index+"");
				if (indexEntry != null)
					packetFragmentList = indexEntry.getAudioFragment(clientID, isPreparing);
			}
			else if (type == 9)
			{				
				indexEntry = videoEntries.get(index+"");
				if (indexEntry != null)
					packetFragmentList = indexEntry.getVideoFragment(clientID, isPreparing);
			}	
		}
		
		return packetFragmentList;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return this.httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}
	
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return this.appContext;
	}
}
