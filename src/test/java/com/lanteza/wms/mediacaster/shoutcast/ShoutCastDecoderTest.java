package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.media.aac.AACFrame;

import org.junit.Test;

public class ShoutCastDecoderTest
{
	class Frames implements IShoutCastFrameReceiver
	{
		List<byte[]> frames = new ArrayList<byte[]>();
		int frequency = 0;
		int samplesPerFrame = 0;
		int channels = 0;

		public void onHeaderData(Map<String, String> headerData)
		{
		}

		public void onMetaData(Map<String, String> metaData)
		{
		}

		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] data, byte[] timecodeData, byte[] trailer)
		{
			this.frequency = frequency;
			this.samplesPerFrame = samplesPerFrame;
			this.channels = channels;
			frames.add(trailer);
		}

		public void onCodecConfigAAC(AACFrame frame, byte[] data, long timecode)
		{
		}

		public void onFrameAAC(AACFrame frame, byte[] data, long offset)
		{
		}

		public void onTrim()
		{
		}
	}

	private static byte[] icyStream() throws Exception
	{
		ByteArrayOutputStream icy = new ByteArrayOutputStream();
		icy.write("ICY 200 OK\r\nicy-name: test\r\ncontent-type: audio/mpeg\r\n\r\n".getBytes("US-ASCII"));
		// MPEG-1 layer III, 128 kbit/s, 44100 Hz, joint stereo: 417 bytes per frame
		for (int i = 0; i < 30; i++)
		{
			byte[] frame = new byte[417];
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0x90;
			frame[3] = (byte)0x44;
			frame[4] = (byte)i;
			icy.write(frame);
		}
		return icy.toByteArray();
	}

	@Test
	public void icyStreamSplitsIntoMP3Frames() throws Exception
	{
		byte[] stream = icyStream();

		Frames frames = new Frames();
		ShoutCastDecoder decoder = new ShoutCastDecoder(new ShoutCastReceiver(), frames);
		for (int pos = 0; pos < stream.length; pos += 1000)
			decoder.addData(stream, pos, Math.min(1000, stream.length - pos));

		assertEquals(29, frames.frames.size());
		assertEquals(44100, frames.frequency);
		assertEquals(1152, frames.samplesPerFrame);
		assertEquals(2, frames.channels);
		for (int i = 0; i < frames.frames.size(); i++)
		{
			assertEquals(413, frames.frames.get(i).length);
			assertEquals(i, frames.frames.get(i)[0]);
		}
	}

	@Test
	public void resetDecoderReadsTheNextConnectionsHeaderAndFrames() throws Exception
	{
		byte[] stream = icyStream();
		Frames frames = new Frames();
		ShoutCastDecoder decoder = new ShoutCastDecoder(new ShoutCastReceiver(), frames);
		for (int pass = 0; pass < 2; pass++)
		{
			decoder.reset();
			for (int pos = 0; pos < stream.length; pos += 1000)
				decoder.addData(stream, pos, Math.min(1000, stream.length - pos));
		}

		assertEquals(58, frames.frames.size());
		for (int i = 0; i < frames.frames.size(); i++)
			assertEquals(i % 29, frames.frames.get(i)[0]);
	}
}
