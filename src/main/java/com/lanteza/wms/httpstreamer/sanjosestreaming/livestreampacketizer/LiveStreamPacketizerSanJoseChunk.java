/*
 * Collects the parts of one output chunk as an ordered list of byte blocks, with size kept as the
 * running total of block lengths. Callers append raw blocks or framed tag headers and footers, can
 * insert a box header at the front once the payload is complete, and record per-chunk state such
 * as timing, track counts, codec info, metadata and encryption values. Only addBlock and
 * insertBlock move size. setSize and setBlockList replace their values without recomputing one
 * from the other.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Sum of the lengths passed to addBlock and insertBlock, unless it is replaced through
	 * setSize.
	 */
	private int size = 0;
	/**
	 * A counter separate from size, changed only through incDataSize or setDataSize.
	 */
	private int dataSize = 0;
	/**
	 * Stays -1 until a start timecode is set.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;                   
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	private MediaCodecInfoAudio  codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;
	
	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;	
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}
	
	public void addBlock(byte[] bytes,int offset, int length)
	{
		LiveStreamingSanJoseBlock b = new LiveStreamingSanJoseBlock(bytes,offset,length);
		blockList.add(b);
		size+=length;
	}

	
	public void insertBlock(int pos, byte[] bytes,int offset, int length)
	{
		LiveStreamingSanJoseBlock b = new LiveStreamingSanJoseBlock(bytes,offset,length);
		// Inserting at pos shifts the later blocks back by one, and size grows exactly as it does
		// for addBlock.
		blockList.add(pos,b);
		size+=length;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void incDataSize(int dataSize)
	{
		this.dataSize += dataSize;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	/**
	 * Appends an 11-byte tag header. It holds one type byte, then the size in 3 big-endian bytes,
	 * then the low 24 bits of the timecode in 3 big-endian bytes followed by its high 8 bits, then
	 * 3 zero bytes. For example, size 0x012345 and timecode 0x01020304 give 01 23 45 and then 02
	 * 03 04 01. Size bits above 24 are dropped.
	 */
	public void addRTMPHeader(int type, int size, long timecode)
	{
		int offset = 0;
        byte bb[] = new byte[11];
        bb[offset + 0] = (byte)type;
        offset++;
        bb[offset + 0] = (byte)((size >> 16) & 0xff);
        bb[offset + 1] = (byte)((size >> 8) & 0xff);
        bb[offset + 2] = (byte)(size & 0xff);
        offset += 3;
        bb[offset + 0] = (byte)((timecode >> 16) & 0xff);
        bb[offset + 1] = (byte)((timecode >> 8) & 0xff);
        bb[offset + 2] = (byte)(timecode & 0xff);
        bb[offset + 3] = (byte)((timecode >> 24) & 0xff);
        offset += 4;
        bb[offset + 0] = 0;
        bb[offset + 1] = 0;
        bb[offset + 2] = 0;
        offset += 3;
		addBlock(bb,0,bb.length);
	}

	/**
	 * Appends the 4-byte big-endian sum of the 11 header bytes and size. Pass the same size as the
	 * matching addRTMPHeader call so that the total covers both header and payload. For example,
	 * size 100 writes 111 as 00 00 00 6F.
	 */
	public void addRTMPFooter(int size)
	{
		int offset = 0;
		byte bb[] = new byte[4];
		
		int totalSize = 11 + size;
		
		bb[offset + 0] = (byte)((totalSize >> 24) & 0xff);
        bb[offset + 1] = (byte)((totalSize >> 16) & 0xff);
        bb[offset + 2] = (byte)((totalSize >> 8) & 0xff);
        bb[offset + 3] = (byte)(totalSize & 0xff);

		addBlock(bb,0,bb.length);
	}
	
	/**
	 * Call this after all payload blocks are added, because the length field is the current size
	 * plus the 8 header bytes. The header goes to the front and is then counted in size as well.
	 * For example, blocks totaling 1000 give a length field of 1008, and size becomes 1008. The
	 * 4-byte tag comes from a string encoded with the platform default charset.
	 */
	public void addMDATHeader()
	{
		byte bb[] = new byte[8];
		BufferUtils.intToByteArray(size+8, bb, 0, 4);
		System.arraycopy(JSON.regionMatches("", 59*17).getBytes(), 0, bb, 4, 4);
		insertBlock(0, bb, 0, bb.length);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}
	

}
