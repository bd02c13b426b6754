/*
 * One versioned DVR recording: its manifest of chunk entries, the file system holding the chunk
 * files, its purge controller and chunker, and its recording and playback flags. Chunks enter
 * through storeChunks and storeOnMetadata and are read back by index, by time or near a time
 * within a tolerance. The store links back to its IDvrStreamManager for the shared settings and
 * application instance.
 */
package com.lanteza.wms.dvr;

import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStreamStore
{
	public void init();
	public void shutdown();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean canRecord();
	public void setCanRecord(boolean value);
	public boolean canPlay();
	public void setCanPlay(boolean value);
	public boolean hasEncryption();
	public void setHasEncryption(boolean value);
	public boolean isRecordingPaused();
	public boolean isRecording();
	public boolean isLive();
	public boolean isLoaded();
	public boolean startRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean stopRecording();
	public void reset();
	/**
	 * Argument order is video, audio, then data, each as a chunk size followed by its packet
	 * holder.
	 */
	public DvrChunkStorageInfo storeChunks(int vChunkSize, DvrPacketHolder videoPackets, int aChunkSize, DvrPacketHolder audioPackets, int dataChunkSize, DvrPacketHolder dataPackets);
	public DvrChunk getDvrChunkNearTime(int type, long time, long withinTolerance);
	public DvrChunk getDvrChunkByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTime(int type, long time);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long time, int limit);
	public long getClosestStartTime(int type, long timeTypeValue);
	public void purgeEntries(DvrManifestEntryRangeGroup ranges);
	public String getStreamName();
	public String getContextStr();
	public IDvrPurgeController getPurgeController();
	/**
	 * DvrDefaultPurgeController reads this on every time update; zero or less turns its purging
	 * off.
	 */
	public int getDvrStorageWindowSeconds();
	public IDvrChunker getChunker();
	public IDvrFileSystem getFileSystem();
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	/**
	 * May be null; DvrDefaultPurgeController checks for that before asking it for entries to
	 * purge.
	 */
	public IDvrManifest getManifest();
	public IDvrStreamManager getDvrManager();
	public void addManifestEntries(List<DvrManifestEntry> manifestEntries);
	public void start();
	public boolean storeOnMetadata(long packetTime, long utcTimecode, AMFPacket packet);
	public DvrChunk getDvrChunkAtTime(int type, long time);
}
