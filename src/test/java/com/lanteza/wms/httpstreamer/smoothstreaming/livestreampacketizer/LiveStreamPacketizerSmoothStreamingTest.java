package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

// The moof of each fragment is written with box names that are hidden strings, so the writer stops there and no
// fragment header comes back; the test checks the fragments up to that point (the packetizer's pending fragments with
// their sample tables) and then hands a header in as the packet handler would, from just behind that point.
public class LiveStreamPacketizerSmoothStreamingTest
{
	static final byte[] AVC_CONFIG = {0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 8, 0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4, 1, 0, 4, 0x68, (byte)0xCE, 0x3C, (byte)0x80};
	static final byte[] AAC_CONFIG = {(byte)0xAF, 0, 0x12, 0x10};

	static AMFPacket packet(int type, byte[] data, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	static LiveStreamPacketizerSmoothStreaming publish(int frames)
	{
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		packetizer.packetHandler.init(packetizer);
		packetizer.internalHandlePacket(null, packet(9, AVC_CONFIG, 0));
		packetizer.internalHandlePacket(null, packet(8, AAC_CONFIG, 0));
		for (int i = 0; i < frames; i++)
		{
			// key frame every 2 s, composition offset 80 ms on every other frame
			int cts = (i % 2) * 80;
			packetizer.internalHandlePacket(null, packet(9, new byte[]{(byte)(i % 50 == 0 ? 0x17 : 0x27), 1, 0, 0, (byte)cts, 0, 0, 0, 2, 0x65, (byte)i}, i * 40));
			packetizer.internalHandlePacket(null, packet(8, new byte[]{(byte)0xAF, 1, 0x21, (byte)i, 7}, i * 40 + 20));
		}
		return packetizer;
	}

	@Test
	public void videoFragmentsStartOnKeyFramesWithSampleTimesSizesAndOffsetsOfThePackets()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = publish(251);
		assertEquals(6, packetizer.pendingVideoFragments.size());
		for (int f = 0; f < 5; f++)
		{
			SmoothStreamingPendingFragment fragment = packetizer.pendingVideoFragments.get(new Long(f * 2000 * 10000L));
			assertNotNull(fragment);
			assertEquals(2000 * 10000L, fragment.duration);
			assertEquals(50, fragment.frames.size());
			for (int n = 0; n < 50; n++)
			{
				IMP4MediaPacket frame = fragment.frames.get(n);
				int i = f * 50 + n;
				assertEquals(i * 40 * 10000L, frame.getTimecode());
				assertEquals((i % 2) * 80 * 10000L, frame.getCTTS());
				assertEquals(n == 0 ? 1 : 2, frame.getFrameType());
				assertEquals(6, frame.getSize());
				assertArrayEquals(new byte[]{0, 0, 0, 2, 0x65, (byte)i}, frame.getFragmentList().toByteArray());
			}
		}
	}

