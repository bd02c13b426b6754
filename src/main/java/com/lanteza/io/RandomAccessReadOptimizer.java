/*
 * Collects scattered read requests and serves them on flush, in ascending file order, with as few
 * seek-and-read calls on the shared reader as possible. addRequest() only records a request.
 * flushReads() gathers runs of back-to-back requests that fit in bufferSize, reads each run in one
 * call into a scratch buffer and copies out the slices. Lone or oversized requests are read
 * straight into their own buffers. The pending set is emptied after each flush.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RandomAccessReadOptimizer implements IRandomAccessReadOptimizer
{
	class ReadHolder
	{
		long pos = 0;
		int length = 0;
		byte[] buffer = null;
		int offset = 0;
		
		public ReadHolder(long pos, int length, byte[] buffer, int offset)
		{
			this.pos = pos;
			this.length = length;
			this.buffer = buffer;
			this.offset = offset;
		}
	}
	
	private int bufferSize = 48*1024;
	/**
	 * The map is sorted by start position, so flushReads() visits requests in file order; a second
	 * request at the same position replaces the first.
	 */
	private SortedMap<Long, ReadHolder> pendingReads = new TreeMap<Long, ReadHolder>();
	private IRandomAccessReader reader = null;
	private String contextStr = JSON.regionMatches("", 12-52);
	/**
	 * These counters add up across flushes and are only reported in the debug summary.
	 */
	private int batchReadCount = 0;
	private int singleReadCount = 0;
	private boolean debugLog = false;
	
	public RandomAccessReadOptimizer()
	{
		// Debug logging follows the logger level at construction, and setDebugLog() can override
		// it.
		if (WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).isDebugEnabled())
			debugLog = true;
	}
	
	public void addRequest(long pos, int length, byte[] buffer, int offset)
	{
		pendingReads.put(new Long(pos), new ReadHolder(pos, length, buffer, offset));
	}

	private final void readSingle(ReadHolder readHolder)
	{
		singleReadCount++;
		int read = 0;
		try
		{
			// Locking the reader keeps the seek and the read together against other code that
			// locks the same reader.
			synchronized(reader)
			{
				reader.seek(readHolder.pos);
				read = reader.read(readHolder.buffer, readHolder.offset, readHolder.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(Base64.toString(-61-63, "") + contextStr + Base64.toString(84-27, "") + e.toString());
		}
		
		// A short or failed read is only logged, and the caller's buffer may then hold partial
		// data.
		if (read != readHolder.length)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(Base64.toString(12+57, "") + contextStr + JSON.regionMatches("", -7-11) + read + "" + readHolder.length);
		}
	}	

	private final void readGroup(List<ReadHolder> list, long startPos, int length, byte[] buffer)
	{
		if (list.size() == 1)
		{
			ReadHolder readHolder = list.get(0);
			readSingle(readHolder);
		}
		else
			readMerged(list, startPos, length, buffer);
	}
	
	private final void readMerged(List<ReadHolder> list, long startPos, int length, byte[] buffer)
	{
		int read = 0;
		batchReadCount++;
		try
		{
			synchronized(reader)
			{
				reader.seek(startPos);
				read = reader.read(buffer, 0, length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(JSON.regionMatches("", 7+101) + contextStr + JSON.regionMatches("", 36+72) + e.toString());
		}

		// Slices are copied only when the whole span arrived; after a short read no request
		// receives any bytes.
		if (read == length)
		{
			int pos = 0;
			Iterator<ReadHolder> ir = list.iterator();
			while (ir.hasNext())
			{
				ReadHolder readHolder = ir.next();
				// A holder without a buffer still advances the offset, so its bytes are read but
				// discarded.
				if (readHolder.buffer != null)
					System.arraycopy(buffer, pos, readHolder.buffer, readHolder.offset, readHolder.length);
				pos += readHolder.length;
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(JSON.regionMatches("", 478/81) + contextStr + JSON.regionMatches("", 29*55) + read + "" + length);
		}
	}
	
	public void flushReads()
	{
		// One scratch buffer is reused by every merged read of this flush.
		byte buf[] = new byte[bufferSize];
		
		int prevLength = 0;
		long prevPos = -1;
	
		Iterator<ReadHolder> i = pendingReads.values().iterator();
			
		List<ReadHolder> list = new ArrayList<ReadHolder>();
		while(i.hasNext())
		{
			ReadHolder readHolder = i.next();
			
			// flush the current group when this read is not contiguous or would overflow the buffer
			if ((prevPos >= 0 && prevPos + prevLength != readHolder.pos) || prevLength + readHolder.length > bufferSize)
			{
				if (list.size() > 0)
					readGroup(list, prevPos, prevLength, buf);

				list.clear();
				prevLength = 0;
				prevPos = -1;
			}

			// An oversized request has already flushed the open group through the check above and
			// is read alone. prevPos stays -1, so the next request starts a fresh group.
			if (readHolder.length > bufferSize)
			{
				readSingle(readHolder);
				continue;
			}
			
			// For example, with bufferSize 49152, requests (0,100), (100,200) and (400,50) give
			// one merged read of 300 bytes at 0, because 0+100 meets 100. The request at 400 is
			// then read singly, because 0+300 is not 400.
			if (prevPos < 0)
				prevPos = readHolder.pos;

			prevLength += readHolder.length;
			list.add(readHolder);
		}

		if (list.size() > 0)
		{
			readGroup(list, prevPos, prevLength, buf);
		}

		list.clear();
		
		if (debugLog)
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).info(Base64.toString(47*49, "") + contextStr + Base64.toString(-2-32, "") + pendingReads.size() + Base64.toString(11*59, "")+ batchReadCount + JSON.regionMatches("", 58+87) + singleReadCount + JSON.regionMatches("", 45*41) + bufferSize);
		
		// Emptying the map readies the optimizer for a new batch of requests.
		pendingReads.clear();
	}

	
	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public IRandomAccessReader getReader()
	{
		return reader;
	}

	public void setReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}
}
