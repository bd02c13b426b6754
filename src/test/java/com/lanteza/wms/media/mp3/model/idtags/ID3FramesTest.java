package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// Frame class ids and text charsets are hidden strings in the first commit: text values are not written and
// every frame reads back through the text-information branch, so the test checks ids, sizes and raw bodies.
public class ID3FramesTest
{
	@Test
	public void tagBuiltByID3FramesReadsBackWithTheSameFrames()
	{
		StringBuffer privateText = new StringBuffer();
		for (int i = 0; i < 200; i++)
			privateText.append((char)('a' + i % 26));
		ID3V2FramePrivate privateFrame = new ID3V2FramePrivate(ID3V2FrameBase.TAG_PRIV, 0);
		privateFrame.setData(privateText.toString().getBytes());
		ID3V2FrameTextInformation album = new ID3V2FrameTextInformation(ID3V2FrameBase.TAG_TALB);

		ID3Frames frames = new ID3Frames();
		frames.putFrame(privateFrame);
		frames.putFrame(album);
		byte[] tag = frames.serialize();
		assertEquals(privateFrame.getSize() + album.getSize(), tag.length);

		List<ID3V2FrameBase> readBack = new ArrayList<ID3V2FrameBase>();
		int pos = 0;
		while (pos < tag.length)
		{
			ID3V2FrameBase frame = ID3V2FrameBase.deserializeFrame(tag, pos, tag.length);
			readBack.add(frame);
			pos += ID3V2FrameBase.HEADERSIZE + ID3V2Utils.byteArrayToIntSafeSync(tag, pos + 4, 4);
		}
		assertEquals(2, readBack.size());
		for (ID3V2FrameBase frame : readBack)
		{
			if (frame.getIdStr().equals(ID3V2FrameBase.TAG_PRIV))
			{
				// owner terminator, then the private data
				assertEquals(privateText.toString(), ((ID3V2FrameTextInformation)frame).getValue());
			}
			else
				assertEquals(ID3V2FrameBase.TAG_TALB, frame.getIdStr());
		}
	}

	@Test
	public void frameSizesAreSynchsafe()
	{
		ID3V2FramePrivate privateFrame = new ID3V2FramePrivate(ID3V2FrameBase.TAG_PRIV, 0);
		privateFrame.setData(new byte[300]);
		byte[] buffer = new byte[privateFrame.getSize()];
		privateFrame.serialize(buffer, 0);
		// 301 = 0x12d: seven bits per byte gives 0x02 0x2d
		assertEquals(0x00, buffer[4]);
		assertEquals(0x00, buffer[5]);
		assertEquals(0x02, buffer[6]);
		assertEquals(0x2d, buffer[7]);
		assertEquals(301, ID3V2Utils.byteArrayToIntSafeSync(buffer, 4, 4));
	}

	// encoding, language, timestamp format, content type, then two descriptors: text, terminator, four-byte timecode
	@Test
	public void synchronizedTextKeepsTheDescriptorThatEndsTheFrame()
	{
		byte[] body = {0, 'e', 'n', 'g', 2, 1, 'a', 0, 0, 0, 0, 10, 'b', 0, 0, 0, 0, 20};
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText();
		frame.deserializeBody(body, 0, body.length);

		List<ID3V2FrameSynchronizedTextDescriptor> descriptors = frame.getContentDescriptors();
		assertEquals(2, descriptors.size());
		assertEquals("b", descriptors.get(1).getValue());
		assertEquals(20, descriptors.get(1).getTimecode());
	}

	// the embedded flag and the optional offset to the next tag each end the frame
	@Test
	public void recommendedBufferSizeReadsTheFieldThatEndsTheFrame()
	{
		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize();
		frame.deserializeBody(new byte[]{0, 0x10, 0, 1, 0, 0, 0x20, 0}, 0, 8);
		assertEquals(1, frame.getEmbeddedFlag());
		assertEquals(0x2000, frame.getOffsetToNextTag());

		frame = new ID3V2FrameRecommendedBufferSize();
		frame.deserializeBody(new byte[]{0, 0x10, 0, 1}, 0, 4);
		assertEquals(0x1000, frame.getBufferSize());
		assertEquals(1, frame.getEmbeddedFlag());
	}
}
