/*
 * Holds one language's captions in start-time order and maps between sample numbers and timecodes.
 * Every addTimedText rebuilds samples from the sorted map, so sample n is always the caption with
 * the n-th smallest start time. All access is synchronized on the instance.
 */
package com.lanteza.wms.timedtext.amf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TimedTextLanguageRenditionAMF
{
	protected String languageId = null;
	protected int trackIndex = 99;
	protected TreeMap<Long, TimedTextAMF> captionsByStartTime = new TreeMap<Long, TimedTextAMF>();
	protected List<TimedTextAMF> samples = new ArrayList<TimedTextAMF>();

	public TimedTextLanguageRenditionAMF(String languageId)
	{
		this.languageId = languageId;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	public synchronized void addTimedText(List<TimedTextAMF> entries)
	{
		if (entries == null)
			return;
		for (TimedTextAMF entry : entries)
			captionsByStartTime.put(entry.getStartTime(), entry);
		// Rebuilt after each add so sample indexes follow start order; a caption with an existing
		// start time replaces the old one.
		samples = new ArrayList<TimedTextAMF>(captionsByStartTime.values());
	}

	public synchronized List<TimedTextAMF> getTimedText(long startTime, long endTime)
	{
		// Both ends are inclusive: with starts 0, 2000 and 5000, the range 2000 to 5000 returns
		// two captions.
		return new ArrayList<TimedTextAMF>(captionsByStartTime.subMap(startTime, true, endTime, true).values());
	}

	public synchronized int getNumberCaptions()
	{
		return samples.size();
	}

	public synchronized double getDuration()
	{
		if (captionsByStartTime.isEmpty())
			return 0;
		// Uses the end time of the caption that starts last, divided by 1000.
		return captionsByStartTime.lastEntry().getValue().getEndTime() / 1000.0;
	}

	public synchronized long sampleToTimecode(long sample)
	{
		if (sample < 0 || sample >= samples.size())
			return 0;
		return samples.get((int)sample).getStartTime();
	}

	public synchronized long sampleToSize(int sample)
	{
		if (sample < 0 || sample >= samples.size())
			return 0;
		String text = samples.get(sample).getText();
		return text == null ? 0 : text.length();
	}

	public synchronized long timecodeToSample(long timecode)
	{
		// Finds the caption starting at or before timecode, so 3000 with starts 0, 2000 and 5000
		// gives sample 1; a timecode before the first caption gives 0.
		Map.Entry<Long, TimedTextAMF> entry = captionsByStartTime.floorEntry(timecode);
		if (entry == null)
			return 0;
		return samples.indexOf(entry.getValue());
	}
}
