/*
 * Finds and inspects MPEG audio frame headers through the buffered decoder, and builds a
 * WAVEFORMATEX-style header for a frame. Every lookup decodes the four bytes at one offset, and a
 * failed sync means there is no header there. decodeFirstChunkMP3 confirms a candidate header by
 * checking that the next frame, one frame length later, has the same layer and sample frequency.
 */
package com.lanteza.wms.media.mp3;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	public static int layerToObjectType(int layer)
	{
		// The layer is offset by 31, so layer 3 gives 34.
		return 31 + layer;
	}

	public static int getLayer(byte[] buffer, int offset, int len)
	{
		MP3HeaderData data = decodeHeader(buffer, offset);
		return data == null ? 0 : data.h_layer;
	}

	private static MP3HeaderData decodeHeader(byte[] buffer, int offset)
	{
		byte[] sync = new byte[4];
		// Needs four readable bytes at offset; the copy throws if the buffer is shorter.
		System.arraycopy(buffer, offset, sync, 0, 4);
		MP3HeaderData data = new MP3HeaderData();
		int header = MP3BufferedDecoder.syncHeader((byte)0, sync, data);
		if (header == 0)
			return null;
		MP3BufferedDecoder.decodeHeader(header, 0, data);
		return data;
	}

	public static int decodeFirstChunkMP3(byte[] buffer, int offset, long len, int hint)
	{
		// len bounds the scan, so the loop tries only offsets where a full 4-byte header still
		// fits.
		for (int i = offset; i + 4 <= offset + len; i++)
		{
			MP3HeaderData data = decodeHeader(buffer, i);
			if (data == null || data.h_bitrate_index == 0)
				continue;
			// The next frame starts frame size plus the 4 header bytes later. If that frame would
			// run past the data, the candidate is accepted without a check.
			int next = i + MP3BufferedDecoder.calculateFrameSize(data) + 4;
			if (next + 4 > offset + len)
				return i;
			MP3HeaderData nextData = decodeHeader(buffer, next);
			if (nextData != null && nextData.h_layer == data.h_layer && nextData.h_sample_frequency == data.h_sample_frequency)
				return i;
		}
		return -1;
	}

	public static byte[] mp3FrameToWaveFormatEX(byte[] frame)
	{
		MP3HeaderData data = decodeHeader(frame, 0);
		if (data == null)
			return null;
		int channels = data.h_mode == 3 ? 1 : 2;
		int frequency = MP3BufferedDecoder.frequency(data);
		int blockAlign = MP3BufferedDecoder.calculateFrameSize(data) + 4;
		byte[] wave = new byte[30];
		putLE(wave, 0, data.h_layer == 3 ? 0x55 : 0x50, 2); // wFormatTag: MPEG layer 3 or MPEG
		putLE(wave, 2, channels, 2);
		putLE(wave, 4, frequency, 4);
		// The field at offset 8 gets the decoder's bitrate divided by 8, and the field at offset
		// 12 gets the frame size plus header bytes as block alignment.
		putLE(wave, 8, MP3BufferedDecoder.bitrate(data) / 8, 4);
		putLE(wave, 12, blockAlign, 2);
		putLE(wave, 14, 0, 2);
		putLE(wave, 16, 12, 2); // cbSize: MPEGLAYER3WAVEFORMAT extra bytes
		putLE(wave, 18, 1, 2); // wID
		putLE(wave, 20, data.h_padding_bit == 0 ? 2 : 0, 4); // fdwFlags
		putLE(wave, 24, blockAlign, 2); // nBlockSize
		putLE(wave, 26, 1, 2); // nFramesPerBlock
		putLE(wave, 28, 1393, 2); // nCodecDelay
		return wave;
	}

	private static void putLE(byte[] buffer, int offset, int value, int len)
	{
		// Writes len bytes least significant first: 0x1234 with len 2 gives 0x34, 0x12.
		for (int i = 0; i < len; i++)
			buffer[offset + i] = (byte)(value >> (8 * i));
	}
}
