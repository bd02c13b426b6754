/*
 * Builds a media writer by type name through reflection and sets its item and parent stream. An
 * unknown type gives null, and any construction failure is logged and also gives null.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList mediaWriters, String mediaWriterType, IMediaStream stream)
	{
		IMediaWriter writer = null;
		MediaWriterItem mediaWriterItem = mediaWriters.getMediaWriterDef(mediaWriterType);
		if (mediaWriterItem == null)
			return null;
		try
		{
			writer = (IMediaWriter)Class.forName(mediaWriterItem.getBaseClass()).newInstance();
			writer.setMediaWriterItem(mediaWriterItem);
			writer.setParent(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(e.toString());
			writer = null;
		}
		return writer;
	}
}
