/*
 * Turns a live stream's FLV-style audio, H.264 video and data packets into Smooth Streaming
 * fragments, which it hands to the packetizer set by init. handlePacket can reorder packets
 * through a sorter first. handlePacketSorted then converts each millisecond timecode to
 * 100-nanosecond units, opens and closes pending audio and video fragments, and passes each
 * accepted media packet to the packetizer at once. Closed fragments wait in per-track lists until
 * more than readAheadSize fragments follow them, because each MP4 fragment header built for them
 * embeds the start times and durations of the next fragments. A timer driven by packet timecodes
 * emits text data fragments the same way, and init must run before startStream because the state
 * reset calls the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * AVC decoder configuration split into its parts; until it is known, video frames are dropped.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded AVC configuration, set only from a sequence header; it supplies the picture size and
	 * the NAL length-prefix size.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Samples per audio frame, used only to derive a fallback duration when two audio timecodes do
	 * not advance.
	 */
	protected int audioSamplesPerFrame = 1024;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	/**
	 * Fragments currently being filled; null between a flush and the next accepted packet of that
	 * track.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	/**
	 * Closed fragments waiting for enough read-ahead fragments before their headers can be
	 * written; the head of each list is the oldest.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();
	/**
	 * Video packets are dropped until the first key frame after startStream; resetStream leaves
	 * this flag unchanged.
	 */
	protected boolean waitingForKeyFrame = true;
	/**
	 * Timecodes, in 100-ns units, of the last packets accepted on each track; -1 means none yet,
	 * so no duration is added and no backwards check is made.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * While true, the next backwards timecode or MP3 codec notice is logged; each flag is turned
	 * off after one log.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	protected boolean lastAudioCodecWarning = true;
	/**
	 * Consecutive packets whose timecode was behind the last accepted one; more than 10 on either
	 * track triggers resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	/**
	 * Set by the first non-config H.264 packet; it switches audio from timed fragments to
	 * fragments aligned with video.
	 */
	protected boolean videoExists = false;
	/**
	 * Set by each video key frame and cleared when an audio fragment is flushed, so in aligned
	 * mode audio breaks at the first audio packet after a key frame.
	 */
	protected boolean videoHitKeyFrame = false;
	/**
	 * Key frames in a row that did not close a video fragment because it was still shorter than
	 * the minimum duration.
	 */
	protected int videoMinDurationSkipBreakCount = 0;
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	/**
	 * Ring of the last closed video fragment durations; fragmentDurationIndex keeps growing, so
	 * the summary of these durations is logged only once per startStream, when the index first
	 * equals the array length.
	 */
	protected long fragmentDurations[] = new long[3];
	protected int fragmentDurationIndex = 0;

	/**
	 * Reorders packets when the packetizer's packetSortTime is positive; replacing it in
	 * resetStream and clearStreamState drops any packets it still held.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	/**
	 * Data-track fragments waiting, like media fragments, for read-ahead fragments.
	 */
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Millisecond timecode of the last data-track callback; -1 makes the next packet trigger one.
	 */
	protected long lastLiveDataRequestTimecode = -1;

	public SmoothStreamingPacketHandler()
	{
	}

	/**
	 * Must be called before startStream, because clearing stream state calls the packetizer's
	 * clear methods.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}

	/**
	 * Wipes all per-stream state, including pending fragments, then logs a start message with the
	 * packetizer's context.
	 */
	public void startStream(IMediaStream stream)
	{
		clearStreamState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(com.lanteza.util.JSON.regionMatches("", -26 - 48)+smoothStreamingPacketizer.getContextStr() + "");
	}

	/**
	 * Resets only timing state and the sorter after a run of backwards timecodes; codec
	 * configuration, waitingForKeyFrame, pending fragments and the duration ring are kept, so
	 * fragment building carries on.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		lastLiveDataRequestTimecode = -1;

		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Full reset for a new stream: afterwards video waits for a key frame again, codec warnings
	 * can be logged again and the packetizer drops its audio and video fragments.
	 */
	private final void clearStreamState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioCodecWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		videoExists = false;
		videoHitKeyFrame = false;

		// A fresh array of the same length, so the once-only duration log can run again.
		fragmentDurations = new long[fragmentDurations.length];
		fragmentDurationIndex = 0;

		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();

		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}

	/**
	 * Sums the gaps between consecutive frame timecodes plus the gap from the last frame to
	 * timecodeEnd; used when end minus start is negative. A negative gap reuses the last
	 * non-negative gap, or 0 if there is none. Example: frames at 0, 400000 and 300000 with end
	 * 700000 give 400000, then 400000 in place of -100000, then 400000, for a total of 1200000. An
	 * empty frame list returns 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment fragment, long timecodeEnd)
	{
		long durationAccum = 0;
		long lastTimecode = -1;
		long lastDuration = 0;
		IMP4MediaPacket frame;
		long timecode;
		long duration;
		Iterator<IMP4MediaPacket> frameIter = fragment.frames.iterator();
		while (frameIter.hasNext())
		{
			frame = frameIter.next();
			timecode = frame.getTimecode();
			if (lastTimecode >= 0)
			{
				duration = timecode - lastTimecode;
				// timecodes went backwards: reuse the last good frame duration
				if (duration < 0)
					duration = lastDuration;
				else
					lastDuration = duration;
				durationAccum += duration;
			}
			lastTimecode = timecode;
		}
		if (lastTimecode >= 0)
		{
			duration = timecodeEnd - lastTimecode;
			// At the end, a negative gap reuses the last gap but does not update it.
			if (duration < 0)
				duration = lastDuration;
			durationAccum += duration;
		}
		return durationAccum;
	}

	/**
	 * With packetSortTime at or below zero, each packet goes straight through. Otherwise it joins
	 * the sorter, and whatever the sorter releases for this ts is processed in order, each packet
	 * with the current ts rather than its own.
	 */
	public void handlePacket(long ts, IMediaStream stream, AMFPacket packet)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted(ts, stream, packet);
		}
		else
		{
			packetSorter.addPacket(packet, ts);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(ts, smoothStreamingPacketizer.packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for (AMFPacket amfPacket : sortedPackets)
				{
					handlePacketSorted(ts, stream, amfPacket);
				}
			}
		}
	}

	/**
	 * Dispatches by packet type: 8 is audio, 9 is video, and 18 and 15 are data. Any exception
	 * inside is logged and that packet is dropped, but the backwards-timecode check at the end
	 * still runs.
	 */
	public void handlePacketSorted(long ts, IMediaStream stream, AMFPacket packet)
	{
		int type = packet.getType();
		int size = packet.getSize();
		// Milliseconds; multiplied by 10000 below, so 1500 ms becomes 15,000,000.
		long timecode = packet.getAbsTimecode();
		// timecode in 100-nanosecond units
		long timecodeHNS = timecode * 10000L;

		int audioTagType = -1;
		int frameType = -1;

		try
		{

			// Data-track callbacks fire on the first packet of any type, then on the first packet
			// at least dataEventFrequency ms later. For example, with frequency 2000 and the last
			// callback at 10000, a packet at 11999 does not fire but one at 12000 does. The stored
			// time is the packet's own timecode, so callback times follow packet spacing.
			if (smoothStreamingPacketizer.enableDataEvents && (lastLiveDataRequestTimecode == -1 || timecode >= lastLiveDataRequestTimecode + (long)smoothStreamingPacketizer.dataEventFrequency))
			{
				performDataTrackCallbacks(timecode);
				lastLiveDataRequestTimecode = timecode;
			}

			if (type == 8)
			{
				// Needs the tag byte and the packet-type byte.
				if (size < 2)
					return;

				byte[] chunk = packet.getData();

				// The first byte carries the FLV audio codec id; for AAC the second is the packet
				// type, 0 for a sequence header and 1 for a raw frame.
				int tag = chunk[0] & 0xff;
				int pktType = chunk[1] & 0xff;

				audioTagType = FLVUtils.getAudioCodec(tag);

				// 10 = AAC, 2 = MP3
				if (audioTagType == 10 || audioTagType == 2)
				{
					// AAC packets other than raw frames end here; only type 0 updates the media
					// info, and no frame is added.
					if (audioTagType == 10 && pktType != 1)
					{
						// AAC sequence header
						if (pktType == 0)
						{
							// The config starts after the two header bytes. If it cannot be
							// decoded, the rate and channel fields keep their earlier values,
							// while the wave format is still rebuilt from the raw config bytes.
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(chunk, 2);
							if (aacFrame != null)
							{
								mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
								mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								// Bytes per sample frame at 16 bits: channels times 2, for example
								// 4 for stereo.
								mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() << 1);
							}
							mediaInfoAudio.setAudioFourCC(com.lanteza.util.JSON.regionMatches("", 1 - 61));
							mediaInfoAudio.setAudioTag(com.lanteza.util.JSON.regionMatches("", -49 - -10));

							byte[] r = AACUtils.codecConfigToWaveFormatEX(chunk, 2, size - 2);
							mediaInfoAudio.setAudioWaveFormatEx(r);
						}
					}
					else
					{
						// MP3 media info is derived once, from the first frame header seen while
						// no wave format exists. The four bytes after the tag byte are the MPEG
						// frame header, so size must be at least 5.
						if (audioTagType == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
						{
							if (size < 5)
								return;

							byte[] mp3Packet = new byte[4];
							System.arraycopy(chunk, 1, mp3Packet, 0, mp3Packet.length);

							byte[] mp3WaveHeader = MP3Utils.mp3FrameToWaveFormatEX(mp3Packet);
							if (mp3WaveHeader != null)
							{
								mediaInfoAudio.setAudioWaveFormatEx(mp3WaveHeader);
							}

							MP3HeaderData mp3HeaderData = new MP3HeaderData();
							// A zero result means the bytes are not a valid frame header; then
							// only the wave format, FourCC and tag are set.
							int header = MP3BufferedDecoder.syncHeader((byte)0, mp3Packet, mp3HeaderData);

							if (header != 0)
							{
								MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
								int channels = 2;

								int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
								// In MPEG audio, channel mode 3 is single channel; modes 0 to 2
								// are stereo variants, all mapped to 2.
								switch (mp3HeaderData.h_mode)
								{
									case 0:
										channels = 2;
										break;
									case 1:
										channels = 2;
										break;
									case 2:
										channels = 2;
										break;
									case 3:
										channels = 1;
										break;
								}
								mediaInfoAudio.setAudioSamplingRate(sampleRate);
								mediaInfoAudio.setAudioChannels(channels);
								mediaInfoAudio.setAudioBitsPerSample(16);
								mediaInfoAudio.setAudioPacketSize(channels << 1);
							}

							mediaInfoAudio.setAudioFourCC(com.lanteza.util.Base64.toString(63 * 33, ""));
							// The tag depends on whether the layer value is below 3.
							mediaInfoAudio.setAudioTag(mp3HeaderData.h_layer < 3 ? com.lanteza.util.Base64.toString(773 / 202, "") : com.lanteza.util.JSON.regionMatches("", 63 + 72));
							// For these layers, a warning naming the codec string is logged once
							// per stream.
							if (mp3HeaderData.h_layer < 3)
							{
								String audioCodecStr = com.lanteza.util.Base64.toString(70 + 9, "") + MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
								if (lastAudioCodecWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(com.lanteza.util.Base64.toString(467 / 103, "") + stream.getContextStr() + com.lanteza.util.JSON.regionMatches("", 58 + 122) + audioCodecStr + com.lanteza.util.JSON.regionMatches("", -32 - -46));
									lastAudioCodecWarning = false;
								}
							}
						}

						// Audio frames are dropped until a wave format exists, from an AAC
						// sequence header or an MP3 frame header, so audio starts no fragment
						// before its format is known.
						if (mediaInfoAudio.getAudioWaveFormatEx() == null)
							return;

						// Decides whether the current fragment ends before this packet; if so,
						// this packet starts the next fragment.
						if (pendingAudioFragment != null)
						{
							boolean flushAudio = false;
							// Aligned mode closes a non-empty fragment at the first audio packet
							// after a video key frame, or once the accumulated duration exceeds
							// the maximum given in ms times 10000. For example, a maximum of 4000
							// ms gives 40,000,000.
							if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
							{
								if (pendingAudioFragment.startTime >= 0 && pendingAudioFragment.frames.size() > 0)
								{
									if (videoHitKeyFrame || pendingAudioFragment.durationAccum > smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration * 10000)
										flushAudio = true;
								}
							}
							else
							{
								// Timed mode closes the fragment when timecodes jump back before
								// its start or the elapsed time passes the target. With a target
								// of 2000 ms, a start of 0 and a packet at 20,000,001, the
								// fragment closes and that packet opens the next one.
								if (pendingAudioFragment.startTime >= 0)
								{
									if (timecodeHNS < pendingAudioFragment.startTime || (timecodeHNS - pendingAudioFragment.startTime) > smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * 10000)
										flushAudio = true;
								}
							}

							if (flushAudio)
							{
								videoHitKeyFrame = false;
								// Duration runs from the fragment start to this packet's timecode;
								// it is negative only when timecodes went back, and then it is
								// rebuilt from the frame gaps.
								pendingAudioFragment.duration = timecodeHNS - pendingAudioFragment.startTime;
								if (pendingAudioFragment.duration < 0)
									pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, timecodeHNS);
								pendingAudioFragments.add(pendingAudioFragment);
								smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, timecodeHNS);
								// Headers come back only for fragments that now have enough
								// read-ahead fragments after them; the rest stay queued.
								Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = buildAudioFragmentHeaders(pendingAudioFragments);
								for (Long startTime : fragmentHeaders.keySet())
								{
									SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaders.get(startTime);
									smoothStreamingPacketizer.setFragmentAudioHeader(startTime, fragmentHeader, mediaInfoAudio);
								}
								fragmentHeaders.clear();
								pendingAudioFragment = null;
							}
						}

						if (pendingAudioFragment == null)
						{
							// A new fragment starts at the timecode of the packet that opens it
							// and is announced to the packetizer before its first packet is added.
							pendingAudioFragment = new SmoothStreamingPendingFragment();
							if (pendingAudioFragment.startTime == -1)
								pendingAudioFragment.startTime = timecodeHNS;
							smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
							// Sample encryption data is collected only when the packetizer has an
							// audio encryptor.
							if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
								pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
						}

						// A packet earlier than the last accepted audio packet is counted and not
						// added, though the flush and open steps above have already run for it.
						if (lastAdjAudioTimecode >= 0 && timecodeHNS < lastAdjAudioTimecode)
						{
							if (lastAdjAudioTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(com.lanteza.util.JSON.regionMatches("", 31 + 45) + smoothStreamingPacketizer.getContextStr() + com.lanteza.util.JSON.regionMatches("", -21 - 17) + timecodeHNS + "" + lastAdjAudioTimecode);
								lastAdjAudioTimecodeWarning = false;
							}
							lastAdjAudioTimecodeBackwardsCount++;
						}
						else
						{
							if (lastAdjAudioTimecode >= 0)
							{
								// The accumulated duration drives the aligned-mode maximum check.
								long duration = timecodeHNS - lastAdjAudioTimecode;
								if (duration <= 0)
								{
									// Fallback when timecodes repeat: sampling rate divided by
									// samples per frame with integer division, for example 48000 /
									// 1024 = 46, added as is.
									int audioSamplingRate = 48000;

									if (mediaInfoAudio != null)
										audioSamplingRate = mediaInfoAudio.getAudioSamplingRate();

									duration = audioSamplingRate / audioSamplesPerFrame;
								}

								pendingAudioFragment.durationAccum += duration;
							}
							lastAdjAudioTimecode = timecodeHNS;
							lastAdjAudioTimecodeBackwardsCount = 0;

							// Strips the FLV header: 2 bytes for AAC (tag and packet type), 1 byte
							// for MP3 (tag only).
							int audioHeaderSize = 1;
							if (audioTagType == 10)
							{
								audioHeaderSize = 2;
							}

							SmoothStreamingMediaPacket chunkPacket = new SmoothStreamingMediaPacket();
							chunkPacket.setType(8);
							chunkPacket.setTimecode(timecodeHNS);

							if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
							{
								// The encrypted fragments replace the raw payload. If encryption
								// returns null, no sample data is recorded and the packet is still
								// added with the fragment list it was created with.
								PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, chunk, audioHeaderSize, size - audioHeaderSize);
								if (encryptionResult != null)
								{
									chunkPacket.setFragmentList(encryptionResult.getFragments());
									pendingAudioFragment.playReadySampleData.add(encryptionResult);
								}
							}
							else
							{
								// The unencrypted payload is referenced in place in the packet's
								// buffer, starting past the header.
								chunkPacket.getFragmentList().addPacketFragment(new PacketFragment(chunk, audioHeaderSize, size - audioHeaderSize));
							}

							// The packetizer gets each media packet at once, keyed by its fragment
							// start; the pending copy serves only for headers, durations and size.
							smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, chunkPacket);

							pendingAudioFragment.frames.add(chunkPacket);
							// Fragment size feeds calculateBitrate.
							pendingAudioFragment.size += chunkPacket.getSize();

						}
					}
				}
			}
			else if (type == 9)
			{
				// Five bytes of FLV video header come first: tag, AVC packet type and a 3-byte
				// composition time offset; the H.264 data follows them.
				if (size < 5)
					return;

				byte[] chunk = packet.getData();

				int startOffset = 5;
				int chunkLen = size - startOffset;

				// The tag holds the frame type and the codec id; packet type 0 is the AVC sequence
				// header, and 1 is a NAL unit frame.
				int tag = chunk[0] & 0xff;
				int pktType = chunk[1] & 0xff;

				int videoTagType = FLVUtils.getVideoCodec(tag);

				// 7 = H.264
				if (videoTagType == 7)
				{
					// Only type 0 is used; other non-frame types are ignored.
					if (videoTagType == 7 && pktType != 1)
					{
						// AVC sequence header
						if (pktType == 0)
						{
							// The split parts and the decoded info both come from the same AVCC
							// record after the 5-byte header.
							h264CodecConfigPart = H264Utils.breakApartAVCC(chunk, startOffset, chunkLen);
							h264CodecConfigInfo = H264Utils.decodeAVCC(chunk, startOffset);

							if (h264CodecConfigPart != null)
							{
								byte[] privateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
								mediaInfoVideo.setVideoCodecPrivateData(privateData);
							}

							mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
							mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
							mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
							mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);

							mediaInfoVideo.setVideoFourCC(com.lanteza.util.JSON.regionMatches("", 67 - 20));
						}
					}
					else
					{
						// FLV frame type 1 is a key frame.
						frameType = FLVUtils.getFrameType(tag);
						videoExists = true;
						int ctsOffset = 0;
						// The composition time offset in ms is converted to 100-ns units like the
						// timecode.
						if (videoTagType == 7 && size >= 5)
						{
							ctsOffset = FLVUtils.getVideoTimecodeOffset(chunk) * 10000;
						}

						// Frames before the first key frame are dropped, so the first video
						// fragment starts on a key frame.
						if (waitingForKeyFrame && frameType != 1)
							return;

						if (frameType == 1)
							videoHitKeyFrame = true;

						waitingForKeyFrame = false;

						// If the sequence header was missed, the configuration comes from the
						// stream's stored config packet for this timecode, skipping its 5-byte
						// header. h264CodecConfigInfo stays null on this path, so the NAL length
						// below defaults to 4.
						if (h264CodecConfigPart == null)
						{

							AMFPacket configPacket = stream.getVideoCodecConfigPacket(timecode);

							if (configPacket != null)
							{
								h264CodecConfigPart = H264Utils.breakApartAVCC(configPacket.getData(), 5, configPacket.getSize() - 5);
							}
						}

						// Without codec parts, no video is packaged.
						if (h264CodecConfigPart == null)
							return;

						if (pendingVideoFragment != null)
						{
							// A video fragment closes only at a key frame, and only if it already
							// holds frames.
							boolean flushVideo = frameType == 1 && pendingVideoFragment.frames.size() > 0;
							// A key frame that arrives sooner than the minimum duration after the
							// fragment start leaves the fragment open, up to three times in a row.
							// With a 2000 ms minimum and key frames every 500 ms, those at 0.5,
							// 1.0 and 1.5 s are skipped and the one at 2.0 s closes the fragment.
							// A fourth early key frame would close it anyway.
							if (flushVideo && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
							{
								long newDuration = timecodeHNS - pendingVideoFragment.startTime;
								if (newDuration > 0 && newDuration < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * 10000))
								{
									videoMinDurationSkipBreakCount++;
									if (videoMinDurationSkipBreakCount < 4)
										flushVideo = false;
								}
							}

							if (flushVideo)
							{
								// Same duration rule as for audio.
								pendingVideoFragment.duration = timecodeHNS - pendingVideoFragment.startTime;
								if (pendingVideoFragment.duration < 0)
									pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, timecodeHNS);
								pendingVideoFragments.add(pendingVideoFragment);
								smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, timecodeHNS);
								videoMinDurationSkipBreakCount = 0;

								// Durations go into the 3-slot ring. Once three fragments have
								// closed, their durations are logged once: as info if all are
								// under 4.1 s, as a warning otherwise.
								fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
								fragmentDurationIndex++;
								if (fragmentDurationIndex == fragmentDurations.length)
								{
									String fragmentDurationsStr = "";
									boolean fragmentDurationsOkay = true;
									for (int i = 0; i < fragmentDurations.length; i++)
									{
										if (i > 0)
											fragmentDurationsStr += "";
										// Integer division gives tenths of a second, then division
										// by 10.0 gives seconds: 20,000,000 gives 20 and then 2.0,
										// while 41,999,999 gives 41 and then 4.1, which counts as
										// too long.
										double fragmentDuration = (double)(fragmentDurations[i] / 1000000L) / 10.0;
										if (fragmentDuration >= 4.1)
											fragmentDurationsOkay = false;
										fragmentDurationsStr += fragmentDuration + "";
									}
									if (fragmentDurationsOkay)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(com.lanteza.util.Base64.toString(123 - 45, "") + smoothStreamingPacketizer.getContextStr() + com.lanteza.util.JSON.regionMatches("", 11 - 15) + fragmentDurationsStr + "");
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(com.lanteza.util.Base64.toString(-52 - -17, "") + smoothStreamingPacketizer.getContextStr() + com.lanteza.util.JSON.regionMatches("", 560 / 175) + fragmentDurationsStr + "");
								}

								// Same read-ahead header building as for audio.
								Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = buildVideoFragmentHeaders(pendingVideoFragments);
								for (Long startTime : fragmentHeaders.keySet())
								{
									SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaders.get(startTime);
									smoothStreamingPacketizer.setFragmentVideoHeader(startTime, fragmentHeader, mediaInfoVideo);
								}
								fragmentHeaders.clear();
								pendingVideoFragment = null;
							}
						}

						if (pendingVideoFragment == null)
						{
							// The packetizer gets the packet timecode directly, which equals the
							// start set just above when the new fragment reported -1.
							pendingVideoFragment = new SmoothStreamingPendingFragment();
							if (pendingVideoFragment.startTime == -1)
								pendingVideoFragment.startTime = timecodeHNS;
							smoothStreamingPacketizer.startFragmentVideo(timecodeHNS);
							if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
								pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
						}

						// Backwards video packets are dropped and counted, as for audio.
						if (lastAdjVideoTimecode >= 0 && timecodeHNS < lastAdjVideoTimecode)
						{
							if (lastAdjVideoTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(com.lanteza.util.JSON.regionMatches("", -3 - 26) + smoothStreamingPacketizer.getContextStr() + com.lanteza.util.Base64.toString(1079 / 254, "") + timecodeHNS + "" + lastAdjVideoTimecode);
								lastAdjVideoTimecodeWarning = false;
							}
							lastAdjVideoTimecodeBackwardsCount++;
						}
						else
						{
							lastAdjVideoTimecode = timecodeHNS;
							lastAdjVideoTimecodeBackwardsCount = 0;

							// NAL length-prefix size from the decoded config, 4 when it is
							// unknown.
							int avcNalUnitSize = 4;
							if (h264CodecConfigInfo != null)
								avcNalUnitSize = h264CodecConfigInfo.nalUnitLen;

							// Output samples use 4-byte NAL length prefixes. A rewritten buffer
							// holds only the H.264 data, so the offset and length are reset; if
							// the rewrite returns null, the original data is used unchanged.
							if (avcNalUnitSize != 4)
							{
								// rewrite NAL unit length prefixes to 4 bytes
								byte[] fixed = H264Utils.fixNALUnitSizeLen(chunk, startOffset, chunkLen, avcNalUnitSize, 4);
								if (fixed != null)
								{
									chunk = fixed;
									chunkLen = chunk.length;
									startOffset = 0;
								}
							}

							PacketFragmentList pfl = null;
							// Major version 2 or higher keeps the length-prefixed sample as one
							// piece, optionally encrypted with smoothPlayReadyH264ClearSize bytes
							// left clear. Lower versions get delimited NAL units built from the
							// codec config parts and the frame type.
							if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
							{
								if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
								{
									PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, chunk, startOffset, chunkLen, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
									if (encryptionResult != null)
									{
										pfl = encryptionResult.getFragments();
										pendingVideoFragment.playReadySampleData.add(encryptionResult);
									}
								}
								else
								{
									pfl = new PacketFragmentList();
									pfl.addPacketFragment(new PacketFragment(chunk, startOffset, chunkLen));
								}
							}
							else
							{
								pfl = H264Utils.breakH264PacketIntoDelimitedNALUnits(chunk, startOffset, chunkLen, frameType, h264CodecConfigPart);
							}

							// A null fragment list from encryption or splitting drops the frame,
							// though its timecode already counts as the last accepted one.
							if (pfl != null)
							{
								SmoothStreamingMediaPacket chunkPacket = new SmoothStreamingMediaPacket();
								chunkPacket.setType(9);
								chunkPacket.getFragmentList().addPacketFragments(pfl);
								chunkPacket.setTimecode(timecodeHNS);
								chunkPacket.setCTTS(ctsOffset);
								chunkPacket.setFrameType(frameType);

								smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, chunkPacket);

								pendingVideoFragment.frames.add(chunkPacket);
								pendingVideoFragment.size += pfl.size();
							}
						}
					}
				}
			}
			else if (type == 18 || type == 15)
			{
				// AMF data messages are forwarded only when data events are enabled and a handler
				// exists.
				if (smoothStreamingPacketizer.enableDataEvents)
				{
					IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
					if (dataHandler != null)
					{
						dataHandler.onFillChunkDataPacket(packet);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(com.lanteza.util.JSON.regionMatches("", 634 / 95) + e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive backwards packets on either track are treated as a timeline
		// restart: after resetStream, the new timecodes are accepted. The counts are cleared here
		// and again inside resetStream.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(com.lanteza.util.Base64.toString(680 / 210, "") + smoothStreamingPacketizer.getContextStr() + com.lanteza.util.Base64.toString(13 * 47, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + com.lanteza.util.Base64.toString(13 - -37, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Bits per second over all listed fragments: bytes × 8 × 10,000,000 / total duration in 100-ns
	 * units. For example, 500,000 bytes over 20,000,000 (2 s) gives 2,000,000. A total duration of
	 * zero returns 0.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		int r = 0;
		SmoothStreamingPendingFragment pendingFragment;
		long duration = 0;
		long bytes = 0;
		Iterator<SmoothStreamingPendingFragment> iter = pendingFragments.iterator();
		while (iter.hasNext())
		{
			pendingFragment = iter.next();
			duration += pendingFragment.duration;
			bytes += pendingFragment.size;
		}
		if (duration > 0)
			r = (int)((bytes * 8L * 10000000L) / duration);
		return r;
	}

	/**
	 * Emits a header for the fragment at the head of the list while more than readAheadSize
	 * remain, so each emitted fragment has readAheadSize successors whose start times and
	 * durations go into its header. With readAheadSize 2 and three queued fragments, one header is
	 * built and two fragments stay queued. Keys are fragment start times.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// Bitrate is measured once, from all fragments queued when the first header is built,
			// and then kept.
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(com.lanteza.util.JSON.regionMatches("", -33 + 46) + smoothStreamingPacketizer.getContextStr() + com.lanteza.util.Base64.toString(55 * 19, "") + bitrate);
					mediaInfoVideo.setVideoBitrate(bitrate);
				}
			}

			try
			{
				SmoothStreamingPendingFragment fragment = pendingFragments.remove(0);
				// The next fragment's start serves as the end timecode of this fragment's last
				// sample.
				long lastVideoTimecode = pendingFragments.get(0).startTime;

				MP4FragmentWriterContext mp4ctx = new MP4FragmentWriterContext();

				MP4FragmentWriterMedia mp4track = new MP4FragmentWriterMedia();
				mp4track.packets = fragment.frames;
				mp4track.lastTimecode = lastVideoTimecode;
				mp4track.timescaleAdjust = 1;
				mp4track.playReadySampleData = fragment.playReadySampleData;
				if (mp4track.playReadySampleData != null)
				{
					// Sample encryption data is finalized before its atom and sizes are written.
					mp4track.playReadySampleData.flush();
				}
				mp4track.startTimecode = fragment.startTime;
				mp4track.duration = fragment.duration;
				mp4track.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				mp4track.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					mp4track.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					mp4track.readAheadDurations[i] = pendingFragments.get(i).duration;
				}

				// The buffer holds only the moof box and the mdat header; the media bytes are not
				// copied here, and the mdat header only declares the body size.
				int mp4HeaderSize = MP4FragmentWriter.getFragmentSize(mp4track, false);
				int mp4BodySize = MP4FragmentWriter.getMediaSize(mp4track);
				byte[] b = new byte[mp4HeaderSize];
				int ptr = 0;

				// Each writer returns the next write position, and the calls follow the box
				// nesting: moof holds mfhd and traf, traf holds tfhd, trun, sdtp, the optional
				// PlayReady box and a uuid box, and then mdat starts.
				ptr = MP4FragmentWriter.writeStartMOOF(b, ptr, mp4ctx);
				ptr = MP4FragmentWriter.writeAtomMFHD(b, ptr, mp4ctx, mp4track);
				ptr = MP4FragmentWriter.writeStartTRAF(b, ptr, mp4ctx);
				ptr = MP4FragmentWriter.writeAtomTFHD(b, ptr, mp4ctx, mp4track);
				ptr = MP4FragmentWriter.writeAtomTRUN(b, ptr, mp4ctx, mp4track);
				ptr = MP4FragmentWriter.writeAtomSDTP(b, ptr, mp4ctx, mp4track);

				if (mp4track.playReadySampleData != null)
				{
					ptr = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(b, ptr, mp4ctx, mp4track);
				}

				ptr = MP4FragmentWriter.writeAtomUUID(b, ptr, mp4ctx, mp4track);
				ptr = MP4FragmentWriter.writeStopTRAF(b, ptr, mp4ctx);
				ptr = MP4FragmentWriter.writeStopMOOF(b, ptr, mp4ctx);
				ptr = MP4FragmentWriter.writeStartMDAT(b, ptr, mp4ctx);
				MP4FragmentWriter.writeStopMDAT(b, ptr, mp4ctx, mp4BodySize);

				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new PacketFragment(b, 0, mp4HeaderSize));

				fragmentHeaders.put(new Long(fragment.startTime), fragmentHeader);

			}
			catch (Exception e)
			{
				// On failure, this fragment gets no header; it is already removed from the list,
				// so the loop still ends.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(com.lanteza.util.Base64.toString(81 - 68, "") + e.toString());
				e.printStackTrace();
			}
		}
		return fragmentHeaders;
	}

	/**
	 * Same steps as the video builder, storing the measured bitrate in the audio media info.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(com.lanteza.util.JSON.regionMatches("", 1262 / 189) + smoothStreamingPacketizer.getContextStr() + com.lanteza.util.JSON.regionMatches("", 1140 / 195) + bitrate);
					mediaInfoAudio.setAudioBitrate(bitrate);
				}
			}

			try
			{
				SmoothStreamingPendingFragment fragment = pendingFragments.remove(0);
				// As for video, the next fragment's start ends this fragment's last sample.
				long lastVideoTimecode = pendingFragments.get(0).startTime;

				MP4FragmentWriterContext mp4ctx = new MP4FragmentWriterContext();

				MP4FragmentWriterMedia mp4track = new MP4FragmentWriterMedia();
				mp4track.packets = fragment.frames;
				mp4track.lastTimecode = lastVideoTimecode;
				mp4track.timescaleAdjust = 1;
				mp4track.playReadySampleData = fragment.playReadySampleData;
				if (mp4track.playReadySampleData != null)
				{
					mp4track.playReadySampleData.flush();
				}
				mp4track.startTimecode = fragment.startTime;
				mp4track.duration = fragment.duration;
				mp4track.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				mp4track.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					mp4track.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					mp4track.readAheadDurations[i] = pendingFragments.get(i).duration;
				}

				int mp4HeaderSize = MP4FragmentWriter.getFragmentSize(mp4track, false);
				int mp4BodySize = MP4FragmentWriter.getMediaSize(mp4track);
				byte[] b = new byte[mp4HeaderSize];
				int ptr = 0;

				ptr = MP4FragmentWriter.writeStartMOOF(b, ptr, mp4ctx);
				ptr = MP4FragmentWriter.writeAtomMFHD(b, ptr, mp4ctx, mp4track);
				ptr = MP4FragmentWriter.writeStartTRAF(b, ptr, mp4ctx);
				ptr = MP4FragmentWriter.writeAtomTFHD(b, ptr, mp4ctx, mp4track);
				ptr = MP4FragmentWriter.writeAtomTRUN(b, ptr, mp4ctx, mp4track);
				ptr = MP4FragmentWriter.writeAtomSDTP(b, ptr, mp4ctx, mp4track);

				if (mp4track.playReadySampleData != null)
				{
					ptr = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(b, ptr, mp4ctx, mp4track);
				}

				ptr = MP4FragmentWriter.writeAtomUUID(b, ptr, mp4ctx, mp4track);
				ptr = MP4FragmentWriter.writeStopTRAF(b, ptr, mp4ctx);
				ptr = MP4FragmentWriter.writeStopMOOF(b, ptr, mp4ctx);
				ptr = MP4FragmentWriter.writeStartMDAT(b, ptr, mp4ctx);
				MP4FragmentWriter.writeStopMDAT(b, ptr, mp4ctx, mp4BodySize);

				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new PacketFragment(b, 0, mp4HeaderSize));

				fragmentHeaders.put(new Long(fragment.startTime), fragmentHeader);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(com.lanteza.util.JSON.regionMatches("", 15 * 41) + e.toString());
				e.printStackTrace();
			}
		}
		return fragmentHeaders;
	}

	/**
	 * Like the media builders, but the whole fragment, boxes and text payload, is built in one
	 * buffer.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
				SmoothStreamingPendingDataFragment fragment = pendingFragments.remove(0);
				String s = fragment.dataPayload;
				// A null payload becomes an empty text sample.
				if (s == null)
					s = "";

				long startTimecode = fragment.startTime;
				long duration = fragment.duration;

				MP4FragmentWriterContext mp4ctx = new MP4FragmentWriterContext();

				MP4FragmentWriterMedia mp4track = new MP4FragmentWriterMedia();

				mp4track.timescaleAdjust = 1;
				mp4track.startTimecode = startTimecode;
				mp4track.duration = duration;
				mp4track.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				mp4track.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					mp4track.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					mp4track.readAheadDurations[i] = pendingFragments.get(i).duration;
				}

				// Data size is the string length in characters; the copy below uses the same
				// count.
				int mp4DataSize = s.length();
				int mp4HeaderSize = MP4TextTrackFragmentWriter.getFragmentSize(mp4track);
				int mp4TotalSize = mp4DataSize + mp4HeaderSize;

				byte[] b = new byte[mp4TotalSize];
				int ptr = 0;

				ptr = MP4TextTrackFragmentWriter.writeStartMOOF(b, ptr, mp4ctx);
				ptr = MP4TextTrackFragmentWriter.writeAtomMFHD(b, ptr, mp4ctx, mp4track);
				ptr = MP4TextTrackFragmentWriter.writeStartTRAF(b, ptr, mp4ctx);
				ptr = MP4TextTrackFragmentWriter.writeAtomTFHD(b, ptr, mp4ctx, mp4track);
				ptr = MP4TextTrackFragmentWriter.writeAtomTRUN(b, ptr, mp4ctx, mp4track);
				ptr = MP4TextTrackFragmentWriter.writeAtomSDTP(b, ptr, mp4ctx, mp4track);
				ptr = MP4TextTrackFragmentWriter.writeAtomUUID(b, ptr, mp4ctx, mp4track);
				ptr = MP4TextTrackFragmentWriter.writeStopTRAF(b, ptr, mp4ctx);
				ptr = MP4TextTrackFragmentWriter.writeStopMOOF(b, ptr, mp4ctx);
				ptr = MP4TextTrackFragmentWriter.writeStartMDAT(b, ptr, mp4ctx);
				MP4TextTrackFragmentWriter.writeStopMDAT(b, ptr, mp4ctx, mp4DataSize);

				// payload goes right after the mdat header
				System.arraycopy(s.getBytes(), 0, b, ptr, s.length());

				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new PacketFragment(b, 0, mp4TotalSize));

				fragmentHeaders.put(new Long(fragment.startTime), fragmentHeader);

			}
			catch (Exception e)
			{
				// Errors are logged under the DVR handler's logger, and the fragment gets no
				// header.
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(com.lanteza.util.Base64.toString(1031 / 247, "") + e.toString());
				e.printStackTrace();
			}
		}
		return fragmentHeaders;
	}

	/**
	 * Asks the data-track handler for text at this millisecond timecode and queues a fragment
	 * dataEventFrequency long. It then hands the packetizer each data fragment that now has enough
	 * read-ahead fragments. Without a handler, nothing is queued.
	 */
	public void performDataTrackCallbacks(long timecode)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
		if (dataTrackHandler == null)
			return;

		String chunkStr = dataTrackHandler.getTrackData(timecode);
		// ms to 100-ns units, for example 2000 ms to 20,000,000.
		long duration = smoothStreamingPacketizer.dataEventFrequency * 10000;

		SmoothStreamingPendingDataFragment dataFragment = new SmoothStreamingPendingDataFragment();
		dataFragment.startTime = timecode * 10000L;
		dataFragment.duration = duration;
		dataFragment.dataPayload = chunkStr;

		pendingDataFragments.add(dataFragment);
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = buildDataFragmentHeaders(pendingDataFragments);
		for (Long startTime : fragmentHeaders.keySet())
		{
			SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaders.get(startTime);
			// Each emitted header is sent with this call's duration.
			smoothStreamingPacketizer.addDataFragment(startTime, duration, fragmentHeader);
		}
		fragmentHeaders.clear();
	}
}
