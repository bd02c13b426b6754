/*
 * Holds the shared state for writing one QuickTime/MP4-style file: the track list, the movie
 * timescale, the creation time, a scratch buffer and the temp file that track sample tables spill
 * into. Tracks are created on demand by type. Each track reports its packets through addPacket
 * here, and once the context timecode has moved flushInterval past the last flush, every track is
 * flushed so its buffered samples land in the output as a chunk. flush(out) ends writing with a
 * final flush that also closes each track's sample tables. The append fields record where an
 * existing file's mdat and moov sit, so new samples and durations can extend that file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext
{
	
	public static final long MAXVERSIONZERO_VALUE = (long)Integer.MAX_VALUE + (long)Integer.MAX_VALUE+2;
	
	/**
	 * Scratch buffer returned as-is by getWorkBuffer, so all callers share one array and its
	 * contents do not survive between uses.
	 */
	private byte[]				workBuffer			= new byte[64];
	private String				majorBrand			= Base64.toString(80+94,"");
	private int					majorBrandVersion	= 0;
	private String[]			compatibleBrands	= new String[] {Base64.toString(602/152,""), Base64.toString(-53-24,""), Base64.toString(1176/196,"")};

	private Map<Integer,QTWriterContextTrack> tracksByType = new HashMap<Integer,QTWriterContextTrack>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	/**
	 * Stack of file positions; pushStartLoc and popStartLoc calls must nest so each pop returns
	 * its matching push, and popping an empty stack throws EmptyStackException.
	 */
	private Stack<Long> startLocs = new Stack<Long>();
	/**
	 * Movie timescale in ticks per second. flushInterval copies this starting value, giving one
	 * second between flushes, and setTimescale does not change it.
	 */
	private long 				timescale			= 90000;
	private long				creationTime		= 0;
	/**
	 * -1 means no mdat position has been set.
	 */
	private long	 			mdatLocation		= -1;

	/**
	 * -1 until the first packet, which seeds it with that packet's timecode.
	 */
	private long lastFlushTime = -1;
	private long flushInterval = timescale;
	
	private RandomAccessFile tmpOut = null;
	
	private boolean appending = false;
	private QTWriterTmpItem moovAtomTmpItem = null;
	/**
	 * The -1 offsets mean unknown; isAppendLoaded and isMoovAboveMDat need both offsets set.
	 */
	private long	mdatAppendOffset 	= -1;
	private QTAtom	mdatAppendAtom		= null;
	private long	moovAppendOffset 	= -1;
	private long	appendDuration		= 0;
	
	private boolean	debugLog		= false;
	private String	outPath			= "";
	
	private int highestAtomVersion = 0;
	
	public QTWriterContext()
	{
		debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled(); 
		creationTime = new Date().getTime();
		// Converts milliseconds to seconds and adds a fixed offset, so the value counts from the
		// epoch that QuickTime time fields use rather than Java's.
		creationTime = (int)(creationTime/1000) + 2082844800L;
	}
	
	public void updateHighestAtomVersion(int atomVersion)
	{
		if (atomVersion > highestAtomVersion)
			highestAtomVersion = atomVersion;
	}
	
	public void setIsAppend(boolean appending)
	{
		this.appending = appending;
	}

	public boolean isAppend()
	{
		return appending;
	}
	
	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}
	
	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public long getTime()
	{
		return creationTime;
	}
	
	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}
	
	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}
	
	public String getMajorBrand()
	{
		return majorBrand;
	}
	
	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}
	
	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return new ArrayList<QTWriterContextTrack>(tracks);
	}
	
	/**
	 * Replaces any earlier track of the same type in the map but still appends to the list, so two
	 * tracks of one type both show in getTracks while lookups and flushes see only the last one.
	 */
	public void addTrack(QTWriterContextTrack track)
	{
		Integer trackKey = new Integer(track.getTrackType());
		tracksByType.put(trackKey, track);
		tracks.add(track);
	}

	/**
	 * Creates and registers a track the first time a type is asked for, so later calls return the
	 * same object.
	 */
	public QTWriterContextTrack getTrack(int trackType)
	{
		Integer trackKey = new Integer(trackType);
		QTWriterContextTrack track = tracksByType.get(trackKey);
		if (track == null)
		{
			track = new QTWriterContextTrack(this, trackType);
			tracksByType.put(trackKey, track);
			tracks.add(track);
		}
		return track;
	}
	
	/**
	 * timecode is in the context timescale and size is not used. With flushInterval 90000, a first
	 * packet at 0 sets lastFlushTime to 0; a packet at 90000 then triggers a non-final flush of
	 * every track and moves lastFlushTime to 90000.
	 */
	public void addPacket(RandomAccessFile out, long size, long timecode)
	{
		if (lastFlushTime < 0) lastFlushTime = timecode;
		
		if(timecode - lastFlushTime >= flushInterval)
		{
			// flush context
			flush(out, false);
			
			// reset flush interval
			lastFlushTime = timecode;
		}
	}
	
	public void flush(RandomAccessFile out)
	{
		flush(out, true);
	}
	
	public void flush(RandomAccessFile out, boolean finalFlush)
	{
		// Walks the map values, so tracks are flushed in HashMap order, not insertion order.
		for(QTWriterContextTrack track : tracksByType.values())
			track.flush(out, finalFlush);
	}
	
	public void pushStartLoc(long startLoc)
	{
		startLocs.push(startLoc);
	}

	public long popStartLoc()
	{
		return startLocs.pop();
	}
	
	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	

	/**
	 * Longest track duration, each converted to the context timescale; 0 when there are no tracks.
	 */
	public long getDuration()
	{
		long maxDuration = 0;
		
		// loop over each track and get the highest value
		for(QTWriterContextTrack track : tracksByType.values())
		{
			long compDur = track.getDuration(timescale);
			if (compDur > maxDuration) maxDuration = compDur;
		}
		return maxDuration;
	}
	
	/**
	 * One more than the number of track types held, e.g. 3 when video and audio tracks exist.
	 */
	public int getNextTrackId()
	{
		return tracksByType.size()+1;
	}
	
	public long getMdatLocation()
	{
		return mdatLocation;
	}
	
	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}
	
	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return this.moovAtomTmpItem;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
	
	public long getMdatAppendOffset()
	{
		return this.mdatAppendOffset;
	}
	
	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public long getMoovAppendOffset()
	{
		return this.moovAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}
	
	public boolean isAppendLoaded()
	{
		return (moovAppendOffset != -1 && mdatAppendOffset != -1);
	}

	public boolean isMoovAboveMDat()
	{
		// True only when both offsets are known and the moov starts before the mdat.
		return (moovAppendOffset != -1 && mdatAppendOffset != -1 && moovAppendOffset < mdatAppendOffset);
	}
	
	public long getAppendDuration()
	{
		return this.appendDuration;
	}
	
	/**
	 * Converts appendDuration from ticks to milliseconds, e.g. 180000 at 90000 gives 2000; a zero
	 * timescale returns 0 rather than dividing by zero.
	 */
	public long getAppendDurationMillis()
	{
		if (timescale != 0)
			return (this.appendDuration*1000)/timescale;
		return 0;
	}
	
	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}
	
	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	
	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}
	
	public String getOutPath()
	{
		return outPath;
	}
	
	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}
	
	public int getHighestAtomVersion()
	{
		return this.highestAtomVersion;
	}
}
