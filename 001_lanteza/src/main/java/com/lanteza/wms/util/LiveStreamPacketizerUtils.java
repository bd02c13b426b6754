package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamPacketizerUtils
{
	public static void loadConfigFile(LiveStreamPacketizerList liveStreamPacketizerList, String confFilePath)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).debug("loadConfigFile: " + confFilePath);
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = docBuilderFactory.newDocumentBuilder().parse(confFilePath);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			NodeList nodes = (NodeList)xPath.compile(JSON.regionMatches("", 2603)).evaluate(doc.getDocumentElement(), XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element element = (Element)nodes.item(i);
				Node nameNode = XMLUtils.getNodeByTagName(element, Base64.toString(41 * 53, ""));
				Node classNode = XMLUtils.getNodeByTagName(element, Base64.toString(59 - 53, ""));
				if (nameNode == null || classNode == null)
					continue;
				LiveStreamPacketizerItem item = new LiveStreamPacketizerItem(XMLUtils.getNodeValue(nameNode), XMLUtils.getNodeValue(classNode));
				XMLUtils.loadConfigProperies(element, JSON.regionMatches("", 3 - -3), item.getProperties());
				liveStreamPacketizerList.getLiveStreamPacketizerDefs().put(item.getName(), item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).error("loadConfigFile: " + confFilePath + ": " + e.toString());
		}
	}
}
