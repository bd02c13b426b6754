/*
 * Turns a stream of CEA-608 closed-caption command words into timed text entries. processNext
 * records the batch's start time and passes each 16-bit word to parseCommand. parseCommand checks
 * parity, drops repeated control codes, then tries a fixed chain of decoders: misc control,
 * preamble address, mid-row style, extended character, extended data, Norpak and
 * background/foreground codes; anything left over is reported as unhandled. Non-control words are
 * decoded as characters and drawn into a CEA608DisplayMemory. End-of-caption and carriage-return
 * codes turn that memory into a TimedTextEntry queued in pendingCaptions, which callers drain with
 * getPendingCaptions, calling flush at end of input.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Also acts as its own parser error handler, so warnings and errors print to standard output
 * unless another handler is installed.
 */
public class CEA608ToTimedTextConverter implements ICEA608TimedTextParserErrorHandler {

	protected TimedTextMediaReaderContext ctx;
	/**
	 * The entry most recently built by the end-of-caption or carriage-return handler; it stays set
	 * after being queued.
	 */
	protected TimedTextEntry lastCaption = null;

	/**
	 * Start of the caption being built; -1 until the first processNext call. addCaption and the
	 * resume-caption-loading code reset it to currentTime.
	 */
	protected long currentStartTime = -1;
	/**
	 * Start time of the batch now being parsed; used as the end time of any caption built from it.
	 */
	protected long currentTime = 0;
	
	/**
	 * Colours are packed ARGB with alpha in the top byte; a hex int literal with the top bit set
	 * is a negative int, so the long holds its sign-extended value.
	 */
	private long backgroundColor = 0xff000000;
	private long color = 0xffffffff;
	private boolean underline = false;
	private boolean italics = false;

	/**
	 * Keyed by caption start time, so entries drain in ascending start order, and a second caption
	 * with the same start replaces the first. Access is synchronized on the map so another thread
	 * can drain it.
	 */
	private TreeMap<Long, TimedTextEntry> pendingCaptions = new TreeMap<Long, TimedTextEntry>();
	/**
	 * Last control word accepted, parity bits included; control codes are normally sent twice, and
	 * parseCommand drops a word equal to this one.
	 */
	private short lastControlCode;
	
	private static final Class<CEA608ToTimedTextConverter> declaringClass = CEA608ToTimedTextConverter.class;
	
	/**
	 * Two corner points, (x1, y1) and (x2, y2), as plain public ints.
	 */
	public class BoundingBox {
		public int x1;
		public int y1;
		public int x2;
		public int y2;
	}
	
	/**
	 * Receives warnings and errors from notifyParserWarning/notifyParserError; setting it to null
	 * silences both.
	 */
	private ICEA608TimedTextParserErrorHandler parserErrorHandler = this;

	/**
	 * These two flags only affect the default handler methods at the end of the class.
	 */
	private boolean printWarnings = true;
	private boolean printErrors = true;
	/**
	 * Gates every logDebug call, so when false no per-command output is printed.
	 */
	private boolean debugVerboseParsing = false;
	
	public ICEA608TimedTextParserErrorHandler getParserErrorHandler() {
		return parserErrorHandler;
	}

	public void setParserErrorHandler(ICEA608TimedTextParserErrorHandler parserErrorHandler) {
		this.parserErrorHandler = parserErrorHandler;
	}

	public boolean isDebugVerboseParsing() {
		return debugVerboseParsing;
	}

	public void setDebugVerboseParsing(boolean debugVerboseParsing) {
		this.debugVerboseParsing = debugVerboseParsing;
	}
	
	/**
	 * Holds the rows, cursor and styled characters; it is built with a back reference to this
	 * converter.
	 */
	private CEA608DisplayMemory displayMemory = new CEA608DisplayMemory(this);
	/**
	 * 1 after resume caption loading, 2 to 4 after roll-up, 5 after resume direct captioning, 6 or
	 * 7 after text restart. Mode 7 turns off parity checks, and modes 6 and 7 stop characters from
	 * being drawn.
	 */
	private int mode = 0;
	
	/**
	 * When true, parity is not checked at all, so words with bad parity are parsed like any other.
	 */
	private boolean skipParityWarnings = false;
	
	public boolean isSkipParityWarnings() {
		return skipParityWarnings;
	}

	public void setSkipParityWarnings(boolean skipParityWarnings) {
		this.skipParityWarnings = skipParityWarnings;
	}

	/**
	 * Words are parsed in array order and parseCommand's result is ignored, so a parity failure
	 * only drops that one word. The first batch ever seen also fixes the initial caption start.
	 */
	public void processNext(TimedTextCEA608 timedTextCEA608) {
		
		currentTime = timedTextCEA608.getStartTime();
		
		if (currentStartTime == -1)
			currentStartTime = currentTime;
		
		for(short ccCommand:timedTextCEA608.ccCommands)
			parseCommand(ccCommand);
	}

	/**
	 * Emits whatever is still on display by running the end-of-caption path with a dummy command
	 * of 0; nothing is queued if the memory holds no characters.
	 */
	public void flush() {
		if (displayMemory != null && displayMemory.hasCharacters())
			handleControlCodeEOC((short) 0);
	}

