// stands in for JLayer's javazoom.jl.decoder.buffered.MP3BufferedDecoder (the served jar lacks it): MPEG audio frame header sync and decode
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	private static final int[][][] BITRATES = {
		{{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384}, {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}},
		{{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256}, {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}, {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}}};
	private static final int[] FREQUENCIES = {44100, 48000, 32000};

	public static int syncHeader(byte syncmode, byte[] bytes, MP3HeaderData data)
	{
		int header = ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
		if ((header & 0xffe00000) != 0xffe00000)
			return 0;
		if (((header >> 19) & 0x3) == 1 || ((header >> 17) & 0x3) == 0 || ((header >> 12) & 0xf) == 0xf || ((header >> 10) & 0x3) == 3)
			return 0;
		return header;
	}

	public static void decodeHeader(int header, int syncmode, MP3HeaderData data)
	{
		data.h_version = (header >> 19) & 0x3;
		data.h_layer = 4 - ((header >> 17) & 0x3);
		data.h_bitrate_index = (header >> 12) & 0xf;
		data.h_sample_frequency = (header >> 10) & 0x3;
		data.h_padding_bit = (header >> 9) & 0x1;
		data.h_mode = (header >> 6) & 0x3;
	}

	public static int frequency(MP3HeaderData data)
	{
		int frequency = FREQUENCIES[data.h_sample_frequency % 3];
		if (data.h_version == 2)
			return frequency / 2;
		if (data.h_version == 0)
			return frequency / 4;
		return frequency;
	}

	public static int bitrate(MP3HeaderData data)
	{
		return BITRATES[data.h_version == 3 ? 0 : 1][data.h_layer - 1][data.h_bitrate_index] * 1000;
	}

	public static int samples_per_frame(MP3HeaderData data)
	{
		if (data.h_layer == 1)
			return 384;
		if (data.h_layer == 3 && data.h_version != 3)
			return 576;
		return 1152;
	}

	public static int calculateFrameSize(MP3HeaderData data)
	{
		int bitrate = bitrate(data);
		int frequency = frequency(data);
		int frameLength;
		if (data.h_layer == 1)
			frameLength = (12 * bitrate / frequency + data.h_padding_bit) * 4;
		else
			frameLength = (samples_per_frame(data) / 8) * bitrate / frequency + data.h_padding_bit;
		return frameLength - 4;
	}
}
