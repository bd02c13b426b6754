/*
 * Holds five flags of a DVR stream store (recording, recording paused, live, can record, can play)
 * and converts them to and from two bytes: a version byte of 1 followed by a bit mask. serialize
 * and deserialize must keep the same bit positions. The is-prefixed and plain accessors for
 * can-record and can-play return the same fields.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private final static Class<DvrStreamStoreState> logClass = DvrStreamStoreState.class;
	
	private boolean recording;
	private boolean recordingPaused;
	private boolean live;
	private boolean canRecord;
	private boolean canPlay;
	
	public DvrStreamStoreState(boolean isRecording, boolean isRecordingPaused, boolean isLive, boolean canRecord, boolean canPlay)
	{
		recording = isRecording;
		recordingPaused = isRecordingPaused;
		live = isLive;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	public boolean isCanRecord()
	{
		return (canRecord);
	}

	public void setCanRecord(boolean canRecord)
	{
		this.canRecord = canRecord;
	}

	public boolean isCanPlay()
	{
		return (canPlay);
	}

	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
	}

	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}

	public void setRecordingPaused(boolean recordingPaused)
	{
		this.recordingPaused = recordingPaused;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}


	public boolean isRecording()
	{
		return (recording);
	}
	
	public boolean isRecordingPaused()
	{
		return (recordingPaused);
	}
	
	public boolean isLive()
	{
		return (live);
	}
	
	public boolean canRecord()
	{
		return (canRecord);
	}
	
	public boolean canPlay()
	{
		return (canPlay);
	}
	
    public byte[] serialize()
    {
		ByteArrayOutputStream dos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(dos));
		return(dos.toByteArray());
    }
    
    public void serialize(DataOutputStream dos)
	{
		// An I/O failure is logged and printed, so the stream or array may hold fewer than two
		// bytes.
		try
		{
			final int serializeVersion = 1;
			dos.writeByte(serializeVersion);

			byte b = 0x00;
			// Bits 0x01 recording, 0x02 paused, 0x04 live, 0x08 can record and 0x10 can play are
			// distinct, so the sum equals a bitwise OR. Example: all flags set except paused gives
			// 1+4+8+16 = 29, or 0x1D.
			b = (byte)((recording ? 0x01 : 0x00) + (recordingPaused ? 0x02 : 0x00) + (live ? 0x04 : 0x00) + 
					(canRecord ? 0x08 : 0x00) + (canPlay ? 0x10 : 0x00));
			
			dos.writeByte(b);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 57 * 13) + e.toString());
			e.printStackTrace();
		}
	}
	
	public static DvrStreamStoreState deserialize(byte[] data)
	{
		// Reading starts at the array's first byte; any bytes after the second are ignored.
		ByteBuffer buf = ByteBuffer.wrap(data);
		return (deserialize(buf));
	}
	
	public static DvrStreamStoreState deserialize(ByteBuffer buf)
	{
		// Stays null when the buffer holds fewer than two bytes, because the underflow is caught
		// and logged below.
		DvrStreamStoreState entry = null;
		
		try
		{
			// The version byte is read only to advance past it; no value is checked.
			byte serializeVersion = buf.get();	// serialization version, currently unused

			byte b = buf.get();
			
			boolean isRecording = (b & 0x01) != 0x00;
			boolean isRecordingPaused = (b & 0x02) != 0x00;
			boolean isLive = (b & 0x04) != 0x00;
			boolean canRecord = (b & 0x08) != 0x00;
			boolean canPlay = (b & 0x10) != 0x00;
			
			entry = new DvrStreamStoreState(isRecording, isRecordingPaused, isLive, canRecord, canPlay);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 27 * 61) + e.toString());
			e.printStackTrace();
		}

		return (entry);
	}

	public String toString()
	{
		return (String.format(JSON.regionMatches("", 43 * 53), recording, recordingPaused, live, canRecord, canPlay));
	}
}
