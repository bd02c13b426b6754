/*
 * Describes an audio codec by adding sample frequency, channel count, samples per frame and object
 * type to the type, codec id and config kept by MediaCodecInfoBase. Each override calls the base
 * version first and then handles its four ints, so equality, hashing, copying and the binary form
 * extend the base ones in a fixed order. serialize writes the base record followed by four 4-byte
 * ints, and deserialize reads the same layout back. toCodecsStr turns codecId, and for some codecs
 * the object type, into a text label.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;
	
	public MediaCodecInfoAudio()
	{
		super();
		// Type 8 is the value isAudio tests for.
		this.type = 8; // audio
	}
	
	public boolean equals(MediaCodecInfoAudio mac)
	{
		// True only when the base fields and all four audio ints match; super.equals returns false
		// for null, so the && stops before mac is dereferenced.
		return super.equals(mac) && audioSampleFrequency == mac.audioSampleFrequency && audioChannels == mac.audioChannels && audioSamplesPerFrame == mac.audioSamplesPerFrame && audioObjectType == mac.audioObjectType;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// Folds the four audio ints into the base hash with multiplier 31, over the same fields
		// that equals compares.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + audioSampleFrequency;
		result = prime * result + audioChannels;
		result = prime * result + audioSamplesPerFrame;
		result = prime * result + audioObjectType;
		return result;
	}

	public void deepCopy(MediaCodecInfoAudio objSrc)
	{
		// The base copy gives this object its own codecConfig array; the four ints are then copied
		// by value.
		super.deepCopy(objSrc);
		audioSampleFrequency = objSrc.audioSampleFrequency;
		audioChannels = objSrc.audioChannels;
		audioSamplesPerFrame = objSrc.audioSamplesPerFrame;
		audioObjectType = objSrc.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	public int getSerializeSize()
	{
		int size = super.getSerializeSize();
		
		// Four ints of 4 bytes each, on top of the base size.
		size += 16; // audioSampleFrequency, audioChannels, audioSamplesPerFrame, audioObjectType
		
		return size;
	}

	public int serialize(byte[] buffer, int offset)
	{
		// The base record comes first, and the offset it returns is where the audio fields begin;
		// the method returns the offset just past its last byte.
		offset = super.serialize(buffer, offset);
		
		// 4
		BufferUtils.intToByteArray(audioSampleFrequency, buffer, offset, 4);
		offset += 4;
		
		// 4
		BufferUtils.intToByteArray(audioChannels, buffer, offset, 4);
		offset += 4;
	
		// 4
		BufferUtils.intToByteArray(audioSamplesPerFrame, buffer, offset, 4);
		offset += 4;
		
		// 4
		BufferUtils.intToByteArray(audioObjectType, buffer, offset, 4);
		offset += 4;

		return offset;
	}
	
	public byte[] serialize()
	{
		// Sized by getSerializeSize so the array fits exactly what serialize(byte[], int) writes;
		// with no codec config that is 12 base bytes plus 16, so 28.
		byte[] mediaCodecInfoData = new byte[getSerializeSize()];
		serialize(mediaCodecInfoData, 0);
		return mediaCodecInfoData;
	}

	public int deserialize(byte[] buffer, int offset, int length)
	{
		// Reads in the same order serialize writes; length goes only to the base reader and does
		// not bound the four reads here.
		offset = super.deserialize(buffer, offset, length);
		
		// 4
		audioSampleFrequency = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;

		// 4
		audioChannels = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;

		// 4
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;

		// 4
		audioObjectType = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		
		return offset;
	}

	public String toString()
	{
		// Fills the format pattern with the codec name, channels, frequency and samples per frame.
		// For codecId 10 or 2 the object type is shown as a profile name from AACUtils, and for
		// other codecs as a number.
		return String.format(Base64.toString(59*7, ""), FLVUtils.audioCodecToString(codecId), audioChannels, audioSampleFrequency, audioSamplesPerFrame, (codecId == 10 || codecId == 2) ? AACUtils.profileObjectTypeToString(audioObjectType) : (audioObjectType+""));
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.MediaCodecInfoBase#toCodecsStr()
	 */
	public String toCodecsStr()
	{
		// The default label stays for codec ids with no case below. Ids 2 and 15 append the object
		// type, and id 10 appends it only when it is above 0, otherwise using a label of its own.
		String s = JSON.regionMatches("",1562/234);
		switch(getCodecId())
		{
			case 0:
				s = Base64.toString(53+100, "");
				break;
			case 1:
				s = JSON.regionMatches("", 124-82);
				break;
			case 2:
				s = JSON.regionMatches("", -73+126) + getAudioObjectType();
				break;
			case 3:
				s = JSON.regionMatches("", -54-29);
				break;
			case 4:
				s = Base64.toString(31*53, "");
				break;
			case 5:
				s = JSON.regionMatches("", 36 - -3);
				break;
			case 6:
				s = JSON.regionMatches("", 45*27);
				break;
			case 7:
				s = Base64.toString(31 - -54, "");
				break;
			case 8:
				s = Base64.toString(105-34, "");
				break;
			case 9:
				s = Base64.toString(443/104, "");
				break;
			case 10:
			{
				int audioObjectType = getAudioObjectType();
				if(audioObjectType > 0)
					s = JSON.regionMatches("", 13*15) + getAudioObjectType();
				else
					s = JSON.regionMatches("", 17*59);
				break;
			}
			case 11:
				s = Base64.toString(1532/238, "");
				break;
			case 15:
				s = Base64.toString(3+69, "") + getAudioObjectType();
				break;
		}
		return s;
	}

}
