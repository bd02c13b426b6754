/*
 * Represents a track atom: it holds the mdia, udta and tkhd child atoms that callers set, answers
 * media type, track id and language queries from them, and serves per-sample PlayReady encryption
 * info. PlayReady index regions are registered under a sample number in a sorted map.
 * getPlayReadySampleInfo picks the region for a sample, walks its variable-length entries in the
 * file through the caller's reader, and keeps a cursor so that consecutive sample numbers are read
 * without searching again. The mdia atom must be set before getLanguageStr is called.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	/**
	 * Language strings indexed directly by small mdia language values in getLanguageStr; empty
	 * entries yield an empty language string.
	 */
	static String[] languages = { JSON.regionMatches("", 257/41), JSON.regionMatches("", 27*49), JSON.regionMatches("", 564/89), JSON.regionMatches("", 61*27), JSON.regionMatches("", 32+83), JSON.regionMatches("", 27*43), Base64.toString(33*37,""), JSON.regionMatches("", 51+111),
			Base64.toString(-40-(-64),""), JSON.regionMatches("", -5-20), JSON.regionMatches("", 938/178), Base64.toString(18-(-49),""), JSON.regionMatches("", 98-68), Base64.toString(97+110,""), Base64.toString(10-21,""), Base64.toString(47-23,""), JSON.regionMatches("", 19*61), JSON.regionMatches("", 1653/245),
			Base64.toString(-38-(-2),""), JSON.regionMatches("", 776/232), JSON.regionMatches("", 24+1), Base64.toString(37*7,""), Base64.toString(35*15,""), Base64.toString(84+86,""), JSON.regionMatches("", 30+46), JSON.regionMatches("", 35*37), Base64.toString(223/54,""),
			Base64.toString(23*41,""), Base64.toString(29*33,""), "", Base64.toString(-53-3,""), "", Base64.toString(48+79,""), JSON.regionMatches("", 33+65), "", Base64.toString(17+69,""), JSON.regionMatches("", -26-(-60)), JSON.regionMatches("", 45*51), JSON.regionMatches("", 3*29),
			Base64.toString(25+105,""), JSON.regionMatches("", 850/189), JSON.regionMatches("", 636/161), JSON.regionMatches("", 98-11), JSON.regionMatches("", 5-(-62)), JSON.regionMatches("", 85-52), Base64.toString(5*21,""), Base64.toString(784/146,""), JSON.regionMatches("", 395/67),
			JSON.regionMatches("", 13+39), Base64.toString(32+46,""), Base64.toString(799/250,""), Base64.toString(31-(-25),""), Base64.toString(103+60,""), JSON.regionMatches("", 740/205), JSON.regionMatches("", 31*41), Base64.toString(663/174,""), JSON.regionMatches("", 25+86),
			Base64.toString(12-24,""), "", JSON.regionMatches("", 60-37), Base64.toString(67-53,""), JSON.regionMatches("", 63*23), JSON.regionMatches("", 917/153), JSON.regionMatches("", 13*45), Base64.toString(25*11,""), Base64.toString(388/77,""), Base64.toString(55-42,""),
			Base64.toString(43*13,""), JSON.regionMatches("", 546/108), Base64.toString(915/157,""), Base64.toString(63-60,""), JSON.regionMatches("", 114+44), Base64.toString(43*25,""), JSON.regionMatches("", 65+20), Base64.toString(15-10,""), JSON.regionMatches("", -64-57),
			"", Base64.toString(11*63,""), Base64.toString(15-17,""), JSON.regionMatches("", 664/136), Base64.toString(79+25,""), Base64.toString(696/114,""), Base64.toString(732/125,""), JSON.regionMatches("", 68+124), Base64.toString(693/126,""), Base64.toString(24-25,""),
			Base64.toString(55-(-26),""), JSON.regionMatches("", 1488/213), Base64.toString(30+99,""), Base64.toString(5*9,""), "", JSON.regionMatches("", -49-38), "", Base64.toString(37*27,""), Base64.toString(46-28,""),
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", JSON.regionMatches("", 48-(-6)), JSON.regionMatches("", 23+110), JSON.regionMatches("", 20-13), Base64.toString(31+41,""), JSON.regionMatches("", 579/163), Base64.toString(-36-(-56),""),
			JSON.regionMatches("", -1-43), JSON.regionMatches("", -64-62), JSON.regionMatches("", 23*23), JSON.regionMatches("", 414/115), JSON.regionMatches("", 94-84) };

	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;

	/**
	 * Keyed by the sample number an index region starts at, kept sorted so getPlayReadySampleInfo
	 * can use tailMap and headMap to find the nearest region at or below a sample.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();

	private int trackId = 0;
	private int trackIndex = 0;

	/**
	 * Entries are kept in the order addEditListEntry is called.
	 */
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
	
	/**
	 * Cursor shared by getPlayReadySampleInfo and reset: the sample whose entry starts at
	 * currentPos inside currentIndex's region; -1, -1 and null mean no cursor, which forces a
	 * fresh map lookup on the next call.
	 */
	private long currentSample = -1;
	private long currentPos = -1;
	private PlayReadySampleIndex currentIndex = null;

	public QTAtomtrak(String name, long offset, long size, long headerSize)
	{
		super(name, offset, size, headerSize);
	}

	public QTAtomtrak(QTAtom qtAtom)
	{
		super(qtAtom.type, qtAtom.offset, qtAtom.size, qtAtom.headerSize);
	}

	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}
	
	public void addEditListEntry(QTEditListEntry editListEntry)
	{
		this.editListEntries.add(editListEntry);
	}

	public String getMinfType()
	{
		if (mdiaAtom != null)
			return mdiaAtom.getMinfType();
		// Fallback type when no mdia atom is set, so isVideo and isAudio test this fixed string
		// instead.
		return Base64.toString(6-21,"");
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public boolean isVideo()
	{
		// Membership test against the video minf types listed on QTAtommoov; a new list view is
		// built on each call.
		return Arrays.asList(QTAtommoov.MINFTYPES_VIDEO).contains(getMinfType());
	}

	public boolean isAudio()
	{
		return Arrays.asList(QTAtommoov.MINFTYPES_AUDIO).contains(getMinfType());
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	public long getTrackId()
	{
		// The id comes from the tkhd atom, not from the trackId field; -1 means no tkhd atom has
		// been set.
		if (tkhdAtom != null)
			return tkhdAtom.getTrackId();
		return -1;
	}

	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	public void addPlayReadyIndex(long sampleNum, PlayReadySampleIndex playReadySampleIndex)
	{
		// Recreates the map if it has been nulled; putting an existing sample number replaces that
		// key's previous index.
		if (playReadyIndexes == null)
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();

		playReadyIndexes.put(new Long(sampleNum), playReadySampleIndex);
	}
	
	/**
	 * Drops the cursor so the next lookup searches the map again.
	 */
	private final void reset()
	{
		currentSample = -1;
		currentPos = -1;
		currentIndex = null;
	}	

	public boolean isPlayReadySampleInfo()
	{
		if (playReadyIndexes == null)
			return false;
		// True only once at least one index region has been added.
		if (playReadyIndexes.size() <= 0)
			return false;
		return true;
	}

	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader in, long sampleNum)
	{
		if (playReadyIndexes == null)
			return null;
		if (playReadyIndexes.size() <= 0)
			return null;

		PlayReadySampleInfo playReadySampleInfo = null;
		try
		{
			// Scratch buffer reused for the 2-byte subsample count and for the 2- and 4-byte
			// subsample lengths.
			byte lenSubSampleBytes[] = new byte[4];
			
			// A matching cursor means the previous call read the sample just before this one, so
			// the search and the walk are skipped.
			if (sampleNum != currentSample)
			{
				long foundSampleNum = -1;
				SortedMap<Long, PlayReadySampleIndex> map = null;
				PlayReadySampleIndex found = null;
				map = playReadyIndexes.tailMap(new Long(sampleNum));
				// Picks the region starting exactly at sampleNum, else the nearest one starting
				// below it, else the first region even though it starts above; e.g. keys 0 and 100
				// with sampleNum 150 choose 100.
				if (map.size() > 0 && map.firstKey().longValue() == sampleNum)
				{
					foundSampleNum = map.firstKey().longValue();
					found = map.get(map.firstKey());
				}
				else
				{
					map = playReadyIndexes.headMap(new Long(sampleNum));
					if (map.size() > 0)
					{
						foundSampleNum = map.lastKey().longValue();
						found = map.get(map.lastKey());
					}
					else
					{
						// Here every key is above sampleNum, so the walk below cannot reach it and
						// runs until the region's end.
						foundSampleNum = playReadyIndexes.firstKey().longValue();
						found = playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}
				if (found != null)
				{
					currentSample = foundSampleNum;
					currentIndex = found;
					currentPos = currentIndex.getFilePos();
					int flags = currentIndex.getFlags();
					int ivSize = currentIndex.getIvSize();
					
					// get the current sample index info
					in.seek(currentPos);
					long offset = 0;
					// Skips one entry per sample from the region start: ivSize IV bytes, then with
					// flag 0x02 a 2-byte count plus 6 bytes per subsample. Example: ivSize 8 with
					// 2 subsamples gives 8+2+12 = 22 bytes, so from region 100, sample 102 starts
					// 44 bytes in if both earlier samples have 2 subsamples.
					while (currentSample != sampleNum)
					{			
						offset += ivSize;
						in.seek(currentPos+offset);
						if ((flags & 0x02) == 0x02) 
						{
							in.read(lenSubSampleBytes, 0, 2);
							int numEntries = BufferUtils.byteArrayToInt(lenSubSampleBytes, 0, 2);
							offset += 2 + (numEntries * 6);
						}
						in.seek(currentPos+offset);					
						// Stops at the region's end; currentSample then stays short of sampleNum
						// and the warning branch below runs.
						if (in.getFilePointer() >= (currentIndex.getFilePos()+currentIndex.getSize()))
							break;
						currentSample++;
					}
					
					// currentPos now points at the entry for currentSample.
					currentPos += offset;					
				}			
			}
				
			if (sampleNum == currentSample)
			{
				playReadySampleInfo = new PlayReadySampleInfo();
				playReadySampleInfo.algorithmID = currentIndex.getAlgorithmID();
				playReadySampleInfo.isLocalKeyId = currentIndex.isLocalKeyId();
				playReadySampleInfo.ivSize = currentIndex.getIvSize();
				playReadySampleInfo.keyID = currentIndex.getKeyID(); 
				playReadySampleInfo.iv = new byte[playReadySampleInfo.ivSize];
				
				// Reads the entry in the layout the walk skipped: the IV, then an optional
				// subsample count followed by pairs of clear and encrypted byte counts.
				in.seek(currentPos);
				in.read(playReadySampleInfo.iv, 0, playReadySampleInfo.iv.length);
				int flags = currentIndex.getFlags();
				if ((flags & 0x02) == 0x02) 
				{
					in.read(lenSubSampleBytes, 0, 2);
					int numEntries = BufferUtils.byteArrayToInt(lenSubSampleBytes, 0, 2);
					if (numEntries > 0)
					{
						playReadySampleInfo.subSample = new PlayReadySubSampleInfo[numEntries];
						for(int i=0; i<numEntries; i++)
						{
							playReadySampleInfo.subSample[i] = new PlayReadySubSampleInfo();
							in.read(lenSubSampleBytes, 0, 2);
							playReadySampleInfo.subSample[i].bytesClear = BufferUtils.byteArrayToInt(lenSubSampleBytes, 0, 2);
							in.read(lenSubSampleBytes, 0, 4);
							playReadySampleInfo.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(lenSubSampleBytes, 0, 4); 
						}
					}
				}		
				
				// At the region's end the cursor is dropped, since the next sample lies in another
				// region; otherwise it advances one entry so a call for sampleNum+1 reads straight
				// on.
				if (in.getFilePointer() >= (currentIndex.getFilePos()+currentIndex.getSize()))
					reset();					
				else
				{
					currentPos = in.getFilePointer();
					currentSample++;					
				}
			}
			else
			{
				// No entry for sampleNum was reached, so the cursor is dropped and null is
				// returned.
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(JSON.regionMatches("", 101-41)+sampleNum+Base64.toString(85+109,""));
				reset();					
			}
		}
		catch(Exception ex)
		{
			// Read errors are logged here and not rethrown.
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.toString(-50-49,"")+ex.toString());
			ex.printStackTrace();
		}

		return playReadySampleInfo;
	}
	
	public String getLanguageStr()
	{
		String lang = "";
		
		int i = 0;
		// Requires the mdia atom to be set; it is dereferenced without a null check.
		int chLang = getMdiaAtom().getLanguage();
		// Values above 0x8A are decoded as packed letters; smaller ones index the languages table,
		// and values past its end give an empty string.
		if (chLang > 0x8A)
		{
			// packed ISO-639-2/T code: three 5-bit letters offset by 0x60
			i = 2;
			int count = 3;
			byte[] languageBytes = new byte[count];
			while (count-- > 0)
			{
				// Fills from the last letter backwards, low 5 bits first; e.g. 0x15C7 yields 7, 14
				// and 5, which become g, n and e, giving eng.
				languageBytes[i--] = (byte)(0x60 + (chLang & 0x1f));
				chLang >>= 5;
			}

			lang = new String(languageBytes);
		}
		else if (chLang < languages.length)
			lang = languages[chLang];
		
		return lang;
	}

}
