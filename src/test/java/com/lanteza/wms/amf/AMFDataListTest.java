package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.AMFUtils;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class AMFDataListTest
{
	// a connect-style command: name, transaction id, command object, then the call's arguments
	@Test
	public void commandMessageSerializesAsAMF0AndParsesBack()
	{
		AMFDataObj commandObj = new AMFDataObj();
		commandObj.put("app", "live");
		commandObj.put("objectEncoding", 0.0);
		commandObj.put("fpad", false);

		AMFDataList command = new AMFDataList();
		command.add("connect");
		command.add(1.0);
		command.add(commandObj);
		AMFData[] args = AMFUtils.convertParams(new Object[] {"user", new Integer(42), Boolean.TRUE, null});
		for (int i = 0; i < args.length; i++)
			command.add(args[i]);

		byte[] bytes = command.serialize();

		// string marker, length, text; number marker and IEEE double 1.0; object marker
		byte[] head = {0x02, 0x00, 0x07, 'c', 'o', 'n', 'n', 'e', 'c', 't', 0x00, 0x3F, (byte)0xF0, 0, 0, 0, 0, 0, 0, 0x03};
		assertArrayEquals(head, Arrays.copyOf(bytes, head.length));

		AMFDataList parsed = new AMFDataList(bytes);
		assertEquals(7, parsed.size());
		assertEquals("connect", parsed.getString(0));
		assertEquals(1.0, parsed.getDouble(1), 0.0);
		AMFDataObj obj = parsed.getObject(2);
		assertEquals("live", obj.getString("app"));
		assertEquals(AMFData.DATA_TYPE_NUMBER, obj.get("objectEncoding").getType());
		assertEquals(false, obj.getBoolean("fpad"));
		assertEquals("user", parsed.getString(3));
		assertEquals(42, parsed.getInt(4));
		assertEquals(true, parsed.getBoolean(5));
		assertEquals(AMFData.DATA_TYPE_NULL, parsed.getType(6));
	}

	// a client with objectEncoding 3: the list stays AMF0 and switches to AMF3 for the object
	@Test
	public void objectWithNestedItemsRoundTripsThroughAMF3()
	{
		Date when = new Date(1234567890123L);
		AMFDataObj inner = new AMFDataObj();
		inner.put("name", "inner");
		inner.put("count", 70000);

		AMFDataArray array = new AMFDataArray();
		array.add("name");
		array.add(-3);
		array.add(inner);

		AMFDataMixedArray meta = new AMFDataMixedArray();
		meta.put("width", 640);

		AMFDataObj outer = new AMFDataObj();
		outer.put("name", "outer");
		outer.put("inner", inner);
		outer.put("items", array);
		outer.put("meta", meta);
		outer.put("when", when);
		outer.put("ratio", 0.5);
		outer.put("bytes", new AMFDataByteArray(new byte[] {1, 2, 3}));

		AMFDataList list = new AMFDataList();
		list.add("onData");
		list.add(outer);

		byte[] bytes = list.serialize(3);
		int switchAt = 3 + "onData".length();
		assertEquals(AMFData.DATA_TYPE_AMF3_OBJECT, bytes[switchAt]);
		assertEquals(0x0A, bytes[switchAt + 1]);

		AMFDataList parsed = new AMFDataList(bytes);
		assertEquals(2, parsed.size());
		assertEquals("onData", parsed.getString(0));
		AMFDataObj obj = parsed.getObject(1);
		assertEquals("outer", obj.getString("name"));
		assertEquals(0.5, obj.getDouble("ratio"), 0.0);
		assertEquals(when, obj.getDate("when"));

		AMFDataObj parsedInner = obj.getObject("inner");
		assertEquals("inner", parsedInner.getString("name"));
		assertEquals(70000, parsedInner.getInt("count"));

		AMFDataArray parsedArray = obj.getArray("items");
		assertEquals(3, parsedArray.size());
		assertEquals("name", parsedArray.getString(0));
		assertEquals(-3, parsedArray.getInt(1));
		// the second occurrence of the inner object is sent as a reference to the first
		assertSame(parsedInner, parsedArray.get(2));

		assertEquals(640, ((AMFDataMixedArray)obj.get("meta")).getInt("width"));
		assertTrue(obj.get("bytes") instanceof AMFDataByteArray);
		assertArrayEquals(new byte[] {1, 2, 3}, ((AMFDataItem)obj.get("bytes")).byteArrayValue());
	}

	// AMF0 senders repeat an object by a reference to its index
	@Test
	public void amf0ObjectReferenceResolvesToTheSameObject()
	{
		byte[] bytes = {0x03, 0x00, 0x01, 'x', 0x02, 0x00, 0x01, 'y', 0x00, 0x00, 0x09, 0x07, 0x00, 0x00};
		AMFDataList parsed = new AMFDataList(bytes);
		assertEquals(2, parsed.size());
		assertSame(parsed.get(0), parsed.get(1));
		assertEquals("y", parsed.getObject(1).getString("x"));
	}
}
