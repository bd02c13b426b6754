/*
 * Puts a double-buffered read-ahead window in front of another random access reader, so reads and
 * writes to an output stream are served from memory. The I/O scheduler thread fills one chunk in
 * executeIORequest() while the caller copies from the current buffer. fillBuffer() swaps the two
 * buffers when the pointer leaves the window, and prefetch() schedules the neighbouring chunk once
 * the pointer crosses the trigger. The threads coordinate through the ioRequest monitor and its
 * state, passing pendingChunk out and readyChunk back. open() must come first.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{
	public static final int DEFAULT_BUFFERSIZE = 0x10000;
	public static final int DEFAULT_READAHEADTRIGGER = DEFAULT_BUFFERSIZE / 2;
	public static final int BUFFERPADDING = 0;
	private long filePointer = 0;
	
	private int bufferSize = DEFAULT_BUFFERSIZE;
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;
	private int direction = 1;
	
	private IRandomAccessReader reader = null;
	private IMediaStream stream = null;
	/**
	 * The length is cached at construction and used to clamp window positions, while length() asks
	 * the reader again.
	 */
	private long fileLength = 0;
	private IORequest ioRequest = null;
	private FileChunk readAheadChunk = null;
	
	private byte[] buffer = null; // current chunk buffer
	private int bufferLength = 0;
	/**
	 * Holds the file offset of the current buffer, or -1 before the first chunk has been swapped
	 * in.
	 */
	private long chunkPos = -1;
	/**
	 * Set once a prefetch was issued for the current chunk so later calls do not issue another; it
	 * is cleared by a chunk swap or a direction change.
	 */
	private boolean chunkStale = false;
	private FileChunk pendingChunk = null;
	private FileChunk readyChunk = null;
	private IOScheduler ioScheduler = null;
	private boolean opened = false;

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int bufferSize, int readAheadTrigger)
	{
		this.reader = reader;
		this.stream = stream;
		fileLength = reader.length();
		ioRequest = new IORequest(this);
		if (stream != null)
			ioScheduler = stream.getStreams().getVHost().getIOScheduler();
		this.bufferSize = bufferSize;
		this.readAheadTrigger = readAheadTrigger;
		
		// Two buffers of bufferSize exist, the read-ahead chunk's and the current one, and
		// fillBuffer() exchanges them instead of copying.
		readAheadChunk = new FileChunk(0L, this.bufferSize);
		
		readAheadChunk.allocate();
		buffer = new byte[this.bufferSize];
	}

	public void open() throws IOException
	{
		opened = true;
		// Waiting first lets a request still in flight finish before the read-ahead chunk is reset
		// to position 0.
		awaitChunk(-1);
		readAheadChunk.setPos(0);
		pendingChunk = readAheadChunk;
		ioScheduler.execute(ioRequest);
	}
	
	public void close()
	{
		boolean closed = false;
		synchronized(ioRequest)
		{
			int state = ioRequest.getState();
			// Outside state 2 the wrapper is marked closed at once; in state 2 close() first waits
			// on the request and then clears the flag under the lock.
			if (state != 2)
			{
				opened = false;
				closed = true;
			}
		}
		
		if (!closed)
		{
			awaitChunk(-1);
			synchronized(ioRequest)
			{
				opened = false;
			}
		}
	}
	
	public void executeIORequest()
	{
		if (!opened)
			return;
		
		final IRandomAccessReader tl_reader = reader; // local copy for this I/O thread
		if (tl_reader == null)
			return;

		
		final FileChunk fileChunk = pendingChunk;
		if (fileChunk != null)
		{			
			int totalBytes = 0;
			byte[] buffer = fileChunk.getBuffer();
			if (buffer != null)
			{
				final int bufferLength = buffer.length;
				try
				{
					tl_reader.seek(fileChunk.getPos());
					totalBytes = tl_reader.read(buffer, 0, bufferLength);
					fileChunk.setLength(totalBytes);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.toString(553/130,"") + e.toString());
					e.printStackTrace();
				}
			}
		
			// Only a read that returned bytes is published, so after an exception or at end of
			// file fillBuffer() finds no usable chunk.
			if (totalBytes > 0)
				readyChunk = fileChunk;
		}
	}

	private final boolean awaitChunk(long waitPosition)
	{
		if (waitPosition >= 0)
		{
			synchronized(ioRequest)
			{
				int state = ioRequest.getState();
				// In state 1 with a chunk pending, the pending chunk is just moved to the new
				// position, and true tells prefetch() not to submit again.
				if (state == 1 && pendingChunk != null)
				{
					pendingChunk.setPos(waitPosition);
					return true;
				}
			}
		}
		
		try
		{
			synchronized(ioRequest)
			{
				int state = ioRequest.getState();
				// In any state but 0 the caller waits once on the monitor and counts itself as
				// waiting for I/O on the client meanwhile; in state 0 it returns at once.
				if (state != 0)
				{
					Client client = null;
					if (stream != null)
						client = (Client)stream.getClient();
					
					if (client != null)
					{
						client.touch();
						client.incWaitingForIOCount();
					}
					
					try
					{
						ioRequest.wait();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.toString(114+4, "") + e.toString());						
					}
					
					if (client != null)
					{
						client.touch();
						client.decWaitingForIOCount();
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.regionMatches("", -20 - -29) + e.toString());
		}
		
		return false;
	}
	
	
	
	private final boolean fillBuffer(long filePointer, int length)
	{
		FileChunk newChunk = null;
		boolean lastChunk = false;
		while(true)
		{
			awaitChunk(-1);
			newChunk = readyChunk;
			if (newChunk != null)
			{
				long pos = newChunk.getPos();
				long len = newChunk.getLength();
				
				// A ready chunk that does not contain the pointer is dropped, and readyChunk is
				// cleared either way, so each chunk is used at most once.
				if (filePointer < pos || filePointer >= (pos + len))
					newChunk = null;
				readyChunk = null;
			}
			
			if (newChunk != null)
				break;
			
			// Only one reschedule is tried per call, so if the second chunk still misses the
			// pointer the call fails.
			if (lastChunk)
			{
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.regionMatches("", 25-57) + reader.getMediaName() + JSON.regionMatches("", 91+87) + filePointer + "" + Integer.toString(length));
				return false;
			}
			
			long newPos = filePointer;
			
			// With bufferSize 65536, chunkPos 131072 and pointer 100000, the new position is
			// 65536, and a pointer before that is used as is. Moving forward from chunkPos 0,
			// pointer 70000 gives 65536, but 200000, which lies past the next window, gives
			// 200000.
			if (filePointer < chunkPos)
			{
				newPos = chunkPos - bufferSize;
				if (filePointer < newPos)
					newPos = filePointer;
			}
			else
			{
				newPos = chunkPos + bufferSize;
				if (filePointer >= (newPos + bufferSize))
					newPos = filePointer;
			}
			
			if (newPos < 0)
				newPos = 0;
			
			// Near the end the window is pulled back to end at the file length, for example 34464
			// for a 100000-byte file.
			if (newPos + bufferSize > fileLength)
				newPos = (fileLength - bufferSize);
			
			readAheadChunk.setPos(newPos);
			pendingChunk = readAheadChunk;
			ioScheduler.execute(ioRequest);
			
			lastChunk = true;
		}

		this.bufferLength = newChunk.getLength();
		this.chunkPos = newChunk.getPos();
		
		// The displaced buffer goes back to the chunk, so the next read-ahead reuses it without
		// allocating.
		byte[] oldBuffer = this.buffer;
		this.buffer = newChunk.getBuffer();
		newChunk.setBuffer(oldBuffer);
		
		chunkStale = false;
		return true;
	}
	
	public long getFilePointer()
	{
		return filePointer;
	}
	
	private final void prefetch(long filePointer)
	{
		long newPos = -1;
		
		// With readAheadTrigger 32768 and chunkPos 0, moving forward past 32768 prefetches at
		// 65536. Moving backward from chunkPos 65536, going below 98304 prefetches at 0.
		if (direction == 1)
		{
			if (filePointer > chunkPos  + readAheadTrigger)
				newPos = (chunkPos + bufferSize) - (BUFFERPADDING);
		}
		else
		{
			if (filePointer < chunkPos + readAheadTrigger)
				newPos = (chunkPos - bufferSize) + BUFFERPADDING;
		}
		
		if (newPos != -1)
		{
			if (newPos < 0)
				newPos = 0;

			if (newPos + bufferSize > fileLength)
				newPos = fileLength - bufferSize;

			if (newPos < 0)
				newPos = 0;
			
			// If clamping lands on the current chunk nothing is read, yet chunkStale is still set
			// so the check is not repeated.
			if (newPos != chunkPos)
			{
				boolean chunkExists = awaitChunk(newPos);
				if (!chunkExists)
				{
					readAheadChunk.setPos(newPos);
					pendingChunk = readAheadChunk;
					ioScheduler.execute(ioRequest);
				}
			}
			chunkStale = true;
		}		
	}
	
	public int getDirecton()
	{
		return direction;
	}
	
	public void setDirecton(int direction)
	{
		boolean resetChunk = false;
		
		// A change of direction allows a fresh prefetch toward the new side even if one was
		// already issued.
		if (this.direction != direction)
			resetChunk = true;
		
		this.direction = direction;

		if (resetChunk)
			chunkStale = false;
		
		if (!chunkStale)
			prefetch(filePointer);
	}

	public void seek(long position)
	{
		this.filePointer = position;
	}

	public int write(IFasterByteArrayOutputStream dst, int offset, int length, int channel, int timecode)
	{
		if (reader == null || fileLength <= 0 || filePointer >= fileLength)
			return -1;
		
		if (length == 0)
			return 0;
			
		if (filePointer + length > fileLength)
			length = (int)(fileLength - filePointer);
		
		int totalWritten = 0;

		// Before the first swap the window is empty, so this waits for the read that open()
		// started.
		if (chunkPos < 0)
			awaitChunk(-1);
		
		int deltaLength = length;
		while (true)
		{
			// With chunkPos 0, bufferLength 65536, pointer 65000 and length 1000, the second
			// branch hands out 536 bytes. fillBuffer() then brings in the chunk holding 65536, and
			// this branch finishes with the last 464.
			if (chunkPos >= 0 && (filePointer >= chunkPos && (filePointer + length <= (chunkPos + bufferLength))))
			{
				totalWritten += dst.write(buffer, (int)(filePointer - chunkPos), length, offset, channel, timecode);
				filePointer += length;
				offset += length;
				break;
			}
			else if ((filePointer >= chunkPos) && (filePointer + 1 <= (chunkPos + bufferLength)))
			{
				deltaLength = (bufferLength - (int)(filePointer - chunkPos));
				totalWritten += dst.write(buffer, (int)(filePointer - chunkPos), deltaLength, offset, channel, timecode);
				filePointer += deltaLength;
				length -= deltaLength;
				offset += deltaLength;
			}
			else if (!fillBuffer(filePointer, length))
			{
				// A failure after some bytes were written returns the partial count, and -1 means
				// nothing was written.
				if (totalWritten == 0)
					totalWritten = -1;
				break;
			}
		}
		if (!chunkStale)
			prefetch(filePointer);
		return totalWritten;
	}
	
	public int read(byte[] dst, int offset, int length)
	{
		if (reader == null || fileLength <= 0 || filePointer >= fileLength)
			return -1;
		
		if (length == 0)
			return 0;
			
		if (filePointer + length > fileLength)
			length = (int)(fileLength - filePointer);
		
		int requestedLength = length;
		int totalRead = 0;

		// This uses the same window logic as write(), but copies into dst instead of handing
		// slices to an output stream.
		if (chunkPos < 0)
			awaitChunk(-1);

		int deltaLength = length;
		while (true)
		{
			if (chunkPos >= 0 && (filePointer >= chunkPos && (filePointer + length <= (chunkPos + bufferLength))))
			{
				System.arraycopy(buffer, (int)(filePointer - chunkPos), dst, offset, length);
				filePointer += length;
				totalRead += length;
				break;
			}
			else if ((filePointer >= chunkPos) && (filePointer + 1 <= (chunkPos + bufferLength)))
			{
				deltaLength = (bufferLength - (int)(filePointer - chunkPos));
				System.arraycopy(buffer, (int)(filePointer - chunkPos), dst, offset, deltaLength);
				filePointer += deltaLength;
				length -= deltaLength;
				offset += deltaLength;
				totalRead += deltaLength;
			}
			else if (!fillBuffer(filePointer, length))
			{
				if (totalRead == 0)
					totalRead = -1;
				break;
			}
		}
		if (!chunkStale)
			prefetch(filePointer);
		return totalRead;
	}

	/**
	 * These descriptive queries are answered by the wrapped reader, not by the buffered window.
	 */
	public boolean exists()
	{
		return reader.exists();
	}

	public String getBasePath()
	{
		return reader.getBasePath();
	}

	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	public String getMediaName()
	{
		return reader.getMediaName();
	}

	public String getPath()
	{
		return reader.getPath();
	}

	public boolean isOpen()
	{
		return reader.isOpen();
	}

	public long length()
	{
		return reader.length();
	}

	public long lastModified()
	{
		return reader.lastModified();
	}

	/**
	 * The wrapper is fully set up by its constructor, so this does nothing.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String type, String base, String name)
	{
	}
}
