/*
 * Decodes fragment box payloads into data objects. Each method takes an IAtom's data bytes, walks
 * fixed offsets and flag-selected optional fields, and builds one result. The uuid parsers first
 * skip GUID lengths taken from the writer classes' constants, so those constants and the offsets
 * here must stay in step with the writers.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;

import java.util.ArrayList;
import java.util.List;

public class AtomDetailParser
{
	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		// Offset 4 skips the version byte and three flag bytes.
		return new MfhdData(BufferUtils.byteArrayToInt(atom.getData(), 4, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[0] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int trackId = BufferUtils.byteArrayToInt(data, 4, 4);
		// Optional fields follow the track id in a fixed order, and each is present only when its
		// flag bit is set; absent fields stay -1. With flags 0x18, duration is read at 8 and size
		// at 12.
		int pos = 8;
		long baseDataOffset = -1;
		int sampleDescriptionIndex = -1;
		int defaultSampleDuration = -1;
		int defaultSampleSize = -1;
		int defaultSampleFlags = -1;
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		if ((flags & 0x02) != 0)
		{
			sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x08) != 0)
		{
			defaultSampleDuration = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x10) != 0)
		{
			defaultSampleSize = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		// This is the last optional field, so pos is not advanced.
		if ((flags & 0x20) != 0)
			defaultSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[0] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int count = BufferUtils.byteArrayToInt(data, 4, 4);
		int pos = 8;
		// These stay -1 when absent, while per-sample fields default to 0.
		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & MP4FragmentWriter.MP4_TRUN_DATA_OFFSET) != 0)
		{
			dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & MP4FragmentWriter.MP4_TRUN_FIRST_FLAGS) != 0)
		{
			firstSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		// Each sample takes 4 bytes per set per-sample flag: two such flags and count 3 mean 24
		// bytes of records.
		for (int i = 0; i < count; i++)
		{
			int duration = 0, size = 0, sampleFlags = 0, ctts = 0;
			if ((flags & MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION) != 0)
			{
				duration = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE) != 0)
			{
				size = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & MP4FragmentWriter.MP4_TRUN_SAMPLE_FLAGS) != 0)
			{
				sampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET) != 0)
			{
				ctts = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Skips the 4 header bytes; data shorter than that gives a negative array size and throws.
		byte[] entries = new byte[data.length - 4];
		System.arraycopy(data, 4, entries, 0, entries.length);
		return new SdtpData(data[0] & 0xff, entries);
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Skips the GUID and 4 version and flag bytes.
		int pos = MP4FragmentWriter.DURATION_GUID_BYTES.length + 4;
		long startTime = BufferUtils.byteArrayToLong(data, pos, 8);
		long duration = BufferUtils.byteArrayToLong(data, pos + 8, 8);
		// Start time comes first in the bytes, but the constructor takes duration first.
		return new UUIDDurationData(duration, startTime);
	}

	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = MP4FragmentWriter.READ_AHEAD_GUID_BYTES.length + 4;
		// A one-byte count, so at most 255 pairs, each 16 bytes of start then duration.
		int count = data[pos++] & 0xff;
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = BufferUtils.byteArrayToLong(data, pos, 8);
			durations[i] = BufferUtils.byteArrayToLong(data, pos + 8, 8);
			pos += 16;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = DvrChunkCreator.CODEC_INFO_GUID_BYTES.length + 4;
		// A 2-byte type, a 4-byte codec and a 2-byte length precede the codec blob.
		int type = BufferUtils.byteArrayToInt(data, pos, 2);
		int codec = BufferUtils.byteArrayToInt(data, pos + 2, 4);
		int len = BufferUtils.byteArrayToInt(data, pos + 6, 2);
		pos += 8;
		MediaCodecInfoBase codecInfo = null;
		if (len > 0)
		{
			// Type 9 builds MediaCodecInfoVideo and any other type MediaCodecInfoAudio; a zero
			// length leaves codecInfo null.
			codecInfo = type == 9 ? (MediaCodecInfoBase)new MediaCodecInfoVideo() : (MediaCodecInfoBase)new MediaCodecInfoAudio();
			codecInfo.deserialize(data, pos, len);
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES.length;
		// The version is the byte right after the GUID, and pos then skips all four version and
		// flag bytes.
		int version = data[pos] & 0xff;
		pos += 4;
		long dvrStart = BufferUtils.byteArrayToLong(data, pos, 8);
		long realStart = BufferUtils.byteArrayToLong(data, pos + 8, 8);
		long packetStart = BufferUtils.byteArrayToLong(data, pos + 16, 8);
		long packetStart90 = BufferUtils.byteArrayToLong(data, pos + 24, 8);
		int duration = BufferUtils.byteArrayToInt(data, pos + 32, 4);
		int bitrate = BufferUtils.byteArrayToInt(data, pos + 36, 4);
		pos += 40;
		DvrEncryptionInfoHolder encrypts = null;
		// The encryption block is optional: it needs a 4-byte length after the 40 fixed bytes and
		// a body that fits; otherwise encrypts stays null.
		if (pos + 4 <= data.length)
		{
			int len = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			if (len > 0 && pos + len <= data.length)
			{
				byte[] encryptBytes = new byte[len];
				System.arraycopy(data, pos, encryptBytes, 0, len);
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(encryptBytes);
			}
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES.length + 4;
		int len = BufferUtils.byteArrayToInt(data, pos, 4);
		byte[] metadata = new byte[len];
		System.arraycopy(data, pos + 4, metadata, 0, len);
		return new UUIDMetadataData(metadata);
	}

	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = MP4FragmentWriter.PLAYREADY_GUID_BYTES.length;
		int version = data[pos] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, pos + 1, 3);
		pos += 4;
		int algorithmId = 0;
		int ivLen = 0;
		if ((flags & 0x1) != 0)
		{
			algorithmId = BufferUtils.byteArrayToInt(data, pos, 3);
			ivLen = data[pos + 3] & 0xff;
			// After the algorithm id and IV length, the next 16 bytes are skipped without being
			// read.
			pos += 4 + 16;
		}
		int count = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		// Everything after the count is copied raw as records.
		byte[] records = new byte[data.length - pos];
		System.arraycopy(data, pos, records, 0, records.length);
		return new UUIDPlayReadyData(version, count, ivLen, algorithmId, flags, records);
	}
}
