/*
 * Static helpers and tables for CEA-608 closed captions: parity bits, control and preamble codes,
 * and mapping between CEA-608 character codes and Java characters in both directions. The static
 * block builds the preamble tables and the basic character table when the class loads, before any
 * method runs. The special and extended character strings are indexed by the second byte of a
 * two-byte code.
 */
package com.lanteza.wms.timedtext.cea608;

import java.text.Normalizer;

public class ClosedCaptionCEA608Utils
{
	// ATSC A/53 user data: T.35 country code, provider code, user identifier GA94
	public static final byte[] SEI_STARTCODE = {(byte)0xB5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34};

	// control codes (7-bit, without parity) for data channel 1 and 2
	public static final short[] CONTROLCODES_RCL = {0x1420, 0x1C20};
	public static final short[] CONTROLCODES_EDM = {0x142C, 0x1C2C};
	public static final short[] CONTROLCODES_ENM = {0x142E, 0x1C2E};
	public static final short[] CONTROLCODES_EOC = {0x142F, 0x1C2F};

	public static final short[] CONTROLCODES_BWO = {0x1020, 0x1820};
	public static final short[] CONTROLCODES_BWS = {0x1021, 0x1821};
	public static final short[] CONTROLCODES_BGO = {0x1022, 0x1822};
	public static final short[] CONTROLCODES_BGS = {0x1023, 0x1823};
	public static final short[] CONTROLCODES_BBO = {0x1024, 0x1824};
	public static final short[] CONTROLCODES_BBS = {0x1025, 0x1825};
	public static final short[] CONTROLCODES_BCO = {0x1026, 0x1826};
	public static final short[] CONTROLCODES_BCS = {0x1027, 0x1827};
	public static final short[] CONTROLCODES_BRO = {0x1028, 0x1828};
	public static final short[] CONTROLCODES_BRS = {0x1029, 0x1829};
	public static final short[] CONTROLCODES_BYO = {0x102A, 0x182A};
	public static final short[] CONTROLCODES_BYS = {0x102B, 0x182B};
	public static final short[] CONTROLCODES_BMO = {0x102C, 0x182C};
	public static final short[] CONTROLCODES_BMS = {0x102D, 0x182D};
	public static final short[] CONTROLCODES_BAO = {0x102E, 0x182E};
	public static final short[] CONTROLCODES_BAS = {0x102F, 0x182F};
	public static final short[] CONTROLCODES_BT = {0x172D, 0x1F2D};
	public static final short[] CONTROLCODES_FA = {0x172E, 0x1F2E};
	public static final short[] CONTROLCODES_FAU = {0x172F, 0x1F2F};

	// preamble address codes, indent 0: first byte by channel and row (rows 1 to 15)
	private static final int[] PAC_ROW_HIBYTE = {0x11, 0x11, 0x12, 0x12, 0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x10, 0x13, 0x13, 0x14, 0x14};
	private static final int[] PAC_ROW_LOWBYTE = {0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x40, 0x60, 0x40, 0x60};

	// second byte by color (white, green, blue, cyan, red, yellow, magenta, white italics) and row
	public static final short[][] COL0_HIBYTE = new short[2][15];
	/**
	 * Filled in the static block, where COL0_HIBYTE entries are already shifted into the high
	 * byte, so ORing one with a COL0_LOWBYTE entry gives the whole 16-bit code.
	 */
	public static final short[][] COL0_LOWBYTE = new short[8][15];

	// basic character set codes 0x20-0x7F that differ from ASCII
	private static final char[] BASIC_CHARS = new char[96];

	// special characters 0x11 0x30-0x3F
	private static final String SPECIAL_CHARS = "\u00AE\u00B0\u00BD\u00BF\u2122\u00A2\u00A3\u266A\u00E0\u00A0\u00E8\u00E2\u00EA\u00EE\u00F4\u00FB";
	// extended characters 0x12 0x20-0x3F and 0x13 0x20-0x3F
	private static final String EXTENDED_CHARS_12 = "\u00C1\u00C9\u00D3\u00DA\u00DC\u00FC\u2018\u00A1*\u2019\u2014\u00A9\u2120\u2022\u201C\u201D\u00C0\u00C2\u00C7\u00C8\u00CA\u00CB\u00EB\u00CE\u00CF\u00EF\u00D4\u00D9\u00F9\u00DB\u00AB\u00BB";
	private static final String EXTENDED_CHARS_13 = "\u00C3\u00E3\u00CD\u00CC\u00EC\u00D2\u00F2\u00D5\u00F5{}\\^_|~\u00C4\u00E4\u00D6\u00F6\u00DF\u00A5\u00A4\u00A6\u00C5\u00E5\u00D8\u00F8\u250C\u2510\u2514\u2518";

