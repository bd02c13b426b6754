/*
 * Sends completed request functions to their handlers. processFunctions walks the list in order
 * and skips partial ones. Data types 15 and 18 go to the stream mapped to their source id. For
 * call types 17 and 20, the message's first item, when it is a string, picks the target: call
 * results go to the connection's result handler, and other calls go to the source's stream, or to
 * the connection itself when the source is 0 or below. Any other type is only logged with its
 * bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions {

	public static void processFunctions(INetConnection conn, List<RequestFunction> requestFuncs) {
		int nc = 0;
		RequestFunction currentFunction = null;

		MediaStreamMap streamMap = conn.getStreams();

		int netConnectionId = conn.getNetConnectionId();
		int clientId = conn.getClientId();

		for(Iterator<RequestFunction> iter = requestFuncs.iterator(); iter.hasNext();) {

			nc++;
			currentFunction = iter.next();

			// Don't process partial data packet
			if (currentFunction.isPartial())
				continue;

			// Data messages go to their stream
			if (currentFunction.getType() == 18 || currentFunction.getType() == 15) {
				int currSrc = currentFunction.getSrc();
				if (currSrc > 0) {
					IMediaStream stream = streamMap.getStream(conn, currSrc);
					if (stream != null)
						stream.handleCallback(currentFunction);
				}
				continue;
			}
			else if (currentFunction.getType() == 20 || currentFunction.getType() == 17) {

				// Handle calls

				// Pull out first item as a string
				AMFDataList amfData = currentFunction.getMessage();
				if (amfData != null) {
					// Only a string first item is dispatched; a call whose first item is any other
					// type is dropped without a log.
					AMFData amfValue = amfData.get(0);
					if (amfValue.getType() == AMFData.DATA_TYPE_STRING) {

						String messageTmp = (String)amfValue.getValue();
						// Handle call response
						if (messageTmp.equals(JSON.regionMatches("",49*37)) || messageTmp.equals(Base64.toString(-39-(-63),""))) {

							// Get the result handler
							conn.getCallResults().handleResult(conn, currentFunction, amfData);

						}
						else {

							// Find the stream id
							int currSrc = currentFunction.getSrc();
							// A source of 0 or below addresses the connection rather than a
							// stream, and a stream id with no mapped stream drops the call.
							if (currSrc > 0) {

								IMediaStream stream = streamMap.getStream(conn, currSrc);
								if (stream != null)
									stream.handleCallback(currentFunction);

							}
							else
								conn.handleCallback(currentFunction);
						}
					}
				}

				continue;
			}

			WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.toString(98+63,"") + netConnectionId + "" + clientId + JSON.regionMatches("", -7-(-50)) + DebugUtils.formatBytes(currentFunction.getData()) + "\n");
		}
	}
}
