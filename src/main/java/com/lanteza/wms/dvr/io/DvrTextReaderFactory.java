package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory {
	private static final Class<DvrTextReaderFactory> logClass = DvrTextReaderFactory.class;

    /**
     * Creates an instance of the IDvrTextReader interface based on the given
     * class name.
     * 
     * @param appInstance
     *            The IApplicationInstance object for the application that owns
     *            the stream.
     * @param className
     *            The String with the fully qualified name of a
     *            IDvrTextReader subclass.
     * @param fileSystem
     *            The IDVRFileSystem object
     * @param textFileName
     *            The String with the file name of the text file
     * @param mediaStream
     *            The IMediaStream object passed to the reader's init
     * @return An object that implements the IDvrTextReader interface.
     * 
     * @see com.lanteza.wms.dvr.IDvrTextReader
     * @see com.lanteza.wms.dvr.io.IDvrFileSystem  
     * @see com.lanteza.wms.application.IApplicationInstance     
     */
    public static IDvrTextReader createInstance(IApplicationInstance appInstance
            , String className
    		, IDvrFileSystem fileSystem
            , String textFileName
            , IMediaStream mediaStream)
	{
    	IDvrTextReader realInstance = null;
    	
    	try
    	{
			Object instance = Class.forName(className).newInstance();
			if (instance instanceof IDvrTextReader)
			{
				realInstance = (IDvrTextReader) instance;
			}
			else
			{
                WMSLoggerFactory.getLogger(logClass).error(Base64.toString(47 * 9, "") + className + Base64.toString(1473 / 211, ""));
				realInstance = null;
			}
			
			if(realInstance!=null)
				realInstance.init(appInstance, mediaStream, fileSystem, textFileName);	
    	}
    	catch (Exception e) 
		{
            WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 867 / 124) + e.toString());
			e.printStackTrace();
		}
    	
		return realInstance;
	}
}
