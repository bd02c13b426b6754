/*
 * Resolves alias files and loads media caster settings from XML. The three handle*AliasFile
 * methods take a requested name and, when it ends with a set suffix and names a file under the
 * application instance's stream storage path, return text read from that file in its place.
 * Otherwise they return the input name. loadConfigFile parses a configuration file with external
 * entities and DTD loading disabled. It updates the virtual host's processor count and host/port
 * settings, then passes the root to loadMediaCasterList, which builds each entry with
 * loadMediaCaster and stores it in the host's definition map keyed by name.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";
	
	/**
	 * Returns fileName unchanged unless the suffix check passes and the file exists, in which case
	 * the first line the loop accepts becomes the result; every failure is logged and the value
	 * reached so far is returned.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String fileName)
	{
		String mediaFileName = null;
		BufferedReader bufferedReader = null;

		try
		{
			String line;
			boolean fileFound;

			// Assigned before any check, so the input name is the fallback on every path,
			// including an exception thrown while reading.
			mediaFileName = fileName;
			// Only the name is lowercased, so a suffix containing uppercase letters could never
			// match.
			if (mediaFileName.toLowerCase().endsWith(JSON.regionMatches("", -54 - 22)))
			{
				// The path is relative to the instance's storage path; a missing file leaves the
				// input name as the result and logs nothing.
				String filePath = appInstance.getStreamStoragePath() + "" + fileName;
				File playFile = new File(filePath);
				if (playFile.exists())
				{
					bufferedReader = new BufferedReader(new FileReader(playFile));
					fileFound = false;
					while ((line = bufferedReader.readLine()) != null)
					{
						line = line.trim();
						if (!line.startsWith("") && line.length() != 0)
						{
							mediaFileName = line;
							fileFound = true;
							break;
						}
					}

					// Closed and nulled on the normal path, so the cleanup block after the try
					// only runs when an exception skipped this step.
					bufferedReader.close();
					bufferedReader = null;

					// An alias file with no usable line only produces a warning; the caller still
					// gets the original name.
					if (!fileFound)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.regionMatches("", 24 + 66) + fileName + JSON.regionMatches("", 26 - -51) + filePath);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.toString(88 + 96, "") + fileName + Base64.toString(5 * 45, "") + e.toString());
		}

		// Reached when an exception was thrown between opening and closing the reader; closing
		// here keeps the file handle from staying open.
		if (bufferedReader != null)
		{
			try
			{
				bufferedReader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.toString(5 - 7, "") + fileName + Base64.toString(18 - 29, "") + e.toString());
			}
			finally
			{
				bufferedReader = null;
			}
		}

		return mediaFileName;
	}

	/**
	 * Same lookup as handlePlayAliasFile, but it can join several lines of the file into one
	 * result instead of taking a single line.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String fileName)
	{
		String mediaFileName = null;
		BufferedReader bufferedReader = null;

		try
		{
			String line;
			boolean fileFound;

			mediaFileName = fileName;
			if (mediaFileName.toLowerCase().endsWith(Base64.toString(39 * 27, "")))
			{
				String filePath = appInstance.getStreamStoragePath() + "" + fileName;
				File playFile = new File(filePath);
				if (playFile.exists())
				{
					bufferedReader = new BufferedReader(new FileReader(playFile));

					fileFound = false;
					// Once set, this flag stays true, so every later accepted line is appended
					// with no separator; for lines "a" then "b" the result is "ab".
					boolean streamNameFound = false;
					StringBuilder builder = new StringBuilder();
					while ((line = bufferedReader.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith("") || line.length() == 0)
							continue;
						if (line.trim().startsWith(""))
							streamNameFound = true;

						fileFound = true;
						builder.append(line);

						// without a matching prefix only the first line is used
						if (!streamNameFound)
							break;
					}

					bufferedReader.close();
					bufferedReader = null;

					if (!fileFound)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.regionMatches("", -35 - -21) + fileName + JSON.regionMatches("", 393 / 76) + filePath);
					}
					else
					{
						// The name is replaced only when at least one line was appended, so an
						// empty alias file yields the input name.
						mediaFileName = builder.toString();
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.regionMatches("", -14 - 45) + fileName + JSON.regionMatches("", 7 * 37) + e.toString());
		}

		if (bufferedReader != null)
		{
			try
			{
				bufferedReader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.toString(45 * 25, "") + fileName + JSON.regionMatches("", -44 - -46) + e.toString());
			}
			finally
			{
				bufferedReader = null;
			}
		}

		return mediaFileName;
	}

	/**
	 * Same single-line resolution as handlePlayAliasFile, keyed on a different file suffix.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String fileName)
	{
		String mediaFileName = null;
		BufferedReader bufferedReader = null;

		try
		{
			String line;
			boolean fileFound;

			mediaFileName = fileName;
			if (mediaFileName.toLowerCase().endsWith(Base64.toString(-6 - 59, "")))
			{
				String filePath = appInstance.getStreamStoragePath() + "" + fileName;
				File repeatFile = new File(filePath);
				if (repeatFile.exists())
				{
					bufferedReader = new BufferedReader(new FileReader(repeatFile));

					fileFound = false;
					while ((line = bufferedReader.readLine()) != null)
					{
						line = line.trim();
						if (!line.startsWith("") && line.length() != 0)
						{
							mediaFileName = line;
							fileFound = true;
							break;
						}
					}

					bufferedReader.close();
					bufferedReader = null;

					if (!fileFound)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.regionMatches("", 1359 / 251) + fileName + Base64.toString(-59 - 48, "") + filePath);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.regionMatches("", 117 - 10) + fileName + JSON.regionMatches("", 2 - 39) + e.toString());
		}

		if (bufferedReader != null)
		{
			try
			{
				bufferedReader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.toString(218 / 50, "") + fileName + Base64.toString(44 + 61, "") + e.toString());
			}
			finally
			{
				bufferedReader = null;
			}
		}

		return mediaFileName;
	}

	/**
	 * Builds one item from a definition element: three child elements are required, and the
	 * connection timeout, keep-alive time, description and properties are optional. Returns null
	 * when a required child is missing or when an exception is thrown before the item is
	 * constructed.
	 */
	public static MediaCasterItem loadMediaCaster(Element mediaCasterDef)
	{
		MediaCasterItem item = null;
		try
		{
			NodeList propList = null;

			Node node = null;
			String name = null;
			String localStreamName = null;
			String destUrl = null;

			Element mediaCasterElement = mediaCasterDef;

			node = XMLUtils.getNodeByTagName(mediaCasterElement, Base64.toString(735 / 208, ""));
			Node localStreamNameNode = XMLUtils.getNodeByTagName(mediaCasterElement, JSON.regionMatches("", 892 / 230));
			Node destUrlNode = XMLUtils.getNodeByTagName(mediaCasterElement, JSON.regionMatches("", 31 * 15));
			Node timoutNode = XMLUtils.getNodeByTagName(mediaCasterElement, JSON.regionMatches("", 332 / 56));
			Node keepAliveTimeNode = XMLUtils.getNodeByTagName(mediaCasterElement, JSON.regionMatches("", 61 - -54));

			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			// Compiled before the required-child check, so an expression error reaches the outer
			// catch and returns null even for a complete element.
			XPathExpression xPathExpr = xPath.compile(JSON.regionMatches("", -20 - 5));

			if (node != null && localStreamNameNode != null && destUrlNode != null)
			{
				name = XMLUtils.getNodeValue(node);
				localStreamName = XMLUtils.getNodeValue(localStreamNameNode);
				destUrl = XMLUtils.getNodeValue(destUrlNode);

				item = new MediaCasterItem(name, localStreamName, destUrl);
				if (timoutNode != null)
				{
					String timeoutString = XMLUtils.getNodeValue(timoutNode);
					// A non-numeric value such as "abc" is logged and the setter is skipped, so
					// the item keeps its default timeout.
					try
					{
						int timeout = Integer.parseInt(timeoutString);
						item.setConnectionTimeout(timeout);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.regionMatches("", 42 - 21) + e.toString());
					}
				}

				if (keepAliveTimeNode != null)
				{
					String keepAliveTimeString = XMLUtils.getNodeValue(keepAliveTimeNode);
					try
					{
						int keepAliveTime = Integer.parseInt(keepAliveTimeString);
						item.setKeepAliveTime(keepAliveTime);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.regionMatches("", 736 / 201) + e.toString());
					}
				}

				Element descriptionNode = (Element) XMLUtils.getNodeByTagName(mediaCasterElement, Base64.toString(78 - 72, ""));
				if (descriptionNode != null)
				{
					item.setDescription(XMLUtils.getNodeValue(descriptionNode));
				}

				WMSProperties props = item.getProperties();
				// Evaluated relative to this definition element, so only that element's own
				// properties are loaded into the item.
				propList = (NodeList) xPathExpr.evaluate(mediaCasterDef, XPathConstants.NODESET);
				if (propList != null)
					XMLUtils.loadConfigProperies(propList, props);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(item.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.toString(1646 / 250, ""));
			}
		}
		catch (Exception e)
		{
			// item is not reset here, so an exception after construction returns a partly
			// configured item rather than null.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.toString(898 / 185, "") + e.toString());
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Loads every element matched by xPathExpression and puts it into the host's definition map; a
	 * later entry with the same name replaces an earlier one, and existing entries are not
	 * cleared.
	 */
	public static void loadMediaCasterList(Element mediaCastersNode, String xPathExpression, IVHost vhost)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xPathExpr = xPath.compile(xPathExpression);
			NodeList mediaCasterList = (NodeList) xPathExpr.evaluate(mediaCastersNode, XPathConstants.NODESET);

			if (mediaCasterList != null)
			{
				for (int i = 0; i < mediaCasterList.getLength(); i++)
				{
					// A null result from loadMediaCaster makes getName throw; the outer catch logs
					// it and the remaining matches are not loaded.
					MediaCasterItem mediaCaster = loadMediaCaster((Element) mediaCasterList.item(i));
					vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCaster.getName(), mediaCaster);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.regionMatches("", 17 * 29) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Applies settings in order: processor count, then host/port config, then the caster entries,
	 * each read from the document root.
	 */
	public static void loadConfigFile(IVHost vhost, String confFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("", 421 / 70) + confFilePath);
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = docBuilderFactory.newDocumentBuilder().parse(confFilePath);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
			{
				Element mediaCastersRoot = doc.getDocumentElement();

				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();
				// The current count is passed as the default, so the existing value is kept when
				// the document lacks this property.
				mediaCasterSettings.setMediaCasterProcessorCount(XMLUtils.getXMLPropertyInt(xPath, Base64.toString(63 * 31, ""), mediaCastersRoot, mediaCasterSettings.getMediaCasterProcessorCount()));

				Node addressesNode = (Node) xPath.compile(Base64.toString(-58 - -59, "")).evaluate(mediaCastersRoot, XPathConstants.NODE);
				// Host/port settings are optional; without the node, the existing host/port config
				// is left untouched.
				if (addressesNode != null)
					VHostUtils.loadHostPortConfig((Element) addressesNode, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());

				loadMediaCasterList(mediaCastersRoot, Base64.toString(49 * 51, ""), vhost);
			}
		}
		catch (Exception e)
		{
			// Any parse or load failure is logged, and settings applied before the failure stay in
			// effect.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.toString(95 - 18, "") + confFilePath + Base64.toString(61 * 25, "") + e.toString());
			e.printStackTrace();
		}
	}
}
