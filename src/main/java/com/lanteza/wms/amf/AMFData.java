/*
 * Base class for AMF values. It reads AMF0 and AMF3 data into AMFDataItem, AMFDataObj,
 * AMFDataArray, AMFDataMixedArray and AMFDataByteArray instances. deserializeInnerObject() reads
 * one type marker and dispatches on it, using the context's object encoding to choose the AMF0 or
 * AMF3 marker table, and composite readers call it back for each nested value. The context carries
 * the reference tables and a one-shot header hand-off, setIntData, that lets a composite's
 * constructor start after the header this method has already read. Writers get a serialize context
 * built from a target encoding.
 */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.charset.Charset;
import java.nio.ByteBuffer;
import java.util.Date;

public abstract class AMFData
{
	/**
	 * Values 0 to 17 double as the AMF0 marker bytes that deserializeInnerObject() switches on.
	 * DATA_TYPE_BYTEARRAY is never read as a marker here.
	 */
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_MOVIECLIP = 4;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_REFERENCE = 7;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_LONG_STRING = 12;
	public static final int DATA_TYPE_UNSUPPORTED = 13;
	public static final int DATA_TYPE_RECORDSET = 14;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_TYPED_OBJECT = 16;
	public static final int DATA_TYPE_AMF3_OBJECT = 17;
	public static final int DATA_TYPE_BYTEARRAY = 34;

	protected static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Subclasses set this in their constructors, and deserializeInnerObject() overwrites it on the
	 * items it builds.
	 */
	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void deserialize(ByteBuffer inBuff);

	public abstract void deserialize(ByteBuffer inBuff, AMFDataContextDeserialize context);

	public abstract void serialize(DataOutputStream outStream);

	public abstract void serialize(DataOutputStream outStream, AMFDataContextSerialize context);

	public void serialize(DataOutputStream outStream, int targetEncoding)
	{
		// Builds a fresh context on each call, so references are tracked only within this one
		// value.
		serialize(outStream, createContextSerialize(targetEncoding));
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Uses the subclass's serialize without a context.
		serialize(new DataOutputStream(out));
		return out.toByteArray();
	}

