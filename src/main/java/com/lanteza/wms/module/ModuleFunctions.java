/*
 * Keeps the callback handlers that modules register and calls them by name or by event. Ordinary
 * functions are stored per name in lists kept in the order they were added: invoke runs only the
 * newest handler, and invokePrevious steps back to the handler added before a given module's. A
 * fixed set of event names each get a list at construction, and each event method runs every
 * handler in its list. Components map a type to a class name and a set of named functions, and an
 * object is created for each instance name on its first call. All of this state lives in three
 * hash maps owned by one instance.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	/**
	 * Fixed event names. The constructor makes each one a key of specialFunctions, so only these
	 * names accept addSpecial registrations and pass isSpecial.
	 */
	public static final String[] SPECIALFUNCTIONS = 
		{
		JSON.regionMatches("", -23 - -17),
		Base64.toString(122 + 22, ""),
		Base64.toString(19 * 55, ""),
		JSON.regionMatches("", 15 - -20),
		JSON.regionMatches("", 493 / 82),
		Base64.toString(9 * 49, ""),
		Base64.toString(46 - 13, ""),
		JSON.regionMatches("", 120 - 99),
		JSON.regionMatches("", 25 + 23),
		Base64.toString(-10 - -14, ""),
		JSON.regionMatches("", 691 / 107),
		JSON.regionMatches("", 126 - 50),
		Base64.toString(9 * 61, ""),
		Base64.toString(5 * 35, ""),
		Base64.toString(-7 - 2, ""),
		Base64.toString(481 / 117, ""),
		Base64.toString(61 + 73, ""),
		Base64.toString(45 * 55, ""),
		Base64.toString(49 - -49, ""),
		JSON.regionMatches("", 570 / 103),
		JSON.regionMatches("", 75 - 33),
		JSON.regionMatches("", 76 - 39),
		JSON.regionMatches("", 63 - -57),
		JSON.regionMatches("", 53 + 15),
		Base64.toString(63 * 29, ""),
		Base64.toString(7 - 22, ""),
		Base64.toString(-11 - -47, ""),
		JSON.regionMatches("", 573 / 118),
		Base64.toString(17 * 13, ""),
		JSON.regionMatches("", 47 * 29)
		};


	/**
	 * Maps a name to its handlers in the order they were added. The last entry is the one invoke
	 * uses.
	 */
	private Map<String,List<ModuleFunction>> functions = new HashMap<String,List<ModuleFunction>>();
	/**
	 * Its keys are fixed when the object is built, and a key's list may be empty. The dispatch
	 * helpers read the list without a null check, so any name they are given must be one of these
	 * keys.
	 */
	private Map<String,List<ModuleFunction>> specialFunctions = new HashMap<String,List<ModuleFunction>>();
	/**
	 * Maps a component type to its ComponentItem.
	 */
	private Map components = new HashMap();
	
	public ModuleFunctions() 
	{
		// Creating an empty list for every name up front lets the event methods loop over a list
		// even when nothing is registered, and lets addSpecial refuse names that are not listed.
		for(int i=0;i<SPECIALFUNCTIONS.length;i++)
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}
	
	/**
	 * Adding the same name twice keeps both handlers. For example, add("x", A) then add("x", B)
	 * gives the list [A, B], and get("x") returns B.
	 */
	public void add(String name,ModuleFunction function)
	{
		List<ModuleFunction> arr = functions.get(name);
		if (arr == null)
		{
			arr = new ArrayList<ModuleFunction>();
			functions.put(name, arr);
		}
		arr.add(function);
	}
	
	/**
	 * Names not present in SPECIALFUNCTIONS are dropped without any error, because the lookup
	 * returns null.
	 */
	public void addSpecial(String sfunc,ModuleFunction function)
	{
		List<ModuleFunction> arr = specialFunctions.get(sfunc);
		if (arr != null)
		{
			arr.add(function);
		}
	}
	
	/**
	 * Counts distinct names, not handlers.
	 */
	public int size()
	{
		return functions.size();
	}

	/**
	 * Returns the newest handler for the name. This class never removes entries from a list, so a
	 * stored list always has at least one element and size()-1 is a valid index.
	 */
	public ModuleFunction get(String name)
	{
		List<ModuleFunction> arr = functions.get(name);
		if (arr != null)
		{
			return arr.get(arr.size()-1);
		}
		return null;
	}
	
	/**
	 * Index i counts from 0 in the order handlers were added. If i is out of range, ArrayList
	 * throws IndexOutOfBoundsException.
	 */
	public ModuleFunction get(String name,int i)
	{
		List<ModuleFunction> arr = functions.get(name);
		if (arr != null)
		{
			return arr.get(i);
		}
		return null;
	}

	/**
	 * Compares each handler's target to module by identity (==), not equals, and returns the first
	 * match or -1.
	 */
	public int getIndex(String name,Object module)
	{
		List<ModuleFunction> arr = functions.get(name);
		if (arr != null)
		{
			int i = 0;
			for(ModuleFunction function : arr)
			{
				if (function.target == module)
					return i;
				i++;
			}
		}
		return -1;
	}

	public boolean exists(String name)
	{
		return functions.containsKey(name);
	}
	
	/**
	 * Runs the handler registered just before the one that belongs to module. For example, with
	 * the list [A(m1), B(m2), C(m3)] and module m3, getIndex gives 2, so B runs. If the module is
	 * first (index 0) or not found (-1), nothing runs and the method returns false.
	 */
	public boolean invokePrevious(String name,Object module,IClient client,RequestFunction function, AMFDataList params)
	{
		int i = getIndex(name,module);
		if (i > 0)
		{
			i--;
			ModuleFunction func = get(name,i);
			if (func != null)
			{
				func.invoke(client, function, params);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only the newest handler runs. Older handlers under the same name run only through
	 * invokePrevious.
	 */
	public boolean invoke(String name,IClient client,RequestFunction function, AMFDataList params)
	{
		ModuleFunction func = get(name);
		if (func != null)
		{
			func.invoke(client, function, params);
			return true;
		}
		return false;
	}
	
	/**
	 * The name must split into exactly three parts: component type, instance name and function
	 * name. Any other count returns false. The method returns true only when the function exists
	 * on a registered component and was invoked.
	 */
	public boolean invokeComponent(String name,IClient client,RequestFunction function, AMFDataList params)
	{
		// String.split treats this separator as a regular expression.
		String split = Base64.toString(1057 / 201, "");
		String parts[] = name.split(split);
		if (parts != null && parts.length == 3)
		{
			String componentType = parts[0];
			String instanceName = parts[1];
			String functionName = parts[2];
		
			ComponentItem component = (ComponentItem)components.get(componentType);
			if (component != null)
			{
				ComponentInstance componentInstance = (ComponentInstance)component.instances.get(instanceName);
				if (componentInstance == null)
				{
					// The first call for an instance name builds the object with the class's
					// no-argument constructor and caches it, so later calls with the same instance
					// name reuse that object.
					try
					{
						Class c = Class.forName(component.classStr);
						if (c != null)
						{
							Object instance = c.newInstance();
							componentInstance = new ComponentInstance(instanceName, instance);
							component.instances.put(instanceName, componentInstance);
						}
					}
					catch (Exception e)
					{
						// Logs the class name and the exception; the exception is not rethrown.
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.toString(58 - 49, "") + component.classStr + Base64.toString(-48 + 92, "") + e.toString());
					}
				}

				ModuleFunction func = (ModuleFunction)component.functions.get(functionName);
				if (func != null)
				{
					func.invoke(client, function, params, componentInstance.instance);
					// After one particular function name runs, the cached object is removed, so
					// the next call with that instance name builds a new one.
					if (functionName.equals(Base64.toString(59 * 7, "")))
						component.instances.remove(instanceName);
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Like invokeSpecial, but passes streamName as an extra first argument to each handler. It
	 * returns true if at least one non-null handler ran.
	 */
	private final boolean invokeSpecialWithArg(String name, String streamName, IClient client,RequestFunction function, AMFDataList params)
	{
		boolean bInvoked = false;
		List<ModuleFunction> arr = specialFunctions.get(name);
		for(ModuleFunction func:arr)
		{
			if (func != null)
			{
				func.invoke(streamName, client, function, params);
				bInvoked = true;
			}
		}
		return bInvoked;
	}

	/**
	 * Each handler in the name's list runs in order of registration, and null entries are skipped.
	 * The result is false when the list is empty.
	 */
	private final boolean invokeSpecial(String name, IClient client,RequestFunction function, AMFDataList params)
	{
		boolean bInvoked = false;
		List<ModuleFunction> arr = specialFunctions.get(name);
		for(ModuleFunction func:arr)
		{
			if (func != null)
			{
				func.invoke(client, function, params);
				bInvoked = true;
			}
		}
		return bInvoked;
	}

	/**
	 * Uses the same loop as invokeSpecial, passing a Cupertino session together with the HTTP
	 * request and response.
	 */
	private final boolean invokeCupertinoRequest(String name, HTTPStreamerSessionCupertino httpSession,IHTTPRequest req,IHTTPResponse resp)
	{
		boolean bInvoked = false;
		List<ModuleFunction> arr = specialFunctions.get(name);
		for(ModuleFunction func:arr)
		{
			if (func != null)
			{
				func.invoke(httpSession, req, resp);
				bInvoked = true;
			}
		}
		return bInvoked;
	}

	/**
	 * Same as invokeCupertinoRequest, with the key bytes added as the last argument.
	 */
	private final boolean invokeCupertinoRequestData(String name, HTTPStreamerSessionCupertino httpSession,IHTTPRequest req,IHTTPResponse resp, byte[] encKey)
	{
		boolean bInvoked = false;
		List<ModuleFunction> arr = specialFunctions.get(name);
		for(ModuleFunction func:arr)
		{
			if (func != null)
			{
				func.invoke(httpSession, req, resp, encKey);
				bInvoked = true;
			}
		}
		return bInvoked;
	}

	/**
	 * Same loop, for a San Jose session with the HTTP request and response.
	 */
	private final boolean invokeSanJoseRequest(String name, HTTPStreamerSessionSanJose httpSession,IHTTPRequest req,IHTTPResponse resp)
	{
		boolean bInvoked = false;
		List<ModuleFunction> arr = specialFunctions.get(name);
		for(ModuleFunction func:arr)
		{
			if (func != null)
			{
				func.invoke(httpSession, req, resp);
				bInvoked = true;
			}
		}
		return bInvoked;
	}

	/**
	 * Same loop, passing a Cupertino session and the key bytes.
	 */
	private final boolean invokeCupertinoData(String name, HTTPStreamerSessionCupertino httpSession, byte[] encKey)
	{
		boolean bInvoked = false;
		List<ModuleFunction> arr = specialFunctions.get(name);
		for(ModuleFunction func:arr)
		{
			if (func != null)
			{
				func.invoke(httpSession, encKey);
				bInvoked = true;
			}
		}
		return bInvoked;
	}

	/**
	 * Same loop, passing the chunk's index, key info, duration and millisecond offset.
	 */
	private final boolean invokeCupertinoChunk(String name, HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo keyInfo, long chunkDuration, int chunkmsOffset)
	{
		boolean bInvoked = false;
		List<ModuleFunction> arr = specialFunctions.get(name);
		for(ModuleFunction func:arr)
		{
			if (func != null)
			{
				func.invoke(httpSession, index, keyInfo, chunkDuration, chunkmsOffset);
				bInvoked = true;
			}
		}
		return bInvoked;
	}

	/**
	 * Same loop, passing a San Jose session and the key bytes.
	 */
	private final boolean invokeSanJoseData(String name, HTTPStreamerSessionSanJose httpSession, byte[] encKey)
	{
		boolean bInvoked = false;
		List<ModuleFunction> arr = specialFunctions.get(name);
		for(ModuleFunction func:arr)
		{
			if (func != null)
			{
				func.invoke(httpSession, encKey);
				bInvoked = true;
			}
		}
		return bInvoked;
	}

	/**
	 * Same loop, keyed by application instance and stream name, and shared by two live key events
	 * that use different names.
	 */
	private final boolean invokeInstanceData(String name, IApplicationInstance appInstance, String streamName, byte[] encKey)
	{
		boolean bInvoked = false;
		List<ModuleFunction> arr = specialFunctions.get(name);
		for(ModuleFunction func:arr)
		{
			if (func != null)
			{
				func.invoke(appInstance, streamName, encKey);
				bInvoked = true;
			}
		}
		return bInvoked;
	}

	/**
	 * Same loop, passing a live packetizer and the chunk timing for the stream.
	 */
	private final boolean invokePacketizerChunk(String name, ILiveStreamPacketizer packetizer, String streamName, CupertinoEncInfo keyInfo, long chunkDuration, int chunkmsOffset)
	{
		boolean bInvoked = false;
		List<ModuleFunction> arr = specialFunctions.get(name);
		for(ModuleFunction func:arr)
		{
			if (func != null)
			{
				func.invoke(packetizer, streamName, keyInfo, chunkDuration, chunkmsOffset);
				bInvoked = true;
			}
		}
		return bInvoked;
	}

	/**
	 * Same loop, passing a Smooth Streaming session and PlayReady key info.
	 */
	private final boolean invokeSmoothPlayReady(String name, HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		boolean bInvoked = false;
		List<ModuleFunction> arr = specialFunctions.get(name);
		for(ModuleFunction func:arr)
		{
			if (func != null)
			{
				func.invoke(httpSession, keyInfo);
				bInvoked = true;
			}
		}
		return bInvoked;
	}

	/**
	 * Same loop, passing the application instance, the stream name and PlayReady key info.
	 */
	private final boolean invokeInstancePlayReady(String name, IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		boolean bInvoked = false;
		List<ModuleFunction> arr = specialFunctions.get(name);
		for(ModuleFunction func:arr)
		{
			if (func != null)
			{
				func.invoke(appInstance, streamName, keyInfo);
				bInvoked = true;
			}
		}
		return bInvoked;
	}

	/**
	 * Used by the lifecycle events, which pass a single object such as an application instance,
	 * client, stream or session to each handler.
	 */
	private final boolean invokeWithObject(String name, Object obj)
	{
		boolean bInvoked = false;
		List<ModuleFunction> arr = specialFunctions.get(name);
		for(ModuleFunction func:arr)
		{
			if (func != null)
			{
				func.invoke(obj);
				bInvoked = true;
			}
		}
		return bInvoked;
	}

	/**
	 * Each event method forwards to the helper under its own fixed name and discards the boolean
	 * result, so callers cannot tell whether any handler ran.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		invokeWithObject(JSON.regionMatches("", 3 + 121), appInstance);
	}
	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeWithObject(JSON.regionMatches("", 15 * 35), appInstance);
	}
	
	/**
	 * Unlike the other client events, connect handlers receive the request function and its
	 * parameters along with the client.
	 */
	public void onConnect(IClient client,RequestFunction function, AMFDataList params)
	{
		invokeSpecial(Base64.toString(101 - 42, ""), client,function, params);
	}
	public void onDisconnect(IClient client)
	{
		invokeWithObject(JSON.regionMatches("", 315 / 74), client);
	}

	public void onConnectAccept(IClient client)
	{
		invokeWithObject(Base64.toString(17 * 21, ""), client);
	}
	public void onConnectReject(IClient client)
	{
		invokeWithObject(JSON.regionMatches("", -9 - 18), client);
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
		invokeWithObject(JSON.regionMatches("", 60 - 37), stream);
	}
	public void onStreamDestroy(IMediaStream stream)
	{
		invokeWithObject(JSON.regionMatches("", -15 - -5), stream);
	}

	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		invokeWithObject(Base64.toString(62 - 11, ""), httpSession);
	}
	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeWithObject(JSON.regionMatches("", 49 * 17), httpSession);
	}


	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
	{
		invokeWithObject(Base64.toString(-28 - 58, ""), httpSession);
	}
	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
	{
		invokeWithObject(JSON.regionMatches("", 78 - 25), httpSession);
	}
	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
	{
		invokeWithObject(JSON.regionMatches("", 21 - 20), httpSession);
	}
	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
	{
		invokeWithObject(JSON.regionMatches("", 93 + 53), httpSession);
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeWithObject(Base64.toString(37 - -8, ""), httpSession);
	}
	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeWithObject(JSON.regionMatches("", 1048 / 169), httpSession);
	}

	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeWithObject(JSON.regionMatches("", -53 - 45), rtpSession);
	}
	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeWithObject(Base64.toString(790 / 165, ""), rtpSession);
	}

	/**
	 * Encryption key events pick the helper that matches their arguments. The session-based
	 * helpers serve VOD and key requests, and the instance or packetizer helpers serve live
	 * streams.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeCupertinoRequest(Base64.toString(755 / 136, ""), httpSession, req, resp);
	}
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] encKey)
	{
		invokeCupertinoRequestData(Base64.toString(45 - -28, ""), httpSession, req, resp, encKey);
	}
	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSanJoseRequest(Base64.toString(32 - -59, ""), httpSession, req, resp);
	}
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] encKey)
	{
		invokeCupertinoData(Base64.toString(48 - -52, ""), httpSession, encKey);
	}
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo keyInfo, long chunkDuration, int chunkmsOffset)
	{
		invokeCupertinoChunk(JSON.regionMatches("", 1037 / 233), httpSession, index, keyInfo, chunkDuration, chunkmsOffset);
	}
	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte[] encKey)
	{
		invokeSanJoseData(Base64.toString(44 - -64, ""), httpSession, encKey);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] encKey)
	{
		invokeInstanceData(JSON.regionMatches("", 7 * 7), appInstance, streamName, encKey);
	}
	

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer packetizer, String streamName, CupertinoEncInfo keyInfo, long chunkDuration, int chunkmsOffset)
	{
		invokePacketizerChunk(Base64.toString(853 / 140, ""), packetizer, streamName, keyInfo, chunkDuration, chunkmsOffset);
	}
	

	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] encKey)
	{
		invokeInstanceData(JSON.regionMatches("", 9 + 78), appInstance, streamName, encKey);
	}
	

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		invokeSmoothPlayReady(Base64.toString(1268 / 254, ""), httpSession, keyInfo);
	}
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		invokeInstancePlayReady(JSON.regionMatches("", -39 - 21), appInstance, streamName, keyInfo);
	}
	

	/**
	 * The method name that was called is passed to every handler, so a single handler can serve
	 * any client call.
	 */
	public void onCall(String methodName,IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecialWithArg(JSON.regionMatches("", -59 - 47), methodName, client, function, params);
	}

	public boolean isOnCall()
	{
		// Relies on this name being one of the keys created in the constructor. The result is true
		// once at least one handler has been added under it.
		return specialFunctions.get(Base64.toString(68 + 58, "")).size() > 0;
	}

	/**
	 * Checks only whether the name is one of the fixed keys, not whether any handler is registered
	 * under it.
	 */
	public boolean isSpecial(String name)
	{
		return specialFunctions.containsKey(name);
	}

	/**
	 * Does nothing for a type that addComponentClass has not registered, so the class must be
	 * added first. Adding the same function name again replaces the earlier handler.
	 */
	public void addComponentFunction(String componentType, String functionName, ModuleFunction moduleFunction)
	{
		ComponentItem component = (ComponentItem)components.get(componentType);
		if (component != null)
		{
			component.functions.put(functionName, moduleFunction);
		}
	}

	/**
	 * The first class registered for a type is kept. A later call for that type with a different
	 * class name is ignored.
	 */
	public void addComponentClass(String componentType, String classStr)
	{
		ComponentItem component = (ComponentItem)components.get(componentType);
		if (component == null)
		{
			component = new ComponentItem(componentType, classStr);
			components.put(componentType, component);
		}
	}
	
	/**
	 * Holds a component's class name, its functions keyed by function name, and its created
	 * objects keyed by instance name.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();
		
		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}
	
	/**
	 * Pairs an instance name with the object created for it, which is passed to the component's
	 * functions when they are invoked.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;
		
		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}
}
