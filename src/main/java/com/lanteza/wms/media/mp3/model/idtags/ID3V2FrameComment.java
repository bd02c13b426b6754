/*
 * Frame whose body is a one-byte text encoding, then a zero-terminated description, then a value
 * that runs to the end of the frame.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	/**
	 * Written as the first body byte; a parsed frame takes whatever byte it finds there.
	 */
	private int textEncoding = TEXTENCODING_UTF8;
	private String description = null;
	private String value = null;

	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameComment(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}

	public ID3V2FrameComment()
	{
		super(JSON.regionMatches("", 9 - 11), FLAGS_DEFAULT);
	}

	/**
	 * Writes the encoding byte, the description with its terminator, and then the value with no
	 * terminator, because its end is the end of the frame. A null value writes nothing, and the
	 * count returned matches getBodySize.
	 */
	public int serializeBody(byte[] buf, int pos)
	{
		int serLen = 0;

		try
		{
			buf[pos + serLen] = (byte) (this.textEncoding & 0xFF);
			serLen += 1;

			serLen += serializeString(description, buf, pos + serLen);

			if (value != null)
			{
				byte[] bArr = value.getBytes(Base64.toString(-46 - 46, ""));
				System.arraycopy(bArr, 0, buf, pos + serLen, bArr.length);
				serLen += bArr.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 3 * 19) + e.toString());
		}

		return serLen;
	}

	public void deserializeBody(byte[] buf, int pos, int limit)
	{
		try
		{
			// Needs at least two bytes, the encoding byte plus one more; a shorter body leaves
			// every field unchanged.
			if ((pos + 1) < limit)
			{
				this.textEncoding = (int) (buf[pos] & 0xFF);
				pos += 1;

				String data = deserializeString(buf, pos, limit);
				// When the description has no terminator before limit, the description and value
				// keep their previous values.
				if (data != null)
				{
					this.description = data;
					// Skips the description and its zero terminator, so the value takes every
					// remaining byte up to limit.
					pos += (description.length() + 1);

					int len = limit - pos;
					if (len > 0)
					{
						this.value = BufferUtils.byteArrayToString(buf, pos, len);
						pos += len;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.toString(47 - -49, "") + e.toString());
		}
	}

	/**
	 * For example, description "x" and value "hi", each at one byte per character, give 1 + 2 + 2
	 * = 5.
	 */
	public int getBodySize()
	{
		return 1 + serializeStringLen(this.description) + byteStringLen(this.value);
	}

	public String getValue()
	{
		return this.value;
	}

	public void setValue(String s)
	{
		this.value = s;
	}
	
	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}	
	
}
