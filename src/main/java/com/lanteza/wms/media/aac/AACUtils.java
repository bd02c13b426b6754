/*
 * Reads and writes AAC audio headers: the 7-byte ADTS frame header and the 2-byte
 * AudioSpecificConfig codec setup. decodeFrame parses an ADTS header into an AACFrame and
 * frameToDTSBuffer writes one back, while encodeAACCodecConfig and decodeAACCodecConfig do the
 * same for the codec config, so a frame decoded from a stream can yield its config. Frames carry
 * sample rate and channel layout as indexes into AAC_SAMPLERATES and AAC_CHANNELS, and the profile
 * as the ADTS field plus one. Methods read and write fixed offsets without checking array length,
 * so callers must supply enough bytes.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class AACUtils
{
	/**
	 * Indexed by the 4-bit sampling frequency index; indexes 13 to 15 have no rate and map to 0.
	 */
	public static final int[] AAC_SAMPLERATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0 };
	/**
	 * Maps the 3-bit channel configuration to a channel count, so index 7 gives 8 channels and
	 * index 0 gives 0.
	 */
	public static final int[] AAC_CHANNELS    = { 0, 1, 2, 3, 4, 5, 6, 8 };
	public static final int AAC_HEADER_SIZE   = 7;

	/**
	 * Returns the table index for an exact rate match, e.g. 44100 gives 4; an unknown rate falls
	 * back to 0, which is the 96000 slot.
	 */
	public static int sampleRateToIndex(int sampleRate)
	{
		int index = 0;
		for (int i = 0; i < AAC_SAMPLERATES.length; i++)
		{
			if (sampleRate == AAC_SAMPLERATES[i])
			{
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Returns the configuration index for a channel count, e.g. 2 gives 2 and 8 gives 7; an
	 * unknown count gives 0.
	 */
	public static int channelCountToIndex(int channels)
	{
		int index = 0;
		for (int i = 0; i < AAC_CHANNELS.length; i++)
		{
			if (channels == AAC_CHANNELS[i])
			{
				index = i;
				break;
			}
		}
		return index;
	}   

	/**
	 * Scans byte by byte for an offset where one header decodes and a second header decodes right
	 * after it, so a stray sync pattern inside audio data is less likely to be taken as a frame
	 * start; returns chunkStart if no such pair is found.
	 */
	public static int decodeFirstChunkAACP(byte[] chunkData, int chunkStart, long chunkSize) 
	{
		int pos = chunkStart;
		for (int i=0;i<chunkSize-7;i++)
		{
			AACFrame frame = decodeFrame(chunkData, chunkStart+i); 
			// The second header needs its own 7 bytes beyond the first frame's length, which
			// includes its header.
			if (frame != null && (chunkStart+i+frame.getSize()+7) < chunkSize)
			{
				AACFrame frame2 = decodeFrame(chunkData, chunkStart+i+frame.getSize()); 
				if (frame2 != null)
					return chunkStart+i;
			}
		}

		return pos;
	}

	/**
	 * Checks the sync word, then the rate index and the raw 3-bit channel field; channels is
	 * compared with that field, not with a count from AAC_CHANNELS.
	 */
	public static boolean compareFrameParams(byte[] chunkData, long ptr, int rateIndex, int channels)
	{
		int p = (int)ptr;
		if (
				((int)chunkData[p+0] & 0xFF) != 0xFF || 
				((int)chunkData[p+1] & 0xF0) != 0xF0
				)
			return false;

		int checkSampleRateIndex = ((chunkData[p+2] & 0x3C) >> 2);
		int checkChannels = (int)((chunkData[p+2] & 0x01) << 2)+((int)((byte)(chunkData[p+3] >> 6) & 0x03));

		if (rateIndex != checkSampleRateIndex || channels != checkChannels)
			return false;

		return true;
	}

	/**
	 * Writes a 7-byte ADTS header at dtsOfs; bit fields never overlap, so += acts as a bitwise OR.
	 */
	public static void frameToDTSBuffer(AACFrame frame, byte[] dtsBuffer, int dtsOfs)
	{
		int rateIndex = frame.getRateIndex();
		int profile = frame.getProfileObjectType();
		int channelIndex = frame.getChannelIndex();
		int size = frame.getSize();
		boolean errorBitsAbsent = frame.isErrorBitsAbsent();

		dtsBuffer[dtsOfs+0] = (byte)0xFF;
		dtsBuffer[dtsOfs+1] = (byte)(0xF0+(errorBitsAbsent?1:0));
		// The ADTS profile field is two bits holding the object type minus one, undoing the +1 in
		// decodeFrame.
		dtsBuffer[dtsOfs+2] = (byte)(((profile-1) & 0x03) << 6);
		dtsBuffer[dtsOfs+2] += (byte)((rateIndex << 2) & 0x3C);
		dtsBuffer[dtsOfs+2] += (byte)(((channelIndex >> 2) & 0x1));
		dtsBuffer[dtsOfs+3] = (byte)((channelIndex & 0x3) << 6);
		// The 13-bit length is split across bytes 3 to 5; for size 371, byte 4 gets 46 and byte 5
		// starts as 0x60.
		dtsBuffer[dtsOfs+5] = (byte)((size & 0x7) << 5);
		int _dtsBuffer4 = size >> 3;
		dtsBuffer[dtsOfs+4] = (byte)(_dtsBuffer4 & 0xFF);
		dtsBuffer[dtsOfs+3] += (byte)(((int)(_dtsBuffer4 >> 8)) & 0x3);
		// Buffer fullness is set to all ones (0x7FF): its top 5 bits go into byte 5 and its low 6
		// bits into byte 6.
		dtsBuffer[dtsOfs+5] += (byte)(0x7FF >> 6);
		dtsBuffer[dtsOfs+6] = (byte)((0x7FF << 2) & 0xFF);

		int rdb = frame.getRdb();
		dtsBuffer[dtsOfs+6] += (byte)(rdb & 0x03);		
	}
	
	/**
	 * Returns null when the sync word is missing or the length is zero; otherwise fills every
	 * frame field.
	 */
	public static AACFrame decodeFrame(byte[] chunkData, long iptr) 
	{
		int ptr = (int)iptr;
	
		// check for sync word
		if (((int)chunkData[ptr+0] & 0xFF) != 0xFF || ((int)chunkData[ptr+1] & 0xF0) != 0xF0)
			return null;

		AACFrame frame = null;

		// The low bit of byte 1 is the protection-absent flag.
		boolean errorBitsAbsent = (int)(((byte)(chunkData[ptr+1] & 0x01)) & 0x01) == 1;
		int profile = (int)((byte)(chunkData[ptr+2] >> 6) & 0x03);
		int sampleRateIndex = (int)((chunkData[ptr+2] & 0x3C) >> 2);
		int sampleRate = 0;
		// A 4-bit value is always within the 16-entry table, as is the 3-bit channel index below
		// within its 8 entries.
		if (sampleRateIndex >= 0 && sampleRateIndex < AAC_SAMPLERATES.length)
			sampleRate = AAC_SAMPLERATES[sampleRateIndex];
		else
			return null;
		int channelIndex = (int)((chunkData[ptr+2] & 0x01) << 2)+((int)((byte)(chunkData[ptr+3] >> 6) & 0x03));
		int channels = 0;
		if (channelIndex >= 0 && channelIndex < AAC_CHANNELS.length)
			channels = AAC_CHANNELS[channelIndex];
		else
			return null;
		
		// Addition binds before the shift, so the 13-bit length is ((byte3 & 3) << 8 + byte4) << 3
		// plus the top 3 bits of byte 5, e.g. 46 * 8 + 3 = 371.
		int size = (((chunkData[ptr+3] & 0x03) << 8) + (chunkData[ptr+4] & 0xFF) << 3)+ (int)((byte)(chunkData[ptr+5] >> 5) & 0x7);

		if (size <= 0)
			return null;

		// Low two bits of byte 6, the ADTS raw data block count field.
		int rdb = (int)(chunkData[ptr+6] & 0x03);
		
		frame = new AACFrame();
		frame.setChannelIndex(channelIndex);
		frame.setChannels(channels);
		frame.setRdb(rdb);
		frame.setRateIndex(sampleRateIndex);
		frame.setSampleRate(sampleRate);
		frame.setSize(size);
		frame.setErrorBitsAbsent(errorBitsAbsent);
		frame.setProfileObjectType(profile+1);
	
		return frame;
	}

	/**
	 * Packs 5 bits of object type, 4 bits of rate index and 4 bits of channel index; object type
	 * 2, rate index 4 and 2 channels give 0x12 0x10.
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] cc, int ofs)
	{
		int profileObjectType = frame.getProfileObjectType();
		int rateIndex = frame.getRateIndex();
		int channelIndex = frame.getChannelIndex();
		
		cc[ofs+0] = (byte)(profileObjectType << 3);
		cc[ofs+0] += (byte)(rateIndex >> 1);
		// The byte cast keeps only bit 0 of the rate index, now in bit 7.
		cc[ofs+1] = (byte)(rateIndex << 7);
		cc[ofs+1] += (byte)(channelIndex << 3);
	}
	
	public static String profileObjectTypeToString(int profileObjectType)
	{
		// The result starts as a lookup with the number appended and is kept for values outside 0
		// to 34; each case replaces it with another lookup keyed by a computed integer.
		String s = "";

		String profile = Base64.toString(9 * 11, s) + profileObjectType + "";

		switch (profileObjectType)
		{
			case 0:
				profile = Base64.toString(418 / 102, s);
				break;
			case 1:
				profile = JSON.regionMatches(s, 206 / 35);
				break;
			case 2:
				profile = JSON.regionMatches(s, 52 - 33);
				break;
			case 3:
				profile = JSON.regionMatches(s, 57 - -25);
				break;
			case 4:
				profile = Base64.toString(955 / 231, s);
				break;
			case 5:
				profile = Base64.toString(49 - 44, s);
				break;
			case 6:
				profile = Base64.toString(875 / 147, s);
				break;
			case 7:
				profile = Base64.toString(878 / 223, s);
				break;
			case 8:
				profile = JSON.regionMatches(s, 21 * 15);
				break;
			case 9:
				profile = Base64.toString(39 - 14, s);
				break;
			case 10:
				profile = Base64.toString(9 - -8, s);
				break;
			case 11:
				profile = JSON.regionMatches(s, 37 * 61);
				break;
			case 12:
				profile = JSON.regionMatches(s, 95 + 98);
				break;
			case 13:
				profile = Base64.toString(58 + 79, s);
				break;
			case 14:
				profile = Base64.toString(100 + 117, s);
				break;
			case 15:
				profile = JSON.regionMatches(s, 83 + 30);
				break;
			case 16:
				profile = JSON.regionMatches(s, 858 / 217);
				break;
			case 17:
				profile = JSON.regionMatches(s, 809 / 158);
				break;
			case 18:
				profile = JSON.regionMatches(s, 25 * 61);
				break;
			case 19:
				profile = JSON.regionMatches(s, 18 - 58);
				break;
			case 20:
				profile = Base64.toString(331 / 50, s);
				break;
			case 21:
				profile = Base64.toString(204 / 32, s);
				break;
			case 22:
				profile = Base64.toString(29 * 39, s);
				break;
			case 23:
				profile = JSON.regionMatches(s, 54 - 1);
				break;
			case 24:
				profile = JSON.regionMatches(s, 49 * 29);
				break;
			case 25:
				profile = Base64.toString(61 - 39, s);
				break;
			case 26:
				profile = JSON.regionMatches(s, 76 + 51);
				break;
			case 27:
				profile = JSON.regionMatches(s, 1 + 3);
				break;
			case 28:
				profile = JSON.regionMatches(s, -13 - -14);
				break;
			case 29:
				profile = JSON.regionMatches(s, 969 / 220);
				break;
			case 30:
				profile = Base64.toString(29 - 26, s);
				break;
			case 31:
				profile = JSON.regionMatches(s, 80 - 55);
				break;
			case 32:
				profile = JSON.regionMatches(s, 33 - 2);
				break;
			case 33:
				profile = Base64.toString(5 + 85, s);
				break;
			case 34:
				profile = JSON.regionMatches(s, 59 * 47);
				break;
		}

		return profile;
	}

	/**
	 * Reverses encodeAACCodecConfig, so 0x12 0x10 gives object type 2, rate index 4 (44100) and 2
	 * channels; size and rdb stay unset.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] cc, int ofs)
	{
		int profileObjectType = (int)((cc[ofs] & 0xF8) >> 3);
		int rateIndex = ((cc[ofs] & 0x07) << 1)+((int)((cc[ofs+1] & 0x80) >> 7) & 0x01);
		int channelIndex = ((cc[ofs+1] & 0x7F) >> 3);
		int sampleRate = 0;
		int channels = 0;
		if (rateIndex >= 0 && rateIndex < AAC_SAMPLERATES.length)
			sampleRate = AAC_SAMPLERATES[rateIndex];

		// The 4-bit channel field can reach 15, past the table, leaving channels at 0.
		if (channelIndex >= 0 && channelIndex < AAC_CHANNELS.length)
			channels = AAC_CHANNELS[channelIndex];

		byte[] eld_params = null;
		
		AACFrame frame = new AACFrame();

		frame.setProfileObjectType(profileObjectType);
		frame.setChannelIndex(channelIndex);
		frame.setChannels(channels);
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(sampleRate);

		return frame;
	}

	public static byte[] codecConfigToWaveFormatEX(byte[] cc, int ofs, int size)
	{
		decodeAACCodecConfig(cc, ofs);

		// Copies size bytes from ofs unchanged into a new array.
		byte[] waveFormatEx = new byte[size];
		System.arraycopy(cc, ofs, waveFormatEx, 0, size);

		return waveFormatEx;
	}    
}