	public boolean hasPendingCaption() {
		synchronized(pendingCaptions) {
			if (pendingCaptions != null)
				return !pendingCaptions.isEmpty();
		}
		
		return false;
	}

	/**
	 * Returns queued captions in ascending start time and empties the queue; copying and clearing
	 * happen under one lock so no entry added in between is lost.
	 */
	public ArrayList<TimedTextEntry> getPendingCaptions() {
		ArrayList<TimedTextEntry> list = new ArrayList<TimedTextEntry>();
		if (hasPendingCaption()) {
			synchronized(pendingCaptions) {
				list.addAll(pendingCaptions.values());
				pendingCaptions.clear();
			}
		}

		return list;
	}

	/**
	 * Channel (0 or 1) of the last accepted control code; the text restart handler and debug
	 * output read it. parseCommand's local of the same name shadows it.
	 */
	private short channel = 0;
	
	/**
	 * Returns false only when the parity check rejects the word; every other word, handled or not,
	 * yields true.
	 */
	protected boolean parseCommand(short command) {
		if (!verifyParity(command))
			return false;
		
		// Masking with 0x7F00 and 0x7F strips each byte's parity bit, e.g. 0x9420 gives c1 = 0x14,
		// c2 = 0x20.
		byte c1 = (byte)((command & 0x7F00) >> 8);
		byte c2 = (byte)(command & 0x7F);
		// Bit 3 of the first byte selects the channel: 0x14 gives 0, 0x1C gives 1.
		short channel = (short)((c1 & 0x08) >> 3);
		
		if (isControlByte(c1)) {
			
			// skip a duplicate control code
			if (command == lastControlCode)
				return true;
			
			// The channel and last code are recorded before dispatch, so handlers such as the text
			// restart handler see this command's channel.
			this.channel = channel;
			lastControlCode = command;

			// parse miscellaneous control codes
			boolean found = parseMiscControl(command);
			// Order matters: each decoder claims only its byte ranges, and later ones rely on
			// earlier ones having taken overlapping codes such as tab offsets on 0x17.
			if (found)
				return true;

			// parse row and indentation information
			found = parsePreambleControl(command);
			if (found)
				return true;

			// parse mid-row formatting
			found = parseMidrowControl(command);
			if (found)
				return true;
			
			// parse mid-row (extended) characters
			found = parseExtendedCharacterControl(command);
			if (found)
				return true;
			
			// parse extended data
			found = parseExtendedData(command);
			if (found)
				return true;
			
			// parse Norpak command
			found =parseNorpakControl(command);
			if (found)
				return true;
			
			// parse background and foreground attribute codes
			found = parseControlCode(command);
			if (found)
				return true;
			
			// unhandled command
			handleUnhandledCommand(command);			
			
		}
		else {
			// reset our last code
			lastControlCode = 0;
			// draw characters
			logCharacters(command, c1, c2);	
		}
		
		return true;
	}

	/**
	 * Decodes c1 and then c2, so both characters are drawn in that order. A first byte below 0x20
	 * decodes to null and is skipped while the second is still handled.
	 */
	private final void logCharacters(short command, byte c1, byte c2) {
		Character charc1 = null;
		
		if (!isDoubleByte(c1))
			charc1 = decodeCharacter(c1);
		
		Character charc2 = decodeCharacter(c2);
		
		
		if (debugVerboseParsing)
			logDebug(command, String.format(Base64.toString(338 / 50, ""), charc1 == null ? "" : charc1, charc2 == null ? "" : charc2));
	}

	/**
	 * Always false, so the first byte is always decoded as a character of its own.
	 */
	private final boolean isDoubleByte(byte c) {
		return false;
	}

	/**
	 * Bytes below 0x20 are not printable in this scheme and yield null without reaching the
	 * mode-specific handler.
	 */
	private final Character decodeCharacter(byte c) {
		if (c < 0x20)
			return null;
		if (c > 0x7f)
			return null;
			
		return handleCharacter(c);
	}

	/**
	 * Only a first byte of 0x00 reaches this point with (c1 & 0x70) == 0, because the other
	 * control first bytes are 0x10 to 0x1F. So 0x0000 is padding, and 0x00 with a second byte
	 * below 0x10 goes to XDS.
	 */
	protected boolean parseExtendedData(short command) {
		byte c1 = (byte)((command & 0x7F00) >> 8);
		byte c2 = (byte)(command & 0x7F);

		if (c1 == 0x00 && c2 == 0x00) {
			handleExtendedNullPadding(command);
			return true;
		}
		else if ((c1 & 0x70) == 0x00 && (c2 & 0x70) == 0x00) {
			handleXDSData(command, c1, c2);
			return true;
		}
		
		return false;
	}

	protected boolean parseNorpakControl(short command) {
		// The 0x7700 mask clears the channel bit, so first bytes 0x17 and 0x1F both match 0x17.
		byte c1 = (byte)((command & 0x7700) >> 8);
		byte c2 = (byte)(command & 0x7F);
	
		if (c1 == 0x17 && (c2 >= 0x24 && c2 <= 0x2A)) {
			handleNorpakCommand(command);
			return true;
		}
	
		return false;
	}

