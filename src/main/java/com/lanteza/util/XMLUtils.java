/*
 * Reads XML configuration. It parses a definitions file with external entities and DTD loading
 * turned off, finds direct child elements by tag name, and evaluates XPath expressions into
 * strings, ints and booleans, falling back to a default when a node is missing or unreadable.
 * Property lists are copied into a WMSProperties object from pairs of name and value elements.
 * Every XPath helper goes through getXMLPropertyNode(), which turns any evaluation error into
 * null, so a bad expression reads as an absent property.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		// Makes a new factory on each call, so callers never share one instance.
		return XPathFactory.newInstance();
	}

	// the first child element with the given tag name
	public static Node getNodeByTagName(Node node, String tagName)
	{
		if (node == null || tagName == null)
			return null;
		// Searches only direct children, not deeper descendants.
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(child.getNodeName()))
				return child;
		}
		return null;
	}

	// the definitions of a list file: each element under its root that has a name and a class
	public static List<Element> loadDefinitions(String confFilePath) throws Exception
	{
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// parse(String) treats the path as a URI.
		Node root = docBuilderFactory.newDocumentBuilder().parse(confFilePath).getDocumentElement();
		List<Element> definitions = new ArrayList<Element>();
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
		{
			// Keeps, in document order, the element children that have direct child elements with
			// both tag names returned by the two Base64.toString calls.
			if (child.getNodeType() == Node.ELEMENT_NODE && getNodeByTagName(child, Base64.toString(41 * 53, "")) != null && getNodeByTagName(child, Base64.toString(59 - 53, "")) != null)
				definitions.add((Element)child);
		}
		return definitions;
	}

	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		String value = node.getTextContent();
		// getTextContent joins the text of all descendants, and the result is trimmed.
		return value == null ? null : value.trim();
	}

	public static String getNodeValueByTagName(Node node, String tagName)
	{
		return getNodeValue(getNodeByTagName(node, tagName));
	}

	private static Node getXMLPropertyNode(XPath xPath, String expression, Node node)
	{
		try
		{
			return (Node)xPath.evaluate(expression, node, XPathConstants.NODE);
		}
		catch (Exception e)
		{
		}
		return null;
	}

	public static boolean getXMLPropertyExists(XPath xPath, String expression, Node node)
	{
		return getXMLPropertyNode(xPath, expression, node) != null;
	}

	public static String getXMLPropertyStr(XPath xPath, String expression, Node node)
	{
		return getXMLPropertyStr(xPath, expression, node, null);
	}

	public static String getXMLPropertyStr(XPath xPath, String expression, Node node, String defaultValue)
	{
		Node valueNode = getXMLPropertyNode(xPath, expression, node);
		// A node that exists with empty text gives an empty string, not the default.
		return valueNode == null ? defaultValue : getNodeValue(valueNode);
	}

	public static int getXMLPropertyInt(XPath xPath, String expression, Node node, int defaultValue)
	{
		String value = getXMLPropertyStr(xPath, expression, node);
		try
		{
			if (value != null)
				return Integer.parseInt(value);
		}
		catch (Exception e)
		{
		}
		return defaultValue;
	}

	public static boolean getXMLPropertyBool(XPath xPath, String expression, Node node, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xPath, expression, node);
		// Any non-empty text other than a case-insensitive "true" gives false.
		return value == null || value.length() == 0 ? defaultValue : Boolean.parseBoolean(value);
	}

	public static void loadConfigProperies(Node node, String expression, WMSProperties props)
	{
		try
		{
			// Evaluation errors, including a bad expression, are ignored, and nothing is loaded.
			NodeList propList = (NodeList)newXPathFactory().newXPath().evaluate(expression, node, XPathConstants.NODESET);
			if (propList != null)
				loadConfigProperies(propList, props);
		}
		catch (Exception e)
		{
		}
	}

	// each property element holds its name and then its value as its first two child elements
	public static void loadConfigProperies(NodeList propList, WMSProperties props)
	{
		for (int i = 0; i < propList.getLength(); i++)
		{
			Node name = null;
			Node value = null;
			for (Node child = propList.item(i).getFirstChild(); child != null; child = child.getNextSibling())
			{
				// Text and other non-element nodes are skipped, so whitespace between tags never
				// counts as the name or the value.
				if (child.getNodeType() != Node.ELEMENT_NODE)
					continue;
				if (name == null)
					name = child;
				else
				{
					value = child;
					break;
				}
			}
			if (name != null)
				props.setProperty(getNodeValue(name), value == null ? "" : getNodeValue(value));
		}
	}
}
