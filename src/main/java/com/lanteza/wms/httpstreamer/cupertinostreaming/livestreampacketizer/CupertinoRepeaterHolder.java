/*
 * Carries one repeater message: a type, a sequence number, a chunk id and a timecode, plus fields
 * that only some types use. These are stream mode, codec ids and encryption settings for a start,
 * a CupertinoTSHolder for TS data, codec info objects, or a text message. Each constructor builds
 * one type, and deserialize rebuilds any type from a byte block.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class CupertinoRepeaterHolder
{
	/**
	 * Type codes that match the switch in deserialize. REPEATER_STARTAUDIO and REPEATER_TSAUDIO
	 * decode exactly like START and TS, and no constructor produces them, REPEATER_MSG or the
	 * codec-info types.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_STARTAUDIO = 11;
	public static final int REPEATER_TSAUDIO = 13;
	public static final int REPEATER_MSG = 100;

	private long sequence = 0;
	private int repeaterType = 0;
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private CupertinoTSHolder holder = null;
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	/**
	 * Leaves repeaterType at 0, which matches no constant. deserialize starts from this holder and
	 * keeps type 0 for blocks too short to decode.
	 */
	public CupertinoRepeaterHolder()
	{
	}

	/**
	 * Builds a REPEATER_RESET that carries only a sequence number.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes,
			byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
		this.repeaterType = REPEATER_START;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * The timecode is copied from the TS holder, so holder must not be null.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * readUTF takes a two-byte length followed by modified UTF-8 bytes; an empty string comes back
	 * as null.
	 */
	private static String readStr(DataInputStream dis) throws Exception
	{
		String str = dis.readUTF();
		return str.length() <= 0 ? null : str;
	}

	private static byte[] readBytes(DataInputStream dis) throws Exception
	{
		// The length is read as a signed short. Zero or a negative value yields null, and nothing
		// more is read.
		int len = dis.readShort();
		if (len <= 0)
			return null;
		byte[] bytes = new byte[len];
		dis.readFully(bytes);
		return bytes;
	}

	public static CupertinoRepeaterHolder deserialize(byte[] block, int offset, int len)
	{
		CupertinoRepeaterHolder h = new CupertinoRepeaterHolder();
		try
		{
			// Blocks under four bytes, or whose header length is larger than what follows the
			// two-byte length field, return a type-0 holder and nothing is logged. This differs
			// from the null returned on a parse error.
			if (len >= 4)
			{
				int hl = BufferUtils.byteArrayToInt(block, offset, 2);
				int i = 2;
				if (hl > len - i)
					return h;

				// The stream covers only the hl header bytes, so reading past them throws
				// EOFException and the whole result becomes null. Example: len 40 with hl 30 reads
				// header bytes offset+2 through offset+31 and leaves i at 32.
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(block, offset + i, hl));
				i += hl;

				// The common part is one skipped byte, the type as an unsigned byte, timecode and
				// sequence as longs, and chunk id as an int, 22 bytes in all.
				dis.readByte();
				h.repeaterType = dis.readByte() & 0xff;
				h.timecode = dis.readLong();
				h.sequence = dis.readLong();
				h.chunkId = dis.readInt();

				// Unknown types keep only the common fields.
				switch (h.repeaterType)
				{
					case REPEATER_MSG:
						h.repeaterMessage = dis.readUTF();
						break;
					case REPEATER_START:
					case REPEATER_STARTAUDIO:
						h.streamMode = dis.readInt();
						h.videoCodec = dis.readInt();
						h.audioCodec = dis.readInt();
						h.encMethod = dis.readInt();
						h.encUrl = readStr(dis);
						h.encRepeaterBytes = readBytes(dis);
						h.encIVBytes = readBytes(dis);
						h.encKeyFormat = readStr(dis);
						h.encKeyFormatVersion = readStr(dis);
						h.encPlayReadyHeader = readStr(dis);
						break;
					case REPEATER_TS:
					case REPEATER_TSAUDIO:
						int type = dis.readByte();
						int codec = dis.readByte();
						boolean key = dis.readByte() != 0;
						long timecode90 = dis.readLong();
						int dataLen = dis.readInt();
						// The TS payload lies after the header: the holder gets the same block
						// from offset plus i with len minus i bytes. In the example above it
						// starts at offset+32 and spans 8 bytes.
						h.holder = new CupertinoTSHolder(type, codec, block, offset + i, len - i, h.timecode, timecode90);
						h.holder.setKey(key);
						h.holder.setDataLen(dataLen);
						break;
					case REPEATER_SETCODECINFOVIDEO:
						h.codecInfoVideo = new MediaCodecInfoVideo();
						byte[] videoBytes = readBytes(dis);
						// A zero-length codec blob leaves a default codec info object, not null.
						if (videoBytes != null)
							h.codecInfoVideo.deserialize(videoBytes, 0, videoBytes.length);
						break;
					case REPEATER_SETCODECINFOAUDIO:
						h.codecInfoAudio = new MediaCodecInfoAudio();
						byte[] audioBytes = readBytes(dis);
						if (audioBytes != null)
							h.codecInfoAudio.deserialize(audioBytes, 0, audioBytes.length);
						break;
				}
			}
		}
		catch (Exception e)
		{
			// Logged under the LiveStreamPacketizerCupertino class, not this one.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(e.toString());
			h = null;
		}
		return h;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
