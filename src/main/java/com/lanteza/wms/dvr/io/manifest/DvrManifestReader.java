/*
 * Rebuilds the DVR manifest from storage. loadManifestFromFileSystem reads the primary manifest
 * with DvrPrimaryManifestParser, then each container's entries with DvrManifestContainerParser. It
 * converts each DvrEntryHolder into a typed entry by its type code and adds each container's
 * entries to a fresh DvrInternalManifest. After loading, it may purge entries older than a stored
 * start time. setVerifyArtifactExistenceOnLoad only affects loads started after it is called.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader {
	private static final Class<DvrManifestReader> loggerClass = DvrManifestReader.class;
	private IDvrFileSystem fileSystem;
	private IApplicationInstance appInstance;

	/**
	 * Starts as an empty manifest, so getManifest does not return null before the first load; each
	 * load replaces it.
	 */
	private IDvrManifest manifest = new DvrInternalManifest();
	/**
	 * When true, chunk and metadata entries whose artifact file is missing are left out.
	 */
	private boolean verifyArtifactExistenceOnLoad = true;

	private DvrManifestHolder mainManifestInfo = null;

	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance) {
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}

	/*
	 * Returns the manifest loaded from the file system
	 */
	public IDvrManifest getManifest() {
		return manifest;
	}

	public DvrManifestHolder getMainManifestInfo() {
		return mainManifestInfo;
	}

	public void setVerifyArtifactExistenceOnLoad(boolean flag) {
		this.verifyArtifactExistenceOnLoad = flag;
	}

	public boolean loadManifestFromFileSystem() {
		boolean success = false;
		// Reset first, so a failed load does not keep results from an earlier one.
		this.manifest = new DvrInternalManifest();
		this.mainManifestInfo = null;
		try {
			DvrPrimaryManifestParser primaryParser = new DvrPrimaryManifestParser(appInstance, fileSystem);
			mainManifestInfo = primaryParser.retrieveManifest();
			// Without a primary manifest, no container is read and false is returned with an empty
			// manifest.
			if (mainManifestInfo == null)
				return success;

			DvrManifestContainerParser containerParser = new DvrManifestContainerParser(appInstance, fileSystem);

			String ca[] = fileSystem.listContainers();
			if (ca != null && ca.length > 0) {
				for (int i = 0; i < ca.length; i++) {
					String containerName = ca[i];
					List<DvrEntryHolder> dehList = containerParser.retrieveContainerManifest(containerName);
					// An unreadable container is skipped and the remaining containers are still
					// loaded.
					if (dehList == null) {
						continue;
					}

					// add to manifest
					List<DvrManifestEntry> manifestEntryList = new ArrayList<DvrManifestEntry>();
					for (DvrEntryHolder dvrEntry : dehList) {
						DvrManifestEntry entry = null;
						switch (dvrEntry.type) {
						case 8:
						case 9:
						case 18:

							if (verifyArtifactExistenceOnLoad && !doesArtifactExist(containerName, dvrEntry.path)) {
								// This continue applies to the for loop, so the entry is skipped
								// and never reaches the add below.
								continue;
							}

							DvrChunkArtifact chunkArtifact = new DvrChunkArtifact(containerName, dvrEntry.path, dvrEntry.size);

							entry = new DvrManifestChunkEntry(dvrEntry.type, dvrEntry.index, dvrEntry.start, dvrEntry.stop, dvrEntry.packetTime,
									dvrEntry.utcTime, chunkArtifact);
							// Encryption info is attached only when the entry carried that
							// attribute.
							if (dvrEntry.encBase64 != null) {
								DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
								encryptions.deserializeBase64(dvrEntry.encBase64);
								((DvrManifestChunkEntry) entry).setEncryptions(encryptions);
							}
							break;

						case 0:
							if (verifyArtifactExistenceOnLoad && !doesArtifactExist(containerName, dvrEntry.path)) {
								continue;
							}
							chunkArtifact = new DvrChunkArtifact(containerName, dvrEntry.path, dvrEntry.size);
							// The metadata attribute is Base64 text decoded into the entry; this
							// kind of entry carries no stop time.
							byte[] metadata = Base64.decode(dvrEntry.metadata);
							entry = new DvrManifestOnMetadataEntry(dvrEntry.index, dvrEntry.start, dvrEntry.packetTime, dvrEntry.utcTime,
									chunkArtifact, metadata);
							break;

						// Time-map entries point at no artifact, so there is no existence check.
						case 998:
							TimeMapRecord timeMapRecord = new TimeMapRecord(dvrEntry.dvrTime, dvrEntry.packetTime, dvrEntry.utcTime, dvrEntry.name);
							entry = new DvrManifestTimeMapEntry(dvrEntry.index, dvrEntry.chunkIndex, dvrEntry.start, dvrEntry.packetTime,
									dvrEntry.utcTime, timeMapRecord);
							break;

						case 999:
							MediaCodecInfoAudio audioCodecInfo = null;
							MediaCodecInfoVideo videoCodecInfo = null;

							// When decoding yields null or no bytes, that codec info stays null in
							// the codec entry.
							byte[] ba = Base64.decode(dvrEntry.audioCodec);
							if (ba != null && ba.length > 0) {
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.deserialize(ba, 0, ba.length);
							}

							ba = Base64.decode(dvrEntry.videoCodec);
							if (ba != null && ba.length > 0) {
								videoCodecInfo = new MediaCodecInfoVideo();
								videoCodecInfo.deserialize(ba, 0, ba.length);
							}
							entry = new DvrManifestCodecEntry(dvrEntry.index, dvrEntry.start, dvrEntry.packetTime, dvrEntry.utcTime, audioCodecInfo,
									videoCodecInfo);
							break;

						// Unknown type codes are logged with the whole holder and dropped, because
						// entry stays null.
						default:
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.toString(-13 - -60, "") + dvrEntry);

						}
						if (entry != null) {
							manifestEntryList.add(entry);
						}
					}
					// Called once per readable container, even when its list ended up empty.
					manifest.addToManifest(manifestEntryList);
				}
			}// end of containerList
			// For example, with storageStartTime 100000 and ts 115000 the gap is 15000 ms, so
			// entries are purged. With ts 105000 nothing is purged. A value of 0 or less for
			// either skips the purge.
			long storageStartTime = mainManifestInfo.getPropertyLong(JSON.regionMatches("", 373 / 124), 0);
			if (storageStartTime > 0) {
				long ts = mainManifestInfo.getPropertyLong(Base64.toString(842 / 125, ""), 0);
				if (ts > 0 && Math.abs(ts - storageStartTime) > (1000 * 10)) {
					// times differ by more than 10 seconds: purge entries before the storage start time
					DvrManifestEntryRangeGroup rg = manifest.getEntriesToPurge(storageStartTime);
					manifest.purgeEntries(rg);
				}
			}
			// Reported as success even if some containers or entries were skipped.
			success = true;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.toString(55 * 29, ""),
					Base64.toString(27 + 78, "")), ex);
			ex.printStackTrace();
		}
		return success;
	}

	/**
	 * With no file system every artifact counts as missing, so with verification on all chunk and
	 * metadata entries are dropped.
	 */
	protected boolean doesArtifactExist(String containerName, String artifactName) {
		boolean exists = false;
		if (fileSystem != null) {
			exists = fileSystem.exists(containerName, artifactName);
		}
		return exists;
	}
}
