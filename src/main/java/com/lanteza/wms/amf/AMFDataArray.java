/*
 * Represents a dense AMF array as an AMFDataList and reads and writes it in AMF0 and AMF3 form.
 * Reading registers the array in the context's object table before its elements, so nested
 * references back to it resolve. Each element comes from AMFData.deserializeInnerObject(). Writing
 * emits the marker and count, or in AMF3 a reference when the serialize context already knows the
 * array, then each element with the same context. Errors in either direction are logged, not
 * thrown, which leaves the array partly read or written.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class AMFDataArray extends AMFDataList
{
	public AMFDataArray()
	{
		this.type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(byte[] inBuff)
	{
		this.type = DATA_TYPE_ARRAY;
		// Reads with a new context, so no references from outside this buffer are known.
		deserialize(ByteBuffer.wrap(inBuff));
	}

	public AMFDataArray(ByteBuffer inBuff)
	{
		this.type = DATA_TYPE_ARRAY;
		deserialize(inBuff);
	}

	public AMFDataArray(ByteBuffer inBuff, AMFDataContextDeserialize context)
	{
		this.type = DATA_TYPE_ARRAY;
		deserialize(inBuff, context);
	}

	public void deserialize(ByteBuffer inBuff)
	{
		deserialize(inBuff, createContextDeserialize());
	}

	public void deserialize(ByteBuffer inBuff, AMFDataContextDeserialize context)
	{
		try
		{
			int count = 0;
			if (context.isAMF0())
			{
				// AMF0 gives the count as a 4-byte int and has no associative part.
				count = inBuff.getInt();
				context.addObject(this);
			}
			else
			{
				// When deserializeInnerObject() has already read the AMF3 header, it comes from
				// the context, which also clears the hand-off.
				int v = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(inBuff);
				count = v >> 1;
				context.addObject(this);
				// associative part: empty for a dense array
				while (AMF3Utils.deserializeString(inBuff, context).length() > 0)
					deserializeInnerObject(inBuff, context);
			}

			// Associative entries read above are discarded; only the dense elements are kept.
			for (int i = 0; i < count; i++)
				add(deserializeInnerObject(inBuff, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error(e.toString());
		}
	}

	public void serialize(DataOutputStream outStream, AMFDataContextSerialize context, byte[] outBuffPrepend)
	{
		try
		{
			// Prepended bytes come before the type marker.
			if (outBuffPrepend != null)
				outStream.write(outBuffPrepend);

			int count = size();
			if (context.isAMF0())
			{
				outStream.write(DATA_TYPE_ARRAY);
				outStream.writeInt(count);
			}
			else
			{
				outStream.write(0x09);
				int index = context.getObjectReference(this);
				if (index >= 0)
				{
					// A reference writes the index with low bit 0 and nothing else.
					AMF3Utils.serializeInt(outStream, index << 1);
					return;
				}
				// A count of 3 gives header 7 in one byte, and then 0x01 closes the empty
				// associative part.
				AMF3Utils.serializeInt(outStream, (count << 1) | 0x01);
				AMF3Utils.serializeZeroLengthString(outStream);
			}

			for (int i = 0; i < count; i++)
			{
				// Null elements are written as a default AMFDataItem so the element count stays
				// correct.
				AMFData item = get(i);
				(item == null ? new AMFDataItem() : item).serialize(outStream, context);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error(e.toString());
		}
	}

	public String toString()
	{
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("[");
		for (int i = 0; i < size(); i++)
		{
			if (i > 0)
				strBuff.append(", ");
			// Each element appears through its own toString(), and null appears as "null".
			strBuff.append(get(i));
		}
		strBuff.append("]");
		return strBuff.toString();
	}
}
