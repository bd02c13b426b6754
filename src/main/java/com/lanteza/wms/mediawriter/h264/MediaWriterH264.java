/*
 * Records audio, video and data packets given in FLV tag-body form into an MP4/QuickTime-style
 * file, keeping per-track state in a writer context. Each batch passes from writePackets into
 * writePacketsInternal. On a new file, that method prepares the target by appending to it,
 * versioning it or deleting it. It then reads the codec configuration for each track once,
 * interleaves the batch and adds each payload to its track, with timecodes rebased to the first
 * packet written. On the final batch it flushes the companion temporary file, writes the movie
 * atom, deletes the temporary file and notifies the application.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State lives in fields that persist across batches, so one instance serves one recording, called
 * batch after batch with isNewFile set on the first batch and isFinal set on the last.
 */
public class MediaWriterH264 implements IMediaWriter
{
	private IMediaStream stream = null;
	private MediaWriterItem mediaWriterItem = null;
	/**
	 * Filled by putMetaData and replaced wholesale by setExtraMetadata.
	 */
	private Map extraMetadata = new HashMap();
	/**
	 * When true, an existing file that is not appended to is versioned through FileUtils rather
	 * than deleted.
	 */
	private boolean versionFile = false; 
	/**
	 * These three flags are cleared once a track's configuration has been taken, and nothing here
	 * sets them back, so configuration is read once per writer instance.
	 */
	private boolean needAudioConfig = true;
	private boolean needVideoConfig = true;
	private boolean needDataConfig = true;
	/**
	 * Forces the first audio packet written to time 0, whatever its offset from the base.
	 */
	private boolean firstAudioPacket = true;
	private boolean firstVideoPacket = true;
	/**
	 * Cleared after the first data packet, so any time-coordination packet is written once.
	 */
	private boolean needTimeCoordInfo = true;
	private int audioCodecType = -1;
	private int videoCodecType = -1;
	/**
	 * Leading bytes stripped from each video tag body before the payload goes to the track: 1 by
	 * default, 5 for H.264 (flags byte, packet type and three-byte composition offset).
	 */
	private int videoHeaderLength = 1;
	/**
	 * Leading bytes stripped from each audio tag body: 1 by default, 2 for AAC (flags byte plus
	 * AAC packet type).
	 */
	private int audioHeaderLength = 1;
	private int unusedCount = 1;
	private QTWriterContext writerContext = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * Passed to the interleaver on every batch, so whatever it keeps there carries over between
	 * calls.
	 */
	private long[] interleaveTimes = new long[3];
	
	private boolean warnUnsupportedAudio = true;
	private boolean warnUnsupportedVideo = true;
	private boolean waitForVideoKeyFrame = false;
	/**
	 * Set on a new file while waiting for a key frame; cleared when the first key frame is
	 * written.
	 */
	private boolean skipAudio = false;
	private boolean videoKeyFrameFound = false;
	/**
	 * Absolute timecode of the first packet written; later packets are stored relative to it.
	 */
	private long baseTimecode = 0;
	private boolean baseTimeSet = false;
	private double unusedDouble = 0.0;
	/**
	 * Largest relative timecode written on any track, in milliseconds, not counting
	 * appendDuration.
	 */
	private long duration = 0;
	private boolean debugLogging = false;
	/**
	 * Length of the existing file when appending, added to cue point timecodes so they count from
	 * the start of the whole file.
	 */
	private long appendDuration = 0;
	private boolean recordData = true;
	private boolean recordOnMetaData = false;
	/**
	 * Reset on each new file and cleared after notifying, so each file triggers at most one
	 * write-complete notification.
	 */
	protected boolean notifyWriteComplete = true;
	/**
	 * True until the stream properties have been read on the first batch.
	 */
	private boolean propertiesLoaded = true;

