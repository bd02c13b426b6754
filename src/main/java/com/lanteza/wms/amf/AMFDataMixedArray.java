/*
 * Reads and writes a keyed collection whose entries live in the inherited members map, with order
 * recording the key sequence, in one of two encodings chosen by the context. The AMF0 path reads a
 * count that it ignores, then name/value pairs up to an end test; it writes a count derived from
 * the numeric keys, then the pairs and a terminator. The AMF3 path splits entries into named pairs
 * and a dense run keyed "0", "1", and so on. It reads or writes the named pairs first, then an
 * empty key, then the dense values by index. The array is registered in the context before its
 * contents are read, so its reference index is fixed ahead of any nested values.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		this.type = 8;
	}

	public AMFDataMixedArray(byte[] inBuff)
	{
		this.type = 8;
		this.deserialize(ByteBuffer.wrap(inBuff));
	}

	public AMFDataMixedArray(byte[] inBuff, int offset, int size)
	{
		this.type = 8;
		this.deserialize(ByteBuffer.wrap(inBuff, offset, size));
	}

	public AMFDataMixedArray(ByteBuffer inBuff)
	{
		this.type = 8;
		this.deserialize(inBuff);
	}

	public AMFDataMixedArray(ByteBuffer inBuff, AMFDataContextDeserialize context)
	{
		this.type = 8;
		this.deserialize(inBuff, context);
	}

	public void deserialize(ByteBuffer inBuff)
	{
		deserialize(inBuff, AMFData.createContextDeserialize());
	}
	
	public void deserialize(ByteBuffer inBuff, AMFDataContextDeserialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				context.addObject(this);
				
				// skip the declared element count
				inBuff.getInt();

				// Three bytes is the least input that can hold a two-byte name length plus at
				// least one more byte; with fewer remaining, the loop stops without an explicit
				// end.
				while (inBuff.remaining() >= 3)
				{
					int nameLen = BufferUtils.getUnsignedShort(inBuff);

					// A zero length ends the array only when isObjEnd also agrees; otherwise the
					// entry is stored under an empty key.
					if (nameLen == 0 && isObjEnd(inBuff, context))
						break;

					String name = null;

					// read the key
					if (nameLen > 0)
					{
						byte[] keyData = new byte[nameLen];
						inBuff.get(keyData);
						name = new String(keyData, Base64.toString(-16 - -54, ""));
					}
					else
					{
						name = new String();
					}

					// read the value
					AMFData item = AMFData.deserializeInnerObject(inBuff, context);
					// A value that fails to decode is logged and its name is dropped, and the loop
					// goes on to the next pair.
					if (item != null)
					{
						members.put(name, item);
						order.add(name);
					}
					else
					{
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.regionMatches("", 92 - 69));
					}

				}

			}
			else
			{
				
				// The header may already have been consumed by the caller and parked in the
				// context; clearIntData hands it over so it is not read twice.
				int v = 0;
				if(context.isIntData())
				{
					v = context.clearIntData();	// integer has already been read
				}
				else
				{
					v = AMF3Utils.deserializeInt(inBuff);
				}
				
				// When the low bit is clear the code only logs, then still uses the value as a
				// length.
				boolean isDense = (v&0x00000001)==0?false:true;
				if(!isDense)
				{
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(Base64.toString(-66 - 15, ""));			
				}
				
				// For v = 7 the low bit is 1 and the dense count is 3.
				int strictArrayLength = v >> 1;
				
				context.addObject(this);

				while(true)
				{
					// Named pairs come first and end at an empty key; only then are the dense
					// values read.
					String key = AMF3Utils.deserializeString(inBuff, context);
					
					if(key.length()==0)
					{
						for(int i=0;i<strictArrayLength;i++)
						{
							AMFData item = AMFData.deserializeInnerObject(inBuff, context);
							if (item != null)
							{
								String keyIndex = new String(i + "");
								members.put(keyIndex, item);
								order.remove(keyIndex); // just in case it's already been added
								// Dense entries are inserted at position i, so named keys a and b
								// followed by two dense values leave the order as 0, 1, a, b.
								order.add(i, keyIndex);
							}
						}
						break;
					}				

					AMFData item = AMFData.deserializeInnerObject(inBuff, context);
					if (item != null)
					{
						members.put(key, item);
						order.remove(key); // just in case it's already been added
						order.add(key);
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.regionMatches("", 18 - 7) + inBuff.capacity() + "" + inBuff.position() + Base64.toString(43 + 92, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void serialize(DataOutputStream outStream)
	{
		serialize(outStream, AMFData.createContextSerialize(0));
	}

	public void serialize(DataOutputStream outStream, int targetEncoding)
	{
		serialize(outStream, AMFData.createContextSerialize(targetEncoding));
	}

	public void serialize(DataOutputStream outStream, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				
				outStream.write(8);
	
				// The count written is the largest numeric key plus one, or 0 when no key parses
				// as an int. Keys 0, 1 and name give 2, and a lone key 5 gives 6. Named keys are
				// still written as pairs after the count.
				int max_it = 0;
				boolean numeric_keys = false;
				Iterator iterator = order.iterator();
				while (iterator.hasNext())
				{
					String key = (String)iterator.next();
					try
					{
						int i_key = Integer.parseInt(key);
						if (i_key > max_it)
							max_it = i_key;
						numeric_keys = true;
					}
					catch (Exception ignore)
					{
					}
				}
	
				if (numeric_keys)
					max_it = max_it + 1;
	
				outStream.writeInt(max_it);
	
				iterator = order.iterator();
				while (iterator.hasNext())
				{
					String key = (String)iterator.next();
					// writeUTF prefixes the key with its two-byte length, the layout the reader
					// parses with getUnsignedShort.
					outStream.writeUTF(key);
					members.get(key).serialize(outStream, context);
				}
	
				// A zero-length name followed by the end byte closes the entry list.
				outStream.writeShort(0);
				outStream.write(9);
				
			}
			else
			{
				
				outStream.write(9);
				
				// A non-negative index means this array was already written in this context, so
				// only a reference is sent: index 2 becomes 2<<1 = 4, with the low bit clear.
				int nIdx = context.getObjectReference(this);
				
				if(nIdx < 0)
				{
					List ordered = new ArrayList(order);
					
					// leading keys "0", "1", ... form the dense part
					int nSize = ordered.size();
					int nIdxMax = 0;
					// Counts how many of 0, 1, 2, ... exist as keys, stopping at the first gap,
					// and removes them from the copy. Keys 0, 1, 3 and x give nIdxMax 2 and leave
					// 3 and x as named pairs.
					for(int i = 0; i< nSize; i++)
					{
						String key = ""+i;
						if(ordered.contains(key))
						{
							ordered.remove(key);
							nIdxMax++;
						}
						else
						{
							break;
						}
					}
		
					// The dense count is shifted left with the low bit set, so 2 becomes 5,
					// matching the header that deserialize reads.
					int v = (nIdxMax<<1)&0xFFFFFFFF | 0x01;
					
					AMF3Utils.serializeInt(outStream, v);
					
					Iterator iterator = ordered.iterator();
					while (iterator.hasNext())
					{
						String key = (String)iterator.next();
						context.writeString(outStream, key);
						members.get(key).serialize(outStream, context);
					}
					// The empty string ends the named part before the dense values, mirroring the
					// reader's empty-key test.
					AMF3Utils.serializeZeroLengthString(outStream);
					
					for(int i=0;i<nIdxMax;i++)
					{
						String key = ""+i;
						members.get(key).serialize(outStream, context);
					}
					
				}
				else
				{
					AMF3Utils.serializeInt(outStream, (nIdx<<1)&0xFFFFFFFF);
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.toString(106 + 83, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Entries are joined with a separator after the first one; string, date, XML and byte-array
	 * values are framed differently from other types.
	 */
	public String toString()
	{
		StringBuffer strBuff = new StringBuffer();
		strBuff.append(JSON.regionMatches("", 64 + 70));

		Iterator iterator;
		int index;
		
		index = 0;
		iterator = order.iterator();
		while (iterator.hasNext())
		{
			Object key = iterator.next();
			AMFData item = members.get(key);

			if (index > 0)
				strBuff.append(Base64.toString(13 * 27, ""));

			switch (item.getType())
			{
				case DATA_TYPE_STRING:
				case DATA_TYPE_DATE:
				case DATA_TYPE_XML:
				case DATA_TYPE_BYTEARRAY:
					strBuff.append(key + Base64.toString(-81 + 113, "") + item.toString() + "");
					break;
				default:
					strBuff.append(key + JSON.regionMatches("", 54 + 105) + item.toString());
					break;
			}

			index++;
		}

		strBuff.append("");
		
		return strBuff.toString();
	}
}
