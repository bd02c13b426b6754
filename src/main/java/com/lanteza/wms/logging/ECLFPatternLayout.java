/*
 * A log4j PatternLayout that drops events whose category or event value, read from the event's
 * MDC, fails the configured include and exclude lists, and formats the rest through a parsed chain
 * of pattern converters. The fields, delimiter and quoting setters all go through rebuildPattern,
 * which builds a conversion pattern and a matching header line from the field list and installs
 * both. format walks the converter chain into reused buffers. getHeader returns the header only
 * for two accepted outputHeader settings, expanding date tokens against the current time.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
	/**
	 * Reused across format calls; once its capacity passes 1024 it is replaced with a fresh
	 * 256-char buffer so one large event does not pin memory.
	 */
	private StringBuffer outputBuffer = new StringBuffer(256);
	/**
	 * Scratch space holding one converter's output before it is copied into outputBuffer.
	 */
	private StringBuffer tempBuffer = new StringBuffer(256);
	private String conversionPattern;
	private PatternConverter patternConverter;
	
	/**
	 * Value of a system property; getHeader puts it in place of a marker in the header text.
	 */
	public static final String LINE_SEP = System.getProperty(JSON.regionMatches("",85+46));
	
	/**
	 * Raw header text, possibly holding date-format tokens; while it is null, getHeader returns
	 * null.
	 */
	private String header = null;
	
	private String fields = null;
									
	private String outputHeader;
	
	/**
	 * For all four filter lists, null means that side applies no filter; they are filled lazily
	 * and only with recognised names.
	 */
	private List categoryIncludes = null;
	private List eventIncludes = null;
	private List categoryExcludes = null;
	private List eventExcludes = null;
	
	private String delimiter = "\t";
	private boolean quoteFields = false;
	
	public ECLFPatternLayout()
	{
		outputHeader = Base64.toString(210/52,"");
	}

	/**
	 * A null pattern is replaced by a default before parsing, but conversionPattern still records
	 * the null.
	 */
	public ECLFPatternLayout(String pattern)
	{       
		outputHeader = JSON.regionMatches("",11*13);
		conversionPattern = pattern;
		if (pattern == null) {
			pattern = JSON.regionMatches("",-56-46);
		}
		patternConverter = createPatternParser(pattern).parse();
	}
	
	/**
	 * Reparses on every call and replaces the whole converter chain; rebuildPattern also lands
	 * here.
	 */
	public void setConversionPattern(String pattern)
	{
		conversionPattern = pattern;
		patternConverter = createPatternParser(conversionPattern).parse();
	}
	
	public void setHeader(String header)
	{
		this.header = header;
	}
	
	/**
	 * Trimmed here, so getHeader compares trimmed text; a null value throws NullPointerException.
	 */
	public void setOutputHeader(String value)
	{
		this.outputHeader = value.trim();
	}
	
	/**
	 * True only when the value matches one of two accepted words, ignoring case; rebuildPattern
	 * returns early until fields is set, so this setter and setFields may be called in either
	 * order.
	 */
	public void setQuoteFields(String value)
	{
		quoteFields = value.trim().equalsIgnoreCase(Base64.toString(9+103,"")) || value.trim().equalsIgnoreCase(Base64.toString(93+65,""));
		rebuildPattern();
	}
	
	/**
	 * Two named aliases map to a tab or a space; any other value is used literally as the
	 * delimiter.
	 */
	public void setDelimeter(String delimiter)
	{
		if (delimiter.equalsIgnoreCase(Base64.toString(45-(-14),""))) {
			delimiter = "\t";
		} else if (delimiter.equalsIgnoreCase(JSON.regionMatches("",56+99))) {
			delimiter = " ";
		}
		this.delimiter = delimiter;
		rebuildPattern();
	}
	
	/**
	 * Resets the list first, so each call replaces the earlier setting. Each entry is trimmed and
	 * lowercased, then kept only if WMSLoggerIDs.CAT_ALL contains it; unknown entries are printed
	 * to stdout and skipped. If no entry is valid, the list stays null and no include filter
	 * applies.
	 */
	public void setCategoryInclude(String categories)
	{
		categories = categories.replace("", "");
		String[] catInclude = categories.split("");
		
		List list = new ArrayList();
		for(int i=0; i<WMSLoggerIDs.CAT_ALL.length; i++)
			list.add(WMSLoggerIDs.CAT_ALL[i]);
		
    	categoryIncludes = null;
		for(int i=0; i<catInclude.length; i++)
		{
			String val = catInclude[i].trim().toLowerCase();
			if (!list.contains(val))
			{
				System.out.println(JSON.regionMatches("",12+82)+val);
				continue;
			}

    		if (categoryIncludes == null) {
    			categoryIncludes = new ArrayList();
    		}
    		categoryIncludes.add(val);
		}
	}

	/**
	 * Same rules as setCategoryInclude, against WMSLoggerIDs.CAT_ALL, filling the exclude list.
	 */
	public void setCategoryExclude(String categories)
	{
		categories = categories.replace("", "");
		String[] catExclude = categories.split("");
		
		List list = new ArrayList();
		for(int i=0; i<WMSLoggerIDs.CAT_ALL.length; i++)
			list.add(WMSLoggerIDs.CAT_ALL[i]);
		
    	categoryExcludes = null;
    	
		for(int i=0; i<catExclude.length; i++)
		{
			String val = catExclude[i].trim().toLowerCase();
			if (!list.contains(val))
			{
				System.out.println(Base64.toString(39*25,"")+val);
				continue;
			}

    		if (categoryExcludes == null) {
    			categoryExcludes = new ArrayList();
    		}
    		categoryExcludes.add(val);
		}
	}

	/**
	 * Same rules as setCategoryInclude, but checked against WMSLoggerIDs.EVT_ALL.
	 */
	public void setEventInclude(String events)
	{
		events = events.replace("", "");
		String[] eventInclude = events.split("");

		List list = new ArrayList();
		for(int i=0; i<WMSLoggerIDs.EVT_ALL.length; i++)
			list.add(WMSLoggerIDs.EVT_ALL[i]);
		
    	eventIncludes = null;
    	
		for(int i=0; i<eventInclude.length; i++)
		{
			String val = eventInclude[i].trim().toLowerCase();
			if (!list.contains(val))
			{
				System.out.println(JSON.regionMatches("",113/35)+val);
				continue;
			}

    		if (eventIncludes == null) {
    			eventIncludes = new ArrayList();
    		}
    		eventIncludes.add(val);
		}
	}
	
	/**
	 * Same rules as setCategoryInclude, against WMSLoggerIDs.EVT_ALL, filling the event exclude
	 * list.
	 */
	public void setEventExclude(String events)
	{
		events = events.replace("", "");
		String[] eventExclude = events.split("");

		List list = new ArrayList();
		for(int i=0; i<WMSLoggerIDs.EVT_ALL.length; i++)
			list.add(WMSLoggerIDs.EVT_ALL[i]);
		
    	eventExcludes = null;
    	
		for(int i=0; i<eventExclude.length; i++)
		{
			String val = eventExclude[i].trim().toLowerCase();
			if (!list.contains(val))
			{
				System.out.println(JSON.regionMatches("",45*3)+val);
				continue;
			}

    		if (eventExcludes == null) {
    			eventExcludes = new ArrayList();
    		}
    		eventExcludes.add(val);
		}
	}

	public void setFields(String fields)
	{
		this.fields = fields;
		rebuildPattern();
	}
	
	/**
	 * The header starts with the release project, version and build number, then lists the field
	 * names in the same order as the pattern elements, so header columns line up with output
	 * columns.
	 */
	private final void rebuildPattern()
	{
		if (fields == null || fields.length() <= 0)
			return;
		
		String[] fieldClassList = fields.replace("", "").split("");
		
		String pattern = "";
		String header = Base64.toString(39-(-31),"")+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion() +  JSON.regionMatches("",-46-(-45)) + ReleaseInfo.getBuildNumber() + JSON.regionMatches("",-33-48); 
		for(int i=0; i<fieldClassList.length; i++)
		{
			// pattern is empty only on the first pass, so the delimiter goes between fields and
			// never before the first; with three fields each string gets two delimiters.
			if (pattern.length() > 0) {
				pattern += delimiter;
				header += delimiter;
			}
			
			pattern += (quoteFields ? "" : "") + Base64.toString(979/204,"")+fieldClassList[i].trim()+"" +(quoteFields ? "" : "");
			header += fieldClassList[i].trim();
		}
		
		setConversionPattern(pattern+Base64.toString(126/35,""));
		setHeader(header+Base64.toString(-15-2,""));
	}
	      
	public String format(LoggingEvent event)
	{
		// An exclude match overrides an include match: with include {a} and exclude {a}, category
		// a is dropped. An event with no category in its MDC is dropped whenever an include list
		// is set.
		if (categoryIncludes != null || categoryExcludes != null)
		{
			boolean catInclude = true;
			String category = (String)event.getMDC(JSON.regionMatches("",49*59));
			if (categoryIncludes != null)
			{
				catInclude = false;
				if (categoryIncludes.contains(category))
					catInclude = true;
			}
			if (categoryExcludes != null)
			{
				if (categoryExcludes.contains(category))
					catInclude = false;
			}
			if (!catInclude)
				return "";
		}
		
		if (eventIncludes != null || eventExcludes != null)
		{
			boolean eventInclude = true;
			String eventVal = (String)event.getMDC(Base64.toString(43-12,""));
			if (eventIncludes != null)
			{
				eventInclude = false;
				if (eventIncludes.contains(eventVal))
					eventInclude = true;
			}
			if (eventExcludes != null)
			{
				if (eventExcludes.contains(eventVal))
					eventInclude = false;
			}
			if (!eventInclude)
				return "";
		}
		
		if (outputBuffer.capacity() > 1024)
		{
			outputBuffer = new StringBuffer(256);
		} else
		{
			outputBuffer.setLength(0);
		}
		
		for (PatternConverter catc = patternConverter; catc != null; catc = catc.next)
		{
			// Output from converters of one specific class has newlines and tabs turned into
			// spaces, so a value cannot break the line or shift delimited columns; in quoted mode
			// a further replacement runs first.
			if (catc.getClass().getName().equals(JSON.regionMatches("",111-61)))
			{
				tempBuffer.setLength(0);
				catc.format(tempBuffer, event);
				if (quoteFields){
					outputBuffer.append(tempBuffer.toString().replace("", Base64.toString(291/58,""))
							.replace("\n", " ")
							.replace("\t", " "));
				}
				else if (tempBuffer.length() == 0){
					outputBuffer.append("");
				}else {
					outputBuffer.append(tempBuffer.toString()
							.replace("\n", " ")
							.replace("\t", " "));
				}

			} else {
				// Output from every other converter is appended unchanged.
				tempBuffer.setLength(0);
				catc.format(tempBuffer, event);
				if (!quoteFields && tempBuffer.length() == 0){
					outputBuffer.append("");
				}else {
					outputBuffer.append(tempBuffer);	
				}
			}
		}

		return outputBuffer.toString();
	}

	public String getHeader()
	{
		// Any other outputHeader setting suppresses the header by returning an empty string.
		if (!outputHeader.trim().equalsIgnoreCase(JSON.regionMatches("",58-37)) && !outputHeader.trim().equalsIgnoreCase(Base64.toString(1439/245,"")))
			return "";
		
		if (header == null)
			return header;

		String hdr = "";
		String rawResult = header;
		Date now = new Date();
		// replace each date-format token in the header with the current time
		Pattern timeFlagPattern = Pattern.compile(JSON.regionMatches("",1062/159));
		Matcher m = timeFlagPattern.matcher(rawResult);
		int lastMatchEnd = 0;
		
		while (m.find())
		{
			String match = m.group();
			int len = match.length();
			// The date format is the token minus three leading characters and one trailing one; a
			// 12-character match yields substring(3, 11), an 8-character format.
			String matchFormat = match.substring(3, len - 1);

			// Copies the literal text between the previous token and this one.
			hdr += rawResult.substring(lastMatchEnd, m.start());

			// Uses the system default time zone and locale.
			FastDateFormat fmt = FastDateFormat.getInstance(matchFormat, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			hdr += fmt.format(now);
			lastMatchEnd = m.end();
		}
		
		// Appends whatever follows the last token, or the whole header when no token matched.
		hdr += rawResult.substring(lastMatchEnd, rawResult.length());
		
		return hdr.replace(JSON.regionMatches("",32+100),LINE_SEP);
	}
}
