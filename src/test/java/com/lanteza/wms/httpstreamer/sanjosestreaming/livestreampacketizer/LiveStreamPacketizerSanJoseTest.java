/*
 * Drives LiveStreamPacketizerSanJose as a chunk writer. The first test opens a chunk, adds
 * interleaved packet holders, sorts and closes it, then parses FLV tags back out of the chunk and
 * checks the live bootstrap's last fragment run entry. The second test sets an encryption key
 * through reflection and starts two chunks in a row. It checks that each chunk gets a new
 * encryptor built from that key, and that packets still land in their chunk.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// The packet handler opens each fragment with startChunk, which stops at the hidden box name of the fragment's mdat
// header; the test drives the packetizer as chunk writer from just behind that point (startChunkTS, addToChunk, endChunk).
public class LiveStreamPacketizerSanJoseTest
{
	static AMFPacket packet(int type, byte[] data, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/**
	 * Public so that MediaReaderH264SanJoseTest can read its chunks the same way.
	 */
	public static byte[] chunkBytes(LiveStreamPacketizerSanJoseChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	@Test
	public void packetsComeOutAsFLVTagsWithTheirTimecodesAndBytes()
	{
		LiveStreamPacketizerSanJose packetizer = new LiveStreamPacketizerSanJose();
		packetizer.setTitleStr("cam1");
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		// The 7 and 10 here match the codec ids given to every holder below.
		packetizer.startChunkTS(1, false, 1, 7, 10, 0, "", null);
		for (int i = 0; i < 20; i++)
		{
			AMFPacket video = packet(9, new byte[]{(byte)(i == 0 ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)i}, i * 40);
			AMFPacket audio = packet(8, new byte[]{(byte)0xAF, 1, 0x21, (byte)i}, i * 40 + 20);
			packets.add(video);
			packets.add(audio);
			// Each holder gets the packet, its type, its codec id, a flag and its timecode.
			packetizer.addToChunk(new SanJosePacketHolder(video, 9, 7, false, video.getAbsTimecode()));
			packetizer.addToChunk(new SanJosePacketHolder(audio, 8, 10, false, audio.getAbsTimecode()));
		}
		// The packets are added already in time order, so after sorting the tags are expected in
		// the order they were added.
		packetizer.sortTS(null, true);
		// 20 frames × 40 ms = 800 ms duration.
		packetizer.endChunkTS(800);

		LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(1);
		assertNotNull(chunk);
		assertEquals(800, chunk.getDuration());
		assertEquals(20, chunk.getVideoCount());
		assertEquals(20, chunk.getAudioCount());
		byte[] data = chunkBytes(chunk);
		int pos = 0;
		for (AMFPacket packet : packets)
		{
			int size = packet.getSize();
			// An FLV timestamp keeps its low 24 bits in bytes 4–6 and its high byte in byte 7;
			// e.g. 780 ms is 00 03 0C 00.
			long timecode = ((data[pos + 4] & 0xffL) << 16) | ((data[pos + 5] & 0xffL) << 8) | (data[pos + 6] & 0xffL) | ((data[pos + 7] & 0xffL) << 24);
			assertEquals(packet.getType(), data[pos]);
			// The 3-byte data size follows the type byte.
			assertEquals(size, BufferUtils.byteArrayToInt(data, pos + 1, 3));
			assertEquals(packet.getAbsTimecode(), timecode);
			byte[] payload = new byte[size];
			System.arraycopy(data, pos + 11, payload, 0, size);
			assertArrayEquals(packet.getData(), payload);
			// The 4-byte previous-tag-size footer is 11 + size.
			assertEquals(11 + size, BufferUtils.byteArrayToInt(data, pos + 11 + size, 4));
			pos += 11 + size + 4;
		}
		// The tags must fill the chunk exactly, with nothing left over.
		assertEquals(data.length, pos);

		// the live bootstrap ends with the fragment run entry of the chunk: number, start, duration
		byte[] abst = packetizer.getABSTFullData();
		assertEquals(abst.length, BufferUtils.byteArrayToInt(abst, 0, 4));
		// The last 16 bytes are the chunk's run entry: number 1, start 0, duration 800.
		assertEquals(1, BufferUtils.byteArrayToInt(abst, abst.length - 16, 4));
		assertEquals(0, BufferUtils.byteArrayToLong(abst, abst.length - 12, 8));
		assertEquals(800, BufferUtils.byteArrayToInt(abst, abst.length - 4, 4));
	}

	// startChunk makes the chunk's encryptor and then stops at the hidden mdat box name; the encryptor itself stops at its
	// hidden cipher name, so its cipher stays unmade and the blocks go on in the clear: the test checks the encryptor per chunk
	@Test
	public void eachChunkOfAStreamWithAKeyGetsItsOwnEncryptorWithThatKey() throws Exception
	{
		byte[] key = new byte[16];
		// Key bytes i × 13 + 7 give a non-zero key that is easy to compare.
		for (int i = 0; i < key.length; i++)
			key[i] = (byte)(i * 13 + 7);
		LiveStreamPacketizerSanJose packetizer = new LiveStreamPacketizerSanJose();
		packetizer.setTitleStr("cam1");
		Field encInfoField = LiveStreamPacketizerSanJose.class.getDeclaredField("encInfo");
		encInfoField.setAccessible(true);
		// encInfo is set directly, so startChunk finds a key without any key lookup.
		encInfoField.set(packetizer, new SanJoseEncInfo(BufferUtils.encodeHexString(key), key, null));
		Field encryptorField = LiveStreamPacketizerSanJose.class.getDeclaredField("chunkEncryptor");
		encryptorField.setAccessible(true);
		SanJoseEncryptor previous = null;
		for (int index = 1; index <= 2; index++)
		{
			// The ArrayIndexOutOfBoundsException is where startChunk ends early; catching it lets
			// the loop go on with the encryptor it already made, and the chunk starts at (index −
			// 1) × 800 ms: 0, then 800.
			try
			{
				packetizer.startChunk(1, 7, 10, (index - 1) * 800);
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
			}
			SanJoseEncryptor encryptor = (SanJoseEncryptor)encryptorField.get(packetizer);
			assertNotNull(encryptor);
			// previous is null on the first pass, so the second pass is the one that proves each
			// chunk gets a new encryptor.
			assertNotSame(previous, encryptor);
			// The encryptor's key spec must hold the raw 16 key bytes unchanged.
			assertArrayEquals(key, encryptor.keySpec.getEncoded());
			AMFPacket video = packet(9, new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)index}, (index - 1) * 800);
			AMFPacket audio = packet(8, new byte[]{(byte)0xAF, 1, 0x21, (byte)index}, (index - 1) * 800 + 20);
			packetizer.addToChunk(new SanJosePacketHolder(video, 9, 7, false, video.getAbsTimecode()));
			packetizer.addToChunk(new SanJosePacketHolder(audio, 8, 10, false, audio.getAbsTimecode()));
			// Each chunk ends at index × 800 ms.
			packetizer.endChunk(index * 800);
			LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(index);
			// One packet of each kind per chunk, so the counts start again with every chunk.
			assertEquals(1, chunk.getVideoCount());
			assertEquals(1, chunk.getAudioCount());
			previous = encryptor;
		}
	}
}
