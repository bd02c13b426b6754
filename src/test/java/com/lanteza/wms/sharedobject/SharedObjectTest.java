package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SharedObjectTest
{
	static class Listener implements ISharedObjectSlotNotify
	{
		List<String> events = new ArrayList<String>();
		ISharedObject lastSharedObject = null;

		public void onSlotSetValue(ISharedObject sharedObject, ISharedObjectSlot slot)
		{
			lastSharedObject = sharedObject;
			events.add("set " + slot.getName() + "=" + slot.getData().getValue());
		}

		public void onSlotDelete(ISharedObject sharedObject, ISharedObjectSlot slot)
		{
			events.add("delete " + slot.getName());
		}
	}

	@Test
	public void keepsPropertyAndNotifiesListener()
	{
		SharedObject so = new SharedObject("h3so");
		Listener listener = new Listener();
		so.addSlotListener(listener);

		so.setProperty("color", "blue");
		so.setProperty("color", "red");

		assertEquals("red", so.getProperty("color").getValue());
		assertEquals(2, so.getVersion());
		assertSame(so, listener.lastSharedObject);
		assertEquals("[set color=blue, set color=red]", listener.events.toString());
	}

	@Test
	public void deletedPropertyIsGoneAndListenerHearsIt()
	{
		SharedObject so = new SharedObject("h3so2");
		Listener listener = new Listener();
		so.addSlotListener(listener);

		so.setProperty("size", 3);
		assertTrue(so.containsProperty("size"));
		so.deleteSlot("size");

		assertFalse(so.containsProperty("size"));
		assertEquals("delete size", listener.events.get(listener.events.size() - 1));
	}
}
