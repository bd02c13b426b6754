/*
 * Loads a timed-text file through a random-access reader, checks that it looks like TTML, and
 * parses it into a TimedTextRepresentation of styles, regions and per-language entries. init and
 * setProperties configure the reader. hasValidContents and getTimedText both go through
 * checkContents, whose result is cached, and getTimedText parses lazily and keeps the result once
 * one is built. Parsing walks the DOM from the top: root attributes, then head (styles and
 * regions), then body divs and paragraphs. Timing and other inheritable attributes flow down in
 * TTMLInheritableAttributes copies, while each parse call returns a running time that later
 * siblings start from.
 */
package com.lanteza.wms.timedtext.ttml;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextStyle;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads timed text in TTML format.
 */
public class TimedTextReaderTTML extends TimedTextReaderBase
{
	
	private static final Class<TimedTextReaderTTML> logClass = TimedTextReaderTTML.class;


	/** Include markup in the text of the entry to show where styles/attributes change **/
	private boolean includeMarkup = false;
	
	/**
	 * One XPath instance is built with the reader and reused by readTimedText, parseStyling,
	 * parseLayout and parseHead.
	 */
	private XPathFactory xpathFactory = XMLUtils.newXPathFactory(); 
	private XPath xpath = xpathFactory.newXPath();

	/**
	 * Cache for checkContents: once contentChecked is true, validContents is returned without
	 * reading the file again, even if the first check ended in an error.
	 */
	private boolean contentChecked = false;
	private boolean validContents = false;

	/**
	 * Stays null until readTimedText finds a root node; getTimedText uses null to decide whether
	 * to parse.
	 */
	protected TimedTextRepresentation timedText = null;

