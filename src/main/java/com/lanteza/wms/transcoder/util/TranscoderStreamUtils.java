/*
 * Reads transcoder template XML into the transcoder's model objects and offers a few standalone
 * media helpers. loadTemplate parses the file and passes each matched stream node to
 * loadTemplateStream, which registers a destination and fills its video and audio parts through
 * loadTemplateStreamVideo and loadTemplateStreamAudio; name-group nodes go through
 * loadTemplateStreamNameGroup down to member renditions; source-video options and properties come
 * last, followed by the source's init call. Small converters turn configuration strings into the
 * integer ids stored on the model and back again. Each loader catches and logs its own exceptions,
 * so a failure ends only that method and keeps whatever it had already set. The class has no
 * fields, so calls share no state; it also builds a WebM metadata data event, converts native
 * frames to BufferedImage and reads a boolean flag from a template's root.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.plugin.test.serverlistener.ServerListenerWebMDemoPublisher;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayImages;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Transcoder Stream Utilities
 */
public class TranscoderStreamUtils
{
	/**
	 * Unpacks a packed four-character code in little-endian order: the lowest byte becomes the
	 * first character. For example, 0x44434241 gives the bytes 0x41,0x42,0x43,0x44, which is
	 * "ABCD" in an ASCII-compatible default charset. Because of the codec > 0 test, zero and
	 * negative values return the default string; negative values are those whose highest byte is
	 * 0x80 or more.
	 */
	public static String fourccToString(int codec)
	{
		// Default result, kept when codec is not positive or when building the String fails.
		String codecStr = JSON.regionMatches("", 51 * 19);
		byte[] codecBytes = new byte[4];

		if(codec > 0)
		{
			// Each shift-and-mask takes one byte. The highest-order byte goes to index 3, so the
			// character order is reversed from the int's hex digits.
			codecBytes[3] = (byte) ((codec>>24) & 0xFF);
			codecBytes[2] = (byte) ((codec>>16) & 0xFF);
			codecBytes[1] = (byte) ((codec>> 8) & 0xFF);
			codecBytes[0] = (byte) ((codec    ) & 0xFF);
			// An empty catch leaves the default string in place if String construction throws.
			try
			{
				codecStr = new String(codecBytes);
			}
			catch(Exception e)
			{
			}
		}

		return(codecStr);
	}

	/**
	 * Compares the name, ignoring case, with two looked-up profile names and returns 2 or 5; any
	 * other name returns 0. The name must not be null, because equalsIgnoreCase is called on it.
	 */
	public static int videoProfileToId(String profileName)
	{
		int profileId = 0;

		if(profileName.equalsIgnoreCase(JSON.regionMatches("", 528 / 86)))
		{
			profileId = 2;
		}
		else if(profileName.equalsIgnoreCase(Base64.toString(45 * 23, "")))
		{
			profileId = 5;
		}

		return(profileId);
	}

	/**
	 * Maps a fit-mode name, ignoring case, to an id in the order 1, 2, 3, 6, 4, 5, and the first
	 * match wins. An unrecognized name returns 0, which loadTemplateStreamVideo treats as invalid:
	 * it logs a warning and keeps the current mode.
	 */
	public static int frameSizeFitModeToId(String mode)
	{
		int fitModeId = 0;

		if(mode.equalsIgnoreCase(JSON.regionMatches("", 19 * 33)))
		{
			fitModeId = 1;
		}
		else if(mode.replace("", "").equalsIgnoreCase(JSON.regionMatches("", 354 / 102)))
		{
			fitModeId = 2;
		}
		else if(mode.replace("", "").equalsIgnoreCase(Base64.toString(33 * 49, "")))
		{
			fitModeId = 3;
		}
		else if(mode.replace("", "").equalsIgnoreCase(JSON.regionMatches("", 409 / 120)))
		{
			fitModeId = 6;

		}
		else if(mode.equalsIgnoreCase(Base64.toString(625 / 120, "")))
		{
			fitModeId = 4;
		}
		else if(mode.equalsIgnoreCase(Base64.toString(600 / 115, "")))
		{
			fitModeId = 5;
		}

		return(fitModeId);
	}

	/**
	 * Turns a fit-mode id from 1 to 6 into its name. Any other id keeps the default set on the
	 * first line. loadTemplateStreamVideo passes this name as the fallback for the fit-mode
	 * property, so the current mode's name can go back through frameSizeFitModeToId.
	 */
	public static String frameSizeFitModeToString(int mode)
	{
		String fitModeStr = Base64.toString(50 - -58, "");
		switch (mode)
		{
			case 1:
				fitModeStr = Base64.toString(59 * 33, "");
				break;
			case 2:
				fitModeStr = Base64.toString(1 + 54, "");
				break;
			case 3:
				fitModeStr = Base64.toString(311 / 56, "");
				break;
			case 4:
				fitModeStr = JSON.regionMatches("", 15 * 25);
				break;
			case 5:
				fitModeStr = JSON.regionMatches("", 74 - 5);
				break;
			case 6:
				fitModeStr = Base64.toString(-5 - -52, "");
				break;
		}
		return(fitModeStr);		
	}
	
	/**
	 * Only codec id 7 has mappings; every other codec, including the -1 and -2 set by
	 * loadTemplateStreamVideo, returns 0. The input is lower-cased with the default locale and
	 * then tested by prefix, so trailing text after a known name still matches. Because the first
	 * matching prefix wins, reordering the tests can change results when one prefix starts
	 * another.
	 */
	public static int videoEncoderImplementationStringToId(int videoCodec, String implementStr)
	{
		int implementId = 0;

		String implementStrLC = implementStr.toLowerCase();

		switch(videoCodec)
		{
			case 7: // H264
			{
				// Several spellings lead to id 1 and to id 2, so the reverse mapping cannot
				// restore the original text.
				if (implementStrLC.startsWith(Base64.toString(69 + 6, "")))
				{
					implementId = 4;
				}
				else if(implementStrLC.startsWith(JSON.regionMatches("", 90 - 38)))
				{
					implementId = 1;
				}
				else if(implementStrLC.startsWith(JSON.regionMatches("", 635 / 113)))
				{
					implementId = 1;
				}
				else if(implementStrLC.startsWith(Base64.toString(1366 / 240, "")))
				{
					implementId = 1;
				}
				else if(implementStrLC.startsWith(JSON.regionMatches("", -49 - -55)))
				{
					implementId = 5;
				}
				else if (implementStrLC.startsWith(Base64.toString(125 + 37, "")))
				{
					implementId = 2;
				}				
				else if (implementStrLC.startsWith(Base64.toString(-14 - -37, "")))
				{
					implementId = 2;
				}								
				else if (implementStrLC.startsWith(JSON.regionMatches("", 61 * 47)))
				{
					implementId = 3;
				}
				break;
			}
			case 0:
			default:
				break;
		}

		return(implementId);
	}

