/*
 * Acts as a payload-less root whose length is the sum of its children, adding no header bytes of
 * its own.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class EmptyAtomHolder extends AtomBase
{
	public EmptyAtomHolder()
	{
		super(Base64.toString(-56 - -64, ""));
	}
	
	public byte[] getData() 
	{
		return null;
	}
	public int getDataLen() 
	{
		return 0;
	}
	
	public int getAtomLength()
	{
		return super.getChildrenAtomLength();
	}	
}
