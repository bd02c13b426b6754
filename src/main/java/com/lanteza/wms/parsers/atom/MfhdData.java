/*
 * Holds one sequence number, which toString formats for debug output.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class MfhdData
{
	public int sequence;
	
	public MfhdData(int sequence)
	{
		this.sequence = sequence;
	}
	
	public String toString()
	{
		return String.format(JSON.regionMatches("", 928 / 225), sequence);
	} 
	
}
