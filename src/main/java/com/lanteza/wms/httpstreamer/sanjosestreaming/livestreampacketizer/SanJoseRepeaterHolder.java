/*
 * Carries one repeater record, a typed event in a packetized live stream (start, end, TS data,
 * reset, codec info, metadata or a text message), and converts it to and from a compact binary
 * form. Each constructor fixes the type and sets only the fields that type uses, and
 * createRepeaterMessage builds the message variant. serialize writes a 2-byte length, a version
 * byte, the type, timecode, sequence and chunk id, then the type-specific fields; TS and metadata
 * payload is returned as a separate region rather than appended to the header. deserialize reads
 * the same layout back, so the two methods must change together, field by field.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder {
	// types of repeaters we support
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	
	/**
	 * Message records are built by createRepeaterMessage; unlike most types, serialize leaves
	 * their serialized type at 100 instead of 9.
	 */
	public static final int REPEATER_MSG = 100;
	
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	/**
	 * Payload source for TS and metadata records; serialize dereferences it for those two types,
	 * so it must be set before serializing them.
	 */
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	/**
	 * Written with writeUTF, with null written as an empty string; deserialize turns an empty
	 * string back into null, so null and empty are not kept apart across a round trip.
	 */
	private String encUrl = "";
	/**
	 * Written with a 2-byte length prefix and read back as a signed short, with non-positive
	 * lengths ignored, so arrays longer than 32767 bytes do not come back.
	 */
	private byte[] encRepeaterBytes = null;
	
	private String repeaterMessage = null;

	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	
	/**
	 * Leaves every field at its default, including type 0; deserialize and createRepeaterMessage
	 * fill in the fields afterwards.
	 */
	public SanJoseRepeaterHolder()
	{
		
	}

	/**
	 * Builds a REPEATER_START record carrying the stream mode, codec ids and encryption details;
	 * ci becomes the chunk id.
	 */
	public SanJoseRepeaterHolder(long sequence, int ci,	int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes) {
		this.sequence = sequence;
		this.chunkId = ci;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		
		repeaterType = REPEATER_START;
	}
	
	/**
	 * Builds a REPEATER_END record; only the common header (timecode, sequence, chunk id) is
	 * serialized for it.
	 */
	public SanJoseRepeaterHolder(long sequence, int ci, long timecode) {
		this.sequence = sequence;
		this.chunkId = ci;
		this.timecode = timecode;
		repeaterType = REPEATER_END;
	}

	/**
	 * Builds a REPEATER_TS record; the timecode is taken from the TS holder, so h must not be
	 * null.
	 */
	public SanJoseRepeaterHolder(long sequence, int ci, SanJoseTSHolder h) {
		this.sequence = sequence;
		this.chunkId = ci;
		this.holder = h;
		this.timecode = h.getTimecode();
		repeaterType = REPEATER_TS;
	}

	/**
	 * Builds a REPEATER_RESET record; serialize writes only the common header for it and keeps 4
	 * as the serialized type.
	 */
	public SanJoseRepeaterHolder(long sequence) {
		this.sequence = sequence;
		repeaterType = REPEATER_RESET;
	}

	/**
	 * Maps a type code to a label for logging; unknown codes, including 0 from the no-arg
	 * constructor, keep the default label set before the switch.
	 */
	public static String repeaterTypeToString(int rt)
	{
		String ret = Base64.toString(-23 + 29,"");
		switch(rt)
		{
			case REPEATER_START:
                ret = JSON.regionMatches("", 100 - 3);
				break;
			case REPEATER_END:
                ret = Base64.toString(39 - -46, "");
				break;
			case REPEATER_TS:
                ret = JSON.regionMatches("", 105 + 35);
				break;
			case REPEATER_RESET:
                ret = JSON.regionMatches("", 868 / 141);
				break;
			case REPEATER_MSG:
                ret = Base64.toString(31 * 63, "");
				break;
			case REPEATER_SETCODECINFOVIDEO:
                ret = JSON.regionMatches("", 818 / 146);
				break;
			case REPEATER_SETCODECINFOAUDIO:
                ret = JSON.regionMatches("", 1102 / 166);
				break;
			case REPEATER_METADATA:
                ret = Base64.toString(-35 - -62, "");
				break;
		}
		return ret;
	}
	
	/**
	 * Reads the layout written by serialize, starting at offset. Blocks shorter than 4 bytes, or
	 * whose declared header length exceeds the bytes left, return an empty type-0 holder rather
	 * than null. Any exception while parsing logs an error and returns null. Example: in a 60-byte
	 * block with header length 40, header bytes 2..41 are parsed, and for TS or metadata bytes
	 * 42..59 become the payload.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] block, int offset, int len)
	{
		SanJoseRepeaterHolder h = new SanJoseRepeaterHolder();

		int hl = -1;
		
		try 
		{
			if(len >= 4)
			{
				int i = 0;
				// The first two bytes hold the header length, not counting these two bytes, as
				// patched in by serialize.
				hl = BufferUtils.byteArrayToInt(block, offset+i, 2);
				i += 2;

				if(hl > len - i)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.toString(62-3,"") + hl + "" + len);
					return h;
				}

				// The stream is bounded to the header, so a truncated header raises EOFException
				// instead of reading into the payload; i then points at the first payload byte.
				ByteArrayInputStream bais = new ByteArrayInputStream(block, offset+i, hl);
				DataInputStream dis = new DataInputStream(bais);
				i += hl;

				// Skips the version byte that serialize writes as 1; its value is not checked.
				dis.readByte();
				
				h.repeaterType = dis.readByte();
				h.timecode = dis.readLong();
				h.sequence = dis.readLong();
				h.chunkId = dis.readInt();
				
				
				switch (h.repeaterType)
				{
					case REPEATER_MSG:
						h.repeaterMessage = dis.readUTF();
						break;
                case REPEATER_START:
                    h.streamMode = dis.readInt();
                    h.videoCodec = dis.readInt();
                    h.audioCodec = dis.readInt();
                    h.encUrl = dis.readUTF();
                    if (h.encUrl != null && h.encUrl.length() <= 0)
                        h.encUrl = null;

                    short klen = dis.readShort();
                    if (klen > 0) {
                        h.encRepeaterBytes = new byte[klen];
                        dis.read(h.encRepeaterBytes);
                    }
                    break;
                case REPEATER_TS:
                case REPEATER_METADATA:
                    byte type = dis.readByte();
                    int duration = dis.readInt();
                    byte codec = dis.readByte();
                    boolean key = dis.readByte() != 0;

                    // The payload is given to SanJoseTSHolder as the region of block from the
                    // first byte after the header up to offset+len, together with the timecode
                    // read above.
                    h.holder = new SanJoseTSHolder(type, codec, block, offset + i, len - i, h.timecode);
                    h.holder.setKey(key);
                    h.holder.setDuration(duration);
                    break;
				case REPEATER_SETCODECINFOVIDEO:
					h.codecInfoVideo = new MediaCodecInfoVideo();
					int videoLen = dis.readInt();
					// The declared length is checked against the bytes left in the header, so an
					// oversized length fails with EOFException (and a null result) before any
					// array is allocated; a length of 0 leaves a default codec info.
					if(videoLen > dis.available())
						throw new EOFException();
					if(videoLen > 0)
					{
						byte b[] = new byte[videoLen];
						dis.read(b);
						h.codecInfoVideo.deserialize(b, 0, videoLen);
					}
					break;
				case REPEATER_SETCODECINFOAUDIO:
					h.codecInfoAudio = new MediaCodecInfoAudio();
					int audioLen = dis.readInt();
					if(audioLen > dis.available())
						throw new EOFException();
					if(audioLen > 0)
					{
						byte b[] = new byte[audioLen];
						dis.read(b);
						h.codecInfoAudio.deserialize(b, 0, audioLen);
					}
					break;
				// END, RESET and unknown codes carry no extra fields and keep only the common
				// header values.
				default:
					break;
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.toString(466/71,"") + e.toString());
			h = null;
		}
		
		return h;
	}

	/**
	 * Builds a REPEATER_MSG record with sequence, timecode and chunk id left at 0; msg must not be
	 * null, because serialize passes it to writeUTF.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String msg)
	{
		SanJoseRepeaterHolder h = new SanJoseRepeaterHolder();
		h.setRepeaterType(REPEATER_MSG);
		h.setRepeaterMessage(msg);
		return h;
	}
	
	
	
	/**
	 * Returns the header bytes plus, for TS and metadata, the holder's payload region (data,
	 * doffset, dlen), so the caller can send both parts without joining them. The serialized type
	 * is 9 for START, END, TS, METADATA and both codec-info types, stays 100 for messages and
	 * stays 4 for reset. If writing fails, the error is logged and the result comes back without
	 * its header fields set.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized ret = new SanJoseRepeaterHolderSerialized();
	
		ret.timecode = timecode;
		ret.type = repeaterType;
		try 
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
	
			// Placeholder for the header length; it is patched once the full size is known.
			dos.writeShort(0);
			// Version byte; deserialize skips it.
			dos.writeByte(1);
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			
			dos.writeInt(chunkId);
			
			// write out the type-specific data
			switch (repeaterType)
			{
                case REPEATER_START:
                    ret.type = 9;
                    dos.writeInt(streamMode);
                    dos.writeInt(videoCodec);
                    dos.writeInt(audioCodec);
                    // writeUTF cannot take null, hence the empty-string substitute.
                    dos.writeUTF(encUrl == null ? "" : encUrl);
                    if (encRepeaterBytes != null) {
                        dos.writeShort(encRepeaterBytes.length);
                        dos.write(encRepeaterBytes);
                    } else
                        dos.writeShort(0);
                    break;
                case REPEATER_END:
                    ret.type = 9;
                    break;
                case REPEATER_TS:
                case REPEATER_METADATA:
                    ret.type = 9;
                    dos.writeByte(holder.getType());
                    dos.writeInt(holder.getDuration());
                    dos.writeByte(holder.getCodec());
                    dos.writeByte(holder.isKey() ? 1 : 0);
                    ret.data = holder.getBlock();
                    ret.doffset = holder.getOffset();
                    ret.dlen = holder.getLen();
                    break;
				case REPEATER_MSG:
					dos.writeUTF(repeaterMessage);
					break;
				case REPEATER_SETCODECINFOVIDEO:
					ret.type = 9;
					if(codecInfoVideo != null)
					{
						// Codec info is prefixed with a 4-byte length so deserialize can check and
						// slice it; a null codec info writes length 0.
						int vlen = codecInfoVideo.getSerializeSize();
						dos.writeInt(vlen);
						byte b[] = new byte[vlen];
						codecInfoVideo.serialize(b, 0);
						dos.write(b);
					}
					else
					{
						dos.writeInt(0);
					}
					break;
				case REPEATER_SETCODECINFOAUDIO:
					ret.type = 9;
					if(codecInfoAudio != null)
					{
						int alen = codecInfoAudio.getSerializeSize();
						dos.writeInt(alen);
						byte b[] = new byte[alen];
						codecInfoAudio.serialize(b, 0);
						dos.write(b);
					}
					else
					{
						dos.writeInt(0);
					}
					break;
			}
	
			byte[] tmp = baos.toByteArray();
			int hl = tmp.length;
			// The stored length excludes its own two bytes. For example, a TS header of
			// 2+1+1+8+8+4 common bytes plus 1+4+1+1 TS bytes totals 31 bytes and stores 29.
			BufferUtils.intToByteArray(hl-2, tmp, 0, 2);
			
			ret.header = tmp;
			ret.hoffset = 0;
			ret.hlen = hl;
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("",903/147)+e.toString());
		}
		return ret;
	}
	
	public int getChunkId() {
		return chunkId;
	}

	public void setChunkId(int chunkId) {
		this.chunkId = chunkId;
	}

	public int getStreamMode() {
		return streamMode;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	public int getVideoCodec() {
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec) {
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec) {
		this.audioCodec = audioCodec;
	}

	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder() {
		return holder;
	}

	/**
	 * Must be set before serialize is called on TS or METADATA records.
	 */
	public void setHolder(SanJoseTSHolder holder) {
		this.holder = holder;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public int getRepeaterType() {
		return repeaterType;
	}

	/**
	 * Changing the type leaves the other fields untouched, and serialize then writes whatever
	 * fields the new type expects, so set those to match.
	 */
	public void setRepeaterType(int repeaterType) {
		this.repeaterType = repeaterType;
	}

	public String getEncUrl() {
		return encUrl;
	}

	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage() {
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage) {
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		this.codecInfoAudio = codecInfoAudio;
	}
	
}
