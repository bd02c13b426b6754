/*
 * Holds a text frame body: one encoding byte followed by the value's bytes, plus a trailing zero
 * when the protected addTrailingZero flag is set. serializeBody writes that layout and getBodySize
 * counts it the same way. deserializeBody takes every byte after the encoding byte, up to the end
 * position, as the value and strips a trailing zero from it.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String value = null;
	protected boolean addTrailingZero = false;
	
	public ID3V2FrameTextInformation(String idString, int flag)
	{
		super(idString, flag);
	}

	public ID3V2FrameTextInformation(String idString)
	{
		super(idString, 0);
	}

	public int serializeBody(byte[] buffer, int offset)
	{
		int numBytes = 0;
		
		try
		{
			// The encoding byte is always written, even when value is null.
			buffer[offset+numBytes++] = (byte)(textEncoding&0xFF);
			if (value != null)
			{
				// A null value writes only the encoding byte, plus the zero when addTrailingZero
				// is set.
				byte[] valueBytes = value.getBytes(JSON.regionMatches("", 17 * 17));
				System.arraycopy(valueBytes, 0, buffer, offset+numBytes, valueBytes.length);
				numBytes += valueBytes.length;
			}
			if (addTrailingZero)
				buffer[offset+numBytes++] = 0;

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 92 + 46)+e.toString());
		}
		
		return numBytes;
	}

	public void deserializeBody(byte[] buffer, int offset, int length)
	{
		try
		{
			if (offset+1 < length)
			{
				textEncoding = buffer[offset++]&0xFF;
				// length is an end position, so with offset 4 and length 10 the encoding byte is
				// at 4 and bytes 5 to 9 form the value.
				int bodyLength = length-offset;
				if (bodyLength > 0)
				{
					value = BufferUtils.byteArrayToString(buffer, offset, bodyLength);
					offset+=bodyLength;
					value = trimTrailingZero(value);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 1109 / 211)+e.toString());
		}
	}
	
	public int getBodySize()
	{
		return 1+byteStringLen(value)+(addTrailingZero?1:0);
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

}
