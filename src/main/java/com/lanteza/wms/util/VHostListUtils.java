/*
 * Parses the vhost list XML and syncs its entries into the VHostList map, creating an item for
 * each new name and refilling the existing item for a known one. Each item is reset, marked
 * visited, given its name, optional connection limit and environment-expanded config directory,
 * and the list is then told whether it was created or updated. Entries without a name or config
 * directory are logged and skipped, while any exception ends the whole load.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{
	public static void loadConfigFile(VHostList vhosts, String filePath)
	{
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("", -7 - 55) + filePath);

		try 
		{
	   		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	   		// Config files need no external entities or DTDs
	   		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	   		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	   		builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	   	    DocumentBuilder builder = builderFactory.newDocumentBuilder();
	    	Document document = builder.parse(filePath);
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();

			// The raw map is shared with the VHostList and guarded by its own monitor below.
			Map VHostItemMap = vhosts.getVHostMap();
			
	    	if (document != null)
	    	{
	    		Element root = document.getDocumentElement();
				
				String expr = Base64.toString(93 - 36, "");
				
				NodeList subelems = (NodeList) xpath.compile(expr).evaluate(root, XPathConstants.NODESET);
				
				if (subelems != null)
				{
				    for (int j = 0; j < subelems.getLength(); j++)
				    {
				        Element curvhost = (Element)subelems.item(j);
				        
				        Node tmpNode = XMLUtils.getNodeByTagName(curvhost, Base64.toString(31 * 5, ""));
				        Node tmpNode2 = XMLUtils.getNodeByTagName(curvhost, Base64.toString(106 + 116, ""));
				        Node tmpNode3 = XMLUtils.getNodeByTagName(curvhost, JSON.regionMatches("", -11 + 26));
				        
				        // Only the first two tags are required; a missing connection limit leaves
				        // it unset.
				        if (tmpNode == null || tmpNode2 == null)
				        {
				            WMSLoggerFactory.getLogger(VHostListUtils.class).error(JSON.regionMatches("", -22 - 49) + filePath + JSON.regionMatches("", 78 - 16));
				            continue;
				        }
				        
				        String name = XMLUtils.getNodeValue(tmpNode);
				        String configDir = XMLUtils.getNodeValue(tmpNode2);
				        String connectionLimit = null;
				        
				        if (tmpNode3 != null)
				        {
				        	connectionLimit = XMLUtils.getNodeValue(tmpNode3);
				        }
				        
				        boolean isNew = false;
				        VHostItem vhostItem = null;
				        // Lookup and insert happen under one lock so concurrent loads cannot
				        // create two items for the same name; filling the item happens outside the
				        // lock.
				        synchronized(VHostItemMap)
				        {
				            vhostItem = (VHostItem)VHostItemMap.get(name);
				            if (vhostItem == null)
				            {
				            	isNew = true;
				            	vhostItem = new VHostItem();
				            	VHostItemMap.put(name, vhostItem);
				            }
				        }

				        if (vhostItem != null)
				        {
				            vhostItem.reset();
				            // The visited flag is set after reset so it survives for this load.
				            vhostItem.setVisited(true);
				            vhostItem.setName(name);
							if (connectionLimit != null)
								vhostItem.setConnectionLimit(Integer.parseInt(connectionLimit));
				            // Environment variable references in the directory are expanded before
				            // storing.
				            vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(configDir));
				            
							// Notification comes after every field is set, so listeners see the
							// complete item.
							if (isNew)
								vhosts.notifyVHostItemCreate(vhostItem);
							else
								vhosts.notifyVHostItemUpdate(vhostItem);
				        }				        
						WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostItem.toString());
				    }
				}
	    	}
		}
		catch(Exception ex) 
		{
            // Vhosts handled before the failure stay in the map with their new values.
            WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.toString(51 * 35, "") + filePath + JSON.regionMatches("", 279 / 42) + ex.toString());
			ex.printStackTrace();
		}

    }	
}
