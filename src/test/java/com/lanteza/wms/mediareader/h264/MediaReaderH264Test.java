package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.file.PlaylistCursor;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class MediaReaderH264Test
{
	// at play start the video codec config goes out with the first frame's absolute timecode; the frame then follows it by zero
	@Test
	public void videoCodecConfigCarriesTheAbsoluteTimecode()
	{
		AMFObj header = new AMFObj(6, 0);
		header.setNew(false);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		new MediaReaderH264().sendVideoTrakData(5000, true, new MediaStreamDisconnected(), os, header, new PlaylistCursor(), null, null, new long[8], false, new byte[] {1, 2, 3});
		byte[] out = os.toByteArray();
		// a full chunk header on channel 6: timecode, length, type, then the stream id
		assertEquals(6, out[0]);
		assertEquals(5000, BufferUtils.byteArrayToInt(out, 1, 3));
		assertEquals(8, BufferUtils.byteArrayToInt(out, 4, 3));
	}
}
