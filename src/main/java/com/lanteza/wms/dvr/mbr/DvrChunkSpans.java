/*
 * Collects, for one identifier, a list of DvrChunkSpan values, a sorted set of DvrSpanGap values
 * and a bitrate, and can merge the spans and gaps into one sequence. The span list and the gap set
 * are returned as the live objects, so callers that change them change this instance.
 */
package com.lanteza.wms.dvr.mbr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import com.lanteza.wms.dvr.IDvrConstants;

public class DvrChunkSpans
{
	public String identifier;
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	private List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	private Long bitrate = 0L;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public int size()
	{
		return spans.size();
	}

	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(Long bitrate)
	{
		this.bitrate = bitrate;
	}

	// spans and gaps in time order on the given time scale
	public Collection<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		// Works as a two-pointer merge: before each span, every gap that starts at or before that
		// span's time is emitted, and any remaining gaps go last. It assumes spans were added in
		// time order and that the gap set iterates by start time. Example: spans at 10 and 20 with
		// gaps at 5 and 20 give gap 5, span 10, gap 20, span 20.
		List<Object> result = new ArrayList<Object>();
		List<DvrSpanGap> gapList = new ArrayList<DvrSpanGap>(gaps);
		int g = 0;
		for (DvrChunkSpan span : spans)
		{
			long spanTime = spanTime(span, timeScale);
			while (g < gapList.size() && gapList.get(g).startTime <= spanTime)
				result.add(gapList.get(g++));
			result.add(span);
		}
		while (g < gapList.size())
			result.add(gapList.get(g++));
		return result;
	}

	private static long spanTime(DvrChunkSpan span, IDvrConstants.DvrTimeScale timeScale)
	{
		// Any scale other than packet time or UTC time, including null, falls back to dvrTime.
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return span.packetTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return span.utcTimecode;
		return span.dvrTime;
	}
}
