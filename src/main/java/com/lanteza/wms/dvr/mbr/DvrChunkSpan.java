/*
 * A TimeMapRecord that also carries a start index, an end index and a duration for a span. create
 * copies a record's three times and its name, and leaves the three span fields at zero for the
 * caller to fill.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.TimeMapRecord;

public class DvrChunkSpan extends TimeMapRecord
{
	public long startIndex = 0;
	public long endIndex = 0;
	public long duration = 0;

	public DvrChunkSpan(long startIndex, long endIndex, long duration, long dvrTime, long packetTimecode, long utcTimecode)
	{
		super(dvrTime, packetTimecode, utcTimecode);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}

	public static DvrChunkSpan create(TimeMapRecord record)
	{
		DvrChunkSpan span = new DvrChunkSpan(0, 0, 0, record.dvrTime, record.packetTimecode, record.utcTimecode);
		span.name = record.name;
		return span;
	}

}
