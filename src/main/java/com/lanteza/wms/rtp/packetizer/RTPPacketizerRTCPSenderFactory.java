/*
 * Creates and starts the RTCP sender for a packetizer. If the RTP properties name a class, it is
 * loaded by reflection through its no-argument constructor; otherwise the default sender is used.
 * A created sender gets init; if none was created, a warning is logged and null is returned.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{

	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;
		try
		{
			String className = appInstance.getRTPProperties().getPropertyStr(Base64.toString(37 + 74, ""), null);
			if (className != null)
			{
				try
				{
					// Load or cast failures are ignored, leaving null so the warning below is
					// logged.
					Class<?> cls = Class.forName(className);
					if (cls != null)
					{
						rtcpSender = (IRTPPacketizerRTCPSender)cls.newInstance();
					}
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				rtcpSender = new RTPPacketizerRTCPSender();
			}

			if (rtcpSender != null)
			{
				rtcpSender.init(appInstance, rtpSession, packetizer);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(JSON.regionMatches("", 579 / 93) + className);
			}
		}
		catch (Exception e)
		{
			// If init throws, the sender created before it is still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(JSON.regionMatches("", 11 + 4) + e.toString());
		}
		return rtcpSender;
	}
}
