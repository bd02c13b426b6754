/*
 * Base for codec descriptions: it keeps a media type, a codec id and an optional codec config byte
 * array, and defines equality, hashing, deep copy and a compact binary form that subclasses
 * extend. The binary record is a version byte, type and codec id as 4-byte ints, then a 3-byte
 * config length followed by the config bytes. getSerializeSize, serialize and deserialize must
 * agree on that layout.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.Arrays;

/**
 * MediaCodecInfoBase is the base class for all media codec information objects.
 * Media codec information classes provide a way of describing a codec's properties.
 */
public abstract class MediaCodecInfoBase implements IMediaCodecInfo 
{
	/**
	 * Set only by deserialize, from the first byte of a record; serialize writes 2 whatever this
	 * holds.
	 */
	protected int version = -1;  				// -1 = uninitialized 
	
	protected int type = -1;     				// -1 = uninitialized
	protected int codecId = -1;					// -1 = uninitialized
	protected byte[] codecConfig = null;		// codecConfig blob
	
	public MediaCodecInfoBase()
	{
		super();
	}
	
	public void deepCopy(MediaCodecInfoBase objSrc)
	{
		type = objSrc.type;
		codecId = objSrc.codecId;
		// Cleared first so that a null source config leaves this one null; otherwise the bytes go
		// into a new array, so the two objects do not share it.
		codecConfig = null;
		if(objSrc.codecConfig != null)
		{
			codecConfig = new byte[objSrc.codecConfig.length];
			System.arraycopy(objSrc.codecConfig, 0,codecConfig , 0, codecConfig.length);
		}
	}
	
	public boolean equals(MediaCodecInfoBase mac)
	{
		if(mac == null)
			return false;
		// Arrays.equals treats two null configs as equal and otherwise compares their contents.
		return (type == mac.type && codecId == mac.codecId && Arrays.equals(codecConfig, mac.codecConfig));
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = 17;
		result = prime * result + type;
		result = prime * result + codecId;
		result = prime * result + Arrays.hashCode(codecConfig);
		return result;
	}
	
	public void setType(int type) 
	{
		this.type = type;
	}

	public int getType() 
	{
		return type;
	}

	public boolean isAudio()
	{
		// 8 means audio and 9 video; MediaCodecInfoAudio sets 8 in its constructor.
		return type == 8;
	}
	
	public boolean isVideo()
	{
		return type == 9;
	}

	public int getCodecId() 
	{
		return codecId;
	}

	public void setCodecId(int codecId) 
	{
		this.codecId = codecId;
	}
	
	public byte[] getCodecConfig() 
	{
		return codecConfig;
	}

	public void setCodecConfig(byte [] codecConfig) 
	{
		// Stores the caller's array itself, not a copy.
		this.codecConfig = codecConfig;
	}
	
	public int getSerializeSize()
	{
		int serializeSize = 0;
	
		serializeSize += 1;			// version

		serializeSize += 4; 		// type

		serializeSize += 4; 		// codecId
		
		// 3 bytes for the config length plus the config bytes; a null config still takes the
		// 3-byte length field, written as 0.
		serializeSize += 3+(codecConfig != null ? codecConfig.length : 0);
		
		return serializeSize;
	}

	public int serialize(byte [] buffer, int offset)
	{
		// 1
		buffer[offset] = 2; // serialize version
		offset += 1;
		
		// 4
		BufferUtils.intToByteArray(type, buffer, offset, 4);
		offset += 4;
		
		// 4
		BufferUtils.intToByteArray(codecId, buffer, offset, 4);
		offset += 4;
		
		if(codecConfig != null)
		{
			// config size
			// 3
			BufferUtils.intToByteArray(codecConfig.length, buffer, offset, 3);
			offset += 3;
			
			System.arraycopy(codecConfig, 0, buffer, offset, codecConfig.length);
			offset += codecConfig.length;
		}
		else
		{
			// 3
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
		}
		
		return offset;
	}
	
	public int deserialize(byte [] buffer, int offset, int length)
	{
		// version
		// 1
		version = buffer[offset];
		offset += 1;

		// 4
		type = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;

		// 4
		codecId = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;

		// config size
		// 3
		int configSize = BufferUtils.byteArrayToInt(buffer, offset, 3);
		offset += 3;

		// A length of 0 leaves codecConfig as it was rather than setting it to null.
		if(configSize > 0)
		{
			codecConfig = new byte[configSize];
			
			System.arraycopy(buffer, offset, codecConfig, 0, configSize);
			offset += configSize;
		}
		
		return offset;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.IMediaCodecInfo#toCodecsStr()
	 */
	@Override
	public String toCodecsStr()
	{
		// Returns a fixed label; MediaCodecInfoAudio overrides this with a label for each codec.
		return JSON.regionMatches(" 8<66-5",37*17);
	}

}
