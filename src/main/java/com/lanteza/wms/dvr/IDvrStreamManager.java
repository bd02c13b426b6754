/*
 * Owns all stream stores recorded under one base stream name and routes work between them: one
 * store records, another is the default for playback, and archived versions can be loaded beside
 * them. It controls recording state, forwards chunks and onMetadata to the recording store, and
 * spreads manifest changes, state changes and time resets to repeaters and listeners. It also
 * supplies the settings the stores read: storage window, storage directory, file system class,
 * archive strategy and encryption.
 */
package com.lanteza.wms.dvr;

import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;

public interface IDvrStreamManager
{
	public String getStreamBaseName();
	public String getContextStr();
	public boolean isActive();
	public void touch(long tc);
	public IDvrStreamStore getRecordingStreamStore();
	public void setRecordingStreamStore(IDvrStreamStore recordingStore);
	public void setDefaultStreamingStore(IDvrStreamStore defaultStreamStore);
	public IDvrStreamStore getDefaultStreamingStore();
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamStore getHighestVersionedStore();
	public IDvrStreamStore getStreamStore(String streamName);
	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();
	public IDvrStreamStore loadArchivedStore(String versionedStreamName, DvrManifestHolder holder);
	public void resetStream();
	public boolean canRecord();
	public boolean isRecording();
	public boolean isRecordingPaused();
	/**
	 * Takes the same six arguments as IDvrStreamStore.storeChunks, a size and a packet holder each
	 * for video, audio and data.
	 */
	public DvrChunkStorageInfo storeChunks(int videoKeyFrameIndex, DvrPacketHolder videoPacketHolder, int audioKeyFrameIndex, DvrPacketHolder audioPacketHolder, int dataPacketIndex, DvrPacketHolder dataPacketHolder);
	public boolean storeOnMetadata(long tc, long ts, AMFPacket metadata);
	public void notifyTimeReset(IDvrStreamStore dvrStreamStore, long previousTimeOffset, long timeOffset, TimeMapRecord is);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem dvrFileSystemToDelete, boolean success);
	public IApplicationInstance getApplicationInstance();
	public WMSProperties getProperties();
	public int getDvrStorageWindowSeconds();
	public String getArchiveStrategy();
	/**
	 * DvrRecordableStreamStore hands this directory and getDvrFileSystemClass to
	 * DvrFileSystemFactory, adding the context string and stream name as the store's own path.
	 */
	public String getDvrStorageDir();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public String getDvrFileSystemClass();
	public void addRepeaterHeartBeatItem();
	public void stateChange(String streamName, DvrStreamStoreState stateInfo);
	public void initialManifest(String streamName, IDvrManifest manifest);
	public void initialManifestEnd(String streamName);
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterItems);
	/**
	 * DvrDefaultPurgeController calls this with the store's stream name and the manifest ranges
	 * older than its window, then refreshes the store's manifest itself.
	 */
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup purgeEntries);
	public void addManifestEntries(String streamName, List<DvrManifestEntry> entries);
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> itemsHolder, long lastSequence);
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public String getEncryptionRepeaterSharedSecret();
	public void addDvrRecordingListener(IDvrRecordingListener listener);
	public int getMinimumAvailableChunks();
}
