package com.lanteza.wms.vhost;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class WowzaTrustManagerFactory
{
	// the JVM's default trust managers
	public static final TrustManager[] trustManagers;
	static
	{
		TrustManager[] managers = null;
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore)null);
			managers = factory.getTrustManagers();
		}
		catch (Exception e)
		{
		}
		trustManagers = managers;
	}
}
