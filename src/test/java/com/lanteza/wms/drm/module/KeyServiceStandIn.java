package com.lanteza.wms.drm.module;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.SecureRandom;

// stands in for a DRM key service: an HTTP server on 127.0.0.1 that answers each request with a 16-byte key it generates, or with an error status
public class KeyServiceStandIn implements HttpHandler
{
	private HttpServer server = null;
	private int status = 200;
	private SecureRandom random = new SecureRandom();
	public volatile byte[] lastRequest = null;
	public volatile byte[] lastKey = null;

	public KeyServiceStandIn(int status) throws IOException
	{
		this.status = status;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			request.write(buf, 0, n);
		lastRequest = request.toByteArray();

		byte[] key = new byte[status == 200 ? 16 : 0];
		random.nextBytes(key);
		if (status == 200)
			lastKey = key;
		exchange.sendResponseHeaders(status, key.length == 0 ? -1 : key.length);
		exchange.getResponseBody().write(key);
		exchange.close();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + getPort() + "/key";
	}

	public void stop()
	{
		server.stop(0);
	}

	// the application instance the start creates for an application, behind the licence gate
	public static IApplicationInstance startAppInstance(String vhostName) throws Exception
	{
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		vhost.startApplicationInstance("drm", "_definst_");
		return vhost.getApplication("drm").getAppInstance("_definst_");
	}

	// a module object as its constructor leaves it once the licence check has passed; the caller sets what the field initialisers set
	public static Object behindLicenceCheck(Class<?> moduleClass) throws Exception
	{
		Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		return ((sun.misc.Unsafe)unsafeField.get(null)).allocateInstance(moduleClass);
	}

	public static void set(Object target, String name, Object value) throws Exception
	{
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	public static Object get(Object target, String name) throws Exception
	{
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}
