/*
 * Collects a track's codec parameters: raw H.264 and AAC configuration bytes, an optional
 * pre-built byte block, a list of data type strings, and the video size, audio sample rate and
 * channel count. Setting H.264 or AAC config decodes it and copies width/height or channels/rate
 * into the plain fields. The MP3 and Speex methods read the audio values from a frame instead. The
 * plain setters can overwrite any of these, so the last call decides what the getters return.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.speex.SpeexUtils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	private byte h264CodecConfig[] = null;
	private byte aacCodecConfig[] = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	private byte bytes[] = null;
	/**
	 * Kept private, because getDataTypes hands out a fresh copy; callers can only change this list
	 * through addDataType.
	 */
	private List<String> dataTypes = new ArrayList<String>();
	
	private int videoHeight = -1;
	private int videoWidth = -1;
	private int audioSampleRate = 00000;
	private int audioChannelCount = 2;
	private int itemCount = 1;

	public QTWriterContextTrackCodecConfig()
	{
	}

	public void addDataType(String type)
	{
		dataTypes.add(type);
		// Adding a third type gives itemCount 3, replacing any value set earlier by setBytes or
		// setItemCount.
		itemCount = dataTypes.size();
	}
	
	public List<String> getDataTypes()
	{
		List<String> _dataTypes = new ArrayList<String>();
		_dataTypes.addAll(dataTypes);
		return _dataTypes;
	}

	public boolean isPreFormatted()
	{
		return bytes != null;
	}

	public byte[] getBytes()
	{
		return bytes;
	}
	
	// Counts the size-prefixed entries in the buffer
	private final int countEntries(byte[] bytes)
	{
		int count = 0;
		int pos = 0;
		// Each entry starts with a 4-byte length measured from the entry's start, so pos jumps by
		// that length; a 20-byte buffer whose lengths read 12 then 8 gives pos 0, 12, 20 and a
		// count of 2.
		while(pos+4 <= bytes.length)
		{
			pos += BufferUtils.byteArrayToLong(bytes, pos, 4);
			count++;
			if (pos >= bytes.length)
				break;
		}
		return count;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
		if (bytes != null)
			itemCount = countEntries(bytes);
	}

	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}

	public void setH264CodecConfig(byte[] h264CodecConfig)
	{
		this.h264CodecConfig = h264CodecConfig;
		if (h264CodecConfig != null)
			h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
		else
			h264CodecConfigInfo = null;

		// If decodeAVCC yields null, width and height keep their previous values.
		if (h264CodecConfigInfo != null)
		{
			videoWidth = h264CodecConfigInfo.width;
			videoHeight = h264CodecConfigInfo.height;
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(JSON.regionMatches("", 245 / 51)+h264CodecConfigInfo.toString());
		}
	}

	public void setAACCodecConfig(byte[] aacCodecConfig)
	{
		this.aacCodecConfig = aacCodecConfig;
		if (aacCodecConfig != null)
			aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
		else
			aacFrame = null;
		
		// Channels and sample rate change only when the config decodes; a null config clears
		// aacFrame but leaves both values as they were.
		if (aacFrame != null)
		{
			audioChannelCount = aacFrame.getChannels();
			audioSampleRate = aacFrame.getSampleRate();
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(JSON.regionMatches("", 51 * 53)+aacFrame.toString());
		}
	}

	public void extractAudioDataFromMP3Frame(byte[] body)
	{
		try
		{
			MP3HeaderData header = new MP3HeaderData();
			int headerData = MP3BufferedDecoder.syncHeader((byte) 0, body, header);
			// A zero result means no frame header was found in body, and the audio fields stay
			// unchanged.
			if (headerData != 0)
			{
				MP3BufferedDecoder.decodeHeader(headerData, 0, header);
				// Header mode 3 is single-channel MPEG audio; every other mode counts as two
				// channels.
				audioChannelCount = (header.h_mode == 3) ? 1 : 2;
				audioSampleRate = MP3BufferedDecoder.frequency(header);
	            WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.toString(125 - 11, "") +audioChannelCount  + JSON.regionMatches("", 781 / 112) + audioSampleRate);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and swallowed, so the caller gets no exception and the audio
			// fields keep their prior values.
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(JSON.regionMatches("", 10 - 8) + e.toString());
			e.printStackTrace();
		}
	}

	public void extractAudioDataFromSpeexFrame(byte[] body)
	{
		try
		{
			if (SpeexUtils.validatePacket(body, 0, body.length))
			{
				audioChannelCount = 1;
				audioSampleRate = 16000;
	            WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(JSON.regionMatches("", 33 * 7) +audioChannelCount  + JSON.regionMatches("", 123 + 27) + audioSampleRate);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(Base64.toString(190 / 38, "") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] getH264CodecConfig()
	{
		return h264CodecConfig;
	}

	public byte[] getAACCodecConfig()
	{
		return aacCodecConfig;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
	
}
