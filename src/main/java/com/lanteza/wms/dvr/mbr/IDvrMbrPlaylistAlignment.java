/*
 * The contract shared by the resolver and the alignment entries: the alignment type, time scale
 * and properties, bitrate-to-store lookup, the per-bitrate entries, index and time lookups across
 * stores, and recalculation.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.Set;

public interface IDvrMbrPlaylistAlignment
{
	public int getAlignmentType();
	public IDvrConstants.DvrTimeScale getTimeScale();
	public WMSProperties getProperties();

	/**
	 * The resolver indexes its span array by the position of a bitrate in this set, so iteration
	 * order must stay the same between calls.
	 */
	public Set<Long> getBitRates();
	public IDvrStreamStore getStore(Long bitRate);
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate);

	abstract void add(DvrPlaylistAlignmentEntry playlistEntry);
	public String getId();
	public int size();
	public DvrPlaylistAlignmentEntry get(String mbrAlignmentEntryKey);

	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index);
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time);
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index);
	
	public int getMinimumGapSize();

	public Set<Long> getHigherBitRates(Long bitrate);
	public Set<Long> getLowerBitRates(Long bitrate);
	
	public void recalculateHighwater();
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store);
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store);
	/**
	 * In DvrMbrSimplePlaylistAlignment, true runs createAlignment and false runs updateAlignment.
	 */
	public void recalculateAlignment(boolean isFullRebuild);
	public boolean needsRecalculated();
	public boolean needsFullRebuild();
}
