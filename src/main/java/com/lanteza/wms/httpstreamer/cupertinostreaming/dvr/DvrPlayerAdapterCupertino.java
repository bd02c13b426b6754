/*
 * Turns recorded DVR stream data into two kinds of output for a segmented streaming client:
 * playlist text and packetized media chunks. The playlist path converts a request into the store's
 * time scale, fetches manifest entries and shifts them into aligned segments through the base
 * class. It then writes header lines followed by a duration line and a URL line per segment,
 * inserting a key tag whenever a chunk's encryption info changes. The chunk path merges audio and
 * video packets from stored chunks in timecode order, smooths audio timestamps on a 90 kHz clock,
 * groups audio into blocks and feeds everything to a packetizer that fills a chunk object.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterCupertino> logClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Prefix passed as the first format argument to every log message written by this class.
	 */
	private static final Object logPrefix = Base64.toString(787 / 238, "");
	
	/**
	 * Per-instance lock that serializes setting the encryption method and creating and
	 * initializing an encryptor in convertDvrChunks.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Shared by all instances; counts logged encryptor creation failures so that only the first
	 * eight are written to the log. It is only changed inside the per-instance lock.
	 */
	private static int encryptorErrorCount = 0;
	
	/**
	 * Starts from the base class setting and lets an application property override it, using the
	 * base value as the default; with a null context the base value is returned unchanged.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean debug = super.isDebug(appContext);
		
		if (appContext != null)
		{
			debug = appContext.getProperties().getPropertyBoolean(JSON.regionMatches("", 33 * 9), debug);
		}

		return debug;
	}
		
	/**
	 * Single-rendition playlist entry point: returns null for a null store, a null request, an
	 * empty entry list or any exception, and otherwise hands the entries to the list-based
	 * overload.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, boolean isMBR, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 62-(-47)), logPrefix, dvrStreamStore));
			return null;
		}

		if (isDebug(appContext))
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 96-25), logPrefix, dvrStreamStore.getContextStr(), request));

		// The request is checked only after the debug log, so a null request still shows up in the
		// log.
		if (request == null)
			return null;
		
		// Only entry lookup uses the converted request; the caller's request is passed on
		// unchanged so the overload can read its live flag and playlist start.
		DvrPlaylistRequest dvrTimeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), request);
		
		try
		{
    		// Passes true as the last argument, where the multibitrate variant passes false.
    		List<DvrManifestEntry> entries = getEntries(dvrStreamStore, dvrTimeScaleRequest, true);
    		if(entries == null || entries.isEmpty())
    			return null;
    		
    		return getAbsolutePlaylist(appContext, dvrStreamStore, isMBR, entries, request, playlistAlignment);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 1293 / 213), logPrefix, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}
		
		return null;
	}
		
	/**
	 * Multibitrate variant of the playlist entry point. The debug log runs before the null check,
	 * so it guards the store itself.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, boolean isMBR, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (isDebug(appContext))
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 73 + 83), logPrefix, dvrStreamStore == null ? null : dvrStreamStore.getContextStr(), request));
				
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 27 * 59), logPrefix, dvrStreamStore));
			return null;
		}
		
		// Unlike the single-rendition entry point, the request is not null-checked before
		// conversion; a null request that survives conversion is rejected in the list-based
		// overload.
		DvrPlaylistRequest dvrTimeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), request);
		
		try
		{
			List<DvrManifestEntry> entries = null;
			
			// For multibitrate output, entries are fetched through the overload that takes an
			// extra leading argument; both branches then build the playlist the same way.
			if (isMBR)
			{
				entries = getEntries(8, dvrStreamStore, dvrTimeScaleRequest, false);
				if(entries == null || entries.isEmpty())
					return null;
				
				return getAbsolutePlaylist(appContext, dvrStreamStore, isMBR, entries, request, playlistAlignment);						
			}
			
			entries = getEntries(dvrStreamStore, dvrTimeScaleRequest, false);
			if(entries == null || entries.isEmpty())
				return null;
			
			return getAbsolutePlaylist(appContext, dvrStreamStore, isMBR, entries, request, playlistAlignment);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 552 / 133), logPrefix, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Builds the playlist bytes from manifest entries. Returns null when entries are empty, the
	 * request is null, shifting yields nothing or any step throws; the exception is logged with
	 * the store context.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, boolean isMBR, List<DvrManifestEntry> entries, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		try
		{
    		if(entries == null || entries.isEmpty())
    		{
    			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(1263 / 249, ""), logPrefix));
    			return null;
    		}
    				
    		if (request == null)
    			return null;    		
    		
    		// The playlist is treated as live only when both the request and the store say live;
    		// with no store, the request's flag alone decides.
    		boolean isLiveStream = request.isLiveRequest();

    		DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
    		if (dvrStreamStore != null)
    		{
    			isLiveStream = isLiveStream && dvrStreamStore.isLive();
				if (playlistAlignment != null)
					playlistAlignmentEntry = playlistAlignment.get(dvrStreamStore.getStreamName());
    		}
			
    		// A fresh adapter context is built per call. Forced live is checked first, so it wins
    		// when both force flags are set.
    		DvrPlayerAdapterContextCupertino adapterContextCupertino = getDvrAdapterContext(appContext);
    		if (adapterContextCupertino.forceLivePlaylist)
    			isLiveStream = true;
    		else if (adapterContextCupertino.forceNonLivePlaylist)
    			isLiveStream = false;
    		
    		// Shifting is done by the base class using the alignment for this stream name; an
    		// empty result optionally triggers detailed logging and yields no playlist.
    		List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appContext, dvrStreamStore, entries, request, playlistAlignment);
    		if (CollectionUtils.isEmpty(shiftedEntries))
    		{
    			if (isMbrDebugOnEmptyShiftedEntries(appContext))
    				logDetailsWhenShiftingFails(dvrStreamStore, entries, request, playlistAlignment);
    			
    			return null;
    		}
    		
    		// The first shifted entry's index, narrowed to int, is written in the header; it stays
    		// 0 if that entry is null.
    		int firstIndex = 0;
    		DvrMbrShiftedEntry firstShiftedEntry = shiftedEntries.get(0);
    		if (firstShiftedEntry != null)
    			firstIndex = (int)firstShiftedEntry.index;

    		int targetDuration = getTargetDurationSeconds(shiftedEntries);

    		// Both casts require the streamer-specific context type; any other type, or a null
    		// context, throws and the catch below returns null.
    		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
    		boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isPacketizeAllStreamsAsTS();

    		StringBuffer sb = new StringBuffer();
    			
    		sb.append(JSON.regionMatches("", 813 / 202));
    		// The version line is written only for a positive version value.
    		if (extXVersion > 0)
    			sb.append(JSON.regionMatches("", 59 * 29).replace("", extXVersion + "")+"\n");
    		// One of two values is chosen for this header line from the context's caching flag.
    		sb.append(JSON.regionMatches("", 63 + 71) + (adapterContextCupertino.allowCaching?JSON.regionMatches("", 51 + 8):JSON.regionMatches("", -44 - 52)) + "\n");
    		sb.append(JSON.regionMatches("", -32 - -5) + targetDuration + "\n");
    		sb.append(JSON.regionMatches("", 293 / 83) + firstIndex + "\n");
    		// This header line is written only for non-live playlists.
    		if (!isLiveStream)
    			sb.append(JSON.regionMatches("", 860 / 135));
    		
    		String extension = JSON.regionMatches("", 19 - 10);
    		
    		// Multibitrate output that does not packetize everything as TS uses an audio segment
    		// type in the URLs; all other cases use the default extension.
    		if (isMBR && !packetizeAllStreamsAsTS)
    		{
    			String audioType = Base64.toString(16 + 89, "");
    			
        		if (dvrStreamStore != null)
        		{
        			// use the alternate audio segment type when the current audio codec is MP3 (codec id 2)
        			IDvrManifest manifest = dvrStreamStore.getManifest();
        			if (manifest != null)
        			{
        				// The codec is looked up at the caller's playlist start, not the
        				// time-scale-converted one.
        				DvrManifestCodecEntry currentCodec = manifest.getCodecEntryForTime(request.getPlaylistStart());
        				if (currentCodec != null && currentCodec instanceof DvrManifestCodecEntry
        						&& currentCodec.getAudioCodec().getCodecId() == 2)
        					audioType = Base64.toString(7 * 23, "");
        			}
        		}

        		sb.append(buildSegmentEntries(audioType, appContext, dvrStreamStore, shiftedEntries, playlistAlignmentEntry));
    		}
    		else
    		{
    			sb.append(buildSegmentEntries(extension, appContext, dvrStreamStore, shiftedEntries, playlistAlignmentEntry));    			
    		}

    		if (isDebug(appContext))
    			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(33 * 23, ""), logPrefix, dvrStreamStore == null?Base64.toString(49 * 57, ""):dvrStreamStore.getContextStr(), sb.toString()));
    		
    		// Encodes with the platform default charset.
    		return sb.toString().getBytes();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 39-(-30)), logPrefix, dvrStreamStore == null?Base64.toString(19 * 31, ""):dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Target duration is the longest shifted segment rounded up to whole seconds. Adding 0.5
	 * before rounding turns 4200 ms into 4.7 and then 5, and 3500 ms into 4.0 and then 4; an exact
	 * 4000 ms becomes 4.5 and rounds to 5.
	 */
	private final int getTargetDurationSeconds(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		if (shiftedEntries == null || shiftedEntries.isEmpty())
			return 2; // 2 seconds default when there are no shifted entries
		
		long maxDurationMillis = 0;

		for(DvrMbrShiftedEntry shiftedEntry : shiftedEntries)
		{
			long durationMillis = shiftedEntry.stop - shiftedEntry.start;
			if (durationMillis > maxDurationMillis)
				maxDurationMillis = durationMillis;
		}
		
		return (int)Math.round((double)maxDurationMillis / 1000.0d + 0.5d);		
	}
	
	/**
	 * Writes the per-segment lines. Null or null-entry items are skipped, so a list of only null
	 * entries produces an empty string; a null list returns an empty string directly.
	 */
	private final String buildSegmentEntries(String audioExtension, IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> shiftedEntries, DvrPlaylistAlignmentEntry playlistAlignmentEntry)
	{
		StringBuffer segmentEntriesStr = new StringBuffer();

		if (shiftedEntries == null)
			return "";		
		
		long durationMillis = 0;
		long index = 0;

		// Holds the last key tag written; it starts empty so the first valid tag is always
		// written, and identical tags on later segments are suppressed.
		String lastEncInfo = "";

		// durations are always written as floating point seconds
		boolean floatingPointDurations = true;
		if(appContext != null)
			((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
		int size = shiftedEntries.size();

		// Resolved once for the whole playlist and substituted into every segment URL.
		String mediaNameOverride = getMediaName(dvrStreamStore);
		int firstValidEntry = 0;
		
		DvrBaseEncryptionInfoDelegate dvrEncryptionInfoDelegate = getChunkEncryptionDelegate(dvrStreamStore);

		if(size > 0)
		{
			for(int i=firstValidEntry; i<size; i++)
			{
				DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(i);
				if(shiftedEntry == null || shiftedEntry.entry == null)
					continue;

				DvrManifestEntry entry = shiftedEntry.entry;
				// Duration comes from the shifted start and stop, not from the manifest entry's
				// own timecodes.
				durationMillis = shiftedEntry.stop-shiftedEntry.start;
				
				IDvrEncryptionInfo dvrEncryptionInfo = null;
				CupertinoEncInfo newEncInfo = null;

				// The entry's own index drives the encryption lookup, while the URL below uses the
				// shifted index.
				index = entry.getIndex();
								
				// get encryption info, accepting only Cupertino encryption info
				if (dvrEncryptionInfoDelegate != null)
				{
					// Encryption is looked up only for chunk entries; info of any other type is
					// logged and ignored for that segment only.
					if ((Object)entry instanceof DvrManifestChunkEntry)
					{
						dvrEncryptionInfo = dvrEncryptionInfoDelegate.getEncryptionInfo(1, (int)index, entry, appContext, dvrStreamStore);
						if (dvrEncryptionInfo != null)
						{
							if (dvrEncryptionInfo instanceof CupertinoEncInfo)
								newEncInfo = (CupertinoEncInfo)dvrEncryptionInfo;
							else
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(39 * 31, ""), logPrefix, dvrEncryptionInfo));
						}
					}
				}

				// if encryption info is valid, write the key tag when it changes
				if (newEncInfo != null && newEncInfo.isValid())
				{
					// build the encryption tag
					String encInfoStr = buildKeyTag(newEncInfo);
					if(encInfoStr != null && !encInfoStr.equals(lastEncInfo))
					{
						segmentEntriesStr.append(encInfoStr);
						lastEncInfo = encInfoStr;
					}
				}

				// segment duration line
				String durationFormatted = "";
				// For example, 6006 ms is written as 6.006.
				if (floatingPointDurations)
					durationFormatted = (double)durationMillis / 1000.0 + "";
				else
					durationFormatted = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(durationMillis) + "";

				segmentEntriesStr.append(Base64.toString(3 * 31, "") + durationFormatted + "" + "\n");
								
				String urlLine = Base64.toString(990 / 163, "");
				// The URL template gets the media name, the shifted entry index and the chosen
				// extension substituted into it, in that order.
				urlLine = urlLine.replace("", mediaNameOverride);
				urlLine = urlLine.replace(JSON.regionMatches("", 83 + 61), shiftedEntry.index + "");
				urlLine = urlLine.replace(Base64.toString(36 + 34, ""), audioExtension);
				
				// The finished URL line is wrapped in a formatted template before being appended
				// with a newline.
				segmentEntriesStr.append(String.format(JSON.regionMatches("", -51 - 39), Base64.toString(27 * 61, ""), JSON.regionMatches("", 99 - 14)).replace(Base64.toString(10 + 44, ""), urlLine) + "\n");
			}
		}

		return segmentEntriesStr.toString();
	}
	
	/**
	 * Builds the key tag text for a chunk, or returns null when the method is not reported in the
	 * playlist. A key-header method with no key URL returns null at once, even if a PlayReady
	 * header is also available.
	 */
	private final String buildKeyTag(CupertinoEncInfo encInfo)
	{
		String encInfoStr = null;

		int encMethod = encInfo.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encryptKeyUrl = encInfo.getEncUrl();
				if (encryptKeyUrl == null)
					return encInfoStr;

				String encryptIVStr = "";
				byte[] encryptIV = encInfo.getEncIVBytes();
				// The IV is hex-encoded and appended only when present; the key format and format
				// versions follow only when they are non-null.
				if (encryptIV != null)
					encryptIVStr = Base64.toString(50 + 71, "") + BufferUtils.encodeHexString(encryptIV);

				if (encInfo.getEncKeyFormat() != null)
				{
					String formatLabel = JSON.regionMatches("", 713 / 176);
					encryptIVStr += formatLabel + encInfo.getEncKeyFormat() + "";
				}
				
				if (encInfo.getEncKeyFormatVersion() != null)
				{
					String formatVersionsLabel = JSON.regionMatches("", 23 * 49);
					encryptIVStr += formatVersionsLabel + encInfo.getEncKeyFormatVersion() + "";
				}
				
				String protocolStr = Base64.toString(26-14, "");
				// The method name is substituted into the template, and the optional attributes
				// and a newline are appended.
				encInfoStr = protocolStr.replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + encryptIVStr + "\n";
				String queryStringSep = "";
				if(encryptKeyUrl.indexOf("") >= 0)
					queryStringSep = "";
				// The key URL, plus a separator and a suffix, is substituted into the tag.
				encInfoStr = encInfoStr.replace(JSON.regionMatches("", 646 / 100), encryptKeyUrl + queryStringSep + JSON.regionMatches("", -17 - 53));
			}
			// When the method is reported with both header kinds and a PlayReady header exists,
			// this result replaces the key-header tag built above. A null header leaves the
			// earlier result in place.
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String playReadyHeader = encInfo.getEncPlayReadyHeader();
				if (playReadyHeader != null)
				{
					String encryptIVStr = "";
					byte[] encryptIV = encInfo.getEncIVBytes();
					if (encryptIV != null)
						encryptIVStr = JSON.regionMatches("", 29 * 33) + BufferUtils.encodeHexString(encryptIV) + "\n";
					
					String headerStr = Base64.toString(43 * 31, "");
					encInfoStr = encryptIVStr + headerStr.replace("", playReadyHeader) + "\n";
				}
			}
		}
		
		return encInfoStr;
	}
	
	/**
	 * Returns a default name with no store; with a store it must be a DvrStreamStoreBase,
	 * otherwise the cast throws and the calling method's catch handles it.
	 */
	private final String getMediaName(IDvrStreamStore dvrStreamStore)
	{
		String mediaNameOverride = JSON.regionMatches("", 58 - 49);
		
		if (dvrStreamStore != null)
			mediaNameOverride = ((DvrStreamStoreBase)dvrStreamStore).getCupertinoMediaName();
		
		return mediaNameOverride;
	}
	
	/**
	 * Converts one video and/or audio chunk into a packetized chunk object, returned as Object.
	 * Returns null when the store is null, neither stream has both an entry and a chunk, or
	 * anything throws.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, int streamMode, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, DvrManifestEntry firstEntry, DvrChunk firstChunk, long timeOffset)
	{
		try
		{
			if(dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(875 / 143, ""), logPrefix));
				return null;
			}
			
			boolean isDebug = isDebug(appContext);
			
			if(isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(47 - -2, ""), logPrefix, dvrStreamStore.getContextStr(), streamMode, videoEntry, audioEntry, timeOffset));
			
			boolean hasVideo = false;
			boolean hasAudio = false;
			
			if(videoEntry != null && videoChunk != null)
				hasVideo = true;
			if(audioEntry != null && audioChunk != null)
				hasAudio = true;
			if(!hasVideo && !hasAudio)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(21 * 43, ""), logPrefix, dvrStreamStore.getContextStr(), audioEntry, videoEntry));
				return null;
			}
			
			DvrPlayerAdapterContextCupertino adapterContextCupertino = getDvrAdapterContext(appContext);
			
			int audioMaxBlockPacketCount = dvrStreamStore.getProperties().getPropertyInt(JSON.regionMatches("", 122 + 41), 3);
						
			long chunkStartTime = 0;
			long chunkStopTime = 0;
			
			long chunkIndex = 0;
			
			// Video takes precedence for start, stop and index; audio supplies them only when
			// there is no video.
			if(hasVideo)
			{
				if(videoEntry != null)
				{
					chunkStartTime = videoEntry.getStartTimecode();
					chunkStopTime = videoEntry.getStopTimecode();
					chunkIndex = videoEntry.getIndex();
				}
			}
			else
			{
				if(audioEntry != null)
				{
					chunkStartTime = audioEntry.getStartTimecode();
					chunkStopTime = audioEntry.getStopTimecode();
					chunkIndex = audioEntry.getIndex();
				}
			}
			
			// The offset is added only to the start, so the duration set later is stop minus the
			// shifted start: start 10000, stop 16000 and offset 500 give a 5500 ms duration.
			chunkStartTime = chunkStartTime + timeOffset;
			
			int videoCodec = -1;
			int audioCodec = -1;
			int audioFrequency = -1;
			int audioPacketSize = -1;
			
			MediaCodecInfoAudio audioDecoderInfo = null;
			MediaCodecInfoVideo videoDecoderInfo = null;
			
			// Codec ids default to 10 for audio and 7 for video when the chunk carries no decoder
			// info; frequency and samples per frame stay -1 until filled in.
			if (hasAudio)
			{
				audioCodec = 10;
				
				audioDecoderInfo = audioChunk.getMediaInfoAudio();				
				
				if (audioDecoderInfo != null)
				{
					audioCodec = audioDecoderInfo.getCodecId();
					audioFrequency = audioDecoderInfo.getAudioSampleFrequency();
					audioPacketSize = audioDecoderInfo.getAudioSamplesPerFrame();
				}
			}
			
			if (hasVideo)
			{
				videoCodec = 7;
				
				videoDecoderInfo = videoChunk.getMediaInfoVideo();
				if (videoDecoderInfo != null)
				{
					videoCodec = videoDecoderInfo.getCodecId();
				}
			}
			
			long timecodeStart90 = chunkStartTime * 90;
			
			DvrCupertinoTSPacketizer packetizer = new DvrCupertinoTSPacketizer();
			
			CupertinoEncInfo encInfo = null;
			
			// Video's entry is preferred for the encryption lookup; chunkIndex comes from
			// whichever entry supplied the timecodes.
			DvrBaseEncryptionInfoDelegate dvrEncInfoDelegate = getChunkEncryptionDelegate(dvrStreamStore);
			if (dvrEncInfoDelegate != null)
			{
				IDvrEncryptionInfo dvrEncryptionInfo = null;
				if (hasVideo && (Object)videoEntry instanceof DvrManifestChunkEntry)
					dvrEncryptionInfo = dvrEncInfoDelegate.getEncryptionInfo(1, (int)chunkIndex, videoEntry, appContext, dvrStreamStore);
				else if (hasAudio && (Object)audioEntry instanceof DvrManifestChunkEntry)
					dvrEncryptionInfo = dvrEncInfoDelegate.getEncryptionInfo(1, (int)chunkIndex, audioEntry, appContext, dvrStreamStore);				
			
				if (dvrEncryptionInfo != null && !(dvrEncryptionInfo instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(15 * 31, ""), logPrefix, dvrEncryptionInfo));
					dvrEncryptionInfo = null;
				}
				
				// Invalid info clears encInfo, so the chunk gets no encryption fields. A failed
				// encryptor creation is logged but leaves encInfo set, and the chunk is still
				// built.
				if (dvrEncryptionInfo != null && dvrEncryptionInfo instanceof CupertinoEncInfo)
				{
					encInfo = (CupertinoEncInfo)dvrEncryptionInfo;
					if (encInfo.isValid())
					{
						synchronized (encryptorLock)
						{
							encInfo.setEncMethodIfNotSet();
							try
							{
								ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
								encryptor.init(encInfo, (int)chunkIndex, streamMode);								
			
								packetizer.setEncryptor(encryptor);
							}
							catch(Exception e)
							{
								if (encryptorErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", -22 - (-60)), logPrefix, dvrStreamStore.getContextStr(), chunkIndex, encInfo, e.getMessage(), videoEntry, audioEntry), e);
									encryptorErrorCount ++;
									e.printStackTrace();
								}
							}
						}
					}
					else
						encInfo = null;
				}
			}
			
			// The chunk is marked non-cacheable and its index is narrowed to int.
			LiveStreamPacketizerCupertinoChunk cupertinoChunk = new LiveStreamPacketizerCupertinoChunk((int)chunkIndex);
			cupertinoChunk.setStartTimecode(chunkStartTime);
			cupertinoChunk.setCacheable(false);
			cupertinoChunk.setStreamMode(streamMode);
			cupertinoChunk.setDuration(chunkStopTime - chunkStartTime);
			
			if (encInfo != null)
			{
				cupertinoChunk.setEncUrl(encInfo.getEncUrl());
				cupertinoChunk.setEncRepeaterBytes(encInfo.getEncRepeaterBytes());
				cupertinoChunk.setEncMethod(encInfo.getEncMethod());
				cupertinoChunk.setEncIVBytes(encInfo.getEncIVBytes());
				cupertinoChunk.setEncKeyFormat(encInfo.getEncKeyFormat());
				cupertinoChunk.setEncKeyFormatVersion(encInfo.getEncKeyFormatVersion());
				cupertinoChunk.setEncPlayReadyHeader(encInfo.getEncPlayReadyHeader());
			}

			if (hasAudio)
				cupertinoChunk.setCodecInfoAudio(audioDecoderInfo);

			if (hasVideo)
				cupertinoChunk.setCodecInfoVideo(videoDecoderInfo);

			// The packetizer is initialized with the chunk it will fill and the chunk's start
			// time.
			packetizer.init(cupertinoChunk, adapterContextCupertino, streamMode, videoCodec, videoDecoderInfo, audioCodec, audioDecoderInfo, chunkStartTime);
			
			DvrChunkToAMFPacketParser amfPacketParser = new DvrChunkToAMFPacketParser();

			List<AMFPacket> videoAmfPackets = null;
			if (hasVideo)
				videoAmfPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, timeOffset);

			// Example: a header packetStart of 1000 ms and packetStart90 of 90120 give an offset
			// of 120 ticks. Offsets beyond 180 ticks, or 2 ms, are discarded as 0.
			long audioOffset90 = 0;
			List<AMFPacket> audioAmfPackets = null;
			if (hasAudio)
			{
				audioAmfPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, timeOffset);

				// offset between the header's 90 kHz start time and its millisecond start time converted to 90 kHz
				UUIDDvrHeaderData headerInfo = amfPacketParser.extractHeaderInfo(audioChunk);
				if (headerInfo != null)
				{
					audioOffset90 = headerInfo.packetStart90 - (headerInfo.packetStart * 90);

					if (Math.abs(audioOffset90) > 180)
						audioOffset90 = 0;
				}
			}
			
			// fill in missing audio info from the first audio packet
			if (hasAudio && audioAmfPackets != null && (audioFrequency == -1 || audioPacketSize == -1))
			{
				// Only the first audio packet is examined.
				MediaCodecInfoAudio newAudioInfo = extractAudioInfoFromPacket(audioCodec, audioAmfPackets.get(0));
				if (newAudioInfo != null)
				{
					audioFrequency = newAudioInfo.getAudioSampleFrequency();
					audioPacketSize = newAudioInfo.getAudioSamplesPerFrame();
				}
			}

			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			
			if (audioAmfPackets != null && !audioAmfPackets.isEmpty())
			{
				if (audioCodec == 2)
				{
					// drop the first audio packet
					AMFPacket configPacket = audioAmfPackets.remove(0);
				}
				
				packets.addAll(audioAmfPackets);
			}
			if (videoAmfPackets != null && !videoAmfPackets.isEmpty())
				packets.addAll(videoAmfPackets);

			// Merges audio and video into one timeline, ascending by absolute timecode;
			// Collections.sort is stable, so at equal timecodes audio stays ahead of video.
			Collections.sort(packets, new PacketTimeComparator());
			
			CupertinoPacketHolder audioHolder = null;
			
			int blockPacketCount = 0;
			
			long audioSampleFrequency = -1;
			long audioAdjustTimestamp = 0;
			
			Iterator<AMFPacket> packetIter = packets.iterator();
			while(packetIter.hasNext())
			{
				AMFPacket packet = packetIter.next();
							
				int packetType = packet.getType();
				
				// extract media holder
				CupertinoPacketHolder packetHolder = packetToHolder(packet);
				packet.setAbsTimecode(packetHolder.getTimecode());
				
				// Audio is timed and grouped only when both frequency and samples per frame are
				// known; otherwise audio packets do not reach the packetizer.
				if (packetType == 8 && audioFrequency > 0 && audioPacketSize > 0)
				{
					long timecode = packetHolder.getTimecode();

					// Default 90 kHz timestamp: the millisecond timecode times 90 plus the header
					// offset; other audio codecs keep this value.
					long adjustTimestamp90 = timecode * 90 + audioOffset90;

					// normalize audio at convert chunk level by aligning audio timestamps with audio frequency
					if (audioCodec == 2 || audioCodec == 10)
					{
						// A running sample count is kept. Example at 48000 Hz and 1024 samples per
						// frame: a count of 48000 predicts 49024 samples, which rounds to 1021 ms.
						// A packet at 1021 or 1022 ms takes the predicted 91920 ticks; otherwise
						// the count resyncs from the packet's own timecode.
						if (audioSampleFrequency != -1 && audioSampleFrequency == audioFrequency)
						{
							long trueAudioTimecode = audioAdjustTimestamp + audioPacketSize;
							int tempTimecode = (int)Math.abs(Math.round((trueAudioTimecode * 1000.0D) / audioSampleFrequency) - timecode);
							
							// if the audio timecode error from running count is 1 ms tweak it away
							if (tempTimecode <= 1)
							{
								adjustTimestamp90 = Math.round((double)(trueAudioTimecode * 90000L) / audioSampleFrequency);
								audioAdjustTimestamp = trueAudioTimecode;
							}							
							else
							{
								long alignedTimecode = Math.round((double)((timecode * 90 + audioOffset90) * audioSampleFrequency) / 90000.0D);
								audioAdjustTimestamp = alignedTimecode;
								adjustTimestamp90 = timecode * 90 + audioOffset90;
							}
						}
						else
						{
							// The first audio packet, or one whose frequency differs from the
							// stored value, seeds the count from its timecode: 1000 ms with no
							// offset at 48000 Hz seeds 48000 samples.
							audioSampleFrequency = audioFrequency;
							audioAdjustTimestamp = Math.round((double)((timecode * 90 + audioOffset90) * audioSampleFrequency) / 90000.0D);
						}						
					}
					
					// store the aligned 90 kHz timestamp
					packetHolder.setTimecode90(adjustTimestamp90);
										
					// start a new audio holder
					if(audioHolder == null)
					{
						audioHolder = new CupertinoPacketHolder();
						audioHolder.setType(8);
						
						audioHolder.setCodecInfo(audioDecoderInfo);
						
						audioHolder.setTimecode(timecode);
						audioHolder.setTimecode90(adjustTimestamp90);
					}

					audioHolder.addHolder(packetHolder);
					
					if(audioHolder.getHolders().size() == audioMaxBlockPacketCount)
					{
						packetizer.addToChunk(audioHolder, streamMode);
						
						blockPacketCount += 1;

						audioHolder = null;
					}					
				}
				else if(packetType == 9)
				{
					// Video packets go to the packetizer one at a time, each tagged with the
					// chunk's video decoder info.
					packetHolder.setCodecInfo(videoDecoderInfo);
					packetizer.addToChunk(packetHolder, streamMode);
				}
			}
			
			// A partially filled last audio block is still sent and counted.
			if(audioHolder != null)
			{
				packetizer.addToChunk(audioHolder, streamMode);
				blockPacketCount += 1;
			}
			
			// The count is the number of audio blocks, not audio packets.
			cupertinoChunk.setAudioCount(blockPacketCount);
			
			// Flushed once, after all holders are added; the counts in the debug log are read
			// after this.
			packetizer.flush(null, true);
			
			if(isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(22 - 3, ""), logPrefix, dvrStreamStore == null?JSON.regionMatches("", -48 - 52):dvrStreamStore.getContextStr(), cupertinoChunk.getAudioCount(), cupertinoChunk.getVideoCount(), cupertinoChunk.getBlockCount(), cupertinoChunk.getDataSize()));
			
			return cupertinoChunk;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.toString(24 - -39, ""), logPrefix, dvrStreamStore == null?Base64.toString(50 - 27, ""):dvrStreamStore.getContextStr()), e);			
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Orders packets ascending by absolute timecode using the sign of the difference.
	 */
	private final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		public int compare(AMFPacket first, AMFPacket second) 
		{
			long time1 = first.getAbsTimecode();
			long time2 = second.getAbsTimecode();

			long result = time1 - time2;
			if (result < 0)
		    {
				return -1;
		    }
		    else if (result > 0)
		    {
		    	return 1;
		    }

		    return 0;
		}		
	}
	
	/**
	 * Rebuilds audio codec info from a packet. For codec 10 it decodes the config from offset 2
	 * when the packet has at least 4 bytes, keeping the bytes from offset 2 to the end as codec
	 * config. For codec 2 it needs at least 5 bytes and reads the 4 header bytes after the first
	 * byte. Any other codec, a short packet or a failed decode returns null.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket firstPacket)
	{
		MediaCodecInfoAudio audioInfo = null;
		
		if (audioCodecId == 10)
		{
			AACFrame aacFrame = null;
			if (firstPacket.getSize() >= 4)
				aacFrame = AACUtils.decodeAACCodecConfig(firstPacket.getData(), 2);

			if (aacFrame != null)
			{
				byte[] aacCodecConfigData = new byte[firstPacket.getSize() - 2];
				System.arraycopy(firstPacket.getData(), 2, aacCodecConfigData, 0, aacCodecConfigData.length);

				audioInfo = new MediaCodecInfoAudio();
				audioInfo.setCodecId(10);
				audioInfo.setAudioObjectType(aacFrame.getProfileObjectType());
				audioInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				audioInfo.setAudioChannels(aacFrame.getChannels());
				audioInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
				audioInfo.setCodecConfig(aacCodecConfigData);
			}			
		}
		else if (audioCodecId == 2)
		{
			if (firstPacket.getSize() >= 5)
			{
				byte[] headBuffer = new byte[4];
				
				MP3HeaderData headerObject = new MP3HeaderData();
				
				System.arraycopy(firstPacket.getData(), 1, headBuffer, 0, headBuffer.length);
				
				// stop if no valid MP3 header is found
                int header = MP3BufferedDecoder.syncHeader((byte)0, headBuffer, headerObject);
                // A zero result means no header was found, and null is returned.
                if (header != 0)
                {
					MP3BufferedDecoder.decodeHeader(header, 0, headerObject);
					
					int channelCount = 2;
					// Mode 3 gives one channel; every other mode, and any unlisted value, gives
					// two.
					switch (headerObject.h_mode)
					{
						case 0:
							channelCount = 2;
							break;
						case 1:
							channelCount = 2;
							break;
						case 2:
							channelCount = 2;
							break;
						case 3:
							channelCount = 1;
							break;
					}
	                
	                audioInfo = new MediaCodecInfoAudio();
	                audioInfo.setCodecId(2);
	                audioInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerObject.h_layer));
	                audioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerObject));
	                audioInfo.setAudioChannels(channelCount);
	                audioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerObject));
                }
			}
		}
		
		return audioInfo;
	}
	
	/**
	 * Wraps a packet with its type, codec, config flag and both timecodes: 1000 ms gives 90000
	 * ticks. Type 8 reads the audio codec, 9 the video codec, and any other type keeps codec 0.
	 * The key-frame flag is set only for video.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long origTimecode = packet.getAbsTimecode();
		boolean isConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		int type = packet.getType();
		int codec = 0;
		if(type == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if(type == 9)
			codec = FLVUtils.getVideoCodec(packet);

		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, type, codec, isConfig, origTimecode, origTimecode * 90);
		
		if(type == 9)
		{
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));
		}
		
		return holder;
	}
	
	/**
	 * Builds a new context from the DVR properties on every call, so property changes apply to the
	 * next playlist or chunk request.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProperties = getDvrProperties(appContext);
		
		DvrPlayerAdapterContextCupertino adapterContext = new DvrPlayerAdapterContextCupertino(dvrProperties, appContext);
		
		return adapterContext;
	}
}
