/*
 * Frame that keeps its body as uninterpreted bytes and writes them back unchanged.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] data = null;

	public ID3V2FrameRawBytes(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameRawBytes(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}

	public int serializeBody(byte[] buf, int pos)
	{
		int serLen = 0;

		try
		{
			if (data != null)
			{
				System.arraycopy(this.data, 0, buf, pos + serLen, this.data.length);
				serLen += this.data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.toString(552 / 153, "") + e.toString());
		}

		return serLen;
	}

	/**
	 * Copies every byte from pos to limit, and an empty or negative range leaves data as it was.
	 * This method has no catch, so a range past the end of buf throws to the caller; in
	 * deserializeFrame that exception is logged.
	 */
	public void deserializeBody(byte[] buf, int pos, int limit)
	{
		int len = limit - pos;
		if (len > 0)
		{
			this.data = new byte[len];
			System.arraycopy(buf, pos, this.data, 0, len);
		}
	}

	/**
	 * Matches serializeBody: the data length, or 0 when no data is set.
	 */
	public int getBodySize()
	{
		return (this.data == null ? 0 : this.data.length);
	}

}
