/*
 * Builds a media reader by type name from a MediaReaderList. It instantiates the configured class
 * by reflection and gives it a fresh property set built from the item's and the application's
 * reader properties.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaders, String mediaReaderType)
	{
		IMediaReader reader = null;
		MediaReaderItem mediaReaderItem = mediaReaders.getMediaReaderDef(mediaReaderType);
		// An unknown type returns null without logging anything.
		if (mediaReaderItem == null)
			return null;
		try
		{
			reader = (IMediaReader)Class.forName(mediaReaderItem.getBaseClass()).newInstance();

			WMSProperties props = new WMSProperties();
			// The application's reader properties are copied into the new set after the item's
			// own, and only when an application instance is given.
			WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);
			if (appInstance != null)
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);

			reader.setMediaReaderItem(mediaReaderItem);
			reader.setProperties(props);

			// The create notification is sent only after the item and the properties have been set
			// on the reader.
			if (appInstance != null)
				appInstance.notifyMediaReaderCreate(reader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(e.toString());
			reader = null;
		}
		return reader;
	}
}
