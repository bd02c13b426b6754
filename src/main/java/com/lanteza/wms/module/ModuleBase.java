package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

public abstract class ModuleBase
{	
	// request function params
	public static final int PARAMMETHODNAME = 0;
	public static final int PARAM1 = 3;
	public static final int PARAM2 = 4;
	public static final int PARAM3 = 5;
	public static final int PARAM4 = 6;
	public static final int PARAM5 = 7;
	public static final int PARAM6 = 8;
	public static final int PARAM7 = 9;
	public static final int PARAM8 = 10;
	public static final int PARAM9 = 11;
	public static final int PARAM10 = 12;

	// callback params
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;

	// play transitions
	public static final String PLAYTRANSITIONSTR_APPEND = "";
	public static final String PLAYTRANSITIONSTR_RESET = "";
	public static final String PLAYTRANSITIONSTR_STOP = "";
	public static final String PLAYTRANSITIONSTR_SWAP = "";
	public static final String PLAYTRANSITIONSTR_SWITCH = "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "";

	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;
	public static final int PLAYTRANSITION_UNKNOWN = 14;

	/**
	 * Utility method to return parameter count - 3 (TransId not included).
	 *
	 * @param AMFDataList params
	 */
	protected static int getParamCount(AMFDataList params)
	{
		return params.size() - 3;
	}

	/**
	 * Utility method to return callback parameter count - 1 (TransId not included).
	 * The param index used in the getParam routines would be CALLBACK_PARAMS1 to CALLBACK_PARAM10.
	 *
	 * @param AMFDataList params
	 */
	protected static int getCallbackParamCount(AMFDataList params)
	{
		return params.size() - 1;
	}

