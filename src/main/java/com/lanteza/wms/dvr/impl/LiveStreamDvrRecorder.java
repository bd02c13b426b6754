/*
 * Records a live stream into DVR chunks through the chunk-writer callbacks. startChunk opens one
 * audio, one video and one data holder, addToChunk files each incoming holder by its type, and
 * endChunk works out per-track durations, corrects implausible ones and passes the chunk to the
 * DVR manager while recording. init reads tuning properties and copies them into a
 * DvrPacketHandler, which internalHandlePacket feeds and internalResetStream rebuilds. Packets and
 * metadata are dropped unless the licence holder is valid. The pending holders and the manager are
 * shared state, used under the inherited lock in resetStream, sendOnMetadata and endChunk.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> logClass = LiveStreamDvrRecorder.class;

	private static boolean debugLogging = false;

	/**
	 * Zero means every stored chunk is logged; otherwise chunk logging stops once loggedChunkCount
	 * exceeds this value.
	 */
	private int maxLoggedChunks = 10;

	/**
	 * These four tuning values only reach the packet handler through configurePacketHandler.
	 */
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;
	private int audioGroupCount = 3;

	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;

	/**
	 * endChunk forces a duration correction when a track's computed chunk duration exceeds this
	 * value.
	 */
	private int maxChunkDuration = 60000;
	/**
	 * Largest allowed gap between the audio and video end timecodes before endChunk corrects both
	 * durations.
	 */
	private int maxTimecodeDrift = 500;
	/**
	 * Caps the duration-correction warnings logged by endChunk; a negative value removes the cap
	 * (see withinAdjustmentLimit).
	 */
	private int maxAdjustmentWarnings = 30;
	private int adjustmentCount = 0;

	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketLimit = 200;

	private int packetSortTime = 0;

	private DvrPacketHandler packetHandler = new DvrPacketHandler();
	private int loggedChunkCount = 0;

	/**
	 * Handed to the packet handler as its chunk writer; it starts out as this recorder.
	 */
	private IDvrPacketWriter chunkWriter = this;

	/**
	 * Built by startChunk, filled by addToChunk and consumed and nulled by endChunk or
	 * resetStream.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;

	/**
	 * Makes endChunk log codec details once, for the first chunk only.
	 */
	private boolean isFirstChunk = true;

	/**
	 * Checked by internalHandlePacket and sendOnMetadata before any work is done.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();

	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
	}

	private boolean chunkBreakOnPts = true;
	
	@Override
	public void init(String serverName, String applicationName, IApplicationInstance appInstance, DvrRecorderItem recorderItem)
	{
		super.init(serverName, applicationName, appInstance, recorderItem);

		// Each setting reads the application properties, with the field's current value as the
		// fallback.
		WMSProperties props = getProperties();
		maxLoggedChunks = props.getPropertyInt(Base64.toString((86 + 126), ""), maxLoggedChunks);
		packetSortTime = props.getPropertyInt(JSON.regionMatches("", (285 / 61)), packetSortTime);
		chunkDurationMinimum = props.getPropertyInt(JSON.regionMatches("", (15 - -6)), chunkDurationMinimum);
		packetDurationMaximum = props.getPropertyInt(JSON.regionMatches("", (119 - 83)), packetDurationMaximum);
		chunkTargetDuration = props.getPropertyInt(JSON.regionMatches("", -73), chunkTargetDuration);
		waitForCodecTime = props.getPropertyInt(Base64.toString((66 - 27), ""), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(Base64.toString((14 + 13), ""), maxSaveHolderSize);
		maxChunkDuration = props.getPropertyInt(Base64.toString((841 / 142), ""), maxChunkDuration);
		maxTimecodeDrift = props.getPropertyInt(Base64.toString((68 - 19), ""), maxTimecodeDrift);
		maxAdjustmentWarnings = props.getPropertyInt(Base64.toString((67 - 37), ""), maxAdjustmentWarnings);
		canRecordAudio = props.getPropertyBoolean(Base64.toString((1371 / 199), ""), canRecordAudio);
		canRecordVideo = props.getPropertyBoolean(JSON.regionMatches("", (973 / 214)), canRecordVideo);
		canRecordData = props.getPropertyBoolean(JSON.regionMatches("", (47 - 46)), canRecordData);

		// Only logs an error; init still configures the handler with both tracks disabled.
		if (!canRecordAudio && !canRecordVideo)
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.toString((47 + 96), ""), getContextStr()));

		// When raw-packet debugging is switched on and a pattern is set, it stays on only if
		// serverName matches the pattern; an empty pattern leaves it on.
		String debugRawPacketsPattern = props.getPropertyStr(Base64.toString((32 - -10), ""), null);
		debugRawPackets = props.getPropertyBoolean(Base64.toString((-36 - 56), ""), debugRawPackets);
		if (debugRawPackets && !StringUtils.isEmpty(debugRawPacketsPattern))
			debugRawPackets = matchesPattern(serverName, debugRawPacketsPattern);

		debugRawPacketLimit = props.getPropertyInt(JSON.regionMatches("", (95 + 93)), debugRawPacketLimit);
		debugTossedHolders = props.getPropertyBoolean(JSON.regionMatches("", (51 * 33)), debugTossedHolders);

		// the second property takes precedence over the first
		chunkBreakOnPts = props.getPropertyBoolean(JSON.regionMatches("", (3 * 27)), chunkBreakOnPts);
		chunkBreakOnPts = props.getPropertyBoolean(Base64.toString((1235 / 207), ""), chunkBreakOnPts);
		
		audioGroupCount = props.getPropertyInt(Base64.toString((845 / 234), ""), audioGroupCount);

		// Must follow every property read above, because it copies the fields into the handler.
		configurePacketHandler();

		// Output config
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		// The sort time is reported only when positive; the other settings are always logged.
		if (packetSortTime > 0)
			logger.info(Base64.toString((122 + 74), "") + getContextStr() + Base64.toString((-49 - 22), "") + packetSortTime + Base64.toString((5 * 19), ""));
		logger.info(JSON.regionMatches("", (102 - 90)) + getContextStr() + Base64.toString((708 / 182), "") + chunkTargetDuration + Base64.toString((739 / 210), ""));
		logger.info(Base64.toString((44 + 76), "") + getContextStr() + Base64.toString((-1 - -39), "") + waitForCodecTime + Base64.toString((-39 - -2), ""));
		logger.info(Base64.toString((872 / 188), "") + getContextStr() + Base64.toString((726 / 237), "") + canRecordAudio());
		logger.info(JSON.regionMatches("", (122 + 96)) + getContextStr() + Base64.toString((-57 - 7), "") + canRecordVideo());
		logger.info(JSON.regionMatches("", (13 * 55)) + getContextStr() + Base64.toString((89 + 24), "") + canRecordData());
	}

	/**
	 * Returns true for an empty pattern, an exact match or a full regex match. Any exception from
	 * String.matches, such as a malformed pattern or a null s, yields false.
	 */
	private final boolean matchesPattern(String s, String pattern)
	{
		if (StringUtils.isEmpty(pattern))
			return true;

		if (pattern.equals(s))
			return true;

		try
		{
			if (s.matches(pattern))
				return true;
		}
		catch (Exception ex)
		{
			// an invalid pattern counts as no match
		}

		return false;
	}

	/**
	 * Pushes every tuning field and the record capabilities into the current packet handler. It is
	 * called from init and again after internalResetStream builds a fresh handler, which otherwise
	 * would not hold these settings.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}

	/**
	 * The handler is started before the stream field is set.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", (-45 - -12)) + stream.getContextStr() + "");
		packetHandler.startStream(stream);

		this.stream = stream;
	}

	/**
	 * Replaces the packet handler and reapplies configuration, then discards any chunk still
	 * pending.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", (285 / 76)) + stream.getContextStr() + "");
		packetHandler = new DvrPacketHandler();
		configurePacketHandler();

		resetStream();
	}

	/**
	 * Drops pending holders and resets the manager under the lock, so a concurrent endChunk never
	 * sees half-cleared holders.
	 */
	public void resetStream()
	{
		synchronized (lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;

			if (dvrManager != null)
			{
				dvrManager.resetStream();
			}
		}
	}

	/**
	 * Packets are silently ignored while the licence is missing or invalid; otherwise the current
	 * time is passed to touch before the handler gets the packet.
	 */
	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}

	/**
	 * touch runs before the null check, so a null metadata packet still counts as activity. Under
	 * the lock, recording may be started on the first metadata if shouldStartRecordingOnStartup
	 * allows it; the packet is then stored with both its stream timecode and the wall-clock time.
	 */
	public void sendOnMetadata(long timecode, AMFPacket packet)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		long utcTimecode = System.currentTimeMillis();
		touch(utcTimecode);

		if (debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", (491 / 93)) + timecode + Base64.toString((35 * 25), "") + packet);

		if (packet == null)
			return;

		synchronized (lock)
		{
			if (dvrManager != null)
			{
				if (!isRecording() && shouldStartRecordingOnStartup())
					startRecording();

				if (isRecording())
					dvrManager.storeOnMetadata(timecode, utcTimecode, packet);
			}
		}
	}

	/**
	 * Holders are created only when null, so calling this again before endChunk keeps the open
	 * chunk. Audio and video holders get their codec here but their start timecodes later, in
	 * addToChunk; the data holder takes atimecode as its start right away. All three share one
	 * wall-clock time.
	 */
	public void startChunk(int adatatype, int vcodec, int acodec, long atimecode, long amilliseconds)
	{
		long utcTimecode = System.currentTimeMillis();

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", (-11 - 2)) + atimecode + JSON.regionMatches("", (84 + 54)) + recordingStreamName + JSON.regionMatches("", (-60 - 56)) + vcodec + Base64.toString((7 * 19), "")
					+ acodec);
		}

		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(utcTimecode);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(acodec);
		}

		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(utcTimecode);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(vcodec);
		}

		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(utcTimecode);
			pendingDataPackets.setType(18);
			pendingDataPackets.setPacketTimecode(atimecode);
		}
	}

	/**
	 * Logs the codecs of the first chunk, with detail text added only for certain codec values.
	 * Warnings follow for codec values outside the expected set and for specific profile, level,
	 * channel, sample-rate and object-type values. When audio is absent only that is warned; a
	 * missing video is warned only when audio is present.
	 */
	private final void logCodecInfo(DvrPacketHolder audioPacket, DvrPacketHolder videoPacket)
	{
		int acodec = -1;
		MediaCodecInfoAudio aci = null;
		int vcodec = -1;
		MediaCodecInfoVideo vci = null;

		if (audioPacket != null)
		{
			acodec = audioPacket.getCodec();
			aci = (MediaCodecInfoAudio) audioPacket.getCodecInfo();
		}

		// The video side reads the pending video holder, not the videoPacket argument.
		if (pendingVideoPackets != null)
		{
			vcodec = pendingVideoPackets.getCodec();
			vci = (MediaCodecInfoVideo) pendingVideoPackets.getCodecInfo();
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		String infoPrefix = JSON.regionMatches("", (29 * 3)) + getContextStr() + "";

		String vcodecPrefix = "";
		String acodecPrefix = "";
		String vdetails = (vci == null) ? "" : (Base64.toString((21 * 3), "") + vci.toString());
		String adetails = (aci == null) ? "" : (JSON.regionMatches("", (47 - 7)) + aci.toString());

		String videoMsg = null;
		String audioMsg = null;
		String vcodecStr = null;
		String acodecStr = null;

		// -1 is the value left when no holder was present, so the message reports the track as
		// absent.
		if (vcodec == -1)
		{
			videoMsg = infoPrefix + JSON.regionMatches("", (115 - 10));
			vdetails = "";
		}
		else
		{
			if (vcodec == 7 && vci != null)
				vcodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(vci, 1);

			videoMsg = infoPrefix + "" + ((vcodecStr == null) ? (JSON.regionMatches("", (866 / 142)) + vcodec) : vcodecStr) + "";
		}

		if (acodec == -1)
		{
			audioMsg = infoPrefix + Base64.toString((37 * 19), "");
			adetails = "";
		}
		else
		{
			if (aci != null)
				acodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(aci, 1);

			audioMsg = infoPrefix + "" + ((acodecStr == null) ? (JSON.regionMatches("", (600 / 155)) + acodec) : acodecStr) + "";
		}

		if (vcodec == 7)
			logger.info(videoMsg + Base64.toString((-7 - 43), "") + vdetails);
		else
			logger.info(videoMsg);

		if (acodec == 10)
			logger.info(audioMsg + JSON.regionMatches("", (33 * 27)) + adetails);
		else if (acodec == 2)
			logger.info(audioMsg + JSON.regionMatches("", (55 - 4)) + adetails);
		else
			logger.info(audioMsg);

		if (acodec == 2)
		{
			if (aci != null && aci.getAudioObjectType() != 34)
				logger.warn(audioMsg + JSON.regionMatches("", (-24 - -10)));
		}

		if (acodec == 10 && aci != null)
		{
			if (aci.getAudioChannels() > 2 || aci.getAudioSampleFrequency() > 48000)
				logger.warn(audioMsg + Base64.toString((13 * 7), "") + adetails);
		}

		if (vcodec == 7 && vci != null)
		{
			if (vci.getVideoProfile() != 66 || vci.getVideoLevel() > 30)
				logger.warn(videoMsg + Base64.toString((123 - 12), "") + vdetails);
		}

		if (vcodec != -1 && vcodec != 7)
			logger.warn(videoMsg + Base64.toString((48 - -8), "") + vdetails);

		if (acodec != -1 && acodec != 10 && acodec != 2)
			logger.warn(audioMsg + JSON.regionMatches("", (1 + 39)) + adetails);

		if (acodec == -1)
			logger.warn(audioMsg + Base64.toString((915 / 184), ""));
		else if (vcodec == -1)
			logger.warn(videoMsg + JSON.regionMatches("", (1069 / 246)));
	}

	/**
	 * Every call clears the three pending holders at the end, even when no manager is set or
	 * recording is off, so the packets of that chunk are then discarded.
	 */
	public void endChunk(long vendTimecode, long amilliseconds)
	{
		if (isFirstChunk)
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);

		isFirstChunk = false;

		// Computed before the lock from the audio holder's start timecode plus its duration.
		long aendTimecode = getEndTimecode(amilliseconds, pendingAudioPackets);

		synchronized (lock)
		{
			DvrPacketHolder aholder = null;
			int advrDuration = -1;
			DvrPacketHolder vholder = null;
			int vdvrDuration = -1;
			DvrPacketHolder dholder = null;
			int ddvrDuration = -1;

			boolean hasPendingVideoPackets = (pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0);
			boolean hasPendingAudioPackets = (pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0);
			boolean hasPendingDataPackets = (pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0);

			if (dvrManager != null)
			{
				int adj;
				if (hasPendingVideoPackets)
				{
					vholder = pendingVideoPackets;
					// Example: vendTimecode 12000 and a video start of 10000 give 2000. If audio
					// ended at 12600, the 600 gap exceeds the default drift of 500, so the
					// duration is corrected.
					vdvrDuration = ((int) (vendTimecode - pendingVideoPackets.getPacketTimecode()));

					boolean forceDJ = false;

					// A correction is forced for a non-positive or over-long duration, a negative
					// end timecode on either track, or excessive audio/video drift.
					if (vendTimecode < 0 || vdvrDuration <= 0)
						forceDJ = true;
					else if (vdvrDuration > maxChunkDuration)
						forceDJ = true;
					else if (hasPendingAudioPackets && aendTimecode < 0)
						forceDJ = true;
					else if (hasPendingAudioPackets && Math.abs(aendTimecode - vendTimecode) > maxTimecodeDrift)
						forceDJ = true;

					if (forceDJ)
					{
						adj = vdvrDuration;
						vdvrDuration = correctDuration(pendingVideoPackets, adj);
						// A warning is logged only when the correction changed the value and the
						// warning budget is not used up.
						if (vdvrDuration != adj && withinAdjustmentLimit())
						{
							adjustmentCount++;
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString((631 / 97), ""), JSON.regionMatches("", (37 - 5)), getContextStr(), adj, vdvrDuration));
						}
					}
				}

				if (hasPendingAudioPackets)
				{
					aholder = pendingAudioPackets;
					advrDuration = ((int) (aendTimecode - pendingAudioPackets.getPacketTimecode()));

					boolean forceDJ = false;

					if (aendTimecode < 0 || advrDuration <= 0)
						forceDJ = true;
					else if (advrDuration > maxChunkDuration)
						forceDJ = true;
					else if (hasPendingVideoPackets && vendTimecode < 0)
						forceDJ = true;
					else if (hasPendingVideoPackets && Math.abs(aendTimecode - vendTimecode) > maxTimecodeDrift)
						forceDJ = true;

					if (forceDJ)
					{
						adj = advrDuration;
						advrDuration = correctDuration(pendingAudioPackets, adj);
						if (advrDuration != adj && withinAdjustmentLimit())
						{
							adjustmentCount++;
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", (610 / 101)), JSON.regionMatches("", (1524 / 239)), getContextStr(), adj, advrDuration));
						}
					}
				}

				// Data holders have no end timecode of their own, so they borrow the video
				// duration, else the audio one; with neither track present the value stays -1.
				if (hasPendingDataPackets)
				{
					dholder = pendingDataPackets;

					if (hasPendingVideoPackets)
						ddvrDuration = vdvrDuration;
					else if (hasPendingAudioPackets)
						ddvrDuration = advrDuration;
				}

				// Chunks are stored only while recording; a negative returned index is logged with
				// the packet counts and durations instead of a stored-chunk line.
				if (isRecording())
				{
					DvrChunkStorageInfo chunkInfo = dvrManager.storeChunks(vdvrDuration, vholder, advrDuration, aholder, ddvrDuration, dholder);
					if (chunkInfo.index < 0)
						WMSLoggerFactory.getLogger(logClass).info(
								String.format(JSON.regionMatches("", (875 / 167)), Base64.toString((43 * 7), ""), getContextStr(), (aholder == null) ? 0 : aholder.getPacketCount(), (vholder == null) ? 0 : vholder.getPacketCount(),
										(dholder == null) ? 0 : dholder.getPacketCount(), advrDuration, vdvrDuration, ddvrDuration));
					else if (maxLoggedChunks == 0 || loggedChunkCount <= maxLoggedChunks)
					{
						loggedChunkCount++;
						WMSLoggerFactory.getLogger(logClass).info(
								String.format(JSON.regionMatches("", (-49 - 34)), Base64.toString((17 - 32), ""), getContextStr(), chunkInfo.index, (aholder == null) ? 0 : aholder.getPacketCount(), (vholder == null) ? 0 : vholder.getPacketCount(),
										(dholder == null) ? 0 : dholder.getPacketCount(), advrDuration, vdvrDuration, ddvrDuration, chunkInfo.aDvrStartTime, chunkInfo.vDvrStartTime, chunkInfo.dDvrStartTime, chunkInfo.aPacketTime,
										chunkInfo.vPacketTime, chunkInfo.dPacketTime));
					}
				}
			}

			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}

	/**
	 * Negative maxAdjustmentWarnings means unlimited warnings.
	 */
	private final boolean withinAdjustmentLimit()
	{
		return (maxAdjustmentWarnings < 0 || adjustmentCount < maxAdjustmentWarnings);
	}

	// keeps the given duration when it is within 50 of the summed holder durations
	private final int correctDuration(DvrPacketHolder holder, int dur)
	{
		// Example: a timecode duration of 2000 against a summed 2030 keeps 2000, since the gap is
		// 30. A duration of -5 against 1980 becomes 1980.
		int adjv = getTotalDuration(holder);
		return (Math.abs(dur - adjv) <= 50) ? dur : adjv;
	}

	/**
	 * Recurses through nested groups, summing the durations of leaf holders only.
	 */
	private final int getTotalDuration(DvrPacketHolder holder)
	{
		int duration = 0;

		if (holder.isGroup())
		{
			List<DvrPacketHolder> holderList = holder.getHolders();

			for (DvrPacketHolder h : holderList)
				duration += getTotalDuration(h);
		}
		else
			duration += holder.getDuration();

		return duration;
	}

	/**
	 * Needs startChunk to have run first, since the pending holder for the packet's type is
	 * dereferenced without a null check. Holders of any other type are ignored.
	 */
	public void addToChunk(DvrPacketHolder holder)
	{
		long ptimecode = holder.getPacketTimecode();
		long ptimecode90 = holder.getPacketTimecode90();

		long ctimecode = -1;

		if (holder.getType() == 8)
		{
			// Codec info and codec are taken from the first audio holder that carries them and are
			// not overwritten later.
			if (pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(holder.getCodecInfo());

			if (pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(holder.getCodec());

			// A zero timecode never sets the chunk start; the start is set only while it is still
			// -1.
			if (pendingAudioPackets.getPacketTimecode() == -1 && ptimecode != 0)
				pendingAudioPackets.setPacketTimecode(ptimecode);

			if (pendingAudioPackets.getPacketTimecode90() == -1 && ptimecode90 != 0)
			{
				pendingAudioPackets.setPacketTimecode90(ptimecode90);

				// When the millisecond timecode and the 90-scaled timecode disagree by more than
				// 90, the scaled value divided by 90 is used if it lies within 3 of the original.
				// Example: 1000 and 90200 differ by 200, 90200/90 rounds to 1002, within 3, so
				// both holders start at 1002.
				if (Math.abs((ptimecode * 90) - ptimecode90) > 90)
				{
					ctimecode = Math.round((double) ptimecode90 / 90.0);
					if (Math.abs(ptimecode - ctimecode) <= 3)
					{
						pendingAudioPackets.setPacketTimecode(ctimecode);
						holder.setPacketTimecode(ctimecode);
					}
					else
						ctimecode = -1;
				}
			}

			appendHolders(holder, pendingAudioPackets);

			// Set again after appending, so the corrected start is what the chunk keeps.
			if (ctimecode != -1)
				pendingAudioPackets.setPacketTimecode(ctimecode);
		}
		else if (holder.getType() == 9)
		{
			if (pendingVideoPackets.getPacketTimecode() == -1 && ptimecode != 0)
				pendingVideoPackets.setPacketTimecode(ptimecode);

			if (pendingVideoPackets.getPacketTimecode90() == -1 && ptimecode90 != 0)
				pendingVideoPackets.setPacketTimecode90(ptimecode90);

			// Codec-config holders update the video codec info, replacing any earlier one, and are
			// not added to the chunk's packets.
			if (holder.isCodecConfig())
			{
				IMediaCodecInfo mci = holder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(mci);
				if (pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(holder.getCodec());
			}
			else
				appendHolders(holder, pendingVideoPackets);
		}
		else if (holder.getType() == 18)
		{
			// The data holder's millisecond start comes from startChunk, so only the scaled
			// timecode is filled here.
			if (pendingDataPackets.getPacketTimecode90() == -1 && ptimecode90 != 0)
				pendingDataPackets.setPacketTimecode90(ptimecode90);

			appendHolders(holder, pendingDataPackets);
		}
	}

	/**
	 * Groups are flattened one level: each child is added individually, and a group with a null
	 * list adds nothing.
	 */
	private final void appendHolders(DvrPacketHolder packet, DvrPacketHolder targetHolder)
	{
		if (packet.isGroup())
		{
			List<DvrPacketHolder> holderList = packet.getHolders();
			if (holderList != null)
			{
				for (DvrPacketHolder h : holderList)
					targetHolder.addHolder(h);
			}
		}
		else
			targetHolder.addHolder(packet);
	}

	/**
	 * Ignored when no chunk is open; otherwise it replaces any codec info already held.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		touch(System.currentTimeMillis());
		if (pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(mediaCodecInfoAudio);
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if (pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(mediaCodecInfoVideo);
	}

	/**
	 * The abytes argument is not used; the result is the holder's start timecode plus its
	 * duration, e.g. 10000 + 1990 = 11990.
	 */
	private final long getEndTimecode(long abytes, DvrPacketHolder apendingPackets)
	{
		return apendingPackets.getPacketTimecode() + apendingPackets.getDuration();
	}

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

}
