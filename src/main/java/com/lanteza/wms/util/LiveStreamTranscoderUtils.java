/*
 * Loads transcoder definitions from one XML config file into a LiveStreamTranscoderList. Each
 * definition element becomes a LiveStreamTranscoderItem built from two child tag values. The item
 * then gets its properties filled from the element and is stored under the item's name. Any
 * exception ends the load and is logged with the file path.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;

import org.w3c.dom.Element;

public class LiveStreamTranscoderUtils
{
	public static void loadConfigFile(LiveStreamTranscoderList liveStreamTranscoderList, String confFilePath)
	{
		WMSLoggerFactory.getLogger(LiveStreamTranscoderUtils.class).debug(confFilePath);
		try
		{
			for (Element element : XMLUtils.loadDefinitions(confFilePath))
			{
				LiveStreamTranscoderItem item = new LiveStreamTranscoderItem(XMLUtils.getNodeValueByTagName(element, Base64.toString(41 * 53, "")), XMLUtils.getNodeValueByTagName(element, Base64.toString(59 - 53, "")));
				XMLUtils.loadConfigProperies(element, JSON.regionMatches("", 3 - -3), item.getProperties());
				liveStreamTranscoderList.getLiveStreamTranscoderDefs().put(item.getName(), item);
			}
		}
		catch (Exception e)
		{
			// Definitions stored before the failing element stay in the list; everything after it
			// in the file is skipped.
			WMSLoggerFactory.getLogger(LiveStreamTranscoderUtils.class).error(confFilePath + ": " + e.toString());
		}
	}
}
