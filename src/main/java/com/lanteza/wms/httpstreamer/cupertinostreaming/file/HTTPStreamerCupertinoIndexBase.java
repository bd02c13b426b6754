/*
 * Builds an HLS-style media playlist from an ordered list of index items and serves numbered
 * chunks from that list, leaving chunk filling to subclasses through fillChunk. The session-level
 * init stores the session, stream name and play window and reads the relative-URI flags from
 * application-context and application-instance properties. getPlaylistStr calls the no-argument
 * init, which reads the target chunk duration once, then walks the items twice: first for the
 * largest whole-second duration, then to write key tags, per-item durations and chunk URIs.
 * Sequence numbers in the URIs start at 1, and getChunk maps them back to items by subtracting
 * one.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * Kept in playback order; position p is published as sequence number p+1 and fetched by
	 * getChunk with that number.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>(); 
	protected String titleStr = "";
	protected CupertinoEncInfo encInfo = null;
	
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Milliseconds; getPlaylistStr divides by 1000 for the target duration.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * True until the no-argument init has read its properties, so those lookups happen at most
	 * once per index.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	protected int streamMode = 1;
	protected int audioBitrate = -1;
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected double duration = 0.0;
	protected WMSProperties properties = new WMSProperties();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String closeCommand, String streamExt, String streamName,long playStart, long playDuration, TimedTextRequest timedTextRequest)
	{
		// Each later lookup below passes the current value as its default, so a key missing from
		// one property set keeps the earlier result, and an application-instance value read after
		// an application-context value wins.
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.timedTextRequest = timedTextRequest;

		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);
		
		WMSProperties props1 = appContext.getProperties();
		WMSProperties props2 = appInstance.getProperties();

		relativePlaylistItems = props1.getPropertyBoolean(Base64.toString(-3-(-38), ""), relativePlaylistItems);
		relativePlaylistItems = props2.getPropertyBoolean(Base64.toString(43*37, ""), relativePlaylistItems);

		relativePlaylistItems = props1.getPropertyBoolean(Base64.toString(27*3, ""), relativePlaylistItems);
		relativePlaylistItems = props2.getPropertyBoolean(JSON.regionMatches("", -54-(-10)), relativePlaylistItems);

		relativePlaylistPlaylists = props1.getPropertyBoolean(Base64.toString(63*59, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = props2.getPropertyBoolean(JSON.regionMatches("", 168/36), relativePlaylistPlaylists);

		relativePlaylistPlaylists = props1.getPropertyBoolean(JSON.regionMatches("", 1621/252), relativePlaylistPlaylists);
		relativePlaylistPlaylists = props2.getPropertyBoolean(JSON.regionMatches("", -48-(-55)), relativePlaylistPlaylists);
	}
	
	public String getStreamNameByBitrate(long bitrate) {
		return streamName;
	}

	/**
	 * Resolves a play alias through the application instance, then splits off the extension with
	 * ModuleUtils. When the name lacks the allowExt marker and slashIndex is found, only the part
	 * before slashIndex is kept. A null from alias resolution is returned unchanged.
	 */
	protected String adjustStreamName(String streamNameStr)
	{
		String ext = "";
		String extSep = JSON.regionMatches("", 14-59);
		streamNameStr = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameStr, httpStreamerSession);
		if (streamNameStr != null)
		{
			String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamNameStr, extSep);
			streamNameStr = streamNameParts[0];
			ext = streamNameParts[1];
			
			boolean allowExt = streamNameStr.indexOf(JSON.regionMatches("", -51-(-20))) >= 0;
			int slashIndex = streamNameStr.indexOf("");
			
			if (!allowExt && slashIndex >= 0)
			{
				String subfolder = streamNameStr.substring(slashIndex+1);
				streamNameStr = streamNameStr.substring(0,slashIndex);
			}
		}
		return streamNameStr;
	}

	
	public void close()
	{
	}

	public void open()
	{
	}
	
	public IHTTPStreamerApplicationContext getApplicationContext() {
		return appContext;
	}

	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}

	/**
	 * Unlike getStreamNamesRaw, this passes the name through adjustStreamName and returns an empty
	 * list when that yields null.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		String streamNameStr = adjustStreamName(streamName);
		if (streamNameStr != null)
			streamNames.add(streamNameStr);
		return streamNames;
	}

	public List<Long> getStreamBitrates()
	{
		// Both bitrates default to -1, so an index with neither set reports -2 here.
		List<Long> streamBitrates = new ArrayList<Long>();
		streamBitrates.add(Long.valueOf(videoBitrate+audioBitrate));
		return streamBitrates;
	}
	
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkStr, boolean getData)
	{
		LiveStreamPacketizerCupertinoChunk cupertinoChunk = null;
		// Chunk numbers are 1-based, so chunk 3 maps to items.get(2). A number of 0 or below, or
		// one past the last item, yields null.
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkStr);
		if (chunkIndex > 0)
		{
			IHTTPStreamerCupertinoIndexItem item = null;
			if (chunkIndex-1 < items.size())
				item = items.get(chunkIndex-1);
			if (item != null)
			{
				cupertinoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				fillChunk(item,cupertinoChunk,getData);
			}
		}
		
		return cupertinoChunk;
	}
	
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk cupertinoChunk, boolean getData);

	/**
	 * Runs only on the first call. The four lookups go from context to HTTP-streamer properties in
	 * turn, each defaulting to the value so far, so the last key present sets chunkDurationTarget.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties props1 = appContext.getProperties();
			WMSProperties props2 = appContext.getAppInstance().getHTTPStreamerProperties();
			chunkDurationTarget = props1.getPropertyInt(JSON.regionMatches("", 1452/251), chunkDurationTarget);
			chunkDurationTarget = props2.getPropertyInt(JSON.regionMatches("", 55*17), chunkDurationTarget);
			chunkDurationTarget = props1.getPropertyInt(Base64.toString(37-7, ""), chunkDurationTarget);
			chunkDurationTarget = props2.getPropertyInt(Base64.toString(1133/238, ""), chunkDurationTarget);
			init = false;
		}
		
	}

	/**
	 * Returns null when the item has no encryption info, when its method is not reported in the
	 * playlist, or when a key-header method has no URL. Otherwise it returns the line
	 * getPlaylistStr writes before the item's URI.
	 */
	private final String buildEncKeyTag(IHTTPStreamerCupertinoIndexItem item)
	{
		String encKeyTag = null;
		
		CupertinoEncInfo encInfo = item.getEncInfo();
		
		if (encInfo != null)
		{
			int method = encInfo.getEncMethod();
			if (CupertinoEncInfo.isMethodReportedInPlaylist(method))
			{
				if (CupertinoEncInfo.isMethodReportedWithKeyHeader(method))
				{
					String encURL = encInfo.getEncUrl();
					if (encURL == null)
						return encKeyTag;
					
					String attributes = "";
					
					// Optional attributes, IV as hex, key format and format version, are appended
					// in that order and only when present.
					byte[] encIVBytes = encInfo.getEncIVBytes();
					if (encIVBytes != null)
						attributes += JSON.regionMatches("", 54-5) + BufferUtils.encodeHexString(encIVBytes);

					if (encInfo.getEncKeyFormat() != null)
						attributes += Base64.toString(-5-13, "") + encInfo.getEncKeyFormat() + "";

					if (encInfo.getEncKeyFormatVersion() != null)
						attributes += Base64.toString(57*17, "") + encInfo.getEncKeyFormatVersion() + "";
					
					encKeyTag = Base64.toString(15*29, "").replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + attributes + "\n";

					String encURLOverride = "";
					
					if (encURL.indexOf("") >= 0)
						encURLOverride = "";
					
					
					// The template placeholder is replaced by the key URL, so the tag carries this
					// item's own key location.
					encKeyTag = encKeyTag.replace(Base64.toString(37*27, ""), encURL + encURLOverride + Base64.toString(1312/232, ""));
					
				}
				// Checked after the key-header branch. When both apply and a header is present,
				// this result replaces the tag built above.
				if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(method))
				{
					String encKeyHeader = encInfo.getEncPlayReadyHeader();
					
					if (encKeyHeader != null)
					{
						String attributes = "";
						
						byte[] encIVBytes = encInfo.getEncIVBytes();
						if (encIVBytes != null)
							attributes += Base64.toString(28+115, "") + BufferUtils.encodeHexString(encIVBytes) + "\n";
	
						encKeyTag = attributes + JSON.regionMatches("", 12+121).replace("", encKeyHeader) + "\n";
					}
				}
			}
			
		}
		
		return encKeyTag;
	}
	
	public String getPlaylistStr(boolean isMasterPlaylist)
	{
		init();

		StringBuffer playlistSB = new StringBuffer();
		
		
		// Integer division happens before rounding, so 10500 ms gives 10, not 11.
		String targetDurationStr = Math.round(chunkDurationTarget/1000) + "";
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
		boolean hasFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
		boolean allStreamsPacketizeAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isPacketizeAllStreamsAsTS();

		playlistSB.append(Base64.toString(61-6, ""));
		if (extXVersion > 0)
			playlistSB.append(JSON.regionMatches("", -21-30).replace("", extXVersion + "") + "\n");
		
		// Falls back to 10 only if parsing fails. It is then raised to the longest rounded-up item
		// duration.
		long maxDuration = 10;
		try
		{
			maxDuration = Long.parseLong(targetDurationStr);
		}
		catch(Exception e)
		{
		}
		
		
		// Durations are measured from a running timecode that advances by whole seconds, not from
		// each item's own start. With a first start of 0 and stops at 10400 and 20100, the first
		// item is ceil(10.4)=11 and the timecode moves to 11000. The second is ceil(9.1)=10, so
		// maxDuration becomes 11.
		long chunkTimecode = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> i = items.iterator();
		if (items.size() > 0)
			chunkTimecode = items.get(0).getStartTimecode();

		while(i.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = i.next();
			int durationInSeconds = (int)Math.ceil(((double)(indexItem.getStopTimecode() - chunkTimecode))/1000.0f);
			// A zero or negative span still counts as one second, so the timecode keeps moving
			// forward.
			if (durationInSeconds <= 0)
				durationInSeconds = 1;
			if (durationInSeconds > maxDuration)
				maxDuration = durationInSeconds;
			chunkTimecode += durationInSeconds*1000;
		}
		
		playlistSB.append(Base64.toString(-37-(-32), "") + maxDuration + "" + "\n");
		playlistSB.append(Base64.toString(17*39, ""));
		
		long lastSeq = 0;
		String currentKeyTag = "";
		String queryStr = JSON.regionMatches("", 2-39);

		// The second pass restarts from the first item's start timecode so that the written
		// durations line up with the first pass.
		chunkTimecode = 0;
		i = items.iterator();
		if (items.size() > 0)
			chunkTimecode = items.get(0).getStartTimecode();

		while(i.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = i.next();

			// write out an enc tag only if it has changed from the last one
			String keyTag = buildEncKeyTag(indexItem);
			// Items sharing a key produce one tag, and the tag is written again only when the key
			// changes. A null tag leaves currentKeyTag as it was.
			if (keyTag != null && !keyTag.equals(currentKeyTag))
			{
				playlistSB.append(keyTag);
				currentKeyTag = keyTag;
			}

			
			String durationStr = "";
			if (hasFloatingPointDurations)
			{
				// Exact milliseconds are written, so 10400 gives 10.4, and the timecode advances
				// by the real span.
				long durationMS = (indexItem.getStopTimecode() - chunkTimecode);
				durationStr = durationMS/1000.0 + "";
				chunkTimecode += durationMS;
			}
			else
			{
				// Rounds rather than ceils, so the written value can be below the maximum from the
				// first pass. With the stops above, 10400 gives 10 and the timecode moves to
				// 10000. The next span, 10100, also gives 10.
				int chunkDuration = (int)Math.round((double)(indexItem.getStopTimecode() - chunkTimecode)/1000.0);
				if (chunkDuration <= 0)
					chunkDuration = 1;
				chunkTimecode += chunkDuration*1000;
				durationStr = chunkDuration + "";
			}
			
			// sequence number
			lastSeq++;

			String uriStr = relativePlaylistItems ? Base64.toString(-42-(-24), "") : JSON.regionMatches("", 9-20);
			
			int packetizeType = streamMode;
			
			// Only master-playlist requests choose the packetization from the audio codec. Other
			// requests use streamMode, and unlisted codec values also fall back to streamMode.
			if (isMasterPlaylist)
			{
				// pick the packetization mode from the audio codec
				switch(audioCodec)
				{
					case 1:
						packetizeType = 4;
						break;
					case 2:
						packetizeType = 2;
						break;
					case 10:
						packetizeType = 3;
						break;
				}
				
				// Overrides the codec-based choice for every item.
				if (allStreamsPacketizeAsTS)
					packetizeType = 1;
			}

			playlistSB.append(Base64.toString(39-31, "") + durationStr + "" + titleStr + "\n");
			// Fills the URI template with the query string, the sequence number and the file
			// extension for the chosen packetization type.
			playlistSB.append(uriStr.replace(Base64.toString(51-25, ""), "".replace(JSON.regionMatches("", -27-(-16)), queryStr).replace(Base64.toString(35-11, ""), lastSeq + "")).replace(Base64.toString(1081/190, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(packetizeType)) + "\n");
		}

		playlistSB.append(JSON.regionMatches("", 14-(-4)));

		return playlistSB.toString();
	}

	/**
	 * Returns the 0-based position. The chunk number published for this item is that position plus
	 * one.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}
	
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		// Returns null when index is past the end.
		if (index < items.size())
		{
			return items.get(index);
		}
		return null;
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
	 * Reflects only the index-level encInfo, not the per-item encryption info that buildEncKeyTag
	 * reads.
	 */
	public boolean isDoEncryption()
	{
		return encInfo != null;
	}

	public CupertinoEncInfo getEncInfo() {
		return encInfo;
	}


	public String getEncURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}


	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}


	public String getStreamName() {
		return streamName;
	}

	public int getStreamMode() {
		return streamMode;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	public int getAudioBitrate() {
		return audioBitrate;
	}
	
	/**
	 * Always 0 here, whatever retry is.
	 */
	public int getID3Bitrate(boolean retry)
	{
		return 0;
	}

	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public int getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec) {
		this.audioCodec = audioCodec;
	}

	/**
	 * These ID3 accessors all return null here.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}
	
	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	/**
	 * Video codecs come first, then the separator, then audio codecs. Returns null when neither
	 * codec string is available, and just one of them when the other is null.
	 */
	public String getCodecsStr(int codecFormatId)
	{
		String codecsStr = null;
		

		String audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecFormatId);
		String videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecFormatId);
		
		if (videoCodecsStr != null && audioCodecsStr != null)
			codecsStr = videoCodecsStr + Base64.toString(77+100, "") + audioCodecsStr;
		else if (videoCodecsStr != null)
			codecsStr = videoCodecsStr;
		else if (audioCodecsStr != null)
			codecsStr = audioCodecsStr;
		
		return codecsStr;

	}

	public String getCodecsAudioStr(int codecFormatId)
	{
		return LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecFormatId);		
	}
	
	public String getResolutionStr()
	{
		return buildResolutionStr(codecInfoVideo);
	}
	
	/**
	 * Requires a positive width and a positive height. A null codec info or an unset dimension
	 * gives null.
	 */
	private final String buildResolutionStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String resolutionStr = null;

		if (codecInfoVideo != null)
		{
			int width = codecInfoVideo.getDisplayWidth();
			int height = codecInfoVideo.getDisplayHeight();
			if (width > 0 && height > 0)
				resolutionStr = width + "" + height;
		}
		return resolutionStr;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

	public TimedTextRequest getCaptionRequest() {
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest) {
		this.timedTextRequest = timedTextRequest;
	}
}
