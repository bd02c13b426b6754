/*
 * Parses the header of an AC-3 or E-AC-3 frame into an AC3Frame, and packs those fields back into
 * a 3-byte codec config. decodeAC3Frame reads bits after the 2-byte sync word and branches on
 * bsid. getCodecConfig reverses the sample-rate and bitrate table lookups from the parsed values.
 */
package com.lanteza.wms.media.ac3;

import com.lanteza.util.BitReader;

public class AC3Utils
{
	private static final int[] SAMPLERATES = {48000, 44100, 32000};
	private static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
	private static final int[] CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};
	private static final int[] BLOCKS = {1, 2, 3, 6};

	public static AC3Frame decodeAC3Frame(byte[] buffer, int offset, int len)
	{
		// Requires at least 8 bytes starting with the 0x0B 0x77 sync word; anything else returns
		// null.
		if (len < 8 || (buffer[offset] & 0xff) != 0x0b || (buffer[offset + 1] & 0xff) != 0x77)
			return null;

		AC3Frame frame = new AC3Frame();
		BitReader br = new BitReader(buffer, offset + 2, len - 2);
		// bsid is taken straight from the top 5 bits of byte 5 without moving the reader; 10 or
		// less takes the AC-3 path, higher the E-AC-3 path.
		frame.bsid = ((buffer[offset + 5] & 0xff) >> 3);
		if (frame.bsid <= 10)
		{
			br.skip(16); // crc1
			int fscod = br.getInt(2);
			int frmsizecod = br.getInt(6);
			// Keeps the table lookups in range: fscod 3 or frmsizecod 38 and above return null.
			if (fscod >= SAMPLERATES.length || (frmsizecod >> 1) >= BITRATES.length)
				return null;
			frame.sampleRate = SAMPLERATES[fscod];
			int bitrate = BITRATES[frmsizecod >> 1] * 1000;
			// Example: fscod 0 (48000) and frmsizecod 8 give 64 kbps, so 64000*1536/48000/16 =
			// 128, times 2 = 256 bytes. At 44100 an odd frmsizecod adds 2 more bytes.
			frame.frameSize = (bitrate * 1536 / frame.sampleRate / 16) * 2;
			if (fscod == 1)
				frame.frameSize += (frmsizecod & 1) * 2;
			// Skips the 5-bit bsid already taken from byte 5.
			br.skip(5);
			frame.bsmod = br.getInt(3);
			frame.acmod = br.getInt(3);
			// These optional fields exist only for some acmod values and must be consumed in order
			// so lfeon is read from the right bit.
			if ((frame.acmod & 1) != 0 && frame.acmod != 1)
				frame.cmixlev = br.getInt(2);
			if ((frame.acmod & 4) != 0)
				frame.surmixlev = br.getInt(2);
			if (frame.acmod == 2)
				frame.dsurmod = br.getInt(2);
			frame.lfeon = br.getInt(1);
			frame.samplesPerFrame = 1536;
		}
		else
		{
			br.skip(5); // strmtyp, substreamid
			// The field holds the size in 16-bit words minus one; for example, 383 gives 768
			// bytes.
			frame.frameSize = (br.getInt(11) + 1) * 2;
			int fscod = br.getInt(2);
			int numblkscod = 3;
			// fscod 3 means a halved rate chosen by fscod2, with the block count fixed at 6
			// (numblkscod 3).
			if (fscod == 3)
			{
				int fscod2 = br.getInt(2);
				if (fscod2 >= SAMPLERATES.length)
					return null;
				frame.sampleRate = SAMPLERATES[fscod2] / 2;
			}
			else
			{
				numblkscod = br.getInt(2);
				frame.sampleRate = SAMPLERATES[fscod];
			}
			frame.acmod = br.getInt(3);
			frame.lfeon = br.getInt(1);
			// 256 samples per block; numblkscod 3 gives 6 blocks, so 1536 samples.
			frame.samplesPerFrame = 256 * BLOCKS[numblkscod];
		}
		// The 3-bit acmod indexes the 8-entry channel table, plus one channel when lfeon is set.
		frame.channels = CHANNELS[frame.acmod] + frame.lfeon;
		return frame;
	}

	/**
	 * A sample rate not in the table, such as the halved E-AC-3 rates, leaves fscod at 0. The
	 * bitrate is recomputed from frame size, and the highest table entry not above it is used: 256
	 * bytes at 48000 over 1536 samples is 64 kbps, code 4.
	 */
	public static byte[] getCodecConfig(AC3Frame frame)
	{
		int fscod = 0;
		for (int i = 0; i < SAMPLERATES.length; i++)
		{
			if (SAMPLERATES[i] == frame.sampleRate)
				fscod = i;
		}
		int bitrate = frame.frameSize * 8 * frame.sampleRate / frame.samplesPerFrame / 1000;
		int bitRateCode = 0;
		for (int i = 0; i < BITRATES.length; i++)
		{
			if (BITRATES[i] <= bitrate)
				bitRateCode = i;
		}
		byte[] config = new byte[3];
		// Packs 2 bits fscod, 5 bits bsid, 3 bits bsmod, 3 bits acmod, 1 bit lfeon and a 5-bit
		// bitrate code, leaving the last 5 bits zero.
		config[0] = (byte)((fscod << 6) | (frame.bsid << 1) | (frame.bsmod >> 2));
		config[1] = (byte)(((frame.bsmod & 0x3) << 6) | (frame.acmod << 3) | (frame.lfeon << 2) | (bitRateCode >> 3));
		config[2] = (byte)((bitRateCode & 0x7) << 5);
		return config;
	}
}
