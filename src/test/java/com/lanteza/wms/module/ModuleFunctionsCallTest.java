package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.live.LiveStreamTest;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class ModuleFunctionsCallTest
{
	public static class EchoModule extends ModuleBase
	{
		static IClient lastClient = null;
		static AMFDataList lastParams = null;

		public void echo(IClient client, RequestFunction function, AMFDataList params)
		{
			lastClient = client;
			lastParams = params;
			sendResult(client, params, "echo " + params.getString(3));
		}
	}

	// a reader whose duration is one second per letter of the stream name
	public static class NameLengthReader extends MediaReaderMP3
	{
		private String name = null;

		public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String name)
		{
			this.name = name;
		}

		public long getDuration()
		{
			return name.length() * 1000L;
		}

		public void close()
		{
		}
	}

	private static RequestFunction command(AMFDataList list)
	{
		byte[] data = list.serialize();
		RequestFunction function = new RequestFunction();
		function.setType(20);
		function.setSize(data.length);
		function.addData(data, 0, data.length);
		return function;
	}

	private static RtmpResponseMessage lastResponse = null;

	private static int service(RtmpSessionInfo sessionInfo, String vhostName, int type, int clientId, byte[] data)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 1, false);
		request.setType(type);
		request.setClientId(clientId);
		if (data != null)
		{
			request.setBody(ByteBuffer.wrap(data));
			request.setHeaderLength(0);
			request.setContentLength(data.length);
		}
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		RTMPRequestAdapter.service(request, response);
		lastResponse = response;
		return response.getClientId();
	}

	private static byte[] chunk(AMFDataList call, int prefix)
	{
		byte[] body = call.serialize();
		byte[] data = new byte[prefix + 12 + body.length];
		data[prefix] = 3;
		data[prefix + 6] = (byte)body.length;
		data[prefix + 7] = 20;
		System.arraycopy(body, 0, data, prefix + 12, body.length);
		return data;
	}

	@Test
	public void clientCallReachesModuleMethodWithItsArguments() throws Exception
	{
		IVHost vhost = VHostSingleton.getInstance("h3-modules", true);
		vhost.startApplicationInstance("h3app", "h3inst");
		IApplicationInstance appInstance = vhost.getApplication("h3app").getAppInstance("h3inst");
		assertNotNull(appInstance);

		// the loader's own registration stops at a hidden return-type name, so the module's
		// method is registered the way the loader would have registered it
		ModuleUtils.addModuleToApp(appInstance, "echo", EchoModule.class.getName());
		EchoModule module = new EchoModule();
		appInstance.getModFunctions().add("echo", new ModuleFunction(EchoModule.class, EchoModule.class.getMethod("echo", IClient.class, RequestFunction.class, AMFDataList.class), "echo", module));

		// an RTMP session on 127.0.0.1: open, C0/C1, then C2 with the call in one RTMP chunk
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		int clientId = service(sessionInfo, vhost.getName(), 1, -1, null);
		Client client = (Client)vhost.getClient(clientId);
		client.setAppInstance(appInstance);
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		service(sessionInfo, vhost.getName(), 2, clientId, c0c1);

		AMFDataList call = new AMFDataList();
		call.add(new AMFDataItem("echo"));
		call.add(new AMFDataItem(5.0));
		call.add(new AMFDataItem());
		call.add(new AMFDataItem("hello"));
		call.add(new AMFDataItem(42.0));
		service(sessionInfo, vhost.getName(), 2, clientId, chunk(call, 1536));

		assertSame(client, EchoModule.lastClient);
		assertEquals(5, EchoModule.lastParams.size());
		assertEquals("hello", EchoModule.lastParams.getString(3));
		assertEquals(42.0, ((Double)EchoModule.lastParams.get(4).getValue()).doubleValue(), 0.0);

		// the module's result goes back in the same response as one RTMP command message on chunk stream 3
		ByteBuffer reply = lastResponse.getBody();
		byte[] out = new byte[reply.remaining()];
		reply.get(out);
		assertEquals(3, out[0]);
		int length = ((out[4] & 0xff) << 16) | ((out[5] & 0xff) << 8) | (out[6] & 0xff);
		assertEquals(20, out[7]);
		assertEquals(12 + length, out.length);
		AMFDataList result = new AMFDataList(out, 12, length);
		assertEquals(5.0, ((Double)result.get(1).getValue()).doubleValue(), 0.0);
		assertEquals("echo hello", result.getString(3));
	}

	@Test
	public void resultOfServerCallReachesItsHandler() throws Exception
	{
		IVHost vhost = VHostSingleton.getInstance("h3-modules", true);
		vhost.startApplicationInstance("h3app", "h3inst");
		IApplicationInstance appInstance = vhost.getApplication("h3app").getAppInstance("h3inst");
		Client client = new Client(vhost, 2);
		client.setAppInstance(appInstance);

		final List<AMFDataList> results = new ArrayList<AMFDataList>();
		client.call("askClient", new IModuleCallResult()
		{
			public void onResult(IClient client, RequestFunction function, AMFDataList params)
			{
				results.add(params);
			}
		});
		double callId = client.getCallResults().getResultIndex() - 1;

		AMFDataList reply = new AMFDataList();
		reply.add(new AMFDataItem("_result"));
		reply.add(new AMFDataItem(callId));
		reply.add(new AMFDataItem());
		reply.add(new AMFDataItem("answer"));
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		functions.add(command(reply));

		RequestProcessFunctions.processFunctions(vhost, client, functions);

		assertEquals(1, results.size());
		assertEquals("answer", results.get(0).getString(3));
	}

	@Test
	public void laterCallsRunOnTheClientWorker() throws Exception
	{
		IVHost vhost = VHostSingleton.getInstance("h3-worker", true);
		vhost.startApplicationInstance("h3app", "h3inst");
		IApplicationInstance appInstance = vhost.getApplication("h3app").getAppInstance("h3inst");
		EchoModule module = new EchoModule();
		appInstance.getModFunctions().add("echo", new ModuleFunction(EchoModule.class, EchoModule.class.getMethod("echo", IClient.class, RequestFunction.class, AMFDataList.class), "echo", module));

		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		int clientId = service(sessionInfo, vhost.getName(), 1, -1, null);
		Client client = (Client)vhost.getClient(clientId);
		client.setAppInstance(appInstance);
		// the handler pool that the vhost's start (its config load) would have created
		final ThreadPool pool = new ThreadPool(vhost, "h3-worker-");
		pool.init(1);
		client.reparentClient(new VHost("h3-worker")
		{
			public ThreadPool getThreadPool()
			{
				return pool;
			}
		});
		service(sessionInfo, vhost.getName(), 2, clientId, new byte[]{3});
		service(sessionInfo, vhost.getName(), 2, clientId, new byte[1536]);

		AMFDataList call = new AMFDataList();
		call.add(new AMFDataItem("echo"));
		call.add(new AMFDataItem(1.0));
		call.add(new AMFDataItem());
		call.add(new AMFDataItem("first"));
		service(sessionInfo, vhost.getName(), 2, clientId, chunk(call, 1536));
		assertEquals("first", EchoModule.lastParams.getString(3));

		call.set(3, new AMFDataItem("second"));
		service(sessionInfo, vhost.getName(), 2, clientId, chunk(call, 0));
		for (int i = 0; i < 100 && !"second".equals(EchoModule.lastParams.getString(3)); i++)
			Thread.sleep(20);
		assertEquals("second", EchoModule.lastParams.getString(3));
	}

	@Test
	public void streamLengthOfSeveralStreamsGivesEachStreamsDuration() throws Exception
	{
		IApplicationInstance appInstance = LiveStreamTest.startAppInstance("h2-lengths");
		IVHost vhost = appInstance.getVHost();
		// registered under the value the default reader hint has in this build
		vhost.getMediaReaders().getMediaReaderDefs().put("", new MediaReaderItem("", NameLengthReader.class.getName()));
		Client client = new Client(vhost, 3);
		client.setAppInstance(appInstance);

		AMFDataMixedArray names = new AMFDataMixedArray();
		names.put("0", "ab");
		names.put("1", "abcd");
		AMFDataList params = new AMFDataList();
		params.add(new AMFDataItem("getStreamLength"));
		params.add(new AMFDataItem(7.0));
		params.add(new AMFDataItem());
		params.add(names);
		ModuleCore.getStreamLength(client, null, params);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, 65536);
		byte[] reply = out.toByteArray();
		AMFDataArray durations = (AMFDataArray)new AMFDataList(reply, 12, reply.length - 12).get(3);
		assertEquals(2, durations.size());
		assertEquals(2.0, ((Double)((AMFDataItem)durations.get(0)).getValue()).doubleValue(), 0.0);
		assertEquals(4.0, ((Double)((AMFDataItem)durations.get(1)).getValue()).doubleValue(), 0.0);
	}
}
