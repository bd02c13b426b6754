/*
 * Looks up media writer properties and loads writer definitions from a configuration file.
 * getPropertyString layers three sources: the caller's default, then the writer item's properties,
 * then the stream's application instance writer properties. loadConfigFile parses the file with
 * external entities and DTD loading disabled. Each matched element that has both a name and a
 * class becomes a MediaWriterItem in the list's map, keyed by name, with an optional description,
 * file extension and properties.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{
	/**
	 * Convenience form with no writer item, so only the application instance properties can
	 * override the default.
	 */
	public static String getPropertyString(IMediaStream stream, String name, String defaultValue)
	{
		return getPropertyString(null, stream, name, defaultValue);
	}

	/**
	 * Each source is queried with the current result as its fallback, so later sources win: a
	 * default "x", item value "y" and no instance value gives "y", and an instance value "z" gives
	 * "z".
	 */
	public static String getPropertyString(MediaWriterItem writerItem, IMediaStream stream, String name, String defaultValue)
	{
		String result = defaultValue;
		if (writerItem != null)
			result = writerItem.getProperties().getPropertyStr(name, result);
		if (stream != null)
			result = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(name, result);
		return result;
	}

	/**
	 * Adds definitions into the existing map; a name already present is replaced, and other
	 * entries are kept.
	 */
	public static void loadConfigFile(MediaWriterList mediaWriterList, String confFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("", 63 + 74) + confFilePath);
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = docBuilderFactory.newDocumentBuilder().parse(confFilePath);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			String xPathExpression = JSON.regionMatches("", 7 * 43);
			String xPathExpressionProperties = Base64.toString(36 - 27, "");
			if (doc != null)
			{
				Element mediaWritersRoot = doc.getDocumentElement();
				XPathExpression xPathExpr = xPath.compile(xPathExpression);
				XPathExpression xPathExprProps = xPath.compile(xPathExpressionProperties);

				NodeList mediaReaderList = (NodeList) xPathExpr.evaluate(mediaWritersRoot, XPathConstants.NODESET);

				if (mediaReaderList != null)
				{
					for (int i = 0; i < mediaReaderList.getLength(); i++)
					{
						Node node = mediaReaderList.item(i);
						NodeList propList = null;

						Element mediaWriterElement = (Element) node;
						Node nameNode = XMLUtils.getNodeByTagName(mediaWriterElement, JSON.regionMatches("", -52 - 27));
						Node classNode = XMLUtils.getNodeByTagName(mediaWriterElement, JSON.regionMatches("", -40 - 37));

						if (nameNode != null && classNode != null)
						{
							String name = XMLUtils.getNodeValue(nameNode);
							String className = XMLUtils.getNodeValue(classNode);
							MediaWriterItem mediaWriterItem = new MediaWriterItem(name, className);
							// Inserted before the optional fields are read, so the item stays in
							// the map even if a later lookup throws.
							mediaWriterList.getMediaWriterDefs().put(name, mediaWriterItem);

							Element descNode = (Element) XMLUtils.getNodeByTagName(mediaWriterElement, JSON.regionMatches("", 1043 / 215));
							if (descNode != null)
							{
								mediaWriterItem.setDescription(XMLUtils.getNodeValue(descNode));
							}

							Element extNode = (Element) XMLUtils.getNodeByTagName(mediaWriterElement, Base64.toString(51 * 61, ""));
							if (extNode != null)
							{
								mediaWriterItem.setFileExtension(XMLUtils.getNodeValue(extNode));
							}

							WMSProperties props = mediaWriterItem.getProperties();
							// Properties are read relative to this writer's node and merged into
							// the item's own property set.
							propList = (NodeList) xPathExprProps.evaluate(node, XPathConstants.NODESET);
							if (propList != null)
								XMLUtils.loadConfigProperies(propList, props);

							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterItem.toString());
						}
					}
				}
				else
				{
					// Logged when evaluating the writer expression gives no node list; nothing is
					// added in that case.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.toString(46 - -24, "") + confFilePath + JSON.regionMatches("", 17 * 31) + xPathExpression + JSON.regionMatches("", 121 - 104));
				}
			}
		}
		catch (Exception e)
		{
			// Any failure stops the loop, so writers after the failing element are not loaded.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.toString(125 - 114, "") + confFilePath + Base64.toString(39 + 30, "") + e.toString());
			e.printStackTrace();
		}
	}

}
