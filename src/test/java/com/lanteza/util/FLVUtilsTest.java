package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

public class FLVUtilsTest
{
	@Test
	public void writtenTagsReadBackTagForTag() throws Exception
	{
		byte[] video = {0x17, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x05, 0x65, (byte)0x88};
		byte[] audio = {(byte)0xAF, 0x01, 0x21, 0x10};

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FLVUtils.writeHeader(out, 12.5, null);
		FLVUtils.writeChunk(out, ByteBuffer.wrap(video), video.length, 40, (byte)9);
		FLVUtils.writeChunk(out, ByteBuffer.wrap(audio), audio.length, 0x1234, (byte)8);
		byte[] file = out.toByteArray();
		assertEquals('F', file[0]);

		InputStream in = new ByteArrayInputStream(file);
		assertTrue(FLVUtils.readHeader(in));

		AMFPacket metadata = FLVUtils.readChunk(in);
		assertEquals(18, metadata.getType());
		AMFDataList metadataList = new AMFDataList(metadata.getData());
		assertEquals(AMFData.DATA_TYPE_STRING, metadataList.getType(0));
		assertEquals(AMFData.DATA_TYPE_MIXED_ARRAY, metadataList.getType(1));

		AMFPacket videoPacket = FLVUtils.readChunk(in);
		assertEquals(9, videoPacket.getType());
		assertEquals(40, videoPacket.getTimecode());
		assertEquals(video.length, videoPacket.getSize());
		assertArrayEquals(video, videoPacket.getData());
		assertTrue(FLVUtils.isVideoKeyFrame(videoPacket));
		assertEquals(7, FLVUtils.getVideoCodec(videoPacket));

		AMFPacket audioPacket = FLVUtils.readChunk(in);
		assertEquals(8, audioPacket.getType());
		assertEquals(0x1234, audioPacket.getTimecode());
		assertArrayEquals(audio, audioPacket.getData());
		assertFalse(FLVUtils.isVideoKeyFrame(audioPacket));

		assertNull(FLVUtils.readChunk(in));
	}

	// an H.264 key frame tag that carries the codec config is not a key frame to seek to
	@Test
	public void codecConfigTagIsNotAKeyFrame()
	{
		AMFPacket config = new AMFPacket(9, 0, 5);
		config.addData(new byte[] {0x17, 0x00, 0x00, 0x00, 0x00}, 0, 5);
		assertFalse(FLVUtils.isVideoKeyFrame(config));
		assertTrue(FLVUtils.isVideoCodecConfig(config));
	}
}
