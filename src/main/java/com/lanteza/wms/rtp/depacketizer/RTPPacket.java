/*
 * Holds one reassembled RTP media unit as a list of byte fragments, with its timing and numeric
 * type, codec and frame-type codes, and pushes it into a media stream. The depacketizer fills it
 * through addFragment, which keeps size equal to the sum of the fragment lengths. For H.264 video,
 * write may first repair mis-framed NAL units, then walks the 4-byte length-prefixed units to
 * choose the frame type, collect SPS/PPS, apply a NAL type filter and update the track's codec
 * configuration, and finally sends a short header plus the fragments. getH264CodecConfigInfo runs
 * the same repair and scan only to pull out SPS/PPS, and h264StartCodesToLengths turns Annex B
 * start-code framing into length prefixes. Both write and these helpers can replace the fragment
 * list, so a list obtained earlier from getFragments may no longer be the packet's data.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentListReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Mutable and not synchronized; one thread is expected to fill, repair and write a packet.
 */
public class RTPPacket
{
	/**
	 * Payload pieces in order; each IPacketFragment is a buffer, offset and length, so the payload
	 * need not be contiguous.
	 */
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();

	protected long seq = 0;
	protected long timecode = 0;
	protected long timecodeMillis = 0;
	/**
	 * Only the low 24 bits reach the stream: write stores bits 16-23, 8-15 and 0-7 into header
	 * bytes 2-4, so 0x012345 becomes 01 23 45.
	 */
	protected long timeoffset = 0;// composition time offset written into the video header
	/**
	 * Byte count of the payload; addFragment and clearFragments keep it equal to the fragment
	 * lengths, but setSize and incSize change it on their own, and getBytes and toArray rely on
	 * it.
	 */
	protected int size = 0;
	/**
	 * 9 is video, 8 audio, 15 and 18 data; write branches on these values.
	 */
	protected int type = 9;
	protected int codec = 7;
	/**
	 * For H.264 write sets 1 for a key frame, 2 for an inter frame and 3 for a B slice; it sits in
	 * the high nibble of the video header byte.
	 */
	protected int frameType = 0;
	protected boolean debugLog = false;
	
	/**
	 * When set by a stream property, debug messages are logged at info level instead of debug.
	 */
	protected boolean isRTPPacketDebug = false;
	
	/**
	 * Units whose type is at or above this value are dropped in write; only values above zero turn
	 * filtering on.
	 */
	protected int nalUnitFilter = -1;
	protected boolean isISliceKey = true;
	protected boolean isAllISliceKey = false;
	/**
	 * Cleared after the stream properties have been read once, so later writes skip the lookups.
	 */
	protected boolean getProperties = true;
	protected boolean fixH264WrappingProblems = true;
	protected boolean sendCodecConfigChanges = false;
	
