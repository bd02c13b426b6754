/*
 * Scans a DVR storage location for stream containers, groups them by base stream name and numeric
 * version, and passes each version's manifest to the stream version handler. init copies the
 * stream name, application instance, version handler, storage directory and file system class from
 * the stream manager, and it must run before loadArchivedRecordings, which relies on all of them.
 * loadArchivedRecordings calls discoverStreams and filters each stream through shouldLoadStream
 * before calling loadStreamVersions. loadStreamVersions filters each version through
 * shouldLoadStreamVersion, loads its manifest, then picks the recording and default playback
 * stores. Containers that fail the discovery checks go to handleBadDvrFolder instead of being
 * loaded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private final static Class<DvrRecordingsLoader> logClass = DvrRecordingsLoader.class;
	protected IApplicationInstance appInstance;
	protected IDvrStreamManager dvrMgr;
	protected IDvrStreamVersionHandler streamVersionHandler;
	protected String dvrStorageDir;
	protected String fileSystemClass;

	/**
	 * Base name taken from the manager in init; discoverStreams only accepts containers whose
	 * names start with it, and loadStreamVersions builds version names from this field.
	 */
	protected String streamName;

	@Override
	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;
		streamName = dvrMgr.getStreamBaseName();
		appInstance = dvrMgr.getApplicationInstance();
		streamVersionHandler = dvrMgr.getStreamVersionHandler();
		dvrStorageDir = dvrMgr.getDvrStorageDir();
		fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}

	@Override
	public void loadArchivedRecordings()
	{
		// Check for the existence of the storage location
		if (!doesStorageLocationExists())
		{
			// Only a warning is logged here; discovery still runs against the missing location.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(63 + 22, ""), Base64.toString(15 + 25, ""), appInstance.getContextStr(), getDvrStorageDirectory()));
		}

		// Discover the existing streams and versions under the storage location
		SortedMap<String, SortedSet<Integer>> streamResults = discoverStreams();

		// give the app the opportunity to modify the result set
		for (Map.Entry<String, SortedSet<Integer>> entry : streamResults.entrySet())
		{
			// This local shadows the streamName field, so only shouldLoadStream and the log
			// message below see the discovered key.
			String streamName = entry.getKey();
			SortedSet<Integer> streamVersions = entry.getValue();

			// The default shouldLoadStream always returns true; subclasses override it to drop
			// whole streams.
			if (shouldLoadStream(streamName, streamVersions))
			{
				loadStreamVersions(streamVersions);
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 39 * 7), JSON.regionMatches("", 1574 / 241), appInstance.getContextStr(), streamName));
			}
		}
	}

	/**
	 * Returns false when the factory yields no file system, otherwise whatever that file system's
	 * exists check reports for its root.
	 */
	protected boolean doesStorageLocationExists()
	{
		boolean exists = false;

		IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
		if (fs != null)
		{
			exists = fs.exists("");
		}

		return (exists);
	}

	/**
	 * Versions are visited in ascending order because the set is sorted; a missing manifest only
	 * logs a warning and the loop moves on to the next version.
	 */
	protected void loadStreamVersions(SortedSet<Integer> filteredVersions)
	{
		// Read through the getter so that an overriding subclass, or a handler installed with
		// setStreamVersionHandler, is the one used.
		IDvrStreamVersionHandler streamVersionHandler = getStreamVersionHandler();

		for (Integer sv : filteredVersions)
		{
			// let subclasses skip individual stream versions
			if (this.shouldLoadStreamVersion(streamName, sv, filteredVersions))
			{
				// the "versionName" is what is used to retrieve the stream manifest
				String versionName = streamName + "" + sv;
				// loadManifest returns null when the parser finds no manifest for this version.
				DvrManifestHolder manifest = loadManifest(versionName);
				if (manifest != null)
				{
					// The handler also receives the full filtered version set, not just the
					// current version.
					streamVersionHandler.handleArchivedStream(dvrMgr, streamName, versionName, filteredVersions, manifest);
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(39 * 17, ""), Base64.toString(50 - 51, ""), appInstance.getContextStr(), streamName, sv));
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(-31 - 19, ""), JSON.regionMatches("", 363 / 78), appInstance.getContextStr(), streamName, sv));
			}
		}

		// set the recording and default streaming stores
		if (!dvrMgr.getStreamStores().isEmpty() && streamVersionHandler != null)
		{
			// Order matters here: the recording store is set as the default first, and a non-null
			// playback store found below replaces it. Example: recording store A with playback
			// store B leaves B as the default; if no playback store is found, A stays the default.
			if (dvrMgr.canRecord())
			{
				// determine which stream store is currently associated w/ recording
				IDvrStreamStore recordingStreamStore = streamVersionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
				if (recordingStreamStore != null)
				{
					dvrMgr.setRecordingStreamStore(recordingStreamStore);
					dvrMgr.setDefaultStreamingStore(recordingStreamStore); // set this store as the default for playback also
				}
			}

			// determine which stream store should be set as the default for playback
			IDvrStreamStore defaultPlayableStreamStore = streamVersionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
			if (defaultPlayableStreamStore != null)
			{
				dvrMgr.setDefaultStreamingStore(defaultPlayableStreamStore);
			}
		}
	}

	@Override
	public boolean shouldLoadStream(String streamBaseName, SortedSet<Integer> versions)
	{
		// give the class the opportunity to modify the stream and versions that we discovered under the storage location
		return (true);
	}

	@Override
	public boolean shouldLoadStreamVersion(String streamBaseName, Integer streamVersion, SortedSet<Integer> versions)
	{
		// give the class the opportunity to modify the stream and versions that we discovered under the storage location
		return (true);
	}

	/**
	 * Returns a TreeMap keyed by base name with a TreeSet of versions, so names and versions come
	 * out sorted and duplicate versions collapse. Example: containers whose names parse as base
	 * cam with versions 5 and 2 give {cam=[2, 5]}.
	 */
	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> streams = new TreeMap<String, SortedSet<Integer>>();

		String appInstName = appInstance.getContextStr();

		IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInstName);

		// A null or empty listing leaves the map empty.
		String containers[] = fs.listContainers();

		if (containers != null && containers.length > 0)
		{
			for (String possibleStream : containers)
			{
				// give the specific dvr recording loader the opportunity to determine if the container is a valid DVR stream store
				if (isValidStreamStoreName(streamName, possibleStream))
				{
					String streamBaseName = null;
					int version = -1;
					// badFolder is set by any of three failures: the expected entry is missing,
					// the base name does not parse, or the version is negative.
					boolean badFolder = false;
					// possible stream
					// verify the expected entry exists under it
					String checkPath = appInstName + "" + possibleStream + "" + Base64.toString(70 - 67, "");

					// The checked path joins the application instance name, the container name and
					// a fixed suffix.
					if (!fs.doesStreamContainerExist(checkPath))
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 80 + 101), Base64.toString(33 + 48, ""), appInstName, possibleStream));
						badFolder = true;
					}
					else
					{
						streamBaseName = DvrStreamManagerUtils.parseVersionedStreamForBase(possibleStream);
						if (streamBaseName == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", -15 - 44), JSON.regionMatches("", -55 + 109), appInstName, possibleStream));
							badFolder = true;
						}
						else
						{
							version = DvrStreamManagerUtils.parseVersionedStreamForVersion(possibleStream);
							// parseVersionedStreamForVersion returns -1 when there is no dot or
							// the text after it is not an integer.
							if (version < 0)
							{
								WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", -4 + 13), JSON.regionMatches("", 30 - 10), appInstName, possibleStream));
								badFolder = true;
							}
						}
					}

					if (badFolder)
					{
						handleBadDvrFolder(fs, appInstName, possibleStream);
					}
					else
					{
						// The version set is created the first time a base name is seen.
						if (!streams.containsKey(streamBaseName))
						{
							streams.put(streamBaseName, new TreeSet<Integer>());
						}
						streams.get(streamBaseName).add(version);
					}
				}
			}
		}

		return (streams);
	}

	/**
	 * Accepts a container only when its name starts with the base name plus the delimiter and the
	 * text after the last delimiter matches the pattern; everything else, including a name without
	 * the delimiter, gives false.
	 */
	protected boolean isValidStreamStoreName(String baseStreamName, String containerName)
	{
		boolean isValid = false;
		
		String delimiter = "";
		
		if (containerName.startsWith(baseStreamName + delimiter))
		{
			int p = containerName.lastIndexOf(delimiter);
			if (p == -1)
			{
				return (isValid);
			}

			String versionPart = containerName.substring(p+1);
			isValid = versionPart.matches(JSON.regionMatches("", 21 - 18));
		}
		
		return (isValid);
	}

	/**
	 * A container is skipped whether or not the rename succeeds; a failed rename is only logged.
	 */
	protected void handleBadDvrFolder(IDvrFileSystem fs, String appInstName, String badPossibleStream)
	{
		// rename the folder so that we can later examine it. Apps can overwrite this if they want
		String newName = determineNewBadFolderName(fs, badPossibleStream);

		WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 9 * 47), JSON.regionMatches("", -55 - 11), appInstName, badPossibleStream, newName));
		if (!fs.rename(badPossibleStream, newName))
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 15 - 31), JSON.regionMatches("", 57 * 57), appInstName, badPossibleStream, newName));
		}
	}

	/**
	 * Tries the name with the suffix first, then the same suffix followed by a counter 0, 1, 2 and
	 * so on, returning the first name the file system reports as absent. The loop has no upper
	 * bound, so it returns only once such a name is found.
	 */
	protected String determineNewBadFolderName(IDvrFileSystem fs, String badFolderName)
	{
		String newName = badFolderName + JSON.regionMatches("", 74 + 122);

		if (!fs.exists(newName))
		{
			return (newName);
		}

		for (int v = 0;; v++)
		{
			newName = badFolderName + JSON.regionMatches("", 59 * 3) + v;

			if (!fs.exists(newName))
			{
				return (newName);
			}
		}
	}

	/**
	 * The manifest file system is rooted at the application context followed by the separator and
	 * the versioned name. The parser returns null when no manifest is found there.
	 */
	private final DvrManifestHolder loadManifest(String versionedName)
	{
		DvrManifestHolder foundManifest = null;

		IDvrFileSystem manifestFs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInstance.getContextStr() + IDvrFileSystem.separator + versionedName);

		DvrPrimaryManifestParser parser = new DvrPrimaryManifestParser(appInstance, manifestFs);
		foundManifest = parser.retrieveManifest();

		if (foundManifest != null)
		{
			foundManifest.getPropertyBoolean(Base64.toString(36 - -26, ""), false);
			foundManifest.getPropertyBoolean(Base64.toString(109 + 32, ""), false);
		}

		return (foundManifest);
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	/**
	 * Replaces the handler copied in init; a later call to init overwrites it again.
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	/**
	 * Takes effect for every file system created after this call, in discovery and manifest
	 * loading alike.
	 */
	@Override
	public void setDvrStorageDirectory(String dir)
	{
		this.dvrStorageDir = dir;
	}

	@Override
	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}

	/**
	 * The class name is passed to DvrFileSystemFactory each time a file system is created.
	 */
	@Override
	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}

	@Override
	public String getFileSystemClass()
	{
		return fileSystemClass;
	}
}
