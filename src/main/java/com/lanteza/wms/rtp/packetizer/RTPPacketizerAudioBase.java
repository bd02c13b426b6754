/*
 * Audio packetizer base that only replaces the inherited baseType value.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		baseType = Base64.toString(1424/252,"");
	}

}
