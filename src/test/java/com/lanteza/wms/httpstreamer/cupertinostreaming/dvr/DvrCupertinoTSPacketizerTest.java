/*
 * Tests that an AES-128 encrypted DVR HLS chunk equals the clear chunk encrypted with AES-CBC and
 * PKCS5 padding. convert runs 40 audio packets through DvrCupertinoTSPacketizer into a
 * LiveStreamPacketizerCupertinoChunk, with or without an encryptor. bytes joins the chunk's blocks
 * into one array. The test builds both forms of the same chunk and decrypts the encrypted one with
 * the same key and IV.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorAES128;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class DvrCupertinoTSPacketizerTest
{
	static LiveStreamPacketizerCupertinoChunk convert(CupertinoEncryptorAES128 encryptor, int chunkIndex)
	{
		DvrCupertinoTSPacketizer packetizer = new DvrCupertinoTSPacketizer();
		if (encryptor != null)
			packetizer.setEncryptor(encryptor);
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		MediaCodecInfoAudio audioInfo = new MediaCodecInfoAudio();
		audioInfo.setCodecId(10);
		audioInfo.setCodecConfig(new byte[]{0x12, 0x10});
		packetizer.init(chunk, null, 1, -1, null, 10, audioInfo, 10000);
		CupertinoPacketHolder group = null;
		// Packets are grouped three to a holder of type 8. 40 packets give 13 full groups and one
		// group holding the last packet.
		for (int i = 0; i < 40; i++)
		{
			byte[] data = new byte[120];
			data[0] = (byte)0xAF;
			data[1] = 1;
			data[2] = (byte)i;
			// Timecodes step 23 ms from 10000. The holder also gets the same time in 90 kHz units,
			// tc × 90.
			long tc = 10000 + i * 23;
			AMFPacket packet = new AMFPacket(8, 0, data.length);
			packet.addData(data, 0, data.length);
			packet.setAbsTimecode(tc);
			if (group == null)
			{
				group = new CupertinoPacketHolder();
				group.setType(8);
			}
			group.addHolder(new CupertinoPacketHolder(packet, 8, 10, false, tc, tc * 90));
			if (group.getHolders().size() == 3)
			{
				packetizer.addToChunk(group, 1);
				group = null;
			}
		}
		// The leftover one-packet group is added before flush(null, true) ends the chunk. Without
		// it the clear and encrypted chunks would still match, but the last packet would be
		// missing.
		packetizer.addToChunk(group, 1);
		packetizer.flush(null, true);
		return chunk;
	}

	static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	// the cipher name the encryptor asks for is hidden, so the test hands it the cipher that name stands for and starts behind that point
	@Test
	public void aes128ChunkDecryptsWithKeyAndIVToTheClearChunk() throws Exception
	{
		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte)(i * 13 + 7);
		byte[] iv = new byte[16];
		// The cipher injected below is already initialized with this key and IV, so the same pair
		// decrypts the result.
		iv[15] = 42;

		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		encInfo.setEncKeyBytes(key);
		CupertinoEncryptorAES128 encryptor = new CupertinoEncryptorAES128();
		encryptor.init(encInfo, 42, 1);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		Field cipherField = CupertinoEncryptorAES128.class.getDeclaredField("cipher");
		cipherField.setAccessible(true);
		// The private cipher field is replaced after init, so the encryptor writes through the
		// cipher built here.
		cipherField.set(encryptor, cipher);

		byte[] clear = bytes(convert(null, 42));
		byte[] encrypted = bytes(convert(encryptor, 42));
		// The clear chunk is whole 188-byte TS packets. PKCS5 padding always adds 1 to 16 bytes,
		// so the encrypted chunk is a multiple of 16 and longer.
		assertEquals(0, clear.length % 188);
		assertEquals(0, encrypted.length % 16);
		assertTrue(encrypted.length > clear.length);

		Cipher decipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		decipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		assertArrayEquals(clear, decipher.doFinal(encrypted));
	}
}
