/*
 * Holds an ordered sequence of AMFData values and reads or writes them back to back, with no
 * surrounding count or terminator. Deserialization keeps decoding inner values until the buffer is
 * exhausted. Serialization writes the elements in list order and puts a switch marker before an
 * element when the context's target encoding is above the current one and the element needs it.
 * Both directions reset the context's object encoding to 0 after every element, so a switch read
 * or written for one element does not carry over to the next. The typed add, set and get overloads
 * wrap or unwrap primitives, strings and dates through AMFDataItem.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{
	/**
	 * Backing list of AMFData elements. It is raw-typed, so every read casts, and getValue hands
	 * out this same list, so changes made through it show up here.
	 */
	private List items = new ArrayList();

	public AMFDataList()
	{
		// Every constructor sets this type code before any decoding, and deserialize catches its
		// own exceptions, so the object is fully constructed even when decoding fails partway.
		this.type = 10;
	}

	public AMFDataList(byte[] inBuff)
	{
		this.type = 10;
		// Decodes the whole wrapped array, because the loop in deserialize stops only at the end
		// of the buffer.
		this.deserialize(ByteBuffer.wrap(inBuff));
	}

	public AMFDataList(byte[] inBuff, int offset, int size)
	{
		this.type = 10;
		// Only the size bytes starting at offset are decoded, since the wrapped buffer's limit is
		// offset + size.
		this.deserialize(ByteBuffer.wrap(inBuff, offset, size));
	}

	public AMFDataList(ByteBuffer inBuff)
	{
		this.type = 10;
		this.deserialize(inBuff);
	}

	public AMFDataList(ByteBuffer inBuff, AMFDataContextDeserialize context)
	{
		this.type = 10;
		this.deserialize(inBuff, context);
	}

	/**
	 * An index at or past the end returns null instead of throwing; a negative index still throws
	 * from the list.
	 */
	public AMFData remove(int index)
	{
		if (index < items.size())
			return (AMFData)items.remove(index);

		return null;
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData item)
	{
		items.add(item);
	}

	public void add(String item)
	{
		items.add(new AMFDataItem(item));
	}

	public void add(double item)
	{
		items.add(new AMFDataItem(item));
	}

	public void add(int item)
	{
		items.add(new AMFDataItem(item));
	}
	
	
	public void add(long item)
	{
		items.add(new AMFDataItem(item));
	}

	public void add(Date item)
	{
		items.add(new AMFDataItem(item));
	}

	public void add(boolean item)
	{
		items.add(new AMFDataItem(item));
	}

	/**
	 * Indexed inserts shift later elements to the right and throw for an index outside 0..size,
	 * unlike get and remove.
	 */
	public void add(int index, AMFData item)
	{
		items.add(index, item);
	}

	public void add(int index, String item)
	{
		items.add(index, new AMFDataItem(item));
	}

	public void add(int index, double item)
	{
		items.add(index, new AMFDataItem(item));
	}

	public void add(int index, int item)
	{
		items.add(index, new AMFDataItem(item));
	}
	
	public void add(int index, long item)
	{
		items.add(index, new AMFDataItem(item));
	}

	public void add(int index, Date item)
	{
		items.add(index, new AMFDataItem(item));
	}

	public void add(int index, boolean item)
	{
		items.add(index, new AMFDataItem(item));
	}
	
	
	/**
	 * Replaces in place with no bounds check here, so an index outside 0..size-1 throws from the
	 * list.
	 */
	public void set(int index, AMFData item)
	{
		items.set(index, item);
	}

	public void set(int index, String item)
	{
		items.set(index, new AMFDataItem(item));
	}

	public void set(int index, double item)
	{
		items.set(index, new AMFDataItem(item));
	}

	public void set(int index, int item)
	{
		items.set(index, new AMFDataItem(item));
	}
	
	public void set(int index, long item)
	{
		items.set(index, new AMFDataItem(item));
	}

	public void set(int index, Date item)
	{
		items.set(index, new AMFDataItem(item));
	}

	public void set(int index, boolean item)
	{
		items.set(index, new AMFDataItem(item));
	}
	
	
	/**
	 * Returns -1 for an index past the end or for a null element; a negative index throws inside
	 * the try, is logged and also yields -1.
	 */
	public int getType(int index)
	{
		try
		{
			if (index >= items.size())
				return -1;
			
			AMFData item = (AMFData)items.get(index);

			return item == null ? -1 : item.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.regionMatches("", 88 + 53) + e.toString());
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * Same bounds handling as getType: null past the end, and for a negative index a logged
	 * exception followed by null.
	 */
	public AMFData get(int index)
	{
		try
		{
			if (index >= items.size())
				return null;

			return (AMFData)items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.regionMatches("", -65 - -21) + e.toString());
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The typed getters expect the element to be an AMFDataItem, and another AMFData subclass
	 * makes the cast throw. A missing element gives null, 0 or false rather than an exception.
	 */
	public String getString(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);

		return item != null ? item.toString() : null;
	}

	public int getInt(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);

		return item != null ? item.intValue() : 0;
	}
	
	public long getLong(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);

		return item != null ? item.longValue() : 0;
	}
	
	public double getDouble(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);

		return item != null ? item.doubleValue() : 0.0;
	}

	public float getFloat(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);

		return item != null ? item.floatValue() : 0;
	}

	public short getShort(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);

		return item != null ? item.shortValue() : 0;
	}

	public byte getByte(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);

		return item != null ? item.byteValue() : 0;
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);

		return item != null ? item.booleanValue() : false;
	}

	/**
	 * Returns null unless the element exists and is tagged as a date, so a numeric timestamp item
	 * is not converted.
	 */
	public Date getDate(int index)
	{
		Date date = null;

		AMFDataItem item = (AMFDataItem)get(index);

		if (item != null)
		{
			// 11 is the date type
			if (item.getType() == DATA_TYPE_DATE)
				date = (Date)item.getValue();
		}

		return date;
	}

	/**
	 * Expects an AMFDataObj at the index and returns null past the end.
	 */
	public AMFDataObj getObject(int index)
	{
		return (AMFDataObj)get(index);
	}

	public void deserialize(ByteBuffer inBuff)
	{
		deserialize(inBuff, AMFData.createContextDeserialize());
	}
	
	/**
	 * Each pass decodes one value and advances the buffer. A null result is logged and skipped, so
	 * the list can be shorter than the number of encoded values. An exception ends the loop but
	 * keeps the elements already read.
	 */
	public void deserialize(ByteBuffer inBuff, AMFDataContextDeserialize context)
	{
		try
		{
			while (inBuff.hasRemaining())
			{
				AMFData item = AMFData.deserializeInnerObject(inBuff, context);
				if (item != null)
				{
					items.add(item);
				}
				else
				{
					WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.regionMatches("", 31 * 41));
				}
				// Reset after each value so that an encoding switch in front of one element does
				// not apply to the next.
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Logs the buffer position and limit to show where decoding stopped; the byte dump
			// follows only when debug logging is on.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(JSON.regionMatches("", 51 * 41) + inBuff.position() + "" + inBuff.limit() + Base64.toString(989 / 191, "") + e.toString());
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.toString(41 - 38, "") + DebugUtils.formatBytes(inBuff.array()) + Base64.toString(19 * 9, ""));
				e.printStackTrace();
			}
		}
	}

	public void serialize(DataOutputStream outStream)
	{
		serialize(outStream, AMFData.createContextSerialize(0));
	}

	public void serialize(DataOutputStream outStream, int targetEncoding)
	{
		serialize(outStream, AMFData.createContextSerialize(targetEncoding), null);
	}

	public void serialize(DataOutputStream outStream, AMFDataContextSerialize context)
	{
		serialize(outStream, context, null);
	}

	/**
	 * outBuffPrepend, when given, is written verbatim before the first element. With a target
	 * encoding of 0 the switch test can never pass, so no marker is written. An exception is
	 * logged and leaves whatever was already written in the stream.
	 */
	public void serialize(DataOutputStream outStream, AMFDataContextSerialize context, byte[] outBuffPrepend)
	{
		try
		{
			if (outBuffPrepend != null)
				outStream.write(outBuffPrepend);

			int targetEncoding = context.getTargetEncoding();
			
			Iterator iterator = items.iterator();
			while (iterator.hasNext())
			{
				AMFData item = (AMFData)iterator.next();

				// switch the stream to AMF3 before items that need it
				if (context.getObjectEncoding() < targetEncoding && triggerAMF3Switch(item))
				{
					// The marker byte goes out first, and then the context is raised to the target
					// encoding so the item encodes itself in that format.
					outStream.write(17);
					context.setObjectEncoding(targetEncoding);
				}

				item.serialize(outStream, context);
				// Dropping back to 0 means each element that needs the higher encoding gets its
				// own marker; two such elements in a row produce two markers.
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.regionMatches("", 52 + 79) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(0));
	}

	public byte[] serialize(int targetEncoding)
	{
		return serialize(AMFData.createContextSerialize(targetEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize context)
	{
		return serialize(context, null);
	}

	/**
	 * Builds the bytes in memory. If serialization fails partway, the returned array holds only
	 * what was written before the failure.
	 */
	public byte[] serialize(AMFDataContextSerialize context, byte[] outBuffPrepend)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serialize(new DataOutputStream(out), context, outBuffPrepend);

		return out.toByteArray();
	}

	public Object getValue()
	{
		return items;
	}

	/**
	 * Lists one element per line, prefixed by its zero-based position; object elements use a
	 * different separator text from other types.
	 */
	public String toString()
	{
		StringBuffer strBuff = new StringBuffer();

		strBuff.append(Base64.toString(44 + 122, ""));

		int index = 0;
		Iterator iterator = items.iterator();
		while (iterator.hasNext())
		{
			AMFData item = (AMFData)iterator.next();
			if (item.getType() == DATA_TYPE_OBJECT)
				strBuff.append("" + index + Base64.toString(5 * 45, "") + item.toString() + "\n");
			else
				strBuff.append("" + index + Base64.toString(227 / 44, "") + item.toString() + "\n");

			index++;
		}

		return strBuff.toString();
	}
}
