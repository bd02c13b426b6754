/*
 * Holds audio track settings for Smooth Streaming and converts them to and from a fixed big-endian
 * byte layout. The layout is a version byte, bitrate, duration, sampling rate, channels, bits per
 * sample, packet size, tag and FourCC strings, then a short length followed by that many
 * WaveFormatEx bytes. serialize and deserialize must keep this exact field order.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
	private int audioBitrate = -1;
	private long audioTrackDuration = 0;
	private byte[] audioWaveFormatEx = null;	
	private int audioSamplingRate =  -1;
	private int audioChannels =  -1;
	/**
	 * Bits per sample and packet size start at 16 and 4. Bitrate, sampling rate and channels start
	 * at -1 until they are set or decoded.
	 */
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 4;
	private String audioTag = Base64.toString(278 / 83, "");
	private String audioFourCC = Base64.toString(59 * 47, "");

	public SmoothStreamingMediaInfoAudio()
	{
		
	}
	
	/**
	 * Never returns null. If reading fails partway, the error is logged and the fields not yet
	 * read keep their defaults.
	 */
	public static SmoothStreamingMediaInfoAudio deserialize(byte[] frameBuffer, int offset, int length)
	{
		SmoothStreamingMediaInfoAudio pkt = new SmoothStreamingMediaInfoAudio();
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(frameBuffer, offset, length);
			DataInputStream dis = new DataInputStream(bais);
			// The version byte is read but not checked, so every input is parsed with the
			// version-1 layout.
			dis.readByte(); // serialization version
			pkt.audioBitrate = dis.readInt();
			pkt.audioTrackDuration = dis.readLong();							
			pkt.audioSamplingRate = dis.readInt();
			pkt.audioChannels = dis.readInt();
			pkt.audioBitsPerSample = dis.readInt();
			pkt.audioPacketSize = dis.readInt();
			pkt.audioTag = dis.readUTF();
			pkt.audioFourCC = dis.readUTF();
			// The length is a signed short. A zero or negative value leaves audioWaveFormatEx
			// null.
			int waveFormatLength = dis.readShort();
			if (waveFormatLength > 0)
			{
				pkt.audioWaveFormatEx = new byte[waveFormatLength];
				// A single read call fills as many bytes as remain. If the input is shorter than
				// the stated length, the rest of the array stays zero.
				dis.read(pkt.audioWaveFormatEx);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.toString(106 - 81, "")+e.toString());
		}
		return pkt;
	}
	
	/**
	 * Returns null if writing fails. The version written is always 1.
	 */
	public byte[] serialize()
	{
		byte[] baRetPkt = null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
	
			int serializeVer = 1;

			dos.writeByte(serializeVer);
			dos.writeInt(audioBitrate);
			dos.writeLong(audioTrackDuration);		
			dos.writeInt(audioSamplingRate);
			dos.writeInt(audioChannels);
			dos.writeInt(audioBitsPerSample);
			dos.writeInt(audioPacketSize);
			// Null strings are written as empty strings, so they decode as "" rather than null.
			dos.writeUTF(audioTag!=null?audioTag:"");
			dos.writeUTF(audioFourCC!=null?audioFourCC:"");
			if (audioWaveFormatEx != null)
			{
				dos.writeShort(audioWaveFormatEx.length);
				dos.write(audioWaveFormatEx);
			}
			else
			{
				// A missing WaveFormatEx is written as length 0, which deserialize turns back into
				// null.
				dos.writeShort((short)0);
			}
			baRetPkt = baos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.toString(-6 - -21, "")+e.toString());
		}
		return baRetPkt;
	}
	
	public int getAudioBitrate()
	{
		return audioBitrate;
	}
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}
	public String getAudioFourCC()
	{
		return audioFourCC;
	}
	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}
	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}
	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}
	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}
	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}
	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}
	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}
	public int getAudioChannels()
	{
		return audioChannels;
	}
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}
	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}
	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}
	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}
	public String getAudioTag()
	{
		return audioTag;
	}
	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}
}
