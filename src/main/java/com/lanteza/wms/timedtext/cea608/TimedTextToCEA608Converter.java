/*
 * Turns a list of timed text entries into CEA-608 pop-on caption commands. Each entry's text is
 * stripped of HTML, wrapped to charsPerLine, and packed two bytes per short after row preamble
 * codes. Clear-display commands are inserted wherever one entry ends before the next starts, and
 * once more after the last entry. Channel and color index the code tables in
 * ClosedCaptionCEA608Utils, so they must stay within those tables' bounds. init reads color, line
 * width and character set from the application's timed text properties.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Converts a list of timed text entries into a List of TimedTextCEA608 instances.
 */
public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter
{
	private static final Class<TimedTextToCEA608Converter> loggerClass = TimedTextToCEA608Converter.class;
	
	/**
	 * Indexes every per-channel control code table and is not read from properties; it changes
	 * only through setChannel.
	 */
	protected int channel = 0;
	
	protected int charsPerLine = 31;
	/**
	 * Selects the row of COL0_LOWBYTE that is ORed into each row preamble.
	 */
	protected int color = 0;
	protected String characterSet = JSON.regionMatches("", 68 + 16);

	protected TimedTextMediaReaderContext ctx;
	
	public TimedTextToCEA608Converter()
	{
		super();
	}

	/**
	 * Reads properties in order; if one read throws, the fields read before it keep their new
	 * values and the rest keep their previous ones.
	 */
	public void init(TimedTextMediaReaderContext ctx)
	{
		this.ctx = ctx;
		
        try
        {
			WMSProperties cc608Props = ctx.appInstance.getTimedTextProperties();
			
			color = cc608Props.getPropertyInt(Base64.toString(171 / 33, ""), color);
			charsPerLine = cc608Props.getPropertyInt(JSON.regionMatches("", 18 + 47), charsPerLine);
			characterSet = cc608Props.getPropertyStr(Base64.toString(-35 - 48, ""), characterSet);
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 821 / 165), JSON.regionMatches("", 30 + 90), e.getMessage()), e);
        }
	}
	
	public int getChannel()
	{
		return channel;
	}

	public void setChannel(int channel)
	{
		this.channel = channel;
	}

	public int getCharsPerLine()
	{
		return charsPerLine;
	}

	public void setCharsPerLine(int charsPerLine)
	{
		this.charsPerLine = charsPerLine;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public String getCharacterSet()
	{
		return characterSet;
	}

	public void setCharacterSet(String characterSet)
	{
		this.characterSet = characterSet;
	}

	/**
	 * Convert all the TimedTextEntry instances in the given list into TimedTextCEA608 instances.
	 * 
	 * @param timedText the TimedTextRepresentation that representing the entire file
	 * @param language the identifier for the language that will be converted to CC608
	 * @param timedTextEntries the List of TimedTextEntry instances
	 * @return the list of TimedTextCEA608 instances
	 */
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation timedText, String language, List<TimedTextEntry> timedTextEntries)
	{
		List<TimedTextCEA608> result = new ArrayList<TimedTextCEA608>();
		
		if (timedTextEntries == null || timedTextEntries.isEmpty())
			return result;
		
		// -1 marks "no previous entry", so no clear command comes before the first caption.
		long lastEndTime = -1;
		
		for (TimedTextEntry tte : timedTextEntries)
		{
			// A clear command is added only when there is a real gap: for entries 1000–2000 and
			// 3000–4000 the output is entry, clear at 2000, entry, clear at 4000. An entry
			// starting exactly at 2000 would get no clear in between.
			if (lastEndTime != -1 && lastEndTime < tte.getStartTime())
			{
				result.add(createClearCaption(lastEndTime));
			}
			
			result.add(convertEntry(tte));
			
			lastEndTime = tte.getEndTime();
		}
		
		result.add(createClearCaption(lastEndTime));
		
		return result;
	}
	
	/**
	 * Both times come from the entry; the text is wrapped into lines and encoded with the current
	 * character set and channel.
	 */
	private final TimedTextCEA608 convertEntry(TimedTextEntry tte)
	{
		String text = tte.getText();
		
		List<String> textLines = wrapTextLines(text);
		
		short[] data = encodeCaptionData(textLines, characterSet, channel);
		
		if (ArrayUtils.isEmpty(data))
			return null;
		else
			return new TimedTextCEA608(tte.getStartTime(), tte.getEndTime(), data);
	}
	
	
	/**
	 * HTML breaks split the text first, so each break starts a new caption line before width
	 * wrapping is applied.
	 */
	private final List<String> wrapTextLines(String inputText)
	{
		List<String> lines = new ArrayList<String>();
		
		List<String> blocks = TimedTextConversionUtils.breakOnHtmlBreaks(inputText);
		
        for (String block : blocks)
        {
        	block = TimedTextConversionUtils.removeHtml(block);
        	List<String> textLines = TimedTextConversionUtils.breakTextIntoLines(block, charsPerLine);
        	lines.addAll(textLines);
        }
		
		return lines;
	}
	                              
	/**
	 * Sends the ENM and EDM codes for the channel, with start and end both at the given time.
	 */
	private final TimedTextCEA608 createClearCaption(long startTime)
	{   
	   	short[] data = new short[2];
	
	   	data[0] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]; 
	   	data[1] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];
	   	
	   	return new TimedTextCEA608(startTime, startTime, data);
	}
	                             
	/**
	 * Builds the command sequence: ENM and RCL, then a column preamble, then for each line a row
	 * preamble, a BAS code and the packed text bytes, then EDM and EOC at the end.
	 */
	private final short[] encodeCaptionData(List<String> cipherLines, String characterSet, int channel)
	{
		short[] recipherData = null;
		int headerLength = 3;
		int baseLength = 2;				//space for the line control codes
		int endOfCaptionlength = 2;
		
        int  textLengthInBytes = countCaptionBytes(cipherLines, characterSet, channel);
		// For lines "AB" and "C", countCaptionBytes gives 4, so the length is 3 + 2*2 + 4/2 + 2 =
		// 11. That matches 3 header words, 3 words per line and 2 closing words.
		int length = headerLength + baseLength * cipherLines.size() + textLengthInBytes / 2 + endOfCaptionlength;
	  
		int captionRows = 15;
		int captionCols = 0;
		
		recipherData = new short[length]; 
		
		int j = 0;
	   
		recipherData[j] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel];   
		j++;                                              
		recipherData[j] = ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel];  
		j++;                                             
		recipherData[j] = (short) (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][captionCols] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][captionCols]);
		j++;

		// Lines are bottom-aligned in the 15 rows: two lines go to rows 13 and 14. Only the first
		// 15 lines are written.
		int start = captionRows - cipherLines.size();
		if (start < 0) start = 0;

		int empty = 0;
		for (int i = 0; i < Math.min(cipherLines.size(), captionRows); i++)
		{
			recipherData[j] = (short)(0xffff & (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][start+i] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][start+i]));
			j++;                                              
			recipherData[j] = ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0];
			j++;
			
			String line = cipherLines.get(i);
	        
			empty = 0;
			
			for (int k = 0; k < line.length(); k++)
			{	
				byte[] byteArray = encodeChar(line, k, characterSet, channel);
				
				for(int q = 0; q < byteArray.length; q++)
				{
					// A byte below 0x20 may not start in a low half. If one arrives there, the low
					// half is padded with 0x80 and the byte moves to the next short.
					if ((byteArray[q] & 0xff) < 0x20 && (empty % 2) > 0)
					{		
						recipherData[j] |= 0x80;
						empty++;
						j++;
					}
	    	
                  // empty counts the bytes written so far on the current line. An even count puts
                  // the byte into the high half; an odd count ORs it into the low half and
                  // advances. "AB" packs to 0x4142.
                  if (empty % 2 <= 0)
                  {
                       recipherData[j] = (short)byteArray[q];
                       empty++;
                       recipherData[j] <<= 8;
                  }
                  else
                  {
                       recipherData[j] |= byteArray[q];
                       empty++;
                       j++;
                  }
               }
			}
			// An odd-length line gets 0x80 in the last low half, so "C" becomes 0x4380 and each
			// line ends on a short boundary.
			if (empty % 2 > 0)
			{
				recipherData[j] |= 0x80;
				j++;
			}	
	   
	     }
	  
	   recipherData[j] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];   
	   j++;                                              
	   recipherData[j] = ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel]; 
	   j++;
	   
	   return recipherData;
 }

 private final byte[] encodeChar(String captionText, int captionOffset, String characterSet, int channel)
 {
	return ClosedCaptionCEA608Utils.charUTF8ToCAE608(captionText, captionOffset, characterSet, channel);
 }                                                        
                                             
    
	/**
	 * Follows the same padding rules as encodeCaptionData and rounds each line up to an even byte
	 * count, so the array it sizes matches what is written.
	 */
	private final int countCaptionBytes(List<String> cipherLines, String characterSet, int channel)
	{
		int result = 0;
	    
		for (String line : cipherLines)
		{	
			int bytesAdded = 0;
			
			for (int i = 0; i < line.length(); i++)
			{
				byte[] byteArray = encodeChar(line, i, characterSet, channel);
				
				for(int j = 0; j < byteArray.length; j++)
				{
					if ((byteArray[j] & 0xff) < 0x20 && (bytesAdded % 2) > 0) 
						bytesAdded++;
	            
					bytesAdded++;
				}
			}
	        
			if ((bytesAdded % 2) > 0)
				bytesAdded++;
	        
			result += bytesAdded;
		}

		return result;
	}

}
