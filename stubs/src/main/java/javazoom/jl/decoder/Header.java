// stands in for JLayer's javazoom.jl.decoder.Header (the served jar doesn't match its callers): one MPEG audio frame header
package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class Header
{
	public static final int STEREO = 0;
	public static final int JOINT_STEREO = 1;
	public static final int DUAL_CHANNEL = 2;
	public static final int SINGLE_CHANNEL = 3;

	int syncHeader = 0;
	MP3HeaderData data = new MP3HeaderData();
	int vbrFrames = -1;

	Header(int syncHeader)
	{
		this.syncHeader = syncHeader;
		MP3BufferedDecoder.decodeHeader(syncHeader, 0, data);
	}

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(data);
	}

	public int bitrate()
	{
		return MP3BufferedDecoder.bitrate(data);
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(data);
	}

	public int mode()
	{
		return data.h_mode;
	}

	public int layer()
	{
		return data.h_layer;
	}

	public boolean vbr()
	{
		return vbrFrames >= 0;
	}

	public int max_number_of_frames(int streamSize)
	{
		if (vbrFrames >= 0)
			return vbrFrames;
		int frameLength = MP3BufferedDecoder.calculateFrameSize(data) + 4 - data.h_padding_bit;
		return frameLength > 0 ? streamSize / frameLength : 0;
	}

	public void getSyncHeader(byte[] bytes)
	{
		bytes[0] = (byte)(syncHeader >> 24);
		bytes[1] = (byte)(syncHeader >> 16);
		bytes[2] = (byte)(syncHeader >> 8);
		bytes[3] = (byte)syncHeader;
	}
}
