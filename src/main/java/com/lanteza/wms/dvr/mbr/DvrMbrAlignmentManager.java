/*
 * Keeps one process-wide map from an alignment id to an IDvrMbrPlaylistAlignment. A
 * DvrMbrSimplePlaylistAlignment is created the first time a set of stores is asked for and reused
 * after that. Both lookups are synchronized on the singleton.
 */
package com.lanteza.wms.dvr.mbr;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrMbrAlignmentManager
{
	private static DvrMbrAlignmentManager instance = new DvrMbrAlignmentManager();

	private Map<String, IDvrMbrPlaylistAlignment> alignments = new HashMap<String, IDvrMbrPlaylistAlignment>();

	public static DvrMbrAlignmentManager getInstance()
	{
		return instance;
	}

	/**
	 * Joins the stores' context strings with a vertical bar. Null stores are skipped and an empty
	 * collection gives an empty id; contexts a and b give a|b.
	 */
	public String determineId(Collection<IDvrStreamStore> stores)
	{
		StringBuffer id = new StringBuffer();
		for (IDvrStreamStore store : stores)
		{
			if (store == null)
				continue;
			if (id.length() > 0)
				id.append('|');
			id.append(store.getContextStr());
		}
		return id.toString();
	}

	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id)
	{
		if (id == null)
			return null;
		return alignments.get(id);
	}

	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appContext, List<Long> bitrates, List<IDvrStreamStore> stores)
	{
		// the id follows the stores in bitrate order, as the alignment builds it
		TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
		// bitrates and stores are parallel lists. If two bitrates are equal, only the later store
		// enters the lookup id.
		for (int i = 0; i < bitrates.size(); i++)
			orderedStores.put(bitrates.get(i), stores.get(i));
		IDvrMbrPlaylistAlignment alignment = alignments.get(determineId(orderedStores.values()));
		if (alignment == null)
		{
			alignment = new DvrMbrSimplePlaylistAlignment(bitrates, stores);
			alignments.put(alignment.getId(), alignment);
		}
		return alignment;
	}
}
