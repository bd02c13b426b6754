/*
 * Parses a buffer of length-prefixed atoms into Atom objects. Each atom has a 4-byte total length,
 * which includes the 8-byte header, followed by a 4-byte id. Ids that containsChildren accepts are
 * parsed recursively within the atom's bounds; for any other id, the payload is copied. The parse
 * offset lives in the instance and is shared by the recursion.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class AtomBytesToTree
{
	/**
	 * Each public entry resets this offset to 0, so one instance must not parse two buffers at
	 * once.
	 */
	private int position = 0;
	
	public IAtom bytesToAtoms(byte[] data)
	{
		IAtom atom = new EmptyAtomHolder();
		
		this.position = 0;
		
		parseChildren(atom, data, data.length);
		
		return atom;
	}
	
	/**
	 * Example: an atom of length 20 at offset 0 has its id at 4 and a 12-byte payload from 8, and
	 * the next atom starts at 20. A length below 8 or past maxPosition ends this level.
	 */
	private final void parseChildren(IAtom parentAtom, byte[] data, int maxPosition)
	{
		while(this.position + 8 <= maxPosition)
		{
			int atomPosition = this.position;
			int atomLength = BufferUtils.byteArrayToInt(data, this.position, 4);
			// if invalid atom, skip to the end
			if (atomLength < 8 || atomLength > maxPosition - atomPosition)
			{
				this.position = maxPosition;
				break;
			}
			this.position += 4;
			String atomId = BufferUtils.byteArrayToString(data, this.position, 4);
			this.position += 4;
			
			IAtom atom = new Atom(atomId);
			if (parentAtom != null)
				parentAtom.addAtom(atom);
			
			if (containsChildren(atomId))
			{
				// Children may not run past this atom's end, and afterwards position is set to
				// that end, so a bad child cuts short only its own parent's list.
				parseChildren(atom, data, atomPosition+atomLength);
			}
			else
			{
				int dataSize = atomLength - 8;
				if (dataSize > 0)
				{
					byte[] atomData = new byte[dataSize];
					System.arraycopy(data, this.position, atomData, 0, dataSize);
					atom.setData(atomData);
				}
			}
			this.position  = atomPosition+atomLength;
		}
	}
	
	/**
	 * True only for a fixed set of eight ids; every other id is read as a leaf.
	 */
	public boolean containsChildren(String atomID)
	{
        if (Base64.toString(26 + 91, "898>").equals(atomID))
            return true;
        if (JSON.regionMatches("&!53", -19 - -5).equals(atomID))
            return true;
        if (Base64.toString(119 + 86, " ! &").equals(atomID))
            return true;
		
		if (Base64.toString(23 + 103, "").equals(atomID))
			return true;
		
		if (Base64.toString(45 * 7, "").equals(atomID))
			return true;
		
		if (JSON.regionMatches("", 322 / 86).equals(atomID))
			return true;
		
		if (Base64.toString(990 / 184, "aoin").equals(atomID))
			return true;
		
		if (JSON.regionMatches("", 275 / 79).equals(atomID))
			return true;

		return false;
	}

	/**
	 * Parses every top-level atom but returns only the last one, or null when the buffer holds no
	 * complete header.
	 */
	public IAtom bytesToAtom(byte[] data)
	{
		this.position = 0;
		
		IAtom atom = parseAtom(data, data.length);
		
		return atom;
	}
	
	private final IAtom parseAtom(byte[] data, int maxPosition)
	{
		IAtom atom = null;
		
		while(this.position + 8 <= maxPosition)
		{
			int atomPosition = this.position;
			int atomLength = BufferUtils.byteArrayToInt(data, this.position, 4);
			// a length shorter than the header or past the end cannot be parsed
			if (atomLength < 8 || atomLength > maxPosition - atomPosition)
			{
				this.position = maxPosition;
				break;
			}
			this.position += 4;
			String atomId = BufferUtils.byteArrayToString(data, this.position, 4);
			this.position += 4;
			
			atom = new Atom(atomId);
			
			if (containsChildren(atomId))
			{
				parseChildren(atom, data, atomPosition+atomLength);
			}
			else
			{
				int dataSize = atomLength - 8;
				if (dataSize > 0)
				{
					byte[] atomData = new byte[dataSize];
					System.arraycopy(data, this.position, atomData, 0, dataSize);
					atom.setData(atomData);
				}
			}
			this.position  = atomPosition+atomLength;
		}

		return atom;
	}
}