	public MediaWriterH264()
	{
		super();
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 37 * 25));
	}

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 23 + 26)+getClientLabel()+Base64.toString(31 * 13, "")+mediaWriterItem);

		this.mediaWriterItem = mediaWriterItem;
	}

	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", -27 - 16)+getClientLabel()+Base64.toString(85 - 74, "")+stream);
	}

	/**
	 * Delegates the work, then clears every input list so the caller can refill the same lists;
	 * extraPackets is the only list allowed to be null.
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List extraPackets, boolean isNewFile, boolean isFinal)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.toString(59 + 11, "")+getClientLabel()+Base64.toString(1 - -34, "") + isNewFile+Base64.toString(35 * 23, "")+isNewFile);
		writePacketsInternal(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, extraPackets, isNewFile, isFinal);

		audioBuffers.clear();
		videoBuffers.clear();
		dataBuffers.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		if (extraPackets != null)
			extraPackets.clear();
	}

	/**
	 * Falls back to a fixed label when there is no stream or no client; otherwise uses the client
	 * id.
	 */
	private final String getClientLabel()
	{
		String clientLabel = Base64.toString(1133 / 168, "");
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				clientLabel = client.getClientId() + "";
		}
		return clientLabel;

	}

	/**
	 * Runs one batch. It prepares the file on a new file, reads codec configuration, opens the
	 * media file and the temp file at their ends and writes the interleaved packets. It also
	 * finishes the file when isFinal is set. Write errors are logged, and both files are closed
	 * either way.
	 */
	@SuppressWarnings("unchecked")
	public void writePacketsInternal(List<ByteBuffer> audioBuffers, List<ByteBuffer> videoBuffers, List<ByteBuffer> dataBuffers, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List extraPackets, boolean isNewFile, boolean isFinal)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.toString(103 + 85, "")+getClientLabel()+JSON.regionMatches("", 15 * 33) + isNewFile + JSON.regionMatches("", 92 - 13) + isNewFile + Base64.toString(1165 / 241, "") + stream.isAppend());
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.toString(50 - 53, "") + isNewFile + JSON.regionMatches("", -47 - 14) + isFinal + Base64.toString(122 - 114, "") + audioBuffers.size() + JSON.regionMatches("", 21 - 18) + videoBuffers.size() + JSON.regionMatches("", 25 + 48) + dataBuffers.size());
		int t = 0;
		int size = 0;

		File mediaFile = stream.getStreamFileForWrite();
		File tmpFile = new File(mediaFile.getAbsolutePath() + JSON.regionMatches("", 53 * 55));

		// The two record flags are read from stream properties once, using the current field
		// values as defaults, so a setter call made after the first batch is not overridden.
		if (propertiesLoaded)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				recordData = props.getPropertyBoolean(JSON.regionMatches("", -63 - 58), recordData);
				recordOnMetaData = props.getPropertyBoolean(Base64.toString(227 / 47, ""), recordOnMetaData);
			}
			propertiesLoaded= false;
		}
		
		boolean mediaIsAppend = false;
		if (isNewFile)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.toString(7 + 1, "") + mediaFile.getAbsolutePath() + Base64.toString(248 / 53, "") + tmpFile.getAbsolutePath());
			// A local copy, so a failed append forces versioning for this file only without
			// changing the versionFile setting.
			boolean doVersionFile = versionFile;
			mediaIsAppend = stream.isAppend();
			notifyWriteComplete = true;
			writerContext.setOutPath(mediaFile.getAbsolutePath());
			// Any temporary file left over from an earlier run is removed before a new file
			// starts.
			if (tmpFile.exists())
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 32 - -3)+getClientLabel()+JSON.regionMatches("", 33 * 5));

				try
				{
					tmpFile.delete();
				}
				catch (Exception ex)
				{
				}
			}
			if (mediaFile.exists())
			{
				// When appending, both files are opened so the writer context can reload the
				// existing file's state.
				if (mediaIsAppend)
				{
					RandomAccessFile raf = null;
					RandomAccessFile tmpraf = null;
					try
					{
						raf = new WowzaRandomAccessFile(mediaFile, Base64.toString(909 / 254, ""));
					}
					catch (Exception u)
					{
					}
					if (raf != null)
					{
						try
						{
							tmpraf = new WowzaRandomAccessFile(tmpFile, JSON.regionMatches("", 644 / 213));
						}
						catch (Exception u)
						{
						}
						if (tmpraf != null)
						{
							// If the existing file cannot be loaded for append, writing starts
							// fresh and the old file is versioned rather than deleted.
							boolean isValid = QTWriterUtils.loadForAppend(raf, tmpraf, writerContext);
							if (!isValid)
							{
								mediaIsAppend = false;
								doVersionFile = true;
							}
							// Taken even when the append load failed, so cue point offsets use
							// whatever duration the context reports.
							appendDuration = writerContext.getAppendDurationMillis();

						}

					}
					// Both handles are closed here because the write phase below reopens the files
					// itself.
					if (tmpraf != null)
						try
						{
							tmpraf.close();
						}
						catch (Exception e)
						{
						}
					tmpraf = null;
					if (raf != null)
						try
						{
							raf.close();
						}
						catch (Exception e)
						{
						}
					raf = null;
				}

				if (!mediaIsAppend)
				{
					if (doVersionFile)
					{
						FileUtils.versionFile(mediaFile);
					}
					else
					{
						try
						{
							mediaFile.delete();
						}
						catch (Exception ex)
						{
						}
					}
				}
			}
			else
			{
				mediaIsAppend = false;
			}
		}

		// Audio codec configuration is taken from the first batch that holds audio, scanning for
		// an AAC sequence header to pass along as an init packet.
		if (needAudioConfig && audioBuffers.size() > 0)
		{
			// look for the AAC sequence header among the buffered packets
			AMFPacket initPacket = null;
			size = audioBuffers.size();
			for (t = 0; t < size; t++)
			{
				ByteBuffer data = audioBuffers.get(t);
				if (data.limit() < 2)
					continue;
				int firstByte = data.get(0);
				int secondByte = data.get(1);
				int audioCodecType = FLVUtils.getAudioCodec(firstByte);
				// An AAC tag with packet type 0 is the sequence header; for example, bytes 0xAF
				// 0x00 give codec 10 with second byte 0.
				if (audioCodecType == 10 && secondByte == 0)
				{
					initPacket = new AMFPacket();
					initPacket.setType(8);
					initPacket.setTimecode(0);
					initPacket.setAbsTimecode(0);
					initPacket.setDataBuffer(data);
					break;
				}
			}

			// The codec type comes from the first buffer, not from the scanned header.
			long timecode = audioTimecodes.get(0);
			ByteBuffer data = audioBuffers.get(0);
			if (data.limit() > 0)
			{
				int firstByte = data.get(0);
				// The sound format is the high nibble. For example, byte 0xAF is read as -81,
				// shifting gives -6, and masking with 0xf gives 10 (AAC).
				audioCodecType = (firstByte >> 4) & 0xf;
				String codecName = MediaUtils.audioCodecTypeToString(audioCodecType);

				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.regionMatches("", 806 / 207) + timecode + JSON.regionMatches("", 412 / 133) + Integer.toHexString(audioCodecType) + Base64.toString(112 - 111, "") + codecName + Base64.toString(29 * 29, "") + audioHeaderLength);

				if (audioCodecType == 10)
				{
					audioHeaderLength = 2;
					if (audioTrack == null)
						audioTrack = writerContext.getAudioTrack();
					QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, timecode, initPacket);
				}
				else if (audioCodecType == 2)
				{
					byte[] dataBytes = audioBuffers.get(0).array();
					if (audioTrack == null)
						audioTrack = writerContext.getAudioTrack();
					QTWriterUtils.extractMP3CodecInfoFromPacket(dataBytes, audioTrack);
				}
				else if (audioCodecType == 11)
				{
					byte[] dataBytes = audioBuffers.get(0).array();
					if (audioTrack == null)
						audioTrack = writerContext.getAudioTrack();
					QTWriterUtils.extractSpeexCodecInfoFromPacket(dataBytes, audioTrack);
				}
				else
				{
					if (warnUnsupportedAudio)
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.toString(310 / 103, "") + codecName);
						warnUnsupportedAudio = false;
					}
				}
				// Not cleared when the first buffer is empty, so detection retries on the next
				// batch.
				needAudioConfig = false;
			}
		}

		// Video configuration mirrors the audio path, looking for an H.264 sequence header.
		if (needVideoConfig && videoBuffers.size() > 0)
		{
			// look for the H.264 sequence header among the buffered packets
			AMFPacket initPacket = null;
			size = videoBuffers.size();
			for (t = 0; t < size; t++)
			{
				ByteBuffer data = videoBuffers.get(t);
				if (data.limit() < 2)
					continue;
				int firstByte = data.get(0);
				int secondByte = data.get(1);
				int videoCodecType = FLVUtils.getVideoCodec(firstByte);
				if (videoCodecType == 7 && secondByte == 0)
				{
					initPacket = new AMFPacket();
					initPacket.setType(9);
					initPacket.setTimecode(0);
					initPacket.setAbsTimecode(0);
					initPacket.setDataBuffer(data);
					break;
				}
			}
			long timecode = videoTimecodes.get(0);
			ByteBuffer data = videoBuffers.get(0);
			if (data.limit() > 0)
			{
				int firstByte = data.get(0);
				// The codec id is the low nibble; for example, 0x17 gives 7 (H.264).
				videoCodecType = firstByte & 0xf;
				String codecName = MediaUtils.videoCodecTypeToString(videoCodecType);

				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.regionMatches("", 33 * 11) + timecode + Base64.toString(-59 - 30, "") + Integer.toHexString(videoCodecType) + Base64.toString(21 + 80, "") + codecName + JSON.regionMatches("", 29 * 47) + videoHeaderLength);

				if (videoCodecType == 7)
				{
					videoHeaderLength = 5;
					if (videoTrack == null)
						videoTrack = writerContext.getVideoTrack();
					QTWriterUtils.extractH264CodecInfoFromStream(stream, videoTrack, timecode, initPacket);
				}
				else
				{
					if (warnUnsupportedVideo)
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.toString(-49 - 42, "") + codecName);
						warnUnsupportedVideo = false;
					}
				}
				needVideoConfig = false;
			}
		}

		// The data track is configured once with AMF0 samples on a 1000-per-second timescale.
		if (needDataConfig && dataBuffers.size() > 0)
		{
			if (dataTrack == null)
				dataTrack = writerContext.getDataTrack();
			if (dataTrack != null)
			{
				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
				codecConfig.addDataType(JSON.regionMatches("", 121 + 4));
				codecConfig.addDataType(JSON.regionMatches("", 59 * 59));
				dataTrack.addCodecConfig(codecConfig);

				dataTrack.setSampleType(QTWriterContextTrack.SAMPLE_AMF0);
				dataTrack.setTimescale(1000);
				needDataConfig = false;
			}
		}

		// With more than two video packets in the first batch (three, say), audio is dropped until
		// a video key frame is written.
		if (isNewFile && waitForVideoKeyFrame)
		{
			skipAudio = (videoBuffers.size() > 2);
		}

		RandomAccessFile raf = null;
		RandomAccessFile tmpraf = null;
		try
		{
			// Both files are positioned at their ends so each batch appends after the header and
			// earlier samples.
			raf = new WowzaRandomAccessFile(mediaFile, Base64.toString(47 - 22, ""));
			raf.seek(raf.length());

			tmpraf = new WowzaRandomAccessFile(tmpFile, JSON.regionMatches("", 23 * 51));
			tmpraf.seek(tmpraf.length());

			writerContext.setTmpOut(tmpraf);

			// A header is written only for a fresh file; an appended file keeps its existing
			// start.
			if (isNewFile && !mediaIsAppend)
				QTWriterUtils.writeNewFileHeader(raf, writerContext);
		
			// Packets from all lists are merged into a single sequence, and each one is dispatched
			// by its FLV tag type: 18 or 15 for data, 8 for audio, 9 for video.
			List<AMFPacket> packetList = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, extraPackets, interleaveTimes); 
			for(AMFPacket packet : packetList)
			{
				// For example, with base 5000, a packet at absolute 5040 is stored at 40; anything
				// before the base is clamped to 0.
				long timecode = packet.getAbsTimecode() - baseTimecode;
				if (timecode < 0)
					timecode = 0;

				int packetType = packet.getType();
				// data packets are skipped unless data recording is on; onMetaData also needs recordOnMetaData
				if((packetType == 18 || packetType == 15) && (!recordData || ( !recordOnMetaData && FLVUtils.isOnMetadataPacket(packet)))){
					continue;
				}
				
				byte[] data = packet.getData();
				size = packet.getSize();
				if (size <= 0)
					continue;
				int codecType = 0;
				int firstByte = packet.getFirstByte();

				switch (packetType)
				{
					case 18:
					case 15:
						// Whichever track writes first fixes the base; baseTimecode is still 0
						// then, so timecode equals the absolute value at this point.
						if (!baseTimeSet)
						{
							baseTimecode = timecode;
							timecode = 0;
							baseTimeSet = true;
						}
						if (needTimeCoordInfo)
						{
							byte[] timeCoordInfo = dataTrack.getOnTimeCoordInfoPacket(0);
							if (timeCoordInfo != null)
							{
								dataTrack.addPacket(raf, timeCoordInfo, 0, timeCoordInfo.length, false, dataTrack.millisToTimecode(0));
							}
							needTimeCoordInfo = false;
						}

						// With appendDuration 60000 and timecode 1500, cue points are rewritten to
						// 61500; a null result keeps the original packet.
						AMFPacket updatedPacket = FLVUtils.updateOnCuePointTimecode(packet, timecode + appendDuration);
						if (updatedPacket != null)
						{
							packet = updatedPacket;
							data = packet.getData();
							size = packet.getSize();
						}

						dataTrack.addPacket(raf, data, 0, size, false, dataTrack.millisToTimecode(timecode));
						if (timecode > duration)
							duration = timecode;
						break;

					case 8:
						// Only AAC, MP3 and Speex audio is written. The break and continue below
						// both skip the packet, since nothing follows the switch in the loop.
						codecType = FLVUtils.getAudioCodec(firstByte);
						if (codecType != 10
								&& codecType != 2
								&& codecType != 11)
						{
							if (warnUnsupportedAudio)
							{
								String codecName = MediaUtils.audioCodecTypeToString(codecType);
								WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.regionMatches("", 40 - 8) + codecName);
								warnUnsupportedAudio = false;
								break;
							}
							continue;
						}

						// An AAC packet whose type is not 1 (raw data) is skipped; the sequence
						// header was already used for configuration.
						if (size >= 2)
						{
							int secondByte = packet.getSecondByte();
							if (codecType == 10
									&& secondByte != 1)
								continue;
						}

						if (skipAudio)
							continue;

						if (!baseTimeSet)
						{
							baseTimecode = timecode;
							timecode = 0;
							baseTimeSet = true;
						}
						if (firstAudioPacket)
						{
							timecode = 0;
							firstAudioPacket = false;
						}
						// The payload begins after the audio header bytes, so its length is the
						// packet size minus that header.
						audioTrack.addPacket(raf, data, audioHeaderLength, size - audioHeaderLength, false, audioTrack.millisToTimecode(timecode));
						if (timecode > duration)
							duration = timecode;
						break;

					case 9:
						codecType = FLVUtils.getVideoCodec(firstByte);
						if (codecType != 7)
						{
							if (warnUnsupportedVideo)
							{
								String codecName = MediaUtils.videoCodecTypeToString(codecType);
								WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.regionMatches("", 25 * 41) + codecName);
								warnUnsupportedVideo = false;
								break;
							}
							continue;
						}

						if (size >= 2)
						{
							int secondByte = packet.getSecondByte();
							// A two-byte packet with bits 0x50 set and type 0 or 1 is skipped. So
							// is any H.264 packet whose type is not 1, such as a sequence header
							// (0) or end of sequence (2).
							if ((size == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1)) || (codecType == 7 && secondByte != 1))
								continue;
						}

						// Frame type 1 is a key frame; for example, 0x17 is a key frame and 0x27
						// is not.
						boolean keyFrame = (FLVUtils.getFrameType(firstByte) == 1);
						// Until the first key frame, non-key frames are dropped; that key frame
						// also lets audio through again.
						if (waitForVideoKeyFrame && !videoKeyFrameFound)
						{
							if (!keyFrame)
								continue;

							videoKeyFrameFound = true;
							skipAudio = false;
						}

						if (!baseTimeSet)
						{
							baseTimecode = timecode;
							timecode = 0;
							baseTimeSet = true;
						}
						if (firstVideoPacket)
						{
							timecode = 0;
							firstVideoPacket = false;
						}

						// composition time offset of the H.264 frame
						long oTimecode = 0;
						// Both points are converted to track units and then subtracted, so the
						// offset rounds the same way as the decode time.
						if (codecType == 7 && size > 5)
						{
							long co = FLVUtils.getVideoTimecodeOffset(data);
							if (co != 0)
							{
								oTimecode = videoTrack.millisToTimecode(timecode + co) - videoTrack.millisToTimecode(timecode);
							}
						}
						videoTrack.addPacket(raf, data, videoHeaderLength, size - videoHeaderLength, keyFrame, videoTrack.millisToTimecode(timecode), oTimecode);
						if (timecode > duration)
							duration = timecode;
						break;

				}

			}

			// Only the final batch flushes the temp content and writes the movie atom, so the file
			// is incomplete until then.
			if (isFinal)
			{
				QTWriterUtils.flush(raf, tmpraf, writerContext);
				QTWriterUtils.writeMOOVAtom(raf, writerContext);
			}

		}
		catch (Exception e)
		{
			// The error is logged and writing stops for this batch; the close steps below still
			// run.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(Base64.toString(756 / 243, "") + mediaFile.getPath() + JSON.regionMatches("", -50 - -42) + e.toString());
			e.printStackTrace();
		}

		try
		{
			if (raf != null)
			{
				raf.close();
				raf = null;
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			if (tmpraf != null)
			{
				tmpraf.close();
				tmpraf = null;
			}
		}
		catch (Exception e)
		{
		}

		// After the final batch the temp file is deleted, and the application is notified once for
		// this file.
		if (isFinal)
		{
			try
			{
				if (tmpFile.exists())
				{
					tmpFile.delete();
				}
			}
			catch (Exception e)
			{
			}

			if (stream != null && notifyWriteComplete)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, mediaFile);
				notifyWriteComplete = false;
			}
		}
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map metaData)
	{
		this.extraMetadata = metaData;
	}

	public boolean isVersionFile()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.toString(-65 - -45, "")+getClientLabel()+"");
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.toString(50 - 39, "")+getClientLabel()+JSON.regionMatches("", 52 + 15)+ versionFile);
		this.versionFile = versionFile;
	}

	@SuppressWarnings("unchecked")
	public void putMetaData(String key, AMFData metaDataObj)
	{
		// Values are kept by key, so a repeated key replaces the earlier object.
		extraMetadata.put(key, metaDataObj);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * The span in milliseconds from the first written packet to the latest one, across all tracks.
	 */
	public long getDuration()
	{
		return duration;
	}
	
	public boolean isRecordData()
	{
		return recordData;
	}

	/**
	 * Specifies whether data packets will be written to the file.  (Default 'true')
	 * @param recordData
	 */
	public void setRecordData(boolean recordData)
	{
		// Stream properties read on the first batch replace a value set before it, but only when
		// the property is present.
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}
	
	/**
	 * Specifies whether 'onMetaData' packets will be written to the file.  (Default 'false')
	 * @param recordOnMetaData
	 */
	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		// Like recordData, this can be replaced by a stream property on the first batch.
		this.recordOnMetaData = recordOnMetaData;
	}	
}
