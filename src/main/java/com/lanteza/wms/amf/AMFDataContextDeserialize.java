/*
 * Holds the per-message state shared by AMF readers: the current object encoding, reference tables
 * for objects, strings and traits, and a one-shot integer hand-off between a marker reader and the
 * constructor it calls.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	/**
	 * AMF0 and AMF3 objects are numbered separately, and addObject and getObject pick a table by
	 * the current encoding.
	 */
	private List objects0 = new ArrayList();
	private List objects3 = new ArrayList();
	private List strings = new ArrayList();
	private List traits = new ArrayList();
	private boolean intData = false;
	private int intValue = 0;

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		// Any encoding other than 0 counts as AMF3.
		return objectEncoding == 0;
	}

	public void addObject(AMFData obj)
	{
		if (isAMF0())
			objects0.add(obj);
		else
			objects3.add(obj);
	}

	public AMFData getObject(int index)
	{
		List objects = isAMF0() ? objects0 : objects3;
		// An index past the end gives null, whereas getString and getTraits throw
		// IndexOutOfBoundsException.
		return index < objects.size() ? (AMFData)objects.get(index) : null;
	}

	public void addString(String str)
	{
		strings.add(str);
	}

	public String getString(int index)
	{
		return (String)strings.get(index);
	}

	public void addTraits(AMFDataObj.Traits objTraits)
	{
		traits.add(objTraits);
	}

	public AMFDataObj.Traits getTraits(int index)
	{
		return (AMFDataObj.Traits)traits.get(index);
	}

	public boolean isIntData()
	{
		return intData;
	}

	public void setIntData(int value)
	{
		this.intData = true;
		this.intValue = value;
	}

	/**
	 * Resets the flag so the value is used only once.
	 */
	public int clearIntData()
	{
		this.intData = false;
		return intValue;
	}
}
