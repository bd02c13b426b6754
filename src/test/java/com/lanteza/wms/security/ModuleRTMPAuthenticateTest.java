package com.lanteza.wms.security;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import org.junit.Test;

public class ModuleRTMPAuthenticateTest
{
	@Test
	public void playWithoutIssuedTokenShutsTheClientDown()
	{
		IVHost vhost = VHostSingleton.getInstance("h2-auth", true);
		vhost.startApplicationInstance("h2app", "h2inst");
		IApplicationInstance appInstance = vhost.getApplication("h2app").getAppInstance("h2inst");
		// the encryption key's property name is a hidden string, so it is read under ""
		appInstance.getProperties().setProperty("", "key");
		ModuleRTMPAuthenticate module = new ModuleRTMPAuthenticate();
		module.onAppStart(appInstance);
		Client client = new Client(vhost, 571);
		client.setAppInstance(appInstance);

		module.play(client, new RequestFunction(), new AMFDataList());

		assertTrue(client.isShutdownClient());
	}
}
