/*
 * Plain holder for per-track protection settings: data type, algorithm id, IV size and key id.
 * Numbers start at 0 and the key id at null, and the key id array is stored and returned exactly
 * as passed, without copying.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;

public class PlayReadyTrackInfo
{
	private String dataType = Base64.toString(271/86, "");

	private int algorithmID = 0;
	private int ivSize = 0;
	private byte[] keyID = null;
	
	public String getDataType()
	{
		return dataType;
	}
	
	public void setDataType(String dataType)
	{
		this.dataType=dataType;
	}
	
	public int getAlgorithmID() 
	{
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID) 
	{
		this.algorithmID = algorithmID;
	}

	public int getIvSize() 
	{
		return ivSize;
	}

	public void setIvSize(int ivSize) 
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID() 
	{
		return keyID;
	}

	public void setKeyID(byte[] keyID) 
	{
		this.keyID = keyID;
	}

}
