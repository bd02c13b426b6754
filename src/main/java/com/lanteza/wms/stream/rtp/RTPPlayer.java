/*
 * Buffers and paces packets for RTP play. For file playback, peekVODPackets reads ahead from the
 * media reader into vodPackets and getVODPackets releases them by wall-clock time. For live
 * playback, getLivePackets returns the source packets not yet seen, by sequence number. All state
 * is guarded by lock.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.util.ArrayList;
import java.util.List;

public class RTPPlayer
{
	private Object lock = new Object();
	private PlaylistCursor cursor = new PlaylistCursor();
	private long[] sentStats = new long[8];
	private List<AMFPacket> vodPackets = new ArrayList<AMFPacket>();
	private long vodStartTime = -1;
	private long vodStartTC = 0;
	private int nextVideoSequence = 1;
	private int nextAudioSequence = 1;
	private long lastSeq = -1;

	/**
	 * Replace the lock before other threads use this object, or two threads may each hold a
	 * different lock at once.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public int getNextVideoSequence()
	{
		synchronized(lock)
		{
			return nextVideoSequence;
		}
	}

	public int getNextAudioSequence()
	{
		synchronized(lock)
		{
			return nextAudioSequence;
		}
	}

	public void setNextVideoSequence(int nextVideoSequence)
	{
		synchronized(lock)
		{
			this.nextVideoSequence = nextVideoSequence;
		}
	}

	public void setNextAudioSequence(int nextAudioSequence)
	{
		synchronized(lock)
		{
			this.nextAudioSequence = nextAudioSequence;
		}
	}

	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int duration)
	{
		synchronized(lock)
		{
			IMediaReader reader = rtpStream.getMediaReader();
			if (reader != null && reader.isOpen())
			{
				// The read window starts at the oldest buffered packet, or at the stream's saved
				// last timecode when the buffer is empty; a start of 5000 with duration 1000 reads
				// up to 6000.
				long firstTC = vodPackets.size() > 0 ? vodPackets.get(0).getAbsTimecode() : rtpStream.getVODLastTimeTC();
				PlaylistWriteControl writeControl = cursor.getWriteControl();
				writeControl.setMaxTC(firstTC + duration);
				reader.writePackets(vodPackets, cursor, writeControl, cursor.getWriteResults(), sentStats, null);
				// Saving the newest timecode on the stream lets reading continue from there after
				// resetVOD empties the buffer.
				if (vodPackets.size() > 0)
					rtpStream.setVODLastTimeTC(vodPackets.get(vodPackets.size() - 1).getAbsTimecode());
			}
			// Returns a copy, so callers cannot change the buffer.
			return new ArrayList<AMFPacket>(vodPackets);
		}
	}

	public List<AMFPacket> getVODPackets(long now)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		synchronized(lock)
		{
			if (vodPackets.size() <= 0)
				return ret;
			// The first call after a reset ties the head packet's timecode to now: with head 5000
			// at 100000 ms, a call at 100250 ms releases packets up to 5250.
			if (vodStartTime < 0)
			{
				vodStartTime = now;
				vodStartTC = vodPackets.get(0).getAbsTimecode();
			}
			long maxTC = vodStartTC + (now - vodStartTime);
			while (vodPackets.size() > 0 && vodPackets.get(0).getAbsTimecode() <= maxTC)
				ret.add(vodPackets.remove(0));
		}
		return ret;
	}

	public List<AMFPacket> getLivePackets(IMediaStream source)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		if (source == null)
			return ret;
		synchronized(lock)
		{
			for (AMFPacket packet : source.getPlayPackets())
			{
				// Packets at or below the last returned sequence number are skipped, so each is
				// delivered once even though the source list is read whole every time; lastSeq
				// starts at -1.
				if (packet.getSeq() <= lastSeq)
					continue;
				ret.add(packet);
				lastSeq = packet.getSeq();
			}
		}
		return ret;
	}

	public void resetVOD()
	{
		synchronized(lock)
		{
			vodPackets.clear();
			cursor = new PlaylistCursor();
			// vodStartTime -1 makes the next getVODPackets re-anchor its timing; lastSeq and the
			// sequence counters are kept.
			vodStartTime = -1;
		}
	}

	public void resetVODThrottling(long timecode)
	{
		synchronized(lock)
		{
			vodStartTime = System.currentTimeMillis();
			vodStartTC = timecode;
		}
	}
}