	/**
	 * Copies the first min(size, getSize()) payload bytes across fragments, e.g. fragments of 3
	 * and 5 bytes with size 4 give 3 bytes from the first and 1 from the second; returns null when
	 * that minimum is zero or less.
	 */
	public byte[] getBytes(int size)
	{
		byte data[] = null;
		int totalRead = Math.min(size, this.size);
		if (totalRead > 0)
		{
			data = new byte[totalRead];
			int bytesRead = 0;
	
			for(IPacketFragment fragment : fragments)
			{
				// Bytes still wanted, capped below at the current fragment's length so a single
				// copy never runs past it.
				int bytesToRead = totalRead - bytesRead;
				if (bytesToRead > fragment.getLen())
					bytesToRead =fragment.getLen();
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, bytesRead, bytesToRead);
				bytesRead += bytesToRead;
				
				if (bytesRead >= size)
					break;
			}
		}
		return data;
	}

	public RTPPacket()
	{
		super();
	}

	@Override
	public RTPPacket clone()
	{
		// The new packet gets its own list but holds the same fragment objects, so their buffers
		// are shared with this packet.
		RTPPacket dupPacket = new RTPPacket();
		dupPacket.seq = this.seq;
		dupPacket.timecode = this.timecode;
		dupPacket.timecodeMillis = this.timecodeMillis;
		dupPacket.timeoffset = this.timeoffset;
		dupPacket.size = this.size;
		dupPacket.type = this.type;
		dupPacket.codec = this.codec;
		dupPacket.frameType = this.frameType;
		dupPacket.debugLog = this.debugLog;
		dupPacket.isRTPPacketDebug = this.isRTPPacketDebug;
		dupPacket.nalUnitFilter = this.nalUnitFilter;
		dupPacket.isISliceKey = this.isISliceKey;
		dupPacket.isAllISliceKey = this.isAllISliceKey;
		dupPacket.getProperties = this.getProperties;
		dupPacket.fixH264WrappingProblems = this.fixH264WrappingProblems;
		dupPacket.fragments.addAll(this.fragments);
		
		return dupPacket;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public RTPPacket(long seq, long timecode)
	{
		super();
		this.seq = seq;
		this.timecode = timecode;
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}
	
	/**
	 * Returns null rather than throwing when there are no fragments; getLastFragment does the
	 * same.
	 */
	public IPacketFragment getFirstFragment()
	{
		if(fragments.size()>0)
			return fragments.get(0);
		return null;
	}
	
	public IPacketFragment getLastFragment()
	{
		int count = fragments.size();
		if(count>0)
			return fragments.get(count-1);
		return null;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void incSize(int inc)
	{
		this.size += inc;
	}
	
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	/**
	 * Both overloads add the fragment's length to size, which keeps getBytes, toArray and the NAL
	 * scans in bounds.
	 */
	public void addFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		this.size += fragment.getLen();
	}
	
	public void addFragment(int index, IPacketFragment fragment)
	{
		fragments.add(index, fragment);
		this.size += fragment.getLen();
	}
	
	public void clearFragments()
	{
		fragments.clear();
		this.size = 0;
	}

	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	/**
	 * Shorthand for a real write; the three-argument form with writeToNull true does nothing.
	 */
	public void write(RTPTrack rtpTrack, long timecodeOffset)
	{
		write(rtpTrack, timecodeOffset, false);
	}

	/**
	 * Returns a byte[] representation of the packet.
	 * If the packet holds a single fragment starting at offset 0, its buffer is returned directly.
	 * 
	 * @return byte[] array of packet contents 
	 */
	public byte[] toArray()
	{
		int fragmentCount = fragments.size();
		if (fragmentCount <= 0)
			return null;
		
		byte[] arr = null;
		
		// With a single fragment starting at offset 0 its own buffer is returned uncopied, so
		// writing into the result changes the packet.
		if (fragmentCount == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			if (fragment.getOffset() == 0)
			{
				arr = fragment.getBuffer();
			}
		}
		
		if (arr == null)
		{
			// Otherwise every fragment is copied end to end into a new array of getSize() bytes.
			arr = new byte[size];
			int d=0;
			for(IPacketFragment fragment : fragments)
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), arr, d, fragment.getLen());
				d += fragment.getLen();
			}
		}
		
		return arr;
	}
	
	/**
	 * Detects two framing faults in an H.264 payload and rewrites it into one contiguous buffer
	 * with correct 4-byte length prefixes; returns true if a rewrite happened. It reads the first
	 * eight bytes through the given reader, which the caller replaces afterwards because size and
	 * fragments may change. Packets of eight bytes or less are left alone, and any exception
	 * silently leaves the packet as it was at that point.
	 */
	private final boolean repairWrappedNalUnits(RTPTrack rtpTrack, PacketFragmentListReader reader)
	{
		boolean madeRepairs = false;
		byte[] buf = new byte[5];
		
		int totalBytes = getSize();
		
		if (reader.remaining() > 8)
		{
			try
			{
				reader.get(buf, 0, 4);
				int unitLength = BufferUtils.byteArrayToInt(buf, 0, 4);
				reader.get(buf, 0, 4);
				// Case 1: the first length covers the whole rest of the packet and is followed by
				// a 4-byte start code. Example: 20 bytes, length 16, start codes at 4 and 12:
				// offset 4 gets 12-4-4=4, offset 12 gets 20-12-4=4, and the packet becomes bytes
				// 4..19 of the array (16 bytes), dropping the outer prefix.
				if (unitLength == (totalBytes-4) && buf[0]==0 && buf[1]==0 && buf[2]==0 && buf[3]==1)
				{
					// FIX CASE # 1 - NAL Unit Wrapped in another NAL Unit.
					// Fix - Remove the outer wrapper NAL Unit Start Code prefixes and length prefixes
					//
					byte[] arr = this.toArray();

					int startCodeOffset = -1;
					for(int i=4;i<arr.length-4;i++)
					{
						// LOOK FOR NAL UNIT START CODE
						if (arr[i]==0 && arr[i+1]==0 && arr[i+2]==0 && arr[i+3]==1)
						{
							if (startCodeOffset >= 0)
							{
								// FIX STANDARD NAL UNIT START CODE LENGTH PREFIX
								// If we find another NAL Unit Start Code, then encode current length.
								int unitLen = i-startCodeOffset-4;
								BufferUtils.intToByteArray(unitLen, arr, startCodeOffset, 4);
							}
							startCodeOffset = i;
						}
					}
					// The last unit found runs to the end of the array, so its length is computed
					// from the array length.
					if (startCodeOffset >= 0)
					{
						BufferUtils.intToByteArray(arr.length-startCodeOffset-4, arr, startCodeOffset, 4);
					}
					
					this.fragments.clear();
					this.fragments.add(new PacketFragment(arr, 4, arr.length-4));
					this.size = arr.length-4;
					madeRepairs = true;
				}
				
				// Both case tests use the bytes read before any case-1 rewrite; buf[0] here is the
				// byte right after the first length prefix.
				int naluType = ((int)buf[0]) & 0x1f;
				String trackInfo = rtpTrack.getTrackInfo(JSON.regionMatches("", 51 * 63));
				if (trackInfo == null)
					trackInfo = "";

				// Case 2 applies only when the track reports no info for this key, the first
				// length spans the packet and the next byte is not a slice header (types 1 or 5).
				if (trackInfo.equals("") && unitLength == (totalBytes-4) && naluType!=1 && naluType!=5)
				{
					// FIX CASE # 2: Missing NAL Unit Length Prefixes, presuming everything is a single NAL Unit.
					// Fix - Replace NAL Unit Start Codes with NAL Unit Length Prefixes. 
					// Note: We only match if NAL Unit's additional prefix length matches the NAL Unit Size - 4
					byte[] arr = this.toArray();
					
					// Starting at 0 makes the first prefix end at the first inner start code.
					// Example: 24 bytes with a start code at 12: offset 0 gets 12-0-4=8 and offset
					// 12 gets 24-12-4=8; unlike case 1, the leading four bytes are kept.
					int startCodeOffset = 0;
					for(int i=4;i<arr.length-4;i++)
					{
						if (arr[i]==0 && arr[i+1]==0 && arr[i+2]==0 && arr[i+3]==1)
						{
							if (startCodeOffset >= 0)
							{
								// FIX INVALID SINGLE NAL UNIT
								// If we find another NAL Unit, then encode correct length.
								int unitLen = i-startCodeOffset-4;
								BufferUtils.intToByteArray(unitLen, arr, startCodeOffset, 4);
							}
							startCodeOffset = i;
						}
					}
					if (startCodeOffset >= 0)
					{
						BufferUtils.intToByteArray(arr.length-startCodeOffset-4, arr, startCodeOffset, 4);
					}
					
					this.fragments.clear();
					this.fragments.add(new PacketFragment(arr, 0, arr.length));
					this.size = arr.length;
					madeRepairs = true;
				}
			}
			catch(Exception e)
			{}
		}		
		return madeRepairs;
	}

	/**
	 * Walks the length-prefixed NAL units and returns the SPS and PPS found, including those
	 * nested in an access unit delimiter, with the track's stored SPS or PPS filling any gap;
	 * returns null unless both end up present. Side effects: it may repair and replace the
	 * fragments, and it sets frameType to 1 when an AUD reveals a key frame.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack rtpTrack)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = null;

		byte[] buf = new byte[5];
		
		int totalBytes = getSize();
		PacketFragmentListReader reader = new PacketFragmentListReader(fragments, totalBytes);
		if (fixH264WrappingProblems)
		{
			repairWrappedNalUnits(rtpTrack, reader);
			totalBytes = getSize();
			reader = new PacketFragmentListReader(fragments, totalBytes);
		}
		
		// Each step reads 5 bytes (4-byte big-endian length plus the NAL header byte) and then
		// either copies or skips the remaining unitLength-1 body bytes.
		while (reader.remaining()>=5)         
		{
			reader.get(buf);
			int unitLength = BufferUtils.byteArrayToInt(buf, 0, 4);
			int naluType = buf[4] & 0x1f;

			// Stops on a negative length or one whose body would run past the data, so a truncated
			// packet ends the scan without an exception.
			if (unitLength - 1 > reader.remaining() || unitLength < 0)
				break;

			// Number of body bytes already consumed in this step, subtracted from the skip so the
			// reader lands on the next prefix.
			int extraLength = 0;
			
			if ((unitLength > 1 && (naluType == 7 || naluType == 8)))	// SPS / PPS
			{
				if(reader.remaining() >= unitLength-1-extraLength)
				{
					byte[] nalUnit = new byte[unitLength];
					nalUnit[0] = buf[4];
					extraLength = unitLength-1;
					reader.get(nalUnit, 1, extraLength);
					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();
					if(naluType == 7)
					{
						codecConfigInfo.sps = nalUnit;
					}
					else if(naluType == 8)
					{
						if (codecConfigInfo.ppss == null)
							codecConfigInfo.ppss = new ArrayList<byte[]>();
						codecConfigInfo.ppss.add(nalUnit);
					}
				}
			}
			else if ((unitLength > 1 && (naluType == 9)))	// access unit delimiter
			{	
				if(reader.remaining() >= unitLength-1-extraLength)
				{
					byte[] nalUnit = new byte[unitLength];
					nalUnit[0] = buf[4];
					extraLength = unitLength-1;
					reader.get(nalUnit, 1, extraLength);
					// The AUD body is scanned from index 3 for embedded start-code-delimited
					// units, which may carry SPS/PPS or mark a key frame.
					AudDecode audDecode = decodeAud(nalUnit, 3, nalUnit.length-3);
					if (audDecode.isKeyFrame)
						this.frameType = 1;
					if (audDecode.codecConfigInfo != null)
					{
						codecConfigInfo = audDecode.codecConfigInfo;
					}
				}
			}

			if(reader.remaining() < unitLength-1-extraLength)
				break;

			reader.skip(unitLength-1-extraLength);
			
			if (reader.remaining() == 0)
				break;
		}
		
		if (codecConfigInfo != null)
		{
			// A packet carrying only SPS or only PPS is completed from the values stored on the
			// track.
			if (codecConfigInfo.sps == null && rtpTrack != null)
				codecConfigInfo.sps = rtpTrack.getSPS();
			if (codecConfigInfo.ppss == null && rtpTrack != null)
				codecConfigInfo.ppss = rtpTrack.getPPS();
			if (codecConfigInfo.sps==null || codecConfigInfo.ppss==null)
				codecConfigInfo = null;
		}
		
		return codecConfigInfo;
	}

	/**
	 * Result of scanning an access unit delimiter: whether a key frame was seen and any SPS/PPS
	 * carried inside it.
	 */
	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}
	
	/**
	 * Examines one embedded unit whose header byte is at offset and which is extraLength bytes
	 * long; it marks IDR units (type 5) as key frames, copies SPS/PPS into audDecode, and for
	 * non-IDR slices decodes slice_type. Units shorter than one byte are ignored.
	 */
	public void decodeAudNALUnit(AudDecode audDecode, byte[] buffer, int offset, int extraLength)
	{
		if (extraLength >= 1)
		{
			byte naluType = (byte) (buffer[offset] & 0x1f);
			
			if (naluType == 5)	// i-frame
			{
				audDecode.isKeyFrame = true;
			}
			else if(naluType == 7 || naluType == 8)	// SPS / PPS
			{
				if (audDecode.codecConfigInfo == null)
					audDecode.codecConfigInfo = new RTPPacketCodecConfigInfo();
				byte[] nalUnit = new byte[extraLength];
				System.arraycopy(buffer, offset, nalUnit, 0, extraLength);
				if(naluType == 7)
				{
					audDecode.codecConfigInfo.sps = nalUnit;
				}
				else if(naluType == 8)
				{
					if (audDecode.codecConfigInfo.ppss == null)
						audDecode.codecConfigInfo.ppss = new ArrayList<byte[]>();
					audDecode.codecConfigInfo.ppss.add(nalUnit);
				}
			}
			else if (naluType == 1)	// non-IDR slice
			{
				// use 'ue(v)'; strip emulation prevention bytes first
				byte[] nb = new byte[20];
				// Copies up to 20 bytes after the header byte, dropping each 0x03 that follows two
				// zero bytes, so 00 00 03 01 becomes 00 00 01 before Exp-Golomb decoding.
				int off = 0;
				for (int i=1; i<nb.length+1 && i<extraLength; i++)
				{
					if (i < 2 || buffer[offset+i] != 3 || buffer[offset+i-1] != 0 || buffer[offset+i-2] != 0)
					{
						nb[off] = buffer[offset+i];
						off++;
					}
				}
				// Header::First macroblock in slice::Exp-Golomb code (H.264 Section 7.4.3)
				BitReader br = new BitReader(nb, off);
				br.readExpGolomb();
				
				int slice_type = br.readExpGolomb();
				if (slice_type == 2 || slice_type == 7)	// I slice
				{
					audDecode.isKeyFrame = true;					
				}
			}
		}
	}

	/**
	 * Finds 3-byte start codes (00 00 01) from firstOffset and hands each unit to
	 * decodeAudNALUnit, with a length running up to the next start code. The last unit runs to
	 * offsetEnd; with no start code found nothing is decoded and the result is empty.
	 */
	public AudDecode decodeAud(byte[] buffer, int firstOffset, int offsetEnd)
	{
		AudDecode audDecode = new AudDecode();
		
		int startCodeOffset = -1;
		int unitCount = 0;
		for(int i=0;i<offsetEnd-3;i++)
		{
			if(buffer[firstOffset+i]==0 && buffer[firstOffset+i+1]==0 && buffer[firstOffset+i+2]==1)
			{
				if (startCodeOffset >= 0)
				{
					unitCount +=1;
					decodeAudNALUnit(audDecode, buffer, firstOffset+startCodeOffset, i-startCodeOffset);
				}
				// The unit body begins just past the three start-code bytes.
				startCodeOffset = i + 3;
			}
		}
		if (startCodeOffset > 0)
		{
			unitCount += 1;
			decodeAudNALUnit(audDecode, buffer, firstOffset+startCodeOffset, offsetEnd-startCodeOffset);							
		}
		return audDecode;
	}
	
	/**
	 * Copies the filter, key-frame and debug options from the stream's properties once; while the
	 * stream is null the flag stays set and the lookup is retried on the next write. Missing
	 * properties keep the field defaults, except nalUnitFilter, which falls back to 0 (off).
	 */
	private final void loadStreamProperties(IMediaStream stream)
	{
		if (getProperties)
		{
			if (stream != null)
			{
				nalUnitFilter = stream.getProperties().getPropertyInt(JSON.regionMatches("", 122 - 57), 0);
				isISliceKey = stream.getProperties().getPropertyBoolean(JSON.regionMatches("", 28 - -34), isISliceKey);
				isAllISliceKey = stream.getProperties().getPropertyBoolean(Base64.toString(29 - -40, ""), isAllISliceKey);
				sendCodecConfigChanges = stream.getProperties().getPropertyBoolean(Base64.toString(-23 - 23, ""), sendCodecConfigChanges);
			
				isRTPPacketDebug = stream.getProperties().getPropertyBoolean(Base64.toString(190 / 50, ""), isRTPPacketDebug);
				if (isRTPPacketDebug)
					debugLog = true;
				getProperties = false;
			}
		}
	}
	
	/**
	 * Converts Annex B framing to 4-byte length prefixes. A packet starting with 00 00 00 01 is
	 * rewritten in place, each start code overwritten by the length of its unit; one starting with
	 * 00 00 01 is rebuilt as pairs of new 4-byte length fragments and slices of the copied buffer,
	 * so size grows by one byte per unit. Other packets are left unchanged, but the copy is made
	 * either way.
	 */
	public void h264StartCodesToLengths()
	{
		int totalBytes = getSize();
		byte[] buffer = new byte[totalBytes];
		int bytesRead = 0;
		for(IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, bytesRead, fragment.getLen());
			bytesRead += fragment.getLen();
		}
		// Example: 17 bytes with start codes at 0 and 10: offset 0 gets 10-0-4=6 and offset 10
		// gets 17-10-4=3.
		if (totalBytes >= 4 && buffer[0] == 0 && buffer[1] == 0 && buffer[2] == 0 && buffer[3] == 1)
		{
			int startCodeOffset = 0;
			for(int i=4;i<buffer.length-4;i++)
			{
				if(buffer[i]==0 && buffer[i+1]==0 && buffer[i+2]==0 && buffer[i+3]==1)
				{
					if (startCodeOffset >= 0)
					{
						int unitLen = i-startCodeOffset-4;
						BufferUtils.intToByteArray(unitLen, buffer, startCodeOffset, 4);
					}
					startCodeOffset = i;
				}
			}
			if (startCodeOffset >= 0)
			{
				BufferUtils.intToByteArray(buffer.length-startCodeOffset-4, buffer, startCodeOffset, 4);
			}
			
			this.fragments.clear();
			this.fragments.add(new PacketFragment(buffer, 0, buffer.length));
			this.size = buffer.length;
		}
		else if(totalBytes >= 4 && buffer[0] == 0 && buffer[1] == 0 && buffer[2] == 1)
		{
			fragments.clear();
			size = 0;
			int startCodeOffset = 0;
			for(int i=3;i<buffer.length-3;i++)
			{
				if(buffer[i]==0 && buffer[i+1]==0 && buffer[i+2]==1)
				{
					if (startCodeOffset >= 0)
					{
						// Body length between this start code and the next, excluding the 3
						// start-code bytes.
						int unitSize = i-startCodeOffset-3;
						byte[] lenBuf = BufferUtils.intToByteArray(unitSize, 4);
						fragments.add(new PacketFragment(lenBuf, 0, lenBuf.length));
						fragments.add(new PacketFragment(buffer, startCodeOffset+3, unitSize));
						size += lenBuf.length + unitSize;
					}
					startCodeOffset = i;
				}
			}
			if (startCodeOffset >= 0)
			{
				int unitSize = buffer.length-startCodeOffset-3;
				byte[] lenBuf = BufferUtils.intToByteArray(unitSize, 4);
				fragments.add(new PacketFragment(lenBuf, 0, lenBuf.length));
				fragments.add(new PacketFragment(buffer, startCodeOffset+3, unitSize));
				size += lenBuf.length + unitSize;
			}
		}
	}
	
	/**
	 * Sends the packet to the track's stream: H.264 packets are analyzed and possibly rewritten
	 * first, then a type-specific header and the fragments are added. Any exception ends the write
	 * after logging; stream calls already made are not undone.
	 */
	public void write(RTPTrack rtpTrack, long timecodeOffset, boolean writeToNull)
	{
		if (writeToNull)
			return;

		try
		{
			byte[] videoHeader = null;
			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			boolean sendPacket = true;
			loadStreamProperties(stream);
			
			if (type == 9)	// video
			{
				if (codec == 7)	// for H.264
				{
					// H.264 packets start as inter frames and start unsent; the scan below raises
					// frameType and sets sendPacket only when it meets slice, AUD or other
					// low-numbered units, so a packet holding only SPS/PPS is never sent as media.
					frameType = 2;
					byte[] bufh264 = new byte[5];
					byte[] slice = new byte[20];
					
					byte[] nb = new byte[20];
					
					int totalBytes = getSize();
					PacketFragmentListReader reader = new PacketFragmentListReader(fragments, totalBytes);
					if (fixH264WrappingProblems)
					{
						repairWrappedNalUnits(rtpTrack, reader);
						totalBytes = getSize();
						reader = new PacketFragmentListReader(fragments, totalBytes);
					}

					RTPPacketCodecConfigInfo codecConfigInfo = null;
					int postFilterUnits = 0;
					List<IPacketFragment> postFilterFragments = null;
					
					sendPacket = false;
					// The filter collects kept units as fragments that still lack a buffer; the
					// buffer is attached after the scan.
					if (nalUnitFilter > 0)
					{
						postFilterFragments = new ArrayList<IPacketFragment>();
					}

					do	// extract NALUnits
					{
						// Fewer than 5 bytes cannot hold a length and header; size is cut to the
						// bytes consumed so far and the scan ends.
						if (reader.remaining() < 5)
						{
							int bytesToTrim = reader.count();
							if (bytesToTrim < 0)
								bytesToTrim = 0;
							if (bytesToTrim > 0)
								PacketFragmentListReader.trim(fragments, bytesToTrim);
							size = bytesToTrim;
							if (!writeToNull)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(JSON.regionMatches("", 64 + 58));
							break;
						}

						// Offset of this unit's length prefix within the payload, used for a
						// filtered fragment.
						int nalUnitPosition = reader.count();
						
						reader.get(bufh264);
						int unitLength = BufferUtils.byteArrayToInt(bufh264, 0, 4);
						
						int naluType = bufh264[4] & 0x1f;

						if (unitLength - 1 > reader.remaining() || unitLength < 0)
							break;
						// Length prefix plus body, the span a kept unit occupies in the payload.
						int unitSize = unitLength+4;
						
						if (debugLog)
						{
							String debugMsg = JSON.regionMatches("", 27 * 33)+Integer.toHexString(bufh264[4] & 0xff)+JSON.regionMatches("", 367 / 118)+unitLength+""+totalBytes+Base64.toString(710 / 178, "")+H264Utils.nalUnitTypeToStr(naluType);
							if (isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(debugMsg);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(debugMsg);
						}

						int extraLength = 0;
						
						if(naluType == 5)	// i-frame
						{
							frameType = 1;
							sendPacket = true;
						}
						else if (naluType == 9)	// access unit delimiter
						{		
							sendPacket = true;
							if(reader.remaining() >= unitLength-1-extraLength)
							{
								byte[] nalUnit = new byte[unitLength];
								nalUnit[0] = bufh264[4];
								extraLength = unitLength-1;
								reader.get(nalUnit, 1, extraLength);
								AudDecode audDecode = decodeAud(nalUnit, 3, nalUnit.length-3);
								if (audDecode.isKeyFrame)
								{
									frameType = 1;
								}
								if (audDecode.codecConfigInfo != null)
								{
									codecConfigInfo = audDecode.codecConfigInfo;
								}
							}
						}
						else if(naluType == 7 || naluType == 8)	// SPS / PPS
						{
							if(reader.remaining() >= unitLength-1-extraLength)
							{
								byte[] nalUnit = new byte[unitLength];
								nalUnit[0] = bufh264[4];
								extraLength = unitLength-1;
								reader.get(nalUnit, 1, extraLength);
								if (codecConfigInfo == null)
									codecConfigInfo = new RTPPacketCodecConfigInfo();
								if(naluType == 7)
								{
									codecConfigInfo.sps = nalUnit;
								}
								else if(naluType == 8)
								{
									if (codecConfigInfo.ppss == null)
										codecConfigInfo.ppss = new ArrayList<byte[]>();
									codecConfigInfo.ppss.add(nalUnit);
								}
							}
						}
						else if(naluType == 1)	// non-IDR slice
						{
							sendPacket = true;
							// At most 20 body bytes are read, also capped by what remains and by
							// the unit body, which is enough for the slice header fields read
							// below.
							extraLength = slice.length;
							if (extraLength > reader.remaining())
								extraLength = reader.remaining();
							if (extraLength > unitLength-1)
								extraLength = unitLength-1;
							
							reader.get(slice, 0, extraLength);
							// strip emulation prevention bytes before reading the slice header
							int sz = 0;
							for (int j=0; j<extraLength; j++)
							{
								if(j < 2 || slice[j] != 3 || slice[j-1] != 0 || slice[j-2] != 0)
								{
									nb[sz] = slice[j];
									sz++;
								}
							}

							BitReader br = new BitReader(nb, sz);
							br.readExpGolomb();
							int slice_type = br.readExpGolomb();
							
							if (slice_type == 2 || slice_type == 7)	// I slice
							{
								if (isISliceKey)
									frameType = 1;
								else
									frameType = 2;
							}
							else if (slice_type == 1 || slice_type == 6)	// B slice
								frameType = 3;
							
							// When set, every non-IDR slice is marked as a key frame whatever its
							// slice type.
							if (isAllISliceKey)
							{
								frameType = 1;
							}
							
							if (debugLog)
							{
								String debugMsg = JSON.regionMatches("", 160 / 52)+slice_type+Base64.toString(49 - -24, "")+frameType+""+FLVUtils.frameTypeToString(frameType)+Base64.toString(803 / 201, "")+isISliceKey+Base64.toString(-52 - -45, "")+isAllISliceKey;
								if (isRTPPacketDebug)
									WMSLoggerFactory.getLogger(RTPPacket.class).info(debugMsg);
								else
									WMSLoggerFactory.getLogger(RTPPacket.class).debug(debugMsg);
							}
						}
						else if (naluType <= 6)
						{
							sendPacket = true;
						}
							
						if (postFilterFragments != null)
						{
							// Example: with a filter of 6, slice units (1, 5) are kept while SEI,
							// SPS, PPS and AUD (6-9) are counted as dropped.
							if (naluType < nalUnitFilter)
							{
								postFilterFragments.add(new PacketFragment(null, nalUnitPosition, unitSize));
							}
							else
							{
								postFilterUnits += 1;
							}
						}
						
						if(reader.remaining() < unitLength-1-extraLength)
						{
							// count() less the 5 header bytes and the body bytes already read is
							// where this unit began, so the incomplete last unit is cut off; e.g.
							// count 120 with extraLength 20 keeps 95 bytes.
							int bytesToTrim = reader.count() - 5 - extraLength;
							if (bytesToTrim < 0)
								bytesToTrim = 0;
							if (bytesToTrim > 0)
								PacketFragmentListReader.trim(fragments, bytesToTrim);
							size = bytesToTrim;
							if (!writeToNull)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.toString(-39 - 57, ""));
							break;
						}
						
						reader.skip(unitLength-1-extraLength);
					}
					while (reader.remaining() != 0);

					
					// Only when at least one unit was dropped: the payload is flattened into one
					// array and the kept fragments point into it by their recorded offsets.
					if (postFilterFragments != null && postFilterUnits > 0 && getSize() >= 0)
					{
						byte[] data = new byte[getSize()];
						int pos = 0;
						for(IPacketFragment fragment : fragments)
						{
							int len = fragment.getLen();
							System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, len);
							pos += len;
						}
						
						this.size = 0;
						
						for(IPacketFragment fragment : postFilterFragments)
						{
							fragment.setBuffer(data);
							this.size += fragment.getLen();
						}
						
						fragments = postFilterFragments;
					}

					if(codecConfigInfo != null)
					{
							boolean forwardPacket = false;
							boolean setCodecConfig = false;
							byte[] codecConfigBytes = null;
							// SPS and PPS must both be in this packet; unlike
							// getH264CodecConfigInfo there is no fallback to the track's stored
							// values.
							if (codecConfigInfo.sps!=null && codecConfigInfo.ppss!=null)
							{
								byte[] profileLevelIdBytes = rtpTrack.getProfileLevelIdBytes();
								codecConfigBytes = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBytes);
								
								if (codecConfigBytes != null)
								{
									byte[] lastCodecConfig = rtpTrack.getCodecConfig();
									
									// The first config for the track is always stored and written
									// to the stream.
									if(lastCodecConfig == null)
									{
										setCodecConfig = true;
										forwardPacket = true;
									}
									else
									{
										if (isRTPPacketDebug)
										{
											H264CodecConfigInfo debugCodecConfigInfo = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(codecConfigInfo));
											H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfigBytes, 0, codecConfigBytes.length);
											
											String debugInfo = "";
											if (parts != null)
											{
												String profileLevelId = parts.getProfileLevelIdStr();
												if (profileLevelId.length() > 0)
												{
													debugInfo += Base64.toString(31 * 31, "")+profileLevelId.toUpperCase();
												}
												String spropParameterSets = parts.getSpropParameterSetsStr();
												if (spropParameterSets.length() > 0)
												{
													debugInfo += JSON.regionMatches("", 35 * 33)+spropParameterSets;
												}
											}
											
											WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.regionMatches("", 239 / 49)+debugInfo);
											WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.regionMatches("", 19 + 36)+BufferUtils.encodeHexString(codecConfigInfo.sps));
											WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.regionMatches("", 72 - 3)+BufferUtils.encodeHexString(codecConfigInfo.ppss.get(0)));
											WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.toString(491 / 91, "")+debugCodecConfigInfo.toString());
										}
										// A changed config is always stored on the track, but it
										// is written to the stream only when
										// sendCodecConfigChanges is set.
										if (!Arrays.equals(lastCodecConfig, codecConfigBytes))
											setCodecConfig = true;
										if (sendCodecConfigChanges && !Arrays.equals(lastCodecConfig, codecConfigBytes))
										{
											forwardPacket = true;
										}
									}
								}
							}

							if(setCodecConfig)
							{
								rtpTrack.setCodecConfig(codecConfigBytes);
							}
							
							if(forwardPacket)
							{
								if(setCodecConfig)
								{
									RTPUtils.writeCodecConfig(rtpTrack, timecodeOffset, codecConfigBytes);
								}
							}
					}
				}
					
				// Video header byte 0 is frame type in the high nibble plus codec, e.g. codec 7
				// with frameType 1 gives 0x17; these codecs also get a packet-type byte of 1 and
				// the 24-bit composition offset.
				switch (codec)	// Video CODEC
				{                 
					case 7:
					case 8:
					case 10:
					case 11:
						videoHeader = new byte[5];
						videoHeader[0] = (byte)(codec + (frameType << 4));
						videoHeader[1] = 1;
						videoHeader[2] = (byte) ((this.timeoffset >> 16) & 0xff);
						videoHeader[3] = (byte) ((this.timeoffset >> 8) & 0xff);
						videoHeader[4] = (byte) ((this.timeoffset) & 0xff);
						break;
					default:
						videoHeader = new byte[1];
						videoHeader[0] = (byte)(codec + (frameType << 4));
						break;
					
				}
			}
			else if (type == 8) // audio
			{
				switch (codec)
				{
					// Audio header byte 0 is codec in the high nibble plus frameType, e.g. AAC
					// (10) gives 0xA0 plus frameType; AAC adds a second byte of 1.
					case 10:	// AAC
						videoHeader = new byte[2];
						videoHeader[0] = (byte) ((codec << 4) + frameType);
						videoHeader[1] = 1;
						break;
					default:
						videoHeader = new byte[1];
						videoHeader[0] = (byte) ((codec << 4) + frameType);
						break;
				}
			}
			
			// sendPacket stays true for everything but H.264 video, where the NAL scan decides;
			// empty payloads are never sent.
			if (sendPacket && this.getSize() > 0)
			{
				// Declared size covers the header plus the payload, matching what is added to the
				// stream below.
				int wowzaPacketSize = this.getSize() + ((videoHeader == null) ? 0 : videoHeader.length);
				
				if (stream != null)
				{
					rtpTrack.checkSendMetadata(timecodeOffset);
					
					if (debugLog)
					{
						String debugMsg = Base64.toString(167 / 48, "")+(type==9?Base64.toString(680 / 114, ""):JSON.regionMatches("", 88 - 27))+Base64.toString(-66 - 59, "")+(wowzaPacketSize)+Base64.toString(15 - 13, "")+timecodeOffset+""+this.timecode+""+System.currentTimeMillis()+""+this.timeoffset+(type==9?Base64.toString(-37 - 19, "")+(this.frameType == 1):"");
						if (isRTPPacketDebug)
							WMSLoggerFactory.getLogger(RTPPacket.class).info(debugMsg);
						else
							WMSLoggerFactory.getLogger(RTPPacket.class).debug(debugMsg);
					}

					byte[] buffer = null;
					int bufferOffset = 0;
					
					// Order matters for each kind: timecode, size, start, then header and payload
					// data.
					if (type == 9)	// send video data..
					{
						int newPacketLength = videoHeader.length;
						
						for(IPacketFragment fragment : fragments)
						{
							newPacketLength += fragment.getLen();
						}
						
						stream.setVideoTC(timecodeOffset, true);
						stream.setVideoSize(wowzaPacketSize);
						stream.startVideoPacket();

						stream.addVideoData(videoHeader, 0, videoHeader.length);
					}
					else if (type == 8)	// send audio data..
					{
						stream.setAudioTC(timecodeOffset, true);
						stream.setAudioSize(wowzaPacketSize);
						stream.startAudioPacket();

						stream.addAudioData(videoHeader, 0, videoHeader.length);
					}
					else if (type == 18 || type == 15)	// send metadata..
					{
						stream.setDataType(type);
						stream.setDataTC(timecodeOffset, true);
						stream.setDataSize(wowzaPacketSize);
						stream.startDataPacket();
						
						if (videoHeader != null)
							stream.addDataData(videoHeader, 0, videoHeader.length);
					}
					
					for(IPacketFragment fragment : fragments)
					{
						// Empty fragments, such as those left by trimming, are skipped.
						if(fragment.getLen() <= 0)
							continue;
						if(type == 9)
						{
							if (buffer != null)
							{
								System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, bufferOffset, fragment.getLen());
								bufferOffset += fragment.getLen();
							}
							stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						}
						else if(type == 8)
						{
							stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						}
						else if(type == 18 || type == 15)
						{
							stream.addDataData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						}
					}
					
					if (buffer != null)
					{
						// Walks the length-prefixed units of the collected copy, keeping the
						// largest top three bits of each header byte and a unit count, and returns
						// early if the lengths do not land exactly on the buffer's end.
						int highestNalType = 0;
						int unitStartOffset = 0;
						int unitCount = 0;
						while (buffer.length - unitStartOffset >= 5)        
						{
							int unitLen = BufferUtils.byteArrayToInt(buffer, unitStartOffset, 4);
							
							int naluType = buffer[unitStartOffset + 4] & 0x1f;
							int nalUnitNalRefIdc = (buffer[unitStartOffset + 4] >> 5 & 7);
							
							if (nalUnitNalRefIdc > highestNalType)
							{
								highestNalType = nalUnitNalRefIdc;
							}
							
							unitStartOffset += unitLen + 4;
	
							unitCount += 1;
							
							if (unitStartOffset < buffer.length)
								continue;
							break;
						}
						
						if (unitStartOffset != buffer.length)
						{
							return;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacket.class).error(Base64.toString(4 - 5, "")+e.toString());
			e.printStackTrace();
		}
	}

	public boolean isFixH264WrappingProblems()
	{
		return fixH264WrappingProblems;
	}


	/**
	 * Turns the repair step on or off for write and getH264CodecConfigInfo; it is on by default.
	 */
	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}


	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}


	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}

}
