package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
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

	@Test
	public void persistentSharedObjectWithoutParentTakesClients()
	{
		SharedObject so = new SharedObject("h2so", true, System.getProperty("java.io.tmpdir"));
		Client client = new Client(VHostSingleton.getInstance("h2-so", true), 581);

		so.addClient(client);

		assertTrue(so.isClient(client));
	}

	// one RTMP shared-object message (type 19): name, version, flags, reserved, then one event
	private static void soMessage(IVHost vhost, Client client, int eventType, String slotName, byte[] value) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("room");
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeByte(eventType);
		byte[] event = new byte[0];
		if (slotName != null)
		{
			ByteArrayOutputStream eventBytes = new ByteArrayOutputStream();
			new DataOutputStream(eventBytes).writeUTF(slotName);
			eventBytes.write(value);
			event = eventBytes.toByteArray();
		}
		out.writeInt(event.length);
		out.write(event);
		byte[] data = bytes.toByteArray();
		RequestFunction function = new RequestFunction();
		function.setType(19);
		function.setSize(data.length);
		function.addData(data, 0, data.length);
		RequestProcessFunctions.processFunctions(vhost, client, Arrays.asList(function));
	}

	private static String updatesOf(Client client)
	{
		client.getSharedObjectUpdates();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, 4096);
		return new String(out.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	@Test
	public void clientThatConnectsGetsUseSuccessAndTheSlotsAlreadySet() throws Exception
	{
		IVHost vhost = VHostSingleton.getInstance("h22-so", true);
		vhost.startApplicationInstance("h22app", "h22inst");
		IApplicationInstance appInstance = vhost.getApplication("h22app").getAppInstance("h22inst");
		Client first = new Client(vhost, 221);
		first.setAppInstance(appInstance);
		Client second = new Client(vhost, 222);
		second.setAppInstance(appInstance);

		soMessage(vhost, first, 1, null, null);
		soMessage(vhost, first, 3, "topic", new AMFDataItem("news").serialize());
		updatesOf(first);

		soMessage(vhost, second, 1, null, null);
		String answer = updatesOf(second);

		// use-success (event 11, empty), then the slot as a change (event 4) with its value
		assertTrue(answer.contains("\u000b\u0000\u0000\u0000\u0000"));
		assertTrue(answer.contains("\u0004\u0000\u0000\u0000\u000e\u0000\u0005topic\u0002\u0000\u0004news"));
	}
}
