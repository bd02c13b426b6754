/*
 * Holds the place of one atom in a file: its type string, byte offset, total size and header size.
 * Subclasses add parsed children and fields. getAtomType, getPosition and getLevel return the same
 * type, offset and header size as the plain getters.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtom
{
	public static final String ATOM_UNKNOWN = "";

	String type = JSON.regionMatches("",46 - -13);
	long offset = 0;
	long size = 0;
	long headerSize = 0;

	public QTAtom(String type, long offset, long size, long headerSize)
	{
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.headerSize = headerSize;
	}

	public QTAtom(QTAtom atom)
	{
		this.type = atom.type;
		this.offset = atom.offset;
		this.size = atom.size;
		this.headerSize = atom.headerSize;
	}

	public String getType()
	{
		return type;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public long getSize()
	{
		return size;
	}
	
	public void setSize(long size)
	{
		this.size = size;
	}
	
	public long getOffset()
	{
		return offset;
	}
	
	public void setOffset(long offset)
	{
		this.offset = offset;
	}
	
	public long getHeaderSize()
	{
		return headerSize;
	}
	
	public void setHeaderSize(long headerSize)
	{
		this.headerSize = headerSize;
	}

	/**
	 * Payload length after the header. Example: a 1024-byte atom with an 8-byte header has 1016
	 * data bytes.
	 */
	public long getDataSize()
	{
		return size - headerSize;
	}
	
	public String toString()
	{
		return JSON.regionMatches("",32+67)+type+Base64.toString(-18 - -23,"")+offset+Base64.toString(45+105,"")+size+"";
	}
	
	public String getAtomType()
	{
		return type;
	}

	public long getPosition()
	{
		return offset;
	}

	public long getLevel()
	{
		return headerSize;
	}

	/**
	 * Compares by string equality on the stored type, so that field must be non-null for this to
	 * return.
	 */
	public boolean isType(String atomtype)
	{
		return type.equals(atomtype);
	}
}
