package com.lanteza.wms.drm.playready;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import com.lanteza.util.PacketFragment;

public class PlayReadySampleDataTest
{
	private static PlayReadyEncryptionResult result(int ivByte)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		byte[] iv = new byte[8];
		iv[7] = (byte)ivByte;
		result.setIv(iv);
		return result;
	}

	@Test
	public void sampleEntriesCarrySubSampleCountsOnceAnySampleHasThem()
	{
		PlayReadySampleData data = new PlayReadySampleData();
		data.add(result(1));
		PlayReadyEncryptionResult video = result(2);
		video.addSegment(5, 300);
		video.addSegment(5, 70000);
		data.add(video);
		data.flush();

		assertTrue(data.isSubSamples());
		assertEquals(2, data.getCount());
		List<PacketFragment> entries = data.getFragments();
		// IV, 16 bit entry count, then 16 bit clear and 32 bit encrypted byte counts per sub sample
		assertEquals(8 + 2, entries.get(0).getLen());
		assertEquals(8 + 2 + 12, entries.get(1).getLen());
		assertEquals(data.getSize(), entries.get(0).getLen() + entries.get(1).getLen());
		byte[] b = entries.get(1).getBuffer();
		assertEquals(2, b[7]);
		assertEquals(2, ((b[8] & 0xff) << 8) | (b[9] & 0xff));
		assertEquals(5, ((b[10] & 0xff) << 8) | (b[11] & 0xff));
		assertEquals(300, ((b[12] & 0xff) << 24) | ((b[13] & 0xff) << 16) | ((b[14] & 0xff) << 8) | (b[15] & 0xff));
		assertEquals(70000, ((b[18] & 0xff) << 24) | ((b[19] & 0xff) << 16) | ((b[20] & 0xff) << 8) | (b[21] & 0xff));
	}

	@Test
	public void samplesWithoutSegmentsCarryOnlyTheirIv()
	{
		PlayReadySampleData data = new PlayReadySampleData();
		data.add(result(1));
		data.add(result(2));
		data.flush();
		data.flush();

		assertFalse(data.isSubSamples());
		assertEquals(2, data.getCount());
		assertEquals(16, data.getSize());
	}

	@Test
	public void failedCbcEncryptionGivesNoClearSample()
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
		keyInfo.setContentKey(new byte[16]);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);

		// no IV was started, so the cipher cannot run
		assertNull(encryptor.encryptChunk(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, 0, 16));
	}

	@Test
	public void clonedKeyInfoKeepsItsHeaderFields() throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(new byte[16]);
		keyInfo.setWRMDSID("dsid1");
		keyInfo.setWRMHeaderVersion("4.0");
		keyInfo.addWRMCustomAttribute("name", "value");

		PlayReadyKeyInfo copy = (PlayReadyKeyInfo)keyInfo.clone();
		assertEquals(keyInfo, copy);
		assertEquals(keyInfo.getWRMHeaderStr(), copy.getWRMHeaderStr());
	}
}