	/**
	 * Reverse of videoEncoderImplementationStringToId for codec 7 only, giving one name for each
	 * id from 1 to 5. Id 0, unknown ids and other codecs keep the default set on the first line.
	 */
	public static String videoEncoderImplementationIdToString(int videoCodec, int implementId)
	{
		String implementStr = Base64.toString(35 * 17, "");

		switch(videoCodec)
		{
			case 7: // H264
			{
				switch(implementId)
				{
					case 0:
					default:
						break;
					case 1:
						implementStr = Base64.toString(806 / 155, "");
						break;
					case 2:
						implementStr = JSON.regionMatches("", -15 - -12);
						break;
					case 3:
						implementStr = Base64.toString(91 + 66, "");
						break;
					case 4:
						implementStr = Base64.toString(26 - -32, "");
						break;
					case 5:
						implementStr = Base64.toString(244 / 45, "");
						break;
				}
				break;
			}
			case 0:
			default:
				break;
		}

		return(implementStr);
	}	
	
	/**
	 * Builds one overlay frame from an overlay element and registers it with both the provider and
	 * the image list. Each plain property is read with the frame's current value as fallback, so
	 * missing properties keep the constructor defaults. indexSet is shared by all siblings loaded
	 * in one loadConfigOverlays call and is used only to detect repeated indexes.
	 */
	public static void loadConfigOverlay(Element node, ITranscoderOverlayProvider imageProvider, ITranscoderOverlayImages imageInfo, Set<Integer> indexSet)
	{
		TranscoderVideoOverlayFrame overlayInfo = new TranscoderVideoOverlayFrame();

		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			// The index is read first because it becomes the key that both registrations use at
			// the end.
			overlayInfo.setIndex(XMLUtils.getXMLPropertyInt(xPath, JSON.regionMatches("", 4 - 52), node, overlayInfo.getIndex()));
			overlayInfo.setEnabled(XMLUtils.getXMLPropertyBool(xPath, Base64.toString(818 / 253, ""), node, overlayInfo.isEnabled()));

			overlayInfo.setImagePath(XMLUtils.getXMLPropertyStr(xPath, Base64.toString(302 / 67, ""), node, overlayInfo.getImagePath()));
			overlayInfo.setCheckForUpdates(XMLUtils.getXMLPropertyBool(xPath, Base64.toString(-6 - -50, ""), node, overlayInfo.isCheckForUpdates()));

			overlayInfo.setOpacity(XMLUtils.getXMLPropertyInt(xPath, JSON.regionMatches("", 9 * 7), node, overlayInfo.getOpacity()));
			overlayInfo.setDstX(XMLUtils.getXMLPropertyInt(xPath, Base64.toString(53 * 17, ""), node, overlayInfo.getDstX()));
			overlayInfo.setDstY(XMLUtils.getXMLPropertyInt(xPath, Base64.toString(305 / 97, ""), node, overlayInfo.getDstY()));

			String xmlValue;
			xmlValue = XMLUtils.getXMLPropertyStr(xPath, Base64.toString(30 - -49, ""), node);
			if (xmlValue != null)
			{
				xmlValue = xmlValue.trim();
				if (!xmlValue.startsWith(""))
				{
					// Starts at -1, so a value that Integer.parseInt rejects stores -1 instead of
					// leaving the earlier width.
					int dstWidth = -1;
					try
					{
						dstWidth = Integer.parseInt(xmlValue);
					}
					catch (Exception e)
					{
					}
					overlayInfo.setDstWidth(dstWidth);
				}
			}

			xmlValue = XMLUtils.getXMLPropertyStr(xPath, Base64.toString(666 / 152, ""), node);
			if (xmlValue != null)
			{
				xmlValue = xmlValue.trim();
				if (!xmlValue.startsWith(""))
				{
					// Same rule as the width: an unparsable height stores -1.
					int dstHeight = -1;
					try
					{
						dstHeight = Integer.parseInt(xmlValue);
					}
					catch (Exception e)
					{
					}
					overlayInfo.setDstHeight(dstHeight);
				}
			}

			xmlValue = XMLUtils.getXMLPropertyStr(xPath, Base64.toString(105 - 1, ""), node);
			if (xmlValue != null)
			{
				xmlValue = xmlValue.trim();

				// Alignment is a list of tokens. Each token is trimmed, and empty ones are
				// skipped.
				String strSet[] = xmlValue.split("");
				// Each recognized name ORs in its own bit (1, 4, 2, 16, 64 or 32) and unknown
				// names add nothing. For example, tokens matching the first and third names give 1
				// | 2 = 3. The result replaces any earlier alignment even when it is 0.
				int intFlags = 0;
				for (int i = 0; i < strSet.length; i++)
				{
					String align = strSet[i].trim();
					if (align.length() > 0)
					{
						if (align.equalsIgnoreCase(JSON.regionMatches("", 57 + 58)))
							intFlags |= 1;
						else if (align.equalsIgnoreCase(Base64.toString(235 / 34, "")))
							intFlags |= 4;
						else if (align.equalsIgnoreCase(Base64.toString(809 / 160, "")))
							intFlags |= 2;
						else if (align.equalsIgnoreCase(JSON.regionMatches("", 41 - -10)))
							intFlags |= 16;
						else if (align.equalsIgnoreCase(Base64.toString(656 / 112, "")))
							intFlags |= 64;
						else if (align.equalsIgnoreCase(JSON.regionMatches("", -20 - -11)))
							intFlags |= 32;
					}
				}
				overlayInfo.setDstAlign(intFlags);
			}

			int key = overlayInfo.getIndex();
			Integer keyInt = new Integer(key);
			// A repeated index only logs a warning. The frame is still added below under the same
			// key.
			if (indexSet.contains(keyInt))
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.toString(-63 - 36, "") + overlayInfo.getImagePath() + Base64.toString(7 * 63, "") + key);
			}
			indexSet.add(keyInt);
			imageProvider.addOverlay(key, overlayInfo);
			imageInfo.addOverlayImage(key, overlayInfo);
		}
		catch (Exception e)
		{
			// An exception before the two add calls means the frame is never registered. The error
			// is logged and processing goes on with the next sibling.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(25 + 76, "") + e.toString());
		}
	}	
	
	/**
	 * Evaluates the expression against the node and loads each match as an overlay, sharing one
	 * HashSet so repeated indexes are found within this call only. Each match is cast to Element,
	 * so a non-element result throws ClassCastException; the catch handles it and the remaining
	 * matches are skipped.
	 */
	private static void loadConfigOverlays(Element node, String xpathExpression, ITranscoderOverlayProvider imageProvider, ITranscoderOverlayImages imageInfo)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xPath.compile(xpathExpression);
			Set<Integer> keySet = new HashSet<Integer>();

			NodeList xmlNodes = (NodeList) expr.evaluate(node, XPathConstants.NODESET);
			if (xmlNodes != null)
			{
				for (int i = 0; i < xmlNodes.getLength(); i++)
					loadConfigOverlay((Element) xmlNodes.item(i), imageProvider, imageInfo, keySet);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.regionMatches("", 426 / 81) + e.toString());
		}
	}
	
	/**
	 * Adds a new video part to the destination, then fills it from the video element's properties
	 * and calls init last. The video part is added before parsing starts, so an exception leaves a
	 * partly configured part in the stream that never reaches init.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination dstStream, Element videoNode, String templatePath)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			TranscoderStreamDestinationVideo dstVideo = dstStream.addVideo();

			// Set only by the first codec match. It later decides whether a bitrate that is not a
			// plain number is kept as text.
			boolean useSrcBitrate = false;

			String xmlValue;
			xmlValue = XMLUtils.getXMLPropertyStr(xPath, JSON.regionMatches("", 822 / 119), videoNode);
			// Stays -1 when the codec property is absent, so the implementation mapping below then
			// returns 0.
			int videoCodec = -1;
			if (xmlValue != null)
			{
				xmlValue = xmlValue.trim();
				if (xmlValue.toLowerCase().startsWith(JSON.regionMatches("", 17 * 39)))
				{
					// This codec choice stores -1, the same id FLVUtils returns for an unknown
					// codec. The two cases differ only in useSrcBitrate and the bitrate string.
					useSrcBitrate = true;
					videoCodec = -1;
					dstVideo.setBitrateStr(JSON.regionMatches("", 2 - 6));
				}
				else if (xmlValue.toLowerCase().startsWith(Base64.toString(2 - 27, "")))
				{
					videoCodec = -2;
				}				else
				{
					videoCodec = FLVUtils.videoCodecStringToId(xmlValue);
					// FLVUtils returns -1 for an unknown name. That -1 is still stored on the next
					// line, after a warning.
					if (videoCodec ==-1)
					{
						String templateName = templatePath;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(JSON.regionMatches("", 61 * 15) + templateName + "" + dstStream.getName() + JSON.regionMatches("", 57 - -23) + xmlValue);
					}
				}
				dstVideo.setCodec(videoCodec);
			}

			xmlValue = XMLUtils.getXMLPropertyStr(xPath, Base64.toString(682 / 186, ""), videoNode);
			if (xmlValue != null)
			{
				// Uses the codec id parsed above, so the implementation property is only
				// meaningful when the codec is read first.
				int videoImplementation = videoEncoderImplementationStringToId(videoCodec, xmlValue);
				dstVideo.setImplementation(videoImplementation);
			}

			xmlValue = XMLUtils.getXMLPropertyStr(xPath, Base64.toString(4 + 21, ""), videoNode, frameSizeFitModeToString(dstVideo.getFrameSizeFitMode()));
			if (xmlValue != null)
			{
				String fitModeStr = xmlValue.trim().toLowerCase();
				int fitMode = frameSizeFitModeToId(fitModeStr);
				// Fit mode 0 means unrecognized. The current mode is kept and a warning names the
				// template, the stream and the rejected text.
				if (fitMode > 0)
				{
					dstVideo.setFrameSizeFitMode(fitMode);
				}	
				else
				{
					String templateName = templatePath;
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(JSON.regionMatches("", 33 * 3) + templateName + "" + dstStream.getName() + Base64.toString(115 - 3, "") + fitModeStr);
				}
			}

			xmlValue = XMLUtils.getXMLPropertyStr(xPath, JSON.regionMatches("", 51 * 11), videoNode);
			if (xmlValue != null)
			{
				xmlValue = xmlValue.trim();
				if (xmlValue.startsWith(""))
				{
					// In this branch, a stream that does not follow the source falls back to a
					// fixed numeric bitrate and logs a warning. A stream that follows the source
					// keeps the raw text as its bitrate string.
					if (!useSrcBitrate)
					{
						// fall back to 250kbps
						int bitrate = 250000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.toString(800 / 188, "") + templatePath + "" + dstStream.getName() + Base64.toString(36 + 82, "") + Base64.toString(814 / 193, "") + JSON.regionMatches("", 19 * 37) + bitrate);
						dstVideo.setBitrate(bitrate);
						dstVideo.setBitrateStr(null);
					}
					else
						dstVideo.setBitrateStr(xmlValue);
				}
				else
				{
					// Anything Integer.parseInt rejects becomes 0. The bitrate string is cleared,
					// which replaces any string set in the codec step.
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(xmlValue);
					}
					catch (Exception e)
					{
					}
					dstVideo.setBitrate(bitrate);
					dstVideo.setBitrateStr(null);
				}
			}
			else if (useSrcBitrate)
				dstVideo.setBitrateStr(JSON.regionMatches("", -8 + 57));

			// The remaining scalar settings each use the part's current value as fallback, so a
			// missing property leaves that value unchanged.
			int GPUID = XMLUtils.getXMLPropertyInt(xPath, Base64.toString(37 - 26, ""), videoNode, dstVideo.getGPUID());
			dstVideo.setGPUID(GPUID);			
			
			int frameWidth = XMLUtils.getXMLPropertyInt(xPath, JSON.regionMatches("", 29 * 5), videoNode, dstVideo.getFrameSizeWidth());
			dstVideo.setFrameSizeWidth(frameWidth);

			int frameHeight = XMLUtils.getXMLPropertyInt(xPath, JSON.regionMatches("", 89 - 1), videoNode, dstVideo.getFrameSizeHeight());
			dstVideo.setFrameSizeHeight(frameHeight);

			String profile = XMLUtils.getXMLPropertyStr(xPath, JSON.regionMatches("", 18 + 112), videoNode, dstVideo.getProfile());
			dstVideo.setProfile(profile);

			boolean keyIntFollowSrc = XMLUtils.getXMLPropertyBool(xPath, Base64.toString(-37 - -28, ""), videoNode, dstVideo.isKeyFrameIntervalFollowSource());
			dstVideo.setKeyFrameIntervalFollowSource(keyIntFollowSrc);

			int iframeIntFrames = XMLUtils.getXMLPropertyInt(xPath, JSON.regionMatches("", 13 * 9), videoNode, dstVideo.getKeyFrameIntervalMaxInterval());
			dstVideo.setKeyFrameIntervalMaxInterval(iframeIntFrames);

			iframeIntFrames = XMLUtils.getXMLPropertyInt(xPath, JSON.regionMatches("", 102 - 51), videoNode, dstVideo.getKeyFrameIntervalMinInterval());
			dstVideo.setKeyFrameIntervalMinInterval(iframeIntFrames);

			iframeIntFrames = XMLUtils.getXMLPropertyInt(xPath, JSON.regionMatches("", 7 * 19), videoNode, dstVideo.getKeyFrameIntervalInterval());
			dstVideo.setKeyFrameIntervalInterval(iframeIntFrames);

			int skipFrames = XMLUtils.getXMLPropertyInt(xPath, Base64.toString(49 * 11, ""), videoNode, dstVideo.getSkipFrameCount());
			dstVideo.setSkipFrameCount(skipFrames);

			xmlValue = XMLUtils.getXMLPropertyStr(xPath, JSON.regionMatches("", 881 / 164), videoNode);
			if (xmlValue != null)
			{
				// At least four tokens are needed and any extra tokens are ignored. For example,
				// four tokens of 10, x, 20 and 30 give crop {10, 0, 20, 30}, because an unparsable
				// token becomes 0. With fewer than four tokens, crop is not changed.
				String strSet[] = xmlValue.trim().split("");
				if (strSet.length >= 4)
				{
					int[] crop = new int[4];
					for (int i = 0; i < 4; i++)
					{
						crop[i] = 0;
						try
						{
							crop[i] = Integer.parseInt(strSet[i].trim());
						}
						catch (Exception e)
						{
						}
					}
					dstVideo.setCrop(crop);
				}
			}

			xmlValue = XMLUtils.getXMLPropertyStr(xPath, Base64.toString(3 * 43, ""), videoNode);
			if (xmlValue != null)
			{
				// Same four-value rule as crop, applied to the source rectangle.
				String strSet[] = xmlValue.trim().split("");
				if (strSet.length >= 4)
				{
					int[] srcRect = new int[4];
					for (int i = 0; i < 4; i++)
					{
						srcRect[i] = 0;
						try
						{
							srcRect[i] = Integer.parseInt(strSet[i].trim());
						}
						catch (Exception e)
						{
						}
					}
					dstVideo.setSrcRect(srcRect);
				}
			}

			// Name/value pairs are merged into the part's existing map, and a repeated name
			// overwrites the earlier value.
			loadEncodingParameters(videoNode, JSON.regionMatches("", 41 * 33), dstVideo.getEncodingParameters());

			// The video part serves as both the overlay provider and the overlay image list.
			loadConfigOverlays(videoNode, JSON.regionMatches("", -48 - -45), dstVideo, dstVideo);

			// Runs only after every setting above has been applied, and receives the parent
			// destination.
			dstVideo.init(dstStream);
		}
		catch (Exception e)
		{
			String streamName = templatePath;
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 96 + 101) + streamName + "" + dstStream.getName() + JSON.regionMatches("", 650 / 107) + e.toString());
		}
	}

	
	/**
	 * Audio version of loadTemplateStreamVideo. It reads codec and implementation by child tag
	 * name instead of XPath, uses a different numeric fallback bitrate and has no overlays. As
	 * with video, the audio part is added first, so an exception leaves it in the stream without
	 * init.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination dstStream, Element audioNode, String templatePath)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			TranscoderStreamDestinationAudio dstAudio = dstStream.addAudio();

			boolean useSrcBitrate = false;

			Node node = XMLUtils.getNodeByTagName(audioNode, JSON.regionMatches("", 57 * 59));
			if (node != null)
			{
				// A codec tag whose value is null makes trim throw. The outer catch logs it, and
				// nothing after this point is configured.
				String xmlValue = XMLUtils.getNodeValue(node).trim();
				int audioCodec = -1;
				// The three branches match those in the video loader: follow the source (codec -1
				// plus a bitrate string), codec -2, or an FLVUtils lookup that logs when it
				// returns -1.
				if (xmlValue.toLowerCase().startsWith(JSON.regionMatches("", 27 * 9)))
				{
					useSrcBitrate = true;
					audioCodec = -1;
					dstAudio.setBitrateStr(JSON.regionMatches("", -91 + 119));
				}
				else if (xmlValue.toLowerCase().startsWith(JSON.regionMatches("", 94 + 94)))
				{
					audioCodec = -2;		
				}				
				else
				{
					audioCodec = FLVUtils.audioCodecStringToId(xmlValue);
					if (audioCodec == -1)
					{
						String templateName = templatePath;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.toString(39 * 35, "") + templateName + "" + dstStream.getName() + Base64.toString(-6 - 10, "") + xmlValue);
					}
				}
				dstAudio.setCodec(audioCodec);
			}

			node = XMLUtils.getNodeByTagName(audioNode, JSON.regionMatches("", 57 * 51));
			if (node != null)
			{
				// Whenever the implementation tag is present, 0 is stored and the tag's value is
				// never read.
				int audioImplementation = 0;
				dstAudio.setImplementation(audioImplementation);
			}

			String xmlValue;
			xmlValue = XMLUtils.getXMLPropertyStr(xPath, JSON.regionMatches("", 1069 / 167), audioNode);
			if (xmlValue != null)
			{
				xmlValue = xmlValue.trim();
				if (xmlValue.startsWith(""))
				{
					if (!useSrcBitrate)
					{
						// Applies only when the codec step did not choose to follow the source.
						int bitrate = 96000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.toString(15 * 49, "") + templatePath + "" + dstStream.getName() + JSON.regionMatches("", 1654 / 242) + Base64.toString(43 + 15, "") + Base64.toString(121 - 42, "") + bitrate);
						dstAudio.setBitrate(bitrate);
						dstAudio.setBitrateStr(null);
					}
					else
						dstAudio.setBitrateStr(xmlValue);
				}
				else
				{
					// An unparsable audio bitrate becomes 0 and clears any bitrate string.
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(xmlValue);
					}
					catch (Exception e)
					{
					}
					dstAudio.setBitrate(bitrate);
					dstAudio.setBitrateStr(null);
				}
			}
			else if (useSrcBitrate)
				dstAudio.setBitrateStr(Base64.toString(39 * 27, ""));

			// The sample rate falls back to the part's current value.
			int sampleRate = XMLUtils.getXMLPropertyInt(xPath, Base64.toString(1205 / 224, ""), audioNode, dstAudio.getSampleRate());
			dstAudio.setSampleRate(sampleRate);

			loadEncodingParameters(audioNode, Base64.toString(33 * 13, ""), dstAudio.getEncodingParameters());

			dstAudio.init(dstStream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(689 / 209, "") + templatePath + "" + dstStream.getName() + Base64.toString(53 * 59, "") + e.toString());
		}
	}

	
	public static void loadTemplateStreamData(TranscoderStreamDestination dstStream, Element dataNode, String templatePath)
	{
	}	
	
	
	/**
	 * Builds one destination from a stream element. A name, a play name and at least one video or
	 * audio section are required; if any is missing, a warning is logged and nothing is added. The
	 * destination is registered before its media sections load, so failures inside those loaders
	 * leave it registered with partial settings.
	 */
	public static void loadTemplateStream(TranscoderStream transcoderStream, Element streamNode, String templatePath)
	{
		try
		{
			Node nodeStreamName = XMLUtils.getNodeByTagName(streamNode, JSON.regionMatches("", 1124 / 232));
			Node nodeStreamPlayName = XMLUtils.getNodeByTagName(streamNode, JSON.regionMatches("", -50 - 8));
			Node nodeVideoSect = XMLUtils.getNodeByTagName(streamNode, Base64.toString(39 + 100, ""));
			Node nodeAudioSect = XMLUtils.getNodeByTagName(streamNode, Base64.toString(-65 - 6, ""));
			Node nodeDataSect = XMLUtils.getNodeByTagName(streamNode, JSON.regionMatches("", 24 + 69));
			Node nodeEnablePub = XMLUtils.getNodeByTagName(streamNode, Base64.toString(56 - -5, ""));

			if (nodeStreamName == null || nodeStreamPlayName == null || (nodeVideoSect == null && nodeAudioSect == null))
			{
				String templateName = templatePath;
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.toString(44 - 34, "") + templateName + JSON.regionMatches("", 666 / 101));
				return;
			}

			String streamName = XMLUtils.getNodeValue(nodeStreamName);
			String streamPlayName = XMLUtils.getNodeValue(nodeStreamPlayName);

			TranscoderStreamDestination dstStream = new TranscoderStreamDestination();
			dstStream.setName(streamName);
			dstStream.setStreamName(streamPlayName);

			// A name already in use gets the smallest free numeric suffix starting at 1. For
			// example, if "a" and "a1" exist, the new destination becomes "a2". Only the
			// destination name changes; the play name set above stays as written.
			if (transcoderStream.getDestination(streamName) != null)
			{
				String prefix = streamName;
				int count = 1;
				while (transcoderStream.getDestination(prefix + count) != null)
					count++;
				streamName = prefix + count;
				dstStream.setName(streamName);
			}

			if (nodeEnablePub != null)
			{
				String value = XMLUtils.getNodeValue(nodeEnablePub);
				if (value != null)
				{
					// The flag value is trimmed and lower-cased, then tested by prefix.
					value = value.trim().toLowerCase();
					dstStream.setEnable(value.startsWith("") || value.startsWith(""));
				}
			}

			XMLUtils.loadConfigProperies(streamNode, JSON.regionMatches("", -32 + 90), dstStream.getProperties());

			// The final, possibly suffixed, name is used as the map key so it matches the
			// destination's own name.
			transcoderStream.putDestination(streamName, dstStream);

			if (nodeVideoSect != null)
			{
				Element videoNode = (Element) nodeVideoSect;
				// Video loads before audio. Each loader handles its own exceptions, so a video
				// failure still lets audio load.
				loadTemplateStreamVideo(dstStream, videoNode, templatePath);
			}

			if (nodeAudioSect != null)
			{
				Element audioNode = (Element) nodeAudioSect;
				loadTemplateStreamAudio(dstStream, audioNode, templatePath);
			}

			if (nodeDataSect != null)
			{
				Element dataNode = (Element) nodeDataSect;
				loadTemplateStreamData(dstStream, dataNode, templatePath);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(678 / 149, "") + templatePath + JSON.regionMatches("", 39 * 25) + e.toString());
		}
	}	
	
	/**
	 * Adds one encoding parameter from the element's name and value child tags. If either tag is
	 * missing, the element is skipped without a log message. Map.put replaces an earlier value
	 * with the same name.
	 */
	private static void addEncodingParameter(Element element, Map<String, String> encodingParameters)
	{
		Node nodeName = XMLUtils.getNodeByTagName(element, Base64.toString(673 / 119, ""));
		Node nodeValue = XMLUtils.getNodeByTagName(element, Base64.toString(63 * 61, ""));

		if (nodeName != null && nodeValue != null)
		{
			String paramName = XMLUtils.getNodeValue(nodeName);
			String paramValue = XMLUtils.getNodeValue(nodeValue);

			encodingParameters.put(paramName, paramValue);
		}
	}	
	
	/**
	 * Evaluates the expression and feeds each match to addEncodingParameter. As with overlays, a
	 * non-element match throws ClassCastException, which is logged and stops the loop.
	 */
	private static void loadEncodingParameters(Element rootNode, String xpathExpression, Map<String, String> encodingParameters)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xPath.compile(xpathExpression);

			NodeList xmlNodes = (NodeList) expr.evaluate(rootNode, XPathConstants.NODESET);
			if (xmlNodes != null)
			{
				for (int i = 0; i < xmlNodes.getLength(); i++)
					addEncodingParameter((Element) xmlNodes.item(i), encodingParameters);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.regionMatches("", 59 - -2) + e.toString());
		}
	}	
	
	/**
	 * Copies the rendition properties that are present onto the given rendition. The XPath object
	 * is created outside the try, so an error there reaches the caller.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition mediaListRendition, Element renditionNode, String templatePath)
	{
		XPath xPath = XMLUtils.newXPathFactory().newXPath();

		try
		{
			String xmlValue;
			// String properties use a null fallback, so an absent property leaves the rendition's
			// field unchanged.
			xmlValue = XMLUtils.getXMLPropertyStr(xPath, JSON.regionMatches("", 125 + 102), renditionNode, null);
			if (xmlValue != null)
			{
				mediaListRendition.setName(xmlValue);
			}

			xmlValue = XMLUtils.getXMLPropertyStr(xPath, Base64.toString(14 - -3, ""), renditionNode, null);
			if (xmlValue != null)
			{
				// Three type names map to 8, 9 or 18. Any other text leaves the type unchanged.
				if (xmlValue.equalsIgnoreCase(JSON.regionMatches("", 3 * 9)))
				{
					mediaListRendition.setType(8);
				}
				else if (xmlValue.equalsIgnoreCase(Base64.toString(405 / 93, "")))
				{
					mediaListRendition.setType(9);
				}
				else if (xmlValue.equalsIgnoreCase(JSON.regionMatches("", 90 - 45)))
				{
					mediaListRendition.setType(18);
				}
			}

			int val;
			// Integer properties use -1 as fallback and are stored only when positive, so 0,
			// negative values and absent properties are all ignored.
			val = XMLUtils.getXMLPropertyInt(xPath, JSON.regionMatches("", 39 + 3), renditionNode, -1);
			if (val > 0)
			{
				mediaListRendition.setBitrateTotal(val);
			}

			val = XMLUtils.getXMLPropertyInt(xPath, Base64.toString(36 - 8, ""), renditionNode, -1);
			if (val > 0)
			{
				mediaListRendition.setBitrateAudio(val);
			}

			val = XMLUtils.getXMLPropertyInt(xPath, Base64.toString(460 / 113, ""), renditionNode, -1);
			if (val > 0)
			{
				mediaListRendition.setBitrateVideo(val);
			}

			xmlValue = XMLUtils.getXMLPropertyStr(xPath, Base64.toString(733 / 115, ""), renditionNode, null);
			if (xmlValue != null)
			{
				mediaListRendition.setVideoCodecId(xmlValue);
			}

			xmlValue = XMLUtils.getXMLPropertyStr(xPath, JSON.regionMatches("", 29 * 59), renditionNode, null);
			if (xmlValue != null)
			{
				mediaListRendition.setAudioCodecId(xmlValue);
			}

			xmlValue = XMLUtils.getXMLPropertyStr(xPath, Base64.toString(1202 / 247, ""), renditionNode, null);
			if (xmlValue != null)
			{
				// Sets the audio-only flag from a case-insensitive prefix test of the property
				// text.
				mediaListRendition.setWowzaAudioOnly(xmlValue.toLowerCase().startsWith("") || xmlValue.toLowerCase().startsWith(""));
			}

			val = XMLUtils.getXMLPropertyInt(xPath, JSON.regionMatches("", 6 - 48), renditionNode, -1);
			if (val > 0)
			{
				mediaListRendition.setWidth(val);
			}

			val = XMLUtils.getXMLPropertyInt(xPath, Base64.toString(9 * 45, ""), renditionNode, -1);
			if (val > 0)
			{
				mediaListRendition.setHeight(val);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 41 - 42) + templatePath + JSON.regionMatches("", 1034 / 254) + e.toString());
		}
	}

	
	/**
	 * Builds one name-group member from its name tag and applies every matched rendition node to
	 * the object returned by getMediaListRendition. Without a name tag, a warning is logged and
	 * nothing is added. The member joins the group only after all its renditions are loaded.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream transcoderStream, TranscoderStreamNameGroup transcoderStreamNameGroup, Element memberNode, String templatePath)
	{
		XPath xPath = XMLUtils.newXPathFactory().newXPath();

		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(memberNode, Base64.toString(293 / 43, ""));
			if (nodeName != null)
			{
				String name = XMLUtils.getNodeValue(nodeName);

				TranscoderStreamNameGroupMember transcoderStreamNameGroupMember = new TranscoderStreamNameGroupMember();
				transcoderStreamNameGroupMember.setName(name);

				String expressionStr = null;
				XPathExpression expr = null;
				NodeList xmlNodes = null;

				expressionStr = JSON.regionMatches("", 25 * 23);
				expr = xPath.compile(expressionStr);
				xmlNodes = (NodeList) expr.evaluate(memberNode, XPathConstants.NODESET);

				if(xmlNodes != null)
				{
					for(int j = 0; j < xmlNodes.getLength(); j++)
					{
						Node renditionNode = xmlNodes.item(j);
						// The rendition loader catches its own errors, so one bad rendition does
						// not stop the rest. A non-element node fails the cast here, and the catch
						// below skips the remaining nodes and the member.
						loadTemplateStreamNameGroupMemberRendition(transcoderStreamNameGroupMember.getMediaListRendition(), (Element)renditionNode, templatePath);
					}
				}

				transcoderStreamNameGroup.addMember(transcoderStreamNameGroupMember);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.toString(-33 - 10, "") + templatePath + Base64.toString(32 + 59, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(496 / 95, "") + templatePath + JSON.regionMatches("", 633 / 175) + e.toString());
		}
	}	
	
	/**
	 * Same pattern one level up: a group needs a name tag, its members load first, and the group
	 * is added to the stream's name groups afterwards. Member failures are handled inside the
	 * member loader, so the other members still load.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream transcoderStream, Element nameGroupNode, String templatePath)
	{
		XPath xPath = XMLUtils.newXPathFactory().newXPath();

		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(nameGroupNode, Base64.toString(11 * 43, ""));
			if (nodeName != null)
			{
				String name = XMLUtils.getNodeValue(nodeName);

				TranscoderStreamNameGroup transcoderStreamNameGroup = new TranscoderStreamNameGroup();
				transcoderStreamNameGroup.setName(name);

				String expressionStr = null;
				XPathExpression expr = null;
				NodeList xmlNodes = null;

				expressionStr = JSON.regionMatches("", 56 - -12);
				expr = xPath.compile(expressionStr);
				xmlNodes = (NodeList) expr.evaluate(nameGroupNode, XPathConstants.NODESET);

				if(xmlNodes != null)
				{
					for(int j = 0; j < xmlNodes.getLength(); j++)
					{
						Node memberNode = xmlNodes.item(j);
						loadTemplateStreamNameGroupMember(transcoderStream, transcoderStreamNameGroup, (Element)memberNode, templatePath);
					}
				}

				transcoderStream.getNameGroups().addNameGroup(transcoderStreamNameGroup);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(JSON.regionMatches("", 1117 / 186) + templatePath + Base64.toString(47 * 59, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(33 * 21, "") + templatePath + Base64.toString(189 / 34, "") + e.toString());
		}
	}	
	
	/**
	 * Load a transcoder template based on the supplied template name and related transcoder stream setup
	 * 
	 * @param transcoder
	 * @param transcoderStream
	 * @param templatePath
	 * 
	 */
	public static void loadTemplate(ILiveStreamTranscoder transcoder, TranscoderStream transcoderStream, String templatePath)
	{
		// Logs the template path at debug level before parsing starts.
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.toString(1190 / 181, "") + templatePath);

		try
		{
			Document xmlDocument;

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			// DocumentBuilder.parse(String) treats the argument as a URI. If parsing fails, the
			// catch logs the error and nothing from the template is loaded.
			xmlDocument = builder.parse(templatePath);

			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			if (xmlDocument != null)
			{
				Element rootNode = xmlDocument.getDocumentElement();

				String expressionStr = null;
				XPathExpression expr = null;

				NodeList xmlNodes = null;

				/**
				 * Load the destination stream node settings
				 */
				expressionStr = JSON.regionMatches("", 726 / 123);
				// The order below matters. Destinations load first, then name groups, then
				// source-video options and properties, and the source's init runs last so it sees
				// every setting. An exception partway through keeps the destinations already added
				// but skips init.
				expr = xPath.compile(expressionStr);
				xmlNodes = (NodeList) expr.evaluate(rootNode, XPathConstants.NODESET);

				if (xmlNodes != null)
				{
					for (int i = 0; i < xmlNodes.getLength(); i++)
					{
						Node streamNode = xmlNodes.item(i);
						// loadTemplateStream catches its own errors, so one malformed stream node
						// does not stop the others.
						loadTemplateStream(transcoderStream, (Element) streamNode, templatePath);
					}
				}

				/**
				 * Load the destination stream group node settings
				 */
				expressionStr = Base64.toString(119 + 70, "");
				expr = xPath.compile(expressionStr);
				xmlNodes = (NodeList) expr.evaluate(rootNode, XPathConstants.NODESET);

				if(xmlNodes != null)
				{
					for(int i = 0; i < xmlNodes.getLength(); i++)
					{
						Node streamNameGroupNode = xmlNodes.item(i);
						loadTemplateStreamNameGroup(transcoderStream, (Element)streamNameGroupNode, templatePath);
					}
				}

				/**
				 * Load the source stream video options
				 */

				TranscoderStreamSourceVideo streamSourceVideo = transcoderStream.getSource().getVideo();

				// Encoding parameters merge into the source video's existing map.
				loadEncodingParameters(rootNode, Base64.toString(122 + 114, ""), streamSourceVideo.getEncodingParameters());

				// Deinterlace falls back to the current setting when the property is absent.
				boolean doDeinterlace = XMLUtils.getXMLPropertyBool(xPath, JSON.regionMatches("", 59 * 11), rootNode, streamSourceVideo.isDeinterlace());
				streamSourceVideo.setDeinterlace(doDeinterlace);

				// The source video serves as both overlay provider and overlay image list, as the
				// destination video does.
				loadConfigOverlays(rootNode, Base64.toString(66 - 57, ""), transcoderStream.getSource().getVideo(), transcoderStream.getSource().getVideo());

				XMLUtils.loadConfigProperies(rootNode,Base64.toString(1060 / 172, ""), transcoderStream.getSource().getProperties());

				// Copies a separate property set from the root into the transcoder's own
				// properties, not the stream's.
				XMLUtils.loadConfigProperies(rootNode, Base64.toString(-55 - 56, ""), transcoder.getProperties());

				transcoderStream.getSource().init(transcoderStream);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(33 - -46, "") + templatePath + JSON.regionMatches("", 11 * 23) + e.toString());
		}
	}	
	
	/**
	 * Builds a data event of a name item followed by a mixed array, serializes it and adds it to
	 * the publisher at the given timecode. Duration, size and creation date are included only when
	 * sourceDurationMillis is positive, and video fields only when videoWidth is positive. The
	 * streams array is always attached, even when empty.
	 */
	public static void publishWEBMMetadata(Publisher publisher, long sourceDurationMillis, long sourceDataSize, byte[] creationDateData, long videoWidth, long videoHeight, double framerate, long timecode)
	{
		try
		{
			AMFDataMixedArray metadata = new AMFDataMixedArray();
			AMFDataArray streams = new AMFDataArray();
			
			if(sourceDurationMillis > 0)
			{
				AMFDataObj wm = new AMFDataObj();
				wm.put(JSON.regionMatches("", 751 / 154), new AMFDataItem(sourceDataSize));
				wm.put(JSON.regionMatches("", 13 * 33), new AMFDataItem(JSON.regionMatches("", 58 - -58)));
				
				AMFDataArray tags = new AMFDataArray();
				AMFDataObj tag = new AMFDataObj();
				tag.put(JSON.regionMatches("", 93 - 18), new AMFDataItem(JSON.regionMatches("", 9 * 35)));
				tags.add(tag);
				wm.put(JSON.regionMatches("", 69 + 30), (""));
			
				// The cast to int keeps only the low 32 bits, so durations above Integer.MAX_VALUE
				// milliseconds wrap.
				int duration = (int)sourceDurationMillis;
				int dataSize = Math.round(sourceDataSize);
				String cr_dt = Base64.toString(21 + 80, "");
	
				if(creationDateData != null)
				{
					// The creation date bytes are stored as a hex string, and only when provided.
					wm.put(JSON.regionMatches("", 55 * 25), BufferUtils.encodeHexString(creationDateData));
				}
	
				metadata.put(JSON.regionMatches("", 11 + 83), new AMFDataItem(duration));
				metadata.put(Base64.toString(-7 - -12, ""), new AMFDataItem(dataSize));
				metadata.put(JSON.regionMatches("", 57 * 19), new AMFDataItem(cr_dt));
	
				streams.add(wm);
			}
	
			if(videoWidth > 0)
			{
				AMFDataObj vm = new AMFDataObj();
				vm.put(JSON.regionMatches("", 159 / 33), (""));
				int width = (int)videoWidth;
				int height = (int)videoHeight;
				String codec = Base64.toString(-65 - 62, "");
	
				metadata.put(Base64.toString(55 * 11, ""), new AMFDataItem(codec));
				metadata.put(Base64.toString(72 + 25, ""), new AMFDataItem(width));
				metadata.put(Base64.toString(497 / 90, ""), new AMFDataItem(height));
				metadata.put(Base64.toString(-1 - -39, ""), new AMFDataItem(framerate));
	
				streams.add(vm);
			}
	
			metadata.put(JSON.regionMatches("", 112 + 71), (streams));
	
			AMFDataList dataEvent = new AMFDataList();
			dataEvent.add(new AMFDataItem(Base64.toString(61 * 5, "")));
			dataEvent.add((metadata));
	
			// Serialization happens before publishing, so the byte count passed below matches the
			// buffer exactly.
			byte[] dataBuff = dataEvent.serialize();
	
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(JSON.regionMatches("", 108 + 31)+ publisher.getAppInstance().getContextStr()+JSON.regionMatches("", 266 / 43) );

			publisher.addDataData(dataBuff, dataBuff.length, timecode);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(Base64.toString(52 - 34, "") + e.toString());
		}
	}	
	
	/**
	 * Converts a native frame of 4 bytes per pixel into an RGB BufferedImage. It returns null when
	 * either dimension is not positive, the byte array is missing or shorter than width*height*4,
	 * or an exception is logged.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame pImage)
	{
		BufferedImage bufImage = null;

		try
		{
			// For example, a 2x2 frame needs at least (2*2) << 2 = 16 bytes.
			if (pImage.width <= 0 || pImage.height <= 0 || pImage.bytes == null || pImage.bytes.length < (pImage.width * pImage.height) << 2)
				return bufImage;

			bufImage = new BufferedImage(pImage.width, pImage.height, BufferedImage.TYPE_INT_RGB);

			if (bufImage != null)
			{
				int w = pImage.width, h = pImage.height;
				byte[] bytes = pImage.bytes;

				int[] pixels = new int[w * h];
				int i1, i2, pos = 0;

				// Pixels are read row by row in one continuous index, so source rows are packed
				// with no padding.
				for (i1 = 0; i1 < h; ++i1)
				{
					for (i2 = 0; i2 < w; ++i2)
					{
						// Starting from -1 puts 0xFF in the top byte after three 8-bit shifts.
						// Bytes at offsets 2, 1 and 0 of each 4-byte group become red, green and
						// blue, and offset 3 is ignored. For example, group bytes 0x10, 0x20, 0x30
						// give 0xFF302010.
						pixels[pos] = -1;
						pixels[pos] <<= 8;
						pixels[pos] += (bytes[(pos << 2) + 2] & 255);
						pixels[pos] <<= 8;
						pixels[pos] += (bytes[(pos << 2) + 1] & 255);
						pixels[pos] <<= 8;
						pixels[pos] += (bytes[(pos << 2) + 0] & 255);

						++pos;
					}
				}

				// The scan size equals the width because the pixel array has no row padding.
				bufImage.setRGB(0, 0, pImage.width, pImage.height, pixels, 0, pImage.width);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.toString(-45 - 53, "") + e.toString());
		}

		return(bufImage);
	}

	
	/**
	 * Returns a boolean property from the template's root, with false as fallback. The result
	 * reflects that flag, not only whether the file exists: a template that parses but lacks the
	 * property also gives false. Parse failures are logged, print a stack trace and give false.
	 */
	public static boolean doesTemplateExist(String templatePath)
	{
		boolean enabled = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("", -31 - 7) + templatePath);

		try
		{
			Document xmlDocument;

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			// Parsing is configured as in loadTemplate, with external entities disabled, and the
			// path is again resolved as a URI.
			xmlDocument = builder.parse(templatePath);

			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			if (xmlDocument != null)
			{
				Element rootNode = xmlDocument.getDocumentElement();

				enabled = XMLUtils.getXMLPropertyBool(xPath, JSON.regionMatches("", 47 + 7), rootNode, false);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error(Base64.toString(654 / 124, "") + templatePath + Base64.toString(35 * 57, "") + e.toString());
			e.printStackTrace();
		}
		return(enabled);
	}
}
