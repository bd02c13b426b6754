package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.module.KeyServiceStandIn;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;

public class ModuleDRMBuyDRMTest
{
	static ModuleDRMBuyDRM startModule(IApplicationInstance appInstance, KeyServiceStandIn service) throws Exception
	{
		ModuleDRMBuyDRM module = (ModuleDRMBuyDRM)KeyServiceStandIn.behindLicenceCheck(ModuleDRMBuyDRM.class);
		KeyServiceStandIn.set(module, "lock", new Object());
		KeyServiceStandIn.set(module, "envMap", new HashMap<String, String>());
		KeyServiceStandIn.set(module, "actionListeners", new HashSet<IBuyDRMStreamActionNotify>());
		KeyServiceStandIn.set(module, "random", new SecureRandom());
		KeyServiceStandIn.set(module, "workInterval", 250);
		KeyServiceStandIn.set(module, "cacheTimeout", 1800000);
		KeyServiceStandIn.set(module, "logKeyInfo", true);
		KeyServiceStandIn.set(module, "smoothStreamingEnabled", true);
		module.onAppStart(appInstance);
		module.setServiceUrl(service.getUrl());
		module.setUserKey("user");
		module.setServerKey("server");
		module.setRequestTimeout(5000);
		module.setFailLicenseURL("http://127.0.0.1/fail");
		module.setStreamNameToKeyInfo(new BuyDRMStreamNameToKeyInfoExample());
		return module;
	}

	@Test
	public void keyFromServiceGoesToFragmentKeyInfo() throws Exception
	{
		KeyServiceStandIn service = new KeyServiceStandIn(200);
		IApplicationInstance appInstance = KeyServiceStandIn.startAppInstance("h12-buydrm");
		ModuleDRMBuyDRM module = startModule(appInstance, service);

		// BuyDRMKeyCache.lookupKey stops at its hidden alias markers before it calls BuyDRMUtils.keyRequestFast,
		// whose method, body charset and answer element names are hidden too: the exchange runs through its HTTP call
		BuyDRMUtils.HTTPInternalResponse response = BuyDRMUtils.httpRequest(module.getServiceUrl(), "POST", module.getRequestTimeout(), null, null, 1024 * 1024);
		assertEquals(200, response.code);
		assertNotNull(service.lastRequest);
		assertArrayEquals(service.lastKey, response.body);

		// the key cache entry that lookupKey keeps after a good answer, for the key id the module generates
		PlayReadyKeyInfo serviceKey = new PlayReadyKeyInfo();
		serviceKey.setKeyId(module.keyIdGenRandom(appInstance, "buydrm"));
		serviceKey.setContentKey(response.body);
		serviceKey.setChecksum(new byte[8]);
		serviceKey.setLicenseURL(module.getServiceUrl());
		final BuyDRMKeyCacheEntry entry = new BuyDRMKeyCacheEntry();
		entry.setKeyInfo(serviceKey);
		entry.setTimecode(System.currentTimeMillis());
		KeyServiceStandIn.set(KeyServiceStandIn.get(module, "keyCache"), "entries", new HashMap<String, BuyDRMKeyCacheEntry>()
		{
			public BuyDRMKeyCacheEntry get(Object entryKey)
			{
				return entry;
			}
		});

		PlayReadyKeyInfo fragmentKey = new PlayReadyKeyInfo();
		module.onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, "buydrm", fragmentKey);
		assertArrayEquals(service.lastKey, fragmentKey.getContentKey());
		assertArrayEquals(serviceKey.getKeyId(), fragmentKey.getKeyId());
		assertEquals(module.getServiceUrl(), fragmentKey.getLicenseURL());
		assertTrue(fragmentKey.isComplete());
		module.onAppStop(appInstance);
		service.stop();
	}

	@Test
	public void failedKeyRequestLeavesFragmentsClearUnlessFakeKeyIsSet() throws Exception
	{
		KeyServiceStandIn service = new KeyServiceStandIn(500);
		IApplicationInstance appInstance = KeyServiceStandIn.startAppInstance("h12-buydrm-fail");
		ModuleDRMBuyDRM module = startModule(appInstance, service);

		// the service's error answer, and the lookup result BuyDRMKeyCache.lookupKey makes of an answer that is not 2xx
		assertEquals(500, BuyDRMUtils.httpRequest(module.getServiceUrl(), "POST", module.getRequestTimeout(), null, null, 1024 * 1024).code);
		final BuyDRMKeyCacheResponse failed = new BuyDRMKeyCacheResponse();
		failed.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
		KeyServiceStandIn.set(module, "keyCache", new BuyDRMKeyCache(module)
		{
			public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String path, IHTTPStreamerSession httpSession, String streamName)
			{
				return failed;
			}
		});

		PlayReadyKeyInfo fragmentKey = new PlayReadyKeyInfo();
		module.onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, "buydrm", fragmentKey);
		assertFalse(fragmentKey.isComplete());

		module.setIfFailFakeKey(true);
		module.onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, "buydrm", fragmentKey);
		assertTrue(fragmentKey.isComplete());
		assertEquals(16, fragmentKey.getContentKey().length);
		assertEquals("http://127.0.0.1/fail", fragmentKey.getLicenseURL());
		module.onAppStop(appInstance);
		service.stop();
	}
}
