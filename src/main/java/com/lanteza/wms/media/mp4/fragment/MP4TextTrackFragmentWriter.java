/*
 * Writes fixed-layout boxes of a text-track fragment into a byte array that the caller supplies,
 * and predicts the fragment's size in bytes. Each write method places a box header with startAtom,
 * fills the body at increasing offsets, closes the box with stopAtom and returns the offset just
 * past the body. Calls therefore chain, with each result fed into the next call.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	public static int getFragmentSize(MP4FragmentWriterMedia fragMedia)
	{
		int size = 8;
		size = size + 16;
		size = size + 8;
		size = size + 16;
		size = size + 16;
		size = size + 13;
		size = size + 44;
		// Only the count of read-ahead entries changes the total, at 16 bytes each. With no
		// entries the size is 158, and with two entries it is 190.
		size = size + (29 + (fragMedia.readAheadDurations.length <<4));
		size = size + (8+0);
		return size;
	}
	
	public static int writeAtomTRUN(byte[] buffer, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia fragMedia)
	{
		try
		{
			// boxPos holds the offset returned by startAtom. It is passed back to stopAtom
			// together with the end offset and the box type string.
			int boxPos = offset = startAtom(buffer, offset, ctx);
		
			// Version
			buffer[offset++] = (byte)0;
			
			// Flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			
			// Sample Count
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset += 4;
			
			stopAtom(buffer, offset, ctx, Base64.toString(-7 - -20, ""), boxPos);	

		}
		catch (Exception e)
		{
			// On failure the message is printed, but the offset reached so far is still returned.
			// The caller's position can therefore point partway into the box.
			System.out.println(JSON.regionMatches("", 47*25) + e.toString());
		}
		return offset;
	}

	public static int writeAtomSDTP(byte[] buffer, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia fragMedia)
	{
		try
		{
			int boxPos = offset = startAtom(buffer, offset, ctx);

			// Version
			buffer[offset++] = (byte)0;
			
			// Flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			
			// The single sample byte sets bits 5, 3 and 1: 32 | 8 | 2 = 42.
			long ksFlag = 1 << 5;
			long l = ((1 << 3)|ksFlag|(1 << 1));
			BufferUtils.longToByteArray(l, buffer, offset, 1);
			offset += 1;

			stopAtom(buffer, offset, ctx, JSON.regionMatches("", 23*23), boxPos);	
		}
		catch (Exception e)
		{
			System.out.println(Base64.toString(16 - -32, "") + e.toString());
		}
		return offset;
	}
}
