package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

/**
 * Factory class used to instantiate media caster classes.
 */
public class MediaCasterFactory
{
	/**
	 * Create a media caster instance and return the object handle.
	 * @param mediaCasterStreamItem media caster stream to instantiate the media caster for 
	 * @param mediaCasterDef the media caster settings we're using
	 * @param appInstance the application instance creating the media caster 
	 * @param mediaCasterId the media caster ID to instantiate the media caster for
	 * @param streamExt stream extension
	 * @return instance of the IMediaCaster object
	 */
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		Class<?> mediaCasterBaseClass = null;
		IMediaCaster mediaCaster = null;

		try
		{
			mediaCasterBaseClass = Class.forName(mediaCasterDef.getBaseClass());
			if(mediaCasterBaseClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(JSON.regionMatches("", 87 + 28)+mediaCasterDef.getBaseClass());
			}
			else
			{
				mediaCaster = (IMediaCaster)mediaCasterBaseClass.newInstance();		        			        

				if(mediaCaster == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.toString(43 * 49, "")+mediaCasterDef.getBaseClass());
				}
				else
				{
					mediaCaster.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterId, streamExt);
				}
			}
		}

		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.toString(71 + 114, "") + mediaCasterDef.getName() + Base64.toString(222 / 47, "")+ex.toString());
			ex.printStackTrace();
		}
    	return mediaCaster;
	}

}
