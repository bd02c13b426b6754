/*
 * Registers a module class's public methods with an application instance's ModuleFunctions, and
 * also checks a password argument and splits a stream name. Both registration methods load the
 * class by name and keep only methods that are static or not named in a skip list. A method is
 * accepted when it takes (IClient or Client, RequestFunction, AMFDataList) and its return type's
 * name matches a fixed string. addComponentModuleToApp files matches under a component with no
 * instance. addModuleToApp first routes names that ModuleFunctions reports as special to
 * addSpecial, and binds every match to one lazily created module instance.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
	/**
	 * Method names put into the skip list during registration; a non-static public method whose
	 * name is listed is not registered.
	 */
	public static final String[] SKIPSTATICS = new String[] {
		Base64.toString(779 / 249, ""),
		JSON.regionMatches("", 531 / 134),
		JSON.regionMatches("", 37 * 23),
		Base64.toString(38 + 14, ""),
		Base64.toString(39 * 17, ""),
		Base64.toString(63 * 43, ""),
		JSON.regionMatches("", 1085 / 181),
	};
	
	/**
	 * Returns true only when password is non-null, params holds an entry at paramPos, and that
	 * entry's string equals password exactly, case included; each failing case logs a warning and
	 * returns false.
	 */
	public static boolean checkModulePassword(AMFDataList params, int paramPos, String password)
	{
		boolean ret = false;
		try
		{
			if(password == null)
			{
            	WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.toString(786 / 216, ""));
			}
			else
			{
				String passwordStr = null;
				// A paramPos at or past the end counts as a missing password rather than throwing.
				if(paramPos < params.size())
					passwordStr = params.getString(paramPos);
				
				if(passwordStr == null)
				{
	            	WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.toString(17 * 59, ""));
				}
				else if(!passwordStr.equals(password))
				{
	            	WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.toString(55 * 47, ""));
				}
				else
					ret = true;
			}
		}
		catch(Exception e)
		{
        	// Any exception, for instance from params being null, is logged and leaves the result
        	// false.
        	WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.toString(17 - -31, "") + e.toString());
		}
		return ret;
	}

    /**
     * Returns dotpos unless a marker string is found at exactly that same index, in which case it
     * returns -1; it also returns -1 when dotpos is negative.
     */
    public static int decodeStreamExtension(String streamName)
    {
        int firstPeriod = -1;
        int dotpos = streamName.indexOf("");
        if(dotpos >= 0)
        {
        	int markerPos = streamName.indexOf(Base64.toString(3 * 61, ""));
        	if(markerPos >= 0)
        	{
        		if(dotpos != markerPos)
        		{
        			firstPeriod = dotpos;
        		}
        	}
        	else
        		firstPeriod = dotpos;
        }
        return firstPeriod;
    }
    
    /**
     * Returns a two-element array: [0] is the stream part and [1] is the extension part. When no
     * split index is found, [0] is streamName with a fixed substring removed and [1] is
     * defaultExtension.
     */
    public static String[] decodeStreamExtension(String streamName, String defaultExtension)
    {
        String[] retc = new String[2];
        String extension = defaultExtension;
        retc[0] = streamName.replace(Base64.toString(37 + 46, ""), "");
        retc[1] = extension;
    	
        int firstPeriod = decodeStreamExtension(streamName);
        
        // split the name at the found position and keep any leading path with the stream part
        if(firstPeriod >= 0)
        {
            // The text before the index becomes the extension and the text after it becomes the
            // stream; the character at the index itself is dropped.
            String newName = streamName.substring(0, firstPeriod);
            String processedStream = streamName.substring(firstPeriod + 1);
            
            int slashPos = newName.lastIndexOf("");
            if(slashPos >= 0)
            {
                processedStream = newName.substring(0, slashPos + 1) + processedStream;
                newName = newName.substring(slashPos + 1);
            }
            
            retc[0] = processedStream;
            retc[1] = newName;
        }
            
    	return retc;
    }

    
	/**
	 * Loads className and, when it resolves, records it as the class of componentName. Each
	 * qualifying public method is then registered under that component with a null instance, so no
	 * module object is created. A class that cannot be loaded logs a warning instead.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String className)
	{
		Object classInstance = null;
		Class<?> moduleClass = null;
		
		try
		{
			// Any failure to load the class, not only ClassNotFoundException, is swallowed here
			// and handled by the null check below.
			moduleClass = Class.forName(className);
		}
		catch(Exception e)
		{
			moduleClass = null;
		}
		
		try
		{
			if (moduleClass != null)
	        {
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				
				moduleFunctions.addComponentClass(componentName, className);
				
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// The logger is kept only when debug is enabled, so each later null check skips
				// building debug strings.
				if(!logger.isDebugEnabled())
					logger = null;

				List<String> skipStatics = new ArrayList<String>();
				if(logger != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
						skipStatics.add(SKIPSTATICS[i]);

					logger.debug(Base64.toString(355 / 52, "") + moduleName + Base64.toString(24 - 22, "") + className);
				}
				
	            // getMethods returns public methods including inherited ones, so public methods of
	            // superclasses such as Object are examined too.
	            Method methods[] = moduleClass.getMethods();
	            for (int i = 0; i < methods.length; i++)
	            {
	                Method m = methods[i];
	                String name = m.getName();
	                Class<?>[] params = m.getParameterTypes();
	                Class<?> ret = m.getReturnType();

	    			// non-static functions on the skip list are ignored
	                if(Modifier.isStatic(m.getModifiers()) || !skipStatics.contains(name))
	                {
		                // Only three-parameter methods whose return type name matches a fixed
		                // string reach the parameter check; all others are logged and skipped.
		                if (params.length == 3
		                    && ret.getName().compareTo(JSON.regionMatches("", 44 - -31)) == 0)
		                {
			    			// The first parameter must be exactly IClient or Client, since a
			    			// subclass type does not match, followed exactly by RequestFunction
			    			// and AMFDataList.
			    			if ( (params[0] == IClient.class || params[0] == Client.class)
			    				&&
			    				params[1] == RequestFunction.class
			    				&& params[2] == AMFDataList.class)
			    			{
			    				if(logger != null)
			    					logger.debug(Base64.toString(1114 / 210, "") + name);
			    				
			    				ModuleFunction invf = new ModuleFunction(moduleClass, m,name, null);
			    				moduleFunctions.addComponentFunction(componentName, name, invf);
			    			}
			    			else
			    			{
			    				if(logger != null)
			    					logger.debug(JSON.regionMatches("", 17 * 23) + name);
			    			}
			            }
			            else
			            {
			    			if(logger != null)
			    				logger.debug(Base64.toString(32 + 31, "") + name);
			            }
	                }
	            }
	            
	        }
	        else
	            WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.toString(42 - 1, "") +  appInstance.getContextStr() + Base64.toString(75 + 99, "") + appInstance.getApplication().getName() + JSON.regionMatches("", 903 / 157) + moduleName + JSON.regionMatches("", 41 * 33) + className);
		}
		catch(Exception e)
		{
            // An exception raised after registration began is logged; functions added before it
            // stay registered.
            WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.regionMatches("", 785 / 182) +  appInstance.getContextStr() + Base64.toString(13 * 61, "") + moduleName + JSON.regionMatches("", 1380 / 209) + className + JSON.regionMatches("", 17 * 23) + e.toString());
		}
	}
	
	/**
	 * Loads and filters methods like addComponentModuleToApp, but registers them at application
	 * level. Returns the single module instance shared by every registered function, or null when
	 * the class does not load, no method qualifies, or instantiation failed.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String className)
	{
		Object classInstance = null;
		Class<?> moduleClass = null;
		
		try
		{
			moduleClass = Class.forName(className);
		}
		catch(Exception e)
		{
			moduleClass = null;
		}
		
		try
		{
			if (moduleClass != null)
	        {
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if(!logger.isDebugEnabled())
					logger = null;

				List<String> skipStatics = new ArrayList<String>();
				if(logger != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
						skipStatics.add(SKIPSTATICS[i]);

					logger.debug(JSON.regionMatches("", 1200 / 236) + moduleName + JSON.regionMatches("", 1091 / 232) + className);
				}
				
	            Method methods[] = moduleClass.getMethods();
	            for (int i = 0; i < methods.length; i++)
	            {
	                Method m = methods[i];
	                String name = m.getName();
	                Class<?>[] params = m.getParameterTypes();
	                Class<?> ret = m.getReturnType();

	    			// non-static functions on the skip list are ignored
	                if(Modifier.isStatic(m.getModifiers()) || !skipStatics.contains(name))
	                {
	                	// is it a build-in function
	                	if(moduleFunctions.isSpecial(name))
	                	{
	    	    			if(logger != null)
	    	    				logger.debug(Base64.toString(1093 / 163, "") + name);
	    	    			
			    			// The instance is created on the first qualifying method and reused
			    			// afterwards; newInstance needs an accessible no-argument constructor.
			    			// If it fails, the function is registered with a null instance and the
			    			// next qualifying method tries again.
			    			if(classInstance == null)
			    			{
				    			try
				    			{
									classInstance = moduleClass.newInstance();
				    			}
				    			catch(Exception e)
				    			{
						            WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.regionMatches("", 1063 / 241) + e.toString());
						            e.printStackTrace();
				    			}
							}
			    			
		    				ModuleFunction invf = new ModuleFunction(moduleClass, m, name, classInstance);
		    				// Special names go through addSpecial and skip the signature check
		    				// below entirely.
		    				moduleFunctions.addSpecial(name, invf);
	                	}
	                	else
	                	{
		                	
			    			// skip none client functions
			                if (params.length == 3
			                    && ret.getName().compareTo(JSON.regionMatches("", 112 + 6)) == 0)
			                {
				    			if ( (params[0] == IClient.class || params[0] == Client.class)
				    				&&
				    				params[1] == RequestFunction.class
				    				&& params[2] == AMFDataList.class)
				    			{
				    				if(logger != null)
				    					logger.debug(Base64.toString(168 / 33, "") + name);
				    	    			
				    				if(classInstance == null)
				    				{
					    				try
					    				{
										classInstance = moduleClass.newInstance();
					    				}
					    				catch(Exception e)
					    				{
							            WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.toString(51 * 11, "") + e.toString());
							            e.printStackTrace();
					    				}
				    				}
				    				
				    				ModuleFunction invf = new ModuleFunction(moduleClass, m,name, classInstance);
				    				// Ordinary client functions are registered by name through
				    				// add, sharing the same instance.
				    				moduleFunctions.add(name, invf);
				    			}
				    			else
				    			{
				    				if(logger != null)
				    					logger.debug(JSON.regionMatches("", 96 - 44) + name);
				    			}
				            }
				            else
				            {
				    			if(logger != null)
				    				logger.debug(Base64.toString(23 - -58, "") + name);
				            }
	                	}
	                }
	            }
	            
	        }
	        else
	            WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.regionMatches("", 1519 / 244) + appInstance.getContextStr() + Base64.toString(13 * 33, "") + appInstance.getApplication().getName() + Base64.toString(61 * 13, "") + moduleName + Base64.toString(61 * 9, "") + className);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.toString(162 / 51, "") + appInstance.getContextStr() + Base64.toString(202 / 52, "") + moduleName + JSON.regionMatches("", 43 * 25) + className + Base64.toString(371 / 106, "") + e.toString());
		}
		
		return classInstance;
	}
	
}
