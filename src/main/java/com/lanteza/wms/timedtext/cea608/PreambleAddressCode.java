package com.lanteza.wms.timedtext.cea608;

public class PreambleAddressCode
{
	public int channel = 0;
	public int row = -1;
	public int column = 0;
	public long color = 0xffffffffL;
	public boolean italics = false;
	public boolean underline = false;
}
