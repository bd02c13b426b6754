/*
 * Tests that DvrManifestEntry.encodeBytes gives Base64 text that decodes back to the same bytes.
 * It uses a minimal subclass whose serialized form is only a version byte, the int index and the
 * long dvrStart.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import com.lanteza.util.Base64;

import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class DvrManifestEntryTest
{
	static class Entry extends DvrManifestEntry
	{
		Entry()
		{
			super(1, 7, 1000, 3000, 1000, 0);
		}

		public void serialize(DataOutputStream dos)
		{
			try
			{
				// 1 + 4 + 8 bytes make the 13 bytes that the last assertion decodes from
				// getManifestRepresentation.
				dos.writeByte(SERIALIZE_CURRENT_VERSION);
				dos.writeInt(index);
				dos.writeLong(dvrStart);
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}

		public String getManifestRepresentation()
		{
			return encodeBytes(serialize());
		}
	}

	@Test
	public void manifestCodecBytesRoundTripThroughTheManifestText()
	{
		Entry entry = new Entry();
		byte[] codec = new byte[100];
		for (int i = 0; i < codec.length; i++)
			codec[i] = (byte)(i * 7);
		String text = entry.encodeBytes(codec);
		assertArrayEquals(codec, Base64.decode(text));
		// An empty byte array encodes to an empty string.
		assertEquals("", entry.encodeBytes(new byte[0]));
		assertEquals(2000, entry.getDuration());
		assertEquals(13, Base64.decode(entry.getManifestRepresentation()).length);
	}
}