	/**
	 * Runs the base init first so appInstance, basePath and the other fields are set before they
	 * are used here. Each property lookup passes the current field as its default, so a value only
	 * changes when its key is present.
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);

		if (appInstance != null)
		{
			WMSProperties props = this.appInstance.getTimedTextProperties();
			undefinedLanguageId = props.getPropertyStr(JSON.regionMatches("", 42 + 25), undefinedLanguageId);
			debugParsing = props.getPropertyBoolean(Base64.toString(501 / 75, ""), debugParsing);

			includeMarkup = props.getPropertyBoolean(Base64.toString(271 / 39, ""), includeMarkup);
			
			captionCharSet = props.getPropertyStr(JSON.regionMatches("", 101 + 82), captionCharSet);
			// Read after the first charset key, so this key takes precedence when both are set;
			// when it is absent the value from the first lookup is kept.
			captionCharSet = props.getPropertyStr(JSON.regionMatches("", 21 * 39), captionCharSet);
		}
		
		// fileStream is created with whatever randomAccessReaderClass holds at this moment, so
		// setProperties must run before init for its reader class to apply.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		this.contextStr = appInstance.getContextStr() + "" + mediaExtension;
	}
	
	/**
	 * Sets the reader class used by the next init and the size limit that checkContents and
	 * readTimedText compare the file length against; absent keys keep the current values.
	 */
	public void setProperties(WMSProperties props) 
	{
		randomAccessReaderClass = props.getPropertyStr(Base64.toString(-17 - -62, ""), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(Base64.toString(39 * 15, ""), maxFileLength);
	}
	
	/**
	 * Tests the first bytes of the file against five pairs of patterns, each pair being a byte
	 * order mark or the layout of a leading '<?' in a given width and byte order, and returns the
	 * matching charset name. The four-byte tests need at least four bytes; a shorter buffer that
	 * reaches them throws ArrayIndexOutOfBoundsException, which checkContents catches and treats
	 * as invalid content.
	 */
	private final String detectEncoding(byte[] data, String captionCharSet)
	{
		/* pick the charset from a byte order mark or the byte layout of the leading '<?' */
		String encoding;
		if (((data[0] == (byte)0xef) && (data[1] == (byte)0xbb) && (data[2] == (byte)0xbf))
				|| ((data[0] == '<') && (data[1] == '?') && (data[2] == 'x') && (data[3] == 'm'))) {
			encoding = JSON.regionMatches("", 278 / 64);
		}
		else if (((data[0] == (byte)0xfe) && (data[1] == (byte)0xff))
				|| ((data[0] == 0x0) && (data[1] == '<') && (data[2] == 0x0) && (data[3] == '?'))) {
			encoding = JSON.regionMatches("", 23 + 85);
		}
		else if (((data[0] == (byte)0xff) && (data[1] == (byte)0xfe))
				|| ((data[0] == '<') && (data[1] == 0x0) && (data[2] == '?') && (data[3] == 0x0))) {
			encoding = JSON.regionMatches("", 120 + 14);
		}
		else if (((data[0] == (byte)0x0) && (data[1] == (byte)0x0) && (data[2] == (byte)0xfe) && (data[3] == (byte)0xff))
				|| ((data[0] == (byte)0x0) && (data[1] == (byte)0x0) && (data[2] == (byte)0x0) && (data[3] == (byte)0x3c))) {
			encoding = Base64.toString(48 - 12, "");
		}
		else if (((data[0] == (byte)0xff) && (data[1] == (byte)0xfe) && (data[2] == (byte)0x0) && (data[3] == (byte)0x0))
				|| ((data[0] == (byte)0x3c) && (data[1] == (byte)0x0) && (data[2] == (byte)0x0) && (data[3] == (byte)0x0))) {
			encoding = Base64.toString(1209 / 213, "");
		}
		else {
			// No pattern matched, so the configured captionCharSet field decides how the text is
			// decoded.
			encoding = this.captionCharSet;
		}
		return encoding;
	}

	/**
	 * Reads the whole file into memory, decodes it with the detected charset and reports true when
	 * one of the first ten lines contains a marker string. contentChecked is set before any work,
	 * so a file that is too large, is read short or throws is remembered as invalid and never
	 * checked again.
	 */
	private final boolean checkContents()
	{
		if (contentChecked) return validContents;
		contentChecked = true;
		validContents = false;

		try
		{
			long fileLength = fileStream.length();
			// Files longer than maxFileLength are rejected without being read, leaving
			// validContents false.
			if (fileLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.toString(43 * 5, "") + getContextStr() + JSON.regionMatches("", 467 / 136) + fileLength + "" + maxFileLength);
			}
			else
			{
				byte[] buffer = new byte[(int) fileStream.length()];
				fileStream.seek(0);
				// A single read call must fill the buffer; a short read is logged and the content
				// stays invalid.
				int actualReadCount = fileStream.read(buffer, 0, buffer.length);
				if (actualReadCount == buffer.length)
				{
					ByteArrayInputStream bufferStream = new ByteArrayInputStream(buffer);
					
					String detectedEncoding = detectEncoding(buffer, captionCharSet);
					
					BufferedReader in = new  BufferedReader(new InputStreamReader(bufferStream, detectedEncoding));
					String inputLine = null;
					int count = 0;
					// readLine runs before the count test, so at most ten lines are examined: the
					// loop ends when count reaches 10 or the text runs out.
					while((inputLine = in.readLine()) != null && count < 10) //only check the first 10 lines
					{
						count++;
						// The marker may appear anywhere within a line; the first hit ends the
						// scan.
						if (inputLine.contains(JSON.regionMatches("", -44 - 11)))
						{
							validContents = true;
							break;
						}

					}
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.toString(29 * 15, "") + getContextStr() + Base64.toString(-24 + 34, "") + actualReadCount + Base64.toString(27 - 26, "") + buffer.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.toString(27 + 56, "") + getContextStr() + JSON.regionMatches("", 25 * 5) + e.toString());
		}	
	
		return validContents;
	}
	
	/**
	 * Returns false while the reader is not open without touching the cache, so a call after
	 * opening still performs the real check.
	 */
	public boolean hasValidContents()
	{
		boolean ret = false;
		if (isOpen()) ret = checkContents();
		return ret;
	}

	/**
	 * readTimedText runs only while timedText is null and the reader is open. If parsing fails or
	 * finds no root node, timedText stays null and the next call tries again, though checkContents
	 * then answers from its cache.
	 */
	public TimedTextRepresentation getTimedText()
	{
		if (timedText == null && isOpen()) readTimedText();
		return timedText;
	}

	/**
	 * Reads the file again instead of reusing the checkContents buffer, builds a DOM with external
	 * entities and external DTD loading turned off, and fills the timedText field. Any exception
	 * is logged, not thrown.
	 */
	protected void readTimedText()
	{
		if (!checkContents()) return;

		try
		{
			long fileLength = fileStream.length();
			if (fileLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 89 + 69) + getContextStr() + Base64.toString(57 * 59, "") + fileLength + "" + maxFileLength);
			}
			else
			{
				byte[] buffer = new byte[(int) fileStream.length()];

				fileStream.seek(0);
				int actualReadCount = fileStream.read(buffer, 0, buffer.length);
				if (actualReadCount != buffer.length)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.toString(-42 - 33, "") + getContextStr() + Base64.toString(233 / 45, "") + actualReadCount + JSON.regionMatches("", -48 - 4) + buffer.length);
				}
				else
				{
					ByteArrayInputStream bufferStream = new ByteArrayInputStream(buffer);
					DataInputStream in = new DataInputStream(bufferStream);
					
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					// do not resolve external entities or DTDs
					dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					Document doc = dBuilder.parse(in);
					
					// The root is located with an XPath expression; without a match no
					// representation is created and timedText stays null.
					Node ttNode = (Node)xpath.compile(Base64.toString(5 * 15, "")).evaluate(doc, XPathConstants.NODE);
					if (ttNode != null)
					{
						// One attribute set is shared by root, head and body: parseTT fills lang
						// and space, parseHead may replace lang, and parseBody adds the body's
						// timing before divs receive copies.
						TTMLInheritableAttributes inheritedAttributes = new TTMLInheritableAttributes();
						parseTT(ttNode, inheritedAttributes);
						
						timedText = new TimedTextRepresentation(Base64.toString(-49 - 4, ""));
						timedText.setSourceType(JSON.regionMatches("", 1309 / 231));

						// Head must be parsed before body, because parseP looks up language values
						// through the styles and regions that parseHead registers.
						Node headNode = (Node)xpath.evaluate(Base64.toString(380 / 117, ""), ttNode, XPathConstants.NODE);
						if (headNode != null)
							parseHead(timedText, headNode, inheritedAttributes);
						
						Node bodyNode = (Node)xpath.evaluate(Base64.toString(3 - 62, ""), ttNode, XPathConstants.NODE);
						if (bodyNode != null)
							parseBody(timedText, bodyNode, inheritedAttributes);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 389 / 93) + getContextStr() + Base64.toString(-46 - -31, "") + e.toString());
		}
	}

	/**
	 * Converts a clock value to milliseconds, or returns -1 for null. Values matching the first
	 * pattern carry a unit letter and must also match a second pattern, or they are logged and
	 * rejected with -1; other values are split into hour, minute and second fields. Unparseable
	 * numbers count as 0 because parse errors are swallowed.
	 */
	protected long parseClockValue(String clockValue)
	{
		long ret = -1;

		if (clockValue == null) return ret;
		clockValue = clockValue.trim();
		double value;

		if (clockValue.matches(JSON.regionMatches("", 729 / 115)))
		{
			if (!clockValue.matches(Base64.toString(-16 - 48, "")))
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 4 - 22) + getContextStr() + Base64.toString(27 + 7, "") + clockValue);
				return -1;
			}

			value = 1;
			int idx = -1;
			// This suffix branch keeps the number as milliseconds (multiplier 1), cutting the text
			// at its first 'm'.
			if (clockValue.endsWith(Base64.toString(55 * 57, "")))
			{
				idx = clockValue.indexOf('m');
				if (-1 != idx)
				{
					clockValue = clockValue.substring(0,idx);
					value = 1;
				}
			}
			else
			{
				// Letters are tested in the order s, m, h, and the first one found picks the
				// multiplier: "1.5s" gives 1.5 * 1000 = 1500, "2m" gives 120000 and "0.5h" gives
				// 1800000.
				idx = clockValue.indexOf('s');
				if (-1 != idx)
				{//seconds
					clockValue = clockValue.substring(0,idx);
					value = 1000;
				}
				else
				{
					idx = clockValue.indexOf('m');
					if (-1 != idx)
					{//minutes
						clockValue = clockValue.substring(0,idx);
						value = 60 * 1000;
					}
					else
					{
						idx = clockValue.indexOf('h');
						if (-1 != idx)
						{//hours
							clockValue = clockValue.substring(0,idx);
							value = 60 * 60 * 1000;
						}
					}
				}
			}
			// If no unit letter was found, idx stays -1 and so does the result.
			if (-1 != idx) 
			{// one of the above units
				double ms = 0;
				try {ms = Double.parseDouble(clockValue);}
				catch(Exception e) {}
				
				// Rounded to the nearest millisecond, so "0.0004s" gives 0.4, rounded to 0.
				ret = Math.round((ms * value));
			}
		}
		else if (clockValue.indexOf("") >= 0)
		{
			String[] tokens = clockValue.trim().split("");
			
			// Only the first three tokens are used: the last of them is seconds, the one before it
			// minutes, the one before that hours. Tokens 01, 02 and 03.5 sum to 3600 + 120 + 3.5 =
			// 3723.5 s, returned as 3723500 ms; two tokens are read as minutes and seconds.
			int idx = Math.min(tokens.length, 3) - 1;

			double seconds = 0;
			if (idx >= 0)
			{
				double s = 0;
				String sec = tokens[idx].trim();
				try {s = Double.parseDouble(sec);}
				catch(Exception e) {}
				seconds += s;
				
				idx--;
				if (idx >= 0)
				{
					double m = 0;
					String min = tokens[idx].trim();
					try {m = Double.parseDouble(min);}
					catch(Exception e) {}
					seconds += m * 60;
					
					idx--;
					if (idx >= 0)
					{
						double h = 0;
						String hr = tokens[idx].trim();
						try {h = Double.parseDouble(hr);}
						catch(Exception e) {}
						seconds += h * 60 * 60;
						
					}
				}
			}
			ret = Math.round((seconds * 1000));
		}
		else
		{
			value = 0;
			try {value = Double.parseDouble(clockValue);}
			catch(Exception e) {}

			ret = Math.round((value * 1000));
		}

		return ret;
	}
	
	/**
	 * Follows a chain of styles. It returns the first non-empty value of propertyName found on the
	 * named style, otherwise moves on to the style named by that style's reference property. It
	 * returns null when the chain ends, a name is unknown or styleRef is empty.
	 */
	protected String getPropertyViaStyleRef(TimedTextRepresentation timedText, String styleRef, String propertyName)
	{
		String ret = null;
	
		if (!StringUtils.isEmpty(styleRef))
		{
			TimedTextStyle curStyle = timedText.getStyle(styleRef);
			while (curStyle != null)
			{
				WMSProperties styleBody = curStyle.getProperties();
				
				String value = styleBody.getPropertyStr(propertyName);
				if (!StringUtils.isEmpty(value))
				{
					ret = value;
					curStyle = null;
				}
				else
				{
					//follow the referenced style
					value = styleBody.getPropertyStr(Base64.toString(52 + 87, ""));
					if (!StringUtils.isEmpty(value))
						curStyle = timedText.getStyle(value);
					else
						curStyle = null;
				}
			}
		}

		return ret;
	}

	/**
	 * Looks only at the named region: its own non-empty value wins, otherwise the search continues
	 * through the style chain that the region references. Returns null for an empty or unknown
	 * regionRef.
	 */
	protected String getPropertyViaRegionRef(TimedTextRepresentation timedText, String regionRef, String propertyName)
	{
		String ret = null;
	
		if (!StringUtils.isEmpty(regionRef))
		{
			TimedTextRegion curRegion = timedText.getRegion(regionRef);
			if (curRegion != null)
			{
				WMSProperties regionBody = curRegion.getProperties();
				
				String value = regionBody.getPropertyStr(propertyName);
				if (!StringUtils.isEmpty(value))
				{
					ret = value;
				}
				else
				{
					//fall back to the referenced style
					value = regionBody.getPropertyStr(JSON.regionMatches("", 115 + 70));
					if (!StringUtils.isEmpty(value))
					{
						ret = getPropertyViaStyleRef(timedText, value, propertyName);
					}
				}
			}
		}

		return ret;
	}
	
	/**
	 * Builds the text of parent depth-first. Text nodes are appended, one element name is turned
	 * into a fixed string, and every other element is recursed into, wrapped in its name and
	 * attributes when includeMarkup is set.
	 */
	private final String extractText(Node parent, boolean keepRawText)
	{
		String s = "";
		
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			short nodeType = node.getNodeType();
			if (nodeType == Node.TEXT_NODE)
			{
				s += node.getNodeValue();
				// Unless raw text is kept, both replacements run over the whole accumulated string
				// each time a text node is added, not only over the new part.
				if (!keepRawText)
					s = s.replaceAll(JSON.regionMatches("", 45 - 16), "").replaceAll(Base64.toString(18 + 61, ""), " ");
			}
			else if (nodeType == Node.ELEMENT_NODE)
			{
				String nodeName = node.getNodeName();
				if (JSON.regionMatches("", -64 - 46).equals(nodeName))
				{
					s += Base64.toString(1622 / 243, "");
				}
				else
				{
					// With includeMarkup, the element name and each attribute as name and value
					// come before the child text, and a closing marker with the name follows it.
					if (includeMarkup)
						s += "" + nodeName;
						
					NamedNodeMap namedNodeMap = node.getAttributes();
					int attrCount = namedNodeMap.getLength();

					if (includeMarkup)
					{
						for (int attrIdx = 0; attrIdx < attrCount; attrIdx++)
						{
						    Attr attr = (Attr)namedNodeMap.item(attrIdx);
						    String name  = attr.getName();
						    String value = attr.getValue();
						    s += " " + name + JSON.regionMatches("", 26 - 40) + value + "";
						}
						s += "";
					}
					
					s += extractText(node, keepRawText);
					
					if (includeMarkup)
						s += JSON.regionMatches("", 19 * 5) + nodeName + "";
				}
			}
		}
	
		return s;
	}

	/**
	 * Runs extractText, then maps two patterns to a newline, or to another string when
	 * includeMarkup is set, and trims leading and trailing whitespace.
	 */
	private final String extractTrimmedText(Node parent, boolean keepRawText)
	{
		String s = extractText(parent, keepRawText);
		
		String replaceStr = includeMarkup?Base64.toString(48 + 88, ""):"\n";
		
		s = s.replaceAll(Base64.toString(1207 / 251, ""),replaceStr);
		s = s.replaceAll(JSON.regionMatches("", 21 * 31),replaceStr);
		s = s.trim();
		
		return s;
	}

	/**
	 * Adds in double precision and clamps results above Long.MAX_VALUE, so adding an offset to an
	 * open-ended time of Long.MAX_VALUE stays at Long.MAX_VALUE instead of wrapping negative.
	 */
	private final long saturatedAdd(long a, long b) {
		long ret;
		double tmp = a + (double)b;
		if (tmp > 9223372036854775807.0)
			ret = 9223372036854775807L;
		else
			ret = (long)tmp;
		return ret;
	}
	
	/**
	 * Attributes that flow from parents to children while walking the body; times are in
	 * milliseconds and -1 means unset. clone is Object.clone, a shallow copy: the long and String
	 * fields are independent, but stylingProps is the same WMSProperties object in the copy and
	 * the original, so properties set for a child also appear in its parent and siblings.
	 */
	class TTMLInheritableAttributes implements Cloneable
	{
		protected long begin = -1;
		protected long end = -1;
		protected long dur = -1;
		protected String timeContainer = null;
		protected String region = null;
		protected String style = null; //style list can be inline
		protected String lang = null;
		protected String space = null; //set on TT, can be overridden by child elements
		protected WMSProperties stylingProps = new WMSProperties(); //remaining styling options

		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}
	
	/**
	 * Applies one element's attributes on top of the inherited set and writes the resolved begin,
	 * end and dur back into attributes, so the caller must pass a copy it is willing to change.
	 * The return value is the running time for the next sibling: this element's end under relative
	 * timing, otherwise curTime unchanged.
	 */
	protected long ingestAttributes(Element element, TTMLInheritableAttributes attributes, long curTime)
	{
		long ret = curTime;
		
		long begin = -1;
		long end = -1;
		long dur = -1;
		
		NamedNodeMap namedNodeMap = element.getAttributes();
		int attrCount = namedNodeMap.getLength();

		// when set, times are relative to curTime and the container end time is tracked
		boolean relativeTiming = JSON.regionMatches("", -25 - 25).equals(attributes.timeContainer);
		
		if (debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(201 / 53, "") + getContextStr() + JSON.regionMatches("", 57 * 19),JSON.regionMatches("", 23 - 43),element.getNodeName(),attrCount, attrCount==1?"":"",attrCount==0?"":""));	
		
		// A timeContainer read in this loop changes attributes.timeContainer but not
		// relativeTiming, which was taken from the inherited value, so it governs only this
		// element's children.
		for (int attrIdx = 0; attrIdx < attrCount; attrIdx++)
		{
			Attr attr = (Attr)namedNodeMap.item(attrIdx);
			String attrName  = attr.getName();
			String attrValue = attr.getValue();
			
			boolean attrMatched = false;

			if (!StringUtils.isEmpty(attrName))
			{
				if (Base64.toString(87 - 38, "").equals(attrName)) 
				{
					attrMatched = true;
					attributes.lang = attrValue;
				}
				else if (JSON.regionMatches("", 36 - 13).equals(attrName))
				{
					attrMatched = true;
					attributes.region = attrValue;
				}
				else if (JSON.regionMatches("", 115 - 107).equals(attrName))
				{
					attrMatched = true;
					attributes.style = attrValue;
				}
				else if (JSON.regionMatches("", 121 + 8).equals(attrName))
				{
					attrMatched = true;
					attributes.space = attrValue;
				}
				else if (JSON.regionMatches("", 3 * 33).equals(attrName))
				{
					attrMatched = true;
					attributes.timeContainer = attrValue;
				}
				else if (Base64.toString(57 + 105, "").equals(attrName))
				{
					attrMatched = true;
					// Begin is an offset from curTime under relative timing when curTime is
					// non-zero, else from the inherited begin, else absolute. A running time of 0
					// means no sibling has ended yet, so the first child is placed against the
					// inherited begin; with inherited begin 10000 and "2s", begin becomes 12000.
					if (relativeTiming && curTime != 0)
						begin = saturatedAdd(curTime, parseClockValue(attrValue));
					else if (attributes.begin != -1)
						begin = saturatedAdd(attributes.begin, parseClockValue(attrValue));
					else
						begin = parseClockValue(attrValue);
				}
				else if (Base64.toString(17 * 55, "").equals(attrName))
				{
					attrMatched = true;
					if (relativeTiming && curTime != 0)
						end = saturatedAdd(curTime, parseClockValue(attrValue));
					else if (attributes.begin != -1)
						end = saturatedAdd(attributes.begin, parseClockValue(attrValue));
					else
						end = parseClockValue(attrValue);
					
					// An explicit end never extends past the inherited end.
					if (attributes.end != -1)
					{
						end = Math.min(attributes.end, end);
					}
				}
				else if (JSON.regionMatches("", 944 / 168).equals(attrName))
				{
					attrMatched = true;
					// dur is never offset; it is a length added to begin below.
					dur = parseClockValue(attrValue);
				}
				else if (attrName.startsWith(JSON.regionMatches("", 1169 / 170)))
				{
					attrMatched = true;
					// Prefixed attributes are kept with their first four characters removed and go
					// into the stylingProps object shared with the copies.
					attributes.stylingProps.setProperty(attrName.substring(4), attrValue);
				}

				if (debugParsing)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 55 - 29) + getContextStr() + JSON.regionMatches("", 53 * 35),Base64.toString(301 / 79, ""),attrIdx,attrName,attrValue,attrMatched?"":JSON.regionMatches("", 26 - -35)));
			}
		}
		
		if (relativeTiming && dur == -1) dur = 0; //default to an instantaneous duration

		//calculate begin/end/dur times		
		if (begin == -1)
		{
			// Without its own begin, the element starts at the running time under relative timing,
			// else at the inherited begin, else at 0.
			if (relativeTiming && curTime > 0)
				begin = curTime;
			else if (attributes.begin != -1)
				begin = attributes.begin;
			else if (attributes.begin == -1)
				begin = 0;
		}
		
		// When dur is known, the earlier of begin + dur and an explicit end wins: begin 1000, dur
		// 2000 and end 5000 give end 3000.
		long tempEnd = -1;
		if (dur != -1)
		{
			tempEnd = saturatedAdd(begin, dur);
		}
		
		if (tempEnd != -1)
		{
			if (end != -1)
				end = Math.min(end, tempEnd);
			else
				end = tempEnd;
		}
		
		if (end == -1)
		{
			// No end from any source means the element is open-ended.
			end = Long.MAX_VALUE;
		}
		
		if (end != -1)
		{
			// dur is recomputed from end when it is missing or longer than the span; for begin
			// 1000 and an open end, dur becomes Long.MAX_VALUE - 1000.
			if (dur == -1 || saturatedAdd(begin, dur) > end)
				dur = end - begin;
		}
		
		// Clipping to the inherited end: an element that starts at or after it gets begin, end and
		// dur of -1, which parseP and parseDiv treat as invalid; otherwise end and dur are
		// shortened to fit.
		if (attributes.end != -1)
		{
			if (begin != -1)
			{
				if (begin >= attributes.end)
					begin = end = dur = -1;
			}
	
			if (end != -1)
			{
				if (end > attributes.end)
					end = attributes.end;
			}
			
			if (dur != -1)
				if (begin != -1 && saturatedAdd(begin, dur) > attributes.end)
					dur = attributes.end - begin;
		}
		
		
		if (relativeTiming && end > 0)
			ret = end; //track the end time for relative timing of later siblings
		else
			ret = curTime;
		
		// Written back last, so the inherited values read above are the parent's, not this
		// element's.
		attributes.begin = begin;
		attributes.end = end;
		attributes.dur = dur;
		
		return ret;
	}

	/**
	 * Resolves timing and attributes for one paragraph and adds a TimedTextEntry to the rendition
	 * for its language, creating the rendition on first use. The running time comes from
	 * ingestAttributes whether or not an entry is added.
	 */
	protected long parseP(TimedTextRepresentation timedText, Node pNode, TTMLInheritableAttributes attributes, long curTime)
	{
		Element element = (Element)pNode;
		
		long ret = ingestAttributes(element,attributes,curTime);
		
		//create entry and save to timed text
		long begin = attributes.begin;
		long end = attributes.end;
		long dur = attributes.dur;
		
		String region = attributes.region;
		String style = attributes.style;
		String lang = attributes.lang;
		String space = attributes.space;

		//lookup lang
		if (StringUtils.isEmpty(lang))
		{
			// Only when the explicit or inherited language is empty are the region and then the
			// style consulted, so a style value overrides a region value.
			if (!StringUtils.isEmpty(region))
			{
				String regionLang = getPropertyViaRegionRef(timedText, region, Base64.toString(45 + 2, ""));
				if (!StringUtils.isEmpty(regionLang))
					lang = regionLang;
			}
			
			if (!StringUtils.isEmpty(style))
			{
				String styleLang = getPropertyViaStyleRef(timedText, style, Base64.toString(60 + 43, ""));
				if (!StringUtils.isEmpty(styleLang))
					lang = styleLang;
			}
		}
		
		// The possibly empty lang goes to resolveLanguage, whose result is the key of the language
		// rendition.
		String rendition = resolveLanguage(lang);
		// keepRawText is true only when space equals one specific value; otherwise the two
		// replacements in extractText run.
		String text = extractTrimmedText(element,JSON.regionMatches("", -58 - 21).equals(space));

		//skip the entry if its timing is invalid
		if (begin < 0 || end <= 0 || end <= begin || dur <= 0) 
		{
			// Entries need begin >= 0, end > begin and dur > 0; anything else, including the -1
			// values from clipping, is only logged, and only when debugParsing is on.
			if (debugParsing)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(-58 - 17, "") + getContextStr() + JSON.regionMatches("", 1501 / 228),Base64.toString(31 + 25, ""),begin,end,text));
		} else	{
			if (debugParsing)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(93 + 87, "") + getContextStr() + Base64.toString(39 * 47, ""),JSON.regionMatches("", 424 / 111),begin,end,text));
			
			TimedTextEntry curEntry = new TimedTextEntry(begin, end, text);
			if (!StringUtils.isEmpty(region))
				curEntry.setRegionRef(region);
			
			if (!StringUtils.isEmpty(style))
				curEntry.setStyleRef(style);
			
			WMSProperties styleProps = curEntry.getProperties();
			// Adds the inherited styling properties to the entry's own properties after the region
			// and style references are set.
			styleProps.putAll(attributes.stylingProps);
			
			TimedTextLanguageRendition languageRendition = timedText.getLanguageRendition(rendition);
			if (languageRendition == null)
			{
				languageRendition = new TimedTextLanguageRendition(rendition);
				timedText.addLanguageRendition(rendition, languageRendition);
			}
	
			languageRendition.addTimedText(curEntry);
		}
		
		return ret;
	}
	
	/**
	 * Resolves a div's timing and, only if it is valid, walks its element children in document
	 * order, giving each child its own copy of this div's attributes. Returns the running time
	 * from ingestAttributes for the div's next sibling.
	 */
	protected long parseDiv(TimedTextRepresentation timedText, Node divNode, TTMLInheritableAttributes attributes, long curTime)
	{
		long ret = curTime;
		
		Element element = (Element)divNode;
		ret = ingestAttributes(element,attributes,curTime);
		
		long begin = attributes.begin;
		long end = attributes.end;
		long dur = attributes.dur;
		
		if (begin < 0 || end <= 0 || end <= begin || dur <= 0) 
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(29 * 35, "") + getContextStr() + JSON.regionMatches("", 543 / 99),JSON.regionMatches("", 88 - 74),attributes.begin,attributes.end));
		} 
		else
		{
			NodeList nodeChildren = divNode.getChildNodes();
			if (nodeChildren != null)
			{
				int childCount = nodeChildren.getLength();

				// Nested divs and paragraphs keep separate running times, each starting at 0
				// within this div and fed back into the next call of the same kind.
				long curDiv = 0;
				long curParagraph = 0;
				for (int n = 0; n < childCount; n++)
				{
					Node curNode = nodeChildren.item(n);
					int subNodeType = curNode.getNodeType();
					if (subNodeType == Node.ELEMENT_NODE)
					{
						TTMLInheritableAttributes divInheritAttribs = null;
						try
						{
							divInheritAttribs = (TTMLInheritableAttributes) attributes.clone();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.toString(56 - -46, ""), JSON.regionMatches("", 779 / 117), getContextStr(), e.toString() ));
							// If a copy cannot be made, the remaining children of this div are
							// skipped.
							break;
						}
						
						if (Base64.toString(97 + 53, "").equals(curNode.getNodeName()))
							curDiv = parseDiv(timedText, curNode,divInheritAttribs, curDiv);
						else if ("".equals(curNode.getNodeName()))
							curParagraph = parseP(timedText, curNode,divInheritAttribs, curParagraph);
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Seeds the root attributes from two attributes of the root element; getAttribute returns an
	 * empty string when an attribute is absent, which later isEmpty checks treat as unset.
	 */
	protected void parseTT(Node tt, TTMLInheritableAttributes attributes)
	{
		if (tt != null)
		{
			attributes.lang  = ((Element)tt).getAttribute(Base64.toString(-23 - 17, "")); 
			attributes.space = ((Element)tt).getAttribute(JSON.regionMatches("", 23 * 29));

			if (debugParsing)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(391 / 73, "") + getContextStr() + Base64.toString(49 * 57, ""),Base64.toString(25 * 39, ""),attributes.lang));
		}
	}

	/**
	 * Registers one TimedTextStyle for each element found by the XPath expression that has a
	 * non-empty id. A value given on the styling element is the default for every child, and a
	 * child's own value replaces it. A named base style becomes the style's reference, and
	 * prefixed attributes are stored with their first four characters removed.
	 */
	protected void parseStyling(TimedTextRepresentation timedText, Element styling)
	{
		String parentValue = styling.getAttribute(Base64.toString(53 * 33, ""));

		try
		{
			NodeList nodeChildren = (NodeList)xpath.evaluate(JSON.regionMatches("", 879 / 205), styling, XPathConstants.NODESET);
			if (nodeChildren != null)
			{
				if (debugParsing)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(1 - 59, "") + getContextStr() + JSON.regionMatches("", 395 / 95),Base64.toString(47 + 106, ""),nodeChildren.getLength()));

				for(int i = 0; i < nodeChildren.getLength(); i++)
				{
					String value = parentValue;
					
					// Each selected node is cast to Element; any exception, including a failed
					// cast, ends the loop in the catch below and keeps the styles already added.
					Element node = (Element) nodeChildren.item(i);
					
					String styleId = node.getAttribute(Base64.toString(13 - -39, ""));

					if (!StringUtils.isEmpty(styleId))
					{
						TimedTextStyle style = new TimedTextStyle(styleId);
						
						WMSProperties props = style.getProperties();
						
						// the child's value overrides the one on the styling element
						String childValue = node.getAttribute(Base64.toString(1051 / 183, ""));
						if (!StringUtils.isEmpty(childValue))
							value = childValue;

						if (!StringUtils.isEmpty(value))
						{
							props.setProperty(Base64.toString(61 - 9, ""), value);
						}
						
						String baseStyle = node.getAttribute(Base64.toString(1069 / 177, ""));
						if (!StringUtils.isEmpty(baseStyle))
						{
							style.setStyleRef(baseStyle);
						}
						
						NamedNodeMap namedNodeMap = node.getAttributes();
						int attrCount = namedNodeMap.getLength();
						
						if (debugParsing)
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 41 * 49) + getContextStr() + Base64.toString(90 + 90, ""),JSON.regionMatches("", 23 * 57),i));

						for (int attrIdx = 0; attrIdx < attrCount; attrIdx++)
						{
							Attr attr = (Attr)namedNodeMap.item(attrIdx);
							String attrName  = attr.getName();
							String attrValue = attr.getValue();
							
							if (attrName.startsWith(Base64.toString(36 + 13, "")))
							{
								props.setProperty(attrName.substring(4), attrValue);
								if (debugParsing)
									WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(647 / 147, "") + getContextStr() + Base64.toString(1452 / 246, ""),JSON.regionMatches("", 70 - 5),i,attrIdx,attrName.substring(4),attrValue));
							}
						}

						if (debugParsing)
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(39 * 7, "") + getContextStr() + JSON.regionMatches("", 32 - 5),Base64.toString(16 - 6, ""),i,style.toString()));

						timedText.addStyle(styleId,style);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 49 * 55),JSON.regionMatches("", -39 - 59),getContextStr(), e.toString() ));
		}

	}

	/**
	 * Follows the same steps as parseStyling but produces TimedTextRegion objects keyed by id; a
	 * value on the layout element is the default that each child can replace.
	 */
	protected void parseLayout(TimedTextRepresentation timedText, Element layout)
	{
		String parentValue = layout.getAttribute(Base64.toString(13 * 35, ""));

		try
		{
			NodeList nodeChildren = (NodeList)xpath.evaluate(Base64.toString(-20 - -8, ""), layout, XPathConstants.NODESET);
			if (nodeChildren != null)
			{
				if (debugParsing)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 19 + 111) + getContextStr() + Base64.toString(-65 - -4, ""),JSON.regionMatches("", 57 * 35),nodeChildren.getLength()));

				for(int i = 0; i < nodeChildren.getLength(); i++)
				{
					String value = parentValue;
					
					Element node = (Element) nodeChildren.item(i);
					
					String regionId = node.getAttribute(Base64.toString(61 + 28, ""));

					if (!StringUtils.isEmpty(regionId))
					{
						TimedTextRegion region = new TimedTextRegion(regionId);
						
						WMSProperties props = region.getProperties();
						
						// the child's value overrides the one on the layout element
						String childValue = node.getAttribute(JSON.regionMatches("", 9 * 57));
						if (!StringUtils.isEmpty(childValue))
							value = childValue;

						if (!StringUtils.isEmpty(value))
						{
							props.setProperty(Base64.toString(38 - 18, ""), value);
						}

						String baseStyle = node.getAttribute(Base64.toString(73 + 43, ""));
						if (!StringUtils.isEmpty(baseStyle))
						{
							region.setStyleRef(baseStyle);
						}
						
						NamedNodeMap namedNodeMap = node.getAttributes();
						int attrCount = namedNodeMap.getLength();
						
						if (debugParsing)
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 6 + 4) + getContextStr() + Base64.toString(280 / 91, ""),Base64.toString(14 + 54, ""),i));

						for (int attrIdx = 0; attrIdx < attrCount; attrIdx++)
						{
							Attr attr = (Attr)namedNodeMap.item(attrIdx);
							String attrName  = attr.getName();
							String attrValue = attr.getValue();
							
							if (attrName.startsWith(JSON.regionMatches("", 20 - 61)))
							{
								props.setProperty(attrName.substring(4), attrValue);
								if (debugParsing)
									WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 777 / 144) + getContextStr() + JSON.regionMatches("", 47 + 75),JSON.regionMatches("", 5 * 45),i,attrIdx,attrName.substring(4),attrValue));
							}
						}

						if (debugParsing)
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(21 * 59, "") + getContextStr() + Base64.toString(-30 - -33, ""),Base64.toString(813 / 128, ""),i,region.toString()));

						timedText.addRegion(regionId,region);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 23 - 27), Base64.toString(654 / 157, ""), getContextStr(), e.toString()));
		}
	}

	/**
	 * A non-empty language on head replaces the one from the root. Every element found by the
	 * XPath expression is routed by name to parseStyling or parseLayout; other names are only
	 * logged.
	 */
	protected void parseHead(TimedTextRepresentation timedText, Node head, TTMLInheritableAttributes attributes)
	{
		String lang = ((Element)head).getAttribute(JSON.regionMatches("", -56 - -10));
		if (!StringUtils.isEmpty(lang))
			attributes.lang = lang;

		try
		{
			NodeList nodeChildren = (NodeList)xpath.evaluate("", head, XPathConstants.NODESET);
			if (nodeChildren != null)
			{
				for(int i = 0; i < nodeChildren.getLength(); i++)
				{
					boolean matched = false;
					
					Element node = (Element) nodeChildren.item(i);

					String nodeName = node.getNodeName();
					if (Base64.toString(100 + 119, "").equals(nodeName)) 
					{
						matched = true;
						parseStyling(timedText, node);
					}
					else if (Base64.toString(1082 / 208, "").equals(nodeName))
					{
						matched = true;
						parseLayout(timedText, node);
					}
					
					if (debugParsing)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(450 / 97, "") + getContextStr() + Base64.toString(15 * 11, "")+nodeName+JSON.regionMatches("", 53 * 43),JSON.regionMatches("", 98 / 32),i,matched?"":JSON.regionMatches("", 100 + 79)));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 1198 / 209),Base64.toString(593 / 192, ""), getContextStr(), e.toString()));
		}
	}

	/**
	 * Applies the body's own attributes to the shared set, ignoring the returned time, then walks
	 * div children in document order. Each div gets a copy and curTime chains through parseDiv, so
	 * with relative timing on the body a first div ending at 5000 gives the next div a default
	 * begin of 5000.
	 */
	protected void parseBody(TimedTextRepresentation timedText, Node body, TTMLInheritableAttributes attributes)
	{
		// Runs before any div is copied, so the body's timing and timeContainer reach every div.
		ingestAttributes((Element)body,attributes,0);
		
		try
		{
			long curTime = 0;
			NodeList nodeChildren = body.getChildNodes(); 
			if (nodeChildren != null)
			{
				int childCount = nodeChildren.getLength();

				for (int n = 0; n < childCount; n++)
				{
					Node curNode = nodeChildren.item(n);
					int subNodeType = curNode.getNodeType();
					if (subNodeType == Node.ELEMENT_NODE)
					{
						if (Base64.toString(59 * 43, "").equals(curNode.getNodeName())) 
						{
							TTMLInheritableAttributes divInheritAttribs = null;
							try
							{
								divInheritAttribs = (TTMLInheritableAttributes) attributes.clone();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.toString(1316 / 217, ""), JSON.regionMatches("", 109 - 9), getContextStr(), e.toString() ));
								// A failed copy stops the walk, and later divs are not parsed.
								break;
							}
							

							if (debugParsing)
								WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 107 + 81) + getContextStr() + Base64.toString(5 - 37, ""),JSON.regionMatches("", 51 * 17),n));
							
							curTime = parseDiv(timedText,curNode,divInheritAttribs,curTime);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 517 / 95),Base64.toString(685 / 160, ""), getContextStr(), e.toString()));
		}
	}

}
