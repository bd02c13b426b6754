/*
 * Reads a virtual host's XML configuration and applies it to the host and to the objects it owns.
 * loadConfigFile is the entry point: it parses the file and loads property values. It then builds
 * the host port list, the admin host port and the HTTP streamer adapters, then the two datagram
 * configurations, then a long run of numeric and boolean tuning values. Host ports are built by
 * loadHostPort, which calls loadHostPortSSLConfig, loadHostPortConfig and loadHTTPProvider for the
 * nested sections. Apart from clearLoggingContext, each method catches and logs its own
 * exceptions, so a bad section leaves earlier settings in place instead of failing the caller. The
 * remaining helpers read application folders, startup streams and an MP3 tag map from separate XML
 * files.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

/**
 * Holds only static helpers and no fields, so all state lives in the vhost, host port and config
 * objects passed in.
 */
public class VHostUtils
{
	/**
	 * Resets the per-thread context held by a VHostWorkerThread. Calling it on any other kind of
	 * thread does nothing.
	 */
	public static void clearLoggingContext()
	{
		Thread thread = Thread.currentThread();
		// Only worker threads carry this context, so the cast below is reached only after the
		// instanceof test passes.
		if (thread != null && thread instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)Thread.currentThread()).clear();
		}
	}
	
	/**
	 * Reads a provider class name from the element and instantiates it by reflection, so the class
	 * needs an accessible no-argument constructor. It then applies the element's properties and
	 * registers the provider on the host port. If the class does not implement IHTTPProvider, the
	 * cast throws into the outer catch, and the provider is never added.
	 */
	public static void loadHTTPProvider(Element providerElement, IVHost vhost, HostPort hostPort)
	{
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();
	
			Node providerNode = XMLUtils.getNodeByTagName(providerElement, Base64.toString(49 - -46, "")); 
			if (providerNode != null)
			{
				String providerValue = XMLUtils.getNodeValue(providerNode);
				
				if (providerValue != null)
				{
					// Surrounding whitespace is trimmed, and an empty or blank class name is
					// skipped without any log message.
					providerValue = providerValue.trim();
					if (providerValue.length() > 0)
					{
						IHTTPProvider httpProvider = null;
						
						// extract the base class
						Class<?> baseClass = Class.forName(providerValue);
						if (baseClass != null)
						{
							// Reflection failures such as a missing class, an abstract class or an
							// inaccessible constructor throw into the outer catch, which logs them
							// and returns.
							httpProvider = (IHTTPProvider)baseClass.newInstance();
						
							if (httpProvider != null)
							{
								// set the properties
								try
								{
									// Property loading has its own try block, so a bad property
									// section is logged but the provider is still registered,
									// without those properties.
									String envPropertyName = Base64.toString(-21 - 46, "");	
									WMSProperties props = new WMSProperties();
									XMLUtils.loadConfigProperies(providerElement, envPropertyName, props);
									httpProvider.setProperties(props);								
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", -49 - 5) + e.toString());
									e.printStackTrace();
								}
		
								// Request filters and the authentication method fall back to the
								// provider's current value when the element does not set them, so
								// an absent element keeps the provider's default.
								if (httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2)httpProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(
											xpath, 
											Base64.toString(1 + 62, ""),
											providerElement, 
											((IHTTPProvider2)httpProvider).getRequestFilters()
										)
									);

									((IHTTPProvider2)httpProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(
											xpath, 
											JSON.regionMatches("", 13 * 39),
											providerElement, 
											((IHTTPProvider2)httpProvider).getAuthenticationMethod()
										)
									);								
								}
								// The provider is added before init and onBind run, so if either
								// throws, the outer catch logs it and the provider stays in the
								// host port's list.
								hostPort.addHttpProvider(httpProvider);

								if (httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2)httpProvider).init();
									((IHTTPProvider2)httpProvider).onBind(vhost, hostPort);
								}
							}
							else
								WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.regionMatches("", 13 * 55) + providerValue + JSON.regionMatches("", 327 / 55));
						}
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.regionMatches("", 652 / 193) + providerValue + JSON.regionMatches("", 317 / 48));
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 40 + 98) + e.toString());
			e.printStackTrace();
		}
	}		
	
	/**
	 * Copies optional UDP socket settings from the element onto the given datagram config. An
	 * element that is absent leaves the matching setting unchanged. Each value is parsed inside
	 * its own try block, so one bad value is logged and the others still apply.
	 */
	public static void loadDatagramConfig(Element datagramElement, RTPUDPDatagramConfig datagramConfig)
	{
		try
		{
			// All child lookups are done up front; any of them may return null, and each one is
			// checked separately below.
			Node reuseAddressNode = XMLUtils.getNodeByTagName(datagramElement, JSON.regionMatches("", 23 - -57)); 
			Node multicastBindNode = XMLUtils.getNodeByTagName(datagramElement, JSON.regionMatches("", 5 * 5)); 
			Node multicastInterfaceNode = XMLUtils.getNodeByTagName(datagramElement, Base64.toString(4 - 24, "")); 
			Node receiveBufferNode = XMLUtils.getNodeByTagName(datagramElement, JSON.regionMatches("", 15 * 51)); 
			Node sendBufferNode = XMLUtils.getNodeByTagName(datagramElement, Base64.toString(-40 - -23, "")); 
			Node trafficClassNode = XMLUtils.getNodeByTagName(datagramElement, JSON.regionMatches("", -63 - -20));
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(datagramElement, JSON.regionMatches("", 1144 / 194));
			Node maxPacketSizeNode = XMLUtils.getNodeByTagName(datagramElement, Base64.toString(1063 / 203, ""));
			
			if (reuseAddressNode != null)
			{
				String reuseAddress = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// Boolean.parseBoolean never throws: anything other than "true" in any case,
					// including null, yields false, so a misspelt value turns the option off
					// without a log entry.
					datagramConfig.setReuseAddress(Boolean.parseBoolean(reuseAddress));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(53 + 7, "") + reuseAddress + Base64.toString(51 - -5, "") + e.toString());
				}
			}

			if (multicastBindNode != null)
			{
				String multicastBindToAddress = XMLUtils.getNodeValue(multicastBindNode);
				try
				{
					datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(multicastBindToAddress));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 55 - -59) + multicastBindToAddress + JSON.regionMatches("", 11 * 55) + e.toString());
				}
			}

			if (multicastInterfaceNode != null)
			{
				String multicastInterfaceAddress = XMLUtils.getNodeValue(multicastInterfaceNode);
				// The interface address is the only value here that is trimmed, and a blank value
				// is ignored, so the existing address is kept.
				if (multicastInterfaceAddress != null && multicastInterfaceAddress.trim().length() > 0)
				{
					datagramConfig.setMulticastInterfaceAddress(multicastInterfaceAddress.trim());
				}
			}
			
			if (receiveBufferNode != null)
			{
				String receiveBufferSize = XMLUtils.getNodeValue(receiveBufferNode);
				try
				{
					// Integer.parseInt accepts no surrounding whitespace or null, so a value such
					// as " 65536" throws, gets logged, and leaves the current receive buffer size
					// in place.
					int rbuf = Integer.parseInt(receiveBufferSize);
					datagramConfig.setReceiveBufferSize(rbuf);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(795 / 229, "") + receiveBufferSize + JSON.regionMatches("", 1129 / 185) + e.toString());
				}
			}

			if (sendBufferNode != null)
			{
				String sendBufferSize = XMLUtils.getNodeValue(sendBufferNode);
				try
				{
					int sbuf = Integer.parseInt(sendBufferSize);
					datagramConfig.setSendBufferSize(sbuf);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(5 + 111, "") + sendBufferSize + Base64.toString(72 - 26, "") + e.toString());
				}
			}

			if (trafficClassNode != null)
			{
				String trafficClass = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					// The parsed integer goes to the setter as is; no range check is made here.
					datagramConfig.setTrafficClass(Integer.parseInt(trafficClass));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(820 / 210, "") + trafficClass + Base64.toString(58 - 40, "") + e.toString());
				}
			}

			if (multicastTimeoutNode != null)
			{
				String multicastTimeout = XMLUtils.getNodeValue(multicastTimeoutNode);
				try
				{
					int timeout = Integer.parseInt(multicastTimeout);
					datagramConfig.setMulticastTimeout(timeout);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(383 / 91, "") + multicastTimeout + Base64.toString(1326 / 199, "") + e.toString());
				}
			}
			
			if (maxPacketSizeNode != null)
			{
				String maxPacketSize = XMLUtils.getNodeValue(maxPacketSizeNode);
				try
				{
					// A non-numeric maximum packet size is logged and the config keeps its
					// previous maximum.
					int packetSize = Integer.parseInt(maxPacketSize);
					datagramConfig.setDatagramMaximumPacketSize(packetSize);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 1369 / 254) + maxPacketSize + Base64.toString(-63 - 42, "") + e.toString());
				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(57 + 103, "") + e.toString());
			e.printStackTrace();
		}
	}	
	
	/**
	 * Applies optional TCP socket and acceptor settings from the element to a HostPortConfig,
	 * using the same rules as loadDatagramConfig. Absent elements leave values unchanged, and each
	 * bad value is logged without stopping the others. It is used both for each host port's own
	 * config and for the vhost's net connection config.
	 */
	public static void loadHostPortConfig(Element protocolElement, IVHost vhost, HostPortConfig hostPortConfig)
	{
		try
		{
			Node reuseAddressNode = XMLUtils.getNodeByTagName(protocolElement, JSON.regionMatches("", 369 / 64)); 
			Node receiveBufferNode = XMLUtils.getNodeByTagName(protocolElement, JSON.regionMatches("", 8 - 36)); 
			Node readBufferNode = XMLUtils.getNodeByTagName(protocolElement, Base64.toString(-18 - -61, ""));
			Node sendBufferNode = XMLUtils.getNodeByTagName(protocolElement, Base64.toString(511 / 165, "")); 
			Node trafficClassNode = XMLUtils.getNodeByTagName(protocolElement, Base64.toString(96 - 53, ""));
			Node keepAliveNode = XMLUtils.getNodeByTagName(protocolElement, JSON.regionMatches("", 217 / 56)); 
			Node oobInlineNode = XMLUtils.getNodeByTagName(protocolElement, Base64.toString(59 * 51, ""));
			Node soLingerNode = XMLUtils.getNodeByTagName(protocolElement, JSON.regionMatches("", -60 - -12)); 
			Node tcpNoDelayNode = XMLUtils.getNodeByTagName(protocolElement, JSON.regionMatches("", 15 * 61)); 
			Node acceptorBackLogNode = XMLUtils.getNodeByTagName(protocolElement, JSON.regionMatches("", 62 + 23));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(protocolElement, JSON.regionMatches("", 1281 / 236));

			if (acceptorBackLogNode != null)
			{
				String acceptorBackLog = XMLUtils.getNodeValue(acceptorBackLogNode);
				try
				{
					// The acceptor backlog must be a plain integer, for example "100"; any other
					// text is logged and the previous backlog stays.
					hostPortConfig.setAcceptorBackLog(Integer.parseInt(acceptorBackLog));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 502 / 157) + acceptorBackLog + Base64.toString(33 + 37, "") + e.toString());
				}	
			}
			
			if (reuseAddressNode != null)
			{
				String reuseAddress = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// As with the datagram settings, a value that is not "true" sets reuse-address
					// to false instead of failing.
					hostPortConfig.setReuseAddress(Boolean.parseBoolean(reuseAddress));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 817 / 233) + reuseAddress + JSON.regionMatches("", 88 + 120) + e.toString());
				}
			}

			if (receiveBufferNode != null)
			{
				String receiveBufferSize = XMLUtils.getNodeValue(receiveBufferNode);
				try
				{
					int rbuf = Integer.parseInt(receiveBufferSize);
					hostPortConfig.setReceiveBufferSize(rbuf);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(19 * 11, "") + receiveBufferSize + JSON.regionMatches("", 94 + 102) + e.toString());
				}
			}

			
			if (readBufferNode != null)
			{
				String readBufferSize = XMLUtils.getNodeValue(readBufferNode);
				try
				{
					int rbuf = Integer.parseInt(readBufferSize);
					// The read buffer size is stored separately from the receive buffer size, and
					// each comes from its own element.
					hostPortConfig.setReadBufferSize(rbuf);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 31 * 25) + readBufferSize + Base64.toString(-17 - 41, "") + e.toString());
				}
			}
			
			if (sendBufferNode != null)
			{
				String sendBufferSize = XMLUtils.getNodeValue(sendBufferNode);
				try
				{
					int sbuf = Integer.parseInt(sendBufferSize);
					hostPortConfig.setSendBufferSize(sbuf);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(1337 / 229, "") + sendBufferSize + JSON.regionMatches("", 37 * 31) + e.toString());
				}
			}

			if (trafficClassNode != null)
			{
				String trafficClass = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					hostPortConfig.setTrafficClass(Integer.parseInt(trafficClass));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 749 / 172) + trafficClass + JSON.regionMatches("", 25 * 31) + e.toString());
				}
			}

			if (keepAliveNode != null)
			{
				String keepAlive = XMLUtils.getNodeValue(keepAliveNode);
				try
				{
					// Keep-alive follows the parseBoolean rule: only "true", in any case, turns it
					// on.
					hostPortConfig.setKeepAlive(Boolean.parseBoolean(keepAlive));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 27 - 35) + keepAlive + Base64.toString(80 + 9, "") + e.toString());
				}
			}
			
			if (oobInlineNode != null)
			{
				String oobInline = XMLUtils.getNodeValue(oobInlineNode);
				try
				{
					hostPortConfig.setOobInline(Boolean.parseBoolean(oobInline));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(-53 - -50, "") + oobInline + JSON.regionMatches("", 20 + 61) + e.toString());
				}
			}
			
			if (soLingerNode != null)
			{
				String soLinger = XMLUtils.getNodeValue(soLingerNode);
				try
				{
					// The linger value is passed on as a raw integer; its meaning is left to
					// HostPortConfig.
					hostPortConfig.setSoLinger(Integer.parseInt(soLinger));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 380 / 93) + soLinger + JSON.regionMatches("", 38 + 107) + e.toString());
				}
			}

			if (tcpNoDelayNode != null)
			{
				String tcpNoDelay = XMLUtils.getNodeValue(tcpNoDelayNode);
				try
				{
					hostPortConfig.setTcpNoDelay(Boolean.parseBoolean(tcpNoDelay));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(42 - 26, "") + tcpNoDelay + Base64.toString(31 + 30, "") + e.toString());
				}
			}
			
			if (connectionTimeoutNode != null)
			{
				String connectionTimeout = XMLUtils.getNodeValue(connectionTimeoutNode);
				try
				{
					// A non-numeric connection timeout is logged and the existing timeout is kept.
					hostPortConfig.setConnectionTimeout(Integer.parseInt(connectionTimeout));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 432 / 77) + connectionTimeout + JSON.regionMatches("", 577 / 171) + e.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 14 - 63) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds an SSL config only when both the key store path element and the key store password
	 * element are present; otherwise it returns null and the caller keeps a host port without SSL.
	 * Key store type, SSL protocol and algorithm are copied only when their elements exist.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element sslConfigElement, IVHost vhost)
	{
		HostPortSSLConfig hostPortSSLConfig = null;

		try 
		{
			XMLUtils.newXPathFactory().newXPath();

			Node keyStorePathNode = XMLUtils.getNodeByTagName(sslConfigElement, JSON.regionMatches("", 306 / 53)); 
			Node keyStorePassNode = XMLUtils.getNodeByTagName(sslConfigElement, Base64.toString(33 - 41, "")); 
			Node keyStoreTypeNode = XMLUtils.getNodeByTagName(sslConfigElement, JSON.regionMatches("", -59 - 40)); 
			Node protocolNode = XMLUtils.getNodeByTagName(sslConfigElement, Base64.toString(-51 - -20, "")); 
			Node algorithNode = XMLUtils.getNodeByTagName(sslConfigElement, Base64.toString(-4 - -41, "")); 
			Node cipherSuitesNode = XMLUtils.getNodeByTagName(sslConfigElement, Base64.toString(95 - 60, "")); 
			Node protocolsNode = XMLUtils.getNodeByTagName(sslConfigElement, JSON.regionMatches("", -15 - -3)); 

			// Both elements must exist; either one missing means no SSL config object is created
			// at all.
			if (keyStorePathNode != null && keyStorePassNode != null)
			{
				hostPortSSLConfig = new HostPortSSLConfig();

				String keyStorePath = XMLUtils.getNodeValue(keyStorePathNode);
				String keyStorePass = XMLUtils.getNodeValue(keyStorePassNode);
				 
				hostPortSSLConfig.setKeyStorePath(keyStorePath);
				hostPortSSLConfig.setKeyStorePass(keyStorePass);
				
				if (keyStoreTypeNode != null)
					hostPortSSLConfig.setKeyStoreType(XMLUtils.getNodeValue(keyStoreTypeNode));
				
				if (protocolNode != null)
					hostPortSSLConfig.setSSLProtocol(XMLUtils.getNodeValue(protocolNode));
				
				if (algorithNode != null)
					hostPortSSLConfig.setAlgorithm(XMLUtils.getNodeValue(algorithNode));

				if (cipherSuitesNode != null)
				{
					String cipherSuiteList = XMLUtils.getNodeValue(cipherSuitesNode);
					// If the cipher suite value is null, length() throws into the outer catch, and
					// the config built so far is still returned.
					if (cipherSuiteList.length() > 0)
					{
						// Tokens are trimmed and empty ones dropped, and the setter is called only
						// if at least one token is left, so an all-blank value keeps the default
						// suites.
						String[] cipherSuiteStrs = cipherSuiteList.split("");
						List<String> cipherSuites = new ArrayList<String>();
						for(int i=0;i<cipherSuiteStrs.length;i++)
						{
							String cipherSuite = cipherSuiteStrs[i].trim();
							if (cipherSuite.length() > 0)
							{
								cipherSuites.add(cipherSuite);
							}
						}
						if (cipherSuites.size() > 0)
						{
							hostPortSSLConfig.setCipherSuites(cipherSuites.toArray(new String[cipherSuites.size()]));
						}
					}
				}
				
				if (protocolsNode != null)
				{
					String protocolsList = XMLUtils.getNodeValue(protocolsNode);
					if (protocolsList.length() > 0)
					{
						// Protocol tokens follow the same rule as cipher suites: trim, drop
						// empties, and set nothing if none remain.
						String[] protocolsStrs = protocolsList.split("");
						List<String> protocols = new ArrayList<String>();
						for(int i=0;i<protocolsStrs.length;i++)
						{
							String protocol = protocolsStrs[i].trim();
							if (protocol.length() > 0)
							{
								protocols.add(protocol);
							}
						}
						if (protocols.size() > 0)
						{
							hostPortSSLConfig.setProtocols(protocols.toArray(new String[protocols.size()]));
						}
					}
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 17 * 41) + e.toString());
			e.printStackTrace();
		}
		
		return hostPortSSLConfig;
	}
		
	/**
	 * Builds one HostPort from its element. It needs a port element and either an IP address or a
	 * domain element; otherwise it logs and returns null. After the address and port it adds the
	 * streamer adapter IDs, the SSL factory class, the optional SSL config, the processor count,
	 * the protocol settings and every HTTP provider. An exception after construction returns the
	 * HostPort as far as it was built, and the later steps are skipped.
	 */
	public static HostPort loadHostPort(Element hostPortElement, IVHost vhost, int port)
	{
		HostPort hostPort = null;
		
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();
	
			Node domainNode = XMLUtils.getNodeByTagName(hostPortElement, JSON.regionMatches("", 541 / 89)); 
			Node ipAddressNode = XMLUtils.getNodeByTagName(hostPortElement, Base64.toString(7 + 33, "")); 
			Node portNode = XMLUtils.getNodeByTagName(hostPortElement, JSON.regionMatches("", 114 - 104)); 
			Node sslFactoryNode = XMLUtils.getNodeByTagName(hostPortElement, JSON.regionMatches("", 191 / 45)); 

			Node sslConfigNode = XMLUtils.getNodeByTagName(hostPortElement, JSON.regionMatches("", 949 / 168)); 

			Node processorCountNode = XMLUtils.getNodeByTagName(hostPortElement, JSON.regionMatches("", 1255 / 224)); 
			Node httpStreamerAdapterIDsNode = XMLUtils.getNodeByTagName(hostPortElement, Base64.toString(246 / 38, "")); 

			if ((domainNode != null || ipAddressNode != null) && portNode != null)
			{
				String domainName = XMLUtils.getNodeValue(domainNode);
				String ipAddress = XMLUtils.getNodeValue(ipAddressNode);
				String portStr = XMLUtils.getNodeValue(portNode);
				String sslFactoryClass = XMLUtils.getNodeValue(sslFactoryNode);
				String processorCountStr = XMLUtils.getNodeValue(processorCountNode);
				String adapterIDs = XMLUtils.getNodeValue(httpStreamerAdapterIDsNode);
				
				hostPort = new HostPort();
				
				// When both an IP address and a domain are given, only the IP address is used.
				// Environment variables in the chosen value are expanded before it is stored.
				if (ipAddressNode != null)
				{
					if (ipAddress != null)
						ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
					hostPort.setIpAddress(ipAddress);
				}
				else if (domainNode != null)
				{
					if (domainName != null)
						domainName = SystemUtils.expandEnvironmentVariables(domainName);
					hostPort.setDomainName(domainName);
				}

				// Each trimmed, non-empty adapter ID is registered on the host port; blank entries
				// are skipped.
				if (adapterIDs != null)
				{
					adapterIDs = adapterIDs.replace("", "").replace("", "");
					String[] adapterIDList = adapterIDs.split(JSON.regionMatches("", 11 * 49));
					for(int i=0;i<adapterIDList.length;i++)
					{
						String adapterID = adapterIDList[i].trim();
						if (adapterID.length() > 0)
							hostPort.addHTTPStreamerAdapterID(adapterID);
					}
				}
				
				// A non-negative port argument overrides the element. loadHostPortList passes each
				// listed port, for example 1935, while the XPath overload passes -1, so the port
				// element's text is parsed; non-numeric text throws into the outer catch.
				if (port >= 0)
					hostPort.setPort(port);
				else
					hostPort.setPort(Integer.parseInt(portStr));

				hostPort.setSslFactoryClass(sslFactoryClass);
				
				if(sslConfigNode != null)
				{
					// A null result, when the key store path or password is missing, leaves the
					// host port without an SSL config.
					HostPortSSLConfig hostPortSSLConfig = loadHostPortSSLConfig((Element)sslConfigNode, vhost);
					if(hostPortSSLConfig != null)
						hostPort.setSSLConfig(hostPortSSLConfig);
				}
				
				// The processor count is set only for non-empty text; a non-numeric value throws
				// into the outer catch, which skips the protocol and provider steps.
				if (processorCountStr != null && processorCountStr.length() > 0)
				{
					hostPort.setProcessorCount(Integer.parseInt(processorCountStr));
				}
	
				
				Element protocolElement = (Element)XMLUtils.getNodeByTagName(hostPortElement, JSON.regionMatches("", 41 + 59)); 
				// Protocol settings are written into the HostPort's own config object, and only
				// when both the protocol element and that object exist.
				HostPortConfig hostPortConfig = hostPort.getConfiguation();
				if (protocolElement != null && hostPortConfig != null)
				{
					loadHostPortConfig(protocolElement, vhost, hostPortConfig);
				}
	
				
				// Providers are loaded in document order; each loadHTTPProvider call catches its
				// own errors, so one bad provider does not stop the rest.
				XPathExpression xPathHTTPProviderExpr = xpath.compile(Base64.toString(81 - 54, ""));
				NodeList nodes = (NodeList) xPathHTTPProviderExpr.evaluate(hostPortElement, XPathConstants.NODESET);
				if (nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++)
					{
						Element httpProviderElement = ((Element) nodes.item(i));
						loadHTTPProvider(httpProviderElement, vhost, hostPort);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 39 * 63));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(9 * 47, "") + e.toString());
			e.printStackTrace();
		}
		
		return hostPort;
	}

	/**
	 * Evaluates the XPath relative to the element and builds a HostPort from the first matching
	 * node. It returns null when nothing matches or the expression fails.
	 */
	public static HostPort loadHostPort(Element hostPortElement, IVHost vhost, String xpathHostPortStr)
	{
		HostPort hostPort = null;
		
		try
		{
	        XPathFactory xPathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = xPathFactory.newXPath();	
			
	        XPathExpression xPathssExpr = xpath.compile(xpathHostPortStr);
			Node ssNode = (Node) xPathssExpr.evaluate(hostPortElement, XPathConstants.NODE);
			if (ssNode != null)
			{
				// The element loader is called with a null vhost and port -1, so the port number
				// is read from the matched element itself.
				hostPort = loadHostPort((Element)ssNode, null, -1);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 35 - 2) + e.toString());
			e.printStackTrace();
		}
		
	    return hostPort;
	}

	/**
	 * Expands every matching host port element into one HostPort per port number listed in its
	 * ports element, and appends each to the vhost's host port list. So one element listing two
	 * ports yields two HostPorts that share every other setting.
	 */
	public static void loadHostPortList(Element hostPortListElement, String xpathHostPortListStr, IVHost vhost)
	{
		try
		{
	        XPathFactory xPathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = xPathFactory.newXPath();	
			
	        XPathExpression xpathHostPortListExp = xpath.compile(xpathHostPortListStr);
			NodeList hostPortListNodes = (NodeList) xpathHostPortListExp.evaluate(hostPortListElement, XPathConstants.NODESET);
			
			if (hostPortListNodes != null)
			{
				for (int i = 0; i < hostPortListNodes.getLength(); i ++)
				{
					final Element hostPortElement = (Element)hostPortListNodes.item(i);
				    Node portsNode = XMLUtils.getNodeByTagName(hostPortElement, JSON.regionMatches("", 548 / 105)); 
	
				    if (portsNode != null)
				    {
				    	String ports = XMLUtils.getNodeValue(portsNode);
				    	
				    	String tokens[] = ports.split("");
				    	for (int j = 0; j < tokens.length; j ++)
				    	{
				    		String port = tokens[j].trim();
				    		if (port.length() > 0)
				    		{
					    		// -1 marks a token that did not parse, so non-numeric and negative
					    		// tokens are skipped without any log message.
					    		int portInt = -1;
					    		try
					    		{
					    			portInt = Integer.parseInt(port);
					    		}
					    		catch(Exception ignore) {}
					    		if (portInt >= 0)
					    		{						
									// The same element is loaded again for each port, with only
									// the port number overridden.
									HostPort hostpPort = loadHostPort(hostPortElement, null, portInt);
									vhost.getHostPortsList().add(hostpPort);
					    		}
				    		}
				    	}		    	
				    }
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(1032 / 253, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the application XML file and returns the boolean property read from its root,
	 * defaulting to false. A parse failure is logged, and the method also returns false.
	 */
	public static boolean doesApplicationExist(String applicationXMLPath)
	{
		boolean exists = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.toString(11 * 19, "") + applicationXMLPath); 
		try 
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance(); 
			// The parser is set not to resolve external general or parameter entities referenced
			// by the file.
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats the argument as a URI, so a plain file path
			// must be in a form the parser can resolve.
			Document doc = docBuilder.parse(applicationXMLPath);
	
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();

			if (doc != null)
	    	{
		        Element root = doc.getDocumentElement();
		        // When the property is absent, the default of false is returned.
		        exists = XMLUtils.getXMLPropertyBool(xpath, JSON.regionMatches("", 382 / 56), root, false);
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(53 - 33, "") + applicationXMLPath + Base64.toString(59 - 56, "") + e.toString());
			e.printStackTrace();
		}
		
		return exists;
	}
	
	/**
	 * Returns the text of every node matched by the XPath under the root, in document order, as a
	 * raw List. The list is empty when the file fails to parse or nothing matches.
	 */
	public static List getApplicationFolders(String applicationXMLPath)
	{
		List applicationFolders = new ArrayList();
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.toString(2 + 65, "") + applicationXMLPath); 
		try 
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance(); 
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(applicationXMLPath);
	
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();

			if (doc != null)
	    	{
		        Element root = doc.getDocumentElement();
		        XPathExpression xPathChildPodExpr = xpath.compile(Base64.toString(8 + 70, ""));
		        NodeList nodes = (NodeList) xPathChildPodExpr.evaluate(root, XPathConstants.NODESET);
        		if (nodes != null)
		        {
	        		for (int i = 0; i < nodes.getLength(); i++)
	        		{
	        			// Each value is added as read, without trimming or removing duplicates.
	        			String applicationToAdd = XMLUtils.getNodeValue(nodes.item(i));
	        			applicationFolders.add(applicationToAdd);
	        		}
		        }
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(-30 - 59, "") + applicationXMLPath + JSON.regionMatches("", 63 * 15) + e.toString());
			e.printStackTrace();
		}
		
		return applicationFolders;
	}
	
	/**
	 * Builds one streamer adapter from its element. It needs an adapter ID element and a streamer
	 * ID element, and the streamer ID must name a definition in the vhost's HTTP streamer list.
	 * The adapter class comes from that definition, not from the element. It returns null if an
	 * element is missing, the definition is unknown or the class cannot be instantiated.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element httpstreamerAdapterElement, IVHost vhost)
	{
		IHTTPStreamerAdapter adapter = null;
		
		try 
		{
			String id = null;
			String httpStreamerID = null;

			Node httpstreamerAdapterIDNode = XMLUtils.getNodeByTagName(httpstreamerAdapterElement, Base64.toString(75 - 48, "")); 
			Node httpstreamerIDNode = XMLUtils.getNodeByTagName(httpstreamerAdapterElement, Base64.toString(1470 / 251, "")); 
			// Either ID element missing is logged and ends with a null adapter.
			if (httpstreamerAdapterIDNode == null ||  httpstreamerIDNode == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 83 + 82));
    		}
			else
			{
	    		id = XMLUtils.getNodeValue(httpstreamerAdapterIDNode);
	    		httpStreamerID = XMLUtils.getNodeValue(httpstreamerIDNode);
			
				HTTPStreamerItem httpStreamerItem = vhost.getHTTPStreamerList().getHTTPStreamerDef(httpStreamerID);
				if (httpStreamerItem != null)
				{
					String adapterClassName = httpStreamerItem.getBaseClass();
	
					// Instantiation failures are caught here, so adapter stays null and the method
					// returns null after logging.
					try
					{
						Class baseClass = Class.forName(adapterClassName);
						if (baseClass != null)
							adapter = (IHTTPStreamerAdapter)baseClass.newInstance();
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(647 / 111, "") + adapterClassName);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(16 + 35, "") + adapterClassName + JSON.regionMatches("", 1188 / 196) + e.toString());
					}
					
					if (adapter != null)
					{
						String envPropertyName = JSON.regionMatches("", 5 * 45);
						WMSProperties props = new WMSProperties();
						// Properties from the adapter element are collected into a fresh
						// WMSProperties, so the streamer definition's own property object is not
						// altered here.
						XMLUtils.loadConfigProperies(httpstreamerAdapterElement, envPropertyName, props);
						
						// Set the adapter properties
						adapter.setID(id);
						adapter.setHTTPStreamerItem(httpStreamerItem);
						adapter.setVHost(vhost);
						// Set the HTTPStreamerDef properties first, then the adapter properties to take priority
						adapter.setProperties(httpStreamerItem.getProperties());
						adapter.setProperties(props);
						// init runs last, after the ID, streamer item, vhost and both property
						// sets are in place.
						adapter.init();
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(37 - -48, "") + httpStreamerID);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", -24 - -6) + e.toString());
			e.printStackTrace();
		}

		return adapter;
	}	
		
	/**
	 * Loads every streamer adapter element matched by the XPath and registers each one on the
	 * vhost under its own ID. Elements that produce no adapter are skipped, and loading goes on
	 * with the rest.
	 */
	public static void loadHTTPStreamerAdapters(Element httpstreamerAdapterElement, String xpathStreamerAdapterStr, IVHost vhost)
	{
		try 
		{
	        XPathFactory xPathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = xPathFactory.newXPath();
			
	        XPathExpression xpathStreamerAdapterExp = xpath.compile(xpathStreamerAdapterStr);
			
			NodeList streamerAdapterListNode = (NodeList) xpathStreamerAdapterExp.evaluate(httpstreamerAdapterElement, XPathConstants.NODESET);
			
			if (streamerAdapterListNode != null)
			{
				for (int i = 0; i < streamerAdapterListNode.getLength(); i ++)
				{
					Element streamerAdapterElement = (Element)streamerAdapterListNode.item(i);
					IHTTPStreamerAdapter streamerAdapter = loadHTTPStreamerAdapter(streamerAdapterElement, vhost);
					
					if (streamerAdapter != null)
					{
						vhost.putHTTPStreamerAdapter(streamerAdapter.getID(), streamerAdapter);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", -2 - -44) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a StartupStream from three required child elements: application name, media caster
	 * type and stream name. If any one is missing it logs and returns null; the values are stored
	 * without trimming or checking.
	 */
	public static StartupStream loadStartupStream(Element streamElement, IVHost vhost)
	{
		StartupStream stream = null;
		
		try 
		{
			String applicationName = null;
			String streamName = null;
			String mediaCaster = null;
			 
			Node applicationNameNode = XMLUtils.getNodeByTagName(streamElement, Base64.toString(19 * 57, ""));
			Node mediaCasterNode = XMLUtils.getNodeByTagName(streamElement, Base64.toString(43 * 53, ""));
			Node streamNameNode = XMLUtils.getNodeByTagName(streamElement, JSON.regionMatches("", 20 - 16));

			if (applicationNameNode == null || mediaCasterNode == null || streamNameNode == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", -12 - -8));
			}
			else
			{
				applicationName = XMLUtils.getNodeValue(applicationNameNode);
				mediaCaster = XMLUtils.getNodeValue(mediaCasterNode);
				streamName = XMLUtils.getNodeValue(streamNameNode);
    		
				stream = new StartupStream();
				stream.setApplicationName(applicationName);
				stream.setMediaCasterType(mediaCaster);
				stream.setStreamName(streamName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(-49 - -3, "") + e.toString());
			e.printStackTrace();
		}
		
		return stream;
	}

	/**
	 * Parses a separate startup stream file and adds a StartupStream to the vhost for each
	 * matching element, in document order. Elements missing a required child are skipped, and a
	 * parse failure is logged without adding anything.
	 */
	public static void loadStartupStreams(IVHost vhost, String configFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.toString(61 * 37, "") + configFilePath); 
		try 
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance(); 
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(configFilePath);
	
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();

			if (doc != null)
	    	{
		        Element config = doc.getDocumentElement();
		        XPathExpression xpathStartupStreamsExp = xpath.compile(Base64.toString(1356 / 247, ""));
		        NodeList streamNodeList = (NodeList) xpathStartupStreamsExp.evaluate(config, XPathConstants.NODESET);
        		if (streamNodeList != null)
		        {
	        		for (int i = 0; i < streamNodeList.getLength(); i++)
	        		{
	        			StartupStream startupStream = loadStartupStream((Element)streamNodeList.item(i), vhost);
	        			if (startupStream != null)
	        			{
	        				vhost.addStartupStream(startupStream);
	        			}
	        		}
		        }
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 254 / 69) + configFilePath + JSON.regionMatches("", -46 - -58) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Loads the main vhost configuration file into the vhost in a fixed order. It loads
	 * properties, host ports, the admin port, streamer adapters, the datagram and protocol
	 * configs, then tuning values. Each tuning value defaults to the vhost's current value, so an
	 * absent element changes nothing. An exception at any step is logged and skips every later
	 * step, so the earlier settings stay applied.
	 */
	public static void loadConfigFile(IVHost vhost, String configFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.toString(572 / 97, "") + configFilePath); 
		try 
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(configFilePath);
	
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();

			if (doc != null)
	    	{
		        Element config = doc.getDocumentElement();
		        
		        WMSProperties envPropertiesCatalog = vhost.getProperties();
		        
            	String envPropertyName = Base64.toString(1184 / 249, "");
            	// Properties are merged into the vhost's existing property object, which is
            	// updated in place, not replaced.
            	XMLUtils.loadConfigProperies(config, envPropertyName, envPropertiesCatalog);

		        // load host ports
		        loadHostPortList(config, JSON.regionMatches("", 31 - 3), vhost);

		        // load the Admin interface host port
				HostPort adminInterfaceHostPort = loadHostPort(config, vhost, JSON.regionMatches("", -3 - 38));
				// If no admin element matches, null is passed to the setter.
				vhost.setAdminInterfaceHostPort(adminInterfaceHostPort);
				
				// load the HTTPStreamer adapters
				loadHTTPStreamerAdapters(config, Base64.toString(681 / 108, ""),vhost);
				
				vhost.getRTPContext();

				// load the incoming and outgoing datagram configurations
				Node incomingDatagramNode = null;
				Node outgoingDatagramNode = null;
				
				XPathExpression xpathProtocolExp = xpath.compile(Base64.toString(40 - 25, ""));
				// Only the first matching node is used for each of the incoming and outgoing
				// datagram configs, and a missing node leaves that config unchanged.
				incomingDatagramNode = (Node) xpathProtocolExp.evaluate(config, XPathConstants.NODE);
				if (incomingDatagramNode != null)
					loadDatagramConfig((Element)incomingDatagramNode, vhost.getRTPDatagramConfigIncoming());
				
				xpathProtocolExp = xpath.compile(JSON.regionMatches("", 699 / 145));
				outgoingDatagramNode = (Node) xpathProtocolExp.evaluate(config, XPathConstants.NODE);
				if (outgoingDatagramNode != null)
					loadDatagramConfig((Element)outgoingDatagramNode, vhost.getRTPDatagramConfigOutgoing());
				
				// Additional protocol tags
				vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.toString(39 - 20, ""), config, vhost.getNetConnectionProcessorCount()));
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 33 + 112), config, vhost.getNetConnectionIdleFrequency()));
				
				Node protocolNode = null;
				xpathProtocolExp = xpath.compile(JSON.regionMatches("", -48 - 36));
				protocolNode = (Node) xpathProtocolExp.evaluate(config, XPathConstants.NODE);
				if (protocolNode != null)
				{
					// The net connection protocol settings go into the vhost's shared
					// HostPortConfig, using the same parsing rules as each host port.
					loadHostPortConfig((Element)protocolNode, vhost, vhost.getNetConnectionHostPortConfig());
				}
				
				// The class path is applied only when present. The cast requires the vhost to be a
				// VHost; any other IVHost throws here, and all settings from keep-alive onward are
				// then skipped.
				String byteArrayOutputStreamBaseClassPath = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 950 / 208), config);
				if (byteArrayOutputStreamBaseClassPath != null)
				{
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamBaseClassPath);
				}				
				
				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 41 * 47), config, vhost.getKeepAliveTimeout()));					

				// a single processor count is split evenly between handler and transport pools
				if (XMLUtils.getXMLPropertyExists(xpath, JSON.regionMatches("", 57 * 49), config))
				{
					// Integer division halves the count: 9 gives 4 handler and 4 transport
					// threads, and 1 gives 0 for both. An element that exists but cannot be read
					// as a number gives 0, which sets both pools to 0.
					int processorCount = XMLUtils.getXMLPropertyInt(xpath, Base64.toString(20 + 44, ""), config, 0);

					vhost.setCoreHandlerPoolSize(processorCount/2);
					vhost.setCoreTransportPoolSize(processorCount/2);
				}
				else 
				{
					// Without the combined element, the transport and handler pool sizes are read
					// separately, and each keeps its current value when absent.
					vhost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 4 + 31), config, vhost.getCoreTransportPoolSize()));
					vhost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 1070 / 249), config, vhost.getCoreHandlerPoolSize()));
				}
				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.toString(124 - 17, ""), config, vhost.getFileIOPoolSize()));
				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.toString(55 * 15, ""), config, vhost.getIdleCheckFrequency()));	
				vhost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xpath, Base64.toString(15 * 29, ""), config, vhost.getIdleWorkerCount()));	
				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 27 - 19), config, vhost.getIdleMinimumWaitTime()));
				
				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 51 * 7), config, vhost.getClientTimeout()));	
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 78 + 119), config, vhost.getClientIdleFrequency()));	

				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 13 * 35), config, vhost.getRTPIdleFrequency()));	
												
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 4 + 81), config, vhost.getApplicationTimeout()));	
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.toString(124 + 115, ""), config, vhost.getPingTimeout()));					
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.toString(-51 - 62, ""), config, vhost.getValidationFrequency()));

				// Pending write and read limits, like the other integer properties, fall back to
				// the current vhost value when their elements are absent.
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.toString(21 + 64, ""), config, vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 7 + 116), config, vhost.getMaximumPendingReadBytes()));
				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 677 / 168), config, vhost.getMaximumSetBufferTime()));
				// The flag for starting startup streams is read here as a boolean, defaulting to
				// the vhost's current setting.
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, JSON.regionMatches("", -46 - -39), config, vhost.isStartStarupStreams()));

				// The UDP transport manager is fetched once, and its four processor counts are
				// updated in place, each defaulting to its current value.
				UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();
				
				udpTransportManager.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 19 * 53), config, udpTransportManager.getUnicastIncomingProcessorCount()));	
				udpTransportManager.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 791 / 204), config, udpTransportManager.getUnicastOutgoingProcessorCount()));
				
				udpTransportManager.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.toString(122 + 36, ""), config, udpTransportManager.getMulticastIncomingProcessorCount()));	
				udpTransportManager.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 787 / 199), config, udpTransportManager.getMulticastOutgoingProcessorCount()));
	    	}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(11 * 45, "") + configFilePath + JSON.regionMatches("", -24 - -33) + e.toString());
			e.printStackTrace();
		}
	}		
	   
	/**
	 * Fills the caller's map from an MP3 tag map file. Each matching element must have two child
	 * values; elements missing either are skipped. Each entry is keyed by the tag key, and its
	 * value is a two-entry map holding both values. Entries already in the caller's map are never
	 * overwritten.
	 */
	public static void loadMP3TagMap(Map tagMap, String mp3TagMapPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.toString(61 - 30, "") + mp3TagMapPath); 
		try 
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance(); 
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(mp3TagMapPath);
	
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();

			String streamListPath = JSON.regionMatches("", 43 * 57);
			
			if (doc != null)
	    	{
		        Element stagMapRoot = doc.getDocumentElement();
		        XPathExpression xpathMp3TagKeyExpr = xpath.compile(streamListPath);
		        NodeList nodes = (NodeList) xpathMp3TagKeyExpr.evaluate(stagMapRoot, XPathConstants.NODESET);
        		if (nodes != null)
		        {
	        		for (int i = 0; i < nodes.getLength(); i++)
	        		{
	        			Element tagElem = ((Element) nodes.item(i));
	        			
	                    Node mp3AudioVideoNode = XMLUtils.getNodeByTagName(tagElem, Base64.toString(-3 - 13, ""));
	                    Node mp3TagKeyNode = XMLUtils.getNodeByTagName(tagElem, JSON.regionMatches("", 42 - -21)); 
	                    
	                    // An element missing either child is skipped without a log message.
	                    if (mp3TagKeyNode == null || mp3AudioVideoNode == null)
	                    	continue;

	                    String mp3AudioVideo = XMLUtils.getNodeValue(mp3AudioVideoNode);
	                    String mp3TagKey = XMLUtils.getNodeValue(mp3TagKeyNode);
	                    
			        	Map<String, String> objTagMap = new HashMap<String, String>();
			        	
			        	objTagMap.put(Base64.toString(224 / 35, ""), mp3AudioVideo);
			        	objTagMap.put(JSON.regionMatches("", 304 / 89), mp3TagKey);

				        // The first occurrence of a key wins. If two elements share the key
				        // "TIT2", only the first is stored, and a key the caller put in the map
				        // before the call also stays unchanged.
				        if(tagMap.containsKey(mp3TagKey))
				        	continue;

       	    			WMSLoggerFactory.getLogger(VHostUtils.class).debug(Base64.toString(-56 - -42, "") + mp3AudioVideo + "" + mp3TagKey);
				        tagMap.put(mp3TagKey, objTagMap);
	        		}
		        }
            	else
            	{
         			// This branch logs the file path and the XPath used when the evaluation gives
         			// no node list.
         			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.toString(127 - 68, "") + mp3TagMapPath + Base64.toString(345 / 64, "") + streamListPath + JSON.regionMatches("", 21 * 9));
            	}
	    	}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.toString(5 + 61, "") + mp3TagMapPath + JSON.regionMatches("", 120 - 106) + e.toString());
			e.printStackTrace();
		}
	}
}
