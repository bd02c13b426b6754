/*
 * Builds DVR recorder and store definitions from XML and registers them with a virtual host.
 * loadConfigFile parses the file with external entity and DTD loading disabled, then calls
 * loadDvrRecorderList and loadDVRStoreList with fixed XPath expressions. Each list loader selects
 * elements and passes each one to loadDvrRecorderItem or loadDvrStoreItem, which read named child
 * elements and a property node set into a new item; the loader then registers the item under its
 * name. The item loaders return null when a required element is missing or an exception occurs.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrUtils
{
	/**
	 * Used as the logger category by every method here.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = "";
	
	public static DvrStoreItem loadDvrStoreItem(Element root)
	{
		DvrStoreItem item = null;
		
		try
		{
        	// The name element is required; the description element may be absent.
        	Node dvrStoreNameNode = XMLUtils.getNodeByTagName(root, Base64.toString(775/184,""));
        	Node dvrStoreDescNode = XMLUtils.getNodeByTagName(root, Base64.toString(-58-52,""));
	
		    XPathFactory factory = XMLUtils.newXPathFactory();
		    XPath xpath = factory.newXPath();
		    String xpathStr = Base64.toString(16- -7,"");
		    
		    XPathExpression xpathExpr = xpath.compile(xpathStr);
					
			if (dvrStoreNameNode != null)
			{
	    		String dvrStoreName = XMLUtils.getNodeValue(dvrStoreNameNode);
	    		String dvrStoreDesc = XMLUtils.getNodeValue(dvrStoreDescNode);
	    		item = new DvrStoreItem(dvrStoreName);
	    		if (dvrStoreDesc != null)
	    			item.setDescription(dvrStoreDesc);
	    		
	    		WMSProperties wmsProps = item.getProperties();
	    		
	        	// The expression is evaluated relative to this store's element, so only its own
	        	// properties are loaded.
	        	NodeList propNodes = (NodeList) xpathExpr.evaluate(root, XPathConstants.NODESET);
	    		if (propNodes != null) 
	    		{
	    			XMLUtils.loadConfigProperies(propNodes,wmsProps);
	    		}
	    		
    			WMSLoggerFactory.getLogger(CLASS).debug(item.toString());
			}
			else 
			{
				// Without a name no item is built, and null is returned.
				WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("",-13-17));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("",511/135)+e.toString());
			e.printStackTrace();
		}
		// The result is null when the name is missing or an exception was caught.
		return item;
	}

	public static DvrRecorderItem loadDvrRecorderItem(Element root)
	{
		DvrRecorderItem item = null;
		
		try
		{
        	Node dvrRecorderNameNode = XMLUtils.getNodeByTagName(root, Base64.toString(25-8,""));
        	Node dvrRecorderDescNode = XMLUtils.getNodeByTagName(root, JSON.regionMatches("",3*19));
        	Node dvrRecorderStoreNode = XMLUtils.getNodeByTagName(root, JSON.regionMatches("",250/38));
	
		    XPathFactory factory = XMLUtils.newXPathFactory();
		    XPath xpath = factory.newXPath();
		    String xpathStr = JSON.regionMatches("",1216/243);
		    
		    XPathExpression xpathExpr = xpath.compile(xpathStr);
					
			// A recorder needs both a name and a store reference; the description is optional.
			if (dvrRecorderNameNode != null && dvrRecorderStoreNode != null)
			{
	    		String dvrRecorderName = XMLUtils.getNodeValue(dvrRecorderNameNode);
	    		String dvrRecorderDesc = XMLUtils.getNodeValue(dvrRecorderDescNode);
	    		String dvrRecorderStore = XMLUtils.getNodeValue(dvrRecorderStoreNode);
	    		
	    		// The store is kept as the name string read from the element.
	    		item = new DvrRecorderItem(dvrRecorderName, dvrRecorderStore);
	    		if (dvrRecorderDesc != null)
	    			item.setDescription(dvrRecorderDesc);
	    		
	    		WMSProperties wmsProps = item.getProperties();
	    		
	        	NodeList propNodes = (NodeList) xpathExpr.evaluate(root, XPathConstants.NODESET);
	    		if (propNodes != null) 
	    		{
	    			XMLUtils.loadConfigProperies(propNodes,wmsProps);
	    		}
	    		
    			WMSLoggerFactory.getLogger(CLASS).debug(item.toString());
			}
			else 
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("",51*43));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("",51*5)+e.toString());
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * The caller supplies the expression string. Each selected node is cast to Element, and a node
	 * that is not an element throws ClassCastException, which the catch below logs.
	 */
	public static void loadDvrRecorderList(Element root, String xpathExprStr, IVHost vhost)
	{
		try
		{	
		    XPathFactory factory = XMLUtils.newXPathFactory();
		    XPath xpath = factory.newXPath();
		    
		    XPathExpression xpathExpr = xpath.compile(xpathExprStr);
			NodeList propNodes = (NodeList) xpathExpr.evaluate(root, XPathConstants.NODESET);

			if (propNodes != null)
			{
				for(int i = 0; i < propNodes.getLength(); i++)
				{
					DvrRecorderItem item = DvrUtils.loadDvrRecorderItem((Element) propNodes.item(i));
					// Each recorder is added to the host's recorder definitions under its name.
					vhost.getDvrRecorderList().getDvrRecorderDefs().put(item.getName(), item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("",960/240)+e.toString());
			e.printStackTrace();
		}
	}

	public static void loadDVRStoreList(Element root, String xpathExprStr, IVHost vhost)
	{
		try
		{	
		    XPathFactory factory = XMLUtils.newXPathFactory();
		    XPath xpath = factory.newXPath();
		    
		    XPathExpression xpathExpr = xpath.compile(xpathExprStr);
			NodeList propNodes = (NodeList) xpathExpr.evaluate(root, XPathConstants.NODESET);

			if (propNodes != null)
			{
				for(int i = 0; i < propNodes.getLength(); i++)
				{
					DvrStoreItem item = DvrUtils.loadDvrStoreItem((Element) propNodes.item(i));
					// Each store is added to the host's store definitions under its name.
					vhost.getDvrStoreList().getDvrStoreDefs().put(item.getName(), item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.toString(23*19,"")+e.toString());
			e.printStackTrace();
		}
	}

	public static void loadConfigFile(IVHost vhost, String fileName)
	{
        try
        {
            // External entity and DTD loading are disabled so that parsing uses only this file's
            // content.
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document xmlDocument = documentBuilder.parse(fileName);
            XPathFactory factory = XMLUtils.newXPathFactory();
            XPath xpath = factory.newXPath();
            if (xmlDocument != null)
            {
            	Element root = xmlDocument.getDocumentElement();                
            	// Recorders are loaded before stores, and both read from the same root element; a
            	// failure in one loader does not stop the other.
            	loadDvrRecorderList(root, Base64.toString(810/128,"") ,vhost);
            	loadDVRStoreList(root, JSON.regionMatches("",1415/204) ,vhost);
            }
        }
        catch (Exception e)
        {
        	// Parse errors are logged with the file name and are not rethrown.
        	WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("",8-52)+fileName+Base64.toString(61*45,"")+e.toString());
        	e.printStackTrace();
        }
	}
}
