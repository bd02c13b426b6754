/*
 * Sets baseType for every subclass at construction and adds nothing else.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	public RTPPacketizerVideoBase()
	{
		this.baseType = JSON.regionMatches("", 7*59);
	}
}
