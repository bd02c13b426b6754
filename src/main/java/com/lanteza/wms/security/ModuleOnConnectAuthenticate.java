/*
 * Authenticates each client connection by checking a username and password, sent as connect
 * parameters, against a password provider. onAppStart reads the configuration and stores a
 * password file and an optional provider class name in fields that onConnect uses on every
 * connect. A configured provider class takes precedence over the password file. The connection is
 * accepted only when the provider's stored password equals the one sent.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleOnConnectAuthenticate extends ModuleBase
{
    public static final String AUTHPASSWORDFILEPATH = "";

    
	private File passwordFile = null;
	private String providerClassName = null;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		// The file path property defaults to AUTHPASSWORDFILEPATH, while the provider class name
		// keeps its current field value as its default.
		String filePath = props.getPropertyStr(JSON.regionMatches("", -25 - -59), AUTHPASSWORDFILEPATH);
		providerClassName = props.getPropertyStr(JSON.regionMatches("", 24 + 17), providerClassName);
		
		if (filePath != null)
		{
			Map<String, String> pathConstants = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			pathConstants.put(Base64.toString(-41 - 37, ""), vhost.getName());
			pathConstants.put(Base64.toString(3 * 31, ""), vhost.getHomePath());
			pathConstants.put(JSON.regionMatches("", 638 / 106), appInstance.getApplication().getName());
			pathConstants.put(Base64.toString(-20 - -21, ""), appInstance.getName());
			
			// Placeholders in the path are replaced with the vhost name, the vhost home path, the
			// application name and the instance name.
			String expandedPath = SystemUtils.expandEnvironmentVariables(filePath, pathConstants);
			passwordFile = new File(expandedPath);
		}
		
		if (passwordFile != null)
			getLogger().info(Base64.toString(27 - 5, "") + passwordFile.getAbsolutePath());
		if (providerClassName != null)
			getLogger().info(JSON.regionMatches("", 13 * 25) + providerClassName);
	}

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean isAuthenticated = false;
		String username = null;
		String password = null;
		
		try
		{
			// Credentials sit at indices 3 and 4, so at least five parameters are needed; with
			// fewer, the client is rejected.
			if (params.size() > 4)
			{
				username = params.getString(3);
				password = params.getString(4);
				if (username != null && password != null)
				{
					IAuthenticateUsernamePasswordProvider provider = null;
					
					// A provider class yields a newly created provider on each connect, while the
					// password-file provider comes from a shared instance.
					if (providerClassName != null)
						provider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
					else if (passwordFile != null)
						provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
					
					if (provider != null)
					{
						provider.setClient(client);
						String expectedPassword = provider.getPassword(username);
						
						// A null expected password, as well as any mismatch, leaves the client
						// unauthenticated.
						if (expectedPassword != null && expectedPassword.equals(password))
							isAuthenticated = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while reading parameters or querying the provider ends in rejection.
			getLogger().error(JSON.regionMatches("", 98 + 17) + e.toString());
			isAuthenticated = false;
		}
		
		if (!isAuthenticated)
			client.rejectConnection(JSON.regionMatches("", 816 / 253) + client.getClientId() + Base64.toString(-66 - -52, "") + username);
		else
			client.acceptConnection();
	}
}
