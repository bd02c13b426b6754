/*
 * Implements IQTMediaCursor over a caption language rendition, so captions can be walked like the
 * samples of a media track. The constructor loads the rendition once; sample count, timecodes and
 * sizes come from it. The single inner Cursor holds the current sample, and updateCursorState
 * refreshes its timecode and size after every successful move. Times convert through a timescale
 * of 1000 units per second. Keyframe, composition-offset and file-location queries return constant
 * values.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

public class QTDataCursorCaptionProvider implements IQTMediaCursor
{	
	private String languageName = "";
	private ITimedTextProviderAMF provider;
	private TimedTextLanguageRenditionAMF rendition = null;
	/**
	 * 1000 units per second, so timecodes are milliseconds. Timecode 2500 gives getTimeMillis
	 * 2500, get90HzTime 225000 and getTimeSL 25000000.
	 */
	private long timescale = 1000;
	/**
	 * Stays 0 when the provider or the rendition is missing, so every move is then refused.
	 */
	private long sampleCount = 0;

	Cursor cursor = new Cursor();

	public QTDataCursorCaptionProvider(String languageName, ITimedTextProviderAMF provider)
	{
		this.provider = provider;
		this.languageName = languageName;
		
		loadRendition();
		// Positions on the first caption; with no captions the cursor keeps its zeroed defaults.
		moveToSample(0);
	}

	private final void loadRendition()
	{
		if (provider != null)
		{
			rendition = provider.getLanguageRenditionAMF(languageName);
			if (rendition != null)
			{
				sampleCount = rendition.getNumberCaptions();
			}
		}
	}

	@Override
	public long getTotalTrackSize()
	{
		// sum of the sizes of all captions
		long totalSize = 0;
		if (rendition != null)
		{
			int captionCount = rendition.getNumberCaptions();
			// Uses the rendition's own count rather than sampleCount, so the total is unaffected
			// by close.
			for(int i=0; i<captionCount; i++)
			{
				totalSize += rendition.sampleToSize(i);
			}
		}
		return totalSize; 
	}

	@Override
	public int getCTTS()
	{
		return cursor.ctts;
	}

	@Override
	public int getCTTSMillis()
	{
		// Start and end are each rounded before subtracting, so the duration matches the rounded
		// millisecond positions.
		long t1 = Math.round((double)cursor.timecode*1000/timescale);
		long t2 = Math.round((double)(cursor.timecode+cursor.ctts)*1000/timescale);
		return (int)(t2-t1);
	}

	@Override
	public long getTimeMillis()
	{
		return Math.round((double)(cursor.timecode)*1000.0D/timescale);
	}

	@Override
	public long getTimeSL()
	{
		// Converts to 10,000,000 ticks per second in integer arithmetic, multiplying before
		// dividing to keep precision.
		return cursor.timecode*10000000L/timescale;
	}

	@Override
	public long getTimeScaled(int toScale)
	{
		return Math.round((double)(cursor.timecode*toScale)/timescale);
	}

	@Override
	public long timeMillisToTimecode(long timecode)
	{
		return Math.round(((double)timecode*timescale)/1000.0);
	}
	
	@Override
	public long timecodeToTimeMillis(long timecode)
	{
		return Math.round((double)timecode*1000.0/timescale);
	}

	@Override
	public long timecodeToTimeSL(long timecode)
	{
		return timecode*10000000L/timescale;
	}

	@Override
	public long timecodeToTimeSL()
	{
		// Same 10 MHz scale as getTimeSL, but rounded instead of truncated.
		return getTimeScaled(10*1000*1000);		
	}

	@Override
	public int getKeyFrameCount()
	{
		return 0;
	}

	@Override
	public long getKeyFrameSample(int index)
	{
		return -1;		
	}

	@Override
	public long findKeySample(long sample, int type)
	{
		// Captions have no keyframes, so every sample serves as its own key sample.
		return sample;		
	}

	@Override
	public int sampleToCTTS(long sample)
	{		
		return 0;
	}

	@Override
	public long sampleToTimecode(long sample)
	{
		long time = 0;
		// Negative samples, or a missing rendition, map to time 0.
		if (sample >= 0 && rendition != null)
		{
			time = rendition.sampleToTimecode(sample);
		}

		return 	time;
	}

	@Override
	public long sampleToSize(int sample)
	{
		long size = 0;
		if (sample >=0 && rendition != null)
		{
			size = rendition.sampleToSize(sample);
		}

		return size;
	}

	@Override
	public long timecodeToSample(long timecode)
	{
		long sample = 0;
		// Timecode 0 or below maps to sample 0 without consulting the rendition.
		if (timecode > 0 && rendition != null)
		{
			sample = rendition.timecodeToSample(timecode);
		}
		return sample;
	}

	@Override
	public long getAudioTime()
	{
		// Scales to 32000 units per second (8000 × 4); timecode 1000 gives 32000.
		return (cursor.timecode*8000L*4L)/timescale;
	}

	@Override
	public long get90HzTime()
	{
		return Math.round(cursor.timecode*90000.0/timescale);
	}

	@Override
	public double getSeekPoint()
	{
		return (double)cursor.timecode/timescale;
	}

	@Override
	public long getFileLoc()
	{
		return -1;
	}

	@Override
	public long getSample()
	{
		return cursor.sample;
	}

	@Override
	public long getSampleDesc()
	{
		// Stored values of 1 and above come back reduced by one; updateCursorState stores -1, so
		// after any move this returns 0.
		if (cursor.sampleDesc>=1)
			return cursor.sampleDesc-1;
		return 0;
	}

	@Override
	public boolean isKeyFrame()
	{
		return cursor.isKeyFrame;
	}

	@Override
	public long getSize()
	{
		return cursor.sampleSize;
	}

	/**
	 * Caller must set curs.sample first. The sample is narrowed to int for sampleToSize.
	 */
	private final void updateCursorState(Cursor curs)
	{
		this.cursor.timecode = sampleToTimecode(curs.sample);
		this.cursor.fileLoc = 0;
		this.cursor.sampleSize = sampleToSize((int)curs.sample);
		this.cursor.sampleDesc = -1;
		this.cursor.isKeyFrame = false;
		this.cursor.ctts = 0;
	}

	@Override
	public void setCursorType(int cursorType)
	{
		// cursor type is ignored
	}

	@Override
	public boolean isSampleValid(long sample)
	{
		boolean isSampleValid = false;
		if (sample >= 0 && sample < sampleCount)
			isSampleValid = true;
		return isSampleValid;
	}

	@Override
	public boolean moveToSample(long sample)
	{
		boolean isSampleValid = false;
		if (sample >= 0 && sample < sampleCount)
		{
			cursor.sample = sample;
			updateCursorState(cursor);
			isSampleValid = true;
		}
		return isSampleValid; 
	}

	@Override
	public boolean movePrevSample()
	{
		boolean isSampleValid = true;
		// At the first sample the cursor stays put and false is returned.
		if (cursor.sample <= 0)
		{
			isSampleValid = false;
		}
		else
		{
			cursor.sample--;
			updateCursorState(cursor);
		}
		return isSampleValid;
	}

	@Override
	public boolean moveNextSample()
	{
		boolean isSampleValid = true;
		// With sampleCount 0 the limit is -1, so the cursor never advances.
		if (cursor.sample >= sampleCount-1)
		{
			isSampleValid = false;
		}
		else
		{
			cursor.sample++;
			updateCursorState(cursor);
		}
		return isSampleValid;
	}

	@Override
	public long getSampleCount()
	{
		return sampleCount;
	}

	@Override
	public long[] getKeyFrameTimecodes()
	{
		return null;
	}

	@Override
	public long[] getKeyFrameTimesMillis()
	{
		return null;
	}

	@Override
	public long getTimescale()
	{
		return timescale;
	}

	@Override
	public void close()
	{
		// Once sampleCount is 0, isSampleValid, moveToSample and moveNextSample all refuse.
		timescale = 0;
		sampleCount = 0;
	}

	@Override
	public int getTrackBiterate(long biterateMPS)
	{
		return 0;
	}

	/**
	 * Mutable state of the current position; fileLoc, ctts and isKeyFrame are reset to fixed
	 * values on every move.
	 */
	class Cursor
	{
		public long sample = 0;
		public long timecode = 0;
		public long fileLoc = 0;
		public boolean isKeyFrame = false;
		public int ctts = 0;
		public long sampleSize = 0;
		public long sampleDesc = 0;

		@Override
		public String toString()
		{
			// Text form for logging, with labelled sample, timecode, fileLoc and isKeyFrame.
			return Base64.toString(-75,"")+sample+JSON.regionMatches("",4)+timecode+Base64.toString(164,"")+fileLoc+JSON.regionMatches("",4)+isKeyFrame; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		}
	}
}