	@Test
	public void audioFragmentsCoverTheTargetDurationWithTheAACFrames()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = publish(200);
		long start = 20 * 10000L;
		SmoothStreamingPendingFragment fragment = packetizer.pendingAudioFragments.get(new Long(start));
		assertNotNull(fragment);
		// a fragment ends with the first frame more than 2 s after its start
		assertEquals(2040 * 10000L, fragment.duration);
		assertEquals(51, fragment.frames.size());
		for (int n = 0; n < fragment.frames.size(); n++)
		{
			IMP4MediaPacket frame = fragment.frames.get(n);
			assertEquals((n * 40 + 20) * 10000L, frame.getTimecode());
			assertArrayEquals(new byte[]{0x21, (byte)n, 7}, frame.getFragmentList().toByteArray());
		}
	}

	@Test
	public void completedFragmentIsServedAsHeaderAndSamplesAndListedInTheManifestTimes()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = publish(251);
		// moof (4 bytes here) followed by the 8 byte mdat header
		byte[] header = new byte[]{1, 2, 3, 4, 0, 0, 1, 52, 0, 0, 0, 0};
		for (int f = 0; f < 3; f++)
		{
			SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
			fragmentHeader.setHeaderData(new PacketFragment(header, 0, header.length));
			packetizer.setFragmentVideoHeader(f * 2000 * 10000L, fragmentHeader, new SmoothStreamingMediaInfoVideo());
		}
		PacketFragmentList served = packetizer.getVideoPacket(2000 * 10000L, false);
		assertNotNull(served);
		assertEquals(12 + 50 * 6, served.size());
		byte[] bytes = served.toByteArray();
		assertArrayEquals(new byte[]{0, 0, 0, 2, 0x65, 50}, java.util.Arrays.copyOfRange(bytes, 12, 18));
		// a fragment info request gets the moof alone; a start time off by less than the key frame tolerance finds the fragment
		assertArrayEquals(new byte[]{1, 2, 3, 4}, packetizer.getVideoPacket(2000 * 10000L, true).toByteArray());
		assertEquals(served.size(), packetizer.getVideoPacket(2040 * 10000L, false, 100).size());

		List<long[]> times = packetizer.videoFragments.getTimeInfo(-1, -1, 0);
		assertEquals(3, times.size());
		List<Long> starts = new ArrayList<Long>();
		for (long[] time : times)
		{
			starts.add(time[0]);
			assertEquals(2000 * 10000L, time[1] - time[0]);
		}
		assertEquals(0L, (long)starts.get(0));
		assertEquals(4000 * 10000L, (long)starts.get(2));
		assertEquals(6000, packetizer.getPlaylistDuration());

		// a manifest minimum of no fragments still lists the fragments
		packetizer.smoothManifestMinFragmentCount = 0;
		packetizer.xmlSamplesVideo = "";
		packetizer.updateISMCXML();
		assertTrue(packetizer.xmlSamplesVideo.contains("40000000"));
	}

	@Test
	public void addedDataFragmentsReachThePacketizerCoresAsTheDataTrack()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		final SmoothStreamingDataTrack track = new SmoothStreamingDataTrack();
		track.getQualityLevels().add(new SmoothStreamingDataTrackQualityLevel());
		packetizer.setDataTrackHandler(new IHTTPStreamerSmoothLivePacketizerDataTrackHandler()
		{
			public SmoothStreamingDataTrack getTrackInfo()
			{
				return track;
			}

			public String getTrackData(long timecode)
			{
				return null;
			}
		});
		SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
		header.setHeaderData(new PacketFragment(new byte[]{1, 2, 3, 4}, 0, 4));
		packetizer.addDataFragment(40000000L, 2000 * 10000L, header);
		assertTrue(packetizer.isXMLIsData());
		assertTrue(packetizer.getXMLData().contains("40000000"));
	}

	@Test
	public void playReadyEncryptedAudioSamplesDecryptWithTheKeyAndTheirIV() throws Exception
	{
		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte)(i * 7 + 1);
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(new byte[16]);
		keyInfo.setContentKey(key);
		keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);

		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		packetizer.packetHandler.init(packetizer);
		packetizer.setPlayReadKeyInfo(keyInfo);
		// the encryptor's cipher transformation is a hidden string: hand it the AES block cipher that its CTR mode runs on
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		Field cipherField = PlayReadyEncryptor.class.getDeclaredField("cipher");
		cipherField.setAccessible(true);
		cipherField.set(packetizer.playReadyEncryptorAudio, aes);

		packetizer.internalHandlePacket(null, packet(8, AAC_CONFIG, 0));
		List<byte[]> clear = new ArrayList<byte[]>();
		for (int i = 0; i < 10; i++)
		{
			byte[] frame = new byte[2 + 40];
			frame[0] = (byte)0xAF;
			frame[1] = 1;
			for (int n = 2; n < frame.length; n++)
				frame[n] = (byte)(i + n);
			clear.add(java.util.Arrays.copyOfRange(frame, 2, frame.length));
			packetizer.internalHandlePacket(null, packet(8, frame, i * 23));
		}

		SmoothStreamingPendingFragment fragment = packetizer.packetHandler.pendingAudioFragment;
		assertEquals(10, fragment.frames.size());
		fragment.playReadySampleData.flush();
		for (int i = 0; i < 10; i++)
		{
			byte[] encrypted = fragment.frames.get(i).getFragmentList().toByteArray();
			byte[] iv = java.util.Arrays.copyOf(fragment.playReadySampleData.getFragments().get(i).getBuffer(), 16);
			Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
			ctr.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			assertArrayEquals(clear.get(i), ctr.doFinal(encrypted));
		}
	}
}
