/*
 * Turns a MediaStream into a recording stream by forwarding publishing, packet and codec calls to
 * a RecordReceiver built in the constructor. For each media type, the add and get-missing methods
 * copy the current timecode and packet size fields under the inherited lock. They then hand that
 * copy to the receiver outside the lock. init configures two receiver flags from stream properties
 * and then initialises the receiver. length and size report the parent's values while playing and
 * the receiver's values otherwise.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	private RecordReceiver recordReceiver = null;
	
	
	public MediaStreamRecord()
	{
		super();
		recordReceiver = new RecordReceiver(this);
	}
	
	@Override
	public void init(MediaStreamMap streamMap, int streamType, WMSProperties wmsProperties)
	{
		super.init(streamMap, streamType, wmsProperties);

		// Both flags fall back to false when the property is absent; the property keys are
		// produced by Base64.toString.
		boolean versionFile = getProperties().getPropertyBoolean(Base64.toString(7 * 9, ""), false);
		boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean(Base64.toString(-63 - -6, ""), false);

		recordReceiver.setVersionFile(versionFile);
		recordReceiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		recordReceiver.init();
	}
	
	/**
	 * The body is empty, so reset leaves the inherited state untouched; publish reaches the parent
	 * reset directly through super.reset().
	 */
	@Override
	public void reset()
	{
	}
	
	public void resetRecord()
	{
		recordReceiver.resetRecord();
	}
	
	public void addVideoData(byte[] data, int pos, int size)
	{
		long timecode = 0L;
		int packetSize = 0;
		// The timecode and size are read together under the lock so they form one consistent pair,
		// while the slower receiver call runs without holding the lock.
		synchronized(lock)
		{
			timecode = videoTC;
			packetSize = videoSize;
		}
		
		recordReceiver.addVideoData(data, pos, size, packetSize, timecode);
	}

	public void addDataData(byte[] data, int pos, int size)
	{
		long timecode = 0L;
		int packetSize = 0;
		synchronized(lock)
		{
			timecode = dataTC;
			packetSize = dataSize;
        }
		
		recordReceiver.addDataData(data, pos, size, packetSize, timecode);
	}

	public void addAudioData(byte[] data, int pos, int size)
	{
		long timecode = 0L;
		int packetSize = 0;
		synchronized(lock)
		{
			timecode = audioTC;
			packetSize = audioSize;
		}
		
		recordReceiver.addAudioData(data, pos, size, packetSize, timecode);
	}
	
	public int getAudioMissing()
	{
		int packetSize = 0;
		synchronized(lock)
		{
			packetSize = audioSize;
		}
		// The audio size snapshot is taken under the lock, and the receiver works out the missing
		// count from it.
		return recordReceiver.getAudioMissing(packetSize);
	}
	
	public int getVideoMissing()
	{
		int packetSize = 0;
		synchronized(lock)
		{
			packetSize = videoSize;
		}
		return recordReceiver.getVideoMissing(packetSize);
	}
	
	public int getDataMissing()
	{
		int packetSize = 0;
		synchronized(lock)
		{
			packetSize = dataSize;
		}
		return recordReceiver.getDataMissing(packetSize);
	}

	public void publish()
	{
		// The receiver publishes before the parent state is reset, and this path skips the empty
		// override above.
		recordReceiver.publish();
		super.reset();
	}
	
	public void trim()
	{
	}
	
	public boolean play()
	{
		return false;
	}
	
	public void resetNoLookup()
	{
	}
	
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Receiver logging values are refreshed only outside play mode, matching length and size
		// below.
		if (!isPlay())
			recordReceiver.updateLoggingValues();
	}
	
	public double length()
	{
		if (isPlay()){
			return super.length();
		}
		return recordReceiver.length();
	}
	
	public long size()
	{
		if (isPlay()){
			return super.size();
		}
		return recordReceiver.size();
	}

	public void startPublishing()
	{
		recordReceiver.startPublishing();
	}
	public void stopPublishing()
	{
		recordReceiver.stopPublishing();
	}
	
	public void setVersionFile(boolean versionFile)
	{
		this.recordReceiver.setVersionFile(versionFile);
	}

	public void startAudioPacket()
	{
		this.recordReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		this.recordReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		this.recordReceiver.startDataPacket();
	}
	
	public int getPublishVideoCodecId()
	{
		return recordReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return recordReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodec)
	{
		recordReceiver.setVideoCodecId(videoCodec);
	}

	public void setPublishAudioCodecId(int audioCodec)
	{
		recordReceiver.setAudioCodecId(audioCodec);
	}

}
