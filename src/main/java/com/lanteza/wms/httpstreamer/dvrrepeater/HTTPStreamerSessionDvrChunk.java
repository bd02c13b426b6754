/*
 * Defines the session type for DVR chunk streaming. Its constructor fixes the connection type, the
 * session protocol code and a session timeout of 20000 on the base session. updateLoggingValues
 * adds one global log value after the base values are set. shutdown and clearLoggingValues only
 * delegate to the base class.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	private static final Class<HTTPStreamerSessionDvrChunk> loggerClass = HTTPStreamerSessionDvrChunk.class;
	
	public HTTPStreamerSessionDvrChunk()
	{
		connectionHolder.setConnectionType(7);
		setSessionProtocol(5);
		setSessionTimeout(20000);
	}
	public void shutdown()
	{
		super.shutdown();
	}
	
	public void updateLoggingValues()
	{	
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 41 - -18), "");	
	}

	public void clearLoggingValues()
	{	
		super.clearLoggingValues();
	}

}
