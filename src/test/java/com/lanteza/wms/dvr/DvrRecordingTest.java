package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.impl.DvrDefaultMemoryCache;
import com.lanteza.wms.dvr.impl.DvrDefaultPurgeController;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class DvrRecordingTest
{
	private static final int CHUNK = 2000;
	private static final long PACKET_START = 10000;
	private static final String STORE = "h8rec.0";

	private File storageDir;

	// behind the licence gate: the vhost, the application instance and the DVR manager a recorder would use
	private DvrLiveStreamManager startManager(String appName, int windowSeconds) throws Exception
	{
		storageDir = Files.createTempDirectory("h8dvr").toFile();
		IVHost vhost = VHostSingleton.getInstance("h8-dvr", true);
		if (vhost.getHomePath() == null)
		{
			File conf = new File(storageDir, "conf");
			conf.mkdirs();
			for (File file : new File("server/conf").listFiles())
				Files.copy(file.toPath(), new File(conf, file.getName()).toPath());
			VHostSingleton.init("h8-dvr", conf.getAbsolutePath());
		}
		vhost.startApplicationInstance(appName, "inst");
		IApplicationInstance appInstance = vhost.getApplication(appName).getAppInstance("inst");
		appInstance.getDvrApplicationContext().setStorageDir(storageDir.getAbsolutePath());
		appInstance.getDvrApplicationContext().setWindowDuration(windowSeconds);

		DvrLiveStreamManager manager = new DvrLiveStreamManager();
		manager.init("h8rec", "h8", appInstance, new LiveStreamPacketizerItem("h8", DvrLiveStreamManager.class.getName()));
		// the DVR config names the store and the classes with hidden element names; set what it would give
		manager.isRecorder = true;
		manager.hasStorage = true;
		manager.dvrFileSystemClass = DvrDefaultFileSystem.class.getName();
		manager.dvrStorageDirectory = storageDir.getAbsolutePath();
		return manager;
	}

	private DvrStreamStoreBase startStore(DvrLiveStreamManager manager)
	{
		DvrStreamStoreBase store = (DvrStreamStoreBase)manager.createStreamStore(STORE);
		store.chunkCache = DvrMemoryCacheFactory.createInstance(store, DvrDefaultMemoryCache.class.getName());
		store.purgeControlClass = DvrDefaultPurgeController.class.getName();
		store.initPurgeController();
		manager.setRecordingStreamStore(store);
		manager.startRecording();
		return store;
	}

	// the MP4 fragment writer stops at its hidden atom names, so each chunk group is handed on from just behind
	// the packet converter: the store adds the chunk artifacts and the manager takes the manifest entries, as storeChunks does
	private static DvrChunk storeChunkGroup(DvrStreamStoreBase store, IDvrStreamManager manager, int n)
	{
		long dvrTime = n * CHUNK;
		long packetTime = PACKET_START + dvrTime;
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		if (n == 0)
			entries.add(new DvrManifestTimeMapEntry(store.getManifest().getNextTimeMapIndex(), 0, 0, packetTime, 0, new TimeMapRecord(0, packetTime, 0)));
		int index = store.getManifest().getNextChunkIndex();
		DvrChunk video = chunk(dvrTime, packetTime, n);
		entries.add(store.addChunk(9, dvrTime, packetTime, 0, CHUNK, index, video));
		entries.add(store.addChunk(8, dvrTime, packetTime, 0, CHUNK, index, chunk(dvrTime, packetTime, n + 100)));
		if (n == 0)
			entries.add(new DvrManifestCodecEntry(store.getManifest().getNextCodecIndex(), dvrTime, packetTime, 0, null, null));
		manager.addManifestEntries(STORE, entries);
		store.changeCurrentTime(dvrTime);
		return video;
	}

	private static DvrChunk chunk(long dvrTime, long packetTime, int n)
	{
		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(dvrTime);
		chunk.setPacketStart(packetTime);
		chunk.setDuration(CHUNK);
		chunk.setBytes(new byte[] {(byte)n, 1, 2, 3});
		return chunk;
	}

	@Test
	public void chunkGroupsHandedToTheManagerFillTheStoreOnDisk() throws Exception
	{
		DvrLiveStreamManager manager = startManager("h8chunks", 0);
		DvrStreamStoreBase store = startStore(manager);
		assertTrue(store.isRecording());
		assertTrue(new File(storageDir, store.getAppInstance().getContextStr() + File.separator + STORE).isDirectory());

		List<DvrChunk> chunks = new ArrayList<DvrChunk>();
		for (int n = 0; n < 3; n++)
			chunks.add(storeChunkGroup(store, manager, n));

		IDvrManifest manifest = store.getManifest();
		assertEquals(3, manifest.getRecordedEntries(9).size());
		assertEquals(3, manifest.getRecordedEntries(8).size());
		assertEquals(0, manifest.getFirstEntry(9).getStartTimecode());
		assertEquals(3 * CHUNK, manifest.getLastRecordedEntry(9).getStopTimecode());
		assertEquals(3, manifest.getNextChunkIndex());
		assertTrue(store.hasVideo() && store.hasAudio());
		assertSame(chunks.get(1), store.getDvrChunkByIndex(9, 1));
		assertSame(chunks.get(2), store.getDvrChunkNearTime(9, 2 * CHUNK + 300, 500));
	}

	@Test
	public void audioOnlyChunksWhileStoppedAreIgnored() throws Exception
	{
		DvrStreamStoreBase store = (DvrStreamStoreBase)startManager("h8stopped", 0).createStreamStore(STORE);
		DvrPacketHolder audio = new DvrPacketHolder(null, 8, 10, false, PACKET_START, 0);
		assertEquals(-1, store.storeChunks(0, null, CHUNK, audio, 0, null).index);
	}

	@Test
	public void timeRangeRequestReturnsTheCoveringChunks() throws Exception
	{
		DvrLiveStreamManager manager = startManager("h8range", 0);
		DvrStreamStoreBase store = startStore(manager);
		for (int n = 0; n < 4; n++)
			storeChunkGroup(store, manager, n);

		DvrPlaylistRequest request = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		request.setPlaylistStart(2500);
		request.setPlaylistEnd(4500);
		List<DvrManifestEntry> entries = new DvrPlayerAdapterBase() {}.getEntries(9, store, request, true);

		assertEquals(2, entries.size());
		assertEquals(1, entries.get(0).getIndex());
		assertEquals(2, entries.get(1).getIndex());
	}

	@Test
	public void purgeControllerDropsChunksOlderThanTheWindow() throws Exception
	{
		DvrLiveStreamManager manager = startManager("h8purge", 4);
		DvrStreamStoreBase store = startStore(manager);
		assertEquals(4, store.getDvrStorageWindowSeconds());
		for (int n = 0; n < 5; n++)
			storeChunkGroup(store, manager, n);

		// the newest chunk starts at 8000: what ends at or before 4000 is gone, from the manifest and the cache
		IDvrManifest manifest = store.getManifest();
		assertEquals(3, manifest.getRecordedEntries(9).size());
		assertEquals(2, manifest.getFirstEntry(9).getIndex());
		assertNull(manifest.getRecordedEntryByIndex(8, 1));
		assertNotNull(manifest.getRecordedEntryByIndex(8, 2));
		assertEquals(4000, store.getPurgeController().getLastPurgeTime());
		// the time map and codec entries still in force stay
		assertEquals(1, manifest.getRecordedEntries(998).size());
		assertEquals(1, manifest.getRecordedEntries(999).size());
	}
}