	public static AMFDataContextSerialize createContextSerialize(int targetEncoding)
	{
		return new AMFDataContextSerialize(targetEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	// true for values that are written as AMF3 once the target encoding allows it
	public static boolean triggerAMF3Switch(AMFData data)
	{
		if (data == null)
			return false;
		switch (data.getType())
		{
			case DATA_TYPE_OBJECT:
			case DATA_TYPE_MIXED_ARRAY:
			case DATA_TYPE_ARRAY:
			case DATA_TYPE_TYPED_OBJECT:
			case DATA_TYPE_XML:
			case DATA_TYPE_BYTEARRAY:
				return true;
		}
		return false;
	}

	// an object or array ends with an empty name (already read) followed by the object end marker
	protected static boolean isObjEnd(ByteBuffer inBuff, AMFDataContextDeserialize context)
	{
		// Peeks with an absolute get, so a non-matching byte stays in place.
		if (inBuff.hasRemaining() && inBuff.get(inBuff.position()) == DATA_TYPE_OBJECT_END)
		{
			inBuff.get();
			return true;
		}
		return false;
	}

	// a declared length longer than the bytes left is refused before the array is made
	protected static byte[] readBytes(ByteBuffer inBuff, int len)
	{
		if (len > inBuff.remaining())
			throw new BufferUnderflowException();
		byte[] data = new byte[len];
		inBuff.get(data);
		return data;
	}

	public static AMFData deserializeInnerObject(ByteBuffer inBuff, AMFDataContextDeserialize context)
	{
		if (!inBuff.hasRemaining())
			return null;

		// Masked to 0–255 so markers compare as unsigned.
		int marker = inBuff.get() & 0xFF;
		if (context.isAMF0())
		{
			switch (marker)
			{
				case DATA_TYPE_NUMBER:
					// AMF0 numbers are always 8-byte doubles, and any nonzero boolean byte is
					// true.
					return new AMFDataItem(inBuff.getDouble());
				case DATA_TYPE_BOOLEAN:
					return new AMFDataItem(inBuff.get() != 0);
				case DATA_TYPE_STRING:
				case DATA_TYPE_LONG_STRING:
				case DATA_TYPE_XML:
				case DATA_TYPE_DATE:
				{
					AMFDataItem item = new AMFDataItem();
					item.type = marker;
					item.deserialize(inBuff, context);
					return item;
				}
				case DATA_TYPE_NULL:
				case DATA_TYPE_UNDEFINED:
				case DATA_TYPE_UNSUPPORTED:
				{
					AMFDataItem item = new AMFDataItem();
					// Unsupported values are kept as undefined.
					item.type = marker == DATA_TYPE_NULL ? DATA_TYPE_NULL : DATA_TYPE_UNDEFINED;
					return item;
				}
				case DATA_TYPE_REFERENCE:
					// The 16-bit index is read unsigned; an index past the end of the table gives
					// null.
					return context.getObject(inBuff.getShort() & 0xFFFF);
				case DATA_TYPE_OBJECT:
				case DATA_TYPE_TYPED_OBJECT:
				{
					AMFDataObj obj = new AMFDataObj();
					obj.type = marker;
					obj.deserialize(inBuff, context);
					return obj;
				}
				case DATA_TYPE_MIXED_ARRAY:
					return new AMFDataMixedArray(inBuff, context);
				case DATA_TYPE_ARRAY:
					return new AMFDataArray(inBuff, context);
				case DATA_TYPE_AMF3_OBJECT:
				{
					// only the next value is AMF3
					context.setObjectEncoding(3);
					AMFData data = deserializeInnerObject(inBuff, context);
					context.setObjectEncoding(0);
					return data;
				}
			}
			return null;
		}

		switch (marker)
		{
			// AMF3 markers differ from AMF0: 0x00 is undefined, 0x01 null, 0x02 and 0x03 false and
			// true, 0x04 integer, 0x05 double and 0x06 string.
			case 0x00:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = DATA_TYPE_UNDEFINED;
				return item;
			}
			case 0x01:
				return new AMFDataItem();
			case 0x02:
				return new AMFDataItem(false);
			case 0x03:
				return new AMFDataItem(true);
			case 0x04:
				// Integers arrive as unsigned 29 bits and are sign-extended here.
				return new AMFDataItem(AMF3Utils.signExtend(AMF3Utils.deserializeInt(inBuff)));
			case 0x05:
				return new AMFDataItem(inBuff.getDouble());
			case 0x06:
				return new AMFDataItem(AMF3Utils.deserializeString(inBuff, context));
			case 0x07:
			case 0x0B:
			{
				int v = AMF3Utils.deserializeInt(inBuff);
				// In the header, low bit 0 means a reference, and v >> 1 indexes the objects
				// already read; e.g. v = 6 returns object 3.
				if ((v & 0x01) == 0)
					return context.getObject(v >> 1);
				byte[] data = readBytes(inBuff, v >> 1);
				AMFDataItem item = new AMFDataItem(new String(data, UTF8));
				// Both XML markers produce the XML type, and the item is registered so later
				// references can reach it.
				item.type = DATA_TYPE_XML;
				context.addObject(item);
				return item;
			}
			case 0x08:
			{
				int v = AMF3Utils.deserializeInt(inBuff);
				if ((v & 0x01) == 0)
					return context.getObject(v >> 1);
				// The double is taken as milliseconds since the epoch and truncated to long.
				AMFDataItem item = new AMFDataItem(new Date((long)inBuff.getDouble()));
				context.addObject(item);
				return item;
			}
			case 0x09:
			{
				int v = AMF3Utils.deserializeInt(inBuff);
				if ((v & 0x01) == 0)
					return context.getObject(v >> 1);
				// Hands the header to the array constructor, which takes it through clearIntData()
				// instead of reading it again.
				context.setIntData(v);
				// an empty first key means a dense array
				if (inBuff.hasRemaining() && inBuff.get(inBuff.position()) == 0x01)
					return new AMFDataArray(inBuff, context);
				// Any other byte starts an associative key, so the value is read as a mixed array.
				return new AMFDataMixedArray(inBuff, context);
			}
			case 0x0A:
			{
				int v = AMF3Utils.deserializeInt(inBuff);
				if ((v & 0x01) == 0)
					return context.getObject(v >> 1);
				context.setIntData(v);
				// The object reader starts after the header handed over through setIntData.
				return new AMFDataObj(inBuff, context);
			}
			case 0x0C:
			{
				int v = AMF3Utils.deserializeInt(inBuff);
				if ((v & 0x01) == 0)
					return context.getObject(v >> 1);
				byte[] data = new byte[v >> 1];
				inBuff.get(data);
				AMFDataByteArray item = new AMFDataByteArray(data);
				context.addObject(item);
				return item;
			}
		}
		// An unknown marker gives null, with its byte already consumed.
		return null;
	}
}
