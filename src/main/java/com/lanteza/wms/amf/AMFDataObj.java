/*
 * Holds an AMF object as named members in insertion order and reads or writes it as an AMF0 object
 * or an AMF3 object with traits. The map gives lookup by name and the order list sets both
 * iteration and wire order, so put, remove and clear must update both. The typed getters return 0,
 * false or null for a missing member or one of another kind, instead of throwing. Deserialization
 * registers the object in the context before reading its members. Serialization writes every
 * member as dynamic, with a class name when one is set.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AMFDataObj extends AMFData implements IAMFDataObj
{
	// AMF3 traits: class name, dynamic flag and sealed member names
	public static class Traits
	{
		String className = "";
		boolean dynamic = true;
		/**
		 * Sealed member names in wire order; their values follow the traits with no names in front
		 * of them.
		 */
		List names = new ArrayList();
	}

	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	/**
	 * Member names in insertion order; putting an existing name again keeps its first position.
	 */
	protected List order = new ArrayList();
	protected String className = null;

	public AMFDataObj()
	{
		this.type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(byte[] inBuff)
	{
		this.type = DATA_TYPE_OBJECT;
		deserialize(ByteBuffer.wrap(inBuff));
	}

	public AMFDataObj(byte[] inBuff, int offset, int size)
	{
		this.type = DATA_TYPE_OBJECT;
		deserialize(ByteBuffer.wrap(inBuff, offset, size));
	}

	public AMFDataObj(ByteBuffer inBuff)
	{
		this.type = DATA_TYPE_OBJECT;
		deserialize(inBuff);
	}

	public AMFDataObj(ByteBuffer inBuff, AMFDataContextDeserialize context)
	{
		this.type = DATA_TYPE_OBJECT;
		deserialize(inBuff, context);
	}

	public void setClassName(String className)
	{
		this.className = className;
		// Passing null returns the object to the plain object type.
		this.type = className == null ? DATA_TYPE_OBJECT : DATA_TYPE_TYPED_OBJECT;
	}

	public int size()
	{
		return order.size();
	}

	public List getKeys()
	{
		// Returns a copy, so callers can change it without touching this object.
		return new ArrayList(order);
	}

	public boolean containsKey(String name)
	{
		return members.containsKey(name);
	}

	public AMFData get(String name)
	{
		return members.get(name);
	}

	public AMFData get(int index)
	{
		// An index at or past the end gives null.
		return index < order.size() ? members.get(order.get(index)) : null;
	}

	public String getKey(int index)
	{
		return index < order.size() ? (String)order.get(index) : null;
	}

	public int getType(String name)
	{
		AMFData data = get(name);
		return data == null ? -1 : data.getType();
	}

	public void put(String name, AMFData data)
	{
		if (!members.containsKey(name))
			order.add(name);
		// A null value is stored as a null item, so serialize never finds a null member.
		members.put(name, data == null ? new AMFDataItem() : data);
	}

	public void put(String name, String value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, double value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, int value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, long value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, boolean value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, Date value)
	{
		put(name, new AMFDataItem(value));
	}

	public AMFData remove(String name)
	{
		// List.remove drops only the first match. That is the only one, because put never adds a
		// name twice.
		order.remove(name);
		return members.remove(name);
	}

	public void clear()
	{
		order.clear();
		members.clear();
	}

	private AMFDataItem getItem(String name)
	{
		AMFData data = get(name);
		return data instanceof AMFDataItem ? (AMFDataItem)data : null;
	}

	public String getString(String name)
	{
		AMFDataItem item = getItem(name);
		// Null and undefined items give null, not the text "null".
		return item == null || item.isNull() ? null : item.toString();
	}

	public int getInt(String name)
	{
		AMFDataItem item = getItem(name);
		// Objects, arrays and other non-scalar members count as missing and give 0.
		return item == null ? 0 : item.intValue();
	}

	public long getLong(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0 : item.longValue();
	}

	public double getDouble(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0 : item.doubleValue();
	}

	public short getShort(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0 : item.shortValue();
	}

	public byte getByte(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0 : item.byteValue();
	}

	public boolean getBoolean(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? false : item.booleanValue();
	}

	public Date getDate(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? null : item.dateValue();
	}

	public AMFDataObj getObject(String name)
	{
		AMFData data = get(name);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	public AMFDataArray getArray(String name)
	{
		AMFData data = get(name);
		return data instanceof AMFDataArray ? (AMFDataArray)data : null;
	}

	public Object getValue()
	{
		return members;
	}

	public void deserialize(ByteBuffer inBuff)
	{
		deserialize(inBuff, createContextDeserialize());
	}

	public void deserialize(ByteBuffer inBuff, AMFDataContextDeserialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				// The object is added before its members are read, so a reference inside them can
				// point back to it.
				context.addObject(this);
				if (type == DATA_TYPE_TYPED_OBJECT)
					className = readUTF(inBuff);

				// The end marker and the smallest entry both need at least three bytes, so fewer
				// bytes left ends the loop.
				while (inBuff.remaining() >= 3)
				{
					int nameLen = BufferUtils.getUnsignedShort(inBuff);
					// An empty name may be the end marker; isObjEnd decides, and otherwise an
					// entry with an empty key is read.
					if (nameLen == 0 && isObjEnd(inBuff, context))
						break;

					byte[] keyData = new byte[nameLen];
					inBuff.get(keyData);
					String name = new String(keyData, UTF8);

					AMFData item = deserializeInnerObject(inBuff, context);
					// A null inner value stops the read and keeps the members read so far.
					if (item == null)
						break;
					put(name, item);
				}
				return;
			}

			// If the context already holds a header integer, that is used instead of reading
			// another.
			int v = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(inBuff);

			Traits traits = null;
			// Low bits 01 mean the traits were sent earlier and v >> 2 is their index. Otherwise
			// bit 3 is the dynamic flag and v >> 4 the number of sealed names, so 0x0B gives a
			// dynamic object with none.
			if ((v & 0x03) == 0x01)
				traits = context.getTraits(v >> 2);
			else
			{
				traits = new Traits();
				traits.dynamic = (v & 0x08) != 0;
				traits.className = AMF3Utils.deserializeString(inBuff, context);
				int count = v >> 4;
				for (int i = 0; i < count; i++)
					traits.names.add(AMF3Utils.deserializeString(inBuff, context));
				// New traits are stored so later objects in the same message can refer to them by
				// index.
				context.addTraits(traits);
			}

			// An empty class name leaves the object untyped.
			if (traits.className.length() > 0)
				setClassName(traits.className);

			context.addObject(this);

			Iterator iter = traits.names.iterator();
			while (iter.hasNext())
			{
				String name = (String)iter.next();
				put(name, deserializeInnerObject(inBuff, context));
			}

			if (traits.dynamic)
			{
				while (true)
				{
					String name = AMF3Utils.deserializeString(inBuff, context);
					// An empty name ends the dynamic members, matching serializeZeroLengthString
					// on the write side.
					if (name.length() == 0)
						break;
					put(name, deserializeInnerObject(inBuff, context));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error(e.toString());
		}
	}

	private static String readUTF(ByteBuffer inBuff)
	{
		byte[] data = new byte[BufferUtils.getUnsignedShort(inBuff)];
		inBuff.get(data);
		return new String(data, UTF8);
	}

	public void serialize(DataOutputStream outStream)
	{
		serialize(outStream, createContextSerialize(0));
	}

	public void serialize(DataOutputStream outStream, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				if (className != null)
				{
					outStream.write(DATA_TYPE_TYPED_OBJECT);
					// writeUTF throws for a class name over 65535 encoded bytes; the same limit
					// applies to each key below.
					outStream.writeUTF(className);
				}
				else
					outStream.write(DATA_TYPE_OBJECT);

				Iterator iter = order.iterator();
				while (iter.hasNext())
				{
					String key = (String)iter.next();
					outStream.writeUTF(key);
					members.get(key).serialize(outStream, context);
				}
				// Two zero bytes and then the end marker close the object.
				outStream.writeShort(0);
				outStream.write(DATA_TYPE_OBJECT_END);
				return;
			}

			outStream.write(0x0A);
			// A second write of the same object in one message sends only its index.
			int index = context.getObjectReference(this);
			if (index >= 0)
			{
				AMF3Utils.serializeInt(outStream, index << 1);
				return;
			}

			// inline dynamic traits without sealed members
			AMF3Utils.serializeInt(outStream, 0x0B);
			// The class name and keys go through the string table, so a repeated key is written as
			// an index.
			context.writeString(outStream, className == null ? "" : className);
			Iterator iter = order.iterator();
			while (iter.hasNext())
			{
				String key = (String)iter.next();
				context.writeString(outStream, key);
				members.get(key).serialize(outStream, context);
			}
			AMF3Utils.serializeZeroLengthString(outStream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error(e.toString());
		}
	}

	public String toString()
	{
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("{");
		Iterator iter = order.iterator();
		while (iter.hasNext())
		{
			String key = (String)iter.next();
			// Members print through their own toString, so nested objects show as nested braces.
			strBuff.append(key + ": " + members.get(key));
			if (iter.hasNext())
				strBuff.append(", ");
		}
		strBuff.append("}");
		return strBuff.toString();
	}
}
