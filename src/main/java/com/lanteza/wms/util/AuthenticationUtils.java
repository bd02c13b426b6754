/*
 * Static helpers for authentication: building a username/password provider from a class name,
 * parsing header-style name=value parameters, mapping password-file format names to and from
 * numeric ids, and loading authentication entries from an XML file into a virtual host's
 * AuthenticationList. loadConfigFile parses the file with external entities and external DTD
 * loading disabled, then passes the root element to loadAuthenticationList, which creates one
 * AuthenticationItem for each matching element. Exceptions are logged and swallowed, so callers
 * get null or a partly filled list instead of an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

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

public class AuthenticationUtils
{
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String authClassName)
	{
		IAuthenticateUsernamePasswordProvider passwordProvider = null;
		
		try
		{
			Class c = Class.forName(authClassName);
			if (c != null)
			{
				// newInstance needs an accessible no-argument constructor. A class that does not
				// implement the provider interface fails the cast, and the catch below turns every
				// such failure into a null return.
				passwordProvider = (IAuthenticateUsernamePasswordProvider)c.newInstance();
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(JSON.regionMatches("",733/218)+authClassName+"");
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(JSON.regionMatches("",96-30)+authClassName+Base64.toString(93-37,"")+e.toString());
		}

		return passwordProvider;
	}

	/*
	 * Authentication utils
	 */
    private static String unquote(String str) 
    {
    	// Quotes are stripped only when the value starts with a double quote; any other value is
    	// returned unchanged.
    	return (stripQuotes(str, false));
    }
    
    /**
     * Removes the first and last characters when the value starts with a quote, or whenever
     * ignoreLeadingSpace is true, whatever those characters are. For example, "\"abc\"" gives
     * "abc", and with the flag set "abc" gives "b".
     */
    private static String stripQuotes(String str, boolean ignoreLeadingSpace) 
    {
    	if (str.length() > 0)
    	{
    		char ch = str.charAt(0);
        
    		if ((ch != '\"') && !ignoreLeadingSpace) 
    		{
    			return str;
    		}
        
    		if (str.length() > 2)
    		{
    			return str.substring(1, str.length() - 1);
    		}
    		
    	}
    	// An empty input, or a one- or two-character value that reaches this point such as "\"\"",
    	// yields an empty string.
    	return new String();
    }

    // return pragma=value map

    public static Map<String, String> parseAuthenticationValues(String str) 
    {
    	Map<String, String> valueMap = new HashMap<String, String>();
        
        String[] valuePairs = HTTPUtils.splitPragmas(str);
        
    	for(int i = 0; i < valuePairs.length; i++)
    	{
    		String nameValuePairStr = valuePairs[i];
    		int equalSign = nameValuePairStr.indexOf('=');
    		
    		// Pieces without '=' are skipped.
    		if(equalSign >= 0)
    		{
    			// Keys are trimmed and lower-cased, so "Realm" and "realm" share one entry and the
    			// later piece overwrites the earlier one.
    			String token  = nameValuePairStr.substring(0, equalSign).trim().toLowerCase();
    			String rawValue = nameValuePairStr.substring(equalSign + 1).trim();
    			String value;
    			
    			// An empty key, as in "=x", is ignored.
    			if (token.length() > 0) 
    			{
    				// One specific token is always stripped of its first and last characters.
    				// Every other value keeps its text unless it starts with a quote; for example,
    				// a = "x y" maps "a" to x y.
    				if(JSON.regionMatches("",7*37).equals(token))
    				{
    					value = stripQuotes(rawValue, true);
    				}
    				else
    				{
    					value = unquote(rawValue);
    				}
    	
    				valueMap.put(token, value);
    			}
    		}
    		
    	}
        
    	return valueMap;
    }	      
    
	/**
	 * The comparison ignores case. The single recognized name maps to 1 and anything else maps to
	 * 0; a null name throws NullPointerException from toLowerCase.
	 */
	public static int passwordFileFormatNameToId(String formatName) 
	{
		int id = 0;
		
		if (formatName.toLowerCase().equals(Base64.toString(731/188,"")))
			id = 1;
		
		return id;
	}

	public static String passwordFileFormatIdToName(int formatId) 
	{
		// Every id other than 1 falls through to this default name.
		String formatName = Base64.toString(55*61,"");

		switch (formatId) 
		{
			case 1:
				formatName = JSON.regionMatches("",1- -14);
				break;
		}
		return formatName;
	}

	/*
	 * Config processing
	 */
	private static void loadAuthenticationList(AuthenticationList authList, Element root)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			String xpathAuthStr = Base64.toString(-6-58,"");
			// Both expressions are compiled once and reused for every entry; the property
			// expression is evaluated relative to each entry element.
			XPathExpression xpathExprAuth = xpath.compile(xpathAuthStr);

			String xpathAuthPropStr = JSON.regionMatches("",1052/186);
			XPathExpression xpathExprAuthProp = xpath.compile(xpathAuthPropStr);

			NodeList authNodes = (NodeList) xpathExprAuth.evaluate(root, XPathConstants.NODESET);
			if(authNodes != null)
			{
	            for(int i = 0; i < authNodes.getLength(); i++)
	            {
	            	Element authElem = (Element) authNodes.item(i);

	                Node authNameNode = XMLUtils.getNodeByTagName(authElem, Base64.toString(678/107,""));
	                Node authRefNode = XMLUtils.getNodeByTagName(authElem,  Base64.toString(-5- -34,""));
	                Node authDescNode = XMLUtils.getNodeByTagName(authElem, Base64.toString(92+31,""));
	                
	                // Entries without a name or reference element are skipped; the description is
	                // optional.
	                if (authNameNode == null || authRefNode == null)
	                	continue;
                
	                String authName = XMLUtils.getNodeValue(authNameNode);
	                String authRef = XMLUtils.getNodeValue(authRefNode);
	                String authDesc = null;

	                if(authDescNode != null)
	                    authDesc = XMLUtils.getNodeValue(authDescNode);

	                // make the name unique by appending a counter
	                if (authList.exists(authName))
	                {
	                	boolean doInc = true;
	                	int countIdx = 1;
	                	
	                	// Counters are appended until the name is free. For example, if "a" and
	                	// "a1" both exist, the new entry becomes "a2".
	                	while(doInc)
	                	{
		                	String newAuthName = authName+ ""+countIdx+"";
		                	if (!authList.exists(newAuthName))
		                	{
		                		authName = newAuthName;
		                		doInc = false;
		                	}
	                		countIdx++;
	                	}
	                }

	                AuthenticationItem authItem = new AuthenticationItem(authName, authRef);
	                
	                if(authDesc != null)
	                	authItem.setDescription(authDesc);

                    WMSProperties authProps = authItem.getProperties();
                    
                    // Properties are read from nodes under this entry only and loaded into the
                    // item's own WMSProperties.
                    NodeList authPropNodes = (NodeList) xpathExprAuthProp.evaluate(authElem, XPathConstants.NODESET);
	                if (authPropNodes != null)
	                {
	                	XMLUtils.loadConfigProperies(authPropNodes, authProps);
	                }
                    // The item is stored under the possibly renamed name, so an existing entry is
                    // never replaced.
                    authList.put(authName,authItem);
	            }
			}
			else 
				WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.regionMatches("",1478/226)+xpathAuthStr+JSON.regionMatches("",37+81));
		}
		catch (Exception e)
		{
        	// An exception partway through leaves the entries added so far in the list.
        	WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.toString(124-71,"")+e.toString());
        	e.printStackTrace();
		}
	}
	
	public static void loadConfigFile(IVHost vhost, String fileName)
	{
        try
        {
            // External entities and external DTD loading are turned off, so parsing reads only the
            // named file's own content.
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            // The String overload of parse treats fileName as a URI.
            Document xmlDocument = documentBuilder.parse(fileName);

            XPathFactory factory = XMLUtils.newXPathFactory();
            XPath xpath = factory.newXPath();
            
            if (xmlDocument != null)
            {
            	Element root = xmlDocument.getDocumentElement();             
            	// The host's authentication list is changed in place, not replaced.
            	loadAuthenticationList(vhost.getAuthenticationList(), root);
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.toString(17*39,"")+fileName+JSON.regionMatches("",443/119)+e.toString());
        	e.printStackTrace();
        }
	}

}
