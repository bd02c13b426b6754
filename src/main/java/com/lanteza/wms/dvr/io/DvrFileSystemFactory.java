package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{

	private static final Class<DvrFileSystemFactory> logClass = DvrFileSystemFactory.class;
	
    /**
     * Creates an instance of the IDvrFileSystem interface based on the given
     * class name.
     * 
     * @param appInstance
     *            The IApplicationInstance object for the application.
     * @param className
     *            The String with the fully qualified name of a
     *            IDvrFileSystem subclass.
     * @param contextStr
     *            The context string passed to the file system's init
     * @param options
     *            The options string passed to the file system's init
     * @return An object that implements the IDvrFileSystem interface.
     * 
     * @see com.lanteza.wms.dvr.io.IDvrFileSystem
     * @see com.lanteza.wms.application.IApplicationInstance     
     */
    public static IDvrFileSystem createInstance(IApplicationInstance appInstance
            , String className
            , String contextStr
            , String options)
	{
		IDvrFileSystem realInstance = null;

		try
    	{
			Object instance = Class.forName(className).newInstance();
			if (instance instanceof IDvrFileSystem)
			{
				realInstance = (IDvrFileSystem) instance;
			}
			else
			{
                WMSLoggerFactory.getLogger(logClass).error(Base64.toString(55 + 37, "") + className + JSON.regionMatches("", -2 - -45));
				realInstance = null;
			}
			
			if(realInstance!=null)
    			realInstance.init(appInstance, contextStr, options);
    	}
    	catch (Exception e) 
		{
            WMSLoggerFactory.getLogger(logClass).error(Base64.toString(77 + 126, "") + e.toString());
			e.printStackTrace();
		}
    	
		return realInstance;
	}


}
