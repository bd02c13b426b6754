package com.lanteza.wms.media.webm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import org.junit.Test;

public class WebMUtilsTest
{
	@Test
	public void videoTrackEntryReadsBackIntoTheSameSettings()
	{
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setDisplayWidth(640);
		video.setDisplayHeight(360);
		video.setFrameRate(25.0);
		byte[] track = WebMUtils.videoCodecConfigToWebMTrack(video, 40000000, 0);

		// the codec config packet carries the track entry behind a 5 byte header
		byte[] packet = new byte[5 + track.length];
		System.arraycopy(track, 0, packet, 5, track.length);
		MediaCodecInfoVideo readBack = WebMUtils.webmTrackToVideoCodecConfig(packet, 5, track.length);
		assertEquals(8, readBack.getCodecId());
		assertEquals(640, readBack.getDisplayWidth());
		assertEquals(360, readBack.getDisplayHeight());
		assertEquals(25.0, readBack.getFrameRate(), 0.0001);
	}

	@Test
	public void audioTrackEntryReadsBackIntoTheSameSettings()
	{
		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setAudioChannels(2);
		audio.setAudioSampleFrequency(48000);
		byte[] codecPrivate = new byte[300];
		for (int i = 0; i < codecPrivate.length; i++)
			codecPrivate[i] = (byte)i;
		audio.setCodecConfig(codecPrivate);
		byte[] track = WebMUtils.audioCodecConfigToWebMTrack(audio, 20000000, 0);

		byte[] packet = new byte[2 + track.length];
		System.arraycopy(track, 0, packet, 2, track.length);
		MediaCodecInfoAudio readBack = WebMUtils.webmTrackToAudioCodecConfig(packet, 2, track.length);
		assertEquals(2, readBack.getAudioChannels());
		assertEquals(48000, readBack.getAudioSampleFrequency());
		assertArrayEquals(codecPrivate, readBack.getCodecConfig());
	}
}
