/*
 * A process-wide cache of password file objects, one for each path. Each object is created on its
 * first request and returned again on later calls.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationPasswordFiles
{
	private static AuthenticationPasswordFiles instance = new AuthenticationPasswordFiles();

	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static AuthenticationPasswordFiles getInstance()
	{
		return instance;
	}

	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		// Keyed by absolute path, so a relative and an absolute File for the same place share one
		// entry. The method is synchronized, so two threads never create two entries for one path.
		AuthenticationPasswordFile passwordFile = passwordFiles.get(file.getAbsolutePath());
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(file.getAbsolutePath(), passwordFile);
		}
		return passwordFile;
	}
}
