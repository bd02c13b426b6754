/*
 * Carries raw configuration bytes plus profile, compatibility and level values, each set through a
 * setter and zero or null until assigned.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class AVCCData
{
	/**
	 * Null until setAvccBytes is called; the getter returns the same array reference that was
	 * stored.
	 */
	private byte[] avccBytes = null;
	private int avcProfile = 0;
	private int avcProfileCompat = 0;
	private int avcLevel = 0;

	public byte[] getAvccBytes()
	{
		return avccBytes;
	}

	public void setAvccBytes(byte[] avccBytes)
	{
		this.avccBytes = avccBytes;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}
}
