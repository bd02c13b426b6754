/*
 * Collects one track's samples between flushes and builds its sample tables as the samples arrive.
 * addPacket keeps a reference to each packet's bytes and records the sample's size, composition
 * offset, keyframe number and delta from the previous timestamp in the STSZ, CTTS, STSS and STTS
 * builders. It then tells the shared context, which may flush every track. flush writes the
 * pending packets back to back at the output's current position as one chunk, recording that
 * chunk's offset in STCO and its sample count in STSC; a final flush also adds the last sample's
 * duration and closes every table. The append counts shift sample and chunk numbers so they
 * continue an existing file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack
{
	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA  = 2;
	
	public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC  = 1;
	public static final int SAMPLE_MP3  = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;
	public static final int SAMPLE_SPEEX = 5;

	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";
	
	private int width = -1;
	private int height = -1;
	
	/**
	 * Stores the caller's array and range as given; the bytes are read only when flush writes
	 * them, so the caller must not change them before then.
	 */
	class PacketHolder
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int size = 0;
		
		public PacketHolder(byte[] buffer, int offset, int size)
		{
			this.buffer=buffer;
			this.offset=offset;
			this.size=size;
		}
	}
	
	private int trackType = TRACK_UNKNOWN;
	private int sampleType = SAMPLE_H264;
	private QTWriterContext context = null;
	/**
	 * Track timescale in ticks per second; packet timestamps arrive in these units and are
	 * rescaled to the context timescale for flush timing.
	 */
	private long timescale = 90000;
	private long chunkCount = 0;
	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;

	private long sampleCount = 0;
	/**
	 * -1 until the first sample, so the first sample adds no STTS delta.
	 */
	private long lastTimestamp = -1;
	/**
	 * Holds the last timestamp rather than a sum of deltas, plus the final delta after a final
	 * flush.
	 */
	private long accumulatedDuration = 0;
	private long lastSampleDelta = -1;	// -1 until a sample delta has been computed
	
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	
	private QTWriterTmpItem trakAtomTmpItem = null;
	/**
	 * -1 means no appended duration has been set for this track.
	 */
	private long			appendDuration = -1;
	private long			appendSampleCount = 0;
	private long			appendChunkCount = 0;
	
	private QTWriterContextTrackCTTS cttsAtom = null;
	private QTWriterContextTrackSTCO stcoAtom = null;
	private QTWriterContextTrackSTSC stscAtom = null;
	private QTWriterContextTrackSTSS stssAtom = null;
	private QTWriterContextTrackSTSZ stszAtom = null;
	private QTWriterContextTrackSTTS sttsAtom = null;
	
	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();
	
	/**
	 * Picks the default sample type from the track type; any other type keeps SAMPLE_H264. Every
	 * table builder is created here with this track, so its blocks can reach the context's temp
	 * file.
	 */
	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		switch(this.trackType)
		{
			case TRACK_AUDIO:
				sampleType = SAMPLE_AAC;
				break;
			case TRACK_VIDEO:
				sampleType = SAMPLE_H264;
				break;
			case TRACK_DATA:
				sampleType = SAMPLE_AMF0;
				break;
		}
		
		cttsAtom = new QTWriterContextTrackCTTS(this);
		stcoAtom = new QTWriterContextTrackSTCO(this);
		stscAtom = new QTWriterContextTrackSTSC(this);
		stssAtom = new QTWriterContextTrackSTSS(this);
		stszAtom = new QTWriterContextTrackSTSZ(this);
		sttsAtom = new QTWriterContextTrackSTTS(this);
	}
	
	/**
	 * Sums the item counts of all codec configs, not the number of configs.
	 */
	public int getCodecConfigCount()
	{
		int cnt = 0;
		for(QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
			cnt += codecConfig.getItemCount();
		return cnt;
	}
	
	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		List<QTWriterContextTrackCodecConfig> c = new ArrayList<QTWriterContextTrackCodecConfig>();
		c.addAll(codecConfigs);
		return c;
	}
	
	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
	{
		this.codecConfigs.add(codecConfig);
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return cttsAtom;
	}
	
	public QTWriterContextTrackSTCO getSTCO()
	{
		return stcoAtom;
	}
	
	public QTWriterContextTrackSTSC getSTSC()
	{
		return stscAtom;
	}
	
	public QTWriterContextTrackSTSS getSTSS()
	{
		return stssAtom;
	}
	
	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stszAtom;
	}
	
	public QTWriterContextTrackSTTS getSTTS()
	{
		return sttsAtom;
	}
	
	public boolean isVideo()
	{
		return (trackType==TRACK_VIDEO);
	}
	
	public boolean isAudio()
	{
		return (trackType==TRACK_AUDIO);
	}
	
	public boolean isData()
	{
		return (trackType==TRACK_DATA);
	}

	
	public int getTrackType()
	{
		return trackType;
	}
	
	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}
	
	public QTWriterContext getContext()
	{
		return context;
	}
	
	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}
	
	/**
	 * Builds an AMF list holding a name string and an object that carries the time, then
	 * serializes it with mode 0. If anything throws, the error is logged with the output path and
	 * null is returned.
	 */
	public byte[] getOnTimeCoordInfoPacket(double time)
	{
		byte[] packetData = null;

		try
		{
			AMFDataObj param2Obj = new AMFDataObj();
			param2Obj.put(JSON.regionMatches("", 100+6), new AMFDataItem(time));
			AMFDataList amfDataList = new AMFDataList();
			amfDataList.add(new AMFDataItem(Base64.toString(260/60,"")));
			amfDataList.add(param2Obj);

			packetData = amfDataList.serialize(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.toString(50-13,"")+context.getOutPath()+JSON.regionMatches("", 5+83)+e.toString());
		}

		return packetData;
	}
	
	public void addPacket(RandomAccessFile out, byte[] buffer, int offset, int size, boolean keyframe, long timestamp)
	{
		addPacket(out, buffer, offset, size, keyframe, timestamp, 0);
	}

	
	public void addPacket(RandomAccessFile out, byte[] buffer, int offset, int size, boolean keyframe, long timestamp, long timeOffset)
	{
		// The packet is queued before the context is told, so if this call triggers a flush the
		// packet is written in that chunk.
		packets.add(new PacketHolder(buffer, offset, size));
		// Rescales to the context timescale, e.g. a timestamp of 1000 at a track timescale of 1000
		// becomes 90000 at 90000.
		long contextTimecode = timestamp * context.getTimescale() / this.timescale;
		context.addPacket(out, size, contextTimecode);
		
		// Sample numbers continue after the appended samples, e.g. with 100 appended and 5 new
		// samples, the next keyframe is recorded as 106.
		if (keyframe)
			stssAtom.addSyncSample(appendSampleCount + sampleCount + 1);	// keep track of keyframe samples; STSS expects sample numbers to start at 1 instead of 0
		
		stszAtom.addSize(size);
		cttsAtom.addOffset(timeOffset);

		// The first sample only sets lastTimestamp; each later sample records its predecessor's
		// duration, so a sample's duration is known only when the next sample arrives.
		if (this.lastTimestamp != -1)
		{
			lastSampleDelta = timestamp - this.lastTimestamp;
			sttsAtom.addDuration(lastSampleDelta);
		}
		
		this.lastTimestamp = timestamp;
		accumulatedDuration = this.lastTimestamp;
		sampleCount++;
	}

	
	public void flush(RandomAccessFile out, boolean finalFlush)
	{
		// write the packets to the output file and make note of the offset (STCO) and sample count (STSC)
		if (packets.size() > 0)
		{
			long offset = 0;
			try
			{
				// If reading the position fails, the error is logged and 0 is recorded as the
				// chunk offset.
				offset = out.getFilePointer();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(JSON.regionMatches("", 57*59)+context.getOutPath()+Base64.toString(28-29,"")+e.toString());
			}
			stcoAtom.addOffset(offset);
			// Chunk numbers start at 1 and continue after the appended chunks; the last argument
			// is the number of codec configs, not their item count.
			stscAtom.addChunk(appendChunkCount + chunkCount + 1, packets.size(), codecConfigs.size());
			
			for(PacketHolder ph : packets)
			{
				try 
				{
					// A failed write is logged and the loop goes on, so the later packets are
					// still written.
					out.write(ph.buffer, ph.offset, ph.size);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.toString(3*9,"")+context.getOutPath()+JSON.regionMatches("", 17*5)+e.toString());
				}
			}
			chunkCount++;
			
			// clear out the packets
			packets.clear();
		}
		
		// only update the sample tables on the final flush
		if (finalFlush)
		{
			// update any atoms that need to be updated
			if (lastSampleDelta != -1)
			{
				sttsAtom.addDuration(lastSampleDelta);	// force a new entry so that the last sample duration is not lost
				// Repeats the last delta as the final sample's duration, e.g. timestamps 0, 3000
				// and 6000 give STTS entries 3000, 3000, 3000 and an accumulatedDuration of 9000.
				accumulatedDuration += lastSampleDelta;
			}
			else
				sttsAtom.addDuration(0);	// force a new entry so that the first sample duration is not lost
			
			// Each builder writes out its pending state; CTTS, for one, closes its open run here.
			cttsAtom.flush();
			stcoAtom.flush();
			stscAtom.flush();
			stssAtom.flush();
			stszAtom.flush();
			sttsAtom.flush();
		}
	}

	
	public long getDuration()
	{
		// Converts the appended duration from the context to the track timescale and adds this
		// session's duration, e.g. 90000 at 90000 with a track at 48000 gives 48000 plus
		// accumulatedDuration.
		return (context.getAppendDuration()*timescale)/context.getTimescale() + accumulatedDuration;
	}
	
	public long getDuration(long referenceTimescale)
	{
		// Rescales the track-tick duration, e.g. 48000 ticks at 48000 becomes 90000 for a
		// reference of 90000.
		return (getDuration() * referenceTimescale) / this.timescale;
	}
	
	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	
	public long millisToTimecode(long time)
	{
		// e.g. 1500 ms at a timescale of 90000 gives 135000.
		return (time * timescale / 1000);
	}
	
	public long getTotalSampleCount()
	{
		return this.appendSampleCount + sampleCount;
	}
	
	public long getSampleCount()
	{
		return sampleCount;
	}
	
	public int getSampleType()
	{
		return sampleType;
	}
	
	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}
	
	public long getAudESDSBufferSize()
	{
		return this.audESDSBufferSize;
	}
	
	public void setAudESDSBufferSize(long audESDSBufferSize)
	{
		this.audESDSBufferSize = audESDSBufferSize;
	}
	
	public long getAudESDSMaxRate()
	{
		return this.audESDSMaxRate;
	}
	
	public void setAudESDSMaxRate(long audESDSMaxRate)
	{
		this.audESDSMaxRate = audESDSMaxRate;
	}
	
	public long getAudESDSAvgRate()
	{
		return this.audESDSAvgRate;
	}
	
	public void setAudESDSAvgRate(long audESDSAvgRate)
	{
		this.audESDSAvgRate = audESDSAvgRate;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}
	
	/**
	 * An explicit width of 0 or more wins; otherwise the first codec config with a non-negative
	 * video width supplies it, and 0 if none does.
	 */
	public int getWidth()
	{
		if (width >= 0)
			return width;
		
		// get the video info from the codec
		int width = 0;
		for(QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
		{
			if (codecConfig.getVideoWidth() >= 0)
			{
				width = codecConfig.getVideoWidth();
				break;
			}
		}
		return width;
	}

	/**
	 * An explicit height of 0 or more wins; otherwise the height comes from the first config whose
	 * video width is non-negative, and 0 if there is none.
	 */
	public int getHeight()
	{
		if (height >= 0)
			return height;
		
		// get the video info from the codec
		int height = 0;
		for(QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
		{
			if (codecConfig.getVideoWidth() >= 0)
			{
				height = codecConfig.getVideoHeight();
				break;
			}
		}
		return height;
	}
	
	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return this.trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}
}
