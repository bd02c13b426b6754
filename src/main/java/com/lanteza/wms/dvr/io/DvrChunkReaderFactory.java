package com.lanteza.wms.dvr.io;

import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{

    private static final Class<DvrChunkReaderFactory> logClass = DvrChunkReaderFactory.class;

    /**
     * Creates an instance of the IDvrChunkReader interface based on the given
     * class name.
     * 
     * @param appInstance
     *            The IApplicationInstance object for the application that owns
     *            the stream.
     * @param stream
     *            The IMediaStream object that represents the media stream (for
     *            which this chunk file is to be read.)
     * @param className
     *            The String with the fully qualified name of a IDvrChunkReader
     *            subclass.
     * @param fileSystem
     *            The IDvrFileSystem object.
     * @param chunkName
     *            The String with the file name of the chunk.
     * @return An object that implements the IDvrChunkReader interface.
     * 
     * @see com.lanteza.wms.dvr.io.IDvrChunkReader
     * @see com.lanteza.wms.stream.IMediaStream
     * @see com.lanteza.wms.dvr.io.IDvrFileSystem
     * @see com.lanteza.wms.application.IApplicationInstance
     */
    public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String chunkName)
    {
    	IDvrChunkReader realInstance = null;
    	try
    	{
    		Object instance = Class.forName(className).newInstance();
    		if (instance instanceof IDvrChunkReader)
    		{
    			realInstance = (IDvrChunkReader) instance;
    		}
    		else
    		{
                WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 102 + 58) + className + Base64.toString(356 / 69, ""));
    			realInstance = null;
    		}

			if(realInstance!=null)
			{
				realInstance.init(appInstance, stream, fileSystem, chunkName);
				
			    if (realInstance instanceof ITrackRandomAccessReaderPerformance)
			    {
			    	if(stream!=null)
			    	{
			    		((ITrackRandomAccessReaderPerformance) realInstance).setStreamIOTracker(stream.getMediaIOPerformance());
	
				    	IClient client = stream.getClient();
				    	if(client!=null)
				    		((ITrackRandomAccessReaderPerformance) realInstance).setClientIOTracker(client.getTotalIOPerformanceCounter());
			    	}
			    }
			}
    	}
    	catch (Exception e)
    	{
            WMSLoggerFactory.getLogger(logClass).error(Base64.toString(413 / 87, "") + e.toString());
    		e.printStackTrace();
		}

    	return realInstance;
    }
}
