/*
 * Pairs an entry type with an IndexRange of entry indexes and converts it to and from a fixed
 * 13-byte form: a version byte, the type, the start index and the end index. The no-argument and
 * type-only constructors are package-private, and the type-only one gives start and end of -1.
 * deserialize overwrites the type and range in place.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> logClass = DvrManifestEntryRange.class;
	
	private int type = -1;
	private IndexRange range = new IndexRange();
	
	DvrManifestEntryRange()
	{
	}
	
	DvrManifestEntryRange(int type)
	{
		this(type, -1, -1);
	}
	
	public DvrManifestEntryRange(int type, int startIndex, int endIndex) {
		this.type = type;
		// A reversed pair is collapsed rather than rejected, e.g. start 5 and end 2 give 5..5;
		// setRange and deserialize do not apply this.
		if (endIndex < startIndex)
			endIndex = startIndex;
		this.range = new IndexRange(startIndex, endIndex);
	}
	
	public int getType()
	{
		return type;
	}

	public IndexRange getRange() {
		return range;
	}

	public void setRange(IndexRange range) {
		this.range = range;
	}

	public int getStartIndex() {
		return range.getStartIndex();
	}

	public int getEndIndex() {
		return range.getEndIndex();
	}

	public boolean isInRange(int index) {
		return range.isInRange(index);
	}

	private final void serializeTo(DataOutputStream dos)
	{
		try
		{
			// 1 + 4 + 4 + 4 = 13 bytes.
			dos.writeByte(1);//version 
			dos.writeInt(type);//type
			dos.writeInt(range.getStartIndex());//item start
			dos.writeInt(range.getEndIndex());//item stop

		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 73 + 43) + ex.toString());
			ex.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serializeTo(new DataOutputStream(baos));
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] bytes)
	{
		deserializeFrom( ByteBuffer.wrap(bytes) );
	}
	
	private final void deserializeFrom(ByteBuffer buffer)
	{
		try
		{
			// Version byte is read and not checked.
			buffer.get(); //version
			// Type is assigned before the indexes are read, so a short buffer can leave a new type
			// with the old range.
			type = buffer.getInt();
			
			int irstart = buffer.getInt();
			int irstop = buffer.getInt();
			
			range = new IndexRange(irstart, irstop);

		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.toString(37 * 41, "") + buffer.capacity() + "" + buffer.position() + JSON.regionMatches("", 59 * 7) + ex.toString());
			ex.printStackTrace();
		}
	}

	public boolean isEmpty()
	{
		// Emptiness is whatever IndexRange.isEmpty decides.
		return range.isEmpty();
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.toString(31 * 53, ""), Base64.toString(17 - 38, ""), type, range.getStartIndex(), range.getEndIndex());
	}
}
