/*
 * indexEntry writes track sizes, codec data and bitrates into an index entry and splits the play
 * range into fragments keyed by start time in 100ns units, with video cut on key frames and audio
 * by fixed time. getAudioFragment and getVideoFragment then look up one fragment, read its samples
 * through the inherited fillChunk, turn them into media packets that may be PlayReady-encrypted,
 * and return a moof and mdat header followed by the payload. indexEntry must already have run for
 * the entry, and both it and chunk reading hold the inherited lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

// the MP4 reader for the fragment format: indexes a file into fragments (100ns timecodes) and writes each as moof/mdat
public class MediaReaderH264Smooth extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer
{
	private boolean smoothVideo = false;
	private boolean smoothAudio = false;
	private int smoothStreamingMediaMajorVersion = 2;
	private int smoothStreamingMediaMinorVersion = 1;
	private IHTTPStreamerSession httpSession = null;
	/**
	 * Target fragment length in milliseconds; video fragments can run longer because they only
	 * break on key frames.
	 */
	private long fragmentDurationMillis = 2000;
	/**
	 * Set by indexEntry from the video track's avcC, and used to split video for major versions
	 * below 2.
	 */
	private H264CodecConfigParts codecConfigParts = null;

	public void setSmoothVideo(boolean smoothVideo)
	{
		this.smoothVideo = smoothVideo;
	}

	public void setSmoothAudio(boolean smoothAudio)
	{
		this.smoothAudio = smoothAudio;
	}

	public void setSmoothStreamingMediaMajorVersion(int majorVersion)
	{
		this.smoothStreamingMediaMajorVersion = majorVersion;
	}

	public void setSmoothStreamingMediaMinorVersion(int minorVersion)
	{
		this.smoothStreamingMediaMinorVersion = minorVersion;
	}

	public void setHttpStreamerSession(IHTTPStreamerSession httpSession)
	{
		this.httpSession = httpSession;
	}

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		synchronized (lock)
		{
			// Without an open container and cursor the entry is left untouched.
			if (container == null || cursor == null)
				return;
			// Start 5000 with duration 60000 in a 30000 ms file gives stop 30000; a negative start
			// becomes 0, and a duration of zero or less plays to the end.
			long start = Math.max(0, entry.getPlayStart());
			long stop = entry.getPlayDuration() > 0 ? Math.min(duration, start + entry.getPlayDuration()) : duration;
			QTAtomtrak videoTrak = smoothVideo ? container.getMoovAtom().getVideoTrack(trackIndexVideo) : null;
			QTAtomtrak audioTrak = smoothAudio ? container.getMoovAtom().getAudioTrack(trackIndexAudio) : null;
			if (videoTrak != null)
			{
				QTAtomstbl stbl = videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
				SmoothStreamingMediaInfoVideo info = entry.getMediaInfoVideo();
				info.setVideoWidth(stbl.getFrameWidth());
				info.setVideoHeight(stbl.getFrameHeight());
				// A zero display size falls back to the coded frame size.
				info.setDisplayWidth(stbl.getDisplayWidth() > 0 ? stbl.getDisplayWidth() : stbl.getFrameWidth());
				info.setDisplayHeight(stbl.getDisplayHeight() > 0 ? stbl.getDisplayHeight() : stbl.getFrameHeight());
				info.setVideoFourCC("H264");
				// Milliseconds times 10000 gives the 100ns units used throughout, so 30000 ms
				// becomes 300000000.
				info.setVideoTrackDuration(duration * 10000L);
				// 5000000 bytes over 20000 ms gives 5000000 * 8 * 1000 / 20000 = 2000000 bits per
				// second; zero duration skips this and avoids a division by zero.
				if (duration > 0)
					info.setVideoBitrate((int)(cursor.videoGetTotalTrackSize() * 8 * 1000 / duration));
				AVCCData avcc = stbl.getAVCCData();
				H264CodecConfigParts parts = avcc == null ? null : H264Utils.breakApartAVCC(avcc.getAvccBytes(), 0, avcc.getAvccBytes().length);
				// Assigned even when null, so a track without avcC clears the value left from an
				// earlier entry.
				codecConfigParts = parts;
				if (parts != null)
					info.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(parts));
				entry.setVideoFrags(indexVideo(start, stop));
			}
			else
				entry.setVideo(false);

			if (audioTrak != null)
			{
				QTAtomstbl stbl = audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
				SmoothStreamingMediaInfoAudio info = entry.getMediaInfoAudio();
				info.setAudioSamplingRate(stbl.getSampleRate());
				info.setAudioChannels(stbl.getAudioChannels());
				info.setAudioBitsPerSample(16);
				// Two bytes per channel for 16-bit samples, so stereo gives 4.
				info.setAudioPacketSize(stbl.getAudioChannels() << 1);
				info.setAudioFourCC("AACL");
				info.setAudioTrackDuration(duration * 10000L);
				if (duration > 0)
					info.setAudioBitrate((int)(cursor.audioGetTotalTrackSize() * 8 * 1000 / duration));
				ESDSData esds = stbl.getESDSData();
				// The wave format data is set only when the esds box carries decoder-specific
				// bytes.
				if (esds != null && esds.getSpecData() != null)
					info.setAudioWaveFormatEx(AACUtils.codecConfigToWaveFormatEX(esds.getSpecData(), 0, esds.getSpecData().length));
				entry.setAudioFrags(indexTime(start, stop));
			}
			else
				entry.setAudio(false);
		}
	}

	// video fragments start on key frames at least fragmentDurationMillis apart
	private final SortedMap<Long, SmoothStreamerIndexBaseFrag> indexVideo(long start, long stop)
	{
		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
		SmoothStreamerIndexBaseFrag frag = null;
		int count = cursor.getVideoKeyFrameCount();
		for (int i = 0; i < count; i++)
		{
			long sample = cursor.getVideoKeyFrameSample(i);
			long timeMs = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(sample));
			if (timeMs >= stop)
				break;
			// A key frame closer than fragmentDurationMillis to the open fragment's start joins
			// that fragment: with key frames every 1000 ms and a 2000 ms target, 1000 is absorbed
			// and 2000 opens the next one.
			if (frag != null && (timeMs - frag.timecode / 10000L) < fragmentDurationMillis)
				continue;
			// Before the first fragment, a key frame is passed over while the next one is still at
			// or before start: key frames 0, 2000 and 4000 with start 3000 put the first fragment
			// at 2000.
			if (frag == null && i + 1 < count && start > 0 && cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(cursor.getVideoKeyFrameSample(i + 1))) <= start)
				continue;
			if (frag != null)
			{
				// fillChunk stops before lastSample, so the key frame that closes one fragment
				// belongs only to the next.
				frag.endTimecode = timeMs * 10000L;
				frag.lastSample = sample;
			}
			frag = new SmoothStreamerIndexBaseFrag();
			frag.timecode = timeMs * 10000L;
			frag.firstSample = sample;
			frag.lastSample = -1;
			// Keys are start times in 100ns units, the exact values that getFragment looks up.
			frags.put(new Long(frag.timecode), frag);
		}
		// The last fragment ends at stop and keeps lastSample -1, so only its end time bounds it.
		if (frag != null)
			frag.endTimecode = stop * 10000L;
		return frags;
	}

	private final SortedMap<Long, SmoothStreamerIndexBaseFrag> indexTime(long start, long stop)
	{
		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
		// Start 0 and stop 5000 give slices 0-2000, 2000-4000 and 4000-5000 ms, keyed 0, 20000000
		// and 40000000, with no sample bounds.
		for (long timeMs = start; timeMs < stop; timeMs += fragmentDurationMillis)
		{
			SmoothStreamerIndexBaseFrag frag = new SmoothStreamerIndexBaseFrag();
			frag.timecode = timeMs * 10000L;
			frag.endTimecode = Math.min(stop, timeMs + fragmentDurationMillis) * 10000L;
			frag.firstSample = -1;
			frag.lastSample = -1;
			frags.put(new Long(frag.timecode), frag);
		}
		return frags;
	}

	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long fragmentTime)
	{
		// Encryption happens only when the entry has a streamer index that supplies an encryptor.
		PlayReadyEncryptor encryptor = entry.getStreamerIndex() == null ? null : entry.getStreamerIndex().getPlayReadyEncryptorAudio();
		return getFragment(entry.getAudioFrags(), fragmentTime, 8, encryptor);
	}

	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long fragmentTime)
	{
		PlayReadyEncryptor encryptor = entry.getStreamerIndex() == null ? null : entry.getStreamerIndex().getPlayReadyEncryptorVideo();
		return getFragment(entry.getVideoFrags(), fragmentTime, 9, encryptor);
	}

	private final PacketFragmentList getFragment(SortedMap<Long, SmoothStreamerIndexBaseFrag> frags, long fragmentTime, int type, PlayReadyEncryptor encryptor)
	{
		// The time must equal a fragment start exactly; any other value, or a missing index,
		// returns null.
		SmoothStreamerIndexBaseFrag frag = frags == null ? null : frags.get(new Long(fragmentTime));
		if (frag == null)
			return null;

		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		chunk.timecodeStart = frag.timecode / 10000L;
		chunk.timecodeDuration = (frag.endTimecode - frag.timecode) / 10000L;
		chunk.sampleVideoStart = frag.firstSample;
		chunk.sampleVideoStop = frag.lastSample;
		// A video chunk still collects audio from fillChunk; the type check below drops it.
		chunk.audioOnly = (type == 8);
		fillChunk(httpSession, chunk);

		PlayReadySampleData sampleData = encryptor == null ? null : new PlayReadySampleData();
		List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
		for (MediaReaderH264Packet readerPacket : chunk.packets)
		{
			AMFPacket amfPacket = readerPacket.getPacket();
			if (amfPacket.getType() != type)
				continue;
			byte[] data = amfPacket.getData();
			// Bytes before the payload are 5 for video, and for audio 2 when audioCodec is 10,
			// otherwise 1; packets with nothing after them are dropped.
			int headerSize = type == 9 ? 5 : (audioCodec == 10 ? 2 : 1);
			if (data == null || data.length <= headerSize)
				continue;
			SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
			packet.setType(type);
			// Times and offsets go from milliseconds to 100ns units; frame type 1 marks a key
			// frame and 2 any other frame.
			packet.setTimecode(readerPacket.getTimecode() * 10000L);
			packet.setCTTS(readerPacket.getCts() * 10000L);
			packet.setFrameType(readerPacket.isKeyFrame() ? 1 : 2);
			// There are three payload forms: encrypted, with each result also collected into
			// sampleData; split into delimited NAL units with codecConfigParts for video below
			// major version 2; or otherwise the bytes after the header.
			if (encryptor != null)
			{
				PlayReadyEncryptionResult result = type == 9 ? PlayReadyUtils.encryptVideo(encryptor, data, headerSize, data.length - headerSize, 5) : PlayReadyUtils.encryptAudio(encryptor, data, headerSize, data.length - headerSize);
				packet.setFragmentList(result.getFragments());
				sampleData.add(result);
			}
			else if (type == 9 && smoothStreamingMediaMajorVersion < 2)
				packet.getFragmentList().addPacketFragments(H264Utils.breakH264PacketIntoDelimitedNALUnits(data, headerSize, data.length - headerSize, packet.getFrameType(), codecConfigParts));
			else
				packet.getFragmentList().addPacketFragment(new PacketFragment(data, headerSize, data.length - headerSize));
			packets.add(packet);
		}
		// A fragment with no usable packets returns null rather than an empty moof.
		if (packets.isEmpty())
			return null;

		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.packets = packets;
		media.timescaleAdjust = 1;
		media.startTimecode = frag.timecode;
		media.duration = frag.endTimecode - frag.timecode;
		media.lastTimecode = frag.endTimecode;
		media.writeUUID = false;
		media.readAheadDurations = new long[0];
		media.readAheadStartTimes = new long[0];
		media.playReadySampleData = sampleData;
		// Flushed before the header is sized and written; the PlayReady atom is added only when
		// this data exists.
		if (sampleData != null)
			sampleData.flush();

		// The header array is sized up front from media, so the atoms written below must match
		// what getFragmentSize counted; each write returns the next offset.
		int headerSize = MP4FragmentWriter.getFragmentSize(media, false);
		byte[] header = new byte[headerSize];
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		// moof holds mfhd and traf, traf holds tfhd, trun, sdtp and the optional PlayReady atom,
		// and the mdat header follows.
		int ptr = MP4FragmentWriter.writeStartMOOF(header, 0, context);
		ptr = MP4FragmentWriter.writeAtomMFHD(header, ptr, context, media);
		ptr = MP4FragmentWriter.writeStartTRAF(header, ptr, context);
		ptr = MP4FragmentWriter.writeAtomTFHD(header, ptr, context, media);
		ptr = MP4FragmentWriter.writeAtomTRUN(header, ptr, context, media);
		ptr = MP4FragmentWriter.writeAtomSDTP(header, ptr, context, media);
		if (sampleData != null)
			ptr = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(header, ptr, context, media);
		ptr = MP4FragmentWriter.writeStopTRAF(header, ptr, context);
		ptr = MP4FragmentWriter.writeStopMOOF(header, ptr, context);
		ptr = MP4FragmentWriter.writeStartMDAT(header, ptr, context);
		// Only the mdat header is in this array; its size comes from the media byte count because
		// the payload follows as the packets' own fragments.
		MP4FragmentWriter.writeStopMDAT(header, ptr, context, MP4FragmentWriter.getMediaSize(media));

		PacketFragmentList fragment = new PacketFragmentList();
		fragment.addPacketFragment(new PacketFragment(header, 0, headerSize));
		// Payload fragments follow the header in the same order as the packet list handed to the
		// writer.
		for (IMP4MediaPacket packet : packets)
			fragment.addPacketFragments(packet.getFragmentList());
		return fragment;
	}
}
