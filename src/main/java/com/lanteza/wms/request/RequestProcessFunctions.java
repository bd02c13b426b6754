/*
 * Dispatches a client's complete incoming messages by type: 20 and 17 go to processCall, 18 and 15
 * to a stream's handleCallback, and 19 and 16 to processSharedObject. Other types and partial
 * messages are skipped. processCall sends a client's first call to ModuleConnect.connect, routes
 * results to the client's call results, and then tries module functions, components, the stream
 * and finally an onCall handler, in that order. Shared object messages are decoded field by field
 * into SharedObjectActions calls.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

public class RequestProcessFunctions
{
	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		// Iterating a copy means handlers that change the passed list cannot disturb this loop.
		// Every element must be a RequestFunction, or the loop throws ClassCastException.
		List<RequestFunction> functionList = new ArrayList<RequestFunction>(functions);
		for (RequestFunction function : functionList)
		{
			// Incomplete messages are skipped, and nothing here removes them from the list.
			if (function.isPartial())
				continue;

			int type = function.getType();
			if (type == 20 || type == 17)
				processCall(vhost, client, function);
			else if (type == 18 || type == 15)
			{
				IMediaStream stream = getStream(client, function.getSrc());
				// A data message whose payload does not parse is dropped.
				if (stream != null && function.getMessage() != null)
					stream.handleCallback(function);
			}
			else if (type == 19 || type == 16)
				processSharedObject(client, function);
		}
	}

	private static IMediaStream getStream(Client client, int src)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		// A src of 0 or less never maps to a stream, and neither does any src for a client without
		// an application instance.
		if (src <= 0 || appInstance == null)
			return null;
		return appInstance.getStreams().getStream(client, src);
	}

	private static void processCall(IVHost vhost, Client client, RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		// An empty payload, or one whose first item is not of type 2 (the item getString reads as
		// the name), is dropped.
		if (params == null || params.size() == 0 || params.get(0).getType() != 2)
			return;
		String name = params.getString(0);

		// the first call of a session is the connect, which picks the application instance
		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
		{
			// While no instance is set, every call goes to connect, whatever its name.
			ModuleConnect.connect(vhost, client, function, params);
			return;
		}

		if (name.equals("_result") || name.equals("_error"))
		{
			client.getCallResults().handleResult(client, function, params);
			return;
		}

		ModuleFunctions modFunctions = appInstance.getModFunctions();
		// Each stage that returns true ends dispatch, so a module function shadows a component of
		// the same name.
		if (modFunctions.invoke(name, client, function, params))
			return;
		if (modFunctions.invokeComponent(name, client, function, params))
			return;

		IMediaStream stream = getStream(client, function.getSrc());
		if (stream != null)
			stream.handleCallback(function);
		else if (modFunctions.isOnCall())
			modFunctions.onCall(name, client, function, params);
	}

	// shared object message: name, version, flags, reserved, then events of type, length and data
	private static void processSharedObject(Client client, RequestFunction function)
	{
		try
		{
			byte[] data = function.getData();
			// Type 16 carries one extra leading byte, which is skipped.
			int offset = function.getType() == 16 ? 1 : 0;
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
			// readUTF reads a two-byte length followed by modified UTF-8.
			String soName = in.readUTF();
			// The version is skipped, bit 0x02 of the flags sets persistent, and the reserved int
			// is skipped.
			in.readInt();
			boolean persistent = (in.readInt() & 0x02) != 0;
			in.readInt();
			while (in.available() > 0)
			{
				int eventType = in.readUnsignedByte();
				// Each event is a type byte, a four-byte length and that many bytes. A negative or
				// oversized length throws, and the exception is caught below.
				byte[] eventData = new byte[in.readInt()];
				in.readFully(eventData);
				// Reading each event from its own stream keeps a short parse from misaligning the
				// events that follow.
				DataInputStream ev = new DataInputStream(new ByteArrayInputStream(eventData));
				switch (eventType)
				{
				case 1:
					SharedObjectActions.connect(client, soName, persistent);
					break;
				case 2:
					SharedObjectActions.disconnect(client, soName, persistent);
					break;
				case 3:
				{
					String slotName = ev.readUTF();
					byte[] value = new byte[ev.available()];
					ev.readFully(value);
					SharedObjectActions.setValue(client, soName, persistent, slotName, value);
					break;
				}
				case 6:
				{
					// One byte is skipped before the handler name, and the remaining bytes pass on
					// undecoded as arguments.
					ev.readUnsignedByte();
					String handlerName = ev.readUTF();
					byte[] args = new byte[ev.available()];
					ev.readFully(args);
					SharedObjectActions.send(client, soName, persistent, handlerName, args);
					break;
				}
				case 10:
					SharedObjectActions.delete(client, soName, persistent, ev.readUTF());
					break;
				// Other event types are ignored, but their bytes have already been consumed.
				default:
					break;
				}
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and drops the rest of the message; events handled before it
			// stay applied.
			WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error(e.toString());
		}
	}
}
