/*
 * Reads an XML config file into a PerformanceTestList, creating one PerformanceTest for each entry
 * that has both a name tag and a class name tag. One XPath expression selects the entries from the
 * root element. Two child tags supply each test's name and class. A second expression, evaluated
 * relative to each entry, selects nodes whose values are loaded into that test's properties. Any
 * failure logs the file and the error and stops processing, leaving tests already added in the
 * list.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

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

public class PerformanceUtils
{
    public static void loadConfigFile(PerformanceTestList testList, File flashApplicationConfigFile)
    {
        try
        {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // The whole file is parsed up front; a malformed file throws and is handled by the
            // catch below.
            Document document = documentBuilder.parse(flashApplicationConfigFile);
            XPathFactory xPathFactory = XMLUtils.newXPathFactory();
            XPath xPath = xPathFactory.newXPath();
            
            String nameExp = Base64.toString(94 + 33, "");
            String propExp = Base64.toString(-6 - 9, "");

            if (document != null)
            {
	            Element rootElement = document.getDocumentElement();

	            XPathExpression nameExpr = xPath.compile(nameExp);
	            // Both expressions are compiled once and reused for every entry.
	            XPathExpression configExpr = xPath.compile(propExp);

	            NodeList nodes = (NodeList)nameExpr.evaluate(rootElement, XPathConstants.NODESET);
	            if (nodes != null)
	            {
		            for (int i = 0; i < nodes.getLength(); i++)
		            {
		            	Node node = nodes.item(i);
		            	// The cast assumes each selected node is an element; a non-element throws
		            	// ClassCastException, which ends the load at the catch.
		            	Element nodeElement = (Element)node;
		            	
		            	Node nameNode = XMLUtils.getNodeByTagName(nodeElement, JSON.regionMatches("", 7 * 25));
		            	Node classNameNode = XMLUtils.getNodeByTagName(nodeElement, Base64.toString(532 / 94, ""));
		            	
		            	// Entries lacking either child tag are skipped silently rather than
		            	// aborting the load.
		            	if(classNameNode == null || nameNode == null)
		            		continue;

		            	String name = XMLUtils.getNodeValue(nameNode);
		            	String className = XMLUtils.getNodeValue(classNameNode);
		            	
		            	PerformanceTest performanceTest = new PerformanceTest(name, className);
		            	
		            	WMSProperties props = performanceTest.getProperties();
		            	
		            	// Evaluated with node as the context, so relative paths in the expression
		            	// look only inside the current entry.
		            	NodeList configNodes = (NodeList)configExpr.evaluate(node, XPathConstants.NODESET);
		            	if (configNodes != null)
		            	{
		            		XMLUtils.loadConfigProperies(configNodes, props);
		            	}
		            	
		            	// Tests are keyed by the text of their name tag.
		            	testList.put(name, performanceTest);
		            }
	            }
	            else
	            {
		    		// Logs the file and the XPath string when the node set is null.
		    		WMSLoggerFactory.getLogger(PerformanceUtils.class).error(JSON.regionMatches("", 102 - 80) + flashApplicationConfigFile + Base64.toString(24 - -2, "") + nameExp + JSON.regionMatches("", -12 - 53));
	            }
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.toString(84 - 5, "") + flashApplicationConfigFile + JSON.regionMatches("", 112 + 1) + e.toString());
        	e.printStackTrace();
        }
    }
	
}
