/*
 * Tests that DvrChunkSpans merges its spans and gaps into one list ordered by start time in the
 * time scale asked for.
 */
package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.dvr.IDvrConstants;

public class DvrChunkSpansTest
{
	@Test
	public void spansAndGapsComeInTimeOrderOfTheAlignmentScale()
	{
		DvrChunkSpans spans = new DvrChunkSpans("s");
		// packet times run 1000.., UTC times run 500000..
		spans.addSpan(new DvrChunkSpan(0, 4, 10000, 0, 1000, 500000));
		spans.addSpan(new DvrChunkSpan(5, 9, 10000, 10000, 15000, 514000));
		spans.addGap(new DvrSpanGap(IDvrConstants.DvrTimeScale.PACKET_TIME, 11000, 15000));
		spans.addGap(new DvrSpanGap(IDvrConstants.DvrTimeScale.PACKET_TIME, 25000, 30000));

		// Ordered by packet time: the span at 1000, the gap at 11000, the span at 15000, then the
		// gap at 25000.
		List<Object> ordered = new ArrayList<Object>(spans.getSpansAndGaps(IDvrConstants.DvrTimeScale.PACKET_TIME));
		assertEquals(4, ordered.size());
		assertSame(spans.get(0), ordered.get(0));
		assertEquals(11000, ((DvrSpanGap)ordered.get(1)).startTime);
		assertSame(spans.get(1), ordered.get(2));
		assertEquals(25000, ((DvrSpanGap)ordered.get(3)).startTime);
	}
}
