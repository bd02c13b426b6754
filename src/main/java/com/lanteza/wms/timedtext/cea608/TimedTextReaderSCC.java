/*
 * Parses an SCC caption file into a TimedTextRepresentation that holds one language rendition.
 * init opens the file through a random access reader. hasValidContents checks only the file's
 * start for a marker line. getTimedText reads the whole file once, line by line. Each caption line
 * becomes a timecode plus a list of 16-bit codes, which is fed to a CEA608ToTimedTextConverter.
 * That converter is flushed at the end, and its pending captions go into the rendition. The
 * converter, representation and rendition are instance fields, so one reader instance parses one
 * file.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSCC extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderSCC> loggerClass = TimedTextReaderSCC.class;
	
	/**
	 * Stays null until readTimedText gets past its size and read checks; getTimedText uses null to
	 * mean "not read yet".
	 */
	protected TimedTextRepresentation timedText = null;	
	protected TimedTextLanguageRendition rendition;
	
	/**
	 * Receives every caption line in file order and keeps state between calls, so lines must reach
	 * it in sequence before flush.
	 */
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();
	
	public TimedTextReaderSCC()
	{
		super();
	}
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaName, String basePath, String mediaType)
	{		
		super.init(appInstance, stream, mediaName, basePath, mediaType);
		
		// Without an application instance, undefinedLanguageId and debugParsing keep their
		// defaults.
		if(appInstance != null)
		{
			WMSProperties cap608Props = this.appInstance.getTimedTextProperties();
			
			undefinedLanguageId = cap608Props.getPropertyStr(Base64.toString(36 - 53, ""), undefinedLanguageId);
			debugParsing = cap608Props.getPropertyBoolean(Base64.toString(756 / 151, ""), debugParsing);
		}		
		
		// Uses randomAccessReaderClass as it is when init runs, so setProperties must come before
		// init to change the reader type.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);        
        this.contextStr = appInstance.getContextStr() + "" + mediaType;
	}

	/**
	 * Reads the random access reader class and the maximum file length from the given properties.
	 * 
	 * @param props properties to read from
	 */
	public void setProperties(WMSProperties props)
	{
		randomAccessReaderClass = props.getPropertyStr(JSON.regionMatches("", 81 - 24), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(Base64.toString(1131 / 165, ""), maxFileLength);
	}
	
	/**
	 * Returns false when the reader is closed, the file exceeds maxFileLength, a short read occurs
	 * or an exception is thrown; otherwise true only if some line in the sampled bytes starts with
	 * the marker string.
	 */
	public boolean hasValidContents()
	{
		if (!isOpen())
			return false;

		boolean isValidContent = false;
		
		try
		{
			long length = fileStream.length();
			
			if (length > maxFileLength)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.toString(31 * 35, "") + getContextStr() + Base64.toString(13 * 17, "") + length + "" + maxFileLength);
				
				return isValidContent;
			}
			
			// Samples at most the first 1000 bytes, so the marker must appear within that range to
			// be found.
			int maxSize = Math.min(1000, (int)fileStream.length());
				
			byte dt[] = new byte[maxSize];
			
			fileStream.seek(0);
			
			int numRead = fileStream.read(dt, 0, maxSize);
			// A partial read is treated as invalid rather than retried.
			if(numRead != dt.length)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.toString(16 - 41, "") + getContextStr() + JSON.regionMatches("", 117 - 14) + numRead + JSON.regionMatches("", 126 - 113) + dt.length);
				return isValidContent;
			}
			
			ByteArrayInputStream dis = new ByteArrayInputStream (dt);
			BufferedReader br = new BufferedReader(new InputStreamReader(dis));

			String line;
			
			while((line = br.readLine()) != null)
			{
				if(line.startsWith(JSON.regionMatches("", 79 - 71)))
				{
					isValidContent = true;
					break;
				}
			}
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 1109 / 237) + getContextStr() + JSON.regionMatches("", 20 + 57) + e.toString());
		}
		
		return isValidContent;
	}
	
	/**
	 * Reads lazily. An early return in readTimedText leaves timedText null, so the next call tries
	 * again. Once the representation has been created, later calls return it as is, even if
	 * parsing stopped partway.
	 */
	public TimedTextRepresentation getTimedText()
	{
		if (timedText == null)
		{
			readTimedText();
		}
	
		return timedText;
	}
	
	/**
	 * Loads the whole file into one byte array after the size check, so maxFileLength also bounds
	 * the memory used.
	 */
	protected void readTimedText()
	{
		if (!isOpen())
			return;
		
		try
		{
			long length = fileStream.length();
			
			if (length > maxFileLength)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.toString(-11 - 39, "") + getContextStr() + Base64.toString(-41 - 9, "") + length + "" + maxFileLength);
				return;
			}
			
			byte dt[] = new byte[(int)fileStream.length()];
			
			fileStream.seek(0);
			
			int numRead = fileStream.read(dt, 0, dt.length);
			if(numRead != dt.length)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 619 / 137) + getContextStr() + JSON.regionMatches("", 59 * 47) + numRead + Base64.toString(1274 / 223, "") + dt.length);
				return;
			}
		
			// Created before the line loop because readProperty writes into its property map.
			timedText = new TimedTextRepresentation(JSON.regionMatches("", -60 - -5));
			timedText.setSourceType(JSON.regionMatches("", 7 * 25));

			// Every caption in the file goes into a single rendition keyed by undefinedLanguageId.
			rendition = new TimedTextLanguageRendition(undefinedLanguageId);
			timedText.addLanguageRendition(undefinedLanguageId, rendition);
			
			ByteArrayInputStream dis = new ByteArrayInputStream (dt);
			BufferedReader br = new BufferedReader(new InputStreamReader(dis));

			String line;
			
			// Property lines are matched first by their prefix, blank or whitespace-only lines are
			// skipped, and every other line is treated as a caption line.
			while((line = br.readLine()) != null)
			{
				
				if(line.startsWith(Base64.toString(18 + 4, "")))
				{
					this.readProperty(line);
				}
				else if (StringUtils.isEmpty(line) || StringUtils.isWhitespace(line))
				{
					// skip blank lines
				}
				else
				{
					processCaptionLine(line);
				}	
			}
			
			// Flushing before collecting pending captions lets the converter emit whatever it
			// still holds from the last lines.
			parser.flush();
			
			rendition.addTimedText(parser.getPendingCaptions());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 27 * 37) + getContextStr() + Base64.toString(240 / 36, "") + e.toString());
		}
	}
	
	/**
	 * Ignores the line unless its trimmed form starts with the required prefix. Otherwise it
	 * removes every occurrence of the search string, trims again and stores the rest in the
	 * representation's properties.
	 */
	private final void readProperty(String line)
	{
		try
		{
			line = line.trim();
			if(!line.startsWith(Base64.toString(871 / 217, "")))
				return;
			
			line = line.replace(Base64.toString(27 * 39, ""), "");
			line = line.trim();
			
			timedText.getProperties().put(JSON.regionMatches("", 3 * 21), line);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.toString(21 - 10, "") + getContextStr() + Base64.toString(526 / 98, "") + line + JSON.regionMatches("", 367 / 100) + e.toString());
		}
	}
	
	private final void processCaptionLine(String line)
	{
		if(debugParsing)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 21 * 3), JSON.regionMatches("", 41 * 21), contextStr , line));	  
		
		// The limit of 2 splits only at the first separator, so the code part can still contain
		// further separators; a line with no separator is dropped.
		String frame[] = line.split(Base64.toString(111 - 78, ""), 2);
		
		if(frame.length > 1)
		{
			long timeCode = parseClockValue(frame[0].trim());
			short data[] = parseControlCodes(frame[1].trim());
			
			
			// Start and end time are both the line's timecode; the converter works out how long
			// captions stay on screen.
			parser.processNext(new TimedTextCEA608(timeCode, timeCode, data));
		}
	}

	/**
	 * Returns null for an empty line, for any token whose length is not 4, or for a token that is
	 * not hex. So one bad token discards the whole line's codes.
	 */
	private final short[] parseControlCodes(String line)
	{
		if (StringUtils.isEmpty(line))
			return null;
		
		String[] tokens = line.split(JSON.regionMatches("", 101 - 39));
		short[] data = new short[tokens.length];
		
		int i = 0;
		
		for (String token : tokens)
		{
			if (token.length() == 4)
			{
				// Each token is read as hex and cast to short, keeping all 16 bits: "9420" parses
				// to 0x9420, which is stored as a negative short.
				try{data[i++] = (short)Integer.parseInt(token.substring(0, 4), 16);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 74 - 37), JSON.regionMatches("", 25 * 35), getContextStr(), e.toString(), line, token));	  
					return null;
				}
			}
			else
				return null;
		}
		
		return data;		
	}
	
	/**
	 * Converts a timecode to milliseconds. It returns 0 for null or empty input and -1 when any
	 * field is not a number.
	 */
	public static long parseClockValue(String timeStr)
	{
		if (timeStr == null || timeStr.length() <= 0)
			return 0;

		long milliSec = 0;
		String[] tokens = timeStr.split(Base64.toString(51 * 7, ""));
		
		try
		{
			if (tokens.length > 0)
			{
				// Fields are read from the end, so a shorter timecode drops its leading units.
				// With four fields "01","02","03","15" the result is 3600000 + 120000 + 3000 + 500
				// = 3723500. Fields before the fourth from the end match no case and are ignored.
				for (int i = tokens.length - 1; i >= 0; i--)
				{
					switch (tokens.length - 1 - i)
					{
					// frames (30 per second)
					case 0:
						
						int frames = Integer.parseInt(tokens[i]);

						// Frames are converted at 30 per second, so 15 frames adds 500 ms. A value
						// of 0 or 31 and above adds nothing.
						if (frames > 0 && frames < 31)
							milliSec += (long) (((double) frames / 30) * 1000);
						
						break;

					// seconds
					case 1:
						
						// A value with a leading dot is added directly as milliseconds (".250"
						// adds 250). Otherwise the whole part counts as seconds, and up to three
						// digits after the dot are added as a raw millisecond count.
						int dotPos = tokens[i].indexOf('.');
					
						if (dotPos < 0)
							milliSec += Long.parseLong(tokens[i]) * 1000;
						else if (dotPos == 0)
							milliSec += Long.parseLong(tokens[i].substring(1));
						else
						{
							milliSec += Long.parseLong(tokens[i].substring(0, dotPos)) * 1000;
							
							String milli = tokens[i].substring(dotPos + 1);
							if (milli.length() > 3)
								milli = milli.substring(0, 3);
							
							if (!StringUtils.isEmpty(milli))
								milliSec += Long.parseLong(milli);
						}
						break;

					// minutes
					case 2:

						milliSec += Long.parseLong(tokens[i]) * 1000 * 60;						
						break;
						
					// hours
					case 3:
						
						milliSec += Long.parseLong(tokens[i]) * 1000 * 60 * 60;						
					}
				}
			}
		}
		catch(NumberFormatException nfe)
		{
			milliSec = -1;
		}
		
		return milliSec;
	}
		
	public CEA608ToTimedTextConverter getParser()
	{
		return this.parser;
	}
}
