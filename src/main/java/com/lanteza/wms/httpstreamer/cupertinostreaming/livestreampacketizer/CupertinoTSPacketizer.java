/*
 * Turns FLV-style audio, video and data packets into MPEG-TS packets, or into raw audio and ID3
 * bytes when the stream mode is not 1, and feeds the results into a chunk. A chunk begins with
 * startChunk, which writes a PAT/PMT pair or an ID3 timestamp tag, then takes blocks through
 * addToChunk and addBlockToChunk, and must end with flush(null, true). Every block passes through
 * flush, which holds one block back so the last one can be encrypted as final. Codec config
 * learned from config packets or codec info persists across chunks, as do the per-PID continuity
 * counters unless resetCounters is called.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CupertinoTSPacketizer
{
	/**
	 * Fixed MPEG-TS packet size; each packet has a 4-byte header, leaving 184 bytes for adaptation
	 * field and payload.
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int VIDEO_PID = 0x100;
	public static final int AUDIO_PID = 0x101;
	public static final int DATA_PID = 0x102;

	/**
	 * Annex B start code written before every NAL unit in the elementary stream.
	 */
	private static final byte[] STARTCODE = {0, 0, 0, 1};
	/**
	 * Start code plus an access unit delimiter NAL (type 9), written at the front of every video
	 * access unit.
	 */
	private static final byte[] AUD = {0, 0, 0, 1, 0x09, (byte)0xf0};
	private static final String ID3_TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";

	/**
	 * Four-bit continuity counters, one per PID; each writePES call returns the value to store for
	 * the next packet on that PID.
	 */
	protected int patCCounter = 0;
	protected int videoCCounter = 0;
	protected int audioCCounter = 0;
	protected int dataCCounter = 0;
	/**
	 * Set by getTSHeader from whether a video stream type was found; when false, audio PES packets
	 * carry the PCR.
	 */
	protected boolean hasVideo = true;

	/**
	 * Last SPS/PPS set accepted; supplies the NAL length size and the config inserted before key
	 * frames.
	 */
	protected H264CodecConfigParts codecConfigParts = null;
	/**
	 * AAC config used as the template for every ADTS header; AAC frames are skipped while it is
	 * null.
	 */
	protected AACFrame aacFrame = null;
	protected ICupertinoEncryptor encryptor = null;

	protected boolean forceH264BaselineProfile = false;
	protected int forceAACProfile = -1;
	protected boolean enableDataEvents = true;

	protected LiveStreamPacketizerCupertinoChunk chunk = null;
	/**
	 * Block held back by flush until the next block or the final flush arrives.
	 */
	protected CupertinoTSHolder pendingHolder = null;

	public void resetCounters()
	{
		patCCounter = 0;
		videoCCounter = 0;
		audioCCounter = 0;
		dataCCounter = 0;
	}

	/**
	 * Builds two TS packets, a PAT then a PMT, both stamped with the same PAT counter, which is
	 * then advanced. Codec config is ingested first so later video and AAC frames find it. A
	 * negative video stream type means no video. With sample encryption, the listed stream types
	 * are swapped for their alternate values before the PMT is written.
	 */
	public byte[] getTSHeader(int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, boolean isSampleEncryptor)
	{
		if (videoCodecInfo != null && videoCodecInfo.getCodecConfig() != null)
			ingestAVCC(videoCodecInfo.getCodecConfig(), 0, videoCodecInfo.getCodecConfig().length);
		if (audioCodecInfo != null)
			ingestAACConfig(audioCodecInfo);

		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodecId);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodecId, audioCodecInfo == null ? -1 : audioCodecInfo.getAudioObjectType());
		if (isSampleEncryptor)
		{
			if (videoStreamType == 0x1b)
				videoStreamType = 0xdb;
			if (audioStreamType == 0x0f)
				audioStreamType = 0xcf;
			else if (audioStreamType == 0x81)
				audioStreamType = 0xc1;
		}
		hasVideo = videoStreamType >= 0;

		byte[] block = new byte[TS_PACKETLEN * 2];
		TransportStreamUtils.fillPAT(block, 0, patCCounter);
		TransportStreamUtils.fillPMT(block, TS_PACKETLEN, patCCounter, VIDEO_PID, AUDIO_PID, videoStreamType, audioStreamType);
		patCCounter++;
		return block;
	}

	/**
	 * Builds an ID3v2.4 tag with one PRIV frame: owner text, a zero byte, then the timestamp in 8
	 * big-endian bytes. Sizes are frame = owner + 1 + 8, tag body = 10-byte frame header + frame,
	 * array = 10-byte tag header + body. Bytes not written stay zero, giving the flags, the owner
	 * terminator and the top timestamp bytes.
	 */
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, boolean isSampleEncryptor)
	{
		byte[] owner = ID3_TIMESTAMP_OWNER.getBytes();
		int frameSize = owner.length + 1 + 8;
		int tagSize = 10 + frameSize;
		byte[] block = new byte[10 + tagSize];
		block[0] = 'I';
		block[1] = 'D';
		block[2] = '3';
		block[3] = 4;
		writeSyncSafe(block, 6, tagSize);
		block[10] = 'P';
		block[11] = 'R';
		block[12] = 'I';
		block[13] = 'V';
		writeSyncSafe(block, 14, frameSize);
		System.arraycopy(owner, 0, block, 20, owner.length);
		// Masks to the 33-bit TS timestamp range; e.g. 0x200000001 becomes 1.
		long pts = timecode90 & 0x1ffffffffL;
		int pos = 20 + owner.length + 1;
		for (int i = 7; i >= 0; i--)
		{
			block[pos + i] = (byte)(pts & 0xff);
			pts >>= 8;
		}
		return block;
	}

	/**
	 * Writes a 28-bit ID3 syncsafe integer as four 7-bit groups with the high bit clear; 200
	 * becomes 0, 0, 1, 72 since 200 = 1 * 128 + 72.
	 */
	private static void writeSyncSafe(byte[] block, int pos, int value)
	{
		block[pos] = (byte)((value >> 21) & 0x7f);
		block[pos + 1] = (byte)((value >> 14) & 0x7f);
		block[pos + 2] = (byte)((value >> 7) & 0x7f);
		block[pos + 3] = (byte)(value & 0x7f);
	}

	/**
	 * Keeps the parsed parts only if they include an SPS, so a config without one leaves the
	 * previous set in place.
	 */
	private final void ingestAVCC(byte[] avcc, int offset, int len)
	{
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc, offset, len);
		if (parts != null && parts.sps != null)
			codecConfigParts = parts;
	}

	/**
	 * Only codec id 10 with at least two config bytes is taken; other audio leaves aacFrame as it
	 * was.
	 */
	private final void ingestAACConfig(MediaCodecInfoAudio codecInfo)
	{
		byte[] codecConfig = codecInfo.getCodecConfig();
		if (codecInfo.getCodecId() == 10 && codecConfig != null && codecConfig.length >= 2)
			setAACConfig(codecConfig, 0);
	}

	/**
	 * Replaces aacFrame outright, so a config packet mid-stream changes every following ADTS
	 * header.
	 */
	private final void setAACConfig(byte[] codecConfig, int offset)
	{
		aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, offset);
		aacFrame.setErrorBitsAbsent(true);
	}

	/**
	 * Skips the 5-byte FLV video tag header; only codec 7 packets longer than that are parsed.
	 */
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		if (packet != null && packet.getSize() > 5 && FLVUtils.getVideoCodec(packet) == 7)
			ingestAVCC(packet.getData(), 5, packet.getSize() - 5);
	}

	/**
	 * Converts one video packet into TS packets holding a single PES. Returns null for short
	 * packets and for config packets, which only update codecConfigParts. The payload is an AUD,
	 * then SPS/PPS on key frames that lack them, then each length-prefixed NAL rewritten with a
	 * start code.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getSize() <= 5)
			return null;
		byte[] data = packet.getData();
		if (data[1] == 0)
		{
			videoCodecConfigIngest(packet);
			return null;
		}
		// Falls back to the holder's codec info when no config packet has been seen yet.
		if (codecConfigParts == null && holder.getCodecInfo() != null && holder.getCodecInfo().getCodecConfig() != null)
			ingestAVCC(holder.getCodecInfo().getCodecConfig(), 0, holder.getCodecInfo().getCodecConfig().length);

		boolean isKey = holder.isKey() || FLVUtils.isVideoKeyFrame(packet);
		// Without a parsed config, NAL length prefixes are taken as 4 bytes.
		int nalUnitLen = codecConfigParts == null ? 4 : codecConfigParts.nalUnitLen;
		int size = packet.getSize();

		// First pass only looks for an in-band SPS (type 7), so config is not written twice on a
		// key frame.
		boolean hasConfig = false;
		for (int pos = 5; pos + nalUnitLen < size; )
		{
			int nalType = data[pos + nalUnitLen] & 0x1f;
			if (nalType == 7)
				hasConfig = true;
			// With 4-byte lengths, a prefix of 00 00 01 2C at pos 5 moves pos to 5 + 4 + 300 =
			// 309.
			pos += nalUnitLen + readLen(data, pos, nalUnitLen);
		}

		ByteArrayOutputStream es = new ByteArrayOutputStream(size + 64);
		es.write(AUD, 0, AUD.length);
		// Inserting SPS and every PPS makes each key frame carry the config needed to decode it.
		if (isKey && !hasConfig && codecConfigParts != null)
		{
			es.write(STARTCODE, 0, STARTCODE.length);
			es.write(codecConfigParts.sps, 0, codecConfigParts.sps.length);
			for (byte[] pps : codecConfigParts.ppss)
			{
				es.write(STARTCODE, 0, STARTCODE.length);
				es.write(pps, 0, pps.length);
			}
		}
		int pos = 5;
		while (pos + nalUnitLen <= size)
		{
			int nalLen = readLen(data, pos, nalUnitLen);
			pos += nalUnitLen;
			// A zero length or one that runs past the packet ends the copy; NALs already written
			// stay in the payload.
			if (nalLen <= 0 || pos + nalLen > size)
				break;
			int nalType = data[pos] & 0x1f;
			// In-band AUDs are dropped because one was already written at the front.
			if (nalType != 9)
			{
				byte[] encNal = null;
				// Only slice NALs (types 1 and 5) are encrypted; parameter sets and others pass
				// through as is.
				if (encryptor != null && encryptor.isSampleEncryptor() && (nalType == 1 || nalType == 5))
					encNal = encryptor.encryptVideoNALUnit(data, pos, nalLen);
				es.write(STARTCODE, 0, STARTCODE.length);
				if (encNal != null)
					es.write(encNal, 0, encNal.length);
				else
					es.write(data, pos, nalLen);
			}
			pos += nalLen;
		}

		long dts = holder.getTimecode90();
		// The composition offset is in milliseconds, hence the factor 90; dts 90000 with offset 40
		// gives pts 93600.
		long pts = dts + FLVUtils.getVideoTimecodeOffset(packet) * 90L;
		byte[] payload = es.toByteArray();
		// Capacity estimate: payload plus about 20 bytes of overhead per 184-byte TS payload.
		ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + (payload.length / 184 + 2) * 20);
		// The dts doubles as the PCR, written on the first TS packet of every video PES.
		videoCCounter = writePES(out, VIDEO_PID, 0xe0, videoCCounter, payload, pts, dts, dts, isKey);
		return out.toByteArray();
	}

	/**
	 * Reads an unsigned big-endian value of len bytes starting at pos.
	 */
	private static int readLen(byte[] data, int pos, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (data[pos + i] & 0xff);
		return value;
	}

	/**
	 * Concatenates a group's audio frames into one elementary-stream array, or returns null if no
	 * bytes resulted. AAC frames each get a fresh ADTS header; other codecs only lose the 1-byte
	 * FLV audio header. AAC config packets update aacFrame mid-group and add no bytes.
	 */
	private final byte[] audioPacketsToES(List<CupertinoPacketHolder> holders)
	{
		if (holders == null)
			return null;
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null || packet.getSize() < 2)
				continue;
			byte[] data = packet.getData();
			int size = packet.getSize();
			int audioCodec = FLVUtils.getAudioCodec(packet);
			if (audioCodec == 10)
			{
				if (data[1] == 0)
				{
					setAACConfig(data, 2);
					continue;
				}
				if (aacFrame == null && holder.getCodecInfo() instanceof MediaCodecInfoAudio)
					ingestAACConfig((MediaCodecInfoAudio)holder.getCodecInfo());
				if (aacFrame == null)
					continue;
				// The FLV AAC header is 2 bytes, so the raw frame starts at offset 2.
				byte[] raw = data;
				int rawOffset = 2;
				int rawLen = size - 2;
				if (encryptor != null && encryptor.isSampleEncryptor())
				{
					byte[] encFrame = encryptor.encryptAudioFrame(10, data, 2, size - 2, AACUtils.AAC_HEADER_SIZE);
					if (encFrame != null)
					{
						raw = encFrame;
						rawOffset = 0;
						rawLen = encFrame.length;
					}
				}
				// A positive forced profile overrides the config's object type in every header.
				if (forceAACProfile > 0)
					aacFrame.setProfileObjectType(forceAACProfile);
				// ADTS size counts the header too; a 300-byte frame gives 300 + AAC_HEADER_SIZE.
				aacFrame.setSize(rawLen + AACUtils.AAC_HEADER_SIZE);
				byte[] adts = new byte[AACUtils.AAC_HEADER_SIZE];
				AACUtils.frameToDTSBuffer(aacFrame, adts, 0);
				es.write(adts, 0, adts.length);
				es.write(raw, rawOffset, rawLen);
			}
			else
			{
				byte[] encFrame = null;
				if (audioCodec == 1 && encryptor != null && encryptor.isSampleEncryptor())
					encFrame = encryptor.encryptAudioFrame(1, data, 1, size - 1, 0);
				if (encFrame != null)
					es.write(encFrame, 0, encFrame.length);
				else
					es.write(data, 1, size - 1);
			}
		}
		return es.size() > 0 ? es.toByteArray() : null;
	}

	/**
	 * Returns the timestamp of the first holder that is neither codec config nor an AAC config
	 * packet, else the first holder's; the list must not be empty.
	 */
	private static long firstTimecode90(List<CupertinoPacketHolder> holders)
	{
		for (CupertinoPacketHolder holder : holders)
		{
			if (!holder.isCodecConfig() && holder.getPacket() != null && !(FLVUtils.getAudioCodec(holder.getPacket()) == 10 && holder.getPacket().getSecondByte() == 0))
				return holder.getTimecode90();
		}
		return holders.get(0).getTimecode90();
	}

	/**
	 * Wraps one audio group in a single PES; codec 1 uses stream id 0xbd and others 0xc0, judged
	 * from the first holder only. Audio gets no DTS, and gets the PCR only when the stream has no
	 * video.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		byte[] payload = audioPacketsToES(holders);
		if (payload == null)
			return null;
		long pts = firstTimecode90(holders);
		int streamId = FLVUtils.getAudioCodec(holders.get(0).getPacket()) == 1 ? 0xbd : 0xc0;
		ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + (payload.length / 184 + 2) * 20);
		audioCCounter = writePES(out, AUDIO_PID, streamId, audioCCounter, payload, pts, -1, hasVideo ? -1 : pts, false);
		return out.toByteArray();
	}

	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToES(holders);
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToES(holders);
	}

	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToES(holders);
	}

	/**
	 * Sends the serialised ID3 frames as a PES on DATA_PID with only a PTS; null when data events
	 * are off or there is nothing to send.
	 */
	public byte[] dataPacketsToTS(ID3Frames frames, long timecode90)
	{
		if (!enableDataEvents || frames == null || frames.isEmpty())
			return null;
		byte[] payload = frames.serialize(true, true, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + 2 * TS_PACKETLEN);
		dataCCounter = writePES(out, DATA_PID, 0xbd, dataCCounter, payload, timecode90, -1, -1, false);
		return out.toByteArray();
	}

	/**
	 * Non-TS modes get the serialised ID3 bytes directly, which the caller adds as their own
	 * block.
	 */
	public byte[] dataPacketsToAAC(ID3Frames frames)
	{
		if (!enableDataEvents || frames == null || frames.isEmpty())
			return null;
		return frames.serialize(true, true, 0);
	}

	public byte[] dataPacketsToMP3(ID3Frames frames)
	{
		return dataPacketsToAAC(frames);
	}

	public byte[] dataPacketsToAC3(ID3Frames frames)
	{
		return dataPacketsToAAC(frames);
	}

	/**
	 * Packs a 33-bit timestamp into 5 bytes: a 4-bit prefix, then 3, 15 and 15 bits each followed
	 * by a marker bit of 1. Prefix 2 marks a lone PTS, 3 a PTS followed by a DTS, 1 that DTS. With
	 * prefix 2, ts 1 gives 0x21, 0, 1, 0, 3.
	 */
	private static void writeTimestamp(byte[] buf, int pos, int prefix, long ts)
	{
		buf[pos] = (byte)((prefix << 4) | (((ts >> 30) & 0x07) << 1) | 1);
		buf[pos + 1] = (byte)((ts >> 22) & 0xff);
		buf[pos + 2] = (byte)((((ts >> 15) & 0x7f) << 1) | 1);
		buf[pos + 3] = (byte)((ts >> 7) & 0xff);
		buf[pos + 4] = (byte)(((ts & 0x7f) << 1) | 1);
	}

	// wraps payload in one PES packet split over 188-byte TS packets; returns the next continuity counter
	protected static int writePES(ByteArrayOutputStream out, int pid, int streamId, int ccounter, byte[] payload, long pts, long dts, long pcr, boolean randomAccess)
	{
		pts &= 0x1ffffffffL;
		// DTS is written only when given and different from the PTS, so the header is 14 or 19
		// bytes.
		boolean hasDts = dts >= 0 && (dts & 0x1ffffffffL) != pts;
		int pesHeaderLen = 9 + (hasDts ? 10 : 5);
		byte[] pes = new byte[pesHeaderLen + payload.length];
		pes[2] = 1;
		pes[3] = (byte)streamId;
		int pesLen = pes.length - 6;
		// Length 0 means unbounded; used for video, whose PES can exceed 65535 bytes, and for any
		// oversized PES.
		if (pesLen > 0xffff || streamId == 0xe0)
			pesLen = 0;
		pes[4] = (byte)(pesLen >> 8);
		pes[5] = (byte)pesLen;
		// 0x84 sets the fixed marker bits and data alignment; byte 7 flags PTS only (0x80) or PTS
		// and DTS (0xc0).
		pes[6] = (byte)0x84;
		pes[7] = (byte)(hasDts ? 0xc0 : 0x80);
		pes[8] = (byte)(hasDts ? 10 : 5);
		writeTimestamp(pes, 9, hasDts ? 3 : 2, pts);
		if (hasDts)
			writeTimestamp(pes, 14, 1, dts & 0x1ffffffffL);
		System.arraycopy(payload, 0, pes, pesHeaderLen, payload.length);

		byte[] packet = new byte[TS_PACKETLEN];
		int pos = 0;
		boolean first = true;
		while (pos < pes.length)
		{
			int remaining = pes.length - pos;
			// PCR and the random-access flag go only in the first TS packet of the PES.
			boolean writePCR = first && pcr >= 0;
			boolean writeFlags = first && (writePCR || randomAccess);
			// -1 means no adaptation field; with flags it is one flag byte, plus 6 PCR bytes if
			// present.
			int afLen = writeFlags ? 1 + (writePCR ? 6 : 0) : -1;
			int space = TS_PACKETLEN - 4 - (afLen + 1);
			// The last short packet is padded through the adaptation field. With 100 bytes left
			// and no flags, space is 184, stuffing 84 and afLen 83: a length byte, a flag byte and
			// 82 bytes of 0xff. With 183 left, afLen is 0, only the length byte.
			if (remaining < space)
			{
				int stuffing = space - remaining;
				afLen = afLen < 0 ? stuffing - 1 : afLen + stuffing;
			}

			packet[0] = 0x47;
			// 0x40 sets payload unit start on the first packet of the PES.
			packet[1] = (byte)((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1f));
			packet[2] = (byte)(pid & 0xff);
			// 0x30 means adaptation field plus payload, 0x10 payload only.
			packet[3] = (byte)((afLen >= 0 ? 0x30 : 0x10) | (ccounter & 0x0f));
			ccounter = (ccounter + 1) & 0x0f;
			int p = 4;
			if (afLen >= 0)
			{
				packet[p++] = (byte)afLen;
				int afEnd = p + afLen;
				if (afLen > 0)
				{
					packet[p++] = (byte)((writePCR ? 0x10 : 0x00) | (first && randomAccess ? 0x40 : 0x00));
					if (writePCR)
					{
						// The 33-bit PCR base fills the first 33 bits, followed by 6 reserved bits
						// set to 1 and a 9-bit extension left zero.
						long base = pcr & 0x1ffffffffL;
						packet[p++] = (byte)(base >> 25);
						packet[p++] = (byte)(base >> 17);
						packet[p++] = (byte)(base >> 9);
						packet[p++] = (byte)(base >> 1);
						packet[p++] = (byte)(((base & 1) << 7) | 0x7e);
						packet[p++] = 0;
					}
					while (p < afEnd)
						packet[p++] = (byte)0xff;
				}
			}
			// The payload fills whatever remains, so every packet is 188 bytes and the PES ends
			// exactly on the last one.
			int len = TS_PACKETLEN - p;
			System.arraycopy(pes, pos, packet, p, len);
			pos += len;
			out.write(packet, 0, TS_PACKETLEN);
			first = false;
		}
		return ccounter;
	}

	/**
	 * Starts a new chunk and drops any block still held; must precede addToChunk. The first block
	 * is a PAT/PMT pair in mode 1 or an ID3 timestamp tag otherwise, typed 18 so it is not counted
	 * as audio or video.
	 */
	public void startChunk(LiveStreamPacketizerCupertinoChunk chunk, int streamMode, int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, long startTimecode)
	{
		this.chunk = chunk;
		this.pendingHolder = null;
		boolean isSampleEncryptor = encryptor != null && encryptor.isSampleEncryptor();
		byte[] header = null;
		if (streamMode == 1)
			header = getTSHeader(videoCodecId, videoCodecInfo, audioCodecId, audioCodecInfo, isSampleEncryptor);
		else
		{
			if (audioCodecInfo != null)
				ingestAACConfig(audioCodecInfo);
			header = getAudioID3TagHeader(startTimecode * 90, audioCodecId, audioCodecInfo, isSampleEncryptor);
		}
		flush(new CupertinoTSHolder(18, -1, header, 0, header.length, startTimecode, startTimecode * 90), false);
	}

	/**
	 * Type 8 groups become one TS PES in mode 1 or raw frames otherwise; a group without holders
	 * is treated as a group of one. Type 9 config packets only update SPS/PPS, and other video is
	 * kept only in mode 1. The holder's data size and key flag travel with the block.
	 */
	public void addToChunk(CupertinoPacketHolder holder, int streamMode)
	{
		byte[] block = null;
		if (holder.getType() == 8)
		{
			List<CupertinoPacketHolder> holders = holder.getHolders();
			if (holders == null)
			{
				holders = new ArrayList<CupertinoPacketHolder>();
				holders.add(holder);
			}
			block = (streamMode == 1) ? audioPacketsToTS(holders) : audioPacketsToES(holders);
		}
		else if (holder.getType() == 9)
		{
			if (holder.isCodecConfig())
				videoCodecConfigIngest(holder.getPacket());
			else if (streamMode == 1)
				block = videoPacketToTS(holder);
		}

		if (block != null)
		{
			CupertinoTSHolder tsh = new CupertinoTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode(), holder.getTimecode90());
			tsh.setDataLen(holder.getDataLen());
			tsh.setKey(holder.isKey());
			flush(tsh, false);
		}
	}

	public void addBlockToChunk(byte[] block, long timecode)
	{
		// Null blocks are ignored, so callers can pass an ID3 conversion result directly.
		if (block != null)
			flush(new CupertinoTSHolder(18, -1, block, 0, block.length, timecode, timecode * 90), false);
	}

	// holds back one block so that the chunk encryptor sees the last block of the chunk as final
	public void flush(CupertinoTSHolder tsh, boolean isFinal)
	{
		if (pendingHolder != null && chunk != null)
		{
			if (encryptor != null && encryptor.isChunkEncryptor())
			{
				// The final flag is true only for flush(null, true), which marks the chunk's last
				// block.
				byte[] encryptedBlock = encryptor.encryptChunk(pendingHolder.getBlock(), pendingHolder.getOffset(), pendingHolder.getLen(), tsh == null && isFinal);
				if (encryptedBlock != null)
				{
					pendingHolder.setBlock(encryptedBlock);
					pendingHolder.setOffset(0);
					pendingHolder.setLen(encryptedBlock.length);
				}
			}
			// Type 18 and other types are appended without touching the counts or first timecodes.
			switch (pendingHolder.getType())
			{
				case 9:
					chunk.incVideoCount();
					if (pendingHolder.isKey())
						chunk.incVideoKeyCount();
					chunk.newVideoTimecode(pendingHolder.getTimecode());
					break;
				case 8:
					chunk.incAudioCount();
					chunk.newAudioTimecode(pendingHolder.getTimecode());
					break;
			}
			chunk.addBlock(pendingHolder.getBlock(), pendingHolder.getOffset(), pendingHolder.getLen());
			chunk.incDataSize(pendingHolder.getDataLen());
		}
		// With no chunk set, the held block is replaced without being written; after the final
		// flush nothing is held.
		pendingHolder = tsh;
	}

	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
}
