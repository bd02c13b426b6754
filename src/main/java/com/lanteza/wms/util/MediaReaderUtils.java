/*
 * Reads a media reader configuration file into a MediaReaderList. The file is parsed with external
 * entities and DTD loading disabled. Each element matched by an XPath expression under the root
 * becomes a MediaReaderItem with a name and class, plus an optional description, file extension,
 * content type and properties. Each item is stored in the list's definition map keyed by name.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaReaderUtils
{

	/**
	 * Adds entries to the map without clearing it first, so entries already present stay and a
	 * matching name is overwritten.
	 */
	public static void loadConfigFile(MediaReaderList mediaReaderList, String confFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("", 700 / 138) + confFilePath);
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = docBuilderFactory.newDocumentBuilder().parse(confFilePath);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			String xPathExpression = JSON.regionMatches("", 51 * 51);
			String xPathExpressionProperties = JSON.regionMatches("", 3 - -3);
			if (doc != null)
			{
				Element mediaReadersRoot = doc.getDocumentElement();
				XPathExpression xPathExpr = xPath.compile(xPathExpression);
				XPathExpression xPathExprProps = xPath.compile(xPathExpressionProperties);

				NodeList mediaReaderNodes = (NodeList) xPathExpr.evaluate(mediaReadersRoot, XPathConstants.NODESET);

				if (mediaReaderNodes != null)
				{
					for (int i = 0; i < mediaReaderNodes.getLength(); i++)
					{
						Node node = mediaReaderNodes.item(i);
						NodeList propList = null;

						Element mediaReaderElement = (Element) node;
						Node nameNode = XMLUtils.getNodeByTagName(mediaReaderElement, Base64.toString(41 * 53, ""));
						Node classNode = XMLUtils.getNodeByTagName(mediaReaderElement, Base64.toString(59 - 53, ""));

						// Entries lacking either the name or the class child are skipped without
						// any log message.
						if (nameNode != null && classNode != null)
						{
							String name = XMLUtils.getNodeValue(nameNode);
							String className = XMLUtils.getNodeValue(classNode);
							MediaReaderItem mediaReaderItem = new MediaReaderItem(name, className);
							// Stored before the optional fields are read, so the item is already
							// in the map if a later step throws.
							mediaReaderList.getMediaReaderDefs().put(name, mediaReaderItem);

							Element descNode = (Element) XMLUtils.getNodeByTagName(mediaReaderElement, JSON.regionMatches("", 57 + 89));
							if (descNode != null)
							{
								mediaReaderItem.setDescription(XMLUtils.getNodeValue(descNode));
							}

							Element extNode = (Element) XMLUtils.getNodeByTagName(mediaReaderElement, JSON.regionMatches("", -11 - -18));
							if (extNode != null)
							{
								mediaReaderItem.setFileExtension(XMLUtils.getNodeValue(extNode));
							}

							Element contentNode = (Element) XMLUtils.getNodeByTagName(mediaReaderElement, Base64.toString(-45 - -48, ""));
							if (contentNode != null)
							{
								// Content type defaults to 1 and becomes 2 only when the value
								// matches the compared string ignoring case; any other value,
								// including an empty one, stays 1.
								int fileContentType = 1;
								String contentTypeName = XMLUtils.getNodeValue(contentNode);
								if (contentTypeName.equalsIgnoreCase(Base64.toString(61 - 17, "")))
									fileContentType = 2;
								mediaReaderItem.setContentType(fileContentType);
							}

							WMSProperties props = mediaReaderItem.getProperties();
							// Evaluated relative to this reader's node, so properties come from
							// that entry only.
							propList = (NodeList) xPathExprProps.evaluate(node, XPathConstants.NODESET);
							if (propList != null)
								XMLUtils.loadConfigProperies(propList, props);

							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReaderItem.toString());
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.toString(36 - 33, "") + confFilePath + JSON.regionMatches("", 90 - 49) + xPathExpression + Base64.toString(-26 - 4, ""));
				}
			}
		}
		catch (Exception e)
		{
			// An exception aborts the loop, so entries after the failing one are not loaded, while
			// earlier ones stay in the map.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.toString(135 / 37, "") + confFilePath + Base64.toString(610 / 100, "") + e.toString());
			e.printStackTrace();
		}
	}

}
