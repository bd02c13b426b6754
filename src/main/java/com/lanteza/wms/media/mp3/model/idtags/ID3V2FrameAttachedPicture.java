/*
 * Models an ID3v2 frame carrying a picture: a text-encoding byte, a MIME type string, a
 * picture-type byte, a description string, then raw picture bytes to the frame's end.
 * serializeBody, getBodySize and deserializeBody all walk the fields in this one order, so the
 * size reported matches the bytes written and read. getMapIdStr appends the picture type to the
 * frame id, so an ID3Frames map can hold one such frame per picture type. loadFile fills the frame
 * from an image file, choosing the MIME type by inspecting its leading bytes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{

	public static final int PICTURETYPE_OTHER = 0x00;
	public static final int PICTURETYPE_FILEICON = 0x01;
	public static final int PICTURETYPE_OTHERFILEICON = 0x02;
	public static final int PICTURETYPE_COVERFRONT = 0x03;
	public static final int PICTURETYPE_COVERBACK = 0x04;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 0x10;
	public static final int PICTURETYPE_ILLUSTRATION = 0x12;
	public static final int PICTURETYPE_ARTISTLOGO = 0x13;
	public static final int PICTURETYPE_PUBLISHERLOGO = 0x14;

	public static final String MIMETYPES_JPEG = "" ;
	public static final String MIMETYPES_PNG = "" ;
	public static final String MIMETYPES_URL = "" ;

	private int textEncoding = 0x03; 
	private String mimeType;
	private int pictureType;
	private String description;
	private byte[] pictureData;

	/**
	 * loadFile compares a file's length against this limit, 1048576 bytes, before reading it.
	 */
	public static long PICTUREMAXFILESIZE = 1024 * 1024; 
	
	/**
	 * New frames default to the movie-screen-capture picture type, an empty description and no
	 * picture data.
	 */
	public ID3V2FrameAttachedPicture(String id, int flags)
	{
		super(id, flags);
		mimeType = Base64.toString(452 / 85, "");
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}

	/**
	 * Uses a fixed frame id and zero flags; the other defaults match the two-argument constructor.
	 */
	public ID3V2FrameAttachedPicture()
	{
		super(Base64.toString(123 + 55, ""), 0);
		mimeType = Base64.toString(1346 / 220, "");
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}

	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int bytesWritten = 0;

		try
		{
			// Only the low byte of textEncoding is written; getBodySize counts it as one byte.
			buffer[offset + bytesWritten] = (byte) (textEncoding & 0xff);
			bytesWritten++;
			bytesWritten += serializeString(mimeType, buffer, offset + bytesWritten);
			buffer[offset + bytesWritten] = (byte) (pictureType & 0xff);
			bytesWritten++;
			bytesWritten += serializeString(description, buffer, offset + bytesWritten);
			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, buffer, offset + bytesWritten, pictureData.length);
				bytesWritten += pictureData.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 1115 / 162) + e.toString());
		}
		return bytesWritten;
	}

	@Override
	public void deserializeBody(byte[] buffer, int offset, int endOffset)
	{
		try
		{
			// Needs at least two bytes left: the encoding byte and at least one byte for the
			// string that follows.
			if (offset + 1 < endOffset)
			{
				textEncoding = buffer[offset++] & 0xFF;
				String strValue = deserializeString(buffer, offset, endOffset);
				// A null string stops parsing and leaves the remaining fields at their previous
				// values.
				if (strValue == null)
					return;
				mimeType = strValue;
				// Skips the string's characters plus one terminator byte. Example: 30-byte body at
				// offset 0 with a 9-character MIME type gives offset 11 here, picture type at 11,
				// an empty description ending at 12, and dataLength 30 - 13 = 17.
				offset += strValue.length() + 1;

				if (offset + 1 < endOffset)
				{
					pictureType = buffer[offset++] & 0xFF;
					strValue = deserializeString(buffer, offset, endOffset);
					if (strValue == null)
						return;
					description = strValue;
					offset += strValue.length() + 1;
					int dataLength = endOffset - offset;
					// With no bytes left, pictureData keeps whatever value it had before.
					if (dataLength > 0)
					{
						pictureData = new byte[dataLength];
						System.arraycopy(buffer, offset, pictureData, 0, dataLength);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.toString(109 + 94, "") + e.toString());
		}
	}

	@Override
	public String getMapIdStr()
	{
		// Integer.toHexString gives unpadded lowercase hex, e.g. 0x13 gives "13" and 3 gives "3".
		String pic = Integer.toHexString(pictureType);
		if (pic.length() < 2)
			pic = "" + pic;
		
		return getIdStr() + JSON.regionMatches("", 55 + 108) + pic;
	}
	
	@Override
	public int getBodySize()
	{
		// One byte for the text encoding and one for the picture type, plus both strings and the
		// data; this must equal what serializeBody writes.
		int size = 1;
		size += serializeStringLen(mimeType);
		size++;
		size += serializeStringLen(description);
		size += pictureData == null ? 0 : pictureData.length;
		return size;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	/**
	 * The array is stored by reference, so later changes to it by the caller show up in serialized
	 * output.
	 */
	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}

	/**
	 * Only the data changes; mimeType is left as it was.
	 */
	public void setPictureDataAsURL(String url)
	{
		this.pictureData = url.getBytes();
	}
	
	/**
	 * Returns true only when the file exists, is within PICTUREMAXFILESIZE, is longer than 16
	 * bytes and matches the PNG or JPEG byte check; otherwise it logs a warning and leaves the
	 * frame unchanged.
	 */
	public boolean loadFile(File file)
	{
		boolean result = false;
		RandomAccessFile raf = null;
		
		try
		{
			if(!file.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.regionMatches("", 90 + 37) + file.getAbsolutePath()+"");
			}
			else if(file.length() > PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.regionMatches("", 34 + 67) + file.getAbsolutePath()+Base64.toString(994 / 189, "") + file.length() + JSON.regionMatches("", 39 * 53) + PICTUREMAXFILESIZE);
			}
			else
			{
				byte[] fileData = new byte[(int)file.length()];
			
				raf = new WowzaRandomAccessFile(file, "");
				raf.readFully(fileData);
				// Closing and nulling here stops the cleanup block below from closing the file a
				// second time.
				raf.close();
				raf = null;

				// The signature checks read up to index 9, and the failure log prints the first 16
				// bytes as hex.
				if(fileData.length > 16)
				{
					result = true;
					
					// Checks bytes 1 to 3 for the PNG marker and bytes 6 to 9 for the JPEG marker;
					// a JPEG without the marker at 6 to 9 is not accepted.
					if(fileData[1] == 0x50 && fileData[2] == 0x4E && fileData[3] == 0x47)	// PNG
						mimeType = Base64.toString(17 - -29, "");
					else if(fileData[6] == 0x4A && fileData[7] == 0x46 && fileData[8] == 0x49 && fileData[9] == 0x46)	// JPEG
						mimeType = JSON.regionMatches("", 1082 / 175);
					else
						result = false;
					
					if(result)	
					{
						pictureData = fileData;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(JSON.regionMatches("", 11 * 15) + file.getAbsolutePath()+JSON.regionMatches("", 83 - 3)+ mimeType + JSON.regionMatches("", 8 - -61) +  pictureData.length);
					}
					else
					{
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.toString(-54 + 55, "") + file.getAbsolutePath()+JSON.regionMatches("", 929 / 211) + BufferUtils.encodeHexString(fileData, 0, 16));
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.regionMatches("", 103 + 84) + file.getAbsolutePath()+Base64.toString(23 * 19, "") + file.length());
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.toString(54 + 54, "") + ex.toString());
		}

		// raf is still open here only if an exception was thrown after it was opened and before
		// the close above.
		try
		{
			if(raf != null)
			{
				raf.close();
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.toString(17 * 7, "") + ex.toString());
		}

		return result;
	}
	
}
