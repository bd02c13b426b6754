/*
 * Reads a server XML configuration into an IServer instance. loadConfigFile parses the file and
 * applies thread pool sizes, the command interface host and port, JMX remote settings, user
 * agents, admin interfaces and properties. For each matching listener element it calls
 * loadServerListener or loadVHostListener, then sets the UDP port options. Each helper catches and
 * logs its own exceptions, so one bad listener element does not stop the others. A failure inside
 * loadConfigFile itself ends the load, keeping whatever was already applied.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{

	// Config Utils
	public static void loadServerListener(IServer inst, Element node)
	{
		// Instantiates the class named in the element's child tag and registers it on this server
		// instance. Reflection needs a public no-argument constructor.
		try
		{						
			Node _node = null;
			
			// A missing child tag is logged as an error by the else branch below, and nothing is
			// registered.
			_node = XMLUtils.getNodeByTagName(node, Base64.toString(83-67,""));
			if (_node != null)
			{
				String className = XMLUtils.getNodeValue(_node).trim();
				
				try
				{
					Class listenerClass = Class.forName(className);
					if (listenerClass != null)
					{
						// A class that does not implement IServerNotify throws ClassCastException
						// here, which the inner catch logs with the class name.
						IServerNotify listener = (IServerNotify)listenerClass.newInstance();
						if (listener != null)
							inst.addServerListener(listener);
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.regionMatches("",55*21) + className + Base64.toString(1203/202,"") );
					}
					else
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.regionMatches("",27+66) + className + Base64.toString(1678/245,"") );
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.toString(59*23,"")+className+JSON.regionMatches("",336/95)+e.toString());
				}
			}
			else
				WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.regionMatches("",-15-53));	
		}
		catch(Exception e)
		{
			// Catches failures in the tag lookup or in reading the node value, outside the
			// per-class handling.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.toString(894/239,"")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same steps as loadServerListener, but the listener must implement IVHostNotify and is added
	 * to the static VHostSingleton instead of to a server instance.
	 */
	public static void loadVHostListener(Element node)
	{
		try
		{						
			Node _node = null;
			
			_node = XMLUtils.getNodeByTagName(node, JSON.regionMatches("",573/134));
			if (_node != null)
			{
				String className = XMLUtils.getNodeValue(_node).trim();
				
				try
				{
					Class listenerClass = Class.forName(className);
					if (listenerClass != null)
					{
						IVHostNotify listener = (IVHostNotify)listenerClass.newInstance();
						if (listener != null)
							VHostSingleton.addVHostListener(listener);
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(45*13,"") + className + Base64.toString(39-1,"") );	
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(61*27,"") + className + JSON.regionMatches("",-101+119) );	
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.toString(116-4,"") + className + JSON.regionMatches("",66+77) +e.toString());
				}
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(80+34,""));	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("",8+4)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Applies each JMX setting only when its child element exists. Absent elements leave the
	 * config's current values in place.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig config, Element node)
	{
		try
		{
			Node _node = null;
			
			Node jmxEnabled = XMLUtils.getNodeByTagName(node, JSON.regionMatches("",921/210));
			Node jmxIP = XMLUtils.getNodeByTagName(node, Base64.toString(103+115,""));
			Node rmiConnectionPort = XMLUtils.getNodeByTagName(node, JSON.regionMatches("",240/62));
			Node rmiRegistryPort = XMLUtils.getNodeByTagName(node, JSON.regionMatches("",-4-(-15)));
			Node rmiServerHostName = XMLUtils.getNodeByTagName(node, JSON.regionMatches("",27-21));
			Node authenticate = XMLUtils.getNodeByTagName(node, Base64.toString(81-57,""));		
			Node passwordFile = XMLUtils.getNodeByTagName(node, Base64.toString(252/40,""));	
			Node accessFile = XMLUtils.getNodeByTagName(node, JSON.regionMatches("",59*17));		
			Node jmxSSL = XMLUtils.getNodeByTagName(node, Base64.toString(122-87,""));
			
						
			if (jmxEnabled != null)
			{
				_node = jmxEnabled;
				// The flag is set from a substring test on the lowercased text, not an exact
				// comparison, so letter case and surrounding text do not matter.
				config.setEnabled((XMLUtils.getNodeValue(_node).toLowerCase()).contains(JSON.regionMatches("",1451/208)));
				
			}

			if (jmxSSL != null)
			{
				_node = jmxSSL;
				config.setSSL((XMLUtils.getNodeValue(_node).toLowerCase()).contains(Base64.toString(1028/204,"")));
			}
			
			if (authenticate != null)
			{
				_node = authenticate;
				config.setAuthenticate((XMLUtils.getNodeValue(_node).toLowerCase()).contains(JSON.regionMatches("",-23-33)));
			}
			
			if (rmiConnectionPort != null)
			{
				_node = rmiConnectionPort;
				
				String value = XMLUtils.getNodeValue(_node);
				// The current port is the fallback. Integer.parseInt does not trim, so " 9000"
				// throws, gets logged, and the old port is written back.
				int port = config.getRmiConnectionPort();
				try
				{
					port = Integer.parseInt(value);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.regionMatches("",92-85) + value);
				}
				config.setRmiConnectionPort(port);
			}

			if (rmiRegistryPort != null)
			{
				_node = rmiRegistryPort;
				
				String value = XMLUtils.getNodeValue(_node);
				int port = config.getRmiRegistryPort();
				try
				{
					port = Integer.parseInt(value);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.regionMatches("",13+23) + value);
				}
				config.setRmiRegistryPort(port);
			}

			if (passwordFile != null)
			{
				// Both file paths have environment variables expanded before they are stored.
				config.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(passwordFile)));
			}

			if (accessFile != null)
			{
				config.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(accessFile)));
			}
			
			if (jmxIP != null)
			{
				_node = jmxIP;
				String ipAddress = XMLUtils.getNodeValue(_node);
				if (ipAddress != null)
					ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
				
				config.setIpAddress(ipAddress);
			}
			
			if (rmiServerHostName != null)
			{
				String rmiServerHostNameVal = XMLUtils.getNodeValue(rmiServerHostName);
				if (rmiServerHostNameVal != null)
				{
					rmiServerHostNameVal = SystemUtils.expandEnvironmentVariables(rmiServerHostNameVal);
					// An empty host name after expansion is ignored and the previous value kept,
					// whereas the IP address above is stored even when empty.
					if (rmiServerHostNameVal.length() > 0)
						config.setRmiServerHostName(rmiServerHostNameVal);
				}
			}

		}	
		catch(Exception e)
		{
			// Any unexpected exception stops the remaining settings. Settings applied before it
			// remain in the config.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.regionMatches("",83+100)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the file with a default DocumentBuilderFactory and reads every setting relative to
	 * the root element through one XPath object.
	 */
	public static void loadConfigFile(IServer inst, String configFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.toString(-38-8,"")+configFile);

		try
		{			
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(configFile);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element server = doc.getDocumentElement();

				if (XMLUtils.getXMLPropertyExists(xpath, JSON.regionMatches("",-40-56), server))
				{
					// A single combined size is split evenly between the two pools, and integer
					// division drops a remainder: 9 gives 4 and 4. An unreadable value defaults to
					// 0 for both.
					int coreThreadPoolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.toString(7*7,""), server, 0);
					inst.setCoreHandlerPoolSize(coreThreadPoolSize/2);
					inst.setCoreTransportPoolSize(coreThreadPoolSize/2);
				}
				else
				{
					// Without the combined setting, each pool keeps its current size unless its
					// own property is present.
					inst.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("",1415/246), server, inst.getCoreTransportPoolSize()));
					inst.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("",38-(-62)), server, inst.getCoreHandlerPoolSize()));
				}
				
				inst.setCommandInterfaceHostPort(VHostUtils.loadHostPort(server,null,Base64.toString(28+106,"")));
				
				Node jmxRemote = (Node)xpath.compile(JSON.regionMatches("",-34-(-2))).evaluate(server, XPathConstants.NODE);		 
				if (jmxRemote != null)
					loadJMXRemoteConfiguration(((Server)inst).getJmxRemoteConfig(), (Element)jmxRemote);
				
				String userAgent = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("",-65-(-51)), server, null);
				if(userAgent != null)
					inst.setUserAgents(userAgent.split(JSON.regionMatches("HhH",-60-49)));
				
				String adminInterface = XMLUtils.getXMLPropertyStr(xpath, Base64.toString(916/143,""), server, null);
				if(adminInterface != null)
				{
					String[] deviceNames = adminInterface.split(Base64.toString(15*33,""));
					List<String> adminInterfaceList = inst.getAdminInterfaceObjectList();
					// The server's own list is cleared and refilled in place. Names are trimmed
					// and lowercased, and empty ones are skipped, so " Eth0 ", "" and "lo" become
					// eth0 and lo.
					adminInterfaceList.clear();
					for (int i=0;i<deviceNames.length;i++)
					{
						String deviceName = deviceNames[i].trim().toLowerCase();
						if (deviceName.length() > 0)
							adminInterfaceList.add(deviceName);
					}
				}
				
				XMLUtils.loadConfigProperies(server, Base64.toString(-11-(-40),""), inst.getProperties());
				
				// Each matching node yields one listener, registered in document order.
				NodeList list = (NodeList)xpath.compile(JSON.regionMatches("",183/44)).evaluate(server, XPathConstants.NODESET);
				
				if(list != null)
					for(int index=0;index < list.getLength();index++)
						ServerUtils.loadServerListener(inst, (Element)list.item(index));
				
				list = (NodeList)xpath.compile(JSON.regionMatches("",26-55)).evaluate(server, XPathConstants.NODESET);
				if(list != null)
					for(int index=0;index < list.getLength();index++)
						ServerUtils.loadVHostListener((Element)list.item(index));
				
				UDPPortManager udpManager = inst.getUDPPortManager();
				// The UDP settings fall back to the manager's current values when their properties
				// are absent.
				udpManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, Base64.toString(305/80,""), server, udpManager.getDatagramStartingPort()));
				udpManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, JSON.regionMatches("",54-11), server, udpManager.isDatagramPortSharing()));
			}

		}
		catch (Exception ex)
		{
			// Logs the file name and the exception. Settings applied before the failure are not
			// rolled back.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.toString(280/51,"")+configFile+Base64.toString(906/253,"")+ex.toString());
			ex.printStackTrace();
		}
	}

}