	protected boolean parseExtendedCharacterControl(short command) {
		// After the channel bit is cleared, first bytes 0x11 to 0x13 and 0x19 to 0x1B all match.
		// Mid-row codes on 0x11/0x19 with 0x20 to 0x2F have already been claimed.
		byte c1 = (byte) ((command & 0x7700) >> 8);
		byte c2 = (byte) (command & 0x7F);
		
		if (c1 == 0x11 || c1 == 0x12 || c1 == 0x13) {
			handleExtendedCharacter(command, c2);
			return true;
		}
		else
			return false;
	}

	/**
	 * Even second bytes set a plain colour and odd ones the same colour underlined; pairs run
	 * white, green, blue, cyan, red, yellow, magenta. 0x2E and 0x2F switch to italics without
	 * changing colour.
	 */
	protected boolean parseMidrowControl(short command) {
	
		boolean found = false;
		byte c1 = (byte)((command & 0x7F00) >> 8);
		byte c2 = (byte)(command & 0x7F);
	
		if (c1 == 0x11 || c1 == 0x19) {
			if ((c2 >= 0x20 && c2 <= 0x2F)) {
				String logText = "";
				switch (c2) {
				// Example: 0x1122 reaches case 0x22 and sets colour 0xff00ff00 with no underline
				// or italics.
				case 0x20:
					logText = Base64.toString(1429 / 223, "");
					applyMidrowStyle(command, 0xffffffff, false, false, logText);
					found = true;
					break;
					
				case 0x21:
					logText = JSON.regionMatches("", 45 - -62);
					applyMidrowStyle(command, 0xffffffff, true, false, logText);
					found = true;
					break;
					
				case 0x22:
					logText = JSON.regionMatches("", 37 * 3);
					applyMidrowStyle(command, 0xff00ff00, false, false, logText);
					found = true;
					break;
					
				case 0x23:
					logText = Base64.toString(31 * 13, "");
					applyMidrowStyle(command, 0xff00ff00, true, false, logText);
					found = true;
					break;
					
				case 0x24:
					logText = JSON.regionMatches("", 59 * 49);
					applyMidrowStyle(command, 0xff0000ff, false, false, logText);
					found = true;
					break;
					
				case 0x25:
					logText = JSON.regionMatches("", 61 * 57);
					applyMidrowStyle(command, 0xff0000ff, true, false, logText);
					found = true;
					break;
					
				case 0x26:
					logText = JSON.regionMatches("", 120 - 36);
					applyMidrowStyle(command, 0xff00ffff, false, false, logText);
					found = true;
					break;
					
				case 0x27:
					logText = JSON.regionMatches("", 45 * 17);
					applyMidrowStyle(command, 0xff00ffff, true, false, logText);
					found = true;
					break;
					
				case 0x28:
					logText = Base64.toString(608 / 115, "");
					applyMidrowStyle(command, 0xffff0000, false, false, logText);
					found = true;
					break;
					
				case 0x29:
					logText = JSON.regionMatches("", 2 + 17);
					applyMidrowStyle(command, 0xffff0000, true, false, logText);
					found = true;
					break;
					
				case 0x2A:
					logText = JSON.regionMatches("", -47 - 2);
					applyMidrowStyle(command, 0xffffff00, false, false, logText);
					found = true;
					break;
					
				case 0x2B:
					logText = Base64.toString(55 * 55, "");
					applyMidrowStyle(command, 0xffffff00, true, false, logText);
					found = true;
					break;
					
				case 0x2C:
					logText = Base64.toString(61 * 15, "");
					applyMidrowStyle(command, 0xffff00ff, false, false, logText);
					found = true;
					break;
					
				case 0x2D:
					logText = Base64.toString(3 - 47, "");
					applyMidrowStyle(command, 0xffff00ff, true, false, logText);
					found = true;
					break;					
					
				case 0x2E:
					logText = JSON.regionMatches("", 611 / 121);
					// applyStyle passes -1L to the display memory in place of a colour and leaves
					// this.color as it was.
					applyStyle(command, false, true, logText);
					found = true;
					break;
					
				case 0x2F:
					logText = Base64.toString(7 * 7, "");
					applyStyle(command, true, true, logText);
					found = true;
					break;
					
				default:
					break;
				}
			}
		}
		
		return found;
	}

	/**
	 * Updates both the display memory and the converter's own style fields, so later preamble or
	 * colour codes start from these values.
	 */
	private final void applyMidrowStyle(short command, long color, boolean underline, boolean italics, String logText) {
		// The message is formatted even when debug output is off.
		String s = String.format(JSON.regionMatches("", 53 - 18), logText, color);
		
		if (debugVerboseParsing)
			logDebug(command, s);
		
		displayMemory.doFontChange(color, italics, underline);
		this.color = color;
		this.underline = underline;
		this.italics = italics;
	}

	private final void applyStyle(short command, boolean underline, boolean italics, String logText) {
		if (debugVerboseParsing)
			logDebug(command, logText);
		displayMemory.doFontChange(-1L, italics, underline);

		this.underline = underline;
		this.italics = italics;
	}

