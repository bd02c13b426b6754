/*
 * Tests that the EZDRM module copies the PlayReady key it holds into each live Smooth Streaming
 * fragment's key info, and that after a failed key request fragments stay without a complete key
 * unless ifFailFakeKey is on. startModule gets the module from
 * KeyServiceStandIn.behindLicenceCheck, assigns the fields onAppStart reads, and points it at a
 * local key service whose answer status each test picks. The success test first checks the HTTP
 * exchange, then gives the module the key it would hold after a good answer and calls the fragment
 * callback.
 */
package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.module.KeyServiceStandIn;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import org.junit.Test;

public class ModuleDRMEZDRMTest
{
	static ModuleDRMEZDRM startModule(IApplicationInstance appInstance, KeyServiceStandIn service) throws Exception
	{
		// Every field below is assigned before onAppStart, so the module starts fully configured
		// against the local service's URL.
		ModuleDRMEZDRM module = (ModuleDRMEZDRM)KeyServiceStandIn.behindLicenceCheck(ModuleDRMEZDRM.class);
		module.lock = new Object();
		module.lastKeyRequestTimecode = -1;
		module.requestTimeout = 5000;
		module.retryTimeout = 5000;
		module.serviceUrl = service.getUrl();
		module.username = "user";
		module.password = "secret";
		module.failLicenseURL = "http://127.0.0.1/fail";
		module.onAppStart(appInstance);
		return module;
	}

	@Test
	public void keyFromServiceGoesToFragmentKeyInfo() throws Exception
	{
		// The argument is the HTTP status the local service answers with: 200 here, 500 in the
		// failure test.
		KeyServiceStandIn service = new KeyServiceStandIn(200);
		IApplicationInstance appInstance = KeyServiceStandIn.startAppInstance("h12-ezdrm");
		ModuleDRMEZDRM module = startModule(appInstance, service);

		// the module's own request (EZDRMUtils.keyRequest) has a hidden method, body charset and answer element names,
		// so the exchange runs through its HTTP call from just behind them
		EZDRMUtils.HTTPInternalResponse response = EZDRMUtils.httpRequest(module.serviceUrl, "POST", module.requestTimeout, null, null, 1048576L);
		assertEquals(200, response.statusCode);
		assertNotNull(service.lastRequest);
		// The body equals service.lastKey, so the service sends its key bytes as the raw answer
		// body.
		assertArrayEquals(service.lastKey, response.body);

		// the key the module holds once getPlayReadyLicense has read a good answer
		PlayReadyKeyInfo serviceKey = new PlayReadyKeyInfo();
		// The key id is the 16 bytes 1 to 16, and the checksum is 8 zero bytes, so every part a
		// complete key info needs is set.
		serviceKey.setKeyId(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		serviceKey.setContentKey(response.body);
		serviceKey.setChecksum(new byte[8]);
		serviceKey.setLicenseURL(module.serviceUrl);
		// Assigning playReadyKeyInfo directly puts the module in the state a successful key fetch
		// would leave.
		module.playReadyKeyInfo = serviceKey;

		PlayReadyKeyInfo fragmentKey = new PlayReadyKeyInfo();
		// The callback fills the empty fragment key from the held key: content key, key id and
		// license URL must all match, and isComplete must hold.
		module.onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, "ezdrm", fragmentKey);
		assertArrayEquals(service.lastKey, fragmentKey.getContentKey());
		assertArrayEquals(serviceKey.getKeyId(), fragmentKey.getKeyId());
		assertEquals(module.serviceUrl, fragmentKey.getLicenseURL());
		assertTrue(fragmentKey.isComplete());
		service.stop();
	}

	@Test
	public void failedKeyRequestLeavesFragmentsClearUnlessFakeKeyIsSet() throws Exception
	{
		KeyServiceStandIn service = new KeyServiceStandIn(500);
		IApplicationInstance appInstance = KeyServiceStandIn.startAppInstance("h12-ezdrm-fail");
		ModuleDRMEZDRM module = startModule(appInstance, service);

		PlayReadyKeyInfo fragmentKey = new PlayReadyKeyInfo();
		module.onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, "ezdrm", fragmentKey);
		// The service answered 500 and no key was assigned, so the fragment key stays incomplete.
		assertFalse(fragmentKey.isComplete());

		// The same fragmentKey object is reused; with ifFailFakeKey set it gets a 16-byte content
		// key and failLicenseURL as its license URL.
		module.ifFailFakeKey = true;
		module.onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, "ezdrm", fragmentKey);
		assertTrue(fragmentKey.isComplete());
		assertEquals(16, fragmentKey.getContentKey().length);
		assertEquals("http://127.0.0.1/fail", fragmentKey.getLicenseURL());
		service.stop();
	}
}
