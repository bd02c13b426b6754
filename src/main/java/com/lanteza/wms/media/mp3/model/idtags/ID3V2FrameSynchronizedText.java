/*
 * Holds a synchronized text frame body: an encoding byte, three language bytes, a timestamp format
 * byte, a content type byte, then a list of descriptors, each a string followed by a 4-byte
 * timecode. serializeBody writes that layout, and getBodySize predicts its length through
 * descriptorsBodySize, which follows the same loop. deserializeBody reads the header fields one at
 * a time, then rebuilds the descriptor list until the data runs out. Errors in either direction
 * are logged and swallowed.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	/**
	 * Values for contentType; the field defaults to CONTENTTYPE_OTHER.
	 */
	public static final int CONTENTTYPE_OTHER = 0x00;
	public static final int CONTENTTYPE_LYRICS = 0x01;
	public static final int CONTENTTYPE_TRANSCRPTION = 0x02;
	public static final int CONTENTTYPE_MOVEMENT = 0x03;
	public static final int CONTENTTYPE_EVENTS = 0x04;
	public static final int CONTENTTYPE_CHORD = 0x05;
	public static final int CONTENTTYPE_TRIVIA = 0x06;
	public static final int CONTENTTYPE_URLWEBPAGES = 0x07;
	public static final int CONTENTTYPE_URLIMAGES = 0x08;
	
	/**
	 * Values for timeStampFormat; the field default of 2 is TIMESTAMPFORMAT_MILLISECONDS.
	 */
	public static final int TIMESTAMPFORMAT_MPEG = 0x01;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 0x02;
	
	private int textEncoding = 3;
	private String language;
	private byte timeStampFormat = 2;
	private byte contentType = 0;
	/**
	 * Descriptors are written and read back in list order.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();;
	
	public ID3V2FrameSynchronizedText(String idString, int flag)
	{
		super(idString, flag);
		language = JSON.regionMatches("", 13 * 7);
	}

	public ID3V2FrameSynchronizedText()
	{
		super(Base64.toString(623 / 180, ""), 0);
		language = Base64.toString(756 / 131, "");
	}

	public int serializeBody(byte[] buffer, int offset)
	{
		int numBytes = 0;
		
		try
		{
			buffer[offset+numBytes++] = (byte)(textEncoding&0xFF);
			// Exactly three bytes are copied, so language must yield at least three; with fewer,
			// arraycopy throws, the catch logs it and the returned count stays at 1.
			System.arraycopy(language.getBytes(), 0, buffer, offset+numBytes, 3);
			numBytes += 3;
			buffer[offset+numBytes++] = (byte)(timeStampFormat&0xFF);
			buffer[offset+numBytes++] = (byte)(contentType&0xFF);
			
			// With no descriptors a single zero byte is written in their place, which
			// descriptorsBodySize counts as 1.
			if (contentDescriptors.size() > 0)
			{
				for (ID3V2FrameSynchronizedTextDescriptor contentDescriptor : contentDescriptors)
				{
					numBytes += serializeString(contentDescriptor.getValue(), buffer, offset+numBytes);
					BufferUtils.longToByteArray(contentDescriptor.getTimecode(), buffer, offset+numBytes, 4);
					numBytes += 4;
				}
			}
			else
				buffer[offset+numBytes++] = 0;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 974 / 204)+e.toString());
		}
		
		return numBytes;
	}
	
	/**
	 * Follows the serializeBody loop byte for byte so that getBodySize matches what is written;
	 * any change to one must be made to the other.
	 */
	private final int descriptorsBodySize()
	{
		int numBytes = 0;
		if (contentDescriptors.size() > 0)
		{
			for (ID3V2FrameSynchronizedTextDescriptor contentDescriptor : contentDescriptors)
			{
				numBytes += serializeStringLen(contentDescriptor.getValue());
				numBytes += 4;
			}
		}
		else
			numBytes++;
		
		return numBytes;
	}

	public void deserializeBody(byte[] buffer, int offset, int length)
	{
		try
		{
			if (offset+1 < length)
			{
				textEncoding = buffer[offset++]&0xFF;
				if (offset+3 < length)
				{
					language = BufferUtils.byteArrayToString(buffer, offset, 3);
					offset += 3;
					if (offset+1 < length)
					{
						timeStampFormat = (byte)(buffer[offset++]&0xFF);
						if (offset+1 < length)
						{
							contentType = (byte)(buffer[offset++]&0xFF);
							
							// Cleared first so that deserializing again replaces the list instead
							// of appending to it.
							contentDescriptors.clear();
							
							// Reading stops at a null or empty string, or when fewer than four
							// bytes remain for a timecode; a string whose timecode is cut off is
							// dropped.
							while(true)
							{
								String contentDescription = deserializeString(buffer, offset, length);
								if (contentDescription != null && contentDescription.length() > 0)
								{
									// Skips the text and the single byte that ends it.
									offset += (contentDescription.length()+1);
									if (offset+4 <= length)
									{
										long timecode = BufferUtils.byteArrayToLong(buffer, offset, 4);
										offset += 4;
										
										ID3V2FrameSynchronizedTextDescriptor contentDescriptor = new ID3V2FrameSynchronizedTextDescriptor(timecode, contentDescription);
										contentDescriptors.add(contentDescriptor);
									}
									else
										break;
								}
								else
									break;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.toString(116 - 110, "")+e.toString());
		}
	}
	
	public int getBodySize()
	{
		// 1 encoding byte, 3 language bytes, then 1 timestamp format byte and 1 content type byte;
		// with no descriptors this gives 1+3+2+1 = 7.
		return 1+3+2+descriptorsBodySize();
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		// Returns the live list, so changes made through it are serialized.
		return contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor contentDescriptor)
	{
		contentDescriptors.add(contentDescriptor);
	}
	
	public void addContentDescriptor(long timecode, String value)
	{
		contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}
}
