/*
 * Represents one step of a live packetizer's output and rebuilds it from bytes. deserialize reads
 * a length-prefixed header common to all items, then a body chosen by repeater type, and fills
 * only the fields that type carries; items of types 1, 4 and 5 carry nothing beyond the common
 * header. The sequence is never part of the bytes: SmoothStreamingRepeaterList.addRepeaterItem
 * assigns it when the item is appended.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrEncryptionInfoFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

// one step of a live packetizer for its edges (repeater types: 1 start, 2 media packet, 3 header, 4 end, 5 clear, 6 PlayReady key info, 100 message)
public class SmoothStreamingRepeaterHolder
{
	private long sequence = 0;
	private int type = 0;
	private int repeaterType = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	/**
	 * Reads a 4-byte big-endian length and then that many bytes; a length of 0 or less gives null
	 * and reads nothing further, and a stream that ends early throws EOFException.
	 */
	private static byte[] readBlock(DataInputStream dis) throws Exception
	{
		int len = dis.readInt();
		if (len <= 0)
			return null;
		byte[] bytes = new byte[len];
		dis.readFully(bytes);
		return bytes;
	}

	// layout: 2 byte length of what follows, version, repeater type, track type, fragment id, start time, end time, then per repeater type
	public static SmoothStreamingRepeaterHolder deserialize(byte[] block, int offset, int len)
	{
		SmoothStreamingRepeaterHolder h = new SmoothStreamingRepeaterHolder();
		try
		{
			// The first two bytes give the length of the rest; the stream is limited to the
			// smaller of that and len - 2, so reading past the declared length throws and the
			// whole call returns null.
			int hl = BufferUtils.byteArrayToInt(block, offset, 2);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(block, offset + 2, Math.min(hl, len - 2)));
			// The version byte is read and ignored; the common part is 27 bytes in all, three
			// single bytes and three 8-byte longs.
			dis.readByte();
			// readByte is signed, so repeater and track types above 127 read as negative and match
			// no case.
			h.repeaterType = dis.readByte();
			h.type = dis.readByte();
			h.fragmentId = dis.readLong();
			h.startTime = dis.readLong();
			h.endTime = dis.readLong();
			switch (h.repeaterType)
			{
				case 100:
					h.repeaterMessage = dis.readUTF();
					break;
				case 6:
					byte[] keyBytes = readBlock(dis);
					if (keyBytes != null)
						h.playReadyKeyInfo = (PlayReadyKeyInfo)DvrEncryptionInfoFactory.deserialize(keyBytes);
					break;
				case 2:
					h.mediaPacket = new SmoothStreamingMediaPacket();
					h.mediaPacket.setType(h.type);
					h.mediaPacket.setTimecode(dis.readLong());
					h.mediaPacket.setCTTS(dis.readLong());
					h.mediaPacket.setFrameType(dis.readInt());
					byte[] data = readBlock(dis);
					// An empty data block leaves the packet with an empty fragment list.
					if (data != null)
						h.mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(data, 0, data.length));
					break;
				case 3:
					byte[] header = readBlock(dis);
					// The header object is created even when the header block is empty, so
					// getFragmentHeader is non-null for every type 3 item read successfully.
					h.fragmentHeader = new SmoothStreamingFragmentHeader();
					if (header != null)
						h.fragmentHeader.setHeaderData(new PacketFragment(header, 0, header.length));
					byte[] mediaInfo = readBlock(dis);
					// Media info is read as audio only for track type 8 and as video for any other
					// track type.
					if (mediaInfo != null && h.type == 8)
						h.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(mediaInfo, 0, mediaInfo.length);
					else if (mediaInfo != null)
						h.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(mediaInfo, 0, mediaInfo.length);
					break;
			}
		}
		catch (Exception e)
		{
			// Any failure, truncated input included, yields null rather than a partly filled
			// holder.
			h = null;
		}
		return h;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
