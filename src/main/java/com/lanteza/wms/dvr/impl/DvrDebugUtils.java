/*
 * Logs DVR packet holders at a chosen level, descending into grouped holders, to show how packets
 * were gathered for a chunk.
 */
package com.lanteza.wms.dvr.impl;

import org.apache.log4j.Level;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

public class DvrDebugUtils
{
	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder)
	{
		if (holder == null)
			return;
		logger.log(level, prefix + holder);
		// Each level of grouping adds one tab to the prefix, so the nesting shows as indentation
		// in the log.
		if (holder.isGroup())
		{
			for (DvrPacketHolder child : holder.getHolders())
				logPacketHolder(logger, level, prefix + "\t", child);
		}
	}

	public static void logChunk(WMSLogger logger, Level level, String message, int videoChunkSize, DvrPacketHolder videoPackets, int audioChunkSize, DvrPacketHolder audioPackets, int dataChunkSize, DvrPacketHolder dataPackets)
	{
		// The three sizes go on one line before the holders, in video, audio, data order; null
		// holders print nothing.
		logger.log(level, message + " " + videoChunkSize + " " + audioChunkSize + " " + dataChunkSize);
		logPacketHolder(logger, level, message, videoPackets);
		logPacketHolder(logger, level, message, audioPackets);
		logPacketHolder(logger, level, message, dataPackets);
	}
}
