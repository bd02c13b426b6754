package com.lanteza.wms.transcoder.model;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	public TranscoderNativeParameterValue toParamValue(String value)
	{
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterValue();
		paramValue.settingIndex = settingIndex;
		paramValue.dataType = dataType;
		paramValue.dataArrLength = dataArrLength;
		paramValue.value = value == null ? null : value.trim();
		return paramValue;
	}

	public String dataTypeToString()
	{
		return dataArrLength > 0 ? nativeType + "[" + dataArrLength + "]" : nativeType;
	}

	public String valueToString()
	{
		return value;
	}

	public String getVariableName()
	{
		return variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getDescription()
	{
		return description;
	}
}
