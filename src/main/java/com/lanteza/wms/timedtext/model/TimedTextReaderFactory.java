/*
 * Builds timed-text readers from media reader definitions. The short getInstance looks up the
 * definition by name on the application's virtual host and returns null if any link is missing.
 * The long getInstance creates the reader, gives it a disconnected media stream named after the
 * file, and calls init. createReader loads the definition's base class by reflection, instantiates
 * it with its no-argument constructor, and hands it the definition and a merged property set
 * before init runs.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class TimedTextReaderFactory
{
	private static final Class<TimedTextReaderFactory> loggerClass = TimedTextReaderFactory.class;

	public static ITimedTextReader getInstance(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem, String contextStr, String filename, String mediaReaderName)
	{
		ITimedTextReader reader = null;
		if(appInstance != null && mediaReaderItem != null)
		{
			reader = createReader(appInstance, mediaReaderItem); //create the file reader...
			if (reader != null)
			{//if the reader is supported then initialize with a MediaStreamDisconnected object
				MediaStreamMap streamsMap = appInstance.getStreams();
				// A disconnected stream gives the reader a stream object, which also becomes its
				// lock, without a live source; it is initialized with the application's stream
				// map.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streamsMap, 0, new WMSProperties());
				stream.setName(filename, null, mediaReaderName, null, 0, -1, 1);
				// contextStr is passed in init's basePath position.
				reader.init(appInstance, stream, mediaReaderName, contextStr, filename);
			}
		}
		return reader;
	}
	
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, String contextStr, String filename, String mediaReaderName)
	{
		if(appInstance == null)
			return null;
		
		IVHost vhost = appInstance.getVHost();
		if(vhost == null)
			return null;

		MediaReaderItem mediaReaderItem = vhost.getMediaReaders().getMediaReaderDef(mediaReaderName);
		if(mediaReaderItem == null)
			return null;
		
		return getInstance(appInstance, mediaReaderItem, contextStr, filename, mediaReaderName);
	}

	private static ITimedTextReader createReader(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem)
	{
		ITimedTextReader reader = null;
		try
		{
			if(mediaReaderItem == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.toString(87 + 57, "") + mediaReaderItem);
				return reader;
			}
			
			// Any failure from here on, such as an unknown class name or a class that does not
			// implement ITimedTextReader, is caught below and logged.
			Class<?> cls = Class.forName(mediaReaderItem.getBaseClass());
			reader = (ITimedTextReader) cls.newInstance();
			if (reader != null)
			{
				if (!(reader instanceof ITimedTextReader))
				{
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.toString(35 * 7, "") + cls + JSON.regionMatches("", 688 / 142));
					return null;
				}

				WMSProperties props = new WMSProperties();
				// Definition properties are copied into the fresh set first, then the application
				// instance's media reader properties.
				WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
				
				reader.setMediaReaderItem(mediaReaderItem);
				reader.setProperties(props);
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.toString(21 * 25, "") + cls + JSON.regionMatches("", 53 * 23));
				reader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 11 + 36) + e.toString());
		}

		return reader;
	}
	
}
