package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

public class TimedTextReaderSCCTest
{
	private static short[] words(String line)
	{
		String[] tokens = line.split(" ");
		short[] data = new short[tokens.length];
		for (int i = 0; i < tokens.length; i++)
			data[i] = (short)Integer.parseInt(tokens[i], 16);
		return data;
	}

	@Test
	public void popOnCaptionFromSCCWords()
	{
		CEA608ToTimedTextConverter parser = new TimedTextReaderSCC().getParser();
		parser.processNext(new TimedTextCEA608(1000, 1000, words("9420 9420 94ae 94ae 9452 9452 97a1 97a1 c8e5 ecec ef80 9470 9470 57ef f2ec 6480")));
		parser.processNext(new TimedTextCEA608(1500, 1500, words("942c 942c 942f 942f")));
		parser.processNext(new TimedTextCEA608(4000, 4000, words("942c 942c")));
		parser.flush();
		List<TimedTextEntry> captions = parser.getPendingCaptions();
		assertEquals(1, captions.size());
		assertEquals("Hello\nWorld", captions.get(0).getText());
	}

	@Test
	public void rollUpCaptionsOnCarriageReturn()
	{
		CEA608ToTimedTextConverter parser = new TimedTextReaderSCC().getParser();
		parser.processNext(new TimedTextCEA608(0, 0, words("9425 9425 94ad 94ad 9470 9470 4f6e e580")));
		parser.processNext(new TimedTextCEA608(2000, 2000, words("94ad 94ad 54f7 ef80")));
		parser.processNext(new TimedTextCEA608(3000, 3000, words("94ad 94ad")));
		List<TimedTextEntry> captions = parser.getPendingCaptions();
		assertEquals(2, captions.size());
		assertEquals("One", captions.get(0).getText());
		assertEquals("Two", captions.get(1).getText());
		assertEquals(2000, captions.get(1).getStartTime());
	}

	@Test
	public void preambleOnRowsFiveToEightPositionsTheText()
	{
		// 1540 is the address of row 5: it is a control code, not the character '@'
		CEA608ToTimedTextConverter parser = new TimedTextReaderSCC().getParser();
		parser.processNext(new TimedTextCEA608(0, 0, words("9420 9420 1540 1540 c8e9 942f 942f")));
		List<TimedTextEntry> captions = parser.getPendingCaptions();
		assertEquals(1, captions.size());
		assertEquals("Hi", captions.get(0).getText());
	}

	// the parser's display memory after the given caption words
	private static CEA608DisplayMemory displayMemoryAfter(String codes) throws Exception
	{
		CEA608ToTimedTextConverter parser = new TimedTextReaderSCC().getParser();
		parser.processNext(new TimedTextCEA608(0, 0, words(codes)));
		Field field = CEA608ToTimedTextConverter.class.getDeclaredField("displayMemory");
		field.setAccessible(true);
		return (CEA608DisplayMemory)field.get(parser);
	}

	@Test
	public void midrowWhiteUnderlineSetsUnderlineNotItalics() throws Exception
	{
		CEA608DisplayMemory memory = displayMemoryAfter("9420 9420 91a1 91a1");
		assertTrue(memory.underline);
		assertFalse(memory.italics);
	}

	@Test
	public void midrowItalicsSetsItalicsNotUnderline() throws Exception
	{
		CEA608DisplayMemory memory = displayMemoryAfter("9420 9420 91ae 91ae");
		assertTrue(memory.italics);
		assertFalse(memory.underline);
	}
}
