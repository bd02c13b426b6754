/*
 * Tests that the Verimatrix module fills each live HLS chunk's AES key and key URL from the key
 * resource in its pre-fetch cache, and that after a failed request the chunk's encryption info
 * stays invalid unless ifFailFakeKey is on. startModule assigns the module's fields directly: a
 * pre-fetch runner, the local key service's address and port, and a mapper that sends every stream
 * to one resource. It then starts the application. A first callback with chunk index -1 leaves a
 * session on the packetizer. The success test reads that session id and uses it to key the
 * resource it puts in the cache.
 */
package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.module.KeyServiceStandIn;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import org.junit.Test;

public class ModuleDRMVerimatrixTest
{
	/**
	 * Every stream name maps to this resource id, and the VerimatrixResource put into the cache
	 * uses the same id, so the lookup for a chunk finds it.
	 */
	static final long RESOURCE_ID = 7;

	static ModuleDRMVerimatrix startModule(IApplicationInstance appInstance, KeyServiceStandIn service) throws Exception
	{
		ModuleDRMVerimatrix module = (ModuleDRMVerimatrix)KeyServiceStandIn.behindLicenceCheck(ModuleDRMVerimatrix.class);
		module.lock = new Object();
		module.preFetchCache = new VerimatrixPreFetchRunner();
		module.serverAvailable = true;
		module.requestTimeout = 5000;
		module.pingTimeout = 4000;
		module.defaultPositionCount = 1;
		module.cupertinoLiveStreamPacketizer = "cupertinostreamingpacketizer";
		module.serverIpAddress = "127.0.0.1";
		module.serverPort = service.getPort();
		module.failLicenseURL = "http://127.0.0.1/fail";
		// the application's stream-to-resource mapper (the file-based one reads its entries under hidden names)
		module.streamToResourceMapper = new IVerimatrixStreamToResourceMapper()
		{
			public void init(IApplicationInstance appInstance)
			{
			}

			public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
			{
				return streamToResource(streamName);
			}

			public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer livePacketizer)
			{
				return streamToResource(streamName);
			}

			public VerimatrixResourceToStream streamToResource(String streamName)
			{
				VerimatrixResourceToStream resource = new VerimatrixResourceToStream();
				resource.resourceId = RESOURCE_ID;
				resource.streamName = streamName;
				return resource;
			}
		};
		module.onAppStart(appInstance);
		return module;
	}

	@Test
	public void keyFromServiceGoesToLiveChunkEncInfo() throws Exception
	{
		KeyServiceStandIn service = new KeyServiceStandIn(200);
		IApplicationInstance appInstance = KeyServiceStandIn.startAppInstance("h12-verimatrix");
		ModuleDRMVerimatrix module = startModule(appInstance, service);
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		// The call with chunk index -1 creates the session. The loop finds it by its type among
		// the packetizer's property values, because its property key is not used here. sessionId
		// stays null if no such value is found.
		module.onHTTPCupertinoEncryptionKeyLiveChunk(packetizer, "vmx", new CupertinoEncInfo(), -1, 1);
		String sessionId = null;
		for (Object value : packetizer.getProperties().values())
			if (value instanceof ModuleDRMVerimatrix.VerimatrixSession)
				sessionId = ((ModuleDRMVerimatrix.VerimatrixSession)value).sessionId;

		// VerimatrixUtils.vermatrixKeyFileRequest builds its URL and method from hidden strings and reads the key
		// location from hidden header names, so the exchange runs through its HTTP call from just behind them
		VerimatrixUtils.HTTPInternalResponse response = VerimatrixUtils.httpRequest(service.getUrl(), "GET", module.pingTimeout, null, null, 1048576);
		// The body equals service.lastKey, so the key service returns its key bytes as the answer
		// body.
		assertEquals(200, response.statusCode);
		assertNotNull(service.lastRequest);
		assertArrayEquals(service.lastKey, response.body);

		// the resource the pre-fetch runner keeps for a good key answer
		VerimatrixResource key = new VerimatrixResource(RESOURCE_ID, 0, sessionId);
		key.key = response.body;
		key.location = service.getUrl();
		// lastAccessTime is set to now, as it would be on a resource just fetched.
		key.lastAccessTime = System.currentTimeMillis();
		module.preFetchCache.resourceList.put(key.getPositionId(), key);

		CupertinoEncInfo info = new CupertinoEncInfo();
		// With the resource cached, the callback copies its key bytes and location into info,
		// which then reports itself valid.
		module.onHTTPCupertinoEncryptionKeyLiveChunk(packetizer, "vmx", info, 1, 3);
		assertArrayEquals(service.lastKey, info.getEncKeyBytes());
		assertEquals(service.getUrl(), info.getEncUrl());
		assertTrue(info.isValid());
		module.onAppStop(appInstance);
		service.stop();
	}

	@Test
	public void failedKeyRequestLeavesChunksClearUnlessFakeKeyIsSet() throws Exception
	{
		KeyServiceStandIn service = new KeyServiceStandIn(500);
		IApplicationInstance appInstance = KeyServiceStandIn.startAppInstance("h12-verimatrix-fail");
		ModuleDRMVerimatrix module = startModule(appInstance, service);
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		// The session is set up the same way, but no resource is put in the cache and the service
		// answers 500.
		module.onHTTPCupertinoEncryptionKeyLiveChunk(packetizer, "vmx", new CupertinoEncInfo(), -1, 1);

		CupertinoEncInfo info = new CupertinoEncInfo();
		module.onHTTPCupertinoEncryptionKeyLiveChunk(packetizer, "vmx", info, 1, 3);
		// With no cached key the chunk's encryption info stays invalid.
		assertFalse(info.isValid());

		// info is reused; with ifFailFakeKey set it gets CUPERTINO_KEYLENGTH key bytes and
		// failLicenseURL as its key URL.
		module.ifFailFakeKey = true;
		module.onHTTPCupertinoEncryptionKeyLiveChunk(packetizer, "vmx", info, 2, 3);
		assertTrue(info.isValid());
		assertEquals(ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH, info.getEncKeyBytes().length);
		assertEquals("http://127.0.0.1/fail", info.getEncUrl());
		module.onAppStop(appInstance);
		service.stop();
	}
}
