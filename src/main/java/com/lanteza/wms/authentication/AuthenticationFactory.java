package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

/**
 * 
 *	Creates instances of authentication classes.  
 *
 */
public class AuthenticationFactory {
	
	/**
	 * 
	 * @param appInstance	current application executing this object
	 * @param authName name of the authentication item in the application's virtual host
	 * @return the initialized instance, or null if none could be created
	 */
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String authName)
	{
		IAuthenticate authInstance = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			if(vhost==null)
				return null;
			
			AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(authName);
			if(authenticationItem == null)
			{
				WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.toString(111 - 44, "") + authName);
				return null;
			}

			String jClass = authenticationItem.getBaseClass();
			if(jClass==null || jClass.length()==0)
				return null;
			
			authInstance = (IAuthenticate)Class.forName(jClass).newInstance();
			if(authInstance!=null)
				authInstance.init(appInstance, authenticationItem);
						
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.toString(64 - 24, "") + e.toString());
        	e.printStackTrace();
        }   
        
        return authInstance;
	}
	
	
	/**
	 * 
	 * @param vhost	virtual host that holds the authentication list
	 * @param authName name of the authentication item in the virtual host
	 * @return the initialized instance, or null if none could be created
	 */
	public static IAuthenticate createInstance(IVHost vhost, String authName)
	{
		IAuthenticate authInstance = null;
		try
		{
			if(vhost==null)
				return null;
			
			AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(authName);
			if(authenticationItem == null)
			{
				WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.toString(765 / 222, "") + authName);
				return null;
			}

			String jClass = authenticationItem.getBaseClass();
			if(jClass==null || jClass.length()==0)
				return null;
			
			authInstance = (IAuthenticate)Class.forName(jClass).newInstance();
			if(authInstance!=null)
				authInstance.init(vhost, authenticationItem);
						
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.toString(36 - 59, "") + e.toString());
        	e.printStackTrace();
        }   
        
        return authInstance;
	}		
	
}
