/*
 * Video codec description that adds coded size, display size, profile, level and frame rate to the
 * base codec info. Equality, hashing, copying and binary serialization each chain to the base
 * class first and then handle these seven fields, so in the byte form the base layout always comes
 * before the video fields. serialize and deserialize must keep the same field order and widths.
 * getSerializeSize must match the bytes serialize writes, because the no-argument serialize
 * allocates exactly that many.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0.0;

	public MediaCodecInfoVideo()
	{
		super();
		this.type = 9; // video
	}

	/**
	 * Takes a MediaCodecInfoVideo and compares the base fields and then all seven video fields;
	 * frameRate is compared with ==, so rates must match exactly.
	 */
	public boolean equals(MediaCodecInfoVideo mvc)
	{
		return super.equals(mvc) && videoWidth == mvc.videoWidth && videoHeight == mvc.videoHeight && displayWidth == mvc.displayWidth && displayHeight == mvc.displayHeight && videoProfile == mvc.videoProfile && videoLevel == mvc.videoLevel && frameRate == mvc.frameRate;
	}

	/**
	 * Folds the base hash with each field using multiplier 31; frameRate contributes the XOR of
	 * the high and low halves of its bit pattern, so equal rates hash alike.
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + videoWidth;
		result = prime * result + videoHeight;
		result = prime * result + displayWidth;
		result = prime * result + displayHeight;
		result = prime * result + videoProfile;
		result = prime * result + videoLevel;
		long bits = Double.doubleToLongBits(frameRate);
		result = prime * result + (int)(bits ^ (bits >>> 32));
		return result;
	}

	/**
	 * Copies the base state first, then every video field from objSrc; the video fields are
	 * primitives, so this part copies by value.
	 */
	public void deepCopy(MediaCodecInfoVideo objSrc)
	{
		super.deepCopy(objSrc);
		videoWidth = objSrc.videoWidth;
		videoHeight = objSrc.videoHeight;
		displayWidth = objSrc.displayWidth;
		displayHeight = objSrc.displayHeight;
		videoProfile = objSrc.videoProfile;
		videoLevel = objSrc.videoLevel;
		frameRate = objSrc.frameRate;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getSerializeSize()
	{
		int size = super.getSerializeSize();

		// Six 4-byte ints plus the 8-byte bit pattern of frameRate make 32.
		size += 32; // videoWidth, videoHeight, displayWidth, displayHeight, videoProfile, videoLevel, frameRate

		return size;
	}

	public int serialize(byte[] buffer, int offset)
	{
		// The base class writes first and returns the offset where the video fields begin; each
		// later write advances offset by its own width.
		offset = super.serialize(buffer, offset);

		BufferUtils.intToByteArray(videoWidth, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(videoHeight, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(displayWidth, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(displayHeight, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(videoProfile, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(videoLevel, buffer, offset, 4);
		offset += 4;
		// The double is stored as its raw 64-bit pattern, so deserialize gets back the same value.
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), buffer, offset, 8);
		offset += 8;

		return offset;
	}

	public byte[] serialize()
	{
		byte[] mediaCodecInfoData = new byte[getSerializeSize()];
		serialize(mediaCodecInfoData, 0);
		return mediaCodecInfoData;
	}

	public int deserialize(byte[] buffer, int offset, int length)
	{
		// Reads must mirror serialize: base fields first, then the same seven fields in the same
		// order and widths. The length argument is only passed on to the base class.
		offset = super.deserialize(buffer, offset, length);

		videoWidth = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		videoHeight = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		displayWidth = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		displayHeight = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		videoProfile = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		videoLevel = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buffer, offset, 8));
		offset += 8;

		return offset;
	}

	public String toString()
	{
		// Gives the codec name, then for example "1280x720 1280x720 100/31 25.0" for coded size,
		// display size, profile/level and rate.
		return FLVUtils.videoCodecToString(codecId) + " " + videoWidth + "x" + videoHeight + " " + displayWidth + "x" + displayHeight + " " + videoProfile + "/" + videoLevel + " " + frameRate;
	}
}