	/**
	 * Utility method to return parameter type.
	 *
	 * @param AMFDataList params
	 * @param param index
	 * @return the type. Type 5 if the index is out of range or the item is null.
	 */
	protected static int getParamType(AMFDataList params, int index)
	{
		int ret = 5;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data != null)
				ret = data.getType();
		}
		return ret;
	}

	/**
	 * Utility method to return an AMFData object at the specific index. Note that parameter index starts at PARAM1.
	 *
	 * @param AMFDataList params
	 * @param param index
	 * @return AMFData object at the specific index. Null if the index is out of range.
	 */
	protected static AMFData getParam(AMFDataList params, int index)
	{
		AMFData ret = null;
		if (params.size() > index)
			ret = params.get(index);
		return ret;
	}
	
	/**
	 * Utility method return an AMFDataMixedArray (AMF ECMA array) object at the specific index. Note that parameter index starts at PARAM1.
	 *
	 * @param AMFDataList params
	 * @param param index
	 * @return AMFDataMixedArray object. Null if the index is out of range.
	 */
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList params, int index)
	{
		AMFDataMixedArray ret = null;
		if (params.size() > index)
			ret = (AMFDataMixedArray) params.get(index);
		return ret;
	}

	
	
	/**
	 * Utility method return an AMFDataObj object at the specific index. Note that parameter index starts at PARAM1.
	 *
	 * @param AMFDataList params
	 * @param param index
	 * @return AMFDataObj object. Null if the index is out of range.
	 */
	protected static AMFDataObj getParamObj(AMFDataList params, int index)
	{
		AMFDataObj ret = null;
		if (params.size() > index)
			ret = (AMFDataObj) params.get(index);
		return ret;
	}

	/**
	 * Utility method return a String object at the specific index. Note that parameter index starts at PARAM1.
	 *
	 * @param AMFDataList params
	 * @param param index
	 * @return String object. Null if the index is out of range.
	 */
	protected static String getParamString(AMFDataList params, int index)
	{
		return getParamString(params, index, null);
	}

	/**
	 * Utility method return a String object at the specific index. Note that parameter index starts at PARAM1.
	 *
	 * @param AMFDataList params
	 * @param param index
	 * @param default value
	 * @return String object. Default value if the index is out of range or the item at the index is not a string type.
	 */
	protected static String getParamString(AMFDataList params, int index, String def)
	{
		String ret = def;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType()==AMFData.DATA_TYPE_STRING)
				ret = (String)data.getValue();
			else if (data.getType()==AMFData.DATA_TYPE_NULL)
				ret = null;
		}
		return ret;
	}

	/**
	 * Utility method return a Date object at the specific index. Note that parameter index starts at PARAM1.
	 *
	 * @param AMFDataList params
	 * @param param index
	 * @return Date object. Null if the index is out of range or the item at the index is not a Date type.
	 */
	protected static java.util.Date getParamDate(AMFDataList params, int index)
	{
		java.util.Date ret = null;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType()==AMFData.DATA_TYPE_DATE)
				ret = (java.util.Date)data.getValue();
		}
		return ret;
	}

	/**
	 * Utility method return a int object at the specific index. Note that parameter index starts at PARAM1.
	 *
	 * @param AMFDataList params
	 * @param param index
	 * @return int value. 0 if the index is out of range or the item at the index is not a number type.
	 */
	protected static int getParamInt(AMFDataList params, int index)
	{
		return getParamInt(params, index, 0);
	}

	/**
	 * Utility method return a int object at the specific index. Note that parameter index starts at PARAM1.
	 *
	 * @param AMFDataList params
	 * @param param index
	 * @param default value
	 * @return int value. Default value if the index is out of range or the item at the index is not a number type.
	 */
	protected static int getParamInt(AMFDataList params, int index, int def)
	{
		int ret = def;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType()==AMFData.DATA_TYPE_NUMBER)
				ret =((Double)data.getValue()).intValue();
		}
		return ret;
	}

	/**
	 * Utility method return a double object at the specific index. Note that parameter index starts at PARAM1.
	 *
	 * @param AMFDataList params
	 * @param param index
	 * @return double value. 0 if the index is out of range or the item at the index is not a number type.
	 */
	protected static double getParamDouble(AMFDataList params, int index)
	{
		return getParamDouble(params, index, 0);
	}

	/**
	 * Utility method return a double object at the specific index. Note that parameter index starts at PARAM1.
	 *
	 * @param AMFDataList params
	 * @param param index
	 * @param default value
	 * @return double value. Default value if the index is out of range or the item at the index is not a number type.
	 */
	protected static double getParamDouble(AMFDataList params, int index, double def)
	{
		double ret = def;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType()==AMFData.DATA_TYPE_NUMBER)
				ret =((Double)data.getValue()).doubleValue();
		}
		return ret;
	}

	/**
	 * Utility method return a long object at the specific index. Note that parameter index starts at PARAM1.
	 *
	 * @param AMFDataList params
	 * @param param index
	 * @return long value. 0 if the index is out of range or the item at the index is not a number type.
	 */
	protected static long getParamLong(AMFDataList params, int index)
	{
		return getParamLong(params, index, 0);
	}

	/**
	 * Utility method return a long object at the specific index. Note that parameter index starts at PARAM1.
	 *
	 * @param AMFDataList params
	 * @param param index
	 * @param default value
	 * @return long value. Default value if the index is out of range or the item at the index is not a number type.
	 */
	protected static long getParamLong(AMFDataList params, int index, long def)
	{
		long ret = def;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType()==AMFData.DATA_TYPE_NUMBER)
				ret =((Double)data.getValue()).longValue();
		}
		return ret;
	}

	/**
	 * Utility method return a boolean object at the specific index. Note that parameter index starts at PARAM1.
	 *
	 * @param AMFDataList params
	 * @param param index
	 * @return boolean value. 'false' if the index is out of range or the item at the index is not either a Boolean or String type.
	 */
	protected static boolean getParamBoolean(AMFDataList params, int index)
	{
		return getParamBoolean(params, index, false);
	}

	/**
	 * Utility method return a boolean object at the specific index. Note that parameter index starts at PARAM1.
	 *
	 * @param AMFDataList params
	 * @param param index
	 * @param default value
	 * @return boolean value. Default value if the index is out of range or the item at the index is not either a Boolean or String type.
	 */
	protected static boolean getParamBoolean(AMFDataList params, int index, boolean def)
	{
		boolean ret = def;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType()==AMFData.DATA_TYPE_BOOLEAN)
				ret = (Boolean) data.getValue();
			else if (data.getType()==AMFData.DATA_TYPE_STRING)
			{
				String strData = (String) data.getValue();
				ret = ((strData.compareToIgnoreCase(JSON.regionMatches("", 11)) == 0) || (strData.compareToIgnoreCase(JSON.regionMatches("", 1475)) == 0));
			}
		}
		return ret;
	}

	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}
	
	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}
	
	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}
	
	protected static boolean isSendResult(AMFDataList params)
	{
		double invokeID = (Double)params.get(1).getValue();
		if (invokeID > 0.0)
			return true;
		return false;
	}
	
	/**
	 * Send the return value of the request function to the client.
	 *
	 * @param client
	 * @param received parameters
	 * @param String object to send back to the client as a return value
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, String result)
	{
		double invokeID = (Double)params.get(1).getValue();
		if (invokeID > 0.0)
		{
			ResponseFunction respFun = new ResponseFunction(client);
			respFun.createDefaultMessage(Base64.toString(6, ""), invokeID);
			respFun.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(respFun);
			return true;
		}
		return false;
	}
		
	/**
	 * Send the return value of the request function to the client.
	 *
	 * @param client
	 * @param received parameters
	 * @param boolean object to send back to the client as a return value
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, boolean result)
	{
		double invokeID = (Double)params.get(1).getValue();
		if (invokeID > 0.0)
		{
			ResponseFunction respFun = new ResponseFunction(client);
			respFun.createDefaultMessage(JSON.regionMatches("", 243), invokeID);
			respFun.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(respFun);
			return true;
		}
		return false;
	}
	
	/**
	 * Send the return value of the request function to the client.
	 *
	 * @param client
	 * @param received parameters
	 * @param int object to send back to the client as a return value
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, int result)
	{
		return sendResult(client, params, (double)result);
	}
	
	/**
	 * Send the return value of the request function to the client.
	 *
	 * @param client
	 * @param received parameters
	 * @param double object to send back to the client as a return value
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, double result)
	{
		double invokeID = (Double)params.get(1).getValue();
		if (invokeID > 0.0)
		{
			ResponseFunction respFun = new ResponseFunction(client);
			respFun.createDefaultMessage(JSON.regionMatches("", 329), invokeID);
			respFun.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(respFun);
			return true;
		}
		return false;
	}

	/**
	 * Send the return value of the request function to the client.
	 *
	 * @param client
	 * @param received parameters
	 * @param AMFData object to send back to the client as a return value
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, AMFData result)
	{
		double invokeID = (Double)params.get(1).getValue();
		if (invokeID > 0.0)
		{
			ResponseFunction respFun = new ResponseFunction(client);
			respFun.createDefaultMessage(Base64.toString(-50, ""), invokeID);
			respFun.addBody(result);
			client.getRespFunctions().add(respFun);
			return true;
		}
		return false;
	}
	
	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}
	
	protected static IMediaStream getStream(IClient client, RequestFunction function)
	{
		int streamSrc = function.getSrc();
		if (streamSrc > 0)
		{
			IApplicationInstance appInstance = getAppInstance(client);
			return appInstance.getStreams().getStream(client, streamSrc);
		}
		return null;
	}
	
    /**
     * Utility method to call the previous module function in the module sequence with the same name as the passed in function.
     *
     * @param module
     * @param client
     * @param function
     * @param params
     */
	protected static void invokePrevious(Object module, IClient client, RequestFunction function, AMFDataList params)
	{
		if (client!=null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance!=null)
			{
				ModuleFunctions modFuncs = appInstance.getModFunctions();
				if (modFuncs!=null)
					modFuncs.invokePrevious(params.getString(PARAMMETHODNAME), module, client, function, params);
			}
		}
	}
	
    /**
     * Utility method to call the previous module function in the module sequence with the same name as the passed in function.
     *
     * @param client
     * @param function
     * @param params
     */
	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleBase.invokePrevious(this, client, function, params);
	}
		
	/*
	 * Create a specialized AMF object and send the object back to the client as part of an OnStatus Error event.
	 *
	 * @param client
	 * @param levelCode
	 * @param description
	 */
	protected static void sendClientOnStatusError(IClient client, String levelCode, String description)
	{
		try
		{
			String lcode = null;
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(JSON.regionMatches("", -87), 0.0);
			AMFDataObj params = null;
			params = new AMFDataObj();
			params.put(JSON.regionMatches("", 143), new AMFDataItem(JSON.regionMatches("", 2491)));
			params.put(Base64.toString(5, ""), new AMFDataItem(levelCode));
			params.put(Base64.toString(6, ""), new AMFDataItem(description));
			params.put(Base64.toString(6, ""), new AMFDataItem((double)client.getClientId()));
			response.addBody(params);
			client.getRespFunctions().add(response);
		}
		catch (Exception e)
        {
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -39) + e.toString());
        }
	}
	
	/*
	 * Create a specialized AMF object and send the object back to the client as part of an OnStatus Error event.
	 *
	 * @param stream
	 * @param levelCode
	 * @param description
	 */
	protected static void sendStreamOnStatusError(IMediaStream stream, String levelCode, String description)
	{
		String streamName = stream.getName();
		IClient client=stream.getClient();
		try
		{
			String lcode = null;
			ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			response.createDefaultMessage(Base64.toString(399, ""), 0.0);
			response.setSrc(stream.getSrc());
			AMFDataObj params = null;
			params = new AMFDataObj();
			params.put(Base64.toString(27, ""), new AMFDataItem(Base64.toString(33, "")));
			params.put(JSON.regionMatches("", 155), new AMFDataItem(levelCode));
			params.put(Base64.toString(13, ""), new AMFDataItem(description));
			params.put(JSON.regionMatches("", 5), new AMFDataItem((double)client.getClientId()));
			response.addBody(params);
			client.getRespFunctions().add(response);
		}
		catch (Exception e)
        {
			WMSLoggerFactory.getLogger(null).error(Base64.toString(86, "") + e.toString());
        }
	}
}