	static
	{
		// For row index 1 on the second channel: (0x11 | 0x08) << 8 = 0x1900, and color 2 gives
		// 0x60 | 0x04 = 0x64, so the code is 0x1964.
		for (int row = 0; row < 15; row++)
		{
			for (int channel = 0; channel < 2; channel++)
				COL0_HIBYTE[channel][row] = (short)((PAC_ROW_HIBYTE[row] | (channel << 3)) << 8);
			for (int color = 0; color < 8; color++)
				COL0_LOWBYTE[color][row] = (short)(PAC_ROW_LOWBYTE[row] | (color << 1));
		}

		// Starts as the identity mapping from code 0x20 + i to the same char, then replaces the
		// entries that differ.
		for (int i = 0; i < BASIC_CHARS.length; i++)
			BASIC_CHARS[i] = (char)(0x20 + i);
		BASIC_CHARS[0x2A - 0x20] = '\u00E1';
		BASIC_CHARS[0x5C - 0x20] = '\u00E9';
		BASIC_CHARS[0x5E - 0x20] = '\u00ED';
		BASIC_CHARS[0x5F - 0x20] = '\u00F3';
		BASIC_CHARS[0x60 - 0x20] = '\u00FA';
		BASIC_CHARS[0x7B - 0x20] = '\u00E7';
		BASIC_CHARS[0x7C - 0x20] = '\u00F7';
		BASIC_CHARS[0x7D - 0x20] = '\u00D1';
		BASIC_CHARS[0x7E - 0x20] = '\u00F1';
		BASIC_CHARS[0x7F - 0x20] = '\u2588';
	}

	/**
	 * Sets bit 7 when the low seven bits have an even count of ones, so the result always has odd
	 * parity: 0x41 has two ones and becomes 0xC1, while 0x20 has one and stays 0x20.
	 */
	public static byte calcParity(byte b)
	{
		int value = b & 0x7F;
		return (byte)((Integer.bitCount(value) % 2) == 0 ? (value | 0x80) : value);
	}

	/**
	 * True only when both bytes of the command have an odd count of ones, as calcParity produces.
	 */
	public static boolean checkParity(short command)
	{
		return (Integer.bitCount((command >> 8) & 0xFF) % 2) == 1 && (Integer.bitCount(command & 0xFF) % 2) == 1;
	}

	public static Character cea608CharToCharUTF8(short c)
	{
		// The parity bit is dropped first; codes below 0x20 are control bytes and give null.
		int code = c & 0x7F;
		if (code < 0x20)
			return null;
		return Character.valueOf(BASIC_CHARS[code - 0x20]);
	}

	public static Character cea608ExtendedCharacterToUTF8(short command)
	{
		// Masking with 0x7700 drops the parity bits and the 0x08 channel bit, so both channels map
		// alike: 0x1931 gives c1 0x11 and c2 0x31, the second special character.
		int c1 = (command & 0x7700) >> 8;
		int c2 = command & 0x7F;
		if (c1 == 0x11 && c2 >= 0x30 && c2 <= 0x3F)
			return Character.valueOf(SPECIAL_CHARS.charAt(c2 - 0x30));
		if (c1 == 0x12 && c2 >= 0x20 && c2 <= 0x3F)
			return Character.valueOf(EXTENDED_CHARS_12.charAt(c2 - 0x20));
		if (c1 == 0x13 && c2 >= 0x20 && c2 <= 0x3F)
			return Character.valueOf(EXTENDED_CHARS_13.charAt(c2 - 0x20));
		return null;
	}

	/**
	 * Returns one byte for a basic character and two for a special one. An extended character gets
	 * three: a fallback byte followed by its two-byte code. Anything else gets a single fallback
	 * byte. Channel 0 leaves the channel bit clear; any other value sets 0x08.
	 */
	public static byte[] charUTF8ToCAE608(String text, int offset, String characterSet, int channel)
	{
		char c = text.charAt(offset);
		int channelBit = channel == 0 ? 0 : 0x08;

		for (int i = 0; i < BASIC_CHARS.length; i++)
		{
			if (BASIC_CHARS[i] == c)
				return new byte[] {(byte)(0x20 + i)};
		}

		int pos = SPECIAL_CHARS.indexOf(c);
		if (pos >= 0)
			return new byte[] {(byte)(0x11 | channelBit), (byte)(0x30 + pos)};

		// The fallback byte goes before the extended code, so receivers that show only the basic
		// set still get a close basic character.
		pos = EXTENDED_CHARS_12.indexOf(c);
		if (pos >= 0)
			return new byte[] {fallbackChar(c), (byte)(0x12 | channelBit), (byte)(0x20 + pos)};

		pos = EXTENDED_CHARS_13.indexOf(c);
		if (pos >= 0)
			return new byte[] {fallbackChar(c), (byte)(0x13 | channelBit), (byte)(0x20 + pos)};

		return new byte[] {fallbackChar(c)};
	}

	private static byte fallbackChar(char c)
	{
		// NFD splits an accented letter into its base and a combining mark. The base is kept when
		// it maps to itself in the basic table, so U+00C1 gives 'A' (0x41); anything else becomes
		// a space (0x20).
		String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
		char b = base.length() > 0 ? base.charAt(0) : ' ';
		if (b >= 0x20 && b < 0x7F && BASIC_CHARS[b - 0x20] == b)
			return (byte)b;
		return (byte)0x20;
	}
}
