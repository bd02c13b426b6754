package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CEA608RoundTripTest
{
	private static short withParity(short command)
	{
		int hi = ClosedCaptionCEA608Utils.calcParity((byte)(command >> 8)) & 0xFF;
		int lo = ClosedCaptionCEA608Utils.calcParity((byte)command) & 0xFF;
		return (short)((hi << 8) | lo);
	}

	private static List<TimedTextEntry> decode(List<TimedTextCEA608> captions)
	{
		CEA608ToTimedTextConverter decoder = new CEA608ToTimedTextConverter();
		for (TimedTextCEA608 caption : captions)
		{
			// the parity bits are set the way the HTTP streamer sets them when it writes the SEI message
			short[] commands = new short[caption.getCEA608Commands().length];
			for (int i = 0; i < commands.length; i++)
				commands[i] = withParity(caption.getCEA608Commands()[i]);
			decoder.processNext(new TimedTextCEA608(caption.getStartTime(), caption.getEndTime(), commands));
		}
		decoder.flush();
		return decoder.getPendingCaptions();
	}

	@Test
	public void textConvertsToCEA608AndBack()
	{
		List<TimedTextEntry> entries = new ArrayList<TimedTextEntry>();
		entries.add(new TimedTextEntry(1000, 3000, "Hello world"));
		entries.add(new TimedTextEntry(4000, 6000, "Second caption, two lines<br/>of text"));

		TimedTextToCEA608Converter encoder = new TimedTextToCEA608Converter();
		List<TimedTextCEA608> captions = encoder.convertTextCaptionsToCEA608(null, "eng", entries);

		List<TimedTextEntry> decoded = decode(captions);
		assertEquals(2, decoded.size());
		assertEquals("Hello world", decoded.get(0).getText());
		assertEquals(1000, decoded.get(0).getStartTime());
		assertEquals("Second caption, two lines\nof text", decoded.get(1).getText());
		assertEquals(4000, decoded.get(1).getStartTime());
	}

	@Test
	public void longLineWrapsAndOddLengthIsPadded()
	{
		List<TimedTextEntry> entries = new ArrayList<TimedTextEntry>();
		entries.add(new TimedTextEntry(0, 2000, "abcdefghij klmnopqrst uvwxyz 0123456789 odd"));

		TimedTextToCEA608Converter encoder = new TimedTextToCEA608Converter();
		List<TimedTextCEA608> captions = encoder.convertTextCaptionsToCEA608(null, "eng", entries);

		List<TimedTextEntry> decoded = decode(captions);
		assertEquals(1, decoded.size());
		assertEquals("abcdefghij klmnopqrst uvwxyz\n0123456789 odd", decoded.get(0).getText());
	}

	@Test
	public void extendedCharacterReplacesItsFallback()
	{
		List<TimedTextEntry> entries = new ArrayList<TimedTextEntry>();
		entries.add(new TimedTextEntry(0, 1000, "\u00C9t\u00E9 \u00DCber s\u00ED"));

		TimedTextToCEA608Converter encoder = new TimedTextToCEA608Converter();
		List<TimedTextEntry> decoded = decode(encoder.convertTextCaptionsToCEA608(null, "eng", entries));
		assertEquals("\u00C9t\u00E9 \u00DCber s\u00ED", decoded.get(0).getText());
	}

	@Test
	public void badParityIsRejected()
	{
		short rcl = withParity(ClosedCaptionCEA608Utils.CONTROLCODES_RCL[0]);
		assertTrue(ClosedCaptionCEA608Utils.checkParity(rcl));
		assertFalse(ClosedCaptionCEA608Utils.checkParity((short)(rcl ^ 0x0100)));
		assertEquals((byte)0x94, ClosedCaptionCEA608Utils.calcParity((byte)0x14));
		assertEquals((byte)0x20, ClosedCaptionCEA608Utils.calcParity((byte)0x20));
	}

	@Test
	public void preambleAddressCodeRowsAndIndent()
	{
		// row 5 (0x15 0x40) and row 15 with indent 4, underlined (0x14 0x73)
		PreambleAddressCode pac = CEA608ToTimedTextConverter.getPreambleAddressCode((short)0x1540);
		assertEquals(5, pac.row);
		pac = CEA608ToTimedTextConverter.getPreambleAddressCode((short)0x1473);
		assertEquals(15, pac.row);
		assertEquals(4, pac.column);
		assertTrue(pac.underline);
		pac = CEA608ToTimedTextConverter.getPreambleAddressCode((short)0x1D40);
		assertEquals(5, pac.row);
		assertEquals(1, pac.channel);
	}
}
