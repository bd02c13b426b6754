/*
 * Builds a recorder for a stream from a DvrRecorderItem. It loads the configured class by name,
 * creates an instance with the class's no-argument constructor, and initializes it with the stream
 * name, the recorder name and the stream's application instance, notifying the application before
 * and after init.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
	    try
	    {
	    	String uniqueName = stream.getName();
	    	String recorderName = dvrRecorderItem.getName();
	    	String className = dvrRecorderItem.getBaseClass();
	    	IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			// Any failure, such as an unknown class, a class that does not implement
			// ILiveStreamDvrRecorder, or a LicensingException from the constructor, is logged. If
			// it happens before the recorder is created, null is returned.
			Class<?> recorderClass = Class.forName(className);
			if (recorderClass==null)
			{
		    	WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("",1210/182)+className);
			}
			else
			{
				dvrRecorder = (ILiveStreamDvrRecorder)recorderClass.newInstance();
				if (dvrRecorder==null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("",-59-46)+className);
				}
				else
				{
					// The two notifications bracket init, so listeners see the recorder both
					// before and after its settings are applied.
					appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, uniqueName);
					dvrRecorder.init(uniqueName, recorderName, appInstance, dvrRecorderItem);
					appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, uniqueName);
				}
			}
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(null).error(Base64.toString(360/96,"")+e.toString());
	    }
		return dvrRecorder;
	}

}
