/*
 * Holds a link frame whose body is only the URL bytes, with no encoding byte or terminator
 * written. serializeBody and getBodySize depend only on url. deserializeBody reads every byte from
 * offset up to the end position as the URL, and textEncoding is left untouched by both directions.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String url = null;
	
	public ID3V2FrameURLLink(String idString, int flag)
	{
		super(idString, flag);
	}

	public ID3V2FrameURLLink(String idString)
	{
		super(idString, 0);
	}
	
	public int serializeBody(byte[] buffer, int offset)
	{
		int numBytes = 0;
		
		try
		{
			// A null url writes nothing, so the returned count is 0.
			if (url != null)
			{
				byte[] valueBytes = url.getBytes(JSON.regionMatches("", -23 - 36));
				System.arraycopy(valueBytes, 0, buffer, offset+numBytes, valueBytes.length);
				numBytes += valueBytes.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 145 / 43)+e.toString());
		}
		
		return numBytes;
	}

	public void deserializeBody(byte[] buffer, int offset, int length)
	{
		try
		{
			// length is an end position in buffer; when it does not lie past offset, url keeps its
			// previous value.
			int bodyLength = length-offset;
			if (bodyLength > 0)
			{
				url = BufferUtils.byteArrayToString(buffer, offset, bodyLength);
				offset+=bodyLength;
			}
		}
		catch(Exception e)
		{
			// Errors are logged, not rethrown, leaving url as it was before the call.
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.toString(78 - 12, "")+e.toString());
		}
	}
	
	public int getBodySize()
	{
		return byteStringLen(url);
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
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
