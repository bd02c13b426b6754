/*
 * Data settings for a destination: it keeps only the link back to its destination and always
 * renders as fixed text.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination transcoderStreamDestination)
	{
		this.destination = transcoderStreamDestination;
	}

	@Override
	public String toString()
	{
		return JSON.regionMatches("", 43 * 21);
	}
}
