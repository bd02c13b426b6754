/*
 * Picks the time scale for aligning multi-bitrate DVR stores. Packet time is used unless any
 * store's time map has packet times that go backwards, in which case UTC time is used; null stores
 * are skipped.
 */
package com.lanteza.wms.dvr.mbr;

import java.util.List;

import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;

public class DvrMbrUtils
{
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		IDvrManifest manifest = store.getManifest();
		if (manifest == null || manifest.getTimeMap() == null)
			return true;

		// Equal neighbours pass, so 0, 10, 10, 5 fails only at 5. A missing manifest or time map
		// counts as increasing.
		long lastPacketTime = Long.MIN_VALUE;
		for (TimeMapRecord record : manifest.getTimeMap().getTimeMap())
		{
			if (record.getPacketTimecode() < lastPacketTime)
				return false;
			lastPacketTime = record.getPacketTimecode();
		}
		return true;
	}

	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		for (IDvrStreamStore store : stores)
		{
			if (store != null && !arePacketTimesIncreasing(store))
				return IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		return IDvrConstants.DvrTimeScale.PACKET_TIME;
	}
}
