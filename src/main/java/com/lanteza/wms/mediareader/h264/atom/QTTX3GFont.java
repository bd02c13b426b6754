/*
 * Pairs a font id with its name for the fonts map in QTTX3GData.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTTX3GFont
{
	public int fontId = 0;
	public String fontName = null;
}
