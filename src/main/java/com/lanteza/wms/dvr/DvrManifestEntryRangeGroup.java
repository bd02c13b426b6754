/*
 * Holds a list of entry ranges, answers whether a chunk of a given track type falls inside any of
 * them, and converts the list to and from bytes. serialize writes a version byte, the range count,
 * then each range as a length-prefixed block from the range's own serialize; deserialize reads
 * that layout back and appends to the existing list. The public methods that read the list
 * synchronize on the instance, while serialize and deserialize reach it through synchronized
 * private helpers.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> loggerClass = DvrManifestEntryRangeGroup.class;

	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();
	
	public synchronized void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}
	
	/**
	 * Linear scan. A range counts only when its type equals trackType, so a chunk covered only by
	 * a range of another type gives false.
	 */
	public synchronized boolean isInRange(int trackType, int chunkIndex)
	{
		for(DvrManifestEntryRange range : ranges)
		{
			if(range.getType() == trackType)
			{
				if(range.isInRange(chunkIndex))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * True when the list is empty or when every range reports itself empty. One non-empty range
	 * makes the whole group non-empty.
	 */
	public synchronized boolean isEmpty()
	{
		if(ranges.isEmpty())
		{
			return true;
		}
		
		for(DvrManifestEntryRange range : ranges)
		{
			if(range.isEmpty() == false)
			{
				return false;
			}
		}	
		
		return true;
	}
	
	/**
	 * Layout: one byte 1, an int count, then for each range an int length followed by its bytes. A
	 * failure is logged and swallowed, so serialize can return whatever was written before it.
	 */
	private final synchronized void writeRanges(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(1);
			dos.writeInt(ranges.size());
			for(DvrManifestEntryRange range : ranges)
			{
				byte[] retBytes = range.serialize();
				dos.writeInt(retBytes.length);
				dos.write(retBytes);
			}   					
	
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.toString(27-16, "")+e.toString());
			e.printStackTrace();
		}
	}
	
    public byte[] serialize() 
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(outputStream);
		
		writeRanges(dos);
		
		byte[] retBytes = outputStream.toByteArray();
		return retBytes;
	}   
	
	public void deserialize(byte[] bytes)
	{
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		readRanges(buf);
	}
	
	/**
	 * Reads the layout writeRanges produces. The version byte is skipped, not checked. Entries
	 * with a zero or negative length are skipped without consuming bytes, but still use up one of
	 * the counted slots. Ranges are appended, so calling it twice on the same group holds both
	 * sets. An underflow is logged with the buffer's capacity and position, and the ranges read
	 * before it are kept.
	 */
	private final synchronized void readRanges(ByteBuffer buf)
	{
		try
		{
			buf.get(); // version
			int size = buf.getInt();
			if (size > 0) 
			{
				for(int i=0;i<size;i++)
				{
					int byteLength = buf.getInt();
					if (byteLength > 0) 
					{
						byte[] byteBuffer = new byte[byteLength];
						buf.get(byteBuffer, 0, byteLength);
						DvrManifestEntryRange range = new DvrManifestEntryRange();
						range.deserialize(byteBuffer);
						ranges.add(range);
					}
				}
			}        
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 81-47)+buf.capacity()+""+buf.position()+JSON.regionMatches("", 61*51)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Formats each range's type, start and end index, then wraps the joined text in an outer
	 * format.
	 */
	public String toString()
	{
		String rep = "";
		for(DvrManifestEntryRange range : ranges)
			rep += String.format(JSON.regionMatches("",-44-1),range.getType(),range.getStartIndex(),range.getEndIndex());
		rep+="";       
		rep = String.format(JSON.regionMatches("",70+110), rep);
		return rep;
	}

}
