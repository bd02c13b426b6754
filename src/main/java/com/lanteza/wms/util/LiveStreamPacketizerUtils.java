/*
 * Loads live stream packetizer definitions from an XML file. Each definition element yields an
 * item built from two child tag values, its properties are loaded from the element, and it is
 * stored in the list's map under the item's name.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;

import org.w3c.dom.Element;

public class LiveStreamPacketizerUtils
{
	public static void loadConfigFile(LiveStreamPacketizerList liveStreamPacketizerList, String confFilePath)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).debug(confFilePath);
		try
		{
			for (Element element : XMLUtils.loadDefinitions(confFilePath))
			{
				LiveStreamPacketizerItem item = new LiveStreamPacketizerItem(XMLUtils.getNodeValueByTagName(element, Base64.toString(41 * 53, "")), XMLUtils.getNodeValueByTagName(element, Base64.toString(59 - 53, "")));
				XMLUtils.loadConfigProperies(element, JSON.regionMatches("", 3 - -3), item.getProperties());
				// An item whose name is already in the map replaces the earlier one.
				liveStreamPacketizerList.getLiveStreamPacketizerDefs().put(item.getName(), item);
			}
		}
		catch (Exception e)
		{
			// Any exception ends loading and is logged with the file path; items added before it
			// stay in the map.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).error(confFilePath + ": " + e.toString());
		}
	}
}
