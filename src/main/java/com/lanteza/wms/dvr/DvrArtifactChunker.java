package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{
	protected DvrStreamStoreBase streamStore = null;
	
	/**
	 * Maximum time that all chunks are placed before they are rotated to a new group (seconds)
	 * For example: if this is set to 10 minutes (600 seconds) a new folder with chunks will be created once a chunk 
	 * is initiated that has a starting timecode of 00:10:00, 00:20:00, 00:30:00 etc.
	 */
	private int chunkGroupDuration = 10 * 60;
	
	/**
	 * Constructor
	 * @param streamStore Reference to the parent streamStore initializing this chunker
	 * @param chunkGroupDuration Value for how often to rotate the chunk groups (values of 5 seconds or less fall back to 600 seconds)
	 */
	public DvrArtifactChunker(final DvrStreamStoreBase streamStore, final int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		if (this.chunkGroupDuration <= 5)
		{
			String warn = String.format(Base64.toString(19*23,""), chunkGroupDuration, 600);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(warn);
			this.chunkGroupDuration = 600;
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChunker#determineChunkGroupIdentifier(long)
	 */
	public String determineChunkGroupIdentifier(long packetStartTime)
	{
		long timecode = this.calculateChunkGroupTime(packetStartTime);

		long hours = timecode / 3600;
		long minutes = (timecode % 3600) / 60;
		long seconds = timecode % 60;

		String utcTimecode = String.format(JSON.regionMatches("",83+21), hours, minutes, seconds);

		return utcTimecode;
	}
	
	public long calculateChunkGroupTime(long packetStartTime)
	{
		//Snap out timecode to the chunk grouptime
		long chunkGroupTimeSec = chunkGroupDuration;
		long timeSec = packetStartTime/1000; // turn to seconds
		long groupStartTimecode = (timeSec / chunkGroupTimeSec) * chunkGroupTimeSec;
		return groupStartTimecode;
	}
	
	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}
	
}
