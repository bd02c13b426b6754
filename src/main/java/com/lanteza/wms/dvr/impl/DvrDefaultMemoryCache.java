/*
 * Serves repeated reads of the same chunks from memory: callers add a chunk under its manifest
 * entry and later fetch it with an entry of the same type and index. The store reference is set by
 * init; eviction is left entirely to the map.
 */
package com.lanteza.wms.dvr.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;

// Keeps the most recently used chunks of a store in memory, by track type and chunk index
public class DvrDefaultMemoryCache implements IDvrChunkMemoryCache
{
	/**
	 * Upper bound checked on each put; lowering it only shrinks the map as new chunks are added.
	 */
	protected int maxChunks = 30;
	protected IDvrStreamStore streamStore = null;

	/**
	 * The true third argument orders the map by access, so a get also makes an entry the newest.
	 */
	private Map<String, DvrChunk> chunks = new LinkedHashMap<String, DvrChunk>(16, 0.75f, true)
	{
		private static final long serialVersionUID = 1L;

		// Evicts the least recently used chunk once a put pushes the size past maxChunks; with 30,
		// the 31st distinct chunk drops the oldest.
		protected boolean removeEldestEntry(Map.Entry<String, DvrChunk> eldest)
		{
			return size() > maxChunks;
		}
	};

	public void init(IDvrStreamStore streamStore)
	{
		this.streamStore = streamStore;
	}

	/**
	 * Type and index joined with a colon, e.g. type 9 index 42 gives "9:42", so the same index on
	 * different tracks never collides.
	 */
	private final String key(DvrManifestChunkEntry entry)
	{
		return entry.getType() + ":" + entry.getIndex();
	}

	public synchronized void addToCache(DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		if (entry != null && chunk != null)
			chunks.put(key(entry), chunk);
	}

	/**
	 * Synchronized like addToCache because a get in an access-ordered map reorders it.
	 */
	public synchronized DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry)
	{
		return entry == null ? null : chunks.get(key(entry));
	}
}
