/*
 * Maps codec ids to MPEG-TS stream types and writes single-packet PAT and PMT tables into 188-byte
 * packets. Each table packet is first filled with 0xFF stuffing and given a TS header and a zero
 * pointer field. The section is then written, and finishSection patches in the section length and
 * appends the CRC. The PAT always lists program 1 at PID 0x1000, which is the PID fillPMT writes
 * to.
 */
package com.lanteza.wms.media.ts;

import java.util.Arrays;

public class TransportStreamUtils
{
	private static final int TS_PACKETLEN = 188;
	private static final int PMT_PID = 0x1000;
	private static final int PROGRAM_NUMBER = 1;

	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
		case 7:
			return 0x1b; // H.264
		case 10:
			return 0x10; // MPEG-4 part 2
		case 11:
			return 0x02; // MPEG-2 video
		}
		// -1 marks an unmapped codec, and fillPMT leaves out any stream whose type is negative.
		return -1;
	}

	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		switch (audioCodec)
		{
		case 10:
			return 0x0f; // AAC in ADTS
		case 2:
		case 14:
			return 0x03; // MPEG-1 audio
		case 1:
			return 0x81; // AC-3
		}
		return -1;
	}

	private static int startPSIPacket(byte[] block, int pos, int pid, long ccounter)
	{
		// The caller must provide 188 writable bytes from pos.
		Arrays.fill(block, pos, pos + TS_PACKETLEN, (byte)0xff);
		block[pos] = 0x47;
		// 0x40 sets payload unit start, and the PID fills 13 bits across two bytes.
		block[pos + 1] = (byte)(0x40 | ((pid >> 8) & 0x1f));
		block[pos + 2] = (byte)(pid & 0xff);
		// Payload only, with the low 4 bits of ccounter as the continuity counter.
		block[pos + 3] = (byte)(0x10 | (ccounter & 0x0f));
		block[pos + 4] = 0; // pointer field
		return pos + 5;
	}

	private static void finishSection(byte[] block, int start, int end)
	{
		// Counts the bytes after the length field up to end, plus 4 for the CRC. The PAT ends 12
		// bytes after start, which gives 13.
		int sectionLength = end - (start + 3) + 4;
		block[start + 1] = (byte)(0xb0 | ((sectionLength >> 8) & 0x0f));
		block[start + 2] = (byte)(sectionLength & 0xff);
		// The CRC covers the table id through the last section byte and is stored big-endian right
		// after it.
		long crc = crc32(block, start, end - start);
		block[end] = (byte)(crc >> 24);
		block[end + 1] = (byte)(crc >> 16);
		block[end + 2] = (byte)(crc >> 8);
		block[end + 3] = (byte)crc;
	}

	public static void fillPAT(byte[] block, int pos, long ccounter)
	{
		int start = startPSIPacket(block, pos, 0, ccounter);
		int p = start;
		block[p++] = 0x00; // table id
		p += 2; // section length
		block[p++] = 0x00; // transport stream id
		block[p++] = 0x01;
		block[p++] = (byte)0xc1; // version 0, current
		block[p++] = 0x00; // section number
		block[p++] = 0x00; // last section number
		block[p++] = (byte)(PROGRAM_NUMBER >> 8);
		block[p++] = (byte)PROGRAM_NUMBER;
		block[p++] = (byte)(0xe0 | ((PMT_PID >> 8) & 0x1f));
		block[p++] = (byte)(PMT_PID & 0xff);
		finishSection(block, start, p);
	}

	public static void fillPMT(byte[] block, int pos, long ccounter, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		int start = startPSIPacket(block, pos, PMT_PID, ccounter);
		int p = start;
		// The PCR goes on the video PID when there is video, and on the audio PID otherwise.
		int pcrPID = videoStreamType >= 0 ? videoPID : audioPID;
		block[p++] = 0x02; // table id
		p += 2; // section length
		block[p++] = (byte)(PROGRAM_NUMBER >> 8);
		block[p++] = (byte)PROGRAM_NUMBER;
		block[p++] = (byte)0xc1;
		block[p++] = 0x00;
		block[p++] = 0x00;
		block[p++] = (byte)(0xe0 | ((pcrPID >> 8) & 0x1f));
		block[p++] = (byte)(pcrPID & 0xff);
		block[p++] = (byte)0xf0; // program info length 0
		block[p++] = 0x00;
		if (videoStreamType >= 0)
			p = writeStream(block, p, videoStreamType, videoPID);
		if (audioStreamType >= 0)
			p = writeStream(block, p, audioStreamType, audioPID);
		finishSection(block, start, p);
	}

	private static int writeStream(byte[] block, int p, int streamType, int pid)
	{
		block[p++] = (byte)streamType;
		block[p++] = (byte)(0xe0 | ((pid >> 8) & 0x1f));
		block[p++] = (byte)(pid & 0xff);
		block[p++] = (byte)0xf0; // ES info length 0
		block[p++] = 0x00;
		return p;
	}

	private static long crc32(byte[] buffer, int offset, int len)
	{
		// MSB-first CRC-32 with polynomial 0x04C11DB7, starting from all ones, with no final
		// inversion.
		long crc = 0xffffffffL;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (long)(buffer[i] & 0xff) << 24;
			for (int b = 0; b < 8; b++)
				crc = ((crc & 0x80000000L) != 0) ? ((crc << 1) ^ 0x04c11db7L) : (crc << 1);
			crc &= 0xffffffffL;
		}
		return crc;
	}
}
