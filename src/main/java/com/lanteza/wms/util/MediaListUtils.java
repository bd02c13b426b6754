/*
 * Turns a SMIL-style XML file in an application instance's stream storage folder into a MediaList.
 * parseMediaList works out the file name from the stream name and extension, and parseSMILFile
 * walks the children of the first body element. addRendition turns each video or audio element
 * into a rendition, and a switch element groups its video and audio children into one segment. A
 * missing file or any parse error yields null rather than an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaListUtils
{
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		String fileExt = streamExt;
		// A registered media reader for the extension supplies the real file extension; otherwise
		// the extension is used as given.
		MediaReaderItem mediaReaderItem = appInstance.getVHost().getMediaReaders().getMediaReaderDef(streamExt);
		if (mediaReaderItem != null)
			fileExt = mediaReaderItem.getFileExtension();

		String fileName = streamName;
		// The extension is appended only when the name lacks it, compared without case: with
		// extension smil, clip.SMIL stays as it is and clip becomes clip.smil.
		if (!fileName.toLowerCase().endsWith("." + fileExt.toLowerCase()))
			fileName += "." + fileExt;

		File file = new File(appInstance.getStreamStoragePath(), fileName);
		if (!file.exists())
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).warn(appInstance.getContextStr() + ": " + file.getPath());
			return null;
		}
		return parseSMILFile(file, streamName);
	}

	private static MediaList parseSMILFile(File file, String name)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities and external DTD loading are switched off,
			// so parsing reads only the file itself.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(file);

			MediaList mediaList = new MediaList();
			mediaList.setName(name);

			// Only the first body element is used; a file without one gives an empty list that has
			// just its name set.
			NodeList bodies = document.getDocumentElement().getElementsByTagName("body");
			if (bodies.getLength() == 0)
				return mediaList;

			NodeList children = bodies.item(0).getChildNodes();
			for (int i = 0; i < children.getLength(); i++)
			{
				Node child = children.item(i);
				// Text, comment and other non-element nodes between entries are skipped, which
				// also keeps the Element casts below from failing.
				if (child.getNodeType() != Node.ELEMENT_NODE)
					continue;

				MediaListSegment segment = new MediaListSegment();
				if (child.getNodeName().equals("switch"))
				{
					NodeList items = child.getChildNodes();
					for (int j = 0; j < items.getLength(); j++)
					{
						if (items.item(j).getNodeType() == Node.ELEMENT_NODE)
							addRendition(segment, (Element)items.item(j));
					}
				}
				else
					addRendition(segment, (Element)child);

				// Entries that yield no video or audio rendition, such as a switch holding only
				// other tags, add no segment.
				if (!segment.getRenditions().isEmpty())
					mediaList.addSegment(segment);
			}
			return mediaList;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error(file.getPath() + ": " + e.toString());
		}
		return null;
	}

	private static void addRendition(MediaListSegment segment, Element element)
	{
		String type = element.getNodeName();
		if (!type.equals("video") && !type.equals("audio"))
			return;

		MediaListRendition rendition = new MediaListRendition();
		// audio maps to type 8 and video to type 9.
		rendition.setType(type.equals("audio") ? 8 : 9);
		rendition.setName(element.getAttribute("src"));
		if (element.hasAttribute("system-bitrate"))
			rendition.setBitrateTotal(Integer.parseInt(element.getAttribute("system-bitrate").trim()));
		if (element.hasAttribute("width") && element.hasAttribute("height"))
			rendition.setSize(Integer.parseInt(element.getAttribute("width").trim()), Integer.parseInt(element.getAttribute("height").trim()));
		if (element.hasAttribute("clipBegin"))
			rendition.setPlayStart(parseClockSeconds(element.getAttribute("clipBegin")));
		// Both clip times pass through parseClockSeconds, so they reach the rendition in
		// milliseconds.
		if (element.hasAttribute("clipEnd"))
			rendition.setPlayDuration(parseClockSeconds(element.getAttribute("clipEnd")));

		// getElementsByTagName searches all descendants, so param elements nested at any depth
		// under the entry become rendition properties.
		NodeList params = element.getElementsByTagName("param");
		for (int i = 0; i < params.getLength(); i++)
		{
			Element param = (Element)params.item(i);
			rendition.getProperties(true).setProperty(param.getAttribute("name"), param.getAttribute("value"));
		}
		segment.addRendition(rendition);
	}

	/**
	 * Parses a clock value in seconds, with or without a trailing s, into milliseconds: 12.5s
	 * gives 12500 and 3 gives 3000. Fractions below a millisecond are dropped by the long cast,
	 * and other formats throw NumberFormatException.
	 */
	private static long parseClockSeconds(String value)
	{
		value = value.trim();
		if (value.endsWith("s"))
			value = value.substring(0, value.length() - 1);
		return (long)(Double.parseDouble(value) * 1000);
	}
}
