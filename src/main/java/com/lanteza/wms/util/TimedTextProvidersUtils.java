/*
 * Reads one XML file of timed-text settings into the vhost's TimedTextProviderConfiguration in
 * three passes: timed text types, then output types, then VOD providers. Each pass selects
 * elements by XPath, turns each one into an item with its own parse method, and stores it by name
 * in the matching map of the shared configuration. Later passes look up names stored by earlier
 * ones and log a warning when a referenced definition is absent, so the pass order matters.
 * Failures are logged and swallowed, so a bad element or file never reaches the caller as an
 * exception.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextOutputTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextTypeItem;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TimedTextProvidersUtils
{
	/**
	 * Logger category for every message written by this class.
	 */
	private static final Class<TimedTextProvidersUtils> logSource = TimedTextProvidersUtils.class;
	
	
	// Static Methods ---------------------------------------------------------
	public static void loadConfigFile(IVHost vhost, String xmlFilePath)
	{
		// Each loader below catches its own exceptions, so this catch mostly sees parse and
		// factory errors.
		try 
		{
	   		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	   		// Config files need no external entities or DTDs
	   		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	   		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	   		builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	   	    DocumentBuilder builder = builderFactory.newDocumentBuilder();
	    	// DocumentBuilder.parse(String) takes a URI, so the path must be in a form the parser
	    	// accepts as one.
	    	Document document = builder.parse(xmlFilePath);
	    	if (document != null)
	    	{
	    		Element root = document.getDocumentElement();
	    		
	    		// Items are added into the vhost's live configuration object, which is never
	    		// cleared here: names already present are replaced and names not in this file are
	    		// kept.
	    		TimedTextProviderConfiguration config = vhost.getTimedTextProviderConfig();

	    		// Output types are checked against type definitions and providers against output
	    		// types, so this order lets the checks see definitions from the same file.
	    		loadTimedTextTypeDefs(config, root);
	    		loadTimedTextOutputTypeDefs(config, root);
	    		loadVODTimedTextProviderDefs(config, root);
	    	}
		}
		catch(Exception ex) 
		{
			// The error is only logged; the configuration keeps whatever the passes stored before
			// the failure.
			WMSLoggerFactory.getLogger(logSource).error(String.format(Base64.toString(1089 / 207, "") + xmlFilePath + JSON.regionMatches("", 135 / 44), JSON.regionMatches("", -31 - -39), xmlFilePath, ex.toString()));
			ex.printStackTrace();
		}

    }	

	/**
	 * Puts each parsed type into the type map under its name, so a later element with the same
	 * name replaces an earlier one.
	 */
	private static void loadTimedTextTypeDefs(TimedTextProviderConfiguration config, Element root) {
		String xpathExpression = Base64.toString(11 * 47, "");
		try
		{
			NodeList subelems = (NodeList) XMLUtils.newXPathFactory().newXPath().compile(xpathExpression).evaluate(root, XPathConstants.NODESET);
			
			if (subelems != null)
			{
			    // Each match is cast to Element; a non-element match throws and the catch ends the
			    // rest of the loop.
			    for (int j = 0; j < subelems.getLength(); j++)
			    {
			    	TimedTextTypeItem info = parseTimedTextType((Element)subelems.item(j));
			    	if (info != null)
			    		config.getTimedTextTypeDefs().put(info.getName(), info);
			    }
			}
		}
		catch(Exception ex) 
		{
			WMSLoggerFactory.getLogger(logSource).error(String.format(Base64.toString(782 / 215, ""), JSON.regionMatches("", 40 + 55), ex.toString()));
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null when the name tag is missing or construction fails. An exception after
	 * construction, while loading properties, still returns the partly filled item.
	 */
	private static TimedTextTypeItem parseTimedTextType(Element subelem)
	{
		TimedTextTypeItem info = null;
		
		try
		{
			Element root = subelem;
			
			Node tmpNode = XMLUtils.getNodeByTagName(root, Base64.toString(43 * 19, ""));
			if (tmpNode != null)
			{
				String name = XMLUtils.getNodeValue(tmpNode);
				
				info = new TimedTextTypeItem(name);
				
				XPathFactory xpFactory = XMLUtils.newXPathFactory();
				
				XPathExpression nameXPath = xpFactory.newXPath().compile(Base64.toString(27 + 93, ""));

				WMSProperties props = info
						.getProperties();
				// The properties XPath is evaluated relative to this element, so only its own
				// properties are loaded.
				NodeList propList = (NodeList)nameXPath.evaluate(root, XPathConstants.NODESET);
				if (propList != null)
					XMLUtils.loadConfigProperies(propList, props);

				WMSLoggerFactory.getLogger(logSource).debug(info.toString());
			}
			else
				WMSLoggerFactory.getLogger(logSource).error(JSON.regionMatches("", -51 - 29));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logSource).error(String.format(Base64.toString(-30 - 23, ""), JSON.regionMatches("", 18 + 119), ex.toString()));
			ex.printStackTrace();
		}
		
		return info;
	}
	
	/**
	 * Stores output types by name; one whose source type is undefined is still stored, after a
	 * warning.
	 */
	private static void loadTimedTextOutputTypeDefs(TimedTextProviderConfiguration config, Element root) {
		String xpathExpression = JSON.regionMatches("", 411 / 81);
		try
		{
			NodeList subelems = (NodeList) XMLUtils.newXPathFactory().newXPath().compile(xpathExpression).evaluate(root, XPathConstants.NODESET);
			
			if (subelems != null)
			{
			    for (int j = 0; j < subelems.getLength(); j++)
			    {
			    	TimedTextOutputTypeItem info = parseTimedTextOutputType((Element)subelems.item(j));
			    	if (info != null)
			    	{
			    		// The lookup finds only types loaded earlier, by the previous pass or by
			    		// earlier loads into the same configuration.
			    		if (config.getTimedTextTypeDef(info.getTimedTextType()) == null)
							WMSLoggerFactory.getLogger(logSource).warn(String.format(JSON.regionMatches("", 27 * 39), Base64.toString(971 / 234, ""), info.getTimedTextType(), info));

			    		config.getTimedTextOutputTypeDefs().put(info.getName(), info);
			    	}
			    }
			}
		}
		catch(Exception ex) 
		{
			WMSLoggerFactory.getLogger(logSource).error(String.format(Base64.toString(870 / 125, ""), JSON.regionMatches("", 889 / 247), ex.toString()));
			ex.printStackTrace();
		}
	}

	/**
	 * All three tags must be present; if any is missing, an error is logged and null returned.
	 */
	private static TimedTextOutputTypeItem parseTimedTextOutputType(Element subelem)
	{
		TimedTextOutputTypeItem info = null;
		
		try
		{
			Element root = subelem;
			
			Node tmpNode = XMLUtils.getNodeByTagName(root, JSON.regionMatches("", 21 - -49));
			Node tmpNode2 = XMLUtils.getNodeByTagName(root, Base64.toString(13 * 9, ""));
			Node tmpNode3 = XMLUtils.getNodeByTagName(root, Base64.toString(37 * 29, ""));
			if (tmpNode != null && tmpNode2 != null && tmpNode3 != null)
			{
				String name = XMLUtils.getNodeValue(tmpNode);
				String sourceTimedTextType = XMLUtils.getNodeValue(tmpNode2);
				String outputExtension = XMLUtils.getNodeValue(tmpNode3);

				// The constructor takes the extension before the source type, the reverse of the
				// read order above.
				info = new TimedTextOutputTypeItem(name, outputExtension, sourceTimedTextType);

				XPathFactory xpFactory = XMLUtils.newXPathFactory();
				
				XPathExpression nameXPath = xpFactory.newXPath().compile(Base64.toString(20 + 42, ""));

				WMSProperties props = info
						.getProperties();
				NodeList propList = (NodeList)nameXPath.evaluate(root, XPathConstants.NODESET);
				if (propList != null)
					XMLUtils.loadConfigProperies(propList, props);

				WMSLoggerFactory.getLogger(logSource).debug(info.toString());
			}
			else
				WMSLoggerFactory.getLogger(logSource).error(JSON.regionMatches("", 22 + 2));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logSource).error(String.format(JSON.regionMatches("", 29 * 47), JSON.regionMatches("", -41 - 2), ex.toString()));
			ex.printStackTrace();
		}
		
		return info;
	}
	
	/**
	 * Stores providers by name, warning once for each listed output type that has no definition,
	 * but storing the provider anyway.
	 */
	private static void loadVODTimedTextProviderDefs(TimedTextProviderConfiguration config, Element root) {
		String xpathExpression = Base64.toString(36 + 29, "");
		try
		{
			NodeList subelems = (NodeList) XMLUtils.newXPathFactory().newXPath().compile(xpathExpression).evaluate(root, XPathConstants.NODESET);
			
			if (subelems != null)
			{
			    for (int j = 0; j < subelems.getLength(); j++)
			    {
			    	VODTimedTextProviderItem info = parseVODTimedTextProvider((Element)subelems.item(j));
			    	if (info != null)
			    	{
			    		for(String ottName : info.getOutputTypes())
			    		{
				    		if (config.getTimedTextOutputTypeDef(ottName) == null)
								WMSLoggerFactory.getLogger(logSource).warn(String.format(JSON.regionMatches("", 61 - -40), Base64.toString(53 * 15, ""), ottName, info));
							
			    		}
			    		
			    		config.getVODTimedTextProviderDefs().put(info.getName(), info);
			    	}
			    }
			}
		}
		catch(Exception ex) 
		{
			WMSLoggerFactory.getLogger(logSource).error(String.format(JSON.regionMatches("", 61 * 59), JSON.regionMatches("", 1563 / 240), ex.toString()));
			ex.printStackTrace();
		}
	}
	
	/**
	 * Name, source directory and class tags are required; description, file extensions and output
	 * types are optional and left at the item's defaults when absent.
	 */
	private static VODTimedTextProviderItem parseVODTimedTextProvider(Element subelem)
	{
		VODTimedTextProviderItem info = null;
		
		try
		{
			Element root = subelem;
			
			Node tmpNode = XMLUtils.getNodeByTagName(root, Base64.toString(113 + 7, ""));
			Node tmpNode2 = XMLUtils.getNodeByTagName(root, Base64.toString(93 - 87, ""));
			Node tmpNode3 = XMLUtils.getNodeByTagName(root, JSON.regionMatches("", 1031 / 232));
			if (tmpNode != null && tmpNode2 != null && tmpNode3 != null)
			{
				String name = XMLUtils.getNodeValue(tmpNode);
				String sourceDir = XMLUtils.getNodeValue(tmpNode2);
				String javaClass = XMLUtils.getNodeValue(tmpNode3);

				info = new VODTimedTextProviderItem(name, sourceDir, javaClass);
				
				Node tmpNode4 = XMLUtils.getNodeByTagName(root, Base64.toString(-51 + 125, ""));
				if (tmpNode4 != null)
					info.setDescription(XMLUtils.getNodeValue(tmpNode4));

				// The lookup result is cast to Element, so a null result passes through and is
				// simply skipped.
				Element element = (Element) XMLUtils.getNodeByTagName(root, JSON.regionMatches("", 244 / 57));
				if (element != null)
					info.setFileExtensions(XMLUtils.getNodeValue(element).split(Base64.toString(5 * 53, "")));

				element = (Element) XMLUtils.getNodeByTagName(root, JSON.regionMatches("", 3 * 51));
				if (element != null)
					info.setOutputTypes(XMLUtils.getNodeValue(element).split(Base64.toString(83 + 56, "")));

				
				XPathFactory xpFactory = XMLUtils.newXPathFactory();
				
				// The properties are read only after the optional fields are set, and an exception
				// here still returns the item.
				XPathExpression nameXPath = xpFactory.newXPath().compile(Base64.toString(514 / 119, ""));

				WMSProperties props = info
						.getProperties();
				NodeList propList = (NodeList)nameXPath.evaluate(root, XPathConstants.NODESET);
				if (propList != null)
					XMLUtils.loadConfigProperies(propList, props);

				WMSLoggerFactory.getLogger(logSource).debug(info.toString());
			}
			else
				WMSLoggerFactory.getLogger(logSource).error(JSON.regionMatches("", 498 / 143));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logSource).error(String.format(Base64.toString(3 * 33, ""), Base64.toString(865 / 168, ""), ex.toString()));
			ex.printStackTrace();
		}
		
		return info;
	}

}
