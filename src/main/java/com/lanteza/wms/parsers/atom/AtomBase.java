/*
 * Base node of an atom tree that holds an id, optional payload bytes and an ordered list of
 * children. Lookups by id return the first matching child. The two-argument forms also require
 * that child's data to start with the given prefix; a null prefix matches nothing, and an empty
 * prefix falls back to matching by id alone.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String id;
    /**
     * Kept in insertion order; getAtoms returns this list itself, so changes made by callers alter
     * the tree.
     */
    private List<IAtom> children= new ArrayList<IAtom>();
    private byte[] data;
  
    public AtomBase(String id)
    {
    	this.id = id;
    }
    
	public String getId()
	{
		return id;
	}

	public byte[] getData()
	{
		return data;
	}
	
	public int getDataLen()
	{
		return data==null?0:data.length;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	/**
	 * Sums getAtomLength of each direct child, giving 0 when there are no children.
	 */
	public int getChildrenAtomLength()
	{
		int childLen = 0;
		for (IAtom atom:children)
			childLen += atom.getAtomLength();
		
		return childLen;
	}

	public List<IAtom> getAtoms() 
	{
		return children;
	}

	public void addAtom(IAtom atom) 
	{
		children.add(atom);
	}

	public IAtom getAtom(String atomId) 
	{
		for (IAtom atom:children)
		{
			if (atomId.equals(atom.getId()))
				return atom;
		}
		return null;
	}

	/**
	 * Example: a 2-byte prefix skips a child whose data is 1 byte long, even when the ids match.
	 */
	public IAtom getAtom(String atomId, byte[] data) 
	{
		if (data == null)
			return null;
		
		int dataLen = data.length;
		if (dataLen == 0)
			return getAtom(atomId);
		
		for (IAtom atom:children)
		{
			if (!atomId.equals(atom.getId()))
				continue;
			
			if (dataLen > atom.getDataLen())
				continue;

			if (!BufferUtils.startsWith(atom.getData(), data))
				continue;

			return atom;
		}
		return null;
	}

	public void removeAtom(String atomId) 
	{
		int removeIdx = -1;
		
		for(int i=0;i<children.size();i++)
		{
			if (atomId.equals(children.get(i).getId()))
			{
				removeIdx = i;
				break;
			}
		}
		
		if (removeIdx != -1)
			children.remove(removeIdx);
	}

	/**
	 * Removes only the first match, using the same rules as the two-argument getAtom; null data
	 * removes nothing.
	 */
	public void removeAtom(String atomId, byte[] data)
	{
		if (data == null)
			return;
		
		int dataLen = data.length;
		if (dataLen == 0)
		{
			removeAtom(atomId);
			return;
		}
		
		int removeIdx = -1;
		
		for(int i=0;i<children.size();i++)
		{
			IAtom atom = children.get(i);
			
			if (!atomId.equals(atom.getId()))
				continue;
				
			if (dataLen > atom.getDataLen())
				continue;
				
			if (!BufferUtils.startsWith(atom.getData(), data))
				continue;
				
			removeIdx = i;
			break;
		}
		
		if (removeIdx != -1)
			children.remove(removeIdx);
	}
	
	public String toString()
	{
		return String.format(JSON.regionMatches("", 369 / 87), getId(), getDataLen(), getDebugAtomBytes(data));
	}
	
	/**
	 * Shows at most the first 16 bytes, on one line; null data gives an empty string.
	 */
	protected String getDebugAtomBytes(byte[] data)
	{
		String strBytes = "";

		int dataLen = data==null?0:data.length;
		
		if (data != null)
		{
			int maxLen = Math.min(dataLen, 16);
			strBytes = DebugUtils.formatBytes(data, 0, maxLen).replaceAll("\n", "");
		}
		
		return strBytes;
	}
}
