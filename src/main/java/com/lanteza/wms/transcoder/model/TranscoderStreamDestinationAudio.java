/*
 * Audio settings for one destination: the codec, implementation and bitrate fields come from
 * TranscoderStreamDestinationBase, and this class adds a map of encoder parameters and a flag for
 * logging them. The constructor only links back to the destination; init later reads the logging
 * flag from that destination's properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	/**
	 * Keyed by parameter name; addEncodingParameter overwrites an earlier value, and
	 * getEncodingParameters returns this live map, not a copy.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	
	@Override
	public void init(TranscoderStreamDestination transcoderStreamDestination)
	{
		super.init(transcoderStreamDestination);
		
		WMSProperties transcoderStreamDestinationProperties = transcoderStreamDestination.getProperties();

		// The current field value is the default, so a value set through setLogEncodingParameters
		// before init survives when the property is absent.
		logEncodingParameters = transcoderStreamDestinationProperties.getPropertyBoolean(Base64.toString(11 * 39, ""),logEncodingParameters);
	}

	public void addEncodingParameter(String name,String value)
	{
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination transcoderStreamDestination)
	{
		this.destination = transcoderStreamDestination;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.toString(8 - -19, ""));
		// The pass-through sentinel is printed as fixed text; any other codec value is named
		// through FLVUtils.audioCodecToString.
		sb.append(Base64.toString(29 * 35, "") + (codec==TranscoderStream.TRANSCODING_PASSTHROUGH?Base64.toString(43 * 57, ""):FLVUtils.audioCodecToString(codec)) + JSON.regionMatches("", 1281 / 197));
		sb.append(Base64.toString(29 * 29, "") + implementation + Base64.toString(77 - 10, ""));
		sb.append(Base64.toString(137 / 43, "") + bitrate + "");
		sb.append("");
		return sb.toString();
	}


	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logAudioEncodingParameters)
	{
		this.logEncodingParameters = logAudioEncodingParameters;
	}

}