	/**
	 * First byte 0x14 (channel 0) or 0x1C (channel 1) with second byte 0x20 to 0x2F selects one of
	 * sixteen commands; 0x17/0x1F with 0x21 to 0x23 are tab offsets of one to three columns.
	 */
	protected boolean parseMiscControl(short command) {
	
		boolean found = false;
		byte c1 = (byte)((command & 0x7F00) >> 8);
		byte c2 = (byte)(command & 0x7F);		
	
		if ((c1 == 0x14 || c1 == 0x1C) && (c2 >= 0x20 && c2 <= 0x2F)) {
			switch (c2) {
			
				case 0x20:
					found = true;
					handleControlCodeRCL(command);
					break;
				
				case 0x21:
					found = true;
					handleControlCodeBS(command);
					break;
					
				case 0x22:
					found = true;
					handleControlCodeAOF(command);
					break;
				
				case 0x23:
					found = true;
					handleControlCodeAON(command);
					break;
				
				case 0x24:
					found = true;
					handleControlCodeDER(command);
					break;
				
				case 0x25:
					found = true;
					handleControlCodeRU2(command);
					break;
					
				case 0x26:
					found = true;
					handleControlCodeRU3(command);
					break;
					
				case 0x27:
					found = true;
					handleControlCodeRU4(command);
					break;
					
				case 0x28:
					found = true;
					handleControlCodeFON(command);
					break;
					
				case 0x29:
					found = true;
					handleControlCodeRDC(command);
					break;
					
				case 0x2A:
					found = true;
					handleControlCodeTR(command);
					break;
					
				case 0x2B:
					found = true;
					handleControlCodeRTD(command);
					break;
					
				case 0x2C:
					found = true;
					handleControlCodeEDM(command);
					break;
					
				case 0x2D:
					found = true;
					handleControlCodeCR(command);
					break;
					
				case 0x2E:
					found = true;
					handleControlCodeENM(command);
					break;
					
				case 0x2F:
					found = true;
					handleControlCodeEOC(command);
					break;
					
			}
		}
		// TO 1, 2, 3
		else if ((c1 == 0x17 || c1 == 0x1F) && (c2 >= 0x21 && c2 <= 0x23)) {
			switch (c2) {
			
				case 0x21:
					found = true;
					handleControlCodeTO1(command);
					break;
					
				case 0x22:
					found = true;
					handleControlCodeTO2(command);
					break;
					
				case 0x23:
					found = true;
					handleControlCodeTO3(command);
					break;
			}
		}
		

		return found;
	}

	/**
	 * A failed check reports a warning, and the false result makes parseCommand drop the word. In
	 * mode 7, or with parity warnings skipped, every word passes.
	 */
	protected boolean verifyParity(short command) {
		
		if (mode != 7 && !skipParityWarnings) {
		
			boolean validParity = ClosedCaptionCEA608Utils.checkParity(command);
			if (!validParity)
				notifyParserWarning(String.format(Base64.toString(49 * 25, ""), command));
			
			return validParity;
		}
		else
			return true;
	}
	
	/**
	 * Resetting currentStartTime makes the next caption start where this one ended.
	 */
	private final void addCaption(TimedTextEntry caption) {
		
		synchronized (pendingCaptions) {
			pendingCaptions.put(caption.getStartTime(), caption);
		}
		
		currentStartTime = currentTime;
	}

	/**
	 * Works on the word with parity stripped, so matches against the per-channel tables ignore
	 * parity bits.
	 */
	protected boolean parseControlCode(short command) {
		
		boolean found = false;
		command = (short)(command & 0x7F7f);
		
		byte c1 = (byte)((command & 0x7F00) >> 8);
		byte c2 = (byte)(command & 0x7F);
		// Index 0 or 1 into each CONTROLCODES table, taken from bit 3 of the first byte.
		int channel = (c1 & 0x08) >> 3;
		
		String logText = Base64.toString(41 * 55, "");
		
		if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BWO[channel]) {
			found = true;
			logText = Base64.toString(-61 - 22, "");
			// Each background code pairs an opaque colour (alpha 0xff) with a semi-transparent one
			// (alpha 0x88); the transparent code uses alpha 0x00.
			handleBackgroundControlCode(command, 0xffffffff, logText);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BWS[channel]) {
			found = true;
			logText = JSON.regionMatches("", 311 / 62);
			handleBackgroundControlCode(command, 0x88ffffff, logText);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BGO[channel]) {
			found = true;
			logText = JSON.regionMatches("", -62 - 22);
			handleBackgroundControlCode(command, 0xff00ff00, logText);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BGS[channel]) {
			found = true;
			logText = Base64.toString(-45 - -51, "");
			handleBackgroundControlCode(command, 0x8800ff00, logText);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BBO[channel]) {
			found = true;
			logText = JSON.regionMatches("", 57 * 19);
			handleBackgroundControlCode(command, 0xff0000ff, logText);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BBS[channel]) {
			found = true;
			logText = Base64.toString(117 + 72, "");
			handleBackgroundControlCode(command, 0x880000ff, logText);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BCO[channel]) {
			found = true;
			logText = Base64.toString(239 / 61, "");
			handleBackgroundControlCode(command, 0xff00ffff, logText);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BCS[channel]) {
			found = true;
			logText = JSON.regionMatches("", 2 + 120);
			handleBackgroundControlCode(command, 0x8800ffff, logText);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BRO[channel]) {
			found = true;
			logText = JSON.regionMatches("", 49 + 119);
			handleBackgroundControlCode(command, 0xffff0000, logText);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BRS[channel]) {
			found = true;
			logText = Base64.toString(86 - 79, "");
			handleBackgroundControlCode(command, 0x88ff0000, logText);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BYO[channel]) {
			found = true;
			logText = JSON.regionMatches("", 92 - 28);
			handleBackgroundControlCode(command, 0xffffff00, logText);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BYS[channel]) {
			found = true;
			logText = JSON.regionMatches("", 27 * 41);
			handleBackgroundControlCode(command, 0x88ffff00, logText);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BMO[channel]) {
			found = true;
			logText = Base64.toString(21 * 29, "");
			handleBackgroundControlCode(command, 0xffff00ff, logText);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BMS[channel]) {
			found = true;
			logText = JSON.regionMatches("", 98 - 50);
			handleBackgroundControlCode(command, 0x88ff00ff, logText);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BAO[channel]) {
			found = true;
			logText = Base64.toString(35 - 31, "");
			handleBackgroundControlCode(command, 0xff000000, logText);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BAS[channel]) {
			found = true;
			logText = Base64.toString(-29 - 36, "");
			handleBackgroundControlCode(command, 0x88000000, logText);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_BT[channel]) {
			found = true;
			logText = Base64.toString(185 / 52, "");
			handleBackgroundControlCode(command, 0x00ffffff, logText);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_FA[channel]) {
			found = true;
			logText = JSON.regionMatches("", 11 * 11);
			// The foreground codes set black text in the converter's own fields only; unlike
			// mid-row codes they do not call doFontChange, and italics stay unchanged.
			applyColor(command, 0xff000000, false, logText);
		}
		else if (command == ClosedCaptionCEA608Utils.CONTROLCODES_FAU[channel]) {
			found = true;
			logText = Base64.toString(82 + 27, "");
			applyColor(command, 0xff000000, true, logText);
			// The underlined variant also reports a parser error through handleControlCodeFAU.
			handleControlCodeFAU(command);
			logText = JSON.regionMatches("", 61 * 35);
		}
		else
			lastControlCode = 0;
		
