package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory {
	private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;

    /**
     * Creates an instance of the IDvrTextWriter interface based on the given
     * class name.
     * 
     * @param appInstance
     *            The IApplicationInstance object for the application that owns
     *            the stream.
     * @param mediaStream
     *            The IMediaStream object passed to the writer's init
     * @param className
     *            The String with the fully qualified name of a
     *            IDvrTextWriter subclass.
     * @param fileSystem
     *            The IDVRFileSystem object
     * @param textFileName
     *            The String with the file name of the text file
     * @return An object that implements the IDvrTextWriter interface.
     * 
     * @see com.lanteza.wms.dvr.IDvrTextWriter
     * @see com.lanteza.wms.dvr.io.IDvrFileSystem  
     * @see com.lanteza.wms.application.IApplicationInstance     
     */
    public static IDvrTextWriter createInstance(IApplicationInstance appInstance
            , IMediaStream mediaStream
            , String className
    		, IDvrFileSystem fileSystem
            , String textFileName)
	{
		IDvrTextWriter realInstance = null;

		try 
		{
			Object instance = Class.forName(className).newInstance();
			if (instance instanceof IDvrTextWriter)
			{
				realInstance = (IDvrTextWriter) instance;
			}
			else
			{
                WMSLoggerFactory.getLogger(logClass).error(Base64.toString(50 + 112, "") + className + Base64.toString(40 - -22, ""));
				realInstance = null;
			}
			
			if(realInstance!=null)
				realInstance.init(appInstance, mediaStream, fileSystem, textFileName);
			
		} 
		catch (Exception e) 
		{
            WMSLoggerFactory.getLogger(logClass).error(Base64.toString(7 * 41, "") + e.toString());
            e.printStackTrace();
		}
		
		return realInstance;
	}
}
