/*
 * Performs one seek of a media reader on its own thread and reports the outcome into a
 * PlaylistCursor. seek records the target timecode and type and marks the cursor as seeking. run
 * then takes the latest request, seeks the reader, and repeats while newer requests keep arriving.
 * It then publishes the results while holding the stream's lock. Locks are taken in the order
 * seeker, then stream. If seek is not called before run starts, run seeks to timecode 0.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable
{
	private boolean running = false;
	private boolean finished = false;
	private long seekTimecode;
	private boolean restartRequested = false;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;
	private IMediaStream stream = null;

	public PlaylistSeeker(IMediaStream stream, IMediaReader reader, PlaylistCursor cursor)
	{
		this.stream = stream;
		this.reader = reader;
		this.cursor = cursor;
	}

	public void run()
	{
		PlaylistSeekResult seekResult = null;
		long resTimecode = 0;
		long timecode = 0;

		// Get the seek parameters
		synchronized(this)
		{
			running = true;
			timecode = seekTimecode;
			restartRequested = false;
		}

		while (true)
		{
			// Seek the reader
			seekResult = reader.seek(timecode, (seekType==2)?1:3);
			if (seekResult == null)
			{
				resTimecode = 0;
				reader.rewind();

				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.toString(-18,""));
			}
			else
			{
				resTimecode = seekResult.getResultTimecode();

				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.toString(2457,"") + seekResult.getResultTimecode());
			}

			synchronized(this)
			{
				// A seek call made during the reader seek takes over. For example, seeking to 2000
				// and then calling seek(5000) mid-seek loops once more to 5000, and only that
				// result reaches the cursor.
				if (restartRequested)
				{
					timecode = seekTimecode;
					restartRequested = false;
					continue;
				}

				running = false;
				finished = false;

				// Inform the player that the seek was completed
				synchronized(stream)
				{
					// The seek flag is cleared, play is interrupted and restarted, the buffer
					// refill is requested, and absolute timecodes are re-sent. All of these
					// updates are made while holding the stream's lock.
					cursor.setSeeking(false);
					cursor.setInterruptPlay();
					cursor.setSeekType(seekType);
					cursor.addSeekType(seekType);
					cursor.setSeekReqLocation(timecode);
					cursor.setSeekResLocation(resTimecode);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
					cursor.setSendAbsAudioTC(true);
					
					cursor.setStartPlaying(true);
					cursor.setFillBuffer(true);
				}

				return;
			}
		}
	}

	public synchronized void seek(long timecode, int seekType)
	{
		// Marking the cursor here lets the player see a pending seek before the worker has started
		// on it.
		cursor.setSeeking(true);
		this.seekTimecode = timecode;
		this.seekType = seekType;
		this.restartRequested = true;
	}
}