		return found;
	}

	protected boolean parsePreambleControl(short command) {
		
		PreambleAddressCode pac = getPreambleAddressCode(command);
		if (pac != null) {
			handlePreambleControl(command, pac);
			return true;
		}
		else
			return false;
	}

	/**
	 * Static, so it can decode a word without a converter. Returns null when the row bits or the
	 * second byte do not form a preamble address code.
	 */
	public static PreambleAddressCode getPreambleAddressCode(short command) {

		PreambleAddressCode pac = new PreambleAddressCode();

		// Parity bits are stripped first, so words with and without parity decode alike.
		command = (short)(command & 0x7f7f);
		
		// Mask 0x1760 keeps the row bits of the first byte, dropping the channel bit 0x08, plus
		// bits 0x40 and 0x20 of the second. Example: 0x1970 gives 0x1160, row 2.
		short c1 = (short)(command & 0x1760);
		// Mask 0x5F folds second bytes 0x60 to 0x7F onto 0x40 to 0x5F, since bit 0x20 was already
		// used for the row; in the example 0x70 becomes 0x50.
		byte c2 = (byte)(command & 0x5F);
				
		pac.row = -1;
		
		switch (c1) {
			case 0x1040: pac.row = 11; break;
			case 0x1140: pac.row = 1; break;
			case 0x1160: pac.row = 2; break;
			case 0x1240: pac.row = 3; break;
			case 0x1260: pac.row = 4; break;
			case 0x1340: pac.row = 12; break;
			case 0x1360: pac.row = 13; break;
			case 0x1440: pac.row = 14; break;
			case 0x1460: pac.row = 15; break;
			case 0x1540: pac.row = 5; break;
			case 0x1560: pac.row = 6; break;
			case 0x1640: pac.row = 7; break;
			case 0x1660: pac.row = 8; break;
			case 0x1740: pac.row = 9; break;
			case 0x1760: pac.row = 10; break;
			default: return null;
		}
		
		// Channel is bit 3 of the first byte: 0x19 gives channel 1.
		pac.channel = (byte)((command & 0x7F00) >> 8) & 0x08;
		pac.channel = pac.channel >> 3;

		pac.color = 0xffffffff;
		pac.italics = false;
		pac.underline = false;
		pac.column = 0;

		switch (c2) {
			case 0x40: pac.column = 0; pac.color = 0xffffffff; break;
			case 0x41: pac.column = 0; pac.color = 0xffffffff; pac.underline = true; break;
			case 0x42: pac.column = 0; pac.color = 0xff00ff00; break;
			case 0x43: pac.column = 0; pac.color = 0xff00ff00; pac.underline = true; break;
			case 0x44: pac.column = 0; pac.color = 0xff0000ff; pac.underline = false; break;
			case 0x45: pac.column = 0; pac.color = 0xff0000ff; pac.underline = true; break;
			case 0x46: pac.column = 0; pac.color = 0xff00ffff; pac.underline = false; break;
			case 0x47: pac.column = 0; pac.color = 0xff00ffff; pac.underline = true; break;
			case 0x48: pac.column = 0; pac.color = 0xffff0000; pac.underline = false; break;
			case 0x49: pac.column = 0; pac.color = 0xffff0000; pac.underline = true; break;
			case 0x4A: pac.column = 0; pac.color = 0xffffff00; pac.underline = false; break;
			case 0x4B: pac.column = 0; pac.color = 0xffffff00; pac.underline = true; break;
			case 0x4C: pac.column = 0; pac.color = 0xffff00ff; pac.underline = false; break;
			case 0x4D: pac.column = 0; pac.color = 0xffff00ff; pac.underline = true; break;
			case 0x4E: pac.column = 0; pac.color = 0xffffffff; pac.underline = false; pac.italics = true; break;
			case 0x4F: pac.column = 0; pac.color = 0xffffffff; pac.underline = true; pac.italics = true; break;
			// Indent codes 0x50 to 0x5F keep white, non-italic text and set the column in steps of
			// 4, so 0x52 gives column 4 and 0x5E column 28.
			case 0x50: pac.column = 0; pac.underline = false; break;
			case 0x51: pac.column = 0; pac.underline = true; break;
			case 0x52: pac.column = 4; pac.underline = false; break;
			case 0x53: pac.column = 4; pac.underline = true; break;
			case 0x54: pac.column = 8; pac.underline = false; break;
			case 0x55: pac.column = 8; pac.underline = true; break;
			case 0x56: pac.column = 12; pac.underline = false; break;
			case 0x57: pac.column = 12; pac.underline = true; break;
			case 0x58: pac.column = 16; pac.underline = false; break;
			case 0x59: pac.column = 16; pac.underline = true; break;
			case 0x5A: pac.column = 20; pac.underline = false; break;
			case 0x5B: pac.column = 20; pac.underline = true; break;
			case 0x5C: pac.column = 24; pac.underline = false; break;
			case 0x5D: pac.column = 24; pac.underline = true; break;
			case 0x5E: pac.column = 28; pac.underline = false; break;
			case 0x5F: pac.column = 28; pac.underline = true; break;			
			default: return null;
		}
		
		return pac;
	}

	/**
	 * True for 0x00 and for each first byte from 0x10 to 0x1F; any other first byte is treated as
	 * a character.
	 */
	private final boolean isControlByte(byte c1) {
		if (c1 == 0x00)
			return true;
		if (c1 == 0x10)
			return true;
		if (c1 == 0x11)
			return true;
		if (c1 == 0x12)
			return true;
		if (c1 == 0x13)
			return true;
		if (c1 == 0x14)
			return true;
		if (c1 == 0x15 || c1 == 0x16 || c1 == 0x1d || c1 == 0x1e)
			return true;
		if (c1 == 0x17)
			return true;
		if (c1 == 0x18)
			return true;
		if (c1 == 0x19)
			return true;
		if (c1 == 0x1a)
			return true;
		if (c1 == 0x1b)
			return true;
		if (c1 == 0x1c)
			return true;
		if (c1 == 0x1f)
			return true;
		
		return false;
	}
	
	protected void handleUnhandledCommand(short command) {
		notifyParserError(String.format(Base64.toString(-25 - 30, ""), command));
	}
	
	protected void handleExtendedNullPadding(short command) {
		if (debugVerboseParsing)
			logDebug(command, JSON.regionMatches("", 1 - 8));
	}

	
	// control codes (c0)
	
	protected void handleControlCodeFAU(short command) {
		// The message is both logged and reported as a parser error.
		String logText = JSON.regionMatches("", 79 + 82);
		if (debugVerboseParsing)
			logDebug(command, logText);
		reportError(logText);
	}
	
	protected void handleControlCodeFA(short command) {
		String logText = Base64.toString(30 + 25, "");
		if (debugVerboseParsing)
			logDebug(command, logText);
		reportError(logText);
	}
	
	protected void handleControlCodeBT(short command) {
		String logText = Base64.toString(929 / 138, "");
		if (debugVerboseParsing)
			logDebug(command, logText);
		reportError(logText);
	}
	
	/**
	 * Only records the colour in the converter; the display memory is not told. The int is widened
	 * to the long field with sign extension.
	 */
	protected void handleBackgroundControlCode(short command, int color, String logText) {
		String s = String.format(JSON.regionMatches("", -1 - 19), logText, color);
		if (debugVerboseParsing)
			logDebug(command, s);
		backgroundColor = color;
	}
	
	private final void applyColor(short command, long color, boolean underline, String logText) {
		String s = String.format(JSON.regionMatches("", 41 * 29), logText, color);
		if (debugVerboseParsing)
			logDebug(command, s);
		this.color = color;
		this.underline = underline;
	}
	
	/**
	 * Tab offsets move the display memory cursor by the given number of columns through handleTab.
	 */
	protected void handleControlCodeTO3(short command) {
		if (debugVerboseParsing)
			logDebug(command, Base64.toString(1143 / 173, ""));
		tabOver(3);
	}
	
	protected void handleControlCodeTO2(short command) {
		if (debugVerboseParsing)
			logDebug(command, JSON.regionMatches("", 1636 / 254));
		tabOver(2);
	}
	
	protected void handleControlCodeTO1(short command) {
		if (debugVerboseParsing)
			logDebug(command, JSON.regionMatches("", -65 - -6));
		tabOver(1);
	}
	
	/**
	 * Always queues an entry, even with an empty display, since a null caption becomes "". Each
	 * bounds value of -1 means no bound and is left out of the properties.
	 */
	protected void handleControlCodeEOC(short command) {
		if (debugVerboseParsing)
			logDebug(command, JSON.regionMatches("", -18 - 53));
		
		String s = displayMemory.getCaption();
		if (s == null)
			s = "";

		// The entry spans from the last caption start to the current batch time; addCaption then
		// moves the start forward.
		lastCaption = new TimedTextEntry(currentStartTime, currentTime, s);

		if (displayMemory.getMinRow() != -1)
			lastCaption.getProperties().put(Base64.toString(63 * 49, ""), displayMemory.getMinRow());
		if (displayMemory.getMaxRow() != -1)
			lastCaption.getProperties().put(Base64.toString(49 * 61, ""), displayMemory.getMaxRow());
		if (displayMemory.getMinColumn() != -1)
			lastCaption.getProperties().put(JSON.regionMatches("", 585 / 95), displayMemory.getMinColumn());
		if (displayMemory.getMaxColumn() != -1)
			lastCaption.getProperties().put(JSON.regionMatches("", 966 / 147), displayMemory.getMaxColumn());

		addCaption(lastCaption);
		// Clearing after queuing makes the next caption start from an empty display.
		displayMemory.clear();
	}
	
	protected void handleControlCodeENM(short command) {
		if (debugVerboseParsing)
			logDebug(command, JSON.regionMatches("", 33 * 53));
		// Erases the display without emitting a caption.
		displayMemory.clear();
	}
	
	protected void handleControlCodeCR(short command) {
		if (debugVerboseParsing)
			logDebug(command, Base64.toString(52 - 18, ""));
			
		// Unlike end-of-caption, a null caption returns early: nothing is queued and no carriage
		// return is applied.
		String s = displayMemory.getCaption();
		if (s == null)
			return;

		lastCaption = new TimedTextEntry(currentStartTime, currentTime, s);

		if (displayMemory.getMinRow() != -1)
			lastCaption.getProperties().put(JSON.regionMatches("", 495 / 104), displayMemory.getMinRow());
		if (displayMemory.getMaxRow() != -1)
			lastCaption.getProperties().put(Base64.toString(845 / 204, ""), displayMemory.getMaxRow());
		if (displayMemory.getMinColumn() != -1)
			lastCaption.getProperties().put(JSON.regionMatches("", 21 - 57), displayMemory.getMinColumn());
		if (displayMemory.getMaxColumn() != -1)
			lastCaption.getProperties().put(Base64.toString(884 / 225, ""), displayMemory.getMaxColumn());

		addCaption(lastCaption);
		// The memory is cleared before doCR, so the carriage return acts on the emptied display.
		displayMemory.clear();
		displayMemory.doCR();
	}
	
	/**
	 * Only logs; the display memory is left intact.
	 */
	protected void handleControlCodeEDM(short command) {
		if (debugVerboseParsing)
			logDebug(command, Base64.toString(1122 / 238, ""));
	}
	
	protected void handleControlCodeRTD(short command) {
		if (debugVerboseParsing)
			logDebug(command, Base64.toString(23 * 21, ""));
		// Reported as a parser error after the optional debug line.
		reportError(Base64.toString(-84 + 100, ""));	
	}
	
	protected void handleControlCodeTR(short command) {
		if (debugVerboseParsing)
			logDebug(command, JSON.regionMatches("", 830 / 143));
		
		// Channel comes from the last accepted control code. Channel 1 switches to mode 7 and
		// keeps the style; otherwise mode 6 resets style and homes the cursor.
		if (channel == 1) {
			mode = 7;
		}
		else {
			mode = 6;
			color = 0xffffffff;
			backgroundColor = 0xff000000;
			underline = false;
			italics = false;
			displayMemory.moveCursor(0, 0);
		}
	}
	
	protected void handleControlCodeRDC(short command) {
		if (debugVerboseParsing)
			logDebug(command, Base64.toString(33 + 13, ""));
		// Direct captioning resets colour, background and style, and moves the cursor to row 0,
		// column 0.
		mode = 5;
		color = 0xffffffff;
		backgroundColor = 0xff000000;
		underline = false;
		italics = false;
		displayMemory.moveCursor(0, 0);
	}
	
	protected void handleControlCodeFON(short command) {
		if (debugVerboseParsing)
			logDebug(command, JSON.regionMatches("", 21 * 33));
	}
	
	protected void handleControlCodeRU4(short command) {
		if (debugVerboseParsing)
			logDebug(command, JSON.regionMatches("", 83 + 28));
		// The roll-up codes only record the mode; display rows are not changed here.
		mode = 4;
	}
	
	protected void handleControlCodeRU3(short command) {
		if (debugVerboseParsing)
			logDebug(command, JSON.regionMatches("", 59 * 35));
		mode = 3;
	}
	
	protected void handleControlCodeRU2(short command) {
		if (debugVerboseParsing)
			logDebug(command, Base64.toString(25 * 13, ""));
		mode = 2;
	}
	
	protected void handleControlCodeDER(short command) {
		if (debugVerboseParsing)
			logDebug(command, Base64.toString(63 * 45, ""));
		// Reported as a parser error after the optional debug line.
		reportError(Base64.toString(41 * 61, ""));
	}
	
	protected void handleControlCodeAON(short command) {
		if (debugVerboseParsing)
			logDebug(command, Base64.toString(7 + 37, ""));
	}
	
	protected void handleControlCodeAOF(short command) {
		if (debugVerboseParsing)
			logDebug(command, JSON.regionMatches("", 13 - -23));
	}
	
	protected void handleControlCodeBS(short command) {
		if (debugVerboseParsing)
			logDebug(command, Base64.toString(702 / 165, ""));
		// Removes the last drawn character through the display memory.
		backspace();
	}
	
	protected void handleControlCodeRCL(short command) {
		if (debugVerboseParsing)
			logDebug(command, JSON.regionMatches("", 355 / 90));
		// Restarts timing at the current batch, so the caption later built by end-of-caption
		// starts here.
		mode = 1;
		currentStartTime = currentTime;
	}
	
	
	// preamble address codes
	
	protected void handlePreambleControl(short command, PreambleAddressCode pac) {
		if (debugVerboseParsing)
			logDebug(command, String.format(JSON.regionMatches("", -2 - -31), pac.channel, pac.row, pac.column, pac.color, pac.underline, pac.italics));
		// The preamble code replaces the converter's style state before the display memory applies
		// its row, column and attributes.
		color = pac.color;
		underline = pac.underline;
		italics = pac.italics;
		displayMemory.handlePreambleControl(pac);
	}
	
	protected void handleXDSData(short command, byte c1, byte c2) {
		String s = String.format(Base64.toString(40 + 59, ""), command, c1, c2);
		if (debugVerboseParsing)
			logDebug(command, s);
		// Data words are reported as parser errors with the raw command and both bytes.
		reportError(s);
	}
	
	/**
	 * Only produces debug output; Norpak codes change no state.
	 */
	protected void handleNorpakCommand(short command) {
		byte c1 = (byte)((command & 0x7F00) >> 8);
		byte c2 = (byte)(command & 0x7F);		

		String logText = Base64.toString(77 - 47, "");
		
		if (debugVerboseParsing) {
			
			switch (c2) {
			case 0x24:
				logText = Base64.toString(49 + 70, "");
				break;
	
			case 0x25:
				logText = JSON.regionMatches("", 83 + 95);
				break;
	
			case 0x26:
				logText = JSON.regionMatches("", 104 - 103);
				break;
	
			case 0x27:
				logText = Base64.toString(19 * 15, "");
				break;
	
			case 0x28:
				logText = Base64.toString(100 + 121, "");
				break;
	
			case 0x29:
				logText = Base64.toString(104 - 42, "");
				break;
	
			case 0x2a:
				logText = Base64.toString(115 + 41, "");
				break;
	
			}
	
			logDebug(command, logText);
			
		}
		
	}
	
	protected void handleExtendedCharacter(short command, byte c2) {
		// A null conversion leaves the display untouched.
		Character cc = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(command);
		if (debugVerboseParsing)
			logDebug(command, String.format(Base64.toString(31 * 63, ""), cc == null ? null : Integer.valueOf(cc.charValue())));
		if (cc != null) {
			// The backspace removes the character drawn just before, so the extended character
			// takes its place.
			backspace();
			drawCharacter(cc);
		}
	}
	
	/**
	 * Only the caption path draws; in modes 6 and 7 characters are decoded and returned but never
	 * reach the display memory.
	 */
	protected Character handleCharacter(byte c) {
		if (mode == 7)
			return handleITVCharacter(c);
		else if (mode == 6)
			return handleTextServiceCharacter(c);
		else
			return handleCaptionCharacter(c);
	}
	
	protected Character handleCaptionCharacter(byte c) {
		Character cc = toCharacter(c);
		if (cc != null)
			drawCharacter(cc);
		return cc;
	}
	
	protected Character handleITVCharacter(byte c) {
		return toCharacter(c);
	}
	
	protected Character handleTextServiceCharacter(byte c) {
		return toCharacter(c);
	}
	
	private final void drawCharacter(Character cc) {
		displayMemory.drawCharacter(cc);
	}
	
	private final void tabOver(int numTabs) {
		displayMemory.handleTab(numTabs);
	}
	
	private final void backspace() {
		displayMemory.drawBackspace();
	}
	
	/**
	 * The byte is widened to short before conversion; callers only pass values from 0x20 to 0x7F.
	 */
	private final Character toCharacter(byte c) {
		return ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)c);
	}
	
	private final void logDebug(short command, String message) {
		// Each debug line carries the batch time, last control channel and raw command ahead of
		// the message.
		System.out.printf(JSON.regionMatches("", 253 / 70), currentTime, channel, command, message);
	}
	
	private final void reportError(String message) {
		// Adds a fixed prefix to every message sent through this path.
		notifyParserError(JSON.regionMatches("", 44 - -61) + message);
	}

	/**
	 * With no handler installed the warning is discarded.
	 */
	public void notifyParserWarning(String message) {
		if (parserErrorHandler != null)
			parserErrorHandler.handleParserWarning(this, message);
	}

	public void notifyParserError(String message) {
		if (parserErrorHandler != null)
			parserErrorHandler.handleParserError(this, message);
	}
	
	/**
	 * Default handling when the converter is its own handler: prints each message on one line when
	 * its flag is set.
	 */
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String warning) {
		if (printWarnings)
			System.out.println(warning);
	}

	public void handleParserError(CEA608ToTimedTextConverter converter, String errorMessage) {
		if (printErrors)
			System.out.println(errorMessage);
	}

	
}
