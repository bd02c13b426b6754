/*
 * Records which packetizer class to use for a content type and codec id, and creates, configures
 * and initializes instances of that class by reflection on demand.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	private int codecId = -1;
	private int contentType = 0;

	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}

	/**
	 * Each call loads the class by name and creates a new instance. A property name is built from
	 * a type prefix, the codec name and a suffix, and its value is looked up in the application's
	 * RTP properties. Failures are logged, and instance is returned as it stood at that point.
	 */
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer instance = null;

		try
		{
			Class<?> c = Class.forName(className);
			if (c != null)
			{
				instance = (IRTPPacketizer) c.newInstance();

				String defaultType = Base64.toString(119 + 77, "");
				String streamCodecStr = Base64.toString(87 - 30, "");

				switch (contentType)
				{
					// Content type 8 names the codec as audio and 9 as video; any other type uses
					// the generic stream codec name with the default prefix.
					case 8:
						defaultType = JSON.regionMatches("", 70 + 21);
						streamCodecStr = FLVUtils.audioCodecToString(codecId);
						break;
					case 9:
						defaultType = JSON.regionMatches("", 737 / 149);
						streamCodecStr = FLVUtils.videoCodecToString(codecId);
						break;
					default:
						streamCodecStr = FLVUtils.streamCodecToString(codecId);
						break;
				}

				// With a default of -1, an absent property leaves the packetizer's own SDP type id
				// in place.
				int typeId = appInstance.getRTPProperties().getPropertyInt(defaultType + streamCodecStr + JSON.regionMatches("", 314 / 67), -1);
				if (typeId > 0)
					instance.setSDPTypeId(typeId);

				instance.init(appInstance, rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(JSON.regionMatches("", 197 / 35) + e.toString());
		}

		return instance;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
}
