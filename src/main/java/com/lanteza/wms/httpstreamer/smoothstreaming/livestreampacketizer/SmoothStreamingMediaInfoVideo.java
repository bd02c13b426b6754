/*
 * Holds video track settings for Smooth Streaming and converts them to and from a big-endian byte
 * layout. That layout is a version byte, bitrate, coded width and height, duration, FourCC, a
 * short length with codec private data, and from version 2 on the display width and height.
 * serialize always writes version 2. deserialize accepts version 1 input by using the coded size
 * as the display size.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
	private int videoBitrate = -1;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private long videoTrackDuration = 0;
	/**
	 * Starts as an empty string, unlike the audio FourCC.
	 */
	private String videoFourCC = "";
	private byte[] videoCodecPrivateData = null;

	/**
	 * Never returns null. If reading fails partway, the error is logged and the fields not yet
	 * read keep their defaults.
	 */
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] frameBuffer, int offset, int length)
	{
		SmoothStreamingMediaInfoVideo pkt = new SmoothStreamingMediaInfoVideo();
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(frameBuffer, offset, length);
			DataInputStream dis = new DataInputStream(bais);
			int ver = dis.readByte();
			pkt.videoBitrate = dis.readInt();
			pkt.videoWidth = dis.readInt();
			pkt.videoHeight = dis.readInt();
			// The display size defaults to the coded size, so version-1 input with 1280x720 ends
			// up with display 1280x720.
			pkt.displayWidth = pkt.videoWidth;
			pkt.displayHeight = pkt.videoHeight;
			pkt.videoTrackDuration = dis.readLong();
			pkt.videoFourCC = dis.readUTF();
			// The length is a signed short. A zero or negative value leaves videoCodecPrivateData
			// null.
			int videoCodecPrivateDataLength = dis.readShort();
			if (videoCodecPrivateDataLength > 0)
			{
				pkt.videoCodecPrivateData = new byte[videoCodecPrivateDataLength];
				dis.read(pkt.videoCodecPrivateData);
			}
			// Only version 2 or later carries display dimensions, and they follow the codec
			// private data.
			if (ver > 1)
			{
				pkt.displayWidth = dis.readInt();
				pkt.displayHeight = dis.readInt();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.toString(51 * 37, "")+e.toString());
		}
		return pkt;
	}
	
	/**
	 * Returns null if writing fails.
	 */
	public byte[] serialize()
	{
		byte[] baRetPkt = null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			int ver = 2;
			dos.writeByte(ver);
			dos.writeInt(videoBitrate);
			dos.writeInt(videoWidth);
			dos.writeInt(videoHeight);
			dos.writeLong(videoTrackDuration);		
			dos.writeUTF(videoFourCC!=null?videoFourCC:"");
			if (videoCodecPrivateData != null)
			{
				dos.writeShort(videoCodecPrivateData.length);
				dos.write(videoCodecPrivateData);
			}
			else
			{
				// Missing codec private data is written as length 0, which deserialize turns back
				// into null.
				dos.writeShort((short)0);
			}
			// The display dimensions are written last so that a version-1 reader, which stops
			// after the codec data, still parses the earlier fields.
			dos.writeInt(displayWidth);
			dos.writeInt(displayHeight);
			baRetPkt = baos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(JSON.regionMatches("", 826 / 155)+e.toString());
		}
		return baRetPkt;
	}
	
	public int getVideoBitrate()
	{
		return videoBitrate;
	}
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	public String getVideoFourCC()
	{
		return videoFourCC;
	}
	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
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
	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}
	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}
	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}
	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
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
}
