/*
 * Static helpers that rewrite an SDP body for an outbound destination, read a two-value range
 * header, start and stop a pulled RTP session, write codec-config packets into a media stream,
 * load depacketizer definitions from XML and parse an SDP body into an RTPStream. No fields are
 * kept: startRTPPull registers an RTPSession with the vhost's RTPContext sessions and an idle
 * handler with the vhost idle workers, and stopRTPPull unregisters that handler before shutting
 * the session down. loadConfigFile parses a file and passes its root to loadDePacketizers. Shorter
 * overloads fill defaults and delegate to the fullest form, and formatH264CodecConfigPacket wraps
 * formatH264CodecConfig.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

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

public class RTPUtils
{

	public RTPUtils()
	{
	}

	/**
	 * Rebuilds the SDP text line by line for one destination: lines with a first prefix are
	 * dropped, lines with a second prefix get the destination port spliced in and are followed by
	 * a generated line carrying host type, host and, for multicast, the TTL. All other non-empty
	 * lines are copied through trimmed.
	 */
	public static String updateSDPDestination(RTPDestination destinationItem, String sdpData)
	{
		// Starts as the input, so a null SDP or an exception thrown partway through returns the
		// original text, because the rebuilt buffer is only assigned once the loop has finished.
		String updatedSDPData = sdpData;
		
		try
		{
			if (sdpData != null)
			{
				String sdpLine = null;
				
				String[] sdpLines = sdpData.split(JSON.regionMatches("", 1446 / 245));

				StringBuffer updatedSDPData2 = new StringBuffer();
				
				int videoPort = 0;
				
				// A destination that uses a single stream port puts that port in place of the
				// video port; the audio port is taken as is.
				if(destinationItem.isStream())
				{ 
					videoPort = destinationItem.getStreamPort();
				}
				else
				{
					videoPort = destinationItem.getVideoPort();
				}
				
				int audioPort = destinationItem.getAudioPort();
				boolean isMulticast = destinationItem.isMulticast();
					
				// Holds the generated line for the line being rewritten; it is written directly
				// after that line and then cleared, so each generated line appears once and right
				// after its source.
				String sdpc = null;

				for (int i = 0; i < sdpLines.length; i++)
				{
					sdpLine = sdpLines[i].trim();

					// Lines are trimmed first, so whitespace-only lines are skipped as well as
					// empty ones.
					if (sdpLine.length() <= 0)
						continue;
					
					boolean writeToUpdatedSDP = true;

					if (sdpLine.startsWith(Base64.toString(57*7, "")))
					{
						// Matching lines are left out of the output entirely.
						writeToUpdatedSDP = false;
					}
					else if (sdpLine.startsWith(Base64.toString(42 - 28, "")))
					{
						// update the port number and IP address for outbound
						// destination
						boolean isAudio = sdpLine.startsWith(Base64.toString(26 - 63, "")); 

						// The audio port goes to lines with the audio prefix and the chosen video
						// or stream port to every other line in this branch.
						int port = isAudio?audioPort:videoPort;
						
						int portIdx = sdpLine.indexOf(Base64.toString(22 - 9, ""));
						// The three characters starting at the marker are replaced by a space, the
						// port and a space; e.g. for the text abcXYZdef with the marker at index 3
						// and port 5000, the result is abc 5000 def. Without the marker the line
						// keeps its port.
						if (portIdx >= 0)
						{
							sdpLine = sdpLine.substring(0, portIdx) + " " + port + " " + sdpLine.substring(portIdx + 3);
						}

						if(isAudio)
						{
							// The TTL is appended only when the destination is multicast;
							// otherwise the generated line ends with the host.
							sdpc = Base64.toString(31 - -63, "") + destinationItem.getHostType() +" " + destinationItem.getAudioHost() + (isMulticast ? ("" + destinationItem.getTTL()) : "");
						}
						else
						{
							sdpc = Base64.toString(545 / 176, "") + destinationItem.getHostType() +" " + destinationItem.getVideoHost() + (isMulticast ? ("" + destinationItem.getTTL()) : "");
						}
					}

					if (writeToUpdatedSDP)
					{
						// Every kept line gets the same fixed suffix, and a pending generated line
						// is emitted with its own suffix straight after it.
						updatedSDPData2.append(sdpLine + Base64.toString(19 * 35, ""));
						
						if(sdpc != null)
						{
							updatedSDPData2.append(sdpc + Base64.toString(34 - 21, ""));
							sdpc = null;
						}
					}
				}
				updatedSDPData = updatedSDPData2.toString();
			}
		}
		catch (Exception e)
		{
			// The error is logged and the method falls through to return the unmodified input.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.regionMatches("", -43 - -19) + e.toString());
		}

		return updatedSDPData;
	}

    /**
     * Returns a two-element array of start and end, each -1 when missing or unparsable. Values
     * without the expected prefix are logged as a warning and give {-1, -1}; e.g. a start text of
     * 12.5 and end text of 30 give {12.5, 30.0}.
     */
    public static double[] decodeRangeHeader(String rangeValue)
    {
    	double[] rangeInfo = new double[2];
    	rangeInfo[0] = -1;
    	rangeInfo[1] = -1;
    	
    	if (rangeValue != null)
    	{
    		if (rangeValue.startsWith(JSON.regionMatches("", 16 + 78)))
    		{
    			// The first four characters are dropped and the rest trimmed before splitting.
    			String rangeParams = rangeValue.substring(4).trim();

    			int pos = rangeParams.indexOf("");
    			String s0 = rangeParams;
    			String s1 = null;
    			// The text after pos becomes the end value and the text before it the start value;
    			// an empty end text becomes null so the end stays -1.
    			if (pos >= 0)
    			{
    				s1 = rangeParams.substring(pos + 1).trim();
    				s0 = rangeParams.substring(0, pos).trim();
    				if (s1.length() <= 0)
    					s1 = null;
    			}
    			// When the start text begins with this prefix neither value is parsed and both
    			// stay -1.
    			if (!s0.startsWith(JSON.regionMatches("", -65 - -59)))
    			{
    				try
    				{
    					// A parse failure is swallowed, leaving -1 in that slot; the end value is
    					// still tried independently.
    					rangeInfo[0] = Double.parseDouble(s0);
    				}
    				catch(Exception e)
    				{
    					
    				}
    				if (s1 != null)
    				{
    					try
    					{
    						rangeInfo[1] = Double.parseDouble(s1);
    					}
    					catch(Exception e)
    					{
    						
    					}
    				}
    			}
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.toString(-6 - -24, "") + rangeValue);
    		}
    	}
    	
    	return rangeInfo;
    }
    
	/**
	 * Undoes startRTPPull: the idle handler is unregistered from the vhost idle workers before the
	 * session is shut down with a fresh status. Without an RTPSession or application instance
	 * nothing happens; a null session argument raises an exception that is caught and logged.
	 */
	public static void stopRTPPull(RTPPushPublishSession session)
	{
		try
		{
			RTPSession ds = session.getRTPSession();
			if (ds != null)
			{
				IApplicationInstance appInstance = ds.getAppInstance();
				
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();

					RTPIdleHandler idleHandler = ds.getIdleHandler();
					if (idleHandler != null)
					{
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
					}

					RTPRequestStatus rtspStatus = new RTPRequestStatus();

					if (ds != null)
					{
						ds.shutdown(rtspStatus);
					}
					
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.toString(118 + 7,"") + e.toString());
			e.printStackTrace();
		}
	}
    
	/**
	 * Passes -1 as the video port and forwards the boolean as the rtpWrapped flag.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String rtpStreamName, boolean useStreamPort, String host, int port, boolean audioStandardRTP)
	{
		return startRTPPull(appInstance, rtpStreamName, useStreamPort, host, port, -1, audioStandardRTP);
	}
	
	/**
	 * Same as the previous overload with rtpWrapped set to true.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String rtpStreamName, boolean useStreamPort, String host, int port)
	{
		return startRTPPull(appInstance, rtpStreamName, useStreamPort, host, port, -1 , true);
	}
	
	/**
	 * Separate audio and video ports, with rtpWrapped set to true.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String rtpStreamName, boolean useStreamPort, String host, int audioPort, int videoPort)
	{
		return startRTPPull(appInstance, rtpStreamName, useStreamPort, host, audioPort, videoPort , true);
	}
	
	/**
	 * Builds an RTPDestination from the arguments; when useStreamPort is set, the audioPort
	 * argument becomes the stream port and videoPort is ignored.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String rtpStreamNameFromRequest, boolean useStreamPort, String host, int audioPort, int videoPort, boolean rtpWrapped)
	{
		RTPDestination destinationItem = new RTPDestination();
		destinationItem.setHost(host);
		if(useStreamPort)
		{
			destinationItem.setStreamPort(audioPort);
		}
		else
		{
			destinationItem.setAudioPort(audioPort);
			destinationItem.setVideoPort(videoPort);
		}
		
		destinationItem.setRTPWrapped(rtpWrapped);
		
		return startRTPPull(appInstance, rtpStreamNameFromRequest, destinationItem);
	}
		
	/**
	 * Creates and registers an RTPSession, builds an RTPStream for the requested name, runs
	 * describe to obtain the SDP, sets up and plays its tracks and registers an idle handler. The
	 * returned wrapper carries the session and the describe output; null means the session was
	 * never constructed.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String rtpStreamNameFromRequest, RTPDestination destinationItem)
	{
		RTPPushPublishSession pushSession = null;
		
		int streamPort = destinationItem.getStreamPort();
		int audioPort = destinationItem.getAudioPort();
		int videoPort = destinationItem.getVideoPort();
		
		String host = destinationItem.getHost();
		String audioHost = destinationItem.getAudioHost();
		String videoHost = destinationItem.getVideoHost();
		
		// Stays -1 unless the destination uses a single stream port, in which case describe
		// receives 1.
		int rtpTransportMode = -1;
		
		if(destinationItem.isStream())
		{
			rtpTransportMode = 1;
		}
		
		boolean rtpWrapped = destinationItem.isRTPWrapped();
		
		boolean isMulticast = destinationItem.isMulticast();
		int ttl = destinationItem.getTTL();
		
		// Host falls back to the video host and then the audio host, and each missing per-media
		// host then falls back to the result; e.g. host and audio host null with video host V
		// gives host V and audio host V.
		if(host == null)
		{
			host = videoHost;
		}
		
		if(host  == null)
		{
			host = audioHost;
		}
		
		if(audioHost == null)
		{
			audioHost = host;
		}
		if(videoHost == null)
		{
			videoHost = host;
		}
		
		// Declared outside the try so a session created before a later failure is still wrapped
		// and returned, with describeString possibly still null.
		RTPSession rtpPushSession = null;
		String describeString= null;
		
		try
		{
			IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();
			
			RTPSessions rtpSessions = rtpContext.getSessions();
			String sessionId = rtpSessions.getNextSessionId();
			
			// The session is added to the context's session list before any stream setup, so it
			// stays registered even when a later step throws.
			rtpPushSession = new RTPSession(sessionId);
			
			rtpSessions.addSession(rtpPushSession);
			
			// The stream is constructed under a name joining the application name, instance name
			// and requested name.
			String rtpStreamNameStripped = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + rtpStreamNameFromRequest;
			
			RTPStream rtpStream = new RTPStream(rtpContext, rtpStreamNameStripped);
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			rtpStream.setOutHost(host);
			
			rtpPushSession.addRTSPStream(rtpStream);
			rtpPushSession.setAppInstance(appInstance);
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());
			
			// The requested name is split into base name and extension; the base name is used for
			// the stream and for logging.
			String[] s = ModuleUtils.decodeStreamExtension(rtpStreamNameFromRequest,Base64.toString(-58-18, ""));
			String rtpStreamName = s[0];
			String streamExt = s[1];

			rtpStream.setStreamName(rtpStreamName);
			rtpStream.setStreamNameLogging(rtpStreamName);
			rtpStream.setStreamExt(streamExt);
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);
			
			rtpSessions.notifySessionCreate(appInstance, rtpPushSession);

			RTPRequestStatus status = new RTPRequestStatus();
			
			// The describe flag is set before describe runs, and describe's output becomes the SDP
			// data of the returned wrapper.
			rtpPushSession.setDescribe(true);

			describeString = rtpStream.describe(rtpPushSession, rtpTransportMode, status);

			// A missing stream is created, then existence is checked again; if it is still missing
			// no tracks are set up or played and no idle handler is registered, yet the session is
			// returned.
			if(!rtpStream.streamExists())
			{
				rtpStream.createStream(status);
			}

			if(rtpStream.streamExists())
			{
				RTPTrack streamTrack = rtpStream.getStreamTrack();

				// The transport text depends on whether a single stream track exists and on
				// multicast; the setup call then appends the port and port plus one, e.g. 5000 and
				// 5001.
				String transportMode = ((streamTrack!=null)?JSON.regionMatches("", 35 + 86):Base64.toString(102 + 51, "")) + "" +((isMulticast)?JSON.regionMatches("", 1388 / 252):JSON.regionMatches("", 21 - -36)) + "";
				
				// A single stream track takes precedence; separate video and audio tracks are set
				// up only when it is absent, each with its own port and host.
				if(streamTrack != null)
				{
					streamTrack.setup(status,transportMode + Base64.toString(126 + 17, "") +streamPort+"" + (streamPort+1));
					streamTrack.setRTPWrapped(rtpWrapped);
					// Output host and TTLs are applied only for multicast; unicast tracks keep
					// whatever setup produced.
					if(isMulticast)
					{
						streamTrack.setOutHost(host);
						streamTrack.setRTPTTL(ttl);
						streamTrack.setRTCPTTL(ttl);
					}
				}
				else
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if(videoTrack != null)
					{
						videoTrack.setup(status,transportMode  + JSON.regionMatches("", 101 + 113) +videoPort+"" + (videoPort+1));
						videoTrack.setRTPWrapped(rtpWrapped);
						if(isMulticast)
						{
							videoTrack.setOutHost(videoHost);
							videoTrack.setRTPTTL(ttl);
							videoTrack.setRTCPTTL(ttl);
						}
					}

					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if(audioTrack != null)
					{
						audioTrack.setup(status,transportMode + JSON.regionMatches("", 49 * 23) +audioPort+"" + (audioPort+1));
						audioTrack.setRTPWrapped(rtpWrapped);
						if(isMulticast)
						{
							audioTrack.setOutHost(audioHost);
							audioTrack.setRTPTTL(ttl);
							audioTrack.setRTCPTTL(ttl);
						}
					}
				}

				// Every track is played before the stream itself; the metadata packet result is
				// not kept.
				for(String trackName:rtpStream.getTrackNames())
				{
					rtpStream.getTrack(trackName).play(status, false);
				}

				rtpStream.play(status);
				rtpStream.getMetadataPacket();

				// The handler is stored on the session so stopRTPPull can find and unregister it
				// later.
				RTPIdleHandler rtspIdleHandler = new RTPIdleHandler(rtpPushSession);
				rtpPushSession.setIdleHandler(rtspIdleHandler);
				vhost.getIdleWorkers().registerIdleClient(rtspIdleHandler);

			}
		}
		catch (Exception e)
		{
			// Any failure is logged and printed, and execution continues to build the wrapper if a
			// session exists.
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.toString(-53 - -33,"") + e.toString());
			e.printStackTrace();
		}

		// A null appInstance makes getVHost throw before the session exists, so that case returns
		// null.
		if (rtpPushSession != null)
		{
			pushSession = new RTPPushPublishSession();
			pushSession.setRTPSession(rtpPushSession);
			pushSession.setSDPData(describeString);
		}

		return pushSession;		
	}
	
	/**
	 * Prepends a header to the codec config and writes both as one packet: audio gets two bytes
	 * with frameType in the high nibble and 0xF below, video gets five bytes starting with 0x10 OR
	 * frameType. E.g. audio frameType 10 gives 0xAF and video frameType 7 gives 0x17; only
	 * frameType 0 to 15 fits the audio nibble.
	 */
	public static void writeCodecConfig(RTPTrack track, int frameType, long pts, byte[] codecConfig)
	{
		try
		{
			byte[] frameData = null;
			if(track.isAudio())
			{
				frameData = new byte[2];
				frameData[0] = (byte)((frameType<<4) | 0xf);
				frameData[1] = 0;
			}
			else
			{
				frameData = new byte[5];
				frameData[0] = (byte)(0x10 | frameType);
				frameData[1] = 0;
				frameData[2] = 0;
				frameData[3] = 0;
				frameData[4] = 0;
			}
			
			// The declared size covers header and config together, and it is set before the packet
			// starts so that the two add calls supply exactly that many bytes.
			int dataSize = codecConfig.length + frameData.length;

			IMediaStream stream = track.getRTPStream().getStream();
			// Without an attached media stream nothing is written; a null codecConfig throws on
			// the size step and is caught and logged.
			if(stream != null)
			{
				if(track.isAudio())
				{
					stream.setAudioTC(pts, true);
					stream.setAudioSize(dataSize);
					stream.startAudioPacket();
					stream.addAudioData(frameData, 0, frameData.length);
					stream.addAudioData(codecConfig, 0, codecConfig.length);				
				}
				else
				{
					stream.setVideoTC(pts, true);
					stream.setVideoSize(dataSize);
					stream.startVideoPacket();
					stream.addVideoData(frameData, 0, frameData.length);
					stream.addVideoData(codecConfig, 0, codecConfig.length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.regionMatches("", 124 - 113) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as the frameType overload with the headers fixed at 0xAF for audio and 0x17 for video,
	 * which equal frameType 10 and 7 there.
	 */
	public static void writeCodecConfig(RTPTrack track, long pts, byte[] codecConfig)
	{
		try
		{
			byte[] frameData = null;
			if(track.isAudio())
			{
				frameData = new byte[2];
				frameData[0] = (byte)0xAF;
				frameData[1] = 0;
			}
			else
			{
				frameData = new byte[5];
				frameData[0] = (byte)0x17;
				frameData[1] = 0;
				frameData[2] = 0;
				frameData[3] = 0;
				frameData[4] = 0;
			}
			
			int dataSize = codecConfig.length + frameData.length;

			IMediaStream stream = track.getRTPStream().getStream();
			if(stream != null)
			{
				if(track.isAudio())
				{
					stream.setAudioTC(pts, true);
					stream.setAudioSize(dataSize);
					stream.startAudioPacket();
					stream.addAudioData(frameData, 0, frameData.length);
					stream.addAudioData(codecConfig, 0, codecConfig.length);				
				}
				else
				{
					stream.setVideoTC(pts, true);
					stream.setVideoSize(dataSize);
					stream.startVideoPacket();
					stream.addVideoData(frameData, 0, frameData.length);
					stream.addVideoData(codecConfig, 0, codecConfig.length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.regionMatches("", -38 - 33) + e.toString());
			e.printStackTrace();
		}
	}
	

	/**
	 * For each element the node expression selects under the root, reads a required name and class
	 * and an optional description, gives duplicate names a numeric suffix, loads attributes and
	 * then properties into the item's WMSProperties and asks the factory for an instance. Only
	 * items with an instance are stored in the context's depacketizer list.
	 */
	private static void loadDePacketizers(RTPContext rtpContext, Element rootNode)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathfactory.newXPath();

			String nodePath = Base64.toString(15 * 33, "");
			XPathExpression nodeExpression = xPath.compile(nodePath);

			XPathExpression propExpression = xPath.compile(JSON.regionMatches("", 6 + 118));
			XPathExpression configExpression = xPath.compile(Base64.toString(-57 - -17, ""));

			NodeList nodes = (NodeList) nodeExpression.evaluate(rootNode, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int index = 0; index < nodes.getLength(); index++)
				{
					String key = null;

					Element node = (Element) nodes.item(index);

					Node nameNode = XMLUtils.getNodeByTagName(node,  JSON.regionMatches("", 43 * 23));
					Node classNode  = XMLUtils.getNodeByTagName(node, JSON.regionMatches("", 271 / 56));
					Node descriptionNode  = XMLUtils.getNodeByTagName(node, JSON.regionMatches("", (-29 - -40)));

					RTPDePacketizerList programList = rtpContext.getDePacketizerList();

					// Elements lacking either the name or the class child are skipped without
					// logging.
					if ((nameNode != null)&&(classNode!=null))
					{
						String name = XMLUtils.getNodeValue(nameNode);
						String className = XMLUtils.getNodeValue(classNode);
						String description = null;
						if(descriptionNode!=null)
						{
							description = XMLUtils.getNodeValue(descriptionNode);
						}

						// check for duplicate names
						key = name;
						// A taken name gets a counter appended, starting at 1 and rising until
						// unused; e.g. if the name and its variants with 1 and 2 exist, the key
						// uses 3.
						if (programList.exists(key))
						{
							int index1 = 1;
							String checkName;
							for(;;)
							{
								checkName = name + "" + index1 + "";
								if (!programList.exists(checkName))
									break;
								index1++;
							}
							key = checkName;
						}

						RTPDePacketizerItem clientSideTranscoderItem = new RTPDePacketizerItem(key, className);
						if (description != null)
						{
							clientSideTranscoderItem.setDescription(description);
						}

						IRTPDePacketizer mediaTranscoder;
						WMSProperties props = clientSideTranscoderItem.getProperties();

						// load the attributes
						NodeList attributeNodes = (NodeList) configExpression.evaluate(node, XPathConstants.NODESET);
						if (attributeNodes != null)
						{
							XMLUtils.loadConfigProperies(attributeNodes, props);
						}

						// load the properties
						NodeList propertyNodes = (NodeList) propExpression.evaluate(node, XPathConstants.NODESET);
						if (propertyNodes != null)
						{
							XMLUtils.loadConfigProperies(propertyNodes, props);
						}

						mediaTranscoder = RTPDePacketizerFactory.createInstance(rtpContext, clientSideTranscoderItem);
						// The instance is set on the item even when null, but only a non-null
						// instance causes the item to be stored, so a failed entry leaves its name
						// free.
						clientSideTranscoderItem.setInstance(mediaTranscoder);
						if (mediaTranscoder != null)
						{
							programList.put(key, clientSideTranscoderItem);
							if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
							{
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(clientSideTranscoderItem.toString());
							}
						}
					}
					
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.toString(39 - 55, "") + nodePath + Base64.toString(298 / 47, ""));
			}
		}
		catch (Exception e)
		{
			// An exception stops processing of remaining elements; items already stored stay in
			// the list.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.regionMatches("", (134 - 114)) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the file with external general and parameter entities turned off and entity
	 * references unexpanded, then loads depacketizers from the document root. Failures are logged
	 * with the file name and nothing is loaded.
	 */
	public static void loadConfigFile(RTPContext rtpContext, String fileName)
	{
		Document document = null;
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();

			document = documentBuilder.parse(fileName);

			XMLUtils.newXPathFactory().newXPath();

			if (document != null)
			{
				Element root = document.getDocumentElement();
				loadDePacketizers(rtpContext, root);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.toString(11 - -33, "") + fileName + JSON.regionMatches("", 27 - -18) + e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Delegates with no application instance, so stream context and instance properties are not
	 * applied.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamName, String sdp)
	{
		return decodeStreamInfo(null, rtpContext, streamName, sdp);
	}

	/**
	 * Delegates with no stream context.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String streamName, String sdp)
	{
		return decodeStreamInfo(appInstance, null, rtpContext, streamName, sdp);
	}

	/**
	 * Parses SDP text in one pass. A media-start line closes the open track and opens a new one;
	 * later lines go to the open track or, before any track, to the stream, and some session-level
	 * lines are accepted only while no track is open. Every line is also gathered into the
	 * announce text handed to the track when it is closed.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPStreamContext rtpStreamContext, RTPContext rtpContext, String streamName, String sdp)
	{
		String sdpLine = null;
		RTPTrack currentTrack = null;
		WMSLogger rsmLogger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		// The logger is kept only when debug output is enabled, so per-line logging costs nothing
		// otherwise.
		boolean debugLog = true;
		if (!rsmLogger.isDebugEnabled())
		{
			rsmLogger = null;
			debugLog = false;
		}

		RTPStream rtpStream = new RTPStream(rtpContext, streamName);

		// Stream context and instance properties are applied only when an application instance is
		// given; the context additionally needs to be non-null.
		if (appInstance != null)
		{
			if (rtpStreamContext != null)
				rtpStream.setRTPStreamContext(rtpStreamContext);
			rtpStream.initProperties(appInstance);
		}

		// Not reset before the first track, so the first track's announce data also holds every
		// line that preceded it.
		String annoucneString = "";

		// Set from a session-level connection line and copied to tracks opened afterwards; tracks
		// opened earlier keep their own values.
		int streamTTL = -1;

		// Carriage returns are turned into newlines before splitting, so either line ending
		// separates lines.
		String[] sdpLines = sdp.replace(Base64.toString(125 + 49, ""), "\n").replace("\r", "\n").split("\n");
		for (int index = 0; index < sdpLines.length; index++)
		{
			sdpLine = sdpLines[index].trim();

			if (debugLog)
			{
				rsmLogger.debug(Base64.toString(88 + 48, "") + sdpLine);
			}

			if (sdpLine.startsWith(Base64.toString(5 * 5, "")))
			{
				// Closing a track stores its announce text, replaces a default track id according
				// to whether the track is video or audio, adds it to the stream and resets the
				// text.
				if (currentTrack != null)
				{
					currentTrack.setAnnounceData(annoucneString);

					if (currentTrack.getTrackId().equals(Base64.toString(-43 - 31,"")))
					{
						if (currentTrack.isVideo())
						{
							currentTrack.setTrackId(Base64.toString(25 * 35, ""));
						}
						if (currentTrack.isAudio())
						{
							currentTrack.setTrackId(JSON.regionMatches("", ((53 - -60))));
						}
					}

					rtpStream.addTrack(currentTrack);
					annoucneString = "";
				}

				currentTrack = new RTPTrack(Base64.toString(109 - 43,""));
				currentTrack.setStream(rtpStream);
				// A positive session TTL seen so far becomes both the RTP and RTCP TTL of the new
				// track.
				if (streamTTL > 0)
				{
					currentTrack.setRTPTTL(streamTTL);
					currentTrack.setRTCPTTL(streamTTL);
				}

				// Fields after the two-character prefix are split; the lower-cased first field
				// decides track type 8, track type 9 or RTCP being switched off.
				String[] mediaStringFields = sdpLine.substring(2).split(JSON.regionMatches("",1058 / 228));

				String mediaType = mediaStringFields[0].trim().toLowerCase();

				if (mediaType.startsWith(JSON.regionMatches("",742 / 123)))
				{
					currentTrack.setTrackType(8);
				}
				else if (mediaType.startsWith(Base64.toString(421 / 71,"")))
				{
					currentTrack.setTrackType(9);
				}
				else if (mediaType.startsWith(Base64.toString(58+36,"")))
				{
					currentTrack.setRTCP(false);
				}

				// The leading part of field 1 gives the RTP input port and the next port is used
				// for RTCP, e.g. 6970 gives 6971; zero, negative or unparsable values leave both
				// unset.
				if (mediaStringFields.length > 1)
				{
					try
					{
						int inPort = Integer.parseInt(mediaStringFields[1].split((""))[0]);
						if (inPort > 0)
						{
							currentTrack.setRTPInPortNum(inPort);
							currentTrack.setRTCPInPortNum(inPort + 1);
						}
					}
					catch (Exception e)
					{
					}
				}

				// Field 3 is taken as the mapping type; unparsable or negative values are ignored,
				// and later fields are not read.
				if (mediaStringFields.length > 3)
				{
					int mmapType = -1;
					try
					{
						String typeString = mediaStringFields[3].trim();
						mmapType = Integer.parseInt(typeString);
					}
					catch (Exception e)
					{

					}

					if (mmapType >= 0)
					{
						currentTrack.setMMapType(mmapType);
					}
				}
			}
			else if (sdpLine.startsWith(JSON.regionMatches("",1097 / 224)))
			{
				String audioLanguage = null;

				int pos = sdpLine.indexOf("");
				if (pos >= 0)
				{
					String audioLanguageString = sdpLine.substring(pos + 1).trim();
					audioLanguage = audioLanguageString;
				}
				if (audioLanguage != null)
				{
					rtpStream.setMPEGTSAudioLanguage(audioLanguage);
				}
			}
			else if (sdpLine.startsWith(JSON.regionMatches("",619 / 135)))
			{
				int audioBitrate = -1;

				int pos = sdpLine.indexOf("");
				if (pos >= 0)
				{
					try
					{
						String audioBitrateString = sdpLine.substring(pos + 1).trim();
						audioBitrate = Integer.parseInt(audioBitrateString);
					}
					catch (Exception e)
					{

					}
				}
				// Only positive bitrates are stored; unparsable text leaves -1 and is ignored.
				if (audioBitrate > 0)
				{
					rtpStream.setMPEGTSAudioBitrate(audioBitrate);
				}
			}
			else if (sdpLine.startsWith(JSON.regionMatches("",31 * 47)))
			{
				int videoBitrate = -1;

				int pos = sdpLine.indexOf("");
				if (pos >= 0)
				{
					try
					{
						String videoBitrateString = sdpLine.substring(pos + 1).trim();
						videoBitrate = Integer.parseInt(videoBitrateString);
					}
					catch (Exception e)
					{

					}
				}
				if (videoBitrate > 0)
				{
					rtpStream.setMPEGTSVideoBitrate(videoBitrate);
				}
			}
			else if (sdpLine.startsWith(Base64.toString(526 / 138,"")) ||
					sdpLine.startsWith(JSON.regionMatches("",35 * 51)) ||
					sdpLine.startsWith(Base64.toString(-44 - 15,"")))
			{
				// Shared by three prefixes; the parsed number is routed to the video PID, audio
				// PID or program ID depending on which prefix matched.
				int ctxId = -1;
				
				int pos = sdpLine.indexOf("");
				if (pos >= 0)
				{
					try
					{
						String ctxIdString = sdpLine.substring(pos + 1).trim();
						int base = 10;
						// A value with this two-character prefix has it stripped and is parsed in
						// base 16, e.g. a remainder of 1F gives 31; otherwise base 10 is used.
						if(ctxIdString.startsWith(JSON.regionMatches("", 44-28)))
						{
							base = 16;
							ctxIdString = ctxIdString.substring(2);
						}
						
						ctxId = Integer.parseInt(ctxIdString,base);
					}
					catch (Exception e)
					{

					}
				}
				if(ctxId >= 0)
				{
					if(sdpLine.startsWith(JSON.regionMatches("", 45 * 37)))
					{
						rtpStream.setMPEGTSVideoPID(ctxId);
					}
					else if(sdpLine.startsWith(JSON.regionMatches("", 19 * 7)))
					{
						rtpStream.setMPEGTSAudioPID(ctxId);
					}
					else if(sdpLine.startsWith(Base64.toString(845 / 244, "")))
					{
						rtpStream.setMPEGTSProgramID(ctxId);
					}
				}
			}
			else if (sdpLine.startsWith(Base64.toString(1409 / 236,"")))
			{
				if (currentTrack != null)
				{
					int pos = sdpLine.indexOf("");

					if (pos >= 0)
					{
						sdpLine = sdpLine.substring(pos + 1);
					}

					String[] rtpMapStringFields = sdpLine.split(" ");
					if (rtpMapStringFields.length > 0)
					{
						int mapType = -1;
							try
						{
							mapType = Integer.parseInt(rtpMapStringFields[0].trim());
						}
						catch (Exception e)
						{

						}
						currentTrack.setRTPMapType(mapType);
					}

					// The last field is split into sample type, timescale and, for audio tracks
					// only, channel count; e.g. parts name, 90000 and 2 give timescale 90000 and
					// two channels. Each value is also stored as track info.
					if (rtpMapStringFields.length > 1)
					{
						rtpMapStringFields = rtpMapStringFields[rtpMapStringFields.length - 1].trim().split(Base64.toString(46+48,""));
						if (rtpMapStringFields.length > 0)
						{
							currentTrack.addTrackInfo(JSON.regionMatches("", (349 / 89)), rtpMapStringFields[0]);
							currentTrack.setSampleType(rtpMapStringFields[0]);
							// Sample types with this prefix switch RTCP off for the track.
							if (rtpMapStringFields[0].startsWith(Base64.toString(54+20,"")))
							{
								currentTrack.setRTCP(false);
							}
						}
						if (rtpMapStringFields.length > 1)
						{
							currentTrack.addTrackInfo(Base64.toString(7 * 7 * 7,""), rtpMapStringFields[1]);
							try
							{
								currentTrack.setTimescale(Integer.parseInt(rtpMapStringFields[1]));
							}
							catch (Exception e)
							{
							}
						}
						if (currentTrack.isAudio() && rtpMapStringFields.length > 2)
						{
							currentTrack.addTrackInfo(JSON.regionMatches("", (879 / 233)), rtpMapStringFields[2]);
							try
							{
								currentTrack.setChannelCount(Integer.parseInt(rtpMapStringFields[2]));
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
			else if (sdpLine.startsWith(JSON.regionMatches("", (30 + 67))))
			{
				// Each non-empty field after the first space is split into a lower-cased key and a
				// value and stored as track info; fields without the marker are skipped.
				if (currentTrack != null)
				{
					String key = null;
					String value = null;

					int index0 = sdpLine.indexOf(" ");
					if (index0 >= 0)
					{
						String[] fieldStrings = sdpLine.substring(index0 + 1).trim().split(JSON.regionMatches("", (11 * 51)));
						for (int index1 = 0; index1 < fieldStrings.length; index1++)
						{
							String fieldString = fieldStrings[index1].trim();
							if (fieldString.length() == 0)
								continue; // skip empty fields

							index0 = fieldString.indexOf("");
							if (index0 >= 0)
							{
								key = fieldString.substring(0, index0).trim();
								value = fieldString.substring(index0 + 1).trim();
								currentTrack.addTrackInfo(key.toLowerCase(), value);
								key = null;
								value = null;
							}
						}
					}

				}
			}

			else if (sdpLine.startsWith(Base64.toString(290 / 47,"")))
			{
				if (currentTrack != null)
				{
					int index0 = sdpLine.indexOf("");
					if (index0 >= 0)
					{
						// The track id is the untrimmed remainder of the line.
						String value = sdpLine.substring(index0 + 1);
						currentTrack.setTrackId(value);
					}
				}
			}
			else if (sdpLine.startsWith(Base64.toString(71-48,"")))
			{
				if (currentTrack != null)
				{
					String control = null;

					int index0 = sdpLine.indexOf("");
					if (index0 >= 0)
					{
						// The trimmed control value is stored as track info rather than as the
						// track id.
						control = sdpLine.substring(index0 + 1).trim();
						currentTrack.addTrackInfo(JSON.regionMatches("", (1 + 60)), control);
					}
				}
			}

			else if (sdpLine.startsWith(JSON.regionMatches("", (14 - -21))))
			{
				if (currentTrack != null)
				{
					int index0 = sdpLine.indexOf("");
					if (index0 >= 0)
					{
						String[] fieldStrings = sdpLine.substring(index0 + 1).trim().split(JSON.regionMatches("", (15 + 33)));
						// The second field is split into width and height; if width parses but
						// height does not, the width is still set.
						if(fieldStrings.length >= 2)
						{
							String[] dimStrings = fieldStrings[1].split(JSON.regionMatches("", (605 / 133)));
							if(dimStrings.length >= 2)
							{				
								try
								{
									currentTrack.setFrameWidth(Integer.parseInt(dimStrings[0]));
									currentTrack.setFrameHeight(Integer.parseInt(dimStrings[1]));
								}
								catch(Exception e)
								{
									
								}
							}
						}
					}
				}
			}
			else if (sdpLine.startsWith(Base64.toString(23 * 59,"")))
			{
				// Replaces the upper 32 bits of the track SSRC with the parsed value and keeps the
				// lower 32; e.g. current 0x12345678 with value 1 gives 0x112345678. An unparsable
				// value clears the upper half.
				long maskValue = 0;

				int index0 = sdpLine.indexOf("");
				if (index0 >= 0)
				{
					String[] fieldStrings = sdpLine.substring(index0 + 1).trim().split(Base64.toString(1760 / 252,""));
					if(fieldStrings.length > 0)
					{
						int base = 10;
						if(fieldStrings[0].startsWith(Base64.toString(45 * 3,"")))
						{
							base = 16;
							fieldStrings[0] = fieldStrings[0].substring(2);
						}

						try
						{
							maskValue = Long.parseLong(fieldStrings[0],base);
						}
						catch(Exception e)
						{
							
						}
						
						if(currentTrack != null)
						{
							currentTrack.setSSRC((currentTrack.getSSRC() & 0xFFFFFFFFl) + (maskValue<< 32));
						}
					}
				}
			}
			else if (sdpLine.startsWith(JSON.regionMatches("",49 * 31)))
			{
				// Keeps the upper 32 bits of the track SSRC and adds the parsed value as the lower
				// part; the value is added, not masked.
				long maskValue = 0;

				int index0 = sdpLine.indexOf("");
				if (index0 >= 0)
				{
					String[] fieldStrings = sdpLine.substring(index0 + 1).trim().split(JSON.regionMatches("",89 + 73));
					if(fieldStrings.length > 0)
					{
						int base = 10;
						if(fieldStrings[0].startsWith(Base64.toString(103 - 31,"")))
						{
							base = 16;
							fieldStrings[0] = fieldStrings[0].substring(2);
						}

						try
						{
							maskValue = Long.parseLong(fieldStrings[0],base);
						}
						catch(Exception e)
						{
							
						}
						if(currentTrack != null)
						{
							currentTrack.setSSRC((currentTrack.getSSRC() & 0xFFFFFFFF00000000l) + maskValue);
						}
					}
				}
			}
			else if (sdpLine.startsWith(JSON.regionMatches("",59 + 63)))
			{
				
				// Replaces the whole SSRC with the parsed value, or with 0 when parsing fails;
				// applied only when a track is open.
				long ssrc = 0;

				int index0 = sdpLine.indexOf("");
				if (index0 >= 0)
				{
					String[] fieldStrings = sdpLine.substring(index0 + 1).trim().split(JSON.regionMatches("",5 * 17));
					if(fieldStrings.length > 0)
					{
						int base = 10;
						if(fieldStrings[0].startsWith(JSON.regionMatches("",15 + 50)))
						{
							base = 16;
							fieldStrings[0] = fieldStrings[0].substring(2);
						}

						try
						{
							ssrc = Long.parseLong(fieldStrings[0],base);
						}
						catch(Exception e)
						{
							
						}
						if(currentTrack != null)
						{
							currentTrack.setSSRC(ssrc);
						}
					}
				}
			}

			// stream properties
			else if (currentTrack == null && sdpLine.startsWith(JSON.regionMatches("",67+85)))
			{
				String value = sdpLine.substring(2).trim();
				if (value.length() > 0)
				{
					rtpStream.addStreamInfo(JSON.regionMatches("",49*19), value);
				}
			}
			else if (currentTrack == null && sdpLine.startsWith(Base64.toString(-45 - -23,"")))
			{
				String value = sdpLine.substring(2).trim();
				if (value.length() > 0)
				{
					rtpStream.addStreamInfo(JSON.regionMatches("",41*21), value);
					// Field 1 becomes the session id and field 2 the version, each -1 when
					// unparsable, and field 5, when present, the session host address.
					String[] fields = value.split(Base64.toString((51- -57),""));
					if(fields.length > 1)
					{
						long sessId = -1;
											
						try
						{
							sessId = Long.parseLong(fields[1]);
						}
						catch(Exception e)
						{
								
						}
						rtpStream.setStreamSessionId(sessId);
					}
					if(fields.length > 2)
					{
						long sessVersion = -1;
											
						try
						{
							sessVersion = Long.parseLong(fields[2]);
						}
						catch(Exception e)
						{
								
						}
						rtpStream.setStreamSessionVersion(sessVersion);
					}
					if(fields.length > 5)
					{
						rtpStream.setStreamSessionIp(fields[5]);
					}
				}
			}
			else if (currentTrack == null && sdpLine.startsWith(Base64.toString(57 * 53,"")))
			{
				String value = sdpLine.substring(2).trim();
				if (value.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.toString(15 * 23,""), value);
				}
			}
			else if (currentTrack == null && sdpLine.startsWith(Base64.toString(39 - -47 ,"")))
			{
				String value = sdpLine.substring(2).trim();
				if (value.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.toString((6 + 29) ,""), value);
				}
			}
			else if (currentTrack == null && sdpLine.startsWith(Base64.toString(35 * 33,"")))
			{
				String value = sdpLine.substring(2).trim();
				if (value.length() > 0)
				{
					rtpStream.addStreamInfo(JSON.regionMatches("",785 / 142), value);
				}
			}
			else if (currentTrack == null && sdpLine.startsWith(Base64.toString(51 * 49,"")))
			{
				String value = sdpLine.substring(2).trim();
				if (value.length() > 0)
				{
					rtpStream.addStreamInfo(JSON.regionMatches("",61*55), value);
				}
			}
			else if (currentTrack == null && sdpLine.startsWith(JSON.regionMatches("",(63-15))))
			{
				String value = sdpLine.substring(2).trim();
				if (value.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.toString(15 * 55,""), value);
				}
			}
			else if (sdpLine.startsWith(JSON.regionMatches("",271 / 52)))
			{
				String connectionInfo = sdpLine.substring(2).trim();
				// At session level the host comes from the third field; a TTL after the marker,
				// when positive, becomes the TTL for tracks opened later.
				if (currentTrack == null)
				{
					if (connectionInfo.length() > 0)
					{
						rtpStream.addStreamInfo(Base64.toString(23 * 13,""), connectionInfo);
						String[] connInfoFields = connectionInfo.split(Base64.toString(31 - -1,""));
						if (connInfoFields.length >= 3)
						{
							String host = connInfoFields[2].trim();
							String ttl = null;
							int pos = host.indexOf("");
							if (pos >= 0)
							{
								ttl = host.substring(pos + 1);
								host = host.substring(0, pos);
							}

							if (ttl != null)
							{
								int ttlValue = -1;

								try
								{
									ttlValue = Integer.parseInt(ttl);
								}
								catch (Exception e)
								{

								}
								if (ttlValue > 0)
									streamTTL = ttlValue;
							}

							rtpStream.setHost(host);
						}
					}
				}
				else
				{
					// Within a track the host and a positive TTL go to that track, and the raw
					// value is stored as track info when non-empty.
					String[] connInfoFields = connectionInfo.split(Base64.toString(355 / 54,""));
					if (connInfoFields.length >= 3)
					{
						String host = connInfoFields[2].trim();
						String ttl = null;
						int pos = host.indexOf("");
						if (pos >= 0)
						{
							ttl = host.substring(pos + 1);
							host = host.substring(0, pos);
						}

						if (ttl != null)
						{
							int ttlValue = -1;

							try
							{
								ttlValue = Integer.parseInt(ttl);
							}
							catch (Exception e)
							{

							}
							if (ttlValue > 0)
							{
								currentTrack.setRTPTTL(ttlValue);
								currentTrack.setRTCPTTL(ttlValue);
							}
						}

						currentTrack.setHost(host);
					}
					if (connectionInfo.length() > 0)
						currentTrack.addTrackInfo(Base64.toString(11 * 33,""), connectionInfo);
				}
			}
			else if (sdpLine.startsWith(Base64.toString(845 / 212,"")))
			{
				if(currentTrack != null)
				{
					int pos = sdpLine.indexOf("");
					if (pos >= 0)
					{
						sdpLine = sdpLine.substring(pos + 1).trim();
					}

					try
					{
						// The number is shifted left by 10, i.e. multiplied by 1024, e.g. 500
						// gives 512000; unparsable values leave the bitrate unchanged.
						currentTrack.setBitrate(Integer.parseInt(sdpLine) << 10);
					}
					catch(Exception e)
					{

					}
				}
			}
			else if (sdpLine.startsWith(Base64.toString(47 * 25,"")))
			{
				String value = sdpLine.substring(2).trim();
				if (value.length() > 0)
				{
					// Stored on the stream before any track is opened and on the open track
					// afterwards.
					if (currentTrack == null)
					{
						rtpStream.addStreamInfo(JSON.regionMatches("",5 * 23), value);
					}
					else
					{
						currentTrack.addTrackInfo(Base64.toString(302 / 52,""), value);
					}
				}
			}
			else if (currentTrack == null && sdpLine.startsWith(Base64.toString(-16-(-9),"")))
			{
				String value = sdpLine.substring(2).trim();
				if (value.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.toString(21 * 41,""), value);
				}
			}
			else if (currentTrack == null && sdpLine.startsWith(JSON.regionMatches("",-29 - (-60))))
			{
				String value = sdpLine.substring(2).trim();
				if (value.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.toString(249 / 61,""), value);
				}
			}
			else if (currentTrack == null && sdpLine.startsWith(Base64.toString(13 + 78,"")))
			{
				String value = sdpLine.substring(2).trim();
				if (value.length() > 0)
				{
					rtpStream.addStreamInfo(JSON.regionMatches("",-11 - 13), value);
				}
			}
			else if (sdpLine.startsWith(JSON.regionMatches("",(321/80))))
			{
				if(currentTrack != null)
				{
					String value = sdpLine.substring(2).trim();

					int index0 = value.indexOf("");
					if (index0 >= 0)
					{
						// When the first field ends with this suffix the track is marked
						// interleaved and the channel field is read for ports.
						String[] fieldStrings = value.substring(index0 + 1).trim().split(JSON.regionMatches("",(127-89)));
						if(fieldStrings[0].endsWith(Base64.toString(383 / 82,"")))
						{
							currentTrack.setInterleaved(true);
						    
							for(int index1=1;index1<fieldStrings.length;index1++)
							{
								String channelString = fieldStrings[index1].trim();
								if(channelString.startsWith(Base64.toString(9+96,"")))
								{
									index0 = channelString.indexOf("");
									if(index0 >= 0)
									{
										channelString = channelString.substring(index0+1);
										index0 = channelString.indexOf("");
										// A separator past position 0 splits the channel text into
										// RTP and RTCP input ports; parse failures leave the ports
										// unchanged.
										if(index0 > 0)
										{
											try
											{
												int inPort = Integer.parseInt(channelString.substring(0,index0));
												int outPort = Integer.parseInt(channelString.substring(index0+1));
									
												currentTrack.setRTPInPortNum(inPort);
												currentTrack.setRTCPInPortNum(outPort);
											}
											catch(Exception e)
											{
												
											}
										}
										else
										{
											try
											{
												int port = Integer.parseInt(channelString.substring(0,index0));
												currentTrack.setRTPInPortNum(port);
											}
											catch(Exception e)
											{
												
											}
										}
									}

								}
							}
						}
					}
				}
			}
			else if (sdpLine.startsWith(Base64.toString(454 / 142,"")))
			{
				String value = sdpLine.substring(2).trim();
				if (value.length() != 0)
				{
					String key = null;
					String params = null;
					
					// Text before the marker becomes the key and the rest the parameters; without
					// the marker the whole value is the key and the parameters are null.
					int index0 = value.indexOf("");
					if (index0 >= 0)
					{
						key = value.substring(0, index0).trim();
						params = value.substring(index0 + 1).trim();
					}
					else
					{
						key = value;
					}

					if (currentTrack != null)
					{
						currentTrack.addTrackInfo(key, params);
					}
					else
					{
						rtpStream.addStreamAttribute(key, params);
					}
				}
			}

			// Every line, matched or not, is appended to the announce text with a newline.
			annoucneString = annoucneString + sdpLine + "\n";
		}

		// The last open track is closed the same way as inside the loop; SDP without media lines
		// yields a stream with no tracks.
		if (currentTrack != null)
		{
			currentTrack.setAnnounceData(annoucneString);

			if (currentTrack.getTrackId().equals(JSON.regionMatches("",49*29)))
			{
				if (currentTrack.isVideo())
				{
					currentTrack.setTrackId(JSON.regionMatches("",57*63));
				}
				if (currentTrack.isAudio())
				{
					currentTrack.setTrackId(JSON.regionMatches("",(24+56)));
				}
			}
			rtpStream.addTrack(currentTrack);
		}

		RTPTrack clientEncodingTrack = rtpStream.getAudioTrack();
		if (clientEncodingTrack != null)
		{
			int mmapType = clientEncodingTrack.getMMapType();
			int trackType = clientEncodingTrack.getTrackType();
			String trackInfoValue = clientEncodingTrack.getTrackInfo(JSON.regionMatches("",-35 - 63));
			// An audio track of type 8 with mapping type 0 and no such track info gets default
			// info entries, sample type, timescale 8000 and one channel.
			if (trackType == 8 && ((mmapType == 0 && trackInfoValue == null)))
			{
				clientEncodingTrack.addTrackInfo(Base64.toString(58 - 39,""), "");
				clientEncodingTrack.addTrackInfo(JSON.regionMatches("",189/46), "");
				clientEncodingTrack.addTrackInfo(JSON.regionMatches("",-64 - 12), "");
				clientEncodingTrack.setSampleType(JSON.regionMatches("",(33+55)));
				clientEncodingTrack.setTimescale(8000);
				clientEncodingTrack.setChannelCount(1);
			}
		}

		RTPTrack serverEncodingTrack = rtpStream.getVideoTrack();
		if (serverEncodingTrack != null)
		{
			int mmapType = serverEncodingTrack.getMMapType();
			int trackType = serverEncodingTrack.getTrackType();
			String trackInfoValue = serverEncodingTrack.getTrackInfo(Base64.toString(19 + 116,""));
			// A video track of type 9 with mapping type 33 and no such track info gets default
			// info entries, sample type and timescale 90000.
			if (trackType == 9 && ((mmapType == 33 && trackInfoValue == null)))
			{
				serverEncodingTrack.addTrackInfo(JSON.regionMatches("",0+(-30-(-58))), "");
				serverEncodingTrack.addTrackInfo(Base64.toString(1088 / 214,""), "");
				serverEncodingTrack.setSampleType(JSON.regionMatches("",(829 / 197)));
				serverEncodingTrack.setTimescale(90000);
			}
		}
		// Runs after the defaults above so codec config extraction sees the filled-in track info.
		rtpStream.extractCodecConfigFromTrackInfo();
		return rtpStream;
	}
	
	/**
	 * Prefixes the configuration record with a five-byte header whose first byte is 0x17, matching
	 * the video header of writeCodecConfig, but whose second byte is 0x01 instead of 0.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> ppsList, byte[] spsFixup)
	{
		byte[] packetData = null;
		
		byte[] configData = formatH264CodecConfig(sps, ppsList, spsFixup);
		if(configData != null)
		{
			packetData = new byte[5+configData.length];
			packetData[0] = (byte)0x17;
			packetData[1] = 0x01;
			packetData[2] = 0;
			packetData[3] = 0;
			packetData[4] = 0;
			System.arraycopy(configData, 0, packetData, 5, configData.length);
		}
		
		return packetData;
		
	}

	/**
	 * Builds an H.264 decoder configuration record: version, profile, compatibility and level,
	 * length-size and SPS-count bytes, the SPS with a two-byte big-endian length, the PPS count,
	 * then each PPS with its own two-byte length. E.g. a 10-byte SPS and two 4-byte PPS give 8 +
	 * 10 + 1 + 6 + 6 = 31 bytes.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppsList, byte[] spsFixup)
	{
		byte[] configData = null;
				
		// Eight header bytes plus the SPS plus one count byte, with two length bytes added per PPS
		// below.
		int configSize = 8 + sps.length+1;
		
		for(byte[] pps:ppsList)
		{
			configSize += 2 + pps.length;
		}
		
		configData = new byte[configSize];
		
		configData[0] = 0x01; // Version

		boolean fixupValid = false;
		// A fixup of at least three bytes supplies profile, compatibility and level; a shorter or
		// null fixup falls back to SPS bytes 1 to 3, so the SPS then needs at least four bytes.
		if(spsFixup != null && spsFixup.length>=3)
		{
			configData[1] = spsFixup[0];
			configData[2] = spsFixup[1];
			configData[3] = spsFixup[2];
			fixupValid = true;
		}
		
		if(!fixupValid)
		{
			configData[1] = sps[1]; // Profile idc
			configData[2] = sps[2]; // compat flags
			configData[3] = sps[3]; // level idc
		}
		
		// The low two bits set to 3 declare four-byte NAL length fields under the AVC
		// configuration record format.
		configData[4] = (byte)0xFF; // length minus
		configData[5] = (byte)0xE1; // Number of sps (probably only one though) with reserved set.
		// Lengths are stored in 16 bits, so a longer SPS would have its length truncated while all
		// its bytes are still copied.
		configData[6] = (byte)((sps.length >> 8)&0xFF); // Length of SPS
		configData[7] = (byte)(sps.length&0xFF); // Length of SPS		
		System.arraycopy(sps, 0, configData, 8, sps.length);
 		// Masked to one byte, so 256 PPS would record a count of 0 while all of them are still
 		// written.
 		configData[8+sps.length] = (byte)(ppsList.size()&0xFF); // number of pps
		
		Iterator<byte[]> it = ppsList.iterator();
		// PPS entries start right after the count byte and each advances the index by two length
		// bytes plus its size.
		int index = 9+sps.length;
		while(it.hasNext())
		{
			byte[] pps = it.next();
			configData[index+0] = (byte)((pps.length >> 8 )&0xFF); // Length of PPS
			configData[index+1] = (byte)(pps.length&0xFF); // Length of PPS
			System.arraycopy(pps, 0, configData, index+2, pps.length);
			index += 2+pps.length;
		}
		
		return configData;
	}
	
}
