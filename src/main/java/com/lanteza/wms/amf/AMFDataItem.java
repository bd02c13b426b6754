/*
 * Wraps one scalar AMF value, such as a string, number, boolean, date, byte array or null, and
 * reads or writes it in AMF0 or AMF3. The setters pick the type code from the Java value, and
 * every numeric getter goes through doubleValue, so all conversions share one set of rules.
 * Serialization checks the context's encoding. AMF0 writes a marker and then the value. AMF3
 * writes its own markers and uses the context's tables for references. Errors in either direction
 * are logged, not thrown, which leaves any partial output or the previous value in place.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

public class AMFDataItem extends AMFData
{
	protected Object value = null;

	public AMFDataItem()
	{
		this.type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		setValue(value);
	}

	public AMFDataItem(double value)
	{
		setValue(value);
	}

	public AMFDataItem(int value)
	{
		setValue(value);
	}

	public AMFDataItem(long value)
	{
		setValue(value);
	}

	public AMFDataItem(boolean value)
	{
		setValue(value);
	}

	public AMFDataItem(Date value)
	{
		setValue(value);
	}

	public AMFDataItem(byte[] value)
	{
		// Byte arrays have no setter, so the type is set here directly.
		this.type = DATA_TYPE_BYTEARRAY;
		this.value = value;
	}

	public void setValue(String value)
	{
		// A null string becomes a null item, not an empty string.
		this.type = value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING;
		this.value = value;
	}

	public void setValue(double value)
	{
		this.type = DATA_TYPE_NUMBER;
		this.value = new Double(value);
	}

	public void setValue(int value)
	{
		// Ints and longs are stored as Double, so a long above 2^53 is rounded: 2^53+1 reads back
		// as 2^53.
		setValue((double)value);
	}

	public void setValue(long value)
	{
		setValue((double)value);
	}

	public void setValue(boolean value)
	{
		this.type = DATA_TYPE_BOOLEAN;
		this.value = new Boolean(value);
	}

	public void setValue(Date value)
	{
		this.type = value == null ? DATA_TYPE_NULL : DATA_TYPE_DATE;
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	public boolean isNull()
	{
		// Also true for an unknown type, because deserialize sets its value to null.
		return type == DATA_TYPE_NULL || type == DATA_TYPE_UNDEFINED || value == null;
	}

	public double doubleValue()
	{
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		// The string is trimmed and then parsed, so " 12 " gives 12.0. Text that does not parse
		// falls through to 0.
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String)value).trim());
			}
			catch (Exception e)
			{
			}
		}
		return 0;
	}

	public long longValue()
	{
		// The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. Values outside long
		// range are clamped by the cast.
		return (long)doubleValue();
	}

	public int intValue()
	{
		return (int)doubleValue();
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public short shortValue()
	{
		// The cast goes through int, so values outside short range wrap: 70000 becomes 4464.
		return (short)doubleValue();
	}

	public byte byteValue()
	{
		return (byte)doubleValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0;
		// Only "true", in any case, counts; "1" or "yes" give false.
		if (value instanceof String)
			return ((String)value).equalsIgnoreCase("true");
		// Dates and byte arrays reach this line, so they count as true.
		return value != null && type != DATA_TYPE_NULL && type != DATA_TYPE_UNDEFINED;
	}

	public Date dateValue()
	{
		return value instanceof Date ? (Date)value : null;
	}

	public byte[] byteArrayValue()
	{
		return value instanceof byte[] ? (byte[])value : null;
	}

	public void deserialize(ByteBuffer inBuff)
	{
		deserialize(inBuff, createContextDeserialize());
	}

	// reads the AMF0 value of this item's type (the marker is already read)
	public void deserialize(ByteBuffer inBuff, AMFDataContextDeserialize context)
	{
		try
		{
			switch (type)
			{
				case DATA_TYPE_NUMBER:
					value = new Double(inBuff.getDouble());
					break;
				case DATA_TYPE_BOOLEAN:
					value = new Boolean(inBuff.get() != 0);
					break;
				case DATA_TYPE_STRING:
				{
					// The 16-bit length is masked to read as unsigned, so 0xFFFF means 65535, not
					// -1.
					byte[] data = new byte[inBuff.getShort() & 0xFFFF];
					inBuff.get(data);
					value = new String(data, UTF8);
					break;
				}
				case DATA_TYPE_LONG_STRING:
				case DATA_TYPE_XML:
				{
					// A long string is stored as a plain string. serialize then writes it back in
					// the short form whenever it fits in 65535 bytes.
					byte[] data = readBytes(inBuff, inBuff.getInt());
					value = new String(data, UTF8);
					if (type == DATA_TYPE_LONG_STRING)
						type = DATA_TYPE_STRING;
					break;
				}
				case DATA_TYPE_DATE:
				{
					// The milliseconds are stored as a double and truncated to long.
					long time = (long)inBuff.getDouble();
					inBuff.getShort(); // time zone, not used
					value = new Date(time);
					break;
				}
				default:
					value = null;
					break;
			}
		}
		catch (Exception e)
		{
			// A short buffer throws BufferUnderflowException, which is only logged; value keeps
			// whatever it held before.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(e.toString());
		}
	}

	public void serialize(DataOutputStream outStream)
	{
		// Each call gets a new context from createContextSerialize, so reference tables never
		// carry over between calls.
		serialize(outStream, createContextSerialize(0));
	}

	public void serialize(DataOutputStream outStream, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				switch (type)
				{
					case DATA_TYPE_NUMBER:
						outStream.write(DATA_TYPE_NUMBER);
						outStream.writeDouble(doubleValue());
						break;
					case DATA_TYPE_BOOLEAN:
						outStream.write(DATA_TYPE_BOOLEAN);
						outStream.write(booleanValue() ? 1 : 0);
						break;
					case DATA_TYPE_STRING:
					case DATA_TYPE_XML:
					{
						byte[] data = value.toString().getBytes(UTF8);
						// A string over 65535 UTF-8 bytes switches to the long-string marker with
						// a 32-bit length. XML always uses a 32-bit length.
						if (type == DATA_TYPE_STRING && data.length <= 0xFFFF)
						{
							outStream.write(DATA_TYPE_STRING);
							outStream.writeShort(data.length);
						}
						else
						{
							outStream.write(type == DATA_TYPE_XML ? DATA_TYPE_XML : DATA_TYPE_LONG_STRING);
							outStream.writeInt(data.length);
						}
						outStream.write(data);
						break;
					}
					case DATA_TYPE_DATE:
						outStream.write(DATA_TYPE_DATE);
						// getTime is widened to double, which is exact for any date within 2^53
						// milliseconds.
						outStream.writeDouble(((Date)value).getTime());
						outStream.writeShort(0);
						break;
					case DATA_TYPE_BYTEARRAY:
						// no AMF0 form: switch to AMF3 for this value
						outStream.write(DATA_TYPE_AMF3_OBJECT);
						context.setObjectEncoding(3);
						serialize(outStream, context);
						// The encoding goes back to 0 so later values in the message stay AMF0.
						// The inner call catches its own exceptions, so this reset still runs.
						context.setObjectEncoding(0);
						break;
					case DATA_TYPE_UNDEFINED:
						outStream.write(DATA_TYPE_UNDEFINED);
						break;
					default:
						outStream.write(DATA_TYPE_NULL);
						break;
				}
				return;
			}

			switch (type)
			{
				case DATA_TYPE_NUMBER:
				{
					double d = doubleValue();
					// Whole numbers in the 29-bit signed range are written as AMF3 integers, and
					// anything else as a double. For example, 5.0 takes the integer path, while
					// 5.5, 2^28 and NaN take the double path.
					if (d == Math.rint(d) && d >= -0x10000000 && d <= 0x0FFFFFFF)
					{
						outStream.write(0x04);
						AMF3Utils.serializeInt(outStream, (int)d);
					}
					else
					{
						outStream.write(0x05);
						outStream.writeDouble(d);
					}
					break;
				}
				case DATA_TYPE_BOOLEAN:
					// The boolean has no payload; the marker itself carries the value.
					outStream.write(booleanValue() ? 0x03 : 0x02);
					break;
				case DATA_TYPE_STRING:
					outStream.write(0x06);
					context.writeString(outStream, value.toString());
					break;
				case DATA_TYPE_XML:
				{
					outStream.write(0x0B);
					// XML, dates and byte arrays share the object table, keyed by this item, so a
					// second write of the same item sends only its index.
					int index = context.getObjectReference(this);
					if (index >= 0)
						AMF3Utils.serializeInt(outStream, index << 1);
					else
						AMF3Utils.serializeUTF(outStream, value.toString());
					break;
				}
				case DATA_TYPE_DATE:
				{
					outStream.write(0x08);
					int index = context.getObjectReference(this);
					if (index >= 0)
						AMF3Utils.serializeInt(outStream, index << 1);
					else
					{
						// The value 1 marks an inline date, not a reference.
						AMF3Utils.serializeInt(outStream, 0x01);
						outStream.writeDouble(((Date)value).getTime());
					}
					break;
				}
				case DATA_TYPE_BYTEARRAY:
				{
					outStream.write(0x0C);
					int index = context.getObjectReference(this);
					if (index >= 0)
						AMF3Utils.serializeInt(outStream, index << 1);
					else
					{
						byte[] data = (byte[])value;
						// The length is shifted left and the low bit set to mark inline data, so 5
						// bytes give 11.
						AMF3Utils.serializeInt(outStream, (data.length << 1) | 0x01);
						outStream.write(data);
					}
					break;
				}
				case DATA_TYPE_UNDEFINED:
					outStream.write(0x00);
					break;
				default:
					outStream.write(0x01);
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(e.toString());
		}
	}

	public String toString()
	{
		if (value == null)
			return type == DATA_TYPE_UNDEFINED ? "undefined" : "null";
		if (type == DATA_TYPE_NUMBER)
		{
			double d = doubleValue();
			// Whole numbers print without a decimal point, so 3.0 shows as 3. From 1e15 up,
			// Double.toString is used, giving 1.0E15.
			if (d == Math.rint(d) && Math.abs(d) < 1e15)
				return Long.toString((long)d);
			return Double.toString(d);
		}
		if (value instanceof byte[])
			return "byte[" + ((byte[])value).length + "]";
		return value.toString();
	}
}
