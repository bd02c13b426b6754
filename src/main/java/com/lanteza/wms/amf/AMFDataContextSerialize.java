/*
 * Holds the state for writing one AMF message: the current object encoding and the tables of
 * objects and strings already written. isAMF0 treats an encoding of 0 as AMF0. In AMF3 a repeated
 * value can then be sent as an index into these tables. The same instance must be used for the
 * whole message so the indexes match the reader's tables.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * Keyed by identity, not equals, so two equal but distinct objects each get their own index.
	 */
	private Map objects = new IdentityHashMap();
	private Map strings = new HashMap();

	public AMFDataContextSerialize()
	{
	}

	public AMFDataContextSerialize(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	// returns the reference index of an object already written, else notes the object and returns -1
	public int getObjectReference(Object obj)
	{
		Integer index = (Integer)objects.get(obj);
		if (index != null)
			return index.intValue();
		objects.put(obj, new Integer(objects.size()));
		return -1;
	}

	public void writeString(DataOutputStream out, String str) throws IOException
	{
		// Empty strings never enter the table and take no index.
		if (str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}

		Integer index = (Integer)strings.get(str);
		if (index != null)
		{
			// A low bit of 0 marks a reference, so index 3 is written as 6.
			AMF3Utils.serializeInt(out, index.intValue() << 1);
			return;
		}
		strings.put(str, new Integer(strings.size()));
		AMF3Utils.serializeUTF(out, str);
	}
}
