/*
 * Holds a frame body of three fields (a 3-byte buffer size, a 1-byte embedded flag and a 4-byte
 * offset to the next tag) and converts them to and from a byte array through BufferUtils.
 * serializeBody and getBodySize both count 8 bytes, so a caller can size the buffer before
 * writing. deserializeBody reads the fields in the same order and keeps the earlier value of any
 * field the input is too short to hold.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	private int bufferSize = 10000; 
	private byte embeddedFlag = 0;
	private long offsetToNextTag = 0;
	
	public ID3V2FrameRecommendedBufferSize(String idString, int flag)
	{
		super(idString, flag);
	}

	public ID3V2FrameRecommendedBufferSize()
	{
		// Supplies a fixed frame id and flag 0.
		super(JSON.regionMatches("", 60 - 37), 0);
	}

	public int serializeBody(byte[] buffer, int offset)
	{
		int numBytes = 0;
		
		try
		{
			// With offset 10, bytes 10 to 12 hold the buffer size, byte 13 the flag and bytes 14
			// to 17 the offset to the next tag.
			BufferUtils.intToByteArray(bufferSize, buffer, offset+numBytes, 3);
			numBytes += 3;
			buffer[offset+numBytes++] = (byte)(embeddedFlag&0xFF);
			BufferUtils.longToByteArray(offsetToNextTag, buffer, offset+numBytes, 4);
			numBytes += 4;
		}
		catch(Exception e)
		{
			// The failure is logged, not rethrown, and the returned count covers only the bytes
			// written before it.
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.toString(51 - 37, "")+e.toString());
		}
		
		return numBytes;
	}

	public void deserializeBody(byte[] buffer, int offset, int length)
	{
		try
		{
			
			// length is an end position in buffer, not a count from offset; each nested check
			// guards the next field.
			if (offset+3 < length)
			{
				bufferSize = BufferUtils.byteArrayToInt(buffer, offset, 3);
				offset += 3;
			
				if (offset+1 <= length)
				{
					embeddedFlag = (byte)(buffer[offset++]&0xFF);
					if (offset+4 <= length)
					{
						offsetToNextTag = BufferUtils.byteArrayToLong(buffer, offset, 4);
						offset += 4;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 125 / 39)+e.toString());
		}
	}

	
	public int getBodySize()
	{
		return 8;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}

}
