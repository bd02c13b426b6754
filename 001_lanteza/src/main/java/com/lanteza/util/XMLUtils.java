package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	// the first child element with the given tag name
	public static Node getNodeByTagName(Node node, String tagName)
	{
		if (node == null || tagName == null)
			return null;
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(child.getNodeName()))
				return child;
		}
		return null;
	}

	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		String value = node.getTextContent();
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
		return value == null || value.length() == 0 ? defaultValue : Boolean.parseBoolean(value);
	}

	public static void loadConfigProperies(Node node, String expression, WMSProperties props)
	{
		try
		{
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
