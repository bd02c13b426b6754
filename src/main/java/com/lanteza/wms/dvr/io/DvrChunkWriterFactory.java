package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> logClass = DvrChunkWriterFactory.class;

    /**
     * Creates an instance of the IDvrChunkWriter interface based on the given
     * class name.
     * 
     * @param appInstance
     *            The IApplicationInstance object for the application that owns
     *            the stream.
     * @param stream
     *            The IMediaStream object that represents the media stream (for
     *            which this chunk file is to be created.)
     * @param className
     *            The String with the fully qualified name of a IDvrChunkWriter
     *            subclass.
     * @param fileSystem
     *            The IDvrFileSystem object.
     * @param chunkName
     *            The String with the file name of the chunk.
     * @return An object that implements the IDvrChunkWriter interface.
     * 
     * @see com.lanteza.wms.dvr.io.IDvrChunkWriter
     * @see com.lanteza.wms.stream.IMediaStream
     * @see com.lanteza.wms.dvr.io.IDvrFileSystem
     * @see com.lanteza.wms.application.IApplicationInstance
     */
    public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String chunkName)
	{
    	IDvrChunkWriter realInstance = null;

    	try
    	{
			Object instance = Class.forName(className).newInstance();
			if (instance instanceof IDvrChunkWriter)
			{
				realInstance = (IDvrChunkWriter) instance;
			}
			else
			{
                WMSLoggerFactory.getLogger(logClass).error(Base64.toString(-43 - -49, "") + className + Base64.toString(966 / 221, ""));
				realInstance = null;
			}
			
			if(realInstance!=null)
				realInstance.init(appInstance, stream, fileSystem, chunkName);
    	}
    	catch (Exception e) 
		{
            WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 627 / 141) + e.toString());
			e.printStackTrace();
		}
    	
		return realInstance;
	}
   
}
