/*
 * Reads and writes FLV files one tag at a time, using AMFPacket as the in-memory form of a tag.
 * Readers decode a tag laid out as an 11-byte header, the data, and a 4-byte previous-tag-size
 * footer, from streams or random-access files; writers emit the 13-byte file header, a script-data
 * header tag, and data tags in the same layout. The interleave and write routines merge separate
 * audio, video and data queues into one stream ordered by timecode, and carry the running
 * per-stream timecodes in a caller-owned long[3] between calls. The remaining helpers inspect a
 * tag's first data bytes for codec, frame type, codec-config packets and composition offsets, map
 * codec ids to and from names, rewrite one value in a script-data tag, and copy metadata fields
 * into OnMetadataBasic. All state lives in the arguments, since every member is static.
 */
package com.lanteza.util;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public final class FLVUtils
{
	// chunk header index positions 

	public static final int FLV_CHUNKHEADER_ITYPE = 0;	     	// index: packet type; size: 1
	public static final int FLV_CHUNKHEADER_ISIZE = 1;         	// index: packet size; size: 3
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;     	// index: packer timecode; size: 4
	/**
	 * Slots 3 and 4 hold the first two data bytes of the tag, which is why
	 * FLV_CHUNKHEADER_BUFFERSIZE reads two bytes past the 11-byte header.
	 */
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;     	// index: first byte position
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;    	// index: second byte position

	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;   	// total chunk header size bytes
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = FLV_CHUNKHEADER_HEADERSIZE + 2; 	// total chunk header buffer
	/**
	 * Also reused in getVideoTimecodeOffset as the minimum data length (5 bytes) needed to read a
	 * composition offset from bytes 2 to 4.
	 */
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;    	// array size for the header values
	
	// frame flags

	public static final int FLV_UFRAME = 0;       // unspecified frame type
	/**
	 * Compared against the two-bit value from getFrameType, so a first video byte of 0x17 or 0x1x
	 * matches this constant.
	 */
	public static final int FLV_KFRAME = 1;       // key frame
	public static final int FLV_DFRAME = 3;       // disposable Inter frame
	public static final int FLV_PFRAME = 2;       // interframe predicted

	// timecode index constants

	public static final int FLV_TCINDEXAUDIO     = 0;  	// The index for the audio data array
	/**
	 * These three indices address the long[] timecodeList shared by interleavePackets and
	 * writePackets, which read the last absolute timecode per stream from it and store the updated
	 * values back after merging.
	 */
	public static final int FLV_TCINDEXVIDEO     = 1;  	// The index for the video data array
	public static final int FLV_TCINDEXDATA      = 2;  	// The index for the data array


	public static String streamCodecToString(int src)
	{
		// Returned for every src except 0.
		String codec = com.lanteza.util.JSON.regionMatches("", 15 * 9);
				
		switch (src)
		{
			case 0:
				{
					codec = com.lanteza.util.Base64.toString(101 + 94, "");
				}break;
		}
		
		return codec;
	}

	// maps a codec name to its FLV audio codec id, -1 if unknown
	public static int audioCodecStringToId(String codec)
	{
		// Stays -1 when the name matches none of the comparisons; the if/else chain stops at the
		// first match, and several different names map to 10, 11, 10 or 7 in the other lookup.
		int codecId = -1;
		
		// Comparisons are case-insensitive; a null codec throws NullPointerException here, and
		// this method does not catch it.
		if (codec.equalsIgnoreCase(com.lanteza.util.Base64.toString(1284 / 204, "")) ||
				codec.equalsIgnoreCase(com.lanteza.util.JSON.regionMatches("", 37 * 25)) ||
				codec.equalsIgnoreCase(com.lanteza.util.JSON.regionMatches("", 113 + 121)))
		{
			codecId = 10;
		}
		else if (codec.equalsIgnoreCase(com.lanteza.util.Base64.toString(587 / 159, "")))
			codecId = 2;
		else if (codec.equalsIgnoreCase(com.lanteza.util.Base64.toString(-3 - 27, "")))
			codecId = 9;
		else if (codec.equalsIgnoreCase(com.lanteza.util.JSON.regionMatches("", 15 * 53)))
			codecId = 11;
		else if (codec.equalsIgnoreCase(com.lanteza.util.Base64.toString(-19 - 16, "")))
			codecId = 0;
		else if (codec.equalsIgnoreCase(com.lanteza.util.JSON.regionMatches("", 11 * 35)))
			codecId = 1;
		else if (codec.equalsIgnoreCase(com.lanteza.util.JSON.regionMatches("", 26 - 7)))
			codecId = 3;
		else if (codec.equalsIgnoreCase(com.lanteza.util.JSON.regionMatches("", 545 / 132)))
			codecId = 4;
		else if (codec.equalsIgnoreCase(com.lanteza.util.JSON.regionMatches("", 93 - 54)))
			codecId = 5;
		else if (codec.equalsIgnoreCase(com.lanteza.util.Base64.toString(63 * 23, "")))
			codecId = 6;
		else if (codec.equalsIgnoreCase(com.lanteza.util.JSON.regionMatches("", 61 * 3)))
			codecId = 7;
		else if (codec.equalsIgnoreCase(com.lanteza.util.Base64.toString(338 / 74, "")))
			codecId = 8;

		else if (codec.equalsIgnoreCase(com.lanteza.util.JSON.regionMatches("", -60 - 30)))
			codecId = 15;
		return codecId;
	}

	/**
	 * Maps FLV video codec ids 2 to 11 to their metadata names; any other id, including 0, 1 and
	 * negatives, returns the default string set below.
	 */
	public static String videoCodecToMetaDataString(int src)
	{
		String ret = com.lanteza.util.JSON.regionMatches("", 36 + 88);

		switch (src)
		{
			case 2:
				{
					ret = com.lanteza.util.Base64.toString(279 / 45, "");
				}break;
			case 3:
				{
					ret = com.lanteza.util.Base64.toString(1073 / 230, "");
				}break;
			case 4:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 20 - -7);
				}break;
			case 5:
				{
					ret = com.lanteza.util.Base64.toString(470 / 135, "");
				}break;
			case 6:
				{
					ret = com.lanteza.util.Base64.toString(55 * 35, "");
				}break;
			case 7:
				{
					ret = com.lanteza.util.JSON.regionMatches("", -43 - 27);
				}break;
			case 8:
				{
					ret = com.lanteza.util.Base64.toString(-21 - -4, "");
				}break;
			case 9:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 30 + 27);
				}break;
			case 10:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 36 - 7);
				}break;
			case 11:
				{
					ret = com.lanteza.util.JSON.regionMatches("", -64 - -48);
				}break;
				
		}
		return ret;
	}
	
	/**
	 * Maps FLV audio codec ids 0 to 11 and 15 to metadata names; ids 12 to 14 and anything else
	 * fall back to the default string.
	 */
	public static String audioCodecToMetaDataString(int src)
	{
		String ret = com.lanteza.util.Base64.toString(-44 - -11, "");
		
		switch (src)
		{
			case 0:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 20 + 113);
				}break;
			case 1:
				{
					ret = com.lanteza.util.Base64.toString(11 + 98, "");
				}break;
			case 2:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 27 * 55);
				}break;
			case 3:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 959 / 217);
				}break;
			case 4:
				{
					ret = com.lanteza.util.Base64.toString(103 - 44, "");
				}break;
			case 5:
				{
					ret = com.lanteza.util.Base64.toString(21 + 53, "");
				}break;
			case 6:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 47 - 38);
				}break;
			case 7:
				{
					ret = com.lanteza.util.Base64.toString(55 * 23, "");
				}break;
			case 8:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 337 / 110);
				}break;
			case 9:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 78 + 102);
				}break;
			case 10:
				{
					ret = com.lanteza.util.Base64.toString(61 * 27, "");
				}break;
			case 11:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 120 - 86);
				}break;
			case 15:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 61 * 23);
				}break;
		}
		
		return ret;
	}
	
	public static String audioCodecToString(int src)
	{
		// Default for unknown ids is a fixed prefix followed by the decimal id, so src 12 yields
		// that prefix plus "12"; the switch replaces it for ids 0 to 11 and 15.
		String ret = com.lanteza.util.JSON.regionMatches("", 563 / 181) + src + "";
		
		switch (src)
		{
			case 0:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 517 / 139);
				}break;
			case 1:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 19 + 54);
				}break;
			case 2:
				{
					ret = com.lanteza.util.Base64.toString(1558 / 225, "");
				}break;
			case 3:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 49 * 23);
				}break;
			case 4:
				{
					ret = com.lanteza.util.Base64.toString(121 - 22, "");
				}break;
			case 5:
				{
					ret = com.lanteza.util.JSON.regionMatches("", -43 - 14);
				}break;
			case 6:
				{
					ret = com.lanteza.util.Base64.toString(55 + 19, "");
				}break;
			case 7:
				{
					ret = com.lanteza.util.Base64.toString(-38 - -6, "");
				}break;
			case 8:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 118 - 89);
				}break;
			case 9:
				{
					ret = com.lanteza.util.Base64.toString(223 / 46, "");
				}break;
			case 10:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 7 * 3);
				}break;
			case 11:
				{
					ret = com.lanteza.util.Base64.toString(870 / 234, "");
				}break;
			case 15:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 101 + 82);
				}break;
		
		}
		
		return ret;
	}
	
	/**
	 * Same first-match, case-insensitive scheme as audioCodecStringToId: several aliases map to 7,
	 * 10, 11 and 9, and -1 means no name matched; a null codec throws NullPointerException.
	 */
	public static int videoCodecStringToId(String codec)
	{
		int codecId = -1;
		
		if (codec.equalsIgnoreCase(com.lanteza.util.JSON.regionMatches("", -27 - -59)) ||
				codec.equalsIgnoreCase(com.lanteza.util.Base64.toString(1326 / 195, "")) ||
				codec.equalsIgnoreCase(com.lanteza.util.JSON.regionMatches("", 53 * 45)))
			codecId = 7;
		else if (codec.equalsIgnoreCase(com.lanteza.util.JSON.regionMatches("", 301 / 69)))
			codecId = 2;
		else if (codec.equalsIgnoreCase(com.lanteza.util.Base64.toString(9 * 61, "")))
			codecId = 3;
		else if (codec.equalsIgnoreCase(com.lanteza.util.Base64.toString(45 * 45, "")))
			codecId = 4;
		else if (codec.equalsIgnoreCase(com.lanteza.util.JSON.regionMatches("", 56 + 45)))
			codecId = 5;
		else if (codec.equalsIgnoreCase(com.lanteza.util.Base64.toString(45 - 52, "")))
			codecId = 6;
		else if (codec.equalsIgnoreCase(com.lanteza.util.JSON.regionMatches("", 41 * 13)))
			codecId = 8;
		else if (codec.equalsIgnoreCase(com.lanteza.util.JSON.regionMatches("", -1 - 55)) ||
				codec.equalsIgnoreCase(com.lanteza.util.Base64.toString(53 - 32, "")) ||
				codec.equalsIgnoreCase(com.lanteza.util.JSON.regionMatches("", 62 - -7)) ||
				codec.equalsIgnoreCase(com.lanteza.util.JSON.regionMatches("", -16 - 35)))
			codecId = 10;
		else if (codec.equalsIgnoreCase(com.lanteza.util.Base64.toString(174 / 36, "")) ||
				codec.equalsIgnoreCase(com.lanteza.util.JSON.regionMatches("", 59 * 47)) ||
				codec.equalsIgnoreCase(com.lanteza.util.Base64.toString(23 - -36, "")) ||
				codec.equalsIgnoreCase(com.lanteza.util.JSON.regionMatches("", 108 + 47)))
			codecId = 11;
		else if (codec.equalsIgnoreCase(com.lanteza.util.JSON.regionMatches("", 11 - 2)) ||
				codec.equalsIgnoreCase(com.lanteza.util.Base64.toString(51 * 47, "")))
			codecId = 9;

		return codecId;
	}
	
	public static String videoCodecToString(int src)
	{
		// Unknown ids get a fixed prefix plus the decimal id; ids 2 to 11 get a name from the
		// switch.
		String ret = com.lanteza.util.Base64.toString(100 - 7, "") + src + "";

		switch (src)
		{
			case 2:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 445 / 117);
				}break;
			case 3:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 37 * 45);
				}break;
			case 4:
				{
					ret = com.lanteza.util.Base64.toString(647 / 112, "");
				}break;
			case 5:
				{
					ret = com.lanteza.util.JSON.regionMatches("", -39 - -50);
				}break;
			case 6:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 1006 / 177);
				}break;
			case 7:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 161 / 46);
				}break;
			case 8:
				{
					ret = com.lanteza.util.Base64.toString(57 * 57, "");
				}break;
			case 9:
				{
					ret = com.lanteza.util.JSON.regionMatches("", 462 / 108);
				}break;
			case 10:
				{
					ret = com.lanteza.util.Base64.toString(41 * 41, "");
				}break;
			case 11:
				{
					ret = com.lanteza.util.Base64.toString(126 - 106, "");
				}break;
		}
		return ret;
	}

	public static String frameTypeToString(int src)
	{
		String ret = "";
		
		switch (src)
		{
			case 1:
				{
					ret = "";
				}break;
			case 2:
				{
					ret = "";
				}break;
			case 3:
				{
					ret = "";
				}break;
		}

		return ret;
	}

	/**
	 * Reads bits 4 and 5 of the first data byte stored in the chunk header array, giving 0 to 3
	 * and matching the FLV_*FRAME constants; for 0x27 the result is 2.
	 */
	public static int getFrameType(int[] chunkHeader)
	{
		return ((chunkHeader[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x3);
	}

	public static int getFrameType(int firstByte)
	{
		// Only two bits survive the mask, so 0x17 gives 1 and 0x37 gives 3; bits 6 and 7 are
		// ignored.
		return ((firstByte >> 4) & 0x3);
	}

	public static int getAudioCodec(int firstByte)
	{
		// Audio codec id is the high nibble of the first data byte: 0xAF gives 10 and 0x2F gives
		// 2.
		return ((firstByte >> 4) & 0xF);
	}

	public static int getVideoCodec(int firstByte)
	{
		// Video codec id is the low nibble of the first data byte: 0x17 gives 7.
		return (firstByte & 0xF);
	}

	public static int getFrameType(byte firstByte)
	{
		// The byte is sign-extended before the shift, but the 0x3 mask keeps only bits 4 and 5, so
		// negative bytes give the same result as their unsigned int form.
		return ((firstByte >> 4) & 0x3);
	}
	
	// This method reads the next FLV tag from the stream and returns it as a packet,
	// or null at the end of the stream
	public static AMFPacket readChunk(InputStream fis)
	{
		// Each read() return is checked only against -1, and the tag is built step by step, so a
		// null result means some read hit end of stream, including the footer read after the data.
		AMFPacket packet = null;
		
		byte[] bytes = new byte[4];

		if (fis == null)
		{
			return null;
		}

		try
		{
			// read the packet type
			int ret = fis.read(bytes, 0, 1);
			if (ret != -1)
			{
				// Tag type is the first header byte, widened unsigned, e.g. 8 audio, 9 video, 18
				// script data as used elsewhere in this class.
				int itype = 0xff & bytes[0];

				// read the packet size
				ret = fis.read(bytes, 0, 3);
				if (ret != -1)
				{
					// Three-byte big-endian data size; it sizes both the AMFPacket and the data
					// array read below.
					int isize = BufferUtils.byteArrayToInt(bytes, 0, 3, false);

					// read the packet timecode
					ret = fis.read(bytes, 0, 3);
					if (ret != -1)
					{
						// Lower 24 bits of the timecode, big-endian; the following 4 bytes hold
						// the extended high byte and the three stream-id bytes, and they are read
						// and discarded.
						long timecode = (long) BufferUtils.byteArrayToInt(bytes, 0, 3, false);

						// skip the next 4 bytes
						ret = fis.read(bytes, 0, 4);
						if (ret != -1)
						{
							// create the next return packet
							packet = new AMFPacket(itype, 0, isize);
							packet.setTimecode(timecode);
							// Allocates exactly isize bytes; a size of 0 gives an empty array and
							// a zero-length data read.
							byte[] data = new byte[isize];
							// read the packet data
							ret = fis.read(data);
							if (ret != -1)
							{
								packet.addData(data, 0, isize);
	
								// read in the 4 byte footer
								ret = fis.read(bytes, 0, 4);
							}
						}
					}
				}
			}

			// Any -1 along the chain discards the partly built packet, so callers see null at end
			// of file.
			if (ret == -1)
				packet = null;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 125 + 92)+ex.toString());
		}

		return packet;
	}

	// This method reads the next FLV tag from the input and returns it as a packet,
	// or null if the tag could not be read
	public static AMFPacket readChunk(DataInput fis)
	{
		// Same layout as the InputStream overload, but readFully either fills the bytes or throws,
		// so end of input surfaces as an EOFException and any failure returns null without
		// logging.
		byte[] bytes = new byte[4];
		AMFPacket packet = null;

		if (fis == null)
		{
			return null;
		}

		try
		{
			// read the packet type
			fis.readFully(bytes, 0, 1);
			int itype = 0xff & bytes[0];

			// read the packet size
			fis.readFully(bytes, 0, 3);
			int isize = BufferUtils.byteArrayToInt(bytes, 0, 3, false);

			// read the packet timecode
			fis.readFully(bytes, 0, 3);
			// Only the lower 24 bits of the timecode are kept; the extended byte is skipped with
			// the stream id in the next read.
			long timecode = (long) BufferUtils.byteArrayToInt(bytes, 0, 3, false);

			// skip the next 4 bytes
			fis.readFully(bytes, 0, 4);

			// create the next return packet
			packet = new AMFPacket(itype, 0, isize);
			packet.setTimecode(timecode);
			byte[] data = new byte[isize];
			// read the packet data
			fis.readFully(data);
			packet.addData(data, 0, isize);

			// read in the 4 byte footer
			fis.readFully(bytes, 0, 4);
		}
		catch (Exception ex)
		{
			packet = null;
		}

		return packet;
	}
	
	// This method reads the previous chunk header of the current position in the stream
	public static void readPrevChunkHeader(RandomAccessFile fis, byte[] bytes, int[] chunkHeader)
	{
		// 127 marks "no header read"; it stays in slot 0 when fis is null, when the stored
		// previous size is 0 or less, or when reading fails before the type is set.
		int type = 127;
		chunkHeader[FLV_CHUNKHEADER_ITYPE] = type;

		if (fis == null)
		{
			return;
		}

		try
		{
			// get the previous chunk size
			fis.seek(fis.getFilePointer() - 4);
			fis.readFully(bytes, 0, 4);
			int previousChunkSize = BufferUtils.byteArrayToInt(bytes, 0, 4, false);

			// seek to the previous chunk
			if (previousChunkSize > 0)
			{
				// The footer holds 11 plus the data size, so moving back that many bytes plus the
				// 4 footer bytes lands on the tag's first header byte. Example: pointer P, footer
				// 1011 (1000 data bytes), seek to P - 1015.
				fis.seek(fis.getFilePointer() - (previousChunkSize + 4));

				// read the chunk header
				fis.readFully(bytes, 0, FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE);

				// and the size and timecode
				chunkHeader[FLV_CHUNKHEADER_ITYPE] = bytes[0] & 0xff;
				// Size is rebuilt big-endian from bytes 1 to 3.
				chunkHeader[FLV_CHUNKHEADER_ISIZE] = bytes[1] & 0xff;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] |= bytes[2] & 0xff;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] |= bytes[3] & 0xff;
				
				// Byte 7 is the extended timecode and becomes the most significant byte, followed
				// by bytes 4 to 6; e.g. bytes 4 to 7 of 23 45 67 01 give 0x01234567.
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] = bytes[7] & 0xff;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= bytes[4] & 0xff;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= bytes[5] & 0xff;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= bytes[6] & 0xff;
				
				// Bytes 11 and 12 are the first two data bytes, masked unsigned here.
				chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] = bytes[11] & 0xff;
				chunkHeader[FLV_CHUNKHEADER_SECONDBYTE] = bytes[12] & 0xff;
				
				// The 13-byte read went two bytes into the data, so stepping back 2 leaves the
				// pointer at the start of this tag's data, 11 bytes after its header start.
				fis.seek(fis.getFilePointer()-2);		
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.Base64.toString(57 - -16, "")+e.toString());
		}
	}

	// Reads the chunk header at the current position and leaves the file
	// positioned at the start of the packet data
	public static void readChunkHeader(RandomAccessFile fis, byte[] bytes, int[] chunkHeader)
	{
		// 127 is the "no header" marker; it is also restored in the catch block if the read fails
		// partway.
		int type = 127;
		chunkHeader[FLV_CHUNKHEADER_ITYPE] = type;

		if (fis == null)
		{
			return;
		}

		@SuppressWarnings("unused")
		long timecode = 0;

		try
		{
			// remember the current position
			long chunkPos = fis.getFilePointer();
			// read the chunk header
			fis.readFully(bytes, 0, FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE);

			// and the size and timecode
			chunkHeader[FLV_CHUNKHEADER_ITYPE] = bytes[0] & 0xff;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] = bytes[1] & 0xff;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] |= bytes[2] & 0xff;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] |= bytes[3] & 0xff;
			
			// Timecode is assembled with byte 7, the extended byte, as the most significant byte,
			// then bytes 4 to 6; callers such as getLastTC mask it with 0xFFFFFFFFL to read it
			// unsigned.
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] = bytes[7] & 0xff;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= bytes[4] & 0xff;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= bytes[5] & 0xff;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= bytes[6] & 0xff;
			
			// Unlike readPrevChunkHeader, these bytes are stored without the 0xff mask, so values
			// of 0x80 and above arrive negative; getFrameType and getVideoCodec still extract the
			// same bits, and isVideoKeyFrame(int[]) masks the second byte itself.
			chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] = bytes[11];
			chunkHeader[FLV_CHUNKHEADER_SECONDBYTE] = bytes[12];
			
			// Leaves the file at the data start, so a following read of FLV_CHUNKHEADER_ISIZE
			// bytes gets exactly the tag data, as writeDuration relies on.
			fis.seek(chunkPos + FLV_CHUNKHEADER_HEADERSIZE);
		}
		catch (Exception e)
		{
			chunkHeader[FLV_CHUNKHEADER_ITYPE] = 127;
		}
	}

	// Reads in the FLV header 
	public static boolean readHeader(InputStream fis)
	{
		// Reads and discards the 13-byte file header (signature and version, flags, header size,
		// first previous-tag size), leaving the stream at the first tag; the contents are not
		// validated.
		boolean success = true;
		byte[] bytes = new byte[4];

		if (fis == null)
		{
			return false;
		}

		int ret = 0;

		try
		{
			// read the signature and version
			ret = fis.read(bytes, 0, 4);
			if (ret != -1)
			{
				// read the type flags
				ret = fis.read(bytes, 0, 1);
				if (ret != -1)
				{
					// read the header size
					ret = fis.read(bytes, 0, 4);
					if (ret != -1)
					{
						// read the first previous tag size
						ret = fis.read(bytes, 0, 4);
					}
				}
			}
			// false only when one of the reads reports end of stream; short reads that return
			// fewer bytes are not detected.
			if (ret == -1)
			{
				success = false;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 928 / 217)+ex.toString());
		}
		return success;
	}

	// Reads in the FLV header 
	public static boolean readHeader(DataInput fis)
	{
		boolean success = true;
		byte[] bytes = new byte[4];

		if (fis == null)
		{
			return false;
		}

		try
		{
			// read the signature and version
			fis.readFully(bytes, 0, 4);
			// read the type flags
			fis.readFully(bytes, 0, 1);
			// read the header size
			fis.readFully(bytes, 0, 4);
			// read the first previous tag size
			fis.readFully(bytes, 0, 4);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.Base64.toString(239 / 51, "")+ex.toString());
			success = false;
		}
		return success;
	}

	/**
	 * Writes the 13-byte FLV file header and nothing else: signature bytes, version 1, flags 5
	 * (audio and video bits), header size 9, and a zero first previous-tag size.
	 */
	public static void writeShortHeader(OutputStream fos)
	{
		byte[] bytes = new byte[4];

		if (fos == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.Base64.toString(20 + 117, "") );
			return;
		}

		try
		{
			bytes[0] = (byte) 'F';
			bytes[1] = (byte) 'L';
			bytes[2] = (byte) 'V';
			bytes[3] = (byte) 1;
			fos.write(bytes);
			// Flags value 5 sets both the audio (4) and video (1) bits of the FLV header.
			bytes[0] = (byte) 5;
			fos.write(bytes, 0, 1);
			bytes[0] = 0;
			bytes[1] = 0;
			bytes[2] = 0;
			// Header size 9 covers the signature, version, flags and this size field; the
			// following four zero bytes are the previous-tag size before the first tag, bringing
			// the header to 13 bytes.
			bytes[3] = 9;
			fos.write(bytes);
			bytes[0] = 0;
			bytes[1] = 0;
			bytes[2] = 0;
			bytes[3] = 0;
			fos.write(bytes);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.Base64.toString(-43 - -42, "")+ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * DataOutput variant of writeShortHeader with identical bytes; failures are logged, not
	 * rethrown.
	 */
	public static void writeShortHeader(DataOutput fos)
	{
		byte[] bytes = new byte[4];

		if (fos == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 105 + 30) );
			return;
		}

		try
		{
			bytes[0] = (byte) 'F';
			bytes[1] = (byte) 'L';
			bytes[2] = (byte) 'V';
			bytes[3] = (byte) 1;
			fos.write(bytes);
			bytes[0] = (byte) 5;
			fos.write(bytes, 0, 1);
			bytes[0] = 0;
			bytes[1] = 0;
			bytes[2] = 0;
			bytes[3] = 9;
			fos.write(bytes);
			bytes[0] = 0;
			bytes[1] = 0;
			bytes[2] = 0;
			bytes[3] = 0;
			fos.write(bytes);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 19 * 15)+ex.toString());
			ex.printStackTrace();
		}
	}

	public static void writeHeader(OutputStream fos, double duration, Map paramMap)
	{
		// Passes -1 width and height and a null codec so those entries are left out of the
		// metadata.
		writeHeader(fos, duration, -1, -1, null, paramMap);
	}
	
	/**
	 * Writes the 13-byte file header, then one script-data tag (type 18, timecode 0) whose body is
	 * an AMF list of a name string and a mixed array. Failures are logged and leave whatever was
	 * already written.
	 */
	public static void writeHeader(OutputStream fos, double duration, int width, int height, String videoCodec, Map paramMap)
	{
		byte[] bytes = new byte[4];

		if (fos == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.Base64.toString(572 / 142, "") );
			return;
		}

		try
		{		
			bytes[0] = (byte) 'F';
			bytes[1] = (byte) 'L';
			bytes[2] = (byte) 'V';
			bytes[3] = (byte) 1;
			fos.write(bytes);
			bytes[0] = (byte) 5;
			fos.write(bytes, 0, 1);
			bytes[0] = 0;
			bytes[1] = 0;
			bytes[2] = 0;
			bytes[3] = 9;
			fos.write(bytes);
			bytes[0] = 0;
			bytes[1] = 0;
			bytes[2] = 0;
			bytes[3] = 0;
			fos.write(bytes);

			// now create the metadata chunk
			int lastChunkSize = 0;
			int type1 = 18;

			Date now = new Date();
			// The timestamp pattern, time zone and locale come from shared settings; the formatted
			// current time goes into the array as a string.
			FastDateFormat fdt = FastDateFormat.getInstance(com.lanteza.util.Base64.toString(-53 - -40, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			String strNow = fdt.format(now);

			AMFDataList dataList = new AMFDataList();
			AMFDataMixedArray dataObj = new AMFDataMixedArray();

			dataObj.put(com.lanteza.util.Base64.toString(19 - 15, ""), new AMFDataItem(duration));
			dataObj.put(com.lanteza.util.Base64.toString(17 * 53, ""), new AMFDataItem(strNow));
			// Height and width are added only when zero or more, and the codec only when non-null,
			// which is how the two-argument overload leaves them out.
			if (height >= 0)
			{
				dataObj.put(com.lanteza.util.JSON.regionMatches("", -29 - 29), new AMFDataItem(height));
			}
			if (width >= 0)
			{
				dataObj.put(com.lanteza.util.JSON.regionMatches("", -44 - -39), new AMFDataItem(width));
			}
			if (videoCodec != null)
			{
				dataObj.put(com.lanteza.util.Base64.toString(17 - -57, ""), new AMFDataItem(videoCodec));
			}
			
			if (paramMap != null)
			{
				// Each map value is converted on its own through a one-element array; a null
				// result from AMFUtils.convertParams skips that key. Keys must be Strings, or the
				// cast throws and the whole header write is abandoned after the file header.
				Object[] values =  new Object[1];
				Iterator<?> keys = paramMap.keySet().iterator();
				while(keys.hasNext())
				{
					String key = (String)keys.next();
					values[0] = paramMap.get(key);
					AMFData[] amfDatad = AMFUtils.convertParams(values);
					if(amfDatad!=null)
						dataObj.put(key, amfDatad[0]);
				}
			}
			
			dataList.add(new AMFDataItem(com.lanteza.util.JSON.regionMatches("", 406 / 118)));
			dataList.add(dataObj);
	
			// Serializes the name string followed by the mixed array into one byte array that
			// becomes the tag data.
			byte[] buffer1 = dataList.serialize();
			lastChunkSize = buffer1.length;
	
			writeChunk(fos, ByteBuffer.wrap(buffer1), lastChunkSize, 0, (byte) type1);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 257 / 45)+ex.toString());
			ex.printStackTrace();
		}
	}

	// Writes the FLV packet header to the output file
	public static void writeChunk(OutputStream fos, ByteBuffer buffer, int packetSize, long timecode, byte packetType)
	{
		byte[] bytes = new byte[4];

		if (fos == null)
		{
			return;
		}

		try
		{
			// write the packet type and size
			bytes[0] = packetType;
			fos.write(bytes, 0, 1);
			// Only the low 24 bits of packetSize fit in the header; the footer below uses the full
			// value.
			bytes[0] = (byte) (0xFF & (packetSize >> 16));
			bytes[1] = (byte) (0xFF & (packetSize >> 8));
			bytes[2] = (byte) (0xFF & packetSize);
			fos.write(bytes, 0, 3);

			// write the packet timecode
			bytes[0] = (byte) (0xFF & (timecode >> 16));
			bytes[1] = (byte) (0xFF & (timecode >> 8));
			bytes[2] = (byte) (0xFF & timecode);
			bytes[3] = (byte) (0xFF & (timecode >> 24));
			// WE ARE ASSUMING A 4 BYTE TIMECODE VALUE
			fos.write(bytes, 0, 4);

			// write the zeros
			bytes[0] = 0;
			bytes[1] = 0;
			bytes[2] = 0;
			fos.write(bytes, 0, 3);

			if (buffer != null)
			{
				// write out the packet data
				byte[] buf = buffer.array();
				int arrayOffset = buffer.arrayOffset();
				
				if (buf != null)
				{
					fos.write(buf, arrayOffset, packetSize);
				}
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.Base64.toString(117 + 114, "")+packetSize);
				}
			}

			// Example: 1000 data bytes give a footer of 1011, written as 00 00 03 F3;
			// readPrevChunkHeader and getLastTC step back by this value plus 4.
			int sz = FLVUtils.FLV_CHUNKHEADER_HEADERSIZE + packetSize;

			// write out the chunk footer
			bytes[0] = (byte) (0xFF & (sz >> 24));
			bytes[1] = (byte) (0xFF & (sz >> 16));
			bytes[2] = (byte) (0xFF & (sz >> 8));
			bytes[3] = (byte) (0xFF & sz);
			fos.write(bytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 84 + 13)+e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 1462 / 212)+packetType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", -44 - -5)+buffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 29 * 27)+timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.Base64.toString(875 / 137, "")+packetSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.Base64.toString(49 * 47, "")+bytes);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 55 * 35)+fos);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 53 - -29)+e.toString());
			e.printStackTrace();
		}
	}
	
	// Writes the FLV packet header to the output file
	public static void writeChunk(DataOutput fos, ByteBuffer buffer, int packetSize, long timecode, byte packetType)
	{
		byte[] bytes = new byte[4];

		if (fos == null)
		{
			return;
		}

		try
		{
			// write the packet type and size
			bytes[0] = packetType;
			fos.write(bytes, 0, 1);
			bytes[0] = (byte) (0xFF & (packetSize >> 16));
			bytes[1] = (byte) (0xFF & (packetSize >> 8));
			bytes[2] = (byte) (0xFF & packetSize);
			fos.write(bytes, 0, 3);

			// write the packet timecode
			bytes[0] = (byte) (0xFF & (timecode >> 16));
			bytes[1] = (byte) (0xFF & (timecode >> 8));
			bytes[2] = (byte) (0xFF & timecode);
			bytes[3] = (byte) (0xFF & (timecode >> 24));
			fos.write(bytes, 0, 4);

			// write the zeros
			bytes[0] = 0;
			bytes[1] = 0;
			bytes[2] = 0;
			fos.write(bytes, 0, 3);

			if (buffer != null)
			{
				// write out the packet data
				byte[] buf = buffer.array();
				int arrayOffset = buffer.arrayOffset();
				
				if (buf != null)
				{
					fos.write(buf, arrayOffset, packetSize);
				}
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 23 * 21)+packetSize);
				}
			}

			// Footer value is the 11-byte header plus packetSize.
			int sz = FLVUtils.FLV_CHUNKHEADER_HEADERSIZE + packetSize;

			// write out the chunk footer
			bytes[0] = (byte) (0xFF & (sz >> 24));
			bytes[1] = (byte) (0xFF & (sz >> 16));
			bytes[2] = (byte) (0xFF & (sz >> 8));
			bytes[3] = (byte) (0xFF & sz);
			fos.write(bytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.Base64.toString(840 / 233, "")+e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.Base64.toString(9 * 61, "")+packetType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.Base64.toString(13 + 113, "")+buffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 3 - -45)+timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 8 + 124)+packetSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 60 + 117)+bytes);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.Base64.toString(618 / 185, "")+fos);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 2 - -50)+e.toString());
			e.printStackTrace();
		}
	}

	// This method takes a list of packets (header and data) and sorts them
	// into ascending timecode order - it does this by comparing the top of each list
	// and pulling the lowest timecode packet from the top of each
	public static List interleavePackets(List abuffers, List vbuffers, List dbuffers, List atcs, List vtcs, List dtcs, long[] timecodeList)
	{
		// Passes null packet types, so every data packet gets type 18.
		return interleavePackets(abuffers, vbuffers, dbuffers, atcs, vtcs, dtcs, null, timecodeList);
	}
	
	/**
	 * Same three-way merge as writePackets, but returns AMFPacket objects and reads the lists by
	 * index without changing them. Entries in atcs/vtcs/dtcs are deltas added to the stream's last
	 * absolute timecode; dbuffers, and packetTypes when given, line up with dtcs by index.
	 */
	@SuppressWarnings("unchecked")
	public static List<AMFPacket> interleavePackets(List abuffers, List vbuffers, List dbuffers, List atcs, List vtcs, List dtcs, List packetTypes, long[] timecodeList)
	{
		List<AMFPacket> interleavedAMFpackets = new ArrayList<AMFPacket>();
		
		try
		{		
			// get the last audio timecodes so that we can start our interleaving properly
			long lastATC = timecodeList[FLVUtils.FLV_TCINDEXAUDIO];
			long lastVTC = timecodeList[FLVUtils.FLV_TCINDEXVIDEO];
			long lastDTC = timecodeList[FLVUtils.FLV_TCINDEXDATA];
	
			long atc = 0;
			long vtc = 0;
			long dtc = 0;
			
			int aindex = 0;
			int vindex = 0;
			int dindex = 0;
			
			// Runs until every timecode list is used up; a buffer list shorter than its timecode
			// list throws, the exception is logged, and the packets gathered so far are returned
			// with timecodeList left unchanged.
			while (atcs.size() != aindex || vtcs.size() != vindex || dtcs.size() != dindex)
			{
				// An exhausted stream gets Long.MAX_VALUE so it never wins the comparison below
				// while another stream still has entries.
				atc = vtc = dtc = Long.MAX_VALUE;
	
				long peekVAbsTC = 0;
				long peekAAbsTC = 0;
				long peekDAbsTC = 0;
				
				// peek at the top of the each timecode list to get the current packet TC
				if (atcs.size() > aindex)
					atc = (peekAAbsTC = ((Long)atcs.get(aindex)).longValue()) + lastATC; 
				if (vtcs.size() > vindex)
					vtc = (peekVAbsTC = ((Long)vtcs.get(vindex)).longValue()) + lastVTC; 
				if (dtcs.size() > dindex)
					dtc = (peekDAbsTC = ((Long)dtcs.get(dindex)).longValue()) + lastDTC; 
				
				ByteBuffer buf = null;
	
				AMFPacket amfp = null;
				
				// Ties go to data first, then video, then audio, which is why video beats audio at
				// 100 in the example above.
				if (dtc <= vtc && dtc <= atc)
				{
					// metadata
					buf = (ByteBuffer) dbuffers.get(dindex);
					
					byte packetType = 18;
					if (packetTypes != null) {
						packetType = (byte)((Integer)packetTypes.get(dindex)).intValue();
					}
					
					amfp = new AMFPacket();
					amfp.setType(packetType);
					// The packet keeps the raw delta as its timecode and the accumulated value as
					// its absolute timecode.
					amfp.setTimecode(peekDAbsTC);
					amfp.setAbsTimecode(dtc);
					amfp.setDataBuffer(buf);
					
					lastDTC = dtc;
					dindex++;
				}
				else if (vtc <= atc && vtc <= dtc)
				{
					// video
					buf = (ByteBuffer) vbuffers.get(vindex);
					
					byte packetType = 9;
					
					amfp = new AMFPacket();
					amfp.setType(packetType);
					amfp.setTimecode(peekVAbsTC);
					amfp.setAbsTimecode(vtc);
					amfp.setDataBuffer(buf);
	
					lastVTC = vtc;
					vindex++;
				}
				else  // audio
				{
					buf = (ByteBuffer) abuffers.get(aindex);
					
					byte packetType = 8;
					
					amfp = new AMFPacket();
					amfp.setType(packetType);
					amfp.setTimecode(peekAAbsTC);
					amfp.setAbsTimecode(atc);
					amfp.setDataBuffer(buf);
	
					lastATC = atc;
					aindex++;
				}
				
				if (amfp != null) {
					interleavedAMFpackets.add(amfp);
				}
			} // end while	

			// hand the last timecodes back to the caller
			timecodeList[FLVUtils.FLV_TCINDEXAUDIO] = lastATC;
			timecodeList[FLVUtils.FLV_TCINDEXVIDEO] = lastVTC;
			timecodeList[FLVUtils.FLV_TCINDEXDATA] = lastDTC;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.Base64.toString(325 / 77, "")+atcs.size()+com.lanteza.util.JSON.regionMatches("", 69 + 79)+vtcs.size()+com.lanteza.util.JSON.regionMatches("", 19 * 41)+dtcs.size()+com.lanteza.util.JSON.regionMatches("", -25 - -41)+e.toString());
			e.printStackTrace();
		}
		
		return interleavedAMFpackets;
	}


	/**
	 * Writes already-interleaved packets in list order, shifting each absolute timecode down by
	 * timecodeOffset; the tag size is the buffer's limit.
	 */
	public static void writePackets(OutputStream fos, List amfpackets, long timecodeOffset)
	{
		try
		{		
			for (Iterator iterator = amfpackets.iterator(); iterator.hasNext();) {
				
				AMFPacket packet = (AMFPacket) iterator.next();
				ByteBuffer buf = packet.getDataBuffer();
				
				long outputTC = packet.getAbsTimecode() - timecodeOffset;

				// Negative results are logged and clamped to 0. Example: absolute 40 with offset
				// 100 gives -60 and is written as 0.
				if (outputTC < 0) {
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(com.lanteza.util.Base64.toString(51 * 43, "")+packet.getAbsTimecode()+""+timecodeOffset);
					outputTC = 0;
				}
					
				writeChunk(fos, buf, buf.limit(), outputTC, (byte) packet.getType());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.Base64.toString(-10 - -58, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public static void writePackets(OutputStream fos, List abuffers, List vbuffers, List dbuffers, List atcs, List vtcs, List dtcs, long[] timecodeList)
	{
		// Null packet types mean data packets are written as type 18, and no timecode adjuster is
		// used.
		writePackets(fos, abuffers, vbuffers, dbuffers, atcs, vtcs, dtcs, null, timecodeList);
	}

	public static void writePackets(OutputStream fos, List abuffers, List vbuffers, List dbuffers, List atcs, List vtcs, List dtcs, List packetTypes, long[] timecodeList)
	{
		writePackets(fos, abuffers, vbuffers, dbuffers, atcs, vtcs, dtcs, packetTypes, timecodeList, null);
	}

	/**
	 * Merges the three queues like interleavePackets but writes each tag at once and consumes the
	 * lists from the front with remove(0), so the caller's lists are left empty on success. Deltas
	 * are added to the last absolute time per stream, and ties prefer data, then video, then
	 * audio.
	 */
	public static void writePackets(OutputStream fos, List abuffers, List vbuffers, List dbuffers, List atcs, List vtcs, List dtcs, List packetTypes, long[] timecodeList,
			IFLVWriterAdjustTimecode adjustTimecode)
	{
		try
		{		
			// get the last audio timecodes so that we can start our interleaving properly
			long lastATC = timecodeList[FLVUtils.FLV_TCINDEXAUDIO];
			long lastVTC = timecodeList[FLVUtils.FLV_TCINDEXVIDEO];
			long lastDTC = timecodeList[FLVUtils.FLV_TCINDEXDATA];
	
			long atc = 0;
			long vtc = 0;
			long dtc = 0;
			
			// The loop ends only when all three timecode lists are empty; if a buffer list runs
			// short, the exception is logged with the remaining list sizes and timecodeList is not
			// updated.
			while (atcs.size() != 0 || vtcs.size() != 0 || dtcs.size() != 0)
			{
				atc = vtc = dtc = Long.MAX_VALUE;
	
				if (atcs.size() > 0)
					atc = ((Long) atcs.get(0)).longValue() + lastATC; 
				if (vtcs.size() > 0)
					vtc = ((Long) vtcs.get(0)).longValue() + lastVTC; 
				if (dtcs.size() > 0)
					dtc = ((Long) dtcs.get(0)).longValue() + lastDTC; 
								
				// Exhausted streams are held at Long.MAX_VALUE, so only a stream with entries left
				// is picked.
				if (dtc <= vtc && dtc <= atc)
				{
					// metadata
					ByteBuffer buf = (ByteBuffer) dbuffers.get(0);

					byte packetType = 18;
					if (packetTypes != null)
						packetType = (byte) ((Integer)packetTypes.get(0)).intValue();
					
					// Only data packets go through the adjuster, which gets the absolute timecode
					// and may return a replacement buffer; a null return keeps the original.
					if (adjustTimecode != null)
					{
						ByteBuffer tc = adjustTimecode.adjustDataTimecode(buf, packetType, dtc);
						if (tc != null)
							buf = tc;
					}
					
					writeChunk(fos, buf, buf.limit(), dtc, packetType);
					lastDTC = dtc;
					// packetTypes is removed in step with dbuffers and dtcs so the three stay
					// aligned by index.
					if (packetTypes != null)
						packetTypes.remove(0);
					dbuffers.remove(0);
					dtcs.remove(0);
				}
				else if (vtc <= atc && vtc <= dtc)
				{
					// video
					ByteBuffer buf = (ByteBuffer) vbuffers.get(0);

					byte packetType = 9;
					writeChunk(fos, buf, buf.limit(), vtc, packetType);

					lastVTC = vtc;
					vbuffers.remove(0);
					vtcs.remove(0);
				}
				else  // audio
				{
					// audio
					ByteBuffer buf = (ByteBuffer) abuffers.get(0);

					byte packetType = 8;
					writeChunk(fos, buf, buf.limit(), atc, packetType);

					lastATC = atc;
					abuffers.remove(0);
					atcs.remove(0);
				}
			} // end while	

			// hand the last timecodes back to the caller
			timecodeList[FLVUtils.FLV_TCINDEXAUDIO] = lastATC;
			timecodeList[FLVUtils.FLV_TCINDEXVIDEO] = lastVTC;
			timecodeList[FLVUtils.FLV_TCINDEXDATA] = lastDTC;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.Base64.toString(52 - 3, "")+atcs.size()+com.lanteza.util.Base64.toString(3 + 79, "")+vtcs.size()+com.lanteza.util.JSON.regionMatches("", 109 + 17)+dtcs.size()+com.lanteza.util.JSON.regionMatches("", 766 / 144)+e.toString());
			e.printStackTrace();
		}
	}
	

	// This method finds the earliest timecode of the first packet in the audio,
	// video, and metadata packet list. It subtracts this timecode from
	// the first timecode of each list and also returns the timecode that
	// was found.
	public static long adjustFirstPacketTCs(List atcs, List vtcs, List dtcs)
	{
		// find the earliest TC from each list - then sort the earliest and get the
		// first one.
		long t1 = (atcs.size() > 0) ? ((Long) atcs.get(0)).longValue() : Long.MAX_VALUE;
		long t2 = (vtcs.size() > 0) ? ((Long) vtcs.get(0)).longValue() : Long.MAX_VALUE;
		long t3 = (dtcs.size() > 0) ? ((Long) dtcs.get(0)).longValue() : Long.MAX_VALUE;
		// With all three lists empty, t is Long.MAX_VALUE and no list is touched, so that value is
		// returned.
		long t = Math.min(t2, Math.min(t1, t3));
		long tt = 0;

		// subtract the time from each list so each can start at 0
		if (atcs.size() > 0)
		{
			tt = ((Long) atcs.get(0)).longValue();
			atcs.set(0, new Long(tt - t));
		}
		if (vtcs.size() > 0)
		{
			tt = ((Long) vtcs.get(0)).longValue();
			vtcs.set(0, new Long(tt - t));
		}
		if (dtcs.size() > 0)
		{
			tt = ((Long) dtcs.get(0)).longValue();
			dtcs.set(0, new Long(tt - t));
		}
		
		return t;
	}

	/**
	 * Overwrites an 8-byte double in place through a random-access file. It first checks a fixed
	 * position, then falls back to scanning the first tag's data; if neither finds its match the
	 * file is left unchanged, and errors are only logged.
	 */
	public static void writeDuration(File file, double duration)
	{
		RandomAccessFile fis = null;
		
		try 
		{
			fis = new WowzaRandomAccessFile(file.toString(), com.lanteza.util.JSON.regionMatches("", 15 * 45));
			// With the 13-byte file header and 11-byte tag header, absolute offset 44 is byte 20
			// of the first tag's data, and 53 below is byte 29.
			fis.seek(44);
			byte[] bytes = new byte[8];
			fis.read(bytes);
			String desc = "";
		    try
		    {
		    	// The 8 bytes are decoded with the platform default charset and compared with a
		    	// fixed string; a match selects the fixed-offset write.
		    	desc = new String(bytes);
		    }
		    catch (Exception e)
		    {
		    }
		    
		    boolean completeA = false;
			if (!completeA && desc != null && desc.equals(com.lanteza.util.Base64.toString(46 + 38, "")))
			{
				fis.seek(53);
				fis.writeDouble(duration);
				completeA = true;
			}
			
			if (!completeA)
			{
				// Offset 13 is the first tag, right after the file header written by
				// writeShortHeader or writeHeader.
				fis.seek(13);
				
				int[] chunkHeader = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
				readChunkHeader(fis, new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE], chunkHeader);
					
				// Only types 18 and 15 are scanned; any other type, or 127 from a failed header
				// read, leaves the file as it is.
				if (chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 18 || chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 15)
				{
					byte[] packetDataA = new byte[chunkHeader[FLVUtils.FLV_CHUNKHEADER_ISIZE]];
					// readChunkHeader left the pointer at the data start, so this reads the whole
					// tag data and leaves the pointer at its end.
					fis.read(packetDataA, 0, packetDataA.length);
					
					// find the duration
					for(int d=0; d<packetDataA.length-10; d++)
					{
						if(packetDataA[d+0] == 0x08 && packetDataA[d+1] == 0x64 &&
						   packetDataA[d+2] == 0x75 && packetDataA[d+3] == 0x72 &&
						   packetDataA[d+4] == 0x61 && packetDataA[d+5] == 0x74 && 
						   packetDataA[d+6] == 0x69 && packetDataA[d+7] == 0x6f && 
						   packetDataA[d+8] == 0x6e && packetDataA[d+9] == 0x00)
						{
							// The pointer is at the data end, so subtracting the size returns to
							// the data start, and adding d + 10 skips past the match. Example:
							// size 300 with the match at d = 16 writes at data start + 26.
							fis.seek(fis.getFilePointer() - chunkHeader[FLVUtils.FLV_CHUNKHEADER_ISIZE] + d + 10);
							fis.writeDouble(duration);
							
							completeA = true;
							break;
						}
					}
		
				}		
			}
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 81 - 78)+e.toString());
        	e.printStackTrace();
        }
        
		// The close runs in its own try after the main block, so the file is closed even when the
		// update above threw.
		try 
		{
			if (fis != null)
				fis.close();
			fis = null;
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", -18 - -42)+e.toString());
        	e.printStackTrace();
        }
	}

	// This method reads the timecode of the last packet of the .flv file input stream
	public static long getLastTC(File file)
	{
		// Returns milliseconds: first from a value in the leading script-data tag, otherwise from
		// the header of the file's last tag; 0 if both fail.
		long ltc = 0;

		boolean foundLastTC = false;
		if (!foundLastTC)
		{
			BufferedInputStream fis = null;
			
			try 
			{
				fis = new BufferedInputStream(new FileInputStream(file));
				// The header result is ignored; if the first tag can't be read, readChunk returns
				// null, getType throws, and the exception is logged before the fallback runs.
				readHeader(fis);

				AMFPacket amfObj = readChunk(fis);
				
				if (amfObj.getType() == 18) 
				{
					AMFDataList lst = new AMFDataList(amfObj.getData());
					// Requires at least a name and a mixed array as the second item; any other
					// shape falls through to the last-tag scan.
					if (lst.size()>1 && lst.get(1).getType()==AMFData.DATA_TYPE_MIXED_ARRAY)
					{
						AMFDataMixedArray amfItemObj = (AMFDataMixedArray)lst.get(1);
						if(amfItemObj.containsKey(com.lanteza.util.JSON.regionMatches("", -62 - 48)))
						{
							double fileDur = amfItemObj.getDouble(com.lanteza.util.Base64.toString(57 + 85, ""));
							
							// The stored value is in seconds; rounding to milliseconds turns
							// 12.3456 into 12346.
							long fdr = Math.round(fileDur*1000.0);
							ltc = fdr;
							foundLastTC = true;
						}					
					}
				}
			}
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 39 * 27)+e.toString());
	        }
			
	        try 
			{
				if (fis != null)
					fis.close();
				fis = null;
			}
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 61 * 47)+e.toString());
	        }
		}

		if (!foundLastTC)
		{
			// read the timecode of the last packet in the file
			RandomAccessFile fis = null;
			
			try 
			{
				byte[] bytes = new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE];
				
		        fis = new WowzaRandomAccessFile(file.toString(), "");

		        long len = fis.length();
		        // Needs more than 17 bytes, the 13-byte header plus one 4-byte footer, before
		        // reading the last footer.
		        if (len > 17)
		        {
			        fis.seek(len - 4);
					// readInt is big-endian, matching the footer writeChunk writes; stepping back
					// the footer value plus 4 from the end reaches the last tag's header.
					int previousChunkSize = fis.readInt();
					
					// seek to the previous chunk
					if (previousChunkSize > 0)
					{
						fis.seek(len - (previousChunkSize + 4));

						// read the chunk header
						int[] chunkHeader = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
						readChunkHeader(fis, bytes, chunkHeader);
						
						// The header slot holds a signed int built with the extended byte on top;
						// masking with 0xFFFFFFFFL reads it as unsigned, so 0xFFFFFFFF gives
						// 4294967295 rather than -1.
						long fdr = chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] & 0xFFFFFFFFL;
						ltc = fdr;
					}
				}
			}
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 9 + 50)+e.toString());
	        }
	        
	        try 
			{
				if (fis != null)
					fis.close();
				fis = null;
			}
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 49 * 35)+e.toString());
	        }
		}
        
		return ltc;
	}

	public static boolean isVideoKeyFrame(AMFPacket amfObj)
	{
		boolean isKeyframe = false;
		
		// Needs a video tag (type 9) with at least two data bytes.
		if (amfObj.getType() == 9 && amfObj.getSize() >= 2)
		{
			int val = amfObj.getFirstByte();
			isKeyframe = (FLVUtils.getFrameType(val) == FLVUtils.FLV_KFRAME);
			if (isKeyframe)
			{
				int secondType = amfObj.getSecondByte();
				int codec = FLVUtils.getVideoCodec(val);
				// For codec 7 the second data byte must also be 1, so a key-frame config packet
				// with second byte 0 does not count. Example: 0x17 0x01 is a key frame and 0x17
				// 0x00 is not.
				if (codec == 7 && secondType != 1)
				{
					isKeyframe = false;
				}
			}
		}
		return isKeyframe;
	}

	/**
	 * True for a video tag with codec 7, 8, 10 or 11 whose second data byte is 0. Example: 0x17
	 * 0x00 is a config packet.
	 */
	public static boolean isVideoCodecConfig(AMFPacket amfObj)
	{
        boolean isVideoSettings = false;
        
		if (amfObj.getType() == 9 && amfObj.getSize() >= 2)
		{
        	int val = amfObj.getFirstByte();
        	int secondType = amfObj.getSecondByte();
			int codec = FLVUtils.getVideoCodec(val);

			if ((codec == 7 || codec == 10 || codec == 11 || codec == 8) && (secondType == 0))
        	{
				isVideoSettings = true;
        	}		
		}
		return isVideoSettings;
	}


	/**
	 * True for an audio tag (type 8) with codec 10 or 9 from the high nibble and second data byte
	 * 0. Example: 0xAF 0x00 is a config packet and 0xAF 0x01 is not.
	 */
	public static boolean isAudioCodecConfig(AMFPacket amfObj)
	{
        boolean isAudioSettings = false;
        
		if (amfObj.getType() == 8 && amfObj.getSize() >= 2)
		{
        	int val = amfObj.getFirstByte();
			int secondType = amfObj.getSecondByte();
			
			int codec = FLVUtils.getAudioCodec(val);

			if ((codec == 10 || codec == 9) && (secondType == 0))
        	{
				isAudioSettings = true;
        	}
		}
		return isAudioSettings;
	}

	// Returns the MP3 layer if this is MP3 - otherwise returns -1
	public static int getAudioMP3Layer(AMFPacket amfObj)
	{
		int layer = -1;
        if (amfObj.getType() == 8 && amfObj.getSize() >= 2)
        {
        	int val = amfObj.getFirstByte();
			int codec = FLVUtils.getAudioCodec(val);

			// Needs audio codec 2 and at least five data bytes; MP3Utils.getLayer scans the data
			// after the one-byte audio header, starting at offset 1 for size - 1 bytes.
			if (codec == 2 && amfObj.getSize() >= 5)
			{
				byte[] chunkData = amfObj.getData();
				layer = MP3Utils.getLayer(chunkData, 1, amfObj.getSize()-1);
			}			
        }
		return layer;
	}
	
	public static int getAudioCodec(AMFPacket amfObj)
	{
		int codec = -1;
        // Returns -1 for anything but an audio tag with at least one data byte.
        if (amfObj.getType() == 8 && amfObj.getSize() >= 1)
		{
           int val = amfObj.getFirstByte();
           codec = FLVUtils.getAudioCodec(val);
		}		
		return codec;		
	}
		
	public static int getVideoCodec(AMFPacket amfObj)
	{
		int codec = -1;
        // Returns -1 for anything but a video tag with at least one data byte.
        if (amfObj.getType() == 9 && amfObj.getSize() >= 1)
		{
           int val = amfObj.getFirstByte();
           codec = FLVUtils.getVideoCodec(val);
		}		
		return codec;		
	}

	public static int getVideoFrameType(AMFPacket amfObj)
	{
		// Non-video or empty tags report FLV_PFRAME, not FLV_UFRAME.
		int frameType = FLVUtils.FLV_PFRAME;
        if (amfObj.getType() == 9 && amfObj.getSize() >= 1)
		{
           int val = amfObj.getFirstByte();
           frameType = FLVUtils.getFrameType(val);
		}		
		return frameType;		
	}

	public static int getVideoTimecodeOffset(AMFPacket amfObj)
	{
		int compositionTimeOffset = 0;
        // Only video tags with at least five data bytes and codec 7, 8, 10 or 11 carry an offset;
        // all others return 0.
        if (amfObj.getType() == 9 && amfObj.getSize() >= FLVUtils.FLV_CHUNKHEADER_VALUESIZE)
		{
           	byte[] chunk = amfObj.getData();
           	// The byte is widened to int before taking the low nibble; sign extension does not
           	// affect the low four bits.
           	int val = getVideoCodec(chunk[0]);
           	if (val == 7 || val == 11 || val == 10 || val == 8)
           		compositionTimeOffset = getVideoTimecodeOffset(chunk);
		}		
		return compositionTimeOffset;		
	}

	public static int getVideoTimecodeOffset(byte[] chunk)
	{
		int compositionTimeOffset = 0;
		if (chunk.length >= FLVUtils.FLV_CHUNKHEADER_VALUESIZE)
		{
           	int val = getVideoCodec((int)chunk[0]);
           	if (val == 7 || val == 11 || val == 10 || val == 8)
			{
           		// Bytes 2 to 4 form a 24-bit composition time offset; setting the top byte when
           		// bit 23 is set sign-extends it, so 0xFFFFFE becomes -2 and 0x000021 stays 33.
           		compositionTimeOffset = BufferUtils.byteArrayToInt(chunk, 2, 3);	// signed
           		if ((compositionTimeOffset & 0x800000) == 0x800000)					// test sign bit
           			compositionTimeOffset |= 0xFF000000;							// set MSB bits
			}
		}		
		return compositionTimeOffset;		
	}

	/**
	 * ByteBuffer variant of the key-frame test; it reads absolute indexes 0 and 1, so the buffer's
	 * position is ignored and left unchanged.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer buf)
	{
		boolean isKeyframe = false;
		
		if (buf.limit() >= 2)
		{
			int val = 0xff & buf.get(0);
			isKeyframe = (FLVUtils.getFrameType(val) == FLVUtils.FLV_KFRAME);
			if (isKeyframe)
			{
				int secondType = 0xff & buf.get(1);
				int codec = FLVUtils.getVideoCodec(val);
				if (codec == 7 && secondType != 1)
				{
					isKeyframe = false;
				}
			}
		}
		return isKeyframe;
	}

	/**
	 * byte[] variant of the same key-frame rule: frame type 1, and for codec 7 also a second byte
	 * of 1.
	 */
	public static boolean isVideoKeyFrame(byte[] chunk)
	{
		boolean isKeyframe = false;
		
		if (chunk.length >= 2)
		{
			int val = 0xff & chunk[0];
			isKeyframe = (FLVUtils.getFrameType(val) == FLVUtils.FLV_KFRAME);
			if (isKeyframe)
			{
				int secondType = 0xff & chunk[1];
				int codec = FLVUtils.getVideoCodec(val);
				if (codec == 7 && secondType != 1)
				{
					isKeyframe = false;
				}
			}
		}
		return isKeyframe;
	}

	/**
	 * Header-array variant; the type must be 9 and the first two data bytes come from the slots
	 * filled by readChunkHeader or readPrevChunkHeader.
	 */
	public static boolean isVideoKeyFrame(int[] chunkHeader)
	{
		boolean isKeyframe = false;

		if (chunkHeader[FLV_CHUNKHEADER_ITYPE] == 9)
		{
			int val = chunkHeader[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE];
			isKeyframe = (FLVUtils.getFrameType(val) == FLVUtils.FLV_KFRAME);
			if (isKeyframe)
			{
				// Masked here because readChunkHeader stores slot 4 without masking, so a byte
				// such as 0x81 would otherwise be negative.
				int secondType = 0xff & chunkHeader[FLVUtils.FLV_CHUNKHEADER_SECONDBYTE];
				int codec = FLVUtils.getVideoCodec(val);
				if (codec == 7 && secondType != 1)
				{
					isKeyframe = false;
				}
			}
		}
		return isKeyframe;
	}
	
	/**
	 * Returns a new packet with the same type, source and both timecodes but rewritten data, or
	 * null when the packet is empty, has no data buffer, or the buffer version returns null.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket chunk, long timecode)
	{
		AMFPacket cpChunk = null;
		try
		{
			if (chunk.getSize() > 0)
			{
				ByteBuffer inBuffer = chunk.getDataBuffer();
				if (inBuffer != null)
				{					
					ByteBuffer outBuffer = updateOnCuePointTimecode(inBuffer, chunk.getType(), timecode);
					if (outBuffer != null)
					{
						byte[] outData = new byte[outBuffer.limit()];
						// Copies from the buffer's position up to its limit, then restores the
						// position; wrap() in the buffer version leaves the position at 0, so all
						// the serialized bytes are copied.
						int p = outBuffer.position();
						outBuffer.get(outData);
						outBuffer.position(p);
						
						cpChunk = new AMFPacket(chunk.getType(), chunk.getSrc(), outData.length);
						cpChunk.setTimecode(chunk.getTimecode());
						cpChunk.setAbsTimecode(chunk.getAbsTimecode());
						cpChunk.addData(outData, 0, outData.length);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.Base64.toString(45 - -30, "")+e.toString());
		}
		return cpChunk;
	}
	
	/**
	 * Parses the buffer as an AMF list; if it starts with a specific name string followed by an
	 * object or mixed array that already has a certain key, that key is set to timecode in seconds
	 * and the list is re-serialized. null means nothing was changed.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer inBuffer, int packetType, long timecode)
	{
		ByteBuffer outBuffer = null;
		try
		{
			if (inBuffer != null && inBuffer.limit() > 0)
			{				
				AMFDataList dataList = new AMFDataList(inBuffer);
				
				if (dataList != null && dataList.size() >= 2 && dataList.get(0).getType() == AMFData.DATA_TYPE_STRING 
						&& dataList.getString(0).equalsIgnoreCase(com.lanteza.util.Base64.toString(47 - -57, "")) )
				{						
					int valueType = dataList.get(1).getType();
	
					if (valueType == AMFData.DATA_TYPE_OBJECT
							|| valueType == AMFData.DATA_TYPE_MIXED_ARRAY)
					{
						boolean hasTC = false;
						
						switch (valueType)
						{
							case AMFData.DATA_TYPE_OBJECT:
								{
									AMFDataObj data = (AMFDataObj) dataList.get(1);
									if (data.containsKey(com.lanteza.util.JSON.regionMatches("", 32 - 28)))
									{
										// Milliseconds become seconds as a double: 2500 becomes
										// 2.5.
										data.put(com.lanteza.util.Base64.toString(287 / 87, ""), new AMFDataItem(((double)timecode) / 1000.0));
										hasTC = true;
									}
								}break;
							case AMFData.DATA_TYPE_MIXED_ARRAY:
								{
									AMFDataMixedArray data = (AMFDataMixedArray) dataList.get(1);
									if (data.containsKey(com.lanteza.util.JSON.regionMatches("", 77 + 109)))
									{
										data.put(com.lanteza.util.JSON.regionMatches("", -56 - 53), new AMFDataItem(((double)timecode) / 1000.0));
										hasTC = true;
									}
								}break;
							default:
						}
						
						// Nothing is re-serialized unless the key was present, so data without it
						// returns null and callers keep the original.
						if (hasTC)
						{
							byte[] outData = null;
							
                            // Type 15 tags are serialized with argument 3, and all other types
                            // with 0.
                            if (packetType == 15)
                            {
                				outData = dataList.serialize(3);
                            }
                            else
                            {
                            	outData = dataList.serialize(0);
                            }
                            
							if (outData != null)
								outBuffer = ByteBuffer.wrap(outData);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 107 - 106)+e.toString());
		}	
		
		return outBuffer;
	}	
	
	// test to see if this amfPacket contains onMetadata
	public static boolean isOnMetadataPacket(AMFPacket amfPacket)
	{
		boolean isOnMetadata = false;
		
		int type = amfPacket.getType();
		// Only types 18 and 15 are examined; anything else returns false.
		if (type == 18 || type == 15)
		{
			byte[] data = amfPacket.getData();
			if (data != null && data.length > 0)
			{					
				int index = 0;
				
				// A leading zero byte is skipped before parsing the AMF list.
				if (data[0] == 0)
				{
					index += 1;
				}
				
				AMFDataList dataList = null;
				
				dataList = new AMFDataList(data, index, data.length-index);
				
				if (dataList != null && dataList.size() > 1 
						&& dataList.get(0).getType() == AMFData.DATA_TYPE_STRING)
				{
					String onMetaDataString = dataList.getString(0);
					
					int index2 = 0;
					
					// If the first string matches one fixed name, the check moves on to the second
					// item, which must then be the expected name with at least one item after it.
					if (onMetaDataString.equals(com.lanteza.util.JSON.regionMatches("", 57 * 59)))
						index2 += 1;						
				
					if (dataList.size() > index2+1 
							&& dataList.get(index2).getType() == AMFData.DATA_TYPE_STRING
							&& dataList.getString(index2).equalsIgnoreCase(com.lanteza.util.Base64.toString(534 / 87, "")))
					{
						isOnMetadata = true;
					}
				}		
			}			
		}
		return isOnMetadata;
	}
	
	// parse the onMetadata arrays and return a new OnMetadataBasic object
	public static OnMetadataBasic getOnMetadataData(AMFPacket amfPacket)
	{
		OnMetadataBasic onMetadata = null;
		
		try
		{
			byte[] data = amfPacket.getData();
			if (data != null && data.length > 0)
			{					
				int index = 0;
				
				// Same leading-zero skip as isOnMetadataPacket.
				if (data[0] == 0)
				{
					index += 1;
				}
				
				AMFDataList dataList = null;
				dataList = new AMFDataList(data, index, data.length-index);	
				
				if (dataList != null && dataList.size() > 1 
						&& dataList.get(0).getType() == AMFData.DATA_TYPE_STRING)
				{				
					// Dropping one matching leading entry lets the name check below always look at
					// index 0.
					if (dataList.getString(0).equals(com.lanteza.util.JSON.regionMatches("", 67 + 60)))
						dataList.remove(0);
				
					if (dataList.size() > 1
							&& dataList.get(0).getType() == AMFData.DATA_TYPE_STRING
							&& dataList.getString(0).equalsIgnoreCase(com.lanteza.util.JSON.regionMatches("", 443 / 77)))
					{
						int valueType = dataList.get(1).getType();
		
						if (valueType == AMFData.DATA_TYPE_OBJECT || valueType == AMFData.DATA_TYPE_MIXED_ARRAY)
						{
							// Both container types are copied into one map of key to AMFData, so
							// the field lookups below work the same either way.
							Map onMetaDataMap = new HashMap();
							switch(valueType)
							{
								case AMFData.DATA_TYPE_OBJECT:
									{
										AMFDataObj dataObj = (AMFDataObj)dataList.get(1);
										List keys = dataObj.getKeys();
										for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
											String key = (String) iterator.next();
											onMetaDataMap.put(key, dataObj.get(key));
										}
									}break;
								case AMFData.DATA_TYPE_MIXED_ARRAY:
									{
										AMFDataMixedArray dataObj = (AMFDataMixedArray)dataList.get(1);
										List keys = dataObj.getKeys();
										for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
											String key = (String) iterator.next();
											onMetaDataMap.put(key, dataObj.get(key));
										}
									}break;
							}
							
							onMetadata = new OnMetadataBasic();
							
							// Each field is read in its own try, so a missing key leaves the
							// default and a value of the wrong type (a failed cast to AMFDataItem)
							// is skipped without affecting the other fields.
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.Base64.toString(-62 - -42, "")))
									onMetadata.author = ((AMFData)onMetaDataMap.get(com.lanteza.util.Base64.toString(1150 / 214, ""))).toString();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.Base64.toString(54 + 84, "")))
									onMetadata.copyright = ((AMFData)onMetaDataMap.get(com.lanteza.util.Base64.toString(13 + 112, ""))).toString();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.Base64.toString(57 * 55, "")))
									onMetadata.description = ((AMFData)onMetaDataMap.get(com.lanteza.util.JSON.regionMatches("", -8 - -23))).toString();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.Base64.toString(25 - -60, "")))
									onMetadata.keywords = ((AMFData)onMetaDataMap.get(com.lanteza.util.Base64.toString(-21 - 45, ""))).toString();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.JSON.regionMatches("", 21 * 17)))
									onMetadata.rating = ((AMFData)onMetaDataMap.get(com.lanteza.util.Base64.toString(103 + 73, ""))).toString();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.Base64.toString(95 - 31, "")))
									onMetadata.title = ((AMFData)onMetaDataMap.get(com.lanteza.util.Base64.toString(239 / 40, ""))).toString();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.JSON.regionMatches("", 44 + 122)))
									onMetadata.presetname = ((AMFData)onMetaDataMap.get(com.lanteza.util.Base64.toString(1179 / 207, ""))).toString();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.Base64.toString(21 * 61, "")))
									onMetadata.creationdate = ((AMFData)onMetaDataMap.get(com.lanteza.util.Base64.toString(101 - 18, ""))).toString();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.Base64.toString(12 - -25, "")))
									onMetadata.videodevice = ((AMFData)onMetaDataMap.get(com.lanteza.util.JSON.regionMatches("", 29 + 41))).toString();
							}
							catch (Exception e) {}
							
							try {
								// Numeric fields cast the value to AMFDataItem and take
								// doubleValue; text fields use toString on any AMFData.
								if(onMetaDataMap.containsKey(com.lanteza.util.JSON.regionMatches("", -63 - 17)))
									onMetadata.framerate = ((AMFDataItem)onMetaDataMap.get(com.lanteza.util.JSON.regionMatches("", 296 / 60))).doubleValue();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.Base64.toString(9 * 63, "")))
									onMetadata.width = ((AMFDataItem)onMetaDataMap.get(com.lanteza.util.Base64.toString(807 / 189, ""))).doubleValue();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.Base64.toString(646 / 128, "")))
									onMetadata.height = ((AMFDataItem)onMetaDataMap.get(com.lanteza.util.Base64.toString(96 - 8, ""))).doubleValue();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.JSON.regionMatches("", 5 * 5)))
									onMetadata.displayWidth = ((AMFDataItem)onMetaDataMap.get(com.lanteza.util.JSON.regionMatches("", -21 - -13))).doubleValue();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.Base64.toString(13 * 61, "")))
									onMetadata.displayHeight = ((AMFDataItem)onMetaDataMap.get(com.lanteza.util.JSON.regionMatches("", 9 * 23))).doubleValue();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.JSON.regionMatches("", 53 * 21)))
									onMetadata.frameWidth = ((AMFDataItem)onMetaDataMap.get(com.lanteza.util.JSON.regionMatches("", 47 * 31))).doubleValue();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.JSON.regionMatches("", 14 + 29)))
									onMetadata.frameHeight = ((AMFDataItem)onMetaDataMap.get(com.lanteza.util.JSON.regionMatches("", 20 - 61))).doubleValue();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.JSON.regionMatches("", 581 / 187)))
									onMetadata.videocodecid = ((AMFData)onMetaDataMap.get(com.lanteza.util.Base64.toString(17 * 57, ""))).toString();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.Base64.toString(51 - 37, "")))
									onMetadata.videodatarate = ((AMFDataItem)onMetaDataMap.get(com.lanteza.util.Base64.toString(-29 - 17, ""))).doubleValue();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.JSON.regionMatches("", 4 + 95)))
									onMetadata.avclevel = ((AMFDataItem)onMetaDataMap.get(com.lanteza.util.Base64.toString(-55 - 54, ""))).doubleValue();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.JSON.regionMatches("", 10 + 16)))
									onMetadata.avcprofile = ((AMFDataItem)onMetaDataMap.get(com.lanteza.util.Base64.toString(15 - 11, ""))).doubleValue();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.Base64.toString(21 * 63, "")))
									onMetadata.videokeyframe_frequency = ((AMFDataItem)onMetaDataMap.get(com.lanteza.util.JSON.regionMatches("", 57 - -30))).doubleValue();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.Base64.toString(5 - -41, "")))
									onMetadata.audiodevice = ((AMFData)onMetaDataMap.get(com.lanteza.util.JSON.regionMatches("", 327 / 49))).toString();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.JSON.regionMatches("", 7 * 27)))
									onMetadata.audiosamplerate = ((AMFDataItem)onMetaDataMap.get(com.lanteza.util.JSON.regionMatches("", 55 * 45))).doubleValue();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.JSON.regionMatches("", -34 - -20)))
									onMetadata.audiochannels = ((AMFDataItem)onMetaDataMap.get(com.lanteza.util.Base64.toString(28 - 6, ""))).doubleValue();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.Base64.toString(1353 / 233, "")))
									onMetadata.audioinputvolume = ((AMFDataItem)onMetaDataMap.get(com.lanteza.util.JSON.regionMatches("", 17 * 29))).doubleValue();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.Base64.toString(871 / 218, "")))
									onMetadata.audiocodecid = ((AMFData)onMetaDataMap.get(com.lanteza.util.Base64.toString(46 + 98, ""))).toString();
							}
							catch (Exception e) {}
							
							try {
								if(onMetaDataMap.containsKey(com.lanteza.util.JSON.regionMatches("", 51 - 13)))
									onMetadata.audiodatarate = ((AMFDataItem)onMetaDataMap.get(com.lanteza.util.Base64.toString(107 + 120, ""))).doubleValue();
							}
							catch (Exception e) {}													
						}
					}
				}
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(com.lanteza.util.JSON.regionMatches("", 444 / 93)+e.toString());
			e.printStackTrace();
		}
		
		return onMetadata;
	}


}
