/*
 * Prompts for, validates and stores a serial key under the server home, and loads an application
 * instance's settings from an XML configuration file. The key path runs gs, which takes its target
 * file from getSerialFile and loops on standard input until Server.decodeSS accepts a line, ending
 * the process on setup or write failure. The config path starts at loadConfigFile, which parses
 * the document and fills the property containers. It then calls loadModules and loadAccessRights
 * before copying scalar settings onto the instance. Most settings pass the instance's current
 * value as the fallback, so elements absent from the file leave earlier values in place.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationUtils
{
	/**
	 * True when the shared sinfo lookup on MediaStreamBase returns a non-null entry; the method
	 * only reads it and never sets it.
	 */
	public static boolean isGood()
	{
		return MediaStreamBase.sinfo.get("") != null;
	}
	
	/**
	 * The path starts with the server home returned for argument 2, then adds two name parts from
	 * helper lookups, joined with the platform separator; gs writes the accepted key to this file.
	 */
	public static File getSerialFile()
	{
		return new File(Bootstrap.getServerHome(2) + File.separatorChar + Base64.toString(25 * 51,"") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	}

	/**
	 * invalidKey is shown before the first prompt when it is non-empty, and each later rejected
	 * entry takes its place. The method either returns after writing an accepted key or ends the
	 * JVM with status 0. If the first block ends through a caught exception while the key is still
	 * empty, nothing is written.
	 */
	public static void gs(String invalidKey)
	{
		InputStreamReader inreader = null;
		BufferedReader in = null;
		String serialKey = "";
		File serialFile = null;
		
		String serverHome = Bootstrap.getServerHome(2);
		// Both server-home checks run before getSerialFile, since that path is built from the same
		// home directory; on either failure the process exits without prompting.
		if (serverHome == null)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 96 + 16) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + JSON.regionMatches("", 963 / 146));
			System.exit(0);
		}
		else if (!(new File(serverHome).exists()))
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 123 + 96) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.toString(43 * 59,""));
			System.exit(0);
		}

		serialFile = getSerialFile();
		
		try
		{
			boolean useConsole = false;
			// A system property compared against a fixed value decides whether to stop here; when
			// it matches, a message goes to stdout and the log and the process exits before any
			// input is read.
			String consoleProperty = System.getProperty(JSON.regionMatches("", 402 / 94));
			if (consoleProperty != null && consoleProperty.equals(Base64.toString(112 + 38,"")))
				useConsole = true;
			if (useConsole)
			{
				System.out.println(Base64.toString(67 + 105, ""));
				WMSLoggerFactory.getLogger(null).error(Base64.toString(5 * 3, ""));
				System.exit(0);
			}
			
			// Make sure we can write to the seereal file
			if (serialFile.exists() && !serialFile.canWrite())
			{
				// A missing file passes this check because PrintWriter creates it later, so only
				// an existing file that can't be written stops the run here, with its path shown.
				System.out.println(JSON.regionMatches("", 27 * 17));
				System.out.println(Base64.toString(395 / 64, "") + serialFile.getPath());
				System.out.println(JSON.regionMatches("", 583 / 183));
				WMSLoggerFactory.getLogger(null).error(Base64.toString( 93 - 77,""));
				System.exit(0);
			}
	
			while (true)
			{
				// A fresh reader wraps System.in on every pass. Once input ends, readLine returns
				// null, the length call on it throws, and control goes to the catch below.
				inreader = new InputStreamReader(System.in);
				in = new BufferedReader(inreader);
				
				if (invalidKey.length() > 0)
					System.out.println(JSON.regionMatches("", -65 - -14) + invalidKey);
				System.out.println("" + Base64.toString(601 / 88,""));
				System.out.println(Base64.toString(127 + 79, ""));
				serialKey = in.readLine();
				
				if (serialKey.length() >= 35 && Server.decodeSS(serialKey)) // quick sanity check for key
					break;
				
				// A rejected line becomes the text echoed on the next prompt. This includes a line
				// shorter than 35 characters, which skips decodeSS entirely.
				invalidKey = serialKey;
			}
		}
		catch (Exception ex)
		{
			// Any exception here is only logged; the write step below still runs with whatever
			// serialKey holds.
			WMSLoggerFactory.getLogger(null).error(Base64.toString(1 + 8,"") + ex.toString());
		}		

		try
		{
			if (serialKey.length() > 0)
			{
				// PrintWriter(File) creates the file or truncates an existing one, so the stored
				// key replaces any earlier content; println adds the line separator.
				PrintWriter out = new PrintWriter(serialFile);
				out.println(serialKey);
				out.close();
			}
		}
		catch (Exception e)
		{
			// A null key left by ended input also reaches this branch, since serialKey.length()
			// throws; the messages stay on screen for ten seconds before the exit, and an
			// interrupted sleep is ignored.
			System.out.println(Base64.toString(810 / 133,""));
			System.out.println(Base64.toString(717 / 180,"") + serialFile.getPath());
			System.out.println(JSON.regionMatches("", 45 + 92));

			try
			{
				Thread.sleep(10000L);
			}
			catch (Exception sleepEx)
			{
			}

			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 285 / 52));
			System.exit(0);
		}
	}
	
	/**
	 * Evaluates a node-set XPath against the given element and registers one module per matching
	 * node; entries lacking either the name or the class child are skipped without a log line.
	 * Each node is cast to Element, so the expression is expected to select elements only.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element module)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String xPathStr = JSON.regionMatches("", 13 * 19);
			NodeList nodeAppModuleList = (NodeList) xpath.compile(xPathStr).evaluate(module, XPathConstants.NODESET);
			if (nodeAppModuleList != null)
			{
				for (int i = 0; i < nodeAppModuleList.getLength(); i++)
				{
					Element nodeAppModule = (Element)nodeAppModuleList.item(i);
					Node nameNode = XMLUtils.getNodeByTagName(nodeAppModule, JSON.regionMatches("", 25 - -9));
					Node classNode = XMLUtils.getNodeByTagName(nodeAppModule, Base64.toString(-6 + 37,""));
					Node descNode = XMLUtils.getNodeByTagName(nodeAppModule, JSON.regionMatches("", 564 / 123));
					Node componentNode = XMLUtils.getNodeByTagName(nodeAppModule, JSON.regionMatches("", -46 - 49));
					
					ModuleList appModuleList = appInstance.getModuleList();
					
					String moduleName = null;
					String moduleClass = null;
					String moduleDescription = null;
					String moduleComponent = null;
					
					if (nameNode != null && classNode != null)
					{
						moduleName = XMLUtils.getNodeValue(nameNode);
						moduleClass = XMLUtils.getNodeValue(classNode);
						if (descNode != null)
							moduleDescription = XMLUtils.getNodeValue(descNode);
						if (componentNode != null)
							moduleComponent = XMLUtils.getNodeValue(componentNode);
						
						if (appModuleList.exists(moduleName))
						{
							// Auto rename the module if it has been defined before.
							int ix = 1;
							// Duplicate names get the lowest free numeric suffix starting at 1: if
							// foo and foo1 are already listed, this entry becomes foo2.
							while (true)
							{
								String autoRenameModuleName = moduleName + "" + ix + "";
								if (!appModuleList.exists(autoRenameModuleName))
								{
									moduleName = autoRenameModuleName;
									break;
								}
								ix++;
							}
						}
						
						// Only the plain path keeps the returned instance; a component module goes
						// through the component call, and its ModuleItem keeps a null instance.
						Object moduleInstance = null;
						if (moduleComponent == null)
						{
							moduleInstance = ModuleUtils.addModuleToApp(appInstance, moduleName, moduleClass);
						}
						else
						{
							ModuleUtils.addComponentModuleToApp(appInstance, moduleComponent, moduleName, moduleClass);
						}
						ModuleItem moduleItem = new ModuleItem(moduleName, moduleClass);
						if (moduleDescription != null)
							moduleItem.setDescription(moduleDescription);
						if (moduleComponent != null)
							moduleItem.setComponent(moduleComponent);
						moduleItem.setInstance(moduleInstance);
			
						// The item is stored under the possibly renamed key, so the duplicate
						// check for later entries in this loop sees it.
						appModuleList.put(moduleName, moduleItem);		
					}					
				}
			}
			else
			{
				// This branch logs the XPath text. Any exception instead lands in the catch, which
				// logs it, prints the trace and leaves modules already added in place.
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.regionMatches("", -14 - -8) + xPathStr + Base64.toString(25 * 37,""));				
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.toString(954 / 174, "") + ex.toString());
			ex.printStackTrace();
		}
	}
		
	/**
	 * Reads six access settings from the first node matched by xPathStr, and a missing node
	 * changes nothing. Each setter runs only when its child tag yields a non-null value, so absent
	 * tags keep the instance's existing access strings.
	 */
	private static void loadAccessRights(IApplicationInstance appInstance, Element root, String xPathStr)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			Node appNode = (Node) xpath.compile(xPathStr).evaluate(root, XPathConstants.NODE);
			if (appNode != null)
			{
				Element appElem = (Element)appNode;

				String strProp = XMLUtils.getNodeValueByTagName(appElem, Base64.toString(645 / 165,""));
				if (strProp != null)
					appInstance.setSharedObjectReadAccess(strProp);

				strProp = XMLUtils.getNodeValueByTagName(appElem, JSON.regionMatches("", 11 * 47));
				if (strProp != null)
					appInstance.setSharedObjectWriteAccess(strProp);

				strProp = XMLUtils.getNodeValueByTagName(appElem, JSON.regionMatches("", -11 - 12));
				if (strProp != null)
					appInstance.setStreamReadAccess(strProp);

				strProp = XMLUtils.getNodeValueByTagName(appElem, JSON.regionMatches("", 49 * 35));
				if (strProp != null)
					appInstance.setStreamWriteAccess(strProp);

				strProp = XMLUtils.getNodeValueByTagName(appElem, Base64.toString(57 * 25, ""));
				if (strProp != null)
					appInstance.setStreamAudioSampleAccess(strProp);

				strProp = XMLUtils.getNodeValueByTagName(appElem, Base64.toString(-65 - 34, ""));
				if (strProp != null)
					appInstance.setStreamVideoSampleAccess(strProp);

				// Logs all six values as they stand after the update, including any that kept
				// their earlier values.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("", 781 / 240) + appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("", 31 + 22) + appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.toString(-55 - -9, "") + appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.toString(686 / 210, "") + appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.toString(86 - 35, "") + appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("", 20 - 4) + appInstance.getStreamVideoSampleAccess());
				}
				
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.toString(287 / 56, "") + ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Any exception, from parsing through the last setter, ends the load at that point: values
	 * applied earlier remain on the instance and later ones are not read.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String configFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.toString(-12 - -10, "") + configFilePath);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the config file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DocumentBuilder.parse(String) takes a URI, so configFilePath has to be in a form
			// that resolves as one.
			Document doc = builder.parse(configFilePath);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				
				String prefixProperties = Base64.toString(1034 / 242, "");
				
				// Each loadConfigProperies call fills one of the instance's property containers
				// from the root element, using its own prefix string.
				XMLUtils.loadConfigProperies(root, prefixProperties, appInstance.getProperties());
				XMLUtils.loadConfigProperies(root, JSON.regionMatches("", 55 - 58), appInstance.getStreamProperties());

				XMLUtils.loadConfigProperies(root, Base64.toString(-15 - 46, ""), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(root, JSON.regionMatches("", -43 - -4), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(root, JSON.regionMatches("", 367 / 79), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(root, Base64.toString(15 + 92, ""), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(root, JSON.regionMatches("", 39 - 41), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(root, JSON.regionMatches("", 81 + 100), appInstance.getHTTPStreamerProperties());

				// load the module configs for this application
				loadModules(appInstance, root);

				// load the read/write access list for this application
				loadAccessRights(appInstance, root, JSON.regionMatches("", 37 * 27));

				// Each scalar getter supplies the fallback for its own setter, so a setting
				// missing from the file keeps the value the instance already had.
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 45 * 59), root, appInstance.getClientIdleFrequency()));
				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", -45 - -42), root, appInstance.getStreamType()));
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 35 - 19), root, appInstance.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, Base64.toString(3 + 48,""), root, appInstance.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, Base64.toString(19 + 94,""), root, appInstance.getLiveStreamTranscoderList()));				
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 45 * 3), root, appInstance.getMaxStorageDirDepth()));
				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 17 * 5), root, appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, Base64.toString(108 + 44,""), root, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 54 + 95), root, appInstance.getRsoStorageDir()));

				// application properties
				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, JSON.regionMatches("", 23 * 45), root, appInstance.isAcceptConnection()));
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.toString(-65 + 68,""), root, appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.toString(9 - -49,""), root, appInstance.getPingTimeout()));
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 13 + 23), root, appInstance.getValidationFrequency()));
				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.toString(380 / 63,""), root, appInstance.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.toString(1049 / 227,""), root, appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 50 + 106), root, appInstance.getMaximumSetBufferTime()));

				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.toString(61 + 106,""), root, appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, Base64.toString(762 / 229,""), root, appInstance.getRepeaterQueryString()));
				
				// RTP properties
				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.toString(1309 / 217,""), root, appInstance.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 124 - 73), root, appInstance.getRTPIdleFrequency()));

				// RTSP properties
				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.toString(59 * 11,""), root, appInstance.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", 316 / 60), root, appInstance.getRTSPMaximumPendingWriteBytes()));
				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.toString(43 - -60,""), root, appInstance.getRTSPBindIpAddress()));
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.toString(33 * 59, ""), root, appInstance.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.toString(57 * 43, ""), root, appInstance.getRTSPConnectionAddressType()));
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.toString(21 * 41,""), root, appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.toString(-16 - 41, ""), root, appInstance.getRTSPOriginAddressType()));
				// With a null fallback, an absent element leaves the transport mode untouched. A
				// present value is lowercased and checked by prefix in order; the first branch
				// whose prefix matches wins and sets mode 2, 1 or 3.
				String streamingModeStr = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 514 / 91), root, null);
				if (streamingModeStr != null)
				{
					streamingModeStr = streamingModeStr.toLowerCase();
					if (streamingModeStr.startsWith(Base64.toString(21 * 21,"")))
					{
						appInstance.setMediacasterRTPRTSPRTPTransportMode(2);						
					}
					else if (streamingModeStr.startsWith(JSON.regionMatches("", 45 + 28)) || streamingModeStr.startsWith(JSON.regionMatches("", 5 * 33)))
					{
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					}
					else if (streamingModeStr.startsWith(Base64.toString(498 / 85,"")) || streamingModeStr.startsWith(Base64.toString(588 / 129,"")))
					{
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);						
					}
					else
					{
						// An unmatched value only logs a warning with the file path and the
						// lowercased value; the mode stays as it was.
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(JSON.regionMatches("", 121 - 40) + configFilePath + JSON.regionMatches("", 46 - 24) + streamingModeStr);						
					}
				}
				
				// load RTP protocol config
				String protocolAuth = XMLUtils.getXMLPropertyStr(xpath, Base64.toString(67 + 75,""), root);
				// This value sets both the publish and play methods. The separate publish and play
				// lookups further down run later and override whichever ones they find.
				if (protocolAuth != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(protocolAuth);
					appInstance.setRTPPlayAuthenticationMethod(protocolAuth);
				}
				
				String xPathStr = JSON.regionMatches("", -31 - -64);
				// When the ports element is absent, every incoming datagram port is allowed. When
				// it is present but its value comes back null, no ports are added here.
				Node portsNode = (Node) xpath.compile(xPathStr).evaluate(root, XPathConstants.NODE);
				if (portsNode == null)
				{
					appInstance.addRTPIncomingDatagramPortAll();
				}
				else
				{
					String ports = XMLUtils.getXMLPropertyStr(xpath, xPathStr, root, null);
					if (ports != null)
					{
						ports = ports.replace("", "");
						// The list is split into pieces on a separator. Each trimmed, non-empty
						// piece is either a start and end pair or a single port; a single port p
						// is added as the range p to p.
						String[] range = ports.split(Base64.toString(61 * 41,""));
						for(int r=0; r<range.length; r++)
						{
							String portRange = range[r].trim();
							if (portRange.length() > 0)
							{
								if (portRange.equals(""))
									appInstance.addRTPIncomingDatagramPortAll();
								else
								{
									int hyphenPosition = portRange.indexOf("");
									if (hyphenPosition >= 0)
									{
										int startPort = -1;
										int endPort = -1;
										
										String startPortStr = portRange.substring(0, hyphenPosition).trim();
										String endPortStr = portRange.substring(hyphenPosition+1).trim();
										
										// A piece that fails to parse leaves -1, and a range is
										// added only when both ends are zero or above. The order
										// of the two ends and their upper bound are not checked
										// here.
										try{startPort = Integer.parseInt(startPortStr);}catch(Exception ex){}
										try{endPort = Integer.parseInt(endPortStr);}catch(Exception ex){}
	
										if (startPort >= 0 && endPort >= 0)
											appInstance.addRTPIncomingDatagramPortRange(startPort, endPort);
									}
									else
									{
										int singlePort = -1;
										try{singlePort = Integer.parseInt(portRange);}catch(Exception ex){}
	
										if (singlePort >= 0)
											appInstance.addRTPIncomingDatagramPortRange(singlePort, singlePort);
									}
								}
							}
						}
					}
				}

				// load RTP publish authentication config
				String publishAuthList = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 53 * 53), root);
				if (publishAuthList != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(publishAuthList);
				}

				// load RTP play authentication config
				publishAuthList = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 3 - 39), root);
				if (publishAuthList != null)
				{
					appInstance.setRTPPlayAuthenticationMethod(publishAuthList);
				}

				// load RTP AVSync method
				String avSyncMethod = XMLUtils.getXMLPropertyStr(xpath, Base64.toString(615 / 93,""), root);
				if (avSyncMethod != null)
				{
					// avSyncNameToId turns the configured name into the numeric id that the
					// instance stores.
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(avSyncMethod));					
				}

				// load list of allowed domains
				String allowDomainList = XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 9 * 3), root, null);
				if (allowDomainList != null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.toString(14 + 74, "") + allowDomainList);
					// A list that is present but blank is logged at debug level and otherwise
					// ignored.
					if (allowDomainList.trim().length() > 0)
					{
						boolean loadAllowDomains = true;
						
						// Without this system property, a non-blank domain list is always parsed.
						// With it, parsing happens only when its trimmed, lowercased value equals
						// one of two fixed strings; otherwise a warning names the file and the
						// skipped list.
						String sys_property = System.getProperty(JSON.regionMatches("", 66 + 36));
						if (sys_property != null)
							loadAllowDomains = sys_property.trim().toLowerCase().equals(JSON.regionMatches("", 757 / 128)) || sys_property.trim().toLowerCase().equals(Base64.toString(48 - 62,""));
						if (loadAllowDomains)
							appInstance.parseAllowDomains(allowDomainList);
						else
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.toString(27 - 41, "") + configFilePath + Base64.toString(81 - 3,"") + allowDomainList);						
					}
				}
				
				//loading LiveTranscoder config
				LiveStreamTranscoderApplicationContext transcoderctx = appInstance.getTranscoderApplicationContext();
				// The transcoder context fields use their own current values as fallbacks, in the
				// same way as the instance settings above.
				transcoderctx.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", 65 + 76), root, transcoderctx.getTemplateName()));
				transcoderctx.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, JSON.regionMatches("", -63 - 13), root, transcoderctx.getProfileDir()));
				transcoderctx.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, Base64.toString(271 / 57, ""), root, transcoderctx.getTemplateDir()));
				XMLUtils.loadConfigProperies(root, JSON.regionMatches("", -64 - 39), appInstance.getTranscoderProperties());
				// Finding this element does not stop the load; it only logs an error naming the
				// config file, and loading goes on with the DVR settings.
				if (XMLUtils.getXMLPropertyExists(xpath, JSON.regionMatches("", 1203 / 222), root))
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.regionMatches("", 958 / 172) + configFilePath + JSON.regionMatches("", 18 - -2) + configFilePath + "");

				// DVR properties
				DvrApplicationContext dvrapplicationContext = appInstance.getDvrApplicationContext();
				// The recorder list is set on the instance. Store name, storage dir, archive
				// strategy, window duration and chunk origin URL are set on the DVR context object
				// that the instance returns.
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, Base64.toString(23 + 71, ""), root, appInstance.getDvrRecorderList()));
				dvrapplicationContext.setStoreName(XMLUtils.getXMLPropertyStr(xpath, Base64.toString(495 / 94,""), root, dvrapplicationContext.getStoreName()));
				dvrapplicationContext.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.toString(-51 - 18, ""), root, dvrapplicationContext.getStorageDir()));
				dvrapplicationContext.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, Base64.toString(37 + 46,""), root, dvrapplicationContext.getArchiveStrategy()));
				dvrapplicationContext.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, JSON.regionMatches("", -49 + 58), root, dvrapplicationContext.getWindowDuration()));
				dvrapplicationContext.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.toString(27 * 29,""), root, dvrapplicationContext.getRepeaterChunkOriginUrl()));
				XMLUtils.loadConfigProperies(root, Base64.toString(671 / 206, ""), appInstance.getDvrProperties());
				
				// TimedText properties
				appInstance.setVODTimedTextProviderList(XMLUtils.getXMLPropertyStr(xpath, Base64.toString(578 / 100,""), root, appInstance.getVODTimedTextProviderList()));
				// Timed text settings are read last, so an exception anywhere above leaves them at
				// their previous values.
				XMLUtils.loadConfigProperies(root, Base64.toString(-29 - -18,""), appInstance.getTimedTextProperties());				
			}
		}
		catch (Exception ex)
		{
			// The log line carries the config path and the exception text; printStackTrace also
			// writes the trace to standard error.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.regionMatches("", -64 - 60) + configFilePath + Base64.toString(2 - -24, "") + ex.toString());
			ex.printStackTrace();
		}
	}
}
