/*
 * Entry point that starts the server singleton. It also has helpers that build paths from the
 * working directory: the server folder as home, with conf and lib beneath it.
 */
package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;

import java.io.File;

public class Bootstrap
{
	// the server home: the folder server/ under the working directory
	public static String getServerHome(int which)
	{
		return new File(System.getProperty("user.dir"), "server").getAbsolutePath();
	}

	public static String getConfFileURL(String name)
	{
		// Returns a file: URI string for a file in conf under the home, so characters such as
		// spaces come out escaped.
		return new File(new File(getServerHome(2), "conf"), name).toURI().toString();
	}

	public static String getConfigURL()
	{
		return null;
	}

	public static String getVHostsXMLURL()
	{
		return getConfFileURL("VHosts.xml");
	}

	public static String getNativeLibPath()
	{
		return new File(getServerHome(1), "lib").getAbsolutePath();
	}

	public static String getNativeOS()
	{
		return System.getProperty("os.name");
	}

	public static void main(String[] args)
	{
		Server.getInstance().startServer();
	}
}
