// stands in for JLayer's javazoom.jl.decoder.buffered.MP3HeaderData (the served jar lacks it): a decoded MPEG audio frame header
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	public int h_version = 0;
	public int h_layer = 0;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	public int h_mode = 0;

	public int bitrate_instant()
	{
		return MP3BufferedDecoder.bitrate(this);
	}
}
