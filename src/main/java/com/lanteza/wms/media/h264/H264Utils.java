/*
 * Static helpers for H.264 data. They parse AVCC records and SPS units into H264CodecConfigInfo
 * and convert between AVCC, RTP config info and start-code framing. They also rewrite NAL length
 * prefixes and add or remove emulation-prevention bytes. SPS parsing relies on nalUnescape running
 * first so the bit reader sees raw payload bits.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class H264Utils
{
	/**
	 * Indexed by aspect_ratio_idc; entry 0 is unused and, for example, index 14 gives 4:3.
	 */
	private static final int[][] SAR_TABLE = {{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11}, {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};
	private static final int[] PROFILES = {66, 77, 88, 100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135};
	private static final int[] LEVELS = {9, 10, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 52};
	/**
	 * Four-byte start code, shared as a fragment and written before each unit in start-code
	 * output.
	 */
	private static final byte[] STARTCODE = {0, 0, 0, 1};

	public static H264CodecConfigInfo decodeAVCC(byte[] avcc)
	{
		if (avcc == null)
			return null;
		return decodeAVCC(avcc, 0);
	}

	/**
	 * avcc must be non-null, since its length is read; the result takes its length-field size from
	 * the record.
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] avcc, int offset)
	{
		H264CodecConfigParts parts = breakApartAVCC(avcc, offset, avcc.length - offset);
		if (parts == null || parts.sps == null)
			return null;
		H264CodecConfigInfo info = decodeSPS(parts.sps, 0, parts.sps.length);
		if (info != null)
			info.nalUnitLen = parts.nalUnitLen;
		return info;
	}

	/**
	 * Skips the NAL header byte, unescapes, then reads fields in bitstream order. Every
	 * conditional read must stay in place, or the fields after it are read from the wrong bits.
	 */
	public static H264CodecConfigInfo decodeSPS(byte[] sps, int offset, int len)
	{
		if (len < 4)
			return null;
		H264CodecConfigInfo info = new H264CodecConfigInfo();
		byte[] rbsp = nalUnescape(sps, offset + 1, len - 1);
		BitReader br = new BitReader(rbsp);
		info.profileIDC = br.getInt(8);
		info.profileCompat = br.getInt(8);
		info.levelIDC = br.getInt(8);
		br.readExpGolomb(); // seq_parameter_set_id
		// Only these profiles carry chroma format, bit depths and scaling lists; others keep
		// chromaFormatIDC 1.
		if (info.profileIDC == 100 || info.profileIDC == 110 || info.profileIDC == 122 || info.profileIDC == 244 || info.profileIDC == 44 || info.profileIDC == 83 || info.profileIDC == 86 || info.profileIDC == 118 || info.profileIDC == 128 || info.profileIDC == 138 || info.profileIDC == 139 || info.profileIDC == 134 || info.profileIDC == 135)
		{
			info.chromaFormatIDC = br.readExpGolomb();
			if (info.chromaFormatIDC == 3 && br.getInt(1) == 1)
				info.chromaFormatIDC = 0; // separate colour planes: ChromaArrayType 0
			br.readExpGolomb(); // bit_depth_luma_minus8
			br.readExpGolomb(); // bit_depth_chroma_minus8
			br.skip(1);
			if (br.getInt(1) == 1)
			{
				// 8 lists, or 12 for chroma format 3; the first six hold 16 entries and the rest
				// 64.
				int count = info.chromaFormatIDC != 3 ? 8 : 12;
				for (int i = 0; i < count; i++)
				{
					if (br.getInt(1) == 1)
						skipScalingList(br, i < 6 ? 16 : 64);
				}
			}
		}
		br.readExpGolomb(); // log2_max_frame_num_minus4
		int pocType = br.readExpGolomb();
		// Type 0 has one field, type 1 has offsets plus a cycle of per-frame offsets, and type 2
		// has none.
		if (pocType == 0)
			br.readExpGolomb();
		else if (pocType == 1)
		{
			br.skip(1);
			br.readExpGolomb();
			br.readExpGolomb();
			int cycle = br.readExpGolomb();
			for (int i = 0; i < cycle; i++)
				br.readExpGolomb();
		}
		br.readExpGolomb(); // max_num_ref_frames
		br.skip(1);
		// Width counts macroblocks; height counts map units, which become two macroblock rows when
		// frameMbsOnly is false.
		int widthMbs = br.readExpGolomb() + 1;
		int heightMapUnits = br.readExpGolomb() + 1;
		info.frameMbsOnly = br.getInt(1) == 1;
		if (!info.frameMbsOnly)
			br.skip(1);
		br.skip(1); // direct_8x8_inference_flag
		int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
		if (br.getInt(1) == 1)
		{
			cropLeft = br.readExpGolomb();
			cropRight = br.readExpGolomb();
			cropTop = br.readExpGolomb();
			cropBottom = br.readExpGolomb();
		}
		// Crop units are 2x2 for chroma format 1 (2x4 without frameMbsOnly), 2x1 for format 2, and
		// 1x1 otherwise. Example: 120 by 68 units, frameMbsOnly, bottom crop 4 gives 1920 by
		// 1088-8 = 1080.
		int cropUnitX = 1;
		int cropUnitY = info.frameMbsOnly ? 1 : 2;
		if (info.chromaFormatIDC == 1 || info.chromaFormatIDC == 2)
			cropUnitX = 2;
		if (info.chromaFormatIDC == 1)
			cropUnitY *= 2;
		info.width = widthMbs * 16 - cropUnitX * (cropLeft + cropRight);
		info.height = (info.frameMbsOnly ? 1 : 2) * heightMapUnits * 16 - cropUnitY * (cropTop + cropBottom);

		// VUI is read only if bits remain; each field before the timing info is read or skipped in
		// order to reach it.
		if (br.remaining() > 0 && br.getInt(1) == 1)
		{
			if (br.getInt(1) == 1)
			{
				int aspectRatioIDC = br.getInt(8);
				// 255 carries explicit 16-bit width and height; other values outside the table
				// keep the 1:1 default.
				if (aspectRatioIDC == 255)
				{
					info.sarWidth = br.getInt(16);
					info.sarHeight = br.getInt(16);
				}
				else if (aspectRatioIDC > 0 && aspectRatioIDC < SAR_TABLE.length)
				{
					info.sarWidth = SAR_TABLE[aspectRatioIDC][0];
					info.sarHeight = SAR_TABLE[aspectRatioIDC][1];
				}
			}
			if (br.getInt(1) == 1)
				br.skip(1);
			if (br.getInt(1) == 1)
			{
				br.skip(4);
				if (br.getInt(1) == 1)
					br.skip(24);
			}
			if (br.getInt(1) == 1)
			{
				br.readExpGolomb();
				br.readExpGolomb();
			}
			if (br.getInt(1) == 1)
			{
				// Each 32-bit value is read as two 16-bit halves into a long so it cannot turn
				// negative. Frame rate is timeScale/(2*unitsInTick), so 50 and 1 give 25.0.
				long unitsInTick = ((long)br.getInt(16) << 16) | br.getInt(16);
				long timeScale = ((long)br.getInt(16) << 16) | br.getInt(16);
				if (unitsInTick > 0)
					info.frameRate = (double)timeScale / (2.0 * unitsInTick);
			}
		}
		info.displayWidth = info.width;
		info.displayHeight = info.height;
		// Only the width is scaled by the sample aspect ratio: 720 wide at 16:11 gives 11520/11 =
		// 1047.
		if (info.sarWidth > 0 && info.sarHeight > 0 && info.sarWidth != info.sarHeight)
			info.displayWidth = (info.width * info.sarWidth) / info.sarHeight;
		return info;
	}

	/**
	 * Consumes one scaling list without keeping it. Each code maps to a signed delta (1 gives 1, 2
	 * gives -1, 3 gives 2); once nextScale reaches 0, the remaining entries read no bits.
	 */
	private static void skipScalingList(BitReader br, int size)
	{
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size; j++)
		{
			if (nextScale != 0)
			{
				int code = br.readExpGolomb();
				int delta = (code & 1) == 1 ? (code + 1) / 2 : -(code / 2);
				nextScale = (lastScale + delta + 256) % 256;
			}
			lastScale = nextScale == 0 ? lastScale : nextScale;
		}
	}

	/**
	 * Skips 4 bytes, takes the length size from the low 2 bits of byte 4 plus one and the SPS
	 * count from the low 5 bits of byte 5, then reads 2-byte-length entries. Only the first SPS is
	 * kept; an overrunning entry returns null, and a record ending after the SPS list returns
	 * parts without PPS.
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] avcc, int offset, int len)
	{
		if (avcc == null || len < 7)
			return null;
		H264CodecConfigParts parts = new H264CodecConfigParts();
		int end = offset + len;
		int pos = offset + 4;
		parts.nalUnitLen = (avcc[pos++] & 0x03) + 1;
		int spsCount = avcc[pos++] & 0x1f;
		for (int i = 0; i < spsCount; i++)
		{
			if (pos + 2 > end)
				return null;
			int spsLen = BufferUtils.byteArrayToInt(avcc, pos, 2);
			pos += 2;
			if (pos + spsLen > end)
				return null;
			byte[] sps = new byte[spsLen];
			System.arraycopy(avcc, pos, sps, 0, spsLen);
			pos += spsLen;
			if (parts.sps == null)
				parts.sps = sps;
		}
		if (pos >= end)
			return parts;
		int ppsCount = avcc[pos++] & 0xff;
		for (int i = 0; i < ppsCount; i++)
		{
			if (pos + 2 > end)
				return null;
			int ppsLen = BufferUtils.byteArrayToInt(avcc, pos, 2);
			pos += 2;
			if (pos + ppsLen > end)
				return null;
			byte[] pps = new byte[ppsLen];
			System.arraycopy(avcc, pos, pps, 0, ppsLen);
			pos += ppsLen;
			parts.ppss.add(pps);
		}
		return parts;
	}

	/**
	 * Profile, compatibility and level are copied from SPS bytes 1 to 3. 0xFF gives a length size
	 * of 4 and 0xE1 a single SPS, matching how breakApartAVCC reads them back.
	 */
	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo)
	{
		if (codecConfigInfo == null || codecConfigInfo.sps == null || codecConfigInfo.sps.length < 4)
			return null;
		byte[] sps = codecConfigInfo.sps;
		List<byte[]> ppss = codecConfigInfo.ppss == null ? new ArrayList<byte[]>() : codecConfigInfo.ppss;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(sps[1]);
		out.write(sps[2]);
		out.write(sps[3]);
		out.write(0xff);
		out.write(0xe1);
		out.write((sps.length >> 8) & 0xff);
		out.write(sps.length & 0xff);
		out.write(sps, 0, sps.length);
		out.write(ppss.size());
		for (byte[] pps : ppss)
		{
			out.write((pps.length >> 8) & 0xff);
			out.write(pps.length & 0xff);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	/**
	 * Scans start-code framed data for SPS (7) and PPS (8) units; a later SPS replaces an earlier
	 * one, and null means neither was found.
	 */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buffer, int offset, int len)
	{
		RTPPacketCodecConfigInfo ret = null;
		List<int[]> nalUnits = findStartCodeNALUnits(buffer, offset, len);
		for (int[] nalUnit : nalUnits)
		{
			int nalType = buffer[nalUnit[0]] & 0x1f;
			if (nalType != 7 && nalType != 8)
				continue;
			byte[] bytes = new byte[nalUnit[1]];
			System.arraycopy(buffer, nalUnit[0], bytes, 0, bytes.length);
			if (ret == null)
				ret = new RTPPacketCodecConfigInfo();
			if (nalType == 7)
				ret.sps = bytes;
			else
			{
				if (ret.ppss == null)
					ret.ppss = new ArrayList<byte[]>();
				ret.ppss.add(bytes);
			}
		}
		return ret;
	}

	/**
	 * Returns {start, length} pairs between 3-byte start codes, trimming one zero before the next
	 * code so 4-byte codes leave no trailing zero. Bytes before the first code are ignored, and
	 * the last unit runs to the end.
	 */
	private static List<int[]> findStartCodeNALUnits(byte[] buffer, int offset, int len)
	{
		List<int[]> ret = new ArrayList<int[]>();
		int end = offset + len;
		int start = -1;
		int i = offset;
		while (i + 3 <= end)
		{
			if (buffer[i] == 0 && buffer[i + 1] == 0 && buffer[i + 2] == 1)
			{
				if (start >= 0)
				{
					int nalEnd = i;
					if (nalEnd > start && buffer[nalEnd - 1] == 0)
						nalEnd--;
					ret.add(new int[]{start, nalEnd - start});
				}
				i += 3;
				start = i;
			}
			else
				i++;
		}
		if (start >= 0 && start < end)
			ret.add(new int[]{start, end - start});
		return ret;
	}

	/**
	 * Returns 1 as soon as an IDR unit appears. Otherwise the first non-IDR slice decides:
	 * slice_type mod 5 equal to 1 gives 3, any other gives 2. With no slice the result is -1. Only
	 * 16 bytes are unescaped because just two Exp-Golomb fields are read.
	 */
	public static int extractFrameType(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		int frameType = -1;
		int end = offset + len;
		int pos = offset;
		while (pos + nalUnitLen < end)
		{
			int nalLen = BufferUtils.byteArrayToInt(buffer, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			int nalType = buffer[pos] & 0x1f;
			if (nalType == 5)
				return 1;
			if (nalType == 1 && frameType < 0)
			{
				BitReader br = new BitReader(nalUnescape(buffer, pos + 1, Math.min(nalLen - 1, 16)));
				br.readExpGolomb();
				int sliceType = br.readExpGolomb() % 5;
				frameType = (sliceType == 1) ? 3 : 2;
			}
			pos += nalLen;
		}
		return frameType;
	}

	/**
	 * Rewrites each length prefix from fromLen to toLen bytes; an overrunning length returns null,
	 * and trailing bytes too short for a prefix are dropped.
	 */
	public static byte[] fixNALUnitSizeLen(byte[] buffer, int offset, int len, int fromLen, int toLen)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + len / 8);
		byte[] lenBytes = new byte[toLen];
		int end = offset + len;
		int pos = offset;
		while (pos + fromLen <= end)
		{
			int nalLen = BufferUtils.byteArrayToInt(buffer, pos, fromLen);
			pos += fromLen;
			if (nalLen < 0 || pos + nalLen > end)
				return null;
			BufferUtils.intToByteArray(nalLen, lenBytes, 0, toLen);
			out.write(lenBytes, 0, toLen);
			out.write(buffer, pos, nalLen);
			pos += nalLen;
		}
		return out.toByteArray();
	}

	/**
	 * Copies the first offset bytes unchanged, then splits each 4-byte-length unit at every start
	 * code of startCodeLen bytes and re-emits each piece with its own 4-byte length. A bad length
	 * is treated as covering the rest of the buffer.
	 */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] buffer, int offset, int len, int startCodeLen)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + offset + 16);
		out.write(buffer, 0, offset);
		byte[] lenBytes = new byte[4];
		int end = offset + len;
		int pos = offset;
		while (pos + 4 <= end)
		{
			int nalLen = BufferUtils.byteArrayToInt(buffer, pos, 4);
			pos += 4;
			if (nalLen <= 0 || pos + nalLen > end)
				nalLen = end - pos;
			int unitStart = pos;
			int unitEnd = pos + nalLen;
			for (int i = pos; i + startCodeLen <= unitEnd; i++)
			{
				boolean isStartCode = buffer[i + startCodeLen - 1] == 1;
				for (int j = 0; isStartCode && j < startCodeLen - 1; j++)
					isStartCode = buffer[i + j] == 0;
				if (!isStartCode)
					continue;
				int nalEnd = i;
				// Zeros before a start code are trimmed from the piece, and an empty piece is
				// skipped.
				while (nalEnd > unitStart && buffer[nalEnd - 1] == 0)
					nalEnd--;
				if (nalEnd > unitStart)
				{
					BufferUtils.intToByteArray(nalEnd - unitStart, lenBytes, 0, 4);
					out.write(lenBytes, 0, 4);
					out.write(buffer, unitStart, nalEnd - unitStart);
				}
				unitStart = i + startCodeLen;
				// Setting i just before unitStart makes the loop increment resume right after the
				// start code.
				i = unitStart - 1;
			}
			if (unitEnd > unitStart)
			{
				BufferUtils.intToByteArray(unitEnd - unitStart, lenBytes, 0, 4);
				out.write(lenBytes, 0, 4);
				out.write(buffer, unitStart, unitEnd - unitStart);
			}
			pos = unitEnd;
		}
		return out.toByteArray();
	}

	/**
	 * Turns 4-byte-length units into a start-code framed fragment list. A key frame (frameType 1)
	 * with no in-band SPS or PPS first gets the stored SPS and PPS, so the output carries its own
	 * configuration.
	 */
	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] buffer, int offset, int len, int frameType, H264CodecConfigParts codecConfigParts)
	{
		PacketFragmentList ret = new PacketFragmentList();
		PacketFragment startCode = new PacketFragment(STARTCODE, 0, STARTCODE.length);
		boolean hasConfig = false;
		int end = offset + len;
		// This first pass only detects in-band SPS or PPS; the second pass emits the units.
		for (int pos = offset; pos + 4 < end; )
		{
			int nalType = buffer[pos + 4] & 0x1f;
			if (nalType == 7 || nalType == 8)
				hasConfig = true;
			int nalLen = BufferUtils.byteArrayToInt(buffer, pos, 4);
			if (nalLen <= 0 || nalLen > end - pos - 4)
				break;
			pos += 4 + nalLen;
		}
		if (frameType == 1 && !hasConfig && codecConfigParts != null && codecConfigParts.sps != null)
		{
			ret.addPacketFragment(startCode);
			ret.addPacketFragment(new PacketFragment(codecConfigParts.sps, 0, codecConfigParts.sps.length));
			for (byte[] pps : codecConfigParts.ppss)
			{
				ret.addPacketFragment(startCode);
				ret.addPacketFragment(new PacketFragment(pps, 0, pps.length));
			}
		}
		int pos = offset;
		while (pos + 4 <= end)
		{
			int nalLen = BufferUtils.byteArrayToInt(buffer, pos, 4);
			pos += 4;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			ret.addPacketFragment(startCode);
			ret.addPacketFragment(new PacketFragment(buffer, pos, nalLen));
			pos += nalLen;
		}
		return ret;
	}

	/**
	 * codecConfigParts must be non-null; writes the SPS and then each PPS, each after a 4-byte
	 * start code.
	 */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts codecConfigParts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (codecConfigParts.sps != null)
		{
			out.write(STARTCODE, 0, STARTCODE.length);
			out.write(codecConfigParts.sps, 0, codecConfigParts.sps.length);
		}
		for (byte[] pps : codecConfigParts.ppss)
		{
			out.write(STARTCODE, 0, STARTCODE.length);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	/**
	 * True when any byte from 0 to 3 follows two or more zeros, the same test nalEscape uses to
	 * insert a byte.
	 */
	public static boolean needsNALEscape(byte[] buffer, int offset, int len)
	{
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			if (zeros >= 2 && (buffer[i] & 0xff) <= 3)
				return true;
			zeros = buffer[i] == 0 ? zeros + 1 : 0;
		}
		return false;
	}

	/**
	 * Inserts 0x03 before such a byte and resets the zero count; for example, 00 00 01 becomes 00
	 * 00 03 01.
	 */
	public static byte[] nalEscape(byte[] buffer, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + len / 16 + 1);
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			if (zeros >= 2 && (buffer[i] & 0xff) <= 3)
			{
				out.write(3);
				zeros = 0;
			}
			out.write(buffer[i]);
			zeros = buffer[i] == 0 ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	/**
	 * Drops a 0x03 that follows two zeros, so 00 00 03 01 becomes 00 00 01; a 3 after fewer zeros
	 * is kept.
	 */
	public static byte[] nalUnescape(byte[] buffer, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			if (zeros >= 2 && buffer[i] == 3)
			{
				zeros = 0;
				continue;
			}
			out.write(buffer[i]);
			zeros = buffer[i] == 0 ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	public static boolean isValidProfile(int profile)
	{
		for (int i = 0; i < PROFILES.length; i++)
		{
			if (PROFILES[i] == profile)
				return true;
		}
		return false;
	}

	public static boolean isValidLevel(int level)
	{
		for (int i = 0; i < LEVELS.length; i++)
		{
			if (LEVELS[i] == level)
				return true;
		}
		return false;
	}

	/**
	 * Profiles without a name here are returned as their number.
	 */
	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
		case 66:
			return "Baseline";
		case 77:
			return "Main";
		case 88:
			return "Extended";
		case 100:
			return "High";
		case 110:
			return "High 10";
		case 122:
			return "High 4:2:2";
		case 244:
			return "High 4:4:4";
		}
		return "" + profileIDC;
	}

	/**
	 * Splits the decimal value, so 31 gives "3.1" and 9 gives "0.9".
	 */
	public static String levelIDCToString(int levelIDC)
	{
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}

	/**
	 * Types without a name here are returned as their number.
	 */
	public static String nalUnitTypeToStr(int nalUnitType)
	{
		switch (nalUnitType)
		{
		case 1:
			return "slice";
		case 5:
			return "IDR slice";
		case 6:
			return "SEI";
		case 7:
			return "SPS";
		case 8:
			return "PPS";
		case 9:
			return "AUD";
		}
		return "" + nalUnitType;
	}
}
